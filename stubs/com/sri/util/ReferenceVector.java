// Stand-in written from this project's callers: a Vector with removal by identity and removal
// of a range into another collection.
package com.sri.util;

import java.util.Collection;
import java.util.Vector;

public class ReferenceVector extends Vector {
   private static final long serialVersionUID = 1L;

   public ReferenceVector() {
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

   /** Removes the elements from through to (inclusive) and appends them to out. */
   public synchronized void remove(int from, int to, Collection out) {
      for (int i = from; i <= to; i++)
         out.add(elementData[i]);
      removeRange(from, to + 1);
   }
}
