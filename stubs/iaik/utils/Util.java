/* Stand-in for the crypto toolkit's utilities: only the certificate chain conversion. */
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class Util {

  /** Converts each certificate to the toolkit type, keeping the order. */
  public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    X509Certificate[] result = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      result[i] = chain[i] instanceof X509Certificate ? (X509Certificate) chain[i]
          : new X509Certificate(chain[i].getEncoded());
    }
    return result;
  }
}
