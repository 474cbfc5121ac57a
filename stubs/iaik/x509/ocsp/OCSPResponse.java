/* Stand-in for the crypto toolkit's OCSP response: BouncyCastle parses it. */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

  private final byte[] encoded;

  /** Parses the first DER object of the encoding; only basic OCSP responses are known. */
  public OCSPResponse(byte[] encoded) throws CodingException, UnknownResponseException {
    try {
      OCSPResp response = new OCSPResp(encoded);
      if (response.getStatus() == OCSPResp.SUCCESSFUL && !(response.getResponseObject() instanceof BasicOCSPResp)) {
        throw new UnknownResponseException("Unknown OCSP response type.");
      }
      this.encoded = response.getEncoded();
    } catch (IOException | OCSPException | RuntimeException e) {
      throw new CodingException("Invalid OCSP response: " + e.getMessage(), e);
    }
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(encoded);
  }
}
