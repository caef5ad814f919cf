/*
 * Wraps a String as a Value, ordered by String.compareTo.
 */
package cta.anonymizer.values;

public class StringValue extends Value
{
  public static final String version_string =
    "$Id: StringValue.java,v 1.3 2007/02/08 00:27:46 jdoe Exp $";

  public String value;
  
  protected StringValue()
  {
    super();
  }
  
  public StringValue(String str)
  {
    this.value = str;
  }
  
  public  Object asObject()
  {
    return this.value;
  }
  
  public  String toString()
  {
    return this.value;
  }
  
  public int compareWith(Value v)
  {
    StringValue test = (StringValue) v;
    
    // Ordering is case-sensitive by UTF-16 code unit, so "B" sorts before "a".
    return this.value.compareTo(test.value);
  }
  
}
