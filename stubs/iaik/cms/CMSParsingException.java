/* Stand-in for the crypto toolkit's CMS exception of the same name. */
package iaik.cms;

public class CMSParsingException extends CMSException {

  public CMSParsingException(String message) {
    super(message);
  }

  public CMSParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
