package iaik.pdf.asn1objects;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * The signed attribute adbe-revocationInfoArchival (1.2.840.113583.1.1.8):
 * 
 * <pre>
 * RevocationInfoArchival ::= SEQUENCE {
 *   crl [0] EXPLICIT SEQUENCE OF CRLs OPTIONAL,
 *   ocsp [1] EXPLICIT SEQUENCE OF OCSPResponse OPTIONAL,
 *   otherRevInfo [2] EXPLICIT SEQUENCE OF OtherRevInfo OPTIONAL }
 * </pre>
 */
public class RevocationInfoArchival {

  /** The object identifier of the attribute. */
  public static final String OID = "1.2.840.113583.1.1.8";

  private List<X509CRL> crls = new ArrayList<X509CRL>();

  private List<OCSPResponse> ocspResponses = new ArrayList<OCSPResponse>();

  /** Parses the attribute value; otherRevInfo entries are skipped. */
  public RevocationInfoArchival(ASN1Encodable value) throws CmsCadesException {
    try {
      for (ASN1Encodable element : ASN1Sequence.getInstance(value)) {
        ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(element);
        if (tagged.getTagNo() > 1) {
          continue;
        }
        for (ASN1Encodable item : ASN1Sequence.getInstance(tagged, true)) {
          byte[] encoded = item.toASN1Primitive().getEncoded("DER");
          if (tagged.getTagNo() == 0) {
            crls.add(new X509CRL(encoded));
          } else {
            ocspResponses.add(new OCSPResponse(encoded));
          }
        }
      }
    } catch (Exception e) {
      throw new CmsCadesException("Revocation information can't be parsed.", e);
    }
  }

  public X509CRL[] getCrls() {
    return crls.toArray(new X509CRL[0]);
  }

  public OCSPResponse[] getOcspResponses() {
    return ocspResponses.toArray(new OCSPResponse[0]);
  }
}
