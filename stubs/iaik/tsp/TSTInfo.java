/* Stand-in for the crypto toolkit's RFC 3161 TSTInfo, read from BouncyCastle's. */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {

  private final TimeStampTokenInfo info;

  TSTInfo(TimeStampTokenInfo info) {
    this.info = info;
  }

  public Date getGenTime() {
    return info.getGenTime();
  }

  public MessageImprint getMessageImprint() {
    return new MessageImprint(new AlgorithmID(info.getMessageImprintAlgOID().getId()),
        info.getMessageImprintDigest());
  }
}
