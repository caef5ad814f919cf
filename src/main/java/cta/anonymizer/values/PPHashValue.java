/*
 * A byte-array value whose text is its hex form tagged "pphash:", so bytes 0A FF print as
 * pphash:0AFF.
 */
package cta.anonymizer.values;

public class PPHashValue extends BinaryValue
{
  public static final String version_string =
    "$Id: PPHashValue.java,v 1.2 2007/02/08 00:27:45 jdoe Exp $";
  
  private static final String _STR_PPHASH_ = "pphash";

  protected PPHashValue()
  {
    super();
  }
  
  public PPHashValue(int byteCount)
  {
    super(byteCount);
  }
  
  public PPHashValue(byte[] byteArray)
  {
    super(byteArray);
  }
  
  /**
   * fClone copies the array before storing it, as in BinaryValue.
   */
  public PPHashValue(byte[] byteArray, boolean fClone)
  {
    super(byteArray, fClone);
  }
  
  public String toString()
  {
    return _STR_PPHASH_ + ":" + super.toString();
  }
}
