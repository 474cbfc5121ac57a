/* Stand-in for the crypto toolkit's ASN.1 base type: holds the decoded BouncyCastle object. */
package iaik.asn1;

public class ASN1Object {

  protected final org.bouncycastle.asn1.ASN1Primitive primitive;

  public ASN1Object(org.bouncycastle.asn1.ASN1Primitive primitive) {
    this.primitive = primitive;
  }
}
