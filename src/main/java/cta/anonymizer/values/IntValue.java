/*
 * Holds a settable int as a Value, ordered numerically among values of the same class.
 */
package cta.anonymizer.values;

public class IntValue extends Value
{
  public static final String version_string =
    "$Id: IntValue.java,v 1.6 2007/03/01 21:02:53 rroe Exp $";
  
  public int value;
  
  
  //
  // Constructor
  //
  protected IntValue()
  {
    super();
  }
  
  public IntValue(int value)
  {
    this.value = value;
  }
  
  //
  // Methods
  //
  public Object asObject()
  {
    return new Integer(this.value);
  }
  
  public String toString()
  {
    return Integer.toString(this.value);
  }
  
  /**
   * Subclasses override this so copies keep their class, which Value.compareTo checks before any
   * numbers.
   */
  public IntValue duplicate()
  {
    return new IntValue(this.value);
  }
  
  public void set(int value)
  {
    this.value = value;
  }
  
  public int compareWith(Value v)
  {
    IntValue test = (IntValue) v;
    
    // Comparisons rather than subtraction keep the sign right for far-apart values such as
    // Integer.MIN_VALUE and 1.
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
