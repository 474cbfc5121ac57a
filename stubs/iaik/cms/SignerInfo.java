/* Stand-in for the crypto toolkit's CMS SignerInfo, over BouncyCastle's SignerInformation. */
package iaik.cms;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

  private final SignerInformation signerInformation;

  public SignerInfo(SignerInformation signerInformation) {
    this.signerInformation = signerInformation;
  }
}
