/*
 * A byte-array value whose text is its hex form tagged "sha1:", so bytes 0A FF print as sha1:0AFF.
 */
package cta.anonymizer.values;

public class SHA1Value extends BinaryValue
{
  public static final String version_string =
    "$Id: SHA1Value.java,v 1.3 2007/02/08 00:27:45 jdoe Exp $";
  
  private static final String _STR_SHA1_ = "sha1";

  protected SHA1Value()
  {
    super();
  }
  
  public SHA1Value(int byteCount)
  {
    super(byteCount);
  }
  
  public SHA1Value(byte[] byteArray)
  {
    super(byteArray);
  }
  
  /**
   * fClone copies the array before storing it, as in BinaryValue.
   */
  public SHA1Value(byte[] byteArray, boolean fClone)
  {
    super(byteArray, fClone);
  }
  
  public String toString()
  {
    return _STR_SHA1_ + ":" + super.toString();
  }
}
