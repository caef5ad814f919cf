// Stand-in written from this project's callers: counts integer samples into bins given by an
// XML element.
package com.sri.util;

import org.w3c.dom.Node;

public class Histogram {
   /**
    * Ascending bin limits: bin 0 holds samples below limits[0], bin i those from limits[i-1] to
    * below limits[i], the last bin those from the last limit up.
    */
   protected int[] limits;

   /** Sample count per bin, one more than there are limits. */
   protected long[] counts;

   protected boolean is_valid = true;

   /** The element's text lists the ascending bin limits, separated by white space. */
   public Histogram(Node node) {
      String[] parts = XMLSupport.GetStringNodeValue(node).trim().split("\\s+");
      limits = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         try {
            limits[i] = Integer.parseInt(parts[i]);
         } catch (NumberFormatException e) {
            is_valid = false;
         }
         if (i > 0 && limits[i] <= limits[i - 1])
            is_valid = false;
      }
      counts = new long[limits.length + 1];
   }

   /** False when the limits are missing, not numbers or not ascending. */
   public boolean get_is_valid() {
      return is_valid;
   }

   public synchronized void add_data(int value) {
      int bin = 0;
      while (bin < limits.length && value >= limits[bin])
         bin++;
      counts[bin]++;
   }

   /** Logs one line per bin: prefix, the bin's range, its count. */
   public synchronized void log_it(String prefix) {
      int n = limits.length;
      for (int i = 0; i <= n; i++) {
         String range;
         if (i == 0)
            range = "< " + limits[0];
         else if (i == n)
            range = ">= " + limits[n - 1];
         else
            range = limits[i - 1] + ".." + (limits[i] - 1);
         Logger.LogSignificant(prefix + range + ": " + counts[i]);
      }
   }
}
