// Stand-in written from this project's callers: of the outside library's SSL connection wrapper
// only the app-data key under which a source keeps its peer's certificate.
package com.sri.emerald.message;

public class EmeraldSSLWrapper {
   /** Key of the peer certificate in {@link EmeraldMessageSource#get_app_data}. */
   public static final String PeerCertificateKey =
      EmeraldSSLWrapper.class.getName() + ".PeerCertificate";
}
