// Stand-in written from this project's callers: an object that makes its own deep clone for
// Utilities.DeepClone.
package com.sri.util;

import java.util.Map;

public interface DeepCloneable {
   /** A deep clone; ref_map maps objects already cloned to their clones. */
   public Object deep_clone(Map ref_map) throws Exception;
}
