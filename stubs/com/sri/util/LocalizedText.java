// Stand-in written from this project's callers: localized message lookup. There is no
// catalogue, so every lookup gives its default text.
package com.sri.util;

public class LocalizedText {
   public static String Get(String key, String default_text) {
      return default_text;
   }
}
