/*
 * Exposes a CMS/CAdES approval signature read from a PDF. getCMSSignature lazily builds and caches
 * a CadesSignature from the Contents bytes and the signed content taken from the revision stream.
 * The other queries obtain the container through it and delegate either to ApprovalSignatureCMS or
 * to the container with signer index 0. The revision stream is shared state: every read resets it
 * to the start mark and marks it again, so the next read can start over. For the timestamp
 * SubFilter there is no container, and getCMSSignature returns null.
 */
package iaik.pdf.pdfbox;

import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.ApprovalSignatureCMS;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class ApprovalSignaturePdfBox extends PdfSignatureDetailsPdfBox implements ApprovalSignature {

  /**
   * Null until getCMSSignature succeeds. It stays null for the timestamp SubFilter and after a
   * failed parse, so the next call tries again.
   */
  protected CadesSignature cmsSignature = null;

  protected ApprovalSignaturePdfBox(PDSignature signature, NonClosingIteratingInputStream revStream, String fieldName) {
    super(signature, revStream, fieldName);
  }

  public CadesSignature getCMSSignature() throws PdfSignatureException, IOException {
    if (cmsSignature == null) {
      // timestamp signatures carry no CMS signature
      if (!signature.getSubFilter().equals(Constants.TSPSUBFILTER)) {
        // Earlier reads may have consumed the stream. Resetting returns to the start, and marking
        // with Integer.MAX_VALUE keeps the whole stream re-readable for the next reset.
        revisionStream.reset();
        revisionStream.mark(Integer.MAX_VALUE);

        // create signature container:
        byte[] signedContent = signature.getSignedContent(revisionStream);
        byte[] pdfboxCMSBytes = null;
        // The Contents string from the dictionary is preferred. The stream is read for the
        // contents only when that entry is missing.
        COSString cosString = (COSString) signature.getDictionary().getDictionaryObject(COSName.CONTENTS);
        if (cosString != null) {
          pdfboxCMSBytes = cosString.getBytes();
        }
        if (pdfboxCMSBytes == null) {
          // getSignedContent has just consumed the stream, so it is rewound before the contents
          // are read from it.
          revisionStream.reset();
          revisionStream.mark(Integer.MAX_VALUE);
          pdfboxCMSBytes = signature.getContents(revisionStream);
        }

        try {
          CadesSignature signatureContainer = null;
          String subFilter = signature.getSubFilter();

          // SubFilters absent from the supported map are rejected before any parsing.
          if (!PdfSignatureInstancePdfbox.subFilterConstants.containsKey(COSName.getPDFName(subFilter))) {
            throw new PdfSignatureException("Signature type " + subFilter + " not supported.");
          }
          // For the SHA-1 SubFilter the container receives the SHA-1 hash of the signed content
          // instead of the content itself, together with a different mode argument.
          if (subFilter.equalsIgnoreCase(Constants.SHA1SUBFILTER)) {
            MessageDigest md;
            try {
              // Falls back to any provider offering SHA1. A NoSuchAlgorithmException from the
              // fallback is a GeneralSecurityException and is reported by the catch below.
              md = MessageDigest.getInstance("SHA1", "IAIK");
            } catch (NoSuchProviderException ex) {
              md = MessageDigest.getInstance("SHA1");
            }
            byte[] sha1 = md.digest(signedContent);
            signatureContainer = new CadesSignature(pdfboxCMSBytes, sha1, 1);
          } else {
            signatureContainer = new CadesSignature(pdfboxCMSBytes, signedContent, 2);
          }
          SignerInfo[] signerInfos = signatureContainer.getSignedDataObject().getSignerInfos();
          // Exactly one signer info is accepted. Later calls rely on this when they address the
          // signer as index 0.
          if (signerInfos.length == 0) {
            throw new PdfSignatureException("No signer info found.");
          }
          if (signerInfos.length > 1) {
            throw new PdfSignatureException("multiple parallel signatures not allowed in PDF signatures.");
          }
          // Assigned only after all checks pass, so a rejected container is never cached.
          cmsSignature = signatureContainer;
        } catch (GeneralSecurityException ex) {
          throw new PdfSignatureException("Could not calculate digest for signature validation.", ex);
        } catch (CmsCadesException ex) {
          // When a cause is present, the underlying cause is passed on instead of the wrapper.
          if (ex.getCause() != null) {
            throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", ex.getCause());
          } else {
            throw new PdfSignatureException("CMS signature could not be extracted or is invalid.", ex);
          }
        }
      }
    }
    return cmsSignature;
  }

  /**
   * Reads the raw contents from the stream on every call without caching, and returns null for
   * timestamp signatures.
   */
  public byte[] getEncodedCmsSignature() throws IOException {
    byte[] content = null;
    if (!signature.getSubFilter().equals(Constants.TSPSUBFILTER)) {
      revisionStream.reset();
      revisionStream.mark(Integer.MAX_VALUE);
      content = signature.getContents(revisionStream);
    }
    return content;
  }
  
  /**
   * Prefers the generation time of the first signer's signature timestamp, and otherwise uses the
   * dictionary's signing date. Any exception also falls back to that date, including the one
   * raised when getCMSSignature returns null for a timestamp signature.
   */
  public Calendar getSigningTime() {
    Calendar signTime;
        try {
          
          CadesSignature cadesSignature = getCMSSignature();
          TimeStampToken signatureTimeStamp = cadesSignature.getSignatureTimeStampToken(0);
          if (signatureTimeStamp != null) {
            signTime = Calendar.getInstance();
            signTime.setTime(signatureTimeStamp.getTSTInfo().getGenTime());
          } else {
            signTime = signature.getSignDate();
          }
        } catch (Exception ex) {
          signTime = signature.getSignDate();
        }
    return signTime;
  }

  public RevocationInfoArchival getRevocationInformation() throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getRevocationInformation(getCMSSignature());
    } catch (IOException ex) {
      // As in the other delegating methods, an IOException from reading the stream is wrapped into
      // a CmsCadesException.
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  public CertStatus getOcspRevocationStatus() throws PdfSignatureException, CmsCadesException {
    CertStatus localStatus;
    try {
      CadesSignature cadesSignature = getCMSSignature();
      RevocationInfoArchival revocationInfoArchival = getRevocationInformation();
      // Without archival revocation info, null is returned and the OCSP lookup is skipped.
      if (revocationInfoArchival == null) {
        localStatus = null;
      } else {
        localStatus= ApprovalSignatureCMS.getOcspRevocationStatus(cadesSignature, revocationInfoArchival);
      }
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
    return localStatus;
  }

  public boolean getCrlRevocationStatus() throws PdfSignatureException, CmsCadesException {
    try {
      // The revocation info is passed as returned, which may be null.
      return ApprovalSignatureCMS.getCrlRevocationStatus(getCMSSignature(), getRevocationInformation());
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    } 
  }

  public X509Certificate getSignerCertificate() throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getSignerCertificate(getCMSSignature());
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  /**
   * alreadyParsed is ignored; the chain always comes from the cached container.
   */
  public X509Certificate[] getCertificateChain(CadesSignature alreadyParsed) throws PdfSignatureException, CmsCadesException {
    try {
      return ApprovalSignatureCMS.getCertificateChain(getCMSSignature());
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  public X509Certificate verifySignatureValue() throws PdfSignatureException, CmsCadesException, CMSSignatureException {
    try {
      return ApprovalSignatureCMS.verifySignatureValue(getCMSSignature());
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }
  

  public TimeStampToken getSignatureTimeStampToken() throws PdfSignatureException, CmsCadesException {
    try {
      // Index 0 addresses the single signer info that getCMSSignature requires.
      return getCMSSignature().getSignatureTimeStampToken(0);
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  public SignatureTimeStamp[] getSignatureTimeStamps() throws PdfSignatureException, CmsCadesException {
    try {
      return getCMSSignature().getSignatureTimeStamps(0);
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }


  public void verifySignatureTimestampImprint() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      getCMSSignature().verifySignatureTimestampImprint(0, null);
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  /**
   * Each signature timestamp is checked with no provided certificate. The first failure throws and
   * the remaining stamps go unchecked.
   */
  public void verifySignatureTimestamps() throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      SignatureTimeStamp[] stamps = getCMSSignature().getSignatureTimeStamps(0);
      for (int i = 0; i<stamps.length; i++) {
        SignatureTimeStamp stamp = stamps[i];
        stamp.verifyTimeStampToken(null);
      }
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }

  public void verifySignatureTimestampImprint(X509Certificate providedCert) throws PdfSignatureException, CmsCadesException, TspVerificationException {
    try {
      // Same check as the no-argument form, but the given certificate is passed in place of null.
      getCMSSignature().verifySignatureTimestampImprint(0, providedCert);
    } catch (IOException ex) {
      throw new CmsCadesException("Signature can't be read.",ex);
    }
  }
    
}
