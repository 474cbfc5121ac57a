/*
 * Reads and checks PDF approval signatures whose Contents entry holds a bare RSA signature value
 * rather than a CMS container, with the certificates taken from the Cert entry of the signature
 * dictionary. parseCertificates joins the DER strings of that entry into one stream and decodes it
 * as a chain. verifySignature recovers a DigestInfo from the signature with the first
 * certificate's public key and compares its digest with a fresh hash of the signed content. Each
 * instance keeps the parsed chain in a field so later calls reuse it, and verifySignatureValue
 * fills that field before verifying. The CMS, revocation and timestamp queries return null or an
 * empty array, or throw UnsupportedOperationException.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.cms.CMSSignatureException;
import iaik.cms.SecurityProvider;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Implementation of an approval signature with adbe.x509.rsa_sha1 SubFilter.
 */
class ApprovalSignatureItextRsa extends ApprovalSignatureItext {

  /**
   * Returns null when the dictionary has no Cert entry in either form. When certificates are
   * found, each string's bytes are appended in order, so an array of three DER certificates
   * becomes one stream from which the factory yields three certificates in that order; callers
   * treat element 0 as the signer.
   */
  static X509Certificate[] parseCertificates(PdfDictionary certificateDictionary) throws PdfSignatureException {
    X509Certificate certificateChain[] = null;
    
    // the certificates are stored DER encoded in the Cert entry of the signature dictionary, in one
    // string or in an array of strings
    PdfArray certStrings = certificateDictionary.getAsArray(PdfName.CERT);
    // When Cert is a single string, getAsArray has already returned null; wrapping the string in a
    // one-element array lets both forms share the loop below.
    PdfString certString = certificateDictionary.getAsString (PdfName.CERT);
    if (certString != null) {
      certStrings = new PdfArray(certString);
    }
    if (certStrings != null) {
      try {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (int i = 0; i < certStrings.size(); i++) {
          encoded.writeBytes(certStrings.getAsString(i).getOriginalBytes());
        }
        byte[] certBytes = encoded.toByteArray();
        // The IAIK provider is requested by name, and a missing provider is reported with the same
        // message as a parse failure.
        CertificateFactory cf = CertificateFactory.getInstance("X509", "IAIK");
        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(certBytes));
        certificateChain=Util.convertCertificateChain(certs.toArray(new Certificate[0]));
      } catch (CertificateException ex) {
        throw new PdfSignatureException("Certificates can't be parsed.", ex);
      }
      catch (NoSuchProviderException ex) {
        throw new PdfSignatureException("Certificates can't be parsed.", ex);
      }
    }
    return certificateChain;
  }
  
  /**
   * The Contents value is decrypted with the public key of certificateChain[0], and the result is
   * parsed as a DigestInfo that names a digest algorithm and a digest. The content stream is
   * hashed to its end with that algorithm and compared with that digest. On a match the signer
   * certificate is returned. A mismatch, a bad encoding or a crypto error becomes a
   * PdfSignatureException. The stream is not closed here.
   */
  static X509Certificate verifySignature(PdfDictionary signatureDictionary, InputStream content, X509Certificate certificateChain[]) throws PdfSignatureException {
    if ( certificateChain == null ) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    X509Certificate signerCertificate = certificateChain[0];
    SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
    
    try {
      // Contents holds the signature value wrapped in a DER OCTET STRING, not a CMS structure.
      OCTET_STRING signature = (OCTET_STRING) DerCoder.decode(signatureDictionary.getAsString(PdfName.CONTENTS).getOriginalBytes());
      // Decrypting with the public key under PKCS#1 padding reverses the RSA signing step. A wrong
      // key or an altered value shows up as BadPaddingException and is reported as a verification
      // error.
      Cipher cipher = securityProvider.getCipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, signerCertificate.getPublicKey(), (AlgorithmParameters)null);
      byte[] rawSignature = cipher.doFinal(signature.getWholeValue());
      
      DigestInfo digestInfo = new DigestInfo(rawSignature);
      // The digest algorithm comes from the recovered DigestInfo, so the content is hashed with
      // whatever algorithm the signer recorded rather than a fixed one.
      MessageDigest messageDigest = securityProvider.getMessageDigest(digestInfo.getDigestAlgorithm());
      byte[] buffer = new byte[2048];
      int read;
      // read returns -1 only at end of stream, so zero-length reads just loop again.
      while ((read = content.read(buffer)) > -1) {
        messageDigest.update(buffer, 0, read);
      }
      // The buffer variable is reused to hold the computed digest for the comparison.
      buffer = messageDigest.digest();
      if (!Arrays.equals(buffer, digestInfo.getDigest()) ) {
        throw new PdfSignatureException("Signature verification error: digest mismatch!");
      }
    } catch (IOException ex) {
      throw new PdfSignatureException("Signature can't be read.", ex);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new PdfSignatureException("Signature can't be verified", ex);
    } catch (InvalidKeyException ex) {
      throw new PdfSignatureException("Signature can't be verified", ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new PdfSignatureException("Signature can't be verified", ex);
    } catch (BadPaddingException ex) {
      throw new PdfSignatureException("Signature verification error",ex);
    } catch (IllegalBlockSizeException ex) {
      throw new PdfSignatureException("Signature verification error",ex);
    } catch (CodingException ex) {
      throw new PdfSignatureException("Signature verification error",ex);
    }
    return signerCertificate;
  }

  /**
   * Filled lazily by getCertificateChain. It stays null while the dictionary has no Cert entry, so
   * parsing is retried on every call.
   */
  private X509Certificate[] certificateChain = null;

  protected ApprovalSignatureItextRsa(PdfReader reader, PdfDictionary dictionary, String name) {
    super(reader, dictionary, name);
  }

  /**
   * Uses the M entry of the signature dictionary, a PDF date string, and returns null when it is
   * absent.
   */
  public Calendar getSigningTime() {
    PdfString date = dictionary.getAsString (PdfName.M);
    return (date == null)?null:PdfDate.decode(date.toString());
  }

  public X509Certificate getSignerCertificate()  throws PdfSignatureException, CmsCadesException {
    X509Certificate[] certificates = getCertificateChain(null);
    return (certificates == null)?null:certificates[0];
  }

  /**
   * The argument is ignored; the chain always comes from the Cert entry.
   */
  public X509Certificate[] getCertificateChain(CadesSignature alreadyParsed) throws PdfSignatureException, CmsCadesException{
    if (certificateChain == null) {
      certificateChain = parseCertificates(dictionary);
    }
    return certificateChain;
  }

  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    if ( certificateChain == null ) {
      // Fills the cached chain. The second null check then catches a dictionary without
      // certificates.
      getCertificateChain(null);
    }
    if ( certificateChain == null ) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    InputStream content;
    try {
      // The bytes delivered by getByteRangeStream are what verifySignature hashes.
      content = getByteRangeStream();
    } catch ( IOException ex ) {
      throw new PdfSignatureException("Signature can't be read.", ex);
    }
    return verifySignature(dictionary, content, certificateChain);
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
   * An empty array rather than null, so callers looping over the stamps simply do nothing.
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
