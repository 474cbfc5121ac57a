/*
 * Holds the certificates, CRLs and OCSP responses of one set of validation data, passed in once at
 * construction and read back through the getters.
 */
package iaik.pdf.parameters;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

/**
 * Certificates, CRLs and OCSP responses that validate a signature; each part may be null.
 */
public class CertificateValidationData {

  private X509Certificate[] certificates;
  private X509CRL[] crls;
  private OCSPResponse[] ocspResponses;

  /**
   * Stores the arrays as given, without copying them or checking for null.
   */
  public CertificateValidationData(X509Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses) {
    this.certificates = certificates;
    this.crls = crls;
    this.ocspResponses = ocspResponses;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public X509CRL[] getCrls() {
    return crls;
  }

  public OCSPResponse[] getOcspResponses() {
    return ocspResponses;
  }
}
