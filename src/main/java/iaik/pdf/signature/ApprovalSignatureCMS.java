package iaik.pdf.signature;

import iaik.cms.CMSSignatureException;
import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * What both back ends read from the CMS signature of an approval or certification signature: the
 * signer, its chain, the signature value and the archived revocation information.
 */
public class ApprovalSignatureCMS {

  public static X509Certificate getSignerCertificate(CadesSignature signature) throws PdfSignatureException,
      CmsCadesException {
    X509Certificate signerCertificate = signature.getSignerCertificate(0);
    if (signerCertificate == null) {
      throw new PdfSignatureException("Signer certificate not included in the signature.");
    }
    return signerCertificate;
  }

  /** The signer certificate followed by its issuers, as far as the signature carries them. */
  public static X509Certificate[] getCertificateChain(CadesSignature signature) throws PdfSignatureException,
      CmsCadesException {
    X509Certificate[] certificates = signature.getCertificates();
    List<X509Certificate> chain = new ArrayList<X509Certificate>();
    X509Certificate current = getSignerCertificate(signature);
    while (current != null && !chain.contains(current)) {
      chain.add(current);
      X509Certificate issuer = null;
      if (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
        for (X509Certificate candidate : certificates) {
          if (candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            issuer = candidate;
          }
        }
      }
      current = issuer;
    }
    return chain.toArray(new X509Certificate[0]);
  }

  /** Verifies the signature value and returns the signer certificate. */
  public static X509Certificate verifySignatureValue(CadesSignature signature) throws PdfSignatureException,
      CmsCadesException, CMSSignatureException {
    return signature.verifySignatureValue(0);
  }

  /** The signed attribute adbe-revocationInfoArchival of the signer, or null. */
  public static RevocationInfoArchival getRevocationInformation(CadesSignature signature)
      throws PdfSignatureException, CmsCadesException {
    AttributeTable signedAttributes = signature.getSignerInformation(0).getSignedAttributes();
    Attribute attribute = signedAttributes == null ? null
        : signedAttributes.get(new ASN1ObjectIdentifier(RevocationInfoArchival.OID));
    if (attribute == null || attribute.getAttrValues().size() == 0) {
      return null;
    }
    return new RevocationInfoArchival(attribute.getAttrValues().getObjectAt(0));
  }

  /**
   * The signer certificate's status in the first archived OCSP response about it (same serial
   * number and issuer name), or null when no archived response is about it.
   */
  public static CertStatus getOcspRevocationStatus(CadesSignature signature, RevocationInfoArchival revocationInfo)
      throws PdfSignatureException, CmsCadesException {
    X509Certificate signerCertificate = getSignerCertificate(signature);
    try {
      for (OCSPResponse response : revocationInfo.getOcspResponses()) {
        Object responseObject = new OCSPResp(response.getEncoded()).getResponseObject();
        if (!(responseObject instanceof BasicOCSPResp)) {
          continue;
        }
        for (SingleResp single : ((BasicOCSPResp) responseObject).getResponses()) {
          CertificateID id = single.getCertID();
          byte[] issuerNameHash = MessageDigest.getInstance(id.getHashAlgOID().getId())
              .digest(signerCertificate.getIssuerX500Principal().getEncoded());
          if (id.getSerialNumber().equals(signerCertificate.getSerialNumber())
              && Arrays.equals(id.getIssuerNameHash(), issuerNameHash)) {
            Object status = single.getCertStatus();
            return new CertStatus(status == null ? CertStatus.GOOD
                : status instanceof RevokedStatus ? CertStatus.REVOKED : CertStatus.UNKNOWN);
          }
        }
      }
    } catch (Exception e) {
      throw new CmsCadesException("Archived OCSP response can't be read.", e);
    }
    return null;
  }

  /** True when an archived CRL lists the signer certificate as revoked. */
  public static boolean getCrlRevocationStatus(CadesSignature signature, RevocationInfoArchival revocationInfo)
      throws PdfSignatureException, CmsCadesException {
    if (revocationInfo == null) {
      return false;
    }
    X509Certificate signerCertificate = getSignerCertificate(signature);
    for (X509CRL crl : revocationInfo.getCrls()) {
      if (crl.isRevoked(signerCertificate)) {
        return true;
      }
    }
    return false;
  }
}
