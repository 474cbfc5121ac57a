/* Stand-in for the crypto toolkit's OCTET STRING type, over BouncyCastle's. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

public class OCTET_STRING extends ASN1Object {

  public OCTET_STRING(ASN1OctetString octetString) {
    super(octetString);
  }

  /** The value, with the parts of a constructed encoding joined. */
  public byte[] getWholeValue() {
    return ((ASN1OctetString) primitive).getOctets();
  }
}
