/* Stand-in for the crypto toolkit's DER decoder: BouncyCastle reads the first DER object. */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

  /** Decodes the first object of the encoding; bytes after it (padding) are ignored. */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try (ASN1InputStream in = new ASN1InputStream(encoding)) {
      ASN1Primitive primitive = in.readObject();
      if (primitive == null) {
        throw new CodingException("No ASN.1 object found.");
      }
      return primitive instanceof ASN1OctetString ? new OCTET_STRING((ASN1OctetString) primitive)
          : new ASN1Object(primitive);
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Invalid DER encoding: " + e.getMessage(), e);
    }
  }
}
