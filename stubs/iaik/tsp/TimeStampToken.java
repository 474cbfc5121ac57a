/* Stand-in for the crypto toolkit's RFC 3161 time-stamp token: BouncyCastle parses and verifies it. */
package iaik.tsp;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class TimeStampToken {

  private final org.bouncycastle.tsp.TimeStampToken token;

  /** Parses the first DER object of the encoding; bytes after it (padding) are ignored. */
  public TimeStampToken(byte[] encoded) throws CodingException, CMSParsingException {
    ContentInfo contentInfo;
    try (ASN1InputStream in = new ASN1InputStream(encoded)) {
      ASN1Primitive primitive = in.readObject();
      contentInfo = ContentInfo.getInstance(primitive);
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Invalid time-stamp token encoding: " + e.getMessage(), e);
    }
    if (contentInfo == null) {
      throw new CodingException("No time-stamp token found.");
    }
    try {
      token = new org.bouncycastle.tsp.TimeStampToken(contentInfo);
    } catch (Exception e) {
      throw new CMSParsingException("Invalid time-stamp token: " + e.getMessage(), e);
    }
  }

  public byte[] getEncoded() {
    try {
      return token.getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public TSTInfo getTSTInfo() {
    return new TSTInfo(token.getTimeStampInfo());
  }

  /**
   * Verifies the signature of the token with the given authority certificate or, when it is null,
   * with the certificate the token carries; returns the certificate used.
   */
  public X509Certificate verifyTimeStampToken(X509Certificate tsaCertificate) throws TspVerificationException {
    try {
      X509Certificate certificate = tsaCertificate;
      if (certificate == null) {
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
          throw new TspVerificationException("Time-stamp token carries no signer certificate.");
        }
        certificate = new X509Certificate(matches.iterator().next().getEncoded());
      }
      token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
      return certificate;
    } catch (TspVerificationException e) {
      throw e;
    } catch (IOException | CertificateException e) {
      throw new TspVerificationException("Time-stamp certificate can't be read.", e);
    } catch (Exception e) {
      throw new TspVerificationException("Time-stamp token verification failed: " + e.getMessage(), e);
    }
  }
}
