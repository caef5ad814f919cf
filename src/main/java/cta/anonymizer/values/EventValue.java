/*
 * An integer value whose own class, kept by duplicate, makes Value.compareTo order it apart from
 * plain IntValues.
 */
package cta.anonymizer.values;

public class EventValue extends IntValue
{
  public static final String version_string =
    "$Id: EventValue.java,v 1.4 2007/03/01 21:02:53 rroe Exp $";

  protected EventValue()
  {
    super();
  }
  
  public EventValue(int value)
  {
    super(value);
  }
  
  public IntValue duplicate()
  {
    return new EventValue(this.value);
  }
}
