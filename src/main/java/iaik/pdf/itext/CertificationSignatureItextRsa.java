/*
 * Does for certification signatures what ApprovalSignatureItextRsa does for approval signatures:
 * the Cert-entry parsing and the bare RSA verification are delegated to that class's static
 * helpers, and a modification permission is handed to the superclass. The certificate chain is
 * cached lazily in a field, and verifySignatureValue fills it before verifying the byte-range
 * content. Queries for CMS data, revocation data or timestamps return null or an empty array, or
 * throw UnsupportedOperationException.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Implementation of a certification signature with adbe.x509.rsa_sha1 SubFilter.
 */
class CertificationSignatureItextRsa extends CertificationSignatureItext {

  /**
   * Stays null until a Cert entry has been parsed. A dictionary without certificates is therefore
   * re-parsed on each call.
   */
  private X509Certificate[] certificateChain = null;

  protected CertificationSignatureItextRsa(PdfReader reader, PdfDictionary dictionary, String name, CertificationSignature.ModificationPermission modificationPermission) {
    super(reader, dictionary, name, modificationPermission);
  }

  /**
   * The signing time comes only from the dictionary's M date string, and the result is null when
   * that entry is missing.
   */
  public Calendar getSigningTime() {
    PdfString date = dictionary.getAsString (PdfName.M);
    return (date == null)?null:PdfDate.decode(date.toString());
  }

  public X509Certificate getSignerCertificate()  throws PdfSignatureException, CmsCadesException {
    X509Certificate[] certificates = getCertificateChain(null);
    // Element 0 of the parsed chain is taken as the signer, matching the certificate
    // verifySignature uses for the public key.
    return (certificates == null)?null:certificates[0];
  }

  /**
   * alreadyParsed is not used; the chain is always parsed from the dictionary's Cert entry.
   */
  public X509Certificate[] getCertificateChain(CadesSignature alreadyParsed) throws PdfSignatureException, CmsCadesException{
    if (certificateChain == null) {
      certificateChain = ApprovalSignatureItextRsa.parseCertificates(dictionary);
    }
    return certificateChain;
  }

  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    if ( certificateChain == null ) {
      // Makes sure the cache is filled. The following check then reports a signature whose
      // dictionary carries no certificates.
      getCertificateChain(null);
    }
    if ( certificateChain == null ) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    InputStream content;
    try {
      content = getByteRangeStream();
    } catch ( IOException ex ) {
      throw new PdfSignatureException("Signature can't be read.", ex);
    }
    // The returned certificate is the one whose key verified the digest of the byte-range content.
    return ApprovalSignatureItextRsa.verifySignature(dictionary, content, certificateChain);
  }

  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    return null;
  }
  
  public byte[] getEncodedCmsSignature() throws IOException {
    return null;
  }

  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }


  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  /**
   * An empty array rather than null, so code that iterates the stamps runs no iterations.
   */
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    return new SignatureTimeStamp[0];
  }

  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  public void verifySignatureTimestampImprint(X509Certificate providedCert) throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

}
