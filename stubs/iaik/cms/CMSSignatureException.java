/* Stand-in for the crypto toolkit's CMS exception of the same name. */
package iaik.cms;

public class CMSSignatureException extends CMSException {

  public CMSSignatureException(String message) {
    super(message);
  }

  public CMSSignatureException(String message, Throwable cause) {
    super(message, cause);
  }
}
