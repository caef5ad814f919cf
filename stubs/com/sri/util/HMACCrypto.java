// Stand-in written from this project's callers: an HMAC key holder.
package com.sri.util;

public class HMACCrypto {
   protected byte[] key;

   public HMACCrypto(byte[] key) {
      this.key = key;
   }

   /** The raw secret key bytes. */
   public byte[] secretKeyBytes() {
      return key;
   }
}
