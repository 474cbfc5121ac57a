package iaik.pdf.itext;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

/**
 * Sets how the signature being created appears in the document: its rectangle, page and field
 * name. Unless set, the signature is invisible.
 */
public class SignatureAppearanceSetter {

  private PdfSignatureAppearance appearance;

  SignatureAppearanceSetter(PdfSignatureAppearance appearance) {
    this.appearance = appearance;
  }

  /**
   * Makes the signature visible in a new field.
   * 
   * @param llx
   *          lower left x of the rectangle, in points
   * @param lly
   *          lower left y
   * @param urx
   *          upper right x
   * @param ury
   *          upper right y
   * @param page
   *          the page, starting with 1
   * @param fieldName
   *          the name of the new signature field, or null for a generated one
   */
  public void setVisibleSignature(float llx, float lly, float urx, float ury, int page, String fieldName) {
    appearance.setVisibleSignature(new Rectangle(llx, lly, urx, ury), page, fieldName);
  }
}
