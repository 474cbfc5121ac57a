package iaik.pdf.signature;

/**
 * Signals that a PDF signature can't be created, read or verified.
 */
public class PdfSignatureException extends Exception {

  public PdfSignatureException(String message) {
    super(message);
  }

  public PdfSignatureException(String message, Throwable cause) {
    super(message, cause);
  }

  public PdfSignatureException(Throwable cause) {
    super(cause);
  }
}
