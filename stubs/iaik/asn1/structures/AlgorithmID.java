/* Stand-in for the crypto toolkit's algorithm identifier: an object identifier. */
package iaik.asn1.structures;

public class AlgorithmID {

  private final String oid;

  public AlgorithmID(String oid) {
    this.oid = oid;
  }

  public String getAlgorithm() {
    return oid;
  }
}
