package iaik.pdf.cmscades;

/**
 * Signals that a CMS/CAdES signature or time-stamp can't be created or parsed.
 */
public class CmsCadesException extends Exception {

  public CmsCadesException(String message) {
    super(message);
  }

  public CmsCadesException(String message, Throwable cause) {
    super(message, cause);
  }
}
