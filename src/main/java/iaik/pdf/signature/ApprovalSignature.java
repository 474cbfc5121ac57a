/*
 * Declares what an approval signature in a PDF offers on top of PdfSignatureDetails: its embedded
 * CAdES signature, both parsed and as encoded bytes, its revocation data and OCSP or CRL status,
 * its signer certificate and chain, and its signature time stamps, together with checks of the
 * signature value and of the time stamps.
 */
package iaik.pdf.signature;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;

public interface ApprovalSignature extends PdfSignatureDetails {

    public CadesSignature getCMSSignature() throws PdfSignatureException, IOException;

    public byte[] getEncodedCmsSignature() throws IOException;

    public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException;

    public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException;

    /**
     * Unlike the OCSP query, which yields a CertStatus, the CRL result is reduced to a boolean.
     */
    public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException;

    public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException;

    /**
     * The parsed CAdES signature is passed in by the caller, for example the value returned by
     * getCMSSignature.
     */
    public X509Certificate[] getCertificateChain(CadesSignature cadesSignatureWrapper) throws PdfSignatureException, CmsCadesException;

    /**
     * Of the verification methods, only this one returns a value, a certificate, and only this one
     * also declares CMSSignatureException.
     */
    public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException;

    public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException;

    public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException;

    public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException;

    public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException;

    /**
     * This overload takes the signing certificate from the caller instead of having no argument.
     */
    public void verifySignatureTimestampImprint(X509Certificate signingCert) throws PdfSignatureException, CmsCadesException, TspVerificationException;

}
