// Stand-in written from this project's callers: the timestamp value of the outside message
// library (seconds and nanoseconds since the epoch).
package com.sri.emerald.message;

import java.time.Instant;

public class EmeraldTimeStamp {
   private final long seconds;
   private final long nanos;

   /** From milliseconds since the epoch. */
   public EmeraldTimeStamp(long millis) {
      this(Math.floorDiv(millis, 1000L), Math.floorMod(millis, 1000L) * 1000000L);
   }

   /** From seconds since the epoch plus nanoseconds; (0, 0) is 1970-01-01 UTC. */
   public EmeraldTimeStamp(long seconds, long nanos) {
      this.seconds = seconds;
      this.nanos = nanos;
   }

   /** Milliseconds since the epoch. */
   public long getTime() {
      return seconds * 1000L + nanos / 1000000L;
   }

   public String toString() {
      return Instant.ofEpochSecond(seconds, nanos).toString();
   }
}
