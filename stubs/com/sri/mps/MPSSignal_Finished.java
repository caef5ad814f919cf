// Stand-in written from this project's callers and the example host: the end-of-stream signal.
package com.sri.mps;

public class MPSSignal_Finished extends MPSSignal {
   public MPSSignal_Finished() {
      super("finished");
   }
}
