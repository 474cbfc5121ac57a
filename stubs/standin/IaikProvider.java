/*
 * Stand-in for the crypto toolkit's JCA provider: registered by the caller under the name "IAIK",
 * it offers the services this library asks that provider for (MessageDigest "SHA1" and
 * CertificateFactory "X509"), implemented by BouncyCastle.
 */
package standin;

import java.security.Provider;

public class IaikProvider extends Provider {

  public IaikProvider() {
    super("IAIK", "1.0", "Stand-in provider: SHA1 digest and X.509 certificate factory");
    put("MessageDigest.SHA1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
    put("CertificateFactory.X509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
  }
}
