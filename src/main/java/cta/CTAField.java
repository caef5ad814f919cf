package cta;

import com.sri.util.DeepCloneable;
import com.sri.util.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * @description The CTAField represents a single (key, value) pair in a message;
 *              along with an attribute Map for other (key2, value2) pairs that
 *              may optionally be associated with a particular (key, value)
 *              pair. {@link cta.anonymizer.AnonField} extends CTAField.
 */

public class CTAField implements java.lang.Cloneable, DeepCloneable {
   public static final String version_string = "$Id: CTAField.java,v 1.10 2007/02/08 17:59:28 mwfong Exp $";

   /**
    * The key, attribute name, or field name. This, along with the value,
    * represents a field in a message.
    */

   public String key;

   /**
    * The value or attribute value of the key or field.
    */

   public Object value;

   /**
    * Attributes are additional information associated with a field, or an
    * object. These are stored in a Map (i.e., Hashtable or
    * Properties). If set to null upon construction, an internal Hashtable
    * will be created.
    */

   public Map attributes;

   protected CTAField() {
      key = null;
      value = null;
      attributes = null;
   }

   public CTAField(String key, Object value) {
      this(key, value, null);
   }

   /**
    * Constructor. Creates a new field by specifying the field's key or
    * name, and its value. If an attribute Map is not provided, one is
    * created internally.
    * 
    * @param key
    *           the key or name of the field or attribute
    * @param value
    *           the value of the field or attribute
    * @param attributes
    *           additional attributes associated with this field
    */

   public CTAField(String key, Object value, Map attributes) {
      this.key = key;
      this.value = value;
      if (attributes == null) {
         this.attributes = new Hashtable();
      } else {
         this.attributes = attributes;
      }
   }

   /**
    * Serializes the contents of this object to a string.
    * 
    * @return a {@link java.lang.String} representation of this object
    */

   public synchronized String toString() {
      // toString of Object supplies the class name and identity hash, so two fields with equal key
      // and value still print differently.
      String retVal = super.toString() + "(" + this.key + ", ";

      if (this.value == null) {
         retVal += "null";
      } else if (this.value instanceof String) {
         retVal += "\"" + this.value + "\"";
      } else {
         retVal += this.value.getClass().getName() + "(" + this.value + ")";
      }

      // attributes is never null after the public constructors, but the protected no-arg
      // constructor leaves it null, and this loop then throws NullPointerException.
      Iterator iter = this.attributes.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         Object key = entry.getKey();
         Object value = entry.getValue();

         retVal += ", " + key + "=";
         // Array attributes are expanded element by element, because an array's own toString shows
         // only its type and hash. An empty array prints as "Object[0]" with no braces.
         if (value instanceof Object[]) {
            Object vals[] = (Object[]) value;

            retVal += "Object[" + vals.length + "]";
            if (vals.length > 0) {
               retVal += "={" + vals[0];
               for (int i = 1; i < vals.length; i++)
                  retVal += "," + vals[i];

               retVal += "}";
            }
         } else {
            retVal += value;
         }
      }

      return (retVal + ")");
   }

   /**
    * Retrieves the attribute value associated with
    * <code>{@link CTAField#attributes}</code>.
    * 
    * @param key
    *           the name or key of the attribute to return
    * @return the value associated with the specified attribute
    */

   public synchronized Object getAttribute(java.lang.Object key) {
      return attributes.get(key);
   }

   /**
    * Sets the indicated attribute in <code>{@link CTAField#attributes}</code>.
    * 
    * @param key
    *           the name or key of the stored attribute
    * @param value
    *           the object to associate with the attribute name or key
    * @return the object previously associated with the attribute name or key
    */

   public synchronized Object setAttribute(java.lang.Object key,
      java.lang.Object value) {
      return attributes.put(key, value);
   }

   /**
    * Creates a deep clone of this object and all of its contained objects.
    * 
    * @param ref_map
    *           map of already cloned objects to their clones
    * @return an exact deep clone of this object, and all of its contained
    *         objects
    * 
    * @exception java.lang.Exception
    */

   public synchronized Object deep_clone(Map ref_map) throws java.lang.Exception {
      // The shallow clone shares value and attributes with this field until deep_copy replaces
      // them.
      CTAField retVal = (CTAField) super.clone();
      // The clone is registered before its contents are copied, so a cycle that leads back to this
      // field resolves to the clone instead of recursing forever.
      ref_map.put(this, retVal); // put the new object in the table
      retVal.deep_copy(ref_map);
      return retVal;
   }

   /**
    * Performs a deep copy of the value object and the attributes.
    * 
    * @param ref_map
    *           map of already cloned objects to their clones
    */

   protected void deep_copy(Map ref_map) {
      // The attributes are cloned through the same ref_map, so objects shared between value and
      // attributes stay shared in the clone.
      value = Utilities.DeepClone(value, ref_map);
      attributes = (Map) Utilities.DeepClone(attributes, ref_map);
   }
}
//end of file
