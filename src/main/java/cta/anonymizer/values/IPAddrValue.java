/*
 * Wraps an EmeraldIPAddr as a Value, handing ordering and text to the address itself.
 */
package cta.anonymizer.values;

import com.sri.emerald.message.EmeraldIPAddr;

public class IPAddrValue extends Value
{
  public static final String version_string =
    "$Id: IPAddrValue.java,v 1.6 2007/02/08 00:27:45 jdoe Exp $";
  
  /*
   * Data fields
   */
  public EmeraldIPAddr value;
  
  /*
   * Constructors
   */
  protected IPAddrValue()
  {
    // All default initialization
  }
  
  public IPAddrValue(Object object)
    throws Exception
  {
    // An EmeraldIPAddr is stored as given; any other object is converted by the EmeraldIPAddr
    // constructor, and its failure propagates as the declared Exception.
    if (object instanceof EmeraldIPAddr)
    {
      this.value = (EmeraldIPAddr) object;
    }
    else
    {
      value = new EmeraldIPAddr(object);
    }
  }
  
  public int compareWith(Value v)
  {
    IPAddrValue ipAddr = (IPAddrValue) v;
    
    return value.compareTo(ipAddr.value);
  }
  
  public int compareTo(Object ipAddr)
  {
    // A bare EmeraldIPAddr is compared against the wrapped address directly; anything else,
    // including another IPAddrValue or null, goes through Value.compareTo.
    if ((ipAddr != null) && (ipAddr instanceof EmeraldIPAddr))
    {
      EmeraldIPAddr emIPAddr = (EmeraldIPAddr) ipAddr;
      return this.value.compareTo(emIPAddr);
    }
    else
    {
      return super.compareTo(ipAddr);
    }
  }
  
  public  String toString()
  {
    return this.value.toString();
  }
  
  public Object asObject()
  {
    return this.value;
  }
}
