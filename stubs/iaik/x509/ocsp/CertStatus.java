/* Stand-in for the crypto toolkit's OCSP certificate status: good, revoked or unknown. */
package iaik.x509.ocsp;

public class CertStatus {

  public static final int GOOD = 0;
  public static final int REVOKED = 1;
  public static final int UNKNOWN = 2;

  private final int status;

  public CertStatus(int status) {
    this.status = status;
  }

  public int getCertStatus() {
    return status;
  }
}
