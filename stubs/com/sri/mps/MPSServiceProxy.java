// Stand-in written from this project's callers and the example host: the registry of service
// modules by name.
package com.sri.mps;

import java.util.Hashtable;

public class MPSServiceProxy {
   protected static Hashtable services = new Hashtable();

   /** The service module registered under name, or null. */
   public static Object GetServiceModule(String name) {
      return services.get(name);
   }

   public static void RegisterServiceModule(String name, Object module) {
      services.put(name, module);
   }
}
