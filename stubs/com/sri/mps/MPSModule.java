// Stand-in written from this project's callers: the base class of configurable modules, which
// fills a module's public fields from its XML configuration element.
package com.sri.mps;

import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

public class MPSModule extends XMLSupport {
   /** The configured module name (the init node's "name" attribute). */
   public String MPSModule_name = null;

   /** The module's class name. */
   public String my_class_name;

   /** False once the configuration met an error. */
   private boolean good = true;

   protected MPSModule() {
      my_class_name = getClass().getName();
   }

   public boolean isGood() {
      return good;
   }

   public String toString() {
      return my_class_name + "(" + MPSModule_name + ")";
   }

   /**
    * Configures the module from init_node. Each child element names a setting: the public static
    * String constant F_XMLTag whose value is the element name gives the public field F, which is
    * set from the element (F_min and F_max constants bound int and long values). A field of
    * another type T, or T[] with one child element per entry, is built by the module's public
    * method TFactory(Node), else by a public constructor T(Node). An unknown element or a failed
    * conversion is logged and makes the module not good; a failed array entry is left out.
    */
   public void processInitNode(Node init_node) {
      MPSModule_name = GetAttribute(init_node, "name");
      for (Node child = init_node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;
         String name = fieldName(child.getNodeName());
         if (name == null) {
            logError(this, ": unknown element \"", child.getNodeName(), "\"");
            good = false;
            continue;
         }
         try {
            Field field = getClass().getField(name);
            field.set(this, convert(field, child));
         } catch (Exception e) {
            failed(child, e);
         }
      }
   }

   /** The name F of the field whose public static String F_XMLTag equals tag, or null. */
   private String fieldName(String tag) {
      Field[] fields = getClass().getFields();
      for (int i = 0; i < fields.length; i++) {
         String name = fields[i].getName();
         if (name.endsWith("_XMLTag") && fields[i].getType() == String.class) {
            try {
               if (tag.equals(fields[i].get(null)))
                  return name.substring(0, name.length() - "_XMLTag".length());
            } catch (Exception e) {
               // not a static constant
            }
         }
      }
      return null;
   }

   /** The value for field read from node. */
   private Object convert(Field field, Node node) throws Exception {
      Class type = field.getType();
      String text = GetStringNodeValue(node).trim();
      if (type == String.class)
         return text;
      if (type == int.class)
         return Integer.valueOf((int) checkRange(field.getName(), Integer.parseInt(text)));
      if (type == long.class)
         return Long.valueOf(checkRange(field.getName(), Long.parseLong(text)));
      if (type == boolean.class)
         return Boolean.valueOf(text);
      if (type == String[].class)
         return text.length() == 0 ? new String[0] : text.split("\\s+");
      if (type == Class.class)
         return Class.forName(text);
      if (type.isArray()) {
         Vector list = new Vector();
         for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE)
               continue;
            try {
               list.add(build(type.getComponentType(), child));
            } catch (Exception e) {
               failed(child, e);
            }
         }
         return list.toArray((Object[]) Array.newInstance(type.getComponentType(), list.size()));
      }
      return build(type, node);
   }

   /** A T built from node by the module's TFactory(Node) method, else by a T(Node) constructor. */
   private Object build(Class type, Node node) throws Exception {
      Method factory = GetClassMethod(getClass(), type.getSimpleName() + "Factory", Node.class);
      if (factory != null)
         return factory.invoke(this, new Object[] { node });
      return type.getConstructor(new Class[] { Node.class }).newInstance(new Object[] { node });
   }

   /** value, checked against the constants name_min and name_max when the module has them. */
   private long checkRange(String name, long value) throws Exception {
      Number min = (Number) constant(name + "_min");
      Number max = (Number) constant(name + "_max");
      if ((min != null && value < min.longValue()) || (max != null && value > max.longValue()))
         throw new IllegalArgumentException(value + " is out of range [" + min + ", " + max + "]");
      return value;
   }

   /** The value of the public static field name, or null when there is none. */
   private Object constant(String name) throws Exception {
      try {
         return getClass().getField(name).get(null);
      } catch (NoSuchFieldException e) {
         return null;
      }
   }

   /** Logs a setting that could not be converted and marks the module not good. */
   private void failed(Node node, Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      logError(this, ": <", node.getNodeName(), ">: ", cause);
      good = false;
   }

   /** The public method name(param) of c, inherited ones included, or null. */
   public static Method GetClassMethod(Class c, String name, Class param) {
      try {
         return c.getMethod(name, new Class[] { param });
      } catch (NoSuchMethodException e) {
         return null;
      }
   }

   public static Map DeepClone(Map map) {
      return (Map) Utilities.DeepClone(map);
   }
}
