package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;

/**
 * Represents a SPURI signature-policy qualifier info.
 *
 * <pre>
 *  SPuri::=IA5String
 * </pre>
 *
 *
 */
public class SpuriSignaturePolicyQualifierInfo extends SignaturePolicyQualifierInfo {

  /** SpuriObjectID */
  public final static ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.5.1", "SPuri");

  /**
   * Decode this SPuriSignaturePolicyQualifierInfo from the given ASN.1 object.
   * 
   * @param initialValue
   *            the ASN.1 object to decode from.
   * @exception CodingException
   *                if the ASN.1 object is not a valid encoding.
   */
  public SpuriSignaturePolicyQualifierInfo(ASN1Object initialValue) throws CodingException {
    super(initialValue);
  }

  /**
   * Constructor.
   * 
   * @param uriString
   *            the URI to encode
   */
  public SpuriSignaturePolicyQualifierInfo(IA5String uriString) {
    super(oid, uriString);
  }

  /**
   * Returns the URI value.
   * 
   * @return the URI string
   */
  public IA5String getSigQualifierValue() {
    // The cast relies on b holding an IA5String, which the constructor and a() both ensure.
    return (IA5String) this.b;
  }

  /**
   * Decode this SigPolicyQualifierInfo from the given ASN.1 object.
   * 
   * @param object
   *            the ASN.1 object to decode from.
   * @exception CodingException
   *                if the ASN.1 object is not a valid encoding.
   */
  @Override
  public void decode(ASN1Object object) throws CodingException {
    super.decode(object);
    if (!this.a.equals(oid)) {
      throw new CodingException("Incorrect SigPolicyQualifierId (" + this.a
          + ") of SpuriSigPolicyQualiferInfo. " + "Expected " + oid + "!");
    }
  }

  /**
   * Decodes the SPuri qualifier value from the given ASN.1 object.
   * 
   * @param value
   *            the SPuri IA5String
   * @exception CodingException
   *                if the ASN.1 object is not a valid encoding.
   */
  @Override
  protected void a(ASN1Object value) throws CodingException {
    // The type is checked before b is set, so a wrong type leaves the previous value unchanged.
    if (!value.isA(ASN.IA5String)) {
      throw new CodingException("Invalid ASN.1 type (" + value.getAsnType()
          + ") of SigPolicyQualifer. Expected IA5String!");
    }
    this.b = (IA5String) value;
  }

  /**
   * Compares the given object with this object.
   * 
   * @param obj
   *            the object to compare
   * @return true if both objects are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || !(obj instanceof SpuriSignaturePolicyQualifierInfo)) {
      return false;
    }

    SpuriSignaturePolicyQualifierInfo other = (SpuriSignaturePolicyQualifierInfo) obj;
    if (this.a.equals(other.a)) {
      // A null b on this side throws NullPointerException instead of returning false.
      if (((IA5String) this.b).equals((IA5String) other.b)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SpuriSignaturePolicyQualifierInfo:");
    // A null value prints as "null".
    buffer.append("\nSPuri: " + (IA5String) this.b);
    return buffer.toString();
  }

} // SpuriSignaturePolicyQualifierInfo
