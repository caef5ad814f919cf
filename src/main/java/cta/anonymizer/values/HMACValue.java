/*
 * A byte-array value whose text is its hex form tagged "hmac:", so bytes 0A FF print as hmac:0AFF.
 */
package cta.anonymizer.values;

public class HMACValue extends BinaryValue
{
  public static final String version_string =
    "$Id: HMACValue.java,v 1.3 2007/02/08 00:27:45 jdoe Exp $";
  
  private static final String _STR_HMAC_ = "hmac";

  protected HMACValue()
  {
    super();
  }
  
  public HMACValue(int byteCount)
  {
    super(byteCount);
  }
  
  public HMACValue(byte[] byteArray)
  {
    super(byteArray);
  }
  
  /**
   * fClone copies the array before storing it, as in BinaryValue.
   */
  public HMACValue(byte[] byteArray, boolean fClone)
  {
    super(byteArray, fClone);
  }
  
  public String toString()
  {
    return _STR_HMAC_ + ":" + super.toString();
  }
}
