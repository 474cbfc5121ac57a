/* Stand-in for the crypto toolkit's RFC 3161 message imprint: digest algorithm and value. */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

public class MessageImprint {

  private final AlgorithmID hashAlgorithm;
  private final byte[] hashedMessage;

  MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    this.hashAlgorithm = hashAlgorithm;
    this.hashedMessage = hashedMessage;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  public byte[] getHashedMessage() {
    return hashedMessage.clone();
  }
}
