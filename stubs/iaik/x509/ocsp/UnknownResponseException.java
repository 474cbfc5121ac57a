/* Stand-in for the crypto toolkit's exception for an OCSP response of an unknown type. */
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

  public UnknownResponseException(String message) {
    super(message);
  }
}
