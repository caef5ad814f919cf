// Stand-in written from this project's callers: mixes an object's hash code into a seed.
package com.sri.util;

import java.lang.reflect.Array;

public class IntHash {
   /** 31 * seed + the object's hash code; arrays hash by content, null hashes to 0. */
   public static int HashCode(int seed, Object obj) {
      int hash = 0;
      if (obj != null && obj.getClass().isArray()) {
         hash = 1;
         for (int i = 0; i < Array.getLength(obj); i++)
            hash = HashCode(hash, Array.get(obj, i));
      } else if (obj != null) {
         hash = obj.hashCode();
      }
      return 31 * seed + hash;
   }
}
