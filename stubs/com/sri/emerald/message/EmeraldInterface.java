// Stand-in written from this project's callers: the input interface of the outside message
// library, reduced to its application data store.
package com.sri.emerald.message;

import java.util.HashMap;
import java.util.Map;

public class EmeraldInterface {
   private final Map<String, Object> appData = new HashMap<String, Object>();

   public synchronized Object get_app_data(String key) {
      return appData.get(key);
   }

   public synchronized void set_app_data(String key, Object value) {
      appData.put(key, value);
   }
}
