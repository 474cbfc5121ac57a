package iaik.pdf.pdfbox;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

class AdbeRsaSha1ApprovalSignature extends ApprovalSignaturePdfBox {

  private X509Certificate[] certificateChain;

  protected AdbeRsaSha1ApprovalSignature(PDSignature signature,
      NonClosingIteratingInputStream revisionStream, String fieldName) {
    super(signature, revisionStream, fieldName);
  }

  static X509Certificate[] parseCertificateChain(PDSignature signature) throws PdfSignatureException {
    X509Certificate[] chain = null;
    Object obj = signature.getDictionary().getDictionaryObject("Cert");
    if (obj != null) {
      // the entry is one string of DER certificates, or an array of such strings
      COSArray certEntries = new COSArray();
      if (obj instanceof COSArray) {
        certEntries = (COSArray) obj;
      } else {
        certEntries.add((COSString) obj);
      }
      try {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        for (int i = 0; i < certEntries.size(); i++) {
          encoded.writeBytes(((COSString) certEntries.getObject(i)).getBytes());
        }
        CertificateFactory cf = CertificateFactory.getInstance("X509", "IAIK");
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded.toByteArray());
        Certificate[] certs = cf.generateCertificates(bin).toArray(
            new Certificate[0]);
        chain = Util.convertCertificateChain(certs);
      } catch (CertificateException e) {
        throw new PdfSignatureException("Certificates can't be parsed.", e);
      } catch (NoSuchProviderException e) {
        throw new PdfSignatureException("Certificates can't be parsed.", e);
      }
    }
    return chain;
  }

  static X509Certificate verifyRsaSignature(PDSignature signature,
      NonClosingIteratingInputStream revisionStream, X509Certificate[] certificateChain)
      throws PdfSignatureException {
    if (certificateChain == null) {
      throw new PdfSignatureException("Signer Certificate not available!");
    }
    // the signer's certificate is located on the first position of the chain
    X509Certificate signerCert = certificateChain[0];
    SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
    try {
      revisionStream.reset();
      revisionStream.mark(Integer.MAX_VALUE);
      byte[] signedContent = signature.getSignedContent(revisionStream);
      byte[] encodedSignature = null;
      COSString sigContent = (COSString) signature.getDictionary().getDictionaryObject(
          COSName.CONTENTS);
      if (sigContent != null) {
        encodedSignature = sigContent.getBytes();
      }
      if (encodedSignature == null) {
        revisionStream.reset();
        revisionStream.mark(Integer.MAX_VALUE);
        // next statement reads the signature and moves the stream position
        encodedSignature = signature.getContents(revisionStream);
      }
      OCTET_STRING octetString = (OCTET_STRING) DerCoder.decode(encodedSignature);
      byte[] rsaEncryptedSignature = octetString.getWholeValue();
      // decrypting with the public key yields the encoded DigestInfo
      Cipher rsaCipher = securityProvider.getCipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE,
          signerCert.getPublicKey(), (AlgorithmParameters) null);
      byte[] decryptedSignature = rsaCipher.doFinal(rsaEncryptedSignature);
      DigestInfo digestInfo = new DigestInfo(decryptedSignature);
      MessageDigest digest = securityProvider.getMessageDigest(digestInfo.getDigestAlgorithm());
      if (!Arrays.equals(digest.digest(signedContent), digestInfo.getDigest())) {
        throw new PdfSignatureException("Signature verification error: digest mismatch!");
      }
      return signerCert;
    } catch (IOException e) {
      throw new PdfSignatureException("Signature can't be read.", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (InvalidKeyException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (NoSuchAlgorithmException e) {
      throw new PdfSignatureException("Signature can't be verified", e);
    } catch (BadPaddingException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (IllegalBlockSizeException e) {
      throw new PdfSignatureException("Signature verification error", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("Signature verification error", e);
    }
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
    if (certificateChain == null) {
      certificateChain = AdbeRsaSha1ApprovalSignature.parseCertificateChain(this.signature);
    }
    return certificateChain;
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
    if (certificateChain == null) {
      getCertificateChain(null);
    }
    return AdbeRsaSha1ApprovalSignature.verifyRsaSignature(this.signature, this.revisionStream,
        this.certificateChain);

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
