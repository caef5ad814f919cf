// Stand-in written from this project's callers: thrown by a module that cannot go on.
package com.sri.mps;

public class MPSModuleTerminationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MPSModuleTerminationException(String message) {
      super(message);
   }

   public MPSModuleTerminationException(String message, Throwable cause) {
      super(message, cause);
   }
}
