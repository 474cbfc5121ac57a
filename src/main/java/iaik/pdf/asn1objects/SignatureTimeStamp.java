package iaik.pdf.asn1objects;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

/**
 * A signature time-stamp (CAdES unsigned attribute id-aa-signatureTimeStampToken,
 * 1.2.840.113549.1.9.16.2.14): a time-stamp token over the signature value of its signer.
 */
public class SignatureTimeStamp {

  private TimeStampToken timeStampToken;

  private byte[] signatureValue;

  /**
   * @param timeStampToken
   *          the token of the attribute
   * @param signatureValue
   *          the signature value of the signer the attribute belongs to
   */
  public SignatureTimeStamp(TimeStampToken timeStampToken, byte[] signatureValue) {
    this.timeStampToken = timeStampToken;
    this.signatureValue = signatureValue;
  }

  public TimeStampToken getTimeStampToken() {
    return timeStampToken;
  }

  /**
   * Verifies the token's signature (with the given authority certificate, or the one in the token
   * when null) and that its imprint is the digest of the signature value.
   */
  public void verifyTimeStampToken(X509Certificate tsaCertificate) throws TspVerificationException, CmsCadesException {
    TimeStampTokenUtil.verifyTimestamp(timeStampToken, tsaCertificate, signatureValue);
  }

  /** Verifies only that the token's imprint is the digest of the signature value. */
  public void verifyImprint() throws TspVerificationException, CmsCadesException {
    TimeStampTokenUtil.verifyImprint(timeStampToken, signatureValue);
  }
}
