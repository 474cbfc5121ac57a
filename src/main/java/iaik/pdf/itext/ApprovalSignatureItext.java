/*
 * Gives an approval signature in a PDF, read through iText, access to its embedded CMS/CAdES
 * signature and to everything checked from it. getCMSSignature parses the /Contents bytes against
 * the signed byte-range data and caches the result in cmsSignature, and every other method goes
 * through it. A failed parse is not cached, so it is repeated on the next call. Revocation data,
 * the signer certificate, the chain and the signature value are handed to ApprovalSignatureCMS,
 * while timestamp lookups and checks call the cached CadesSignature for signer index 0.
 * IOExceptions from reading the signature are rethrown as CmsCadesException.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.ApprovalSignatureCMS;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.Date;

/**
 * iText-specific implementation of {@link ApprovalSignature}
 */
public class ApprovalSignatureItext extends PdfSignatureDetailsItext implements ApprovalSignature {
  /**
   * Parsed signature, set only after the subfilter check and the single-signer check both pass; it
   * stays null until then, so getCMSSignature parses again after any failure.
   */
  protected CadesSignature cmsSignature = null;

  protected ApprovalSignatureItext(PdfReader reader, PdfDictionary signatureDict, String name) {
    super(reader, signatureDict, name);
  }

  /**
   * Retrieves a SigningTime inside the timestamp (CAdES) or the one that was set by the signer.
   * 
   * @return The SigningTime from the SignatureTimeStampToken authenticated attribute or the one
   *         set by the signer.
   */
  public Calendar getSigningTime() {
    // The time is the genTime of the first signer's signature timestamp. A missing token, or any
    // checked exception while parsing or reading it, falls back to the /M entry of the signature
    // dictionary. Runtime exceptions are rethrown instead of being masked by that fallback.
    try {
      TimeStampToken timeStampToken = getCMSSignature().getSignatureTimeStampToken(0);
      if (timeStampToken != null) {
        Date signingTime = timeStampToken.getTSTInfo().getGenTime();

        Calendar cal = Calendar.getInstance();
        cal.setTime(signingTime);
        return cal;
      }

      return PdfDate.decode(dictionary.getAsString(PdfName.M).toString());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      return PdfDate.decode(dictionary.getAsString(PdfName.M).toString());
    }
  }


  /**
   * @inheritDoc
   */
  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    InputStream byteRangeStream = getByteRangeStream();

    if (cmsSignature == null) {
      try {
        MessageDigest md = null;
        PdfName subfilter = dictionary.getAsName(PdfName.SUBFILTER);
        byte[] signatureValue = dictionary.getAsString(PdfName.CONTENTS).getOriginalBytes();
        CadesSignature signature = null;

        // check supported signature type
        if (!PdfSignatureInstanceItext.PDF_NAME_TO_SUB_FILTER.containsKey(subfilter)) {
          throw new PdfSignatureException("Signature type " + PdfName.decodeName(subfilter.toString())
              + " not supported.");
        }

        // For adbe.pkcs7.sha1 the PDF standard makes the CMS content the SHA-1 digest of the
        // signed bytes. The byte ranges are therefore hashed here, and the digest, not the stream,
        // is given to CadesSignature. Every other supported subfilter gets the byte-range stream
        // itself.
        if (subfilter.equals(PdfName.ADBE_PKCS7_SHA1)) {
          try {
            // The IAIK provider is preferred; if it is not installed, the default provider's SHA-1
            // is used, and a missing algorithm surfaces as GeneralSecurityException below.
            md = MessageDigest.getInstance("SHA1", "IAIK");
          } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance("SHA1");
          }
          // Reads the stream in 2048-byte chunks until it returns -1, covering every byte range in
          // order.
          byte[] buf = new byte[2048];
          int n;
          while ((n = byteRangeStream.read(buf)) > -1) {
            md.update(buf, 0, n);
          }
          byte[] digest = md.digest();
          signature = new CadesSignature(signatureValue, digest, 1);
        } else {
          signature = new CadesSignature(signatureValue, byteRangeStream, 2);
        }

        // A PDF signature must carry exactly one SignerInfo, so zero or two or more are rejected
        // before caching. This means the later calls' use of signer index 0 addresses that single
        // signer.
        SignerInfo[] infos = signature.getSignedDataObject().getSignerInfos();
        if (infos.length == 0) {
          throw new PdfSignatureException("No signer info found.");
        }
        if (infos.length > 1) {
          throw new PdfSignatureException("multiple parallel signatures not allowed in PDF signatures.");
        }

        cmsSignature = signature;

      } catch (GeneralSecurityException e) {
        throw new PdfSignatureException("Could not calculate digest for signature validation.", e);
      } catch (CmsCadesException e) {
        // Unwraps the CmsCadesException so the caller sees the underlying cause whenever there is
        // one.
        if (e.getCause() != null) {
          throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", e.getCause());
        }
        throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", e);
      }
    }
    return cmsSignature;
  }

  /**
   * @inheritDoc
   */
  public byte[] getEncodedCmsSignature() throws IOException {
    // Returns the /Contents bytes without parsing them, so this works even when getCMSSignature
    // would fail.
    return dictionary.getAsString(PdfName.CONTENTS).getOriginalBytes();
  }

  /**
   * @inheritDoc
   */
  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getRevocationInformation(getCMSSignature());
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    try {
      // This call parses and caches the signature, so getRevocationInformation below reuses the
      // cached object.
      CadesSignature signature = getCMSSignature();
      RevocationInfoArchival revVals = getRevocationInformation();
      // Without archived revocation information no OCSP status can be given, so the result is null
      // rather than an exception.
      if (revVals == null) {
        return null;
      }

      return ApprovalSignatureCMS.getOcspRevocationStatus(signature, revVals);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getCrlRevocationStatus(getCMSSignature(), getRevocationInformation());
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getSignerCertificate(getCMSSignature());
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public X509Certificate[] getCertificateChain(CadesSignature signature) throws PdfSignatureException,
      CmsCadesException {
    try {
      return ApprovalSignatureCMS.getCertificateChain(getCMSSignature());
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException,
      CMSSignatureException {
    try {
      return ApprovalSignatureCMS.verifySignatureValue(getCMSSignature());
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    try {
      // Only the first signature timestamp of signer 0 is returned; getSignatureTimeStamps gives
      // all of them.
      return getCMSSignature().getSignatureTimeStampToken(0);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    try {
      return getCMSSignature().getSignatureTimeStamps(0);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException,
      TspVerificationException {
    try {
      // A null certificate is passed for the timestamp authority; the overload below passes one
      // supplied by the caller.
      getCMSSignature().verifySignatureTimestampImprint(0, null);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      // Each timestamp of signer 0 is checked in turn. The first failing one ends the loop with
      // its TspVerificationException, and an empty array checks nothing.
      SignatureTimeStamp[] timeStamps = getCMSSignature().getSignatureTimeStamps(0);
      for (SignatureTimeStamp ts : timeStamps) {
        ts.verifyTimeStampToken(null);
      }
    } catch (IOException e) {
      throw new CmsCadesException("Signaturen can't be read.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public void verifySignatureTimestampImprint(X509Certificate attrCert) throws PdfSignatureException, CmsCadesException,
      TspVerificationException {
    try {
      getCMSSignature().verifySignatureTimestampImprint(0, attrCert);
    } catch (IOException e) {
      throw new CmsCadesException("Signature can't be read.", e);
    }
  }

}
