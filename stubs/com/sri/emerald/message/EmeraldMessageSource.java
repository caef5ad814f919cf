// Stand-in written from this project's callers: one message source (connection) of the outside
// message library: its application data store and its active state.
package com.sri.emerald.message;

import java.util.HashMap;
import java.util.Map;

public class EmeraldMessageSource {
   private final Map<String, Object> appData = new HashMap<String, Object>();
   private boolean active = true;

   public synchronized Object get_app_data(String key) {
      return appData.get(key);
   }

   public synchronized void set_app_data(String key, Object value) {
      appData.put(key, value);
   }

   /** True until {@link #shutdown} is called. */
   public synchronized boolean is_active() {
      return active;
   }

   /**
    * Shuts the source down. The delay (ms) is what a connection would get to drain; this
    * source has nothing to drain, so it is inactive at once.
    */
   public synchronized void shutdown(long delay) {
      active = false;
   }
}
