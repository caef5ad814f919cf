// Stand-in written from this project's callers: the character string value of the outside
// message library.
package com.sri.emerald.message;

public class EmeraldCharArray {
   private final String text;

   public EmeraldCharArray(String text) {
      this.text = text;
   }

   public String toString() {
      return text;
   }
}
