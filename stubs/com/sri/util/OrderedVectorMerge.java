// Stand-in written from this project's callers: merges two elements that an OrderedVector's
// comparator finds equal.
package com.sri.util;

public interface OrderedVectorMerge {
   /** Merges oAdd into oList (the element already in the list) and returns the result. */
   public Object merge_objects(Object oList, Object oAdd);
}
