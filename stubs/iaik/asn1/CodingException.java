/* Stand-in for the crypto toolkit's ASN.1 coding exception (only what this library calls). */
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
