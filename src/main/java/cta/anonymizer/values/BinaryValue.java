/*
 * Holds a byte array as a comparable value printed as uppercase hex; the tagged hash subclasses
 * reuse its storage, hex text and ordering.
 */
package cta.anonymizer.values;

public class BinaryValue extends Value
{  
  public static final String version_string =
    "$Id: BinaryValue.java,v 1.8 2007/02/08 00:27:45 jdoe Exp $";

  public byte[] value;
  
  
  protected BinaryValue()
  {
    this.value = null;
  }
  
  public BinaryValue(int byteCount)
  { 
    this.value = new byte[byteCount];
  }
  
  public BinaryValue(byte[] value)
  { 
    this(value, false);
  }
  
  /**
   * With fClone true the array is copied first, so later writes to the caller's array don't reach
   * this value.
   */
  public BinaryValue(byte[] value, boolean fClone)
  { 
    if (fClone)
      value = (byte[]) value.clone();
    
    this.value = value;
  }
  
  public Object asObject()
  {
    return this.value;
  }
  
  private String _nibbleToHexString(int nibble)
  {
    return Integer.toHexString(nibble).toUpperCase();
  }
  
  
  private String _byteToHex(byte aByte)
  {
    // Widening sign-extends the byte, and the masks bring each nibble back to 0 to 15: byte -1
    // gives 15 and 15, printed "FF".
    int anInt = aByte;
    return _nibbleToHexString((anInt >> 4) & 0x0F) + _nibbleToHexString(anInt & 0x0F);
  }
  
  
  public String toString()
  {
    String retVal = "";
    
    for (int i = 0; i < this.value.length; i++)
      retVal += _byteToHex(this.value[i]);
    
    return retVal;
  }

  public synchronized int compareWith(Value v)
  {
    BinaryValue test = (BinaryValue) v;
    
    // A null array sorts before any non-null one, and two nulls are equal.
    if (this.value == null)
      return test.value == null ? 0 : -1;
    
    if (test.value == null)
      return 1;
    
    // Length decides first; only equal lengths reach the byte loop, which stops at the first
    // difference, each result taken as other minus this, so lengths 2 and 3 give 1.
    int retVal = test.value.length - this.value.length;
    
    for (int i = 0; (retVal == 0) && (i < this.value.length); i++)
      retVal = test.value[i] - this.value[i];
    
    return retVal;
  }
}
