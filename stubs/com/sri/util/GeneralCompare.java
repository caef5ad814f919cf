// Stand-in written from this project's callers: a total order over arbitrary values.
package com.sri.util;

public class GeneralCompare {
   /**
    * Null first; Comparables of the same class by compareTo; Numbers by value; otherwise by class
    * name, then by string form.
    */
   public static int Compare(Object a, Object b) {
      if (a == b)
         return 0;
      if (a == null)
         return -1;
      if (b == null)
         return 1;
      if (a.getClass() == b.getClass() && a instanceof Comparable)
         return ((Comparable) a).compareTo(b);
      if (a instanceof Number && b instanceof Number)
         return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      int retVal = a.getClass().getName().compareTo(b.getClass().getName());
      if (retVal == 0)
         retVal = a.toString().compareTo(b.toString());
      return retVal;
   }
}
