/*
 * Holds a long as a Value, ordered numerically; DateTimeValue stores its milliseconds here.
 */
package cta.anonymizer.values;

public class LongValue extends Value
{
  public static final String version_string =
    "$Id: LongValue.java,v 1.3 2007/02/08 00:27:45 jdoe Exp $";
  
  //
  // Data fields
  //
  public long value;
  
  //
  // Constructor
  //
  protected LongValue()
  {
    // All default data values
  }
  
  public LongValue(long value)
  {
    this.value = value;
  }
  
  //
  // Methods (standard string operations)
  
  public  Object asObject()
  {
    return new Long(this.value);
  }
  
  public  String toString()
  {
    return Long.toString(this.value);
  }
  
  public int compareWith(Value v)
  {
    LongValue test = (LongValue) v;
    
    // Uses comparisons instead of subtraction, since the difference of two longs can overflow and
    // flip the sign.
    if (this.value < test.value)
    {
      return -1;
    }
    else if (this.value > test.value)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
}
