/* Stand-in for the crypto toolkit's exception for a time-stamp that fails verification. */
package iaik.tsp;

public class TspVerificationException extends Exception {

  public TspVerificationException(String message) {
    super(message);
  }

  public TspVerificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
