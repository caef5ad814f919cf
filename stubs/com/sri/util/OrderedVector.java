// Stand-in written from this project's callers: a Vector kept sorted by a comparator, whose
// equal elements are merged.
package com.sri.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class OrderedVector extends Vector {
   private static final long serialVersionUID = 1L;

   /** The ordering; elements it finds equal are merged. */
   protected Comparator compare;

   /** Merges an added element into the equal one already held. */
   protected OrderedVectorMerge merger;

   public OrderedVector() {
   }

   public OrderedVector(Comparator order, OrderedVectorMerge merger) {
      this.compare = order;
      this.merger = merger;
   }

   public synchronized void set_order(Comparator order, OrderedVectorMerge merger) {
      this.compare = order;
      this.merger = merger;
   }

   public synchronized Comparator get_order() {
      return compare;
   }

   /**
    * Merges element into the equal element held, which is replaced by the merge result, and
    * returns that result; else inserts element in order and returns it.
    */
   public synchronized Object merge(Object element) {
      int index = Collections.binarySearch(this, element, compare);
      if (index >= 0) {
         Object merged = merger.merge_objects(elementAt(index), element);
         setElementAt(merged, index);
         return merged;
      }
      insertElementAt(element, -index - 1);
      return element;
   }

   /** The held element equal to element, or null. */
   public synchronized Object get(Object element) {
      int index = Collections.binarySearch(this, element, compare);
      return index >= 0 ? elementAt(index) : null;
   }

   /** Removes this very element (by identity). */
   public synchronized void remove_reference(Object element) {
      for (int i = 0; i < elementCount; i++) {
         if (elementData[i] == element) {
            removeElementAt(i);
            return;
         }
      }
   }

   public synchronized void remove_references(Collection elements) {
      Iterator iter = elements.iterator();
      while (iter.hasNext())
         remove_reference(iter.next());
   }

   public void not_supported(String what) {
      throw new UnsupportedOperationException(getClass().getName() + ": " + what);
   }
}
