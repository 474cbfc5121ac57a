/* Stand-in for the crypto toolkit's X.509 CRL: the JDK parses and checks it. */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Unlike the toolkit's CRL, which extends java.security.cert.X509CRL, this class does not, so it
 * can't go where a JDK CRL is expected.
 */
public class X509CRL {

  private final java.security.cert.X509CRL crl;

  public X509CRL(byte[] encoded) throws CRLException {
    try {
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
          .generateCRL(new ByteArrayInputStream(encoded));
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
  }

  public byte[] getEncoded() throws CRLException {
    return crl.getEncoded();
  }

  /** The SHA-1 hash of the encoding. */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(getEncoded());
    } catch (NoSuchAlgorithmException | CRLException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean isRevoked(Certificate certificate) {
    return crl.isRevoked(certificate);
  }
}
