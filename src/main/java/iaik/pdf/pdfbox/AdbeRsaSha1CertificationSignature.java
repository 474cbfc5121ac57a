package iaik.pdf.pdfbox;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

class AdbeRsaSha1CertificationSignature extends CertificationSignaturePdfBox {

  private X509Certificate[] certificateChain;

  protected AdbeRsaSha1CertificationSignature(PDSignature signature,
      NonClosingIteratingInputStream revisionStream, COSDictionary legalDictionary, String fieldName) {
    super(signature, revisionStream, legalDictionary, fieldName);
  }

  /**
   * Get the signing time for the signature, if available.
   * 
   * @return the signing time for the signature or <code>null</code> if not available
   */
  @Override
  public Calendar getSigningTime() {
    return signature.getSignDate();
  }

  /**
   * Get the signer's certificate, if contained in the signature
   * 
   * @return the signer's certificate, or <code>null</code> if not contained in the signature
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    X509Certificate[] certChain = getCertificateChain(null);
    return certChain == null ? null : certChain[0];
  }

  /**
   * Get the certificate chain for the signature
   * 
   * @param _cadesSignature
   *          not used by this implementation
   * @return the certificates from the signature's certificate chain, or <code>null</code> if not
   *         contained in the signature
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public X509Certificate[] getCertificateChain(CadesSignature _cadesSignature)
      throws PdfSignatureException, CmsCadesException {
    if (this.certificateChain == null) {
      this.certificateChain = AdbeRsaSha1ApprovalSignature.parseCertificateChain(this.signature);
    }
    return this.certificateChain;
  }

  /**
   * Verify the signature's integrity
   * 
   * @return the signer's certificate if the signature value is valid
   * @throws PdfSignatureException
   *           if the verification process failed
   * @throws CmsCadesException
   *           if an error occurred when parsing the CMS signature
   * @throws CMSSignatureException
   *           if a parsing error occurs
   */
  @Override
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException,
      CMSSignatureException {
    if (this.certificateChain == null) {
      getCertificateChain(null);
    }
    return AdbeRsaSha1ApprovalSignature
        .verifyRsaSignature(signature, revisionStream, certificateChain);
  }

  /**
   * Get the CMS signature
   * 
   * @return always <code>null</code>, this signature type contains no CMS signature
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws IOException
   *           if a parsing error occurs
   */
  @Override
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    return null;
  }

  /**
   * Get the encoded CMS signature
   * 
   * @return always <code>null</code>, this signature type contains no CMS signature
   * @throws IOException
   *           if a parsing error occurs
   */
  @Override
  public byte[] getEncodedCmsSignature() throws IOException {
    return null;
  }

  /**
   * Get the revocation information for the signature.
   * 
   * @return always <code>null</code> for this signature type
   * @throws CmsCadesException
   *           if a parsing or verification error occurs
   * @throws PdfSignatureException
   *           if a parsing or verification error occurs
   */
  @Override
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException,
      CmsCadesException {
    return null;
  }

  /**
   * Get the OCSP certificate status.
   * 
   * @return always <code>null</code> for this signature type
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    return null;
  }

  /**
   * Get the CRL revocation status.
   * <em>Unsupported by this implementation</em>
   * 
   * @return never returns
   * @throws UnsupportedOperationException
   *           <em>always</em>
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  /**
   * Get the time-stamp included in the signature.
   * 
   * @return always <code>null</code> for this signature type
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException,
      CmsCadesException {
    return null;
  }

  /**
   * Get the signature time-stamps included in the signature.
   * 
   * @return always an empty <code>array</code> for this signature type
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if a parsing error occurs
   */
  @Override
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException,
      CmsCadesException {
    return new SignatureTimeStamp[0];
  }

  /**
   * Verify the parts of the signature included in the time-stamp query imprint (signature time-stamp
   * token and included archive time-stamps, if any).
   * <em>Unsupported by this implementation</em>
   * 
   * @throws UnsupportedOperationException
   *           <em>always</em>
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if an error occurs when parsing the CMS structure
   * @throws TspVerificationException
   *           if the verification of a time-stamp failed
   */
  @Override
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException,
      TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  /**
   * Verify the signature's time-stamp token value (time-stamp value) of the signature time-stamp tokens
   * included in the signature.
   * <em>Unsupported by this implementation</em>
   * 
   * @throws UnsupportedOperationException
   *           <em>always</em>
   * @throws PdfSignatureException
   *           if a parsing error occurs
   * @throws CmsCadesException
   *           if an error occurs when parsing the CMS structure
   * @throws TspVerificationException
   *           if the verification of the time-stamp failed
   */
  @Override
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException,
      TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }

  @Override
  public void verifySignatureTimestampImprint(X509Certificate _signerCert)
      throws PdfSignatureException, CmsCadesException, TspVerificationException {
    throw new UnsupportedOperationException("Not supported for adbe.x509.rsa_sha1 signatures!");
  }
}
