// Stand-in written from this project's callers: static helpers (line separator, deep cloning,
// list lookup, ${name} substitution). DeepClone copies other objects field by field.
package com.sri.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {
   public static final String LineSeparator = System.getProperty("line.separator");

   protected static final Pattern SubstitutionPattern = Pattern.compile("\\$\\{([^}]+)\\}");

   public static Object DeepClone(Object obj) {
      return DeepClone(obj, new IdentityHashMap());
   }

   /**
    * Deep clone through ref_map, which maps each object already cloned to its clone. Maps, Lists
    * and Object[] are copied element by element (map keys are shared), DeepCloneable objects clone
    * themselves, and an object of another class with a no-argument constructor is copied field by
    * field. Objects of the JDK's own classes, Loggers (modules and services) and objects without
    * such a constructor are shared.
    */
   public static Object DeepClone(Object obj, Map ref_map) {
      if (obj == null)
         return null;
      Object retVal = ref_map.get(obj);
      if (retVal != null)
         return retVal;
      if (obj instanceof DeepCloneable) {
         try {
            retVal = ((DeepCloneable) obj).deep_clone(ref_map);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
         ref_map.put(obj, retVal);
      } else if (obj instanceof Map) {
         Map map = (Map) obj;
         Map copy = (Map) ShallowClone(obj);
         if (copy == null)
            copy = new HashMap(map);
         ref_map.put(obj, copy);
         Iterator iter = map.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            copy.put(entry.getKey(), DeepClone(entry.getValue(), ref_map));
         }
         retVal = copy;
      } else if (obj instanceof List) {
         List list = (List) obj;
         List copy = (List) ShallowClone(obj);
         if (copy == null)
            copy = new ArrayList(list);
         ref_map.put(obj, copy);
         for (int i = 0; i < list.size(); i++)
            copy.set(i, DeepClone(list.get(i), ref_map));
         retVal = copy;
      } else if (obj instanceof Object[]) {
         Object[] copy = ((Object[]) obj).clone();
         ref_map.put(obj, copy);
         for (int i = 0; i < copy.length; i++)
            copy[i] = DeepClone(copy[i], ref_map);
         retVal = copy;
      } else {
         retVal = FieldClone(obj, ref_map);
      }
      return retVal;
   }

   /** A new instance of obj's class with each non-static field deep cloned; obj when shared. */
   protected static Object FieldClone(Object obj, Map ref_map) {
      Class cls = obj.getClass();
      if (cls.getName().startsWith("java.") || cls.getName().startsWith("javax.")
            || obj instanceof Logger)
         return obj;
      Object copy;
      try {
         Constructor constructor = cls.getDeclaredConstructor();
         constructor.setAccessible(true);
         copy = constructor.newInstance();
      } catch (Exception e) {
         return obj;
      }
      ref_map.put(obj, copy);
      try {
         for (; cls != null; cls = cls.getSuperclass()) {
            Field[] fields = cls.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
               if (Modifier.isStatic(fields[i].getModifiers()))
                  continue;
               fields[i].setAccessible(true);
               fields[i].set(copy, DeepClone(fields[i].get(obj), ref_map));
            }
         }
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
      return copy;
   }

   /** The object's public clone(), which keeps its class and settings; null when it has none. */
   protected static Object ShallowClone(Object obj) {
      try {
         return obj.getClass().getMethod("clone").invoke(obj);
      } catch (Exception e) {
         return null;
      }
   }

   /** Index of item in list (Strings compared without case), or -1. */
   public static int FindInList(Object[] list, Object item) {
      for (int i = 0; i < list.length; i++) {
         if (list[i] instanceof String && item instanceof String) {
            if (((String) list[i]).equalsIgnoreCase((String) item))
               return i;
         } else if (list[i] == null ? item == null : list[i].equals(item)) {
            return i;
         }
      }
      return -1;
   }

   /** Replaces each ${name} with the system property name, else the environment variable name. */
   public static String SystemSubstitution(String text) {
      Matcher matcher = SubstitutionPattern.matcher(text);
      StringBuffer retVal = new StringBuffer();
      while (matcher.find()) {
         String name = matcher.group(1);
         String value = System.getProperty(name);
         if (value == null)
            value = System.getenv(name);
         if (value == null)
            value = matcher.group();
         matcher.appendReplacement(retVal, Matcher.quoteReplacement(value));
      }
      matcher.appendTail(retVal);
      return retVal.toString();
   }
}
