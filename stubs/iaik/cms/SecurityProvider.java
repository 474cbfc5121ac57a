/* Stand-in for the crypto toolkit's security provider access: the JDK's JCA does the work. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class SecurityProvider {

  /**
   * A single shared instance is always returned, and the toolkit's setSecurityProvider, which
   * installs another provider for callers to get, has no counterpart here.
   */
  private static final SecurityProvider INSTANCE = new SecurityProvider();

  public static SecurityProvider getSecurityProvider() {
    return INSTANCE;
  }

  public Cipher getCipher(String transformation, int mode, Key key, AlgorithmParameters params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(mode, key, params);
      return cipher;
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
  }

  /** The digest for the algorithm's object identifier. */
  public MessageDigest getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(algorithm.getAlgorithm());
  }
}
