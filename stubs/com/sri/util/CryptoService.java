// Stand-in written from this project's callers: finds a security provider algorithm by pattern.
package com.sri.util;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.regex.Pattern;

public class CryptoService {
   /**
    * The name of the first provider algorithm of the given service type (e.g. "Mac") whose name
    * the regular expression matches, without case.
    */
   public static String FindService(String type, String regex) throws NoSuchAlgorithmException {
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Provider[] providers = Security.getProviders();
      for (int i = 0; i < providers.length; i++) {
         Iterator iter = providers[i].getServices().iterator();
         while (iter.hasNext()) {
            Provider.Service service = (Provider.Service) iter.next();
            if (service.getType().equals(type) && pattern.matcher(service.getAlgorithm()).find())
               return service.getAlgorithm();
         }
      }
      throw new NoSuchAlgorithmException("No " + type + " algorithm matches " + regex);
   }
}
