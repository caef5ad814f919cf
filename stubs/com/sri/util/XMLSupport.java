// Stand-in written from this project's callers: helpers that read settings from XML
// configuration nodes.
package com.sri.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSupport extends Logger {
   public XMLSupport() {
   }

   /** The attribute's value, or null when the node has no such attribute. */
   public static String GetAttribute(Node node, String name) {
      if (node instanceof Element && ((Element) node).hasAttribute(name))
         return ((Element) node).getAttribute(name);
      return null;
   }

   public static String GetAttribute(Node node, String name, String default_value) {
      String value = GetAttribute(node, name);
      return value == null ? default_value : value;
   }

   /**
    * The element of allowed that equals the attribute's value without case (the array's own
    * instance), the default when the attribute is absent; any other value throws.
    */
   public static String GetAttribute(Node node, String name, String[] allowed,
      String default_value) {
      String value = GetAttribute(node, name);
      if (value == null)
         return default_value;
      for (int i = 0; i < allowed.length; i++) {
         if (allowed[i].equalsIgnoreCase(value))
            return allowed[i];
      }
      throw new IllegalArgumentException("Attribute " + name + "=\"" + value + "\" is not one of "
         + java.util.Arrays.asList(allowed));
   }

   /** True when the attribute is "true" without case, the default when it is absent. */
   public static boolean GetBoolAttribute(Node node, String name, boolean default_value) {
      String value = GetAttribute(node, name);
      return value == null ? default_value : Boolean.valueOf(value.trim()).booleanValue();
   }

   public static int GetIntAttribute(Node node, String name, int default_value) {
      String value = GetAttribute(node, name);
      return value == null ? default_value : Integer.parseInt(value.trim());
   }

   public static long GetLongAttribute(Node node, String name, long default_value) {
      String value = GetAttribute(node, name);
      return value == null ? default_value : Long.parseLong(value.trim());
   }

   /** The text content of the node. */
   public static String GetStringNodeValue(Node node) {
      return node.getTextContent();
   }

   /** The node written out as XML, indented by indent spaces per level. */
   public static String GetStringNodeValue(Node node, int indent) {
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
            String.valueOf(indent));
         StringWriter out = new StringWriter();
         transformer.transform(new DOMSource(node), new StreamResult(out));
         return out.toString().trim();
      } catch (TransformerException e) {
         throw new IllegalStateException(e);
      }
   }
}
