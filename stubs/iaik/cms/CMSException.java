/* Stand-in for the crypto toolkit's CMS exception of the same name. */
package iaik.cms;

public class CMSException extends Exception {

  public CMSException(String message) {
    super(message);
  }

  public CMSException(String message, Throwable cause) {
    super(message, cause);
  }
}
