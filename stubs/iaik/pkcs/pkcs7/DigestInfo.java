/* Stand-in for the crypto toolkit's PKCS#1/PKCS#7 DigestInfo, parsed by BouncyCastle. */
package iaik.pkcs.pkcs7;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {

  private final org.bouncycastle.asn1.x509.DigestInfo digestInfo;

  public DigestInfo(byte[] encoded) throws CodingException {
    try {
      digestInfo = org.bouncycastle.asn1.x509.DigestInfo.getInstance(encoded);
    } catch (RuntimeException e) {
      throw new CodingException("Invalid DigestInfo: " + e.getMessage(), e);
    }
  }

  public AlgorithmID getDigestAlgorithm() {
    return new AlgorithmID(digestInfo.getAlgorithmId().getAlgorithm().getId());
  }

  public byte[] getDigest() {
    return digestInfo.getDigest();
  }
}
