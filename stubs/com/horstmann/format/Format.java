// Stand-in written from this project's callers: printf-style formatting of a number.
package com.horstmann.format;

public class Format {
   protected String pattern;

   /** @param pattern a printf-style pattern such as "%03d" */
   public Format(String pattern) {
      this.pattern = pattern;
   }

   public String format(long value) {
      return String.format(pattern, Long.valueOf(value));
   }
}
