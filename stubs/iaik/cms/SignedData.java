/* Stand-in for the crypto toolkit's CMS SignedData, over BouncyCastle's CMSSignedData. */
package iaik.cms;

import org.bouncycastle.cms.CMSSignedData;

public class SignedData {

  private final CMSSignedData signedData;

  public SignedData(CMSSignedData signedData) {
    this.signedData = signedData;
  }

  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos().getSigners().stream().map(signer -> new SignerInfo())
        .toArray(SignerInfo[]::new);
  }
}
