/*
 * An integer value whose own class, kept by duplicate, makes Value.compareTo order it apart from
 * plain IntValues.
 */
package cta.anonymizer.values;

public class PortValue extends IntValue
{
  public static final String version_string =
    "$Id: PortValue.java,v 1.4 2007/03/01 21:02:54 rroe Exp $";

  protected PortValue()
  {
    super();
  }
  
  public PortValue(int value)
  {
    super(value);
  }
  
  public IntValue duplicate()
  {
    return new PortValue(this.value);
  }
}
