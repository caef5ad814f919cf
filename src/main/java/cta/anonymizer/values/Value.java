/*
 * Base for the wrapped field values: a Comparable that puts null first, then orders by class name,
 * then by each subclass's compareWith.
 */
package cta.anonymizer.values;

public abstract class Value implements Comparable
{
  public static final String version_string =
    "$Id: Value.java,v 1.6 2007/02/08 00:27:45 jdoe Exp $";
  
  //
  // Disclosure group reference field
  //
  public Object groupReference;
  
  //
  // Finalizer data field
  //
  public Object finalizer;
  
  //
  // Abstract methods
  //
  public abstract Object asObject();
  
  public abstract int compareWith(Value v);
  
  public int compareTo(Object object)
  {
    if (object == null)
    {
      // All non-null objects follow null
      return 1;
    }
    else
    {
      Class my_class = this.getClass();
      Class o_class = object.getClass();
      
      // Through this path compareWith only ever sees its own class, so subclasses may cast freely;
      // cta.anonymizer.values.IntValue sorts before cta.anonymizer.values.PortValue by name alone.
      if (!my_class.equals(o_class))
      {
        return my_class.getName().compareTo(o_class.getName());
      }
      else
      {
        Value v = (Value) object;
        
        return this.compareWith(v);
      }
    }
  }
}
