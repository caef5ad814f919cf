// Stand-in written from this project's callers: the base of format services, which flatten an
// object into a table of key/string pairs.
package com.sri.mps.util;

import com.sri.util.Logger;

import cta.CTAField;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MPSFormatService {
   /** The service status, set by initialize and cleared by configuration errors. */
   protected boolean _fIsGood = false;

   protected MPSFormatService() {
   }

   public MPSFormatService(Node node) {
      initialize(node);
   }

   /**
    * Marks the service good and offers each child element to _processReservedNode; an element
    * that is not claimed is logged and marks the service not good.
    */
   protected void initialize(Node node) {
      _fIsGood = true;
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE && !_processReservedNode((Element) child)) {
            Logger.LogError(getClass().getName() + ": unknown element \"" + child.getNodeName()
               + "\"");
            _fIsGood = false;
         }
      }
   }

   /** @return true when element is a setting of this service (none here) */
   protected boolean _processReservedNode(Element element) {
      return false;
   }

   public boolean isGood() {
      return _fIsGood;
   }

   /**
    * Puts value into valDict under keyStr: a Map gives each entry under its own key, a List or
    * array each element under keyStr, a CTAField its value under its key, and any other value
    * its _objectToString form (nulls are left out).
    */
   protected void _format(String keyStr, Object value, Hashtable valDict) {
      if (value instanceof Map) {
         Iterator iter = ((Map) value).entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            _format(String.valueOf(entry.getKey()), entry.getValue(), valDict);
         }
      } else if (value instanceof List) {
         List list = (List) value;
         for (int i = 0; i < list.size(); i++)
            _format(keyStr, list.get(i), valDict);
      } else if (value != null && value.getClass().isArray()) {
         for (int i = 0; i < Array.getLength(value); i++)
            _format(keyStr, Array.get(value, i), valDict);
      } else if (value instanceof CTAField) {
         _format(((CTAField) value).key, ((CTAField) value).value, valDict);
      } else if (keyStr != null && value != null) {
         String text = _objectToString(value);
         if (text != null)
            valDict.put(keyStr, text);
      }
   }

   protected String _objectToString(Object value) {
      return String.valueOf(value);
   }
}
