/*
 * Stand-in for the crypto toolkit's X.509 certificate: a java.security.cert.X509Certificate that
 * hands every call on to the certificate the JDK parses from the same encoding.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * Unlike the toolkit's certificate, this one only reads: there are no setters and no signing, and
 * every value comes from the JDK's parsed copy.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private final java.security.cert.X509Certificate certificate;

  public X509Certificate(byte[] encoded) throws CertificateException {
    certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoded));
  }

  /** The SHA-1 hash of the encoding. */
  public byte[] getFingerprintSHA() {
    try {
      return MessageDigest.getInstance("SHA-1").digest(getEncoded());
    } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    certificate.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    certificate.checkValidity(date);
  }

  public int getVersion() {
    return certificate.getVersion();
  }

  public BigInteger getSerialNumber() {
    return certificate.getSerialNumber();
  }

  /**
   * This and getSubjectDN give the JDK's principal, not the toolkit's Name type that its own class
   * returns, so code that casts the result to Name fails here.
   */
  public Principal getIssuerDN() {
    return certificate.getIssuerDN();
  }

  public Principal getSubjectDN() {
    return certificate.getSubjectDN();
  }

  public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    return certificate.getIssuerX500Principal();
  }

  public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
    return certificate.getSubjectX500Principal();
  }

  public Date getNotBefore() {
    return certificate.getNotBefore();
  }

  public Date getNotAfter() {
    return certificate.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return certificate.getTBSCertificate();
  }

  public byte[] getSignature() {
    return certificate.getSignature();
  }

  public String getSigAlgName() {
    return certificate.getSigAlgName();
  }

  public String getSigAlgOID() {
    return certificate.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return certificate.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return certificate.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return certificate.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return certificate.getKeyUsage();
  }

  public int getBasicConstraints() {
    return certificate.getBasicConstraints();
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return certificate.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    certificate.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    certificate.verify(key, sigProvider);
  }

  /**
   * The text is the JDK's rendering of the certificate, not the toolkit's own format.
   */
  public String toString() {
    return certificate.toString();
  }

  public PublicKey getPublicKey() {
    return certificate.getPublicKey();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return certificate.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return certificate.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return certificate.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return certificate.getExtensionValue(oid);
  }
}
