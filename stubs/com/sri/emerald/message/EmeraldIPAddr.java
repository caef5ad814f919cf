// Stand-in written from this project's callers: the IP address value of the outside message
// library.
package com.sri.emerald.message;

import java.net.InetAddress;

public class EmeraldIPAddr implements Comparable<EmeraldIPAddr> {
   private final InetAddress address;

   /**
    * From an InetAddress, a byte[] (4 or 16 bytes) or a dotted IPv4 String; names are never
    * looked up.
    */
   public EmeraldIPAddr(Object obj) throws Exception {
      if (obj instanceof InetAddress) {
         address = (InetAddress) obj;
      } else if (obj instanceof byte[]) {
         address = InetAddress.getByAddress((byte[]) obj);
      } else if (obj instanceof String) {
         address = InetAddress.getByAddress(ParseDotted((String) obj));
      } else {
         throw new IllegalArgumentException("Not an IP address: " + obj);
      }
   }

   static byte[] ParseDotted(String text) {
      String[] parts = text.trim().split("\\.", -1);
      if (parts.length != 4) {
         throw new IllegalArgumentException("Not a dotted IPv4 address: " + text);
      }
      byte[] bytes = new byte[4];
      for (int i = 0; i < 4; ++i) {
         int n = Integer.parseInt(parts[i]);
         if (n < 0 || n > 255) {
            throw new IllegalArgumentException("Not a dotted IPv4 address: " + text);
         }
         bytes[i] = (byte) n;
      }
      return bytes;
   }

   public InetAddress getInetAddress() {
      return address;
   }

   /** Shorter addresses first, then byte by byte, unsigned. */
   public int compareTo(EmeraldIPAddr other) {
      byte[] a = address.getAddress();
      byte[] b = other.address.getAddress();
      if (a.length != b.length) {
         return a.length - b.length;
      }
      for (int i = 0; i < a.length; ++i) {
         if (a[i] != b[i]) {
            return (a[i] & 0xff) - (b[i] & 0xff);
         }
      }
      return 0;
   }

   public String toString() {
      return address.getHostAddress();
   }
}
