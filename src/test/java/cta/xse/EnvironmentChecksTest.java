/*
 * Runs environment checks through Xml.pipeline and compares their statuses, "0" for each passing
 * check; removing every provider of Mac.HmacMD5 must make the crypto check report "-6 HMAC MD5 key
 * generator not found", after which the removed providers are put back.
 */
package cta.xse;

import static org.junit.jupiter.api.Assertions.*;

import cta.Xml;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnvironmentChecksTest {
   private static final String CHECKS = "<check class='cta.xse.TestCryptoKeyGen'/><check class='cta.xse.TestJRERegex'/>";

   @Test
   void bothChecksPassOnThisMachine() throws Exception {
      assertEquals(Arrays.asList("0", "0"), Xml.pipeline(CHECKS).statuses());
   }

   @Test
   void cryptoCheckFailsWithoutAnHmacMd5Provider() throws Exception {
      Provider[] all = Security.getProviders();
      List offering = Arrays.asList(Security.getProviders("Mac.HmacMD5"));
      assertFalse(offering.isEmpty());
      try {
         for (int i = 0; i < offering.size(); i++)
            Security.removeProvider(((Provider) offering.get(i)).getName());
         List statuses = Xml.pipeline("<check class='cta.xse.TestCryptoKeyGen'/>").statuses();
         assertEquals(Arrays.asList("-6 HMAC MD5 key generator not found"), statuses);
      } finally {
         for (int i = 0; i < all.length; i++) {
            // Provider positions are 1-based, so i + 1 returns each removed provider to its old
            // index, and going in ascending order fills earlier slots first.
            if (offering.contains(all[i]))
               Security.insertProviderAt(all[i], i + 1);
         }
      }
      assertEquals(Arrays.asList(all), Arrays.asList(Security.getProviders()));
   }
}
