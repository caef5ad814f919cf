// Stand-in written from this project's callers and the example host: a named signal passed
// between modules.
package com.sri.mps;

public class MPSSignal {
   /** The signal name, e.g. "flush". */
   public String what;

   public MPSSignal(String what) {
      this.what = what;
   }
}
