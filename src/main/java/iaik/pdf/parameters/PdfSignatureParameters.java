package iaik.pdf.parameters;

import iaik.pdf.signature.Constants.SubFilter;

/**
 * What a new signature carries: its encoding, the reason, location and contact info written into
 * the signature dictionary, and the extra space to reserve for attributes.
 */
public class PdfSignatureParameters {

  private SubFilter signatureEncoding = SubFilter.ETSI_CADES_DETACHED;
  private String signatureReason;
  private String signatureLocation;
  private String signatureContactInfo;
  private int estimatedLength = 500;

  /** The encoding of the signature; ETSI.CAdES.detached unless set. */
  public SubFilter getSignatureEncoding() {
    return signatureEncoding;
  }

  public void setSignatureEncoding(SubFilter signatureEncoding) {
    this.signatureEncoding = signatureEncoding;
  }

  public String getSignatureReason() {
    return signatureReason;
  }

  public void setSignatureReason(String signatureReason) {
    this.signatureReason = signatureReason;
  }

  public String getSignatureLocation() {
    return signatureLocation;
  }

  public void setSignatureLocation(String signatureLocation) {
    this.signatureLocation = signatureLocation;
  }

  public String getSignatureContactInfo() {
    return signatureContactInfo;
  }

  public void setSignatureContactInfo(String signatureContactInfo) {
    this.signatureContactInfo = signatureContactInfo;
  }

  /** Bytes reserved in the signature contents beyond the certificates and fixed structure. */
  public int getEstimatedLength() {
    return estimatedLength;
  }

  public void setEstimatedLength(int estimatedLength) {
    this.estimatedLength = estimatedLength;
  }
}
