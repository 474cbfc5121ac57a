package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.VisibleString;
import iaik.pdf.cmscades.CmsCadesException;

import java.math.BigInteger;

/**
 * Represents an SPUserNotice signature-policy qualifier info.
 *
 * <pre>
 * SPUserNotice ::= SEQUENCE {
 *   noticeRef SignedPolicyNoticeReferences OPTIONAL,
 *   explicitText DisplayText OPTIONAL
 * }
 * SignedPolicyNoticeReferences :: SEQUENCE {
 *   organization DisplayText,
 *   noticeNumbers SEQUENCE OF INTEGER
 * }
 * DisplayText ::= CHOICE {
 *   visibleString  VisibleString(SIZE(1..200)),
 *   bMPString      BMPString(SIZE(1..200)),
 *   utf8String     UTF8String(SIZE(1..200))
 * }
 * </pre>
 *
 *
 */
public class SpUserNoticeSignaturePolicyQualifierInfo extends SignaturePolicyQualifierInfo {

  /** SpUserNoticeObjectID */
  public final static ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.5.2","SPUserNotice");

  /** extracted explicit text */
  private String explicitText;

  /** extracted notice reference organization */
  private String noticeReferenceOrganization;

  /** extracted notice reference numbers */
  private BigInteger[] noticeReferenceNumbers;

  /**
   * @param initialValue
   *          the ASN1 encoded notice
   * @exception CodingException
   *              if the initial value cannot be parsed successfully.
   */
  public SpUserNoticeSignaturePolicyQualifierInfo(ASN1Object initialValue) throws CodingException {
    super(initialValue);
  }

  /**
   * Default constructor.
   *
   */
  public SpUserNoticeSignaturePolicyQualifierInfo() {
    // Starts with an empty SEQUENCE as the qualifier value; encodeValue replaces it from the
    // fields when the object is encoded.
    super(oid, new SEQUENCE());
  }

  /**
   * Constructor.
   *
   * @param noticeExplicitText
   *          explicitText Shall be a supported ASN1 String (VisibleString,
   *          BMPString or UTF8String)
   * @exception CmsCadesException
   *              if the text cannot be encoded in a supported ASN1 String or its
   *              length is > 200
   */
  public SpUserNoticeSignaturePolicyQualifierInfo(String noticeExplicitText)
      throws CmsCadesException {
    this();
    // encodeString runs before the length check, so a null text throws NullPointerException here,
    // not CmsCadesException.
    if (encodeString(noticeExplicitText) != null) {
      // The 200 limit counts Java chars, so a text with supplementary characters may hold fewer
      // than 200 code points.
      if (noticeExplicitText.length() <= 200) {
        this.explicitText = noticeExplicitText;
      } else {
        throw new CmsCadesException("Explict text shall not exceed 200 characters.");
      }
    } else {
      throw new CmsCadesException("Invalid encoding of explicit text. "
          + "Supported encodings: Unicode 1.1 or UTF8.");
    }
  }

  /**
   * Constructor.
   *
   * @param noticeExplicitText
   *          explicitText Shall be a supported ASN1 String (VisibleString,
   *          BMPString or UTF8String)
   * @param reforg
   *          notice reference organization shall be a supported ASN1 String
   *          (VisibleString, BMPString or UTF8String)
   * @param noticeReferenceNumbers
   *          the notice reference numbers; must be allowed together with
   *          organization
   * @exception CmsCadesException
   *              if the text or org cannot be encoded in a supported ASN1 String
   *              or its length is > 200
   */
  public SpUserNoticeSignaturePolicyQualifierInfo(String noticeExplicitText, String reforg,
      int[] noticeReferenceNumbers) throws CmsCadesException {
    this(noticeExplicitText);
    if (encodeString(reforg) != null) {
      if (reforg.length() <= 200) {
        this.noticeReferenceOrganization = reforg;
      } else {
        throw new CmsCadesException("notice reference organization shall not exceed 200 characters.");
      }
    } else {
      throw new CmsCadesException("Invalid encoding of notice reference organization. "
          + "Supported encodings: Unicode 1.1 or UTF8.");
    }
    // Null numbers are allowed here, but with a non-empty organization encodeValue will then
    // refuse to encode.
    if (noticeReferenceNumbers != null) {
      this.noticeReferenceNumbers = new BigInteger[noticeReferenceNumbers.length];
      for (int i = 0; i < noticeReferenceNumbers.length; i++) {
        // Widening int to long keeps every value, negatives included; -1 becomes BigInteger -1.
        this.noticeReferenceNumbers[i] = BigInteger
            .valueOf((long) noticeReferenceNumbers[i]);
      }
    }
  }

  /**
   * Constructor.
   *
   * @param noticeExplicitText
   *          explicitText Shall be a supported ASN1 String (VisibleString,
   *          BMPString or UTF8String)
   * @param reforg
   *          notice reference organization shall be a supported ASN1 String
   *          (VisibleString, BMPString or UTF8String)
   * @param noticeReferenceNumbers
   *          the notice reference numbers; must be allowed together with
   *          organization
   * @exception CmsCadesException
   *              if the text or org cannot be encoded in a supported ASN1 String
   *              or its length is > 200
   */
  public SpUserNoticeSignaturePolicyQualifierInfo(String noticeExplicitText, String reforg,
      BigInteger[] noticeReferenceNumbers) throws CmsCadesException {
    this(noticeExplicitText);
    if (encodeString(reforg) != null) {
      if (reforg.length() <= 200) {
        this.noticeReferenceOrganization = reforg;
      } else {
        throw new CmsCadesException("notice reference organization shall not exceed 200 characters.");
      }
    } else {
      throw new CmsCadesException("Invalid encoding of notice reference organization. "
          + "Supported encodings: Unicode 1.1 or UTF8.");
    }
    // The caller's array is kept as is, not copied, so later changes to it show up in the
    // encoding.
    this.noticeReferenceNumbers = noticeReferenceNumbers;
  }

  /**
   * Returns the notice Explicit Text. May be null if not present.
   *
   * @return the explicitText
   */
  public String getExplicitText() {
    return this.explicitText;
  }

  /**
   * Returns the notice reference organization. May be null if not present.
   *
   * @return the notice reference organization
   */
  public String getNoticeReferenceOrganization() {
    return this.noticeReferenceOrganization;
  }

  /**
   * Returns the notice reference numbers. May be null if not present.
   *
   * @return the notice reference numbers
   */
  public BigInteger[] getNoticeReferenceNumbers() {
    return this.noticeReferenceNumbers;
  }

  /**
   * Decode this SigPolicyQualifierInfo from the given ASN.1 object.
   *
   * @param object
   *          the ASN.1 object to decode from.
   * @exception CodingException
   *              if the ASN.1 object is not a valid encoding.
   */
  public void decode(ASN1Object object) throws CodingException {
    super.decode(object);
    // super.decode is expected to fill this.a with the qualifier id; any other id is rejected
    // after the base decoding has run.
    if (!this.a.equals(oid)) {
      throw new CodingException("Incorrect SigPolicyQualifierId (" + this.a
          + ") of SpUserSigPolicyQualiferInfo. " + "Expected " + oid + "!");
    }
  }

  /**
   * Decodes the SPUserNotice qualifier value from the given ASN.1 object.
   *
   * @param value
   *          the SPUserNotice SEQUENCE
   * @exception CodingException
   *              if the ASN.1 object is not a valid encoding.
   */
  protected void a(ASN1Object value) throws CodingException {
    // Both fields are optional, so 0, 1 or 2 components are legal; more than 2 is rejected before
    // any field is read.
    if (!value.isA(ASN.SEQUENCE) || (value.countComponents() > 2)) {
      throw new CodingException("Invalid ASN.1 type (" + value.getAsnType()
          + ") of SigPolicyQualifer. Expected SEQUENCE with 0 to 2 components!");
    }

    ASN1Object expText = null;
    // for completeness; not mandatory in decoding
    if (value.countComponents() > 0) {
      expText = value.getComponentAt(0);
      // A lone non-SEQUENCE first component is taken as explicitText; if another component follows
      // it, the order is wrong and decoding fails.
      if (!expText.isA(ASN.SEQUENCE)) {
        if (value.countComponents() > 1) {
          throw new CodingException("Invalid ASN.1 type (" + value.getAsnType()
              + ") of SigPolicyQualifer. Expected SEQUENCE!");
        }
      } else {
        // noticeReferenceOrganization
        if (expText.countComponents() != 2) {
          throw new CodingException("Invalid ASN.1 type (" + value.getAsnType()
              + ") of SigPolicyQualifer. Expected SEQUENCE with 2 components!");
        }
        ASN1Object org = expText.getComponentAt(0);
        if ((org instanceof ASN1String)) {
          this.noticeReferenceOrganization = (String) org.getValue();
        } else {
          throw new CodingException("Invalid ASN.1 type (" + org.getAsnType()
              + ") of NoticeReferenceOrganization. "
              + "Expected VisibleString, BMPString or UTF8String!");
        }
        // noticeNumbers
        ASN1Object nums = expText.getComponentAt(1);
        if (!nums.isA(ASN.SEQUENCE)) {
          throw new CodingException("Invalid ASN.1 type (" + nums.getAsnType()
              + ") of NoticeReferenceNumbers. Expected SEQUENCE of INTEGER!");
        }
        // An empty noticeNumbers SEQUENCE gives a zero-length array, not null.
        this.noticeReferenceNumbers = new BigInteger[nums.countComponents()];
        for (int i = 0; i < nums.countComponents(); i++) {
          ASN1Object num = nums.getComponentAt(i);
          if (!num.isA(ASN.INTEGER)) {
            throw new CodingException("Invalid ASN.1 type (" + num.getAsnType()
                + ") of NoticeReferenceNumbers element. Expected INTEGER!");
          }
          this.noticeReferenceNumbers[i] = (BigInteger) num.getValue();
        }
        // explicit text is optional after the notice reference
        expText = (value.countComponents() > 1) ? value.getComponentAt(1) : null;
      }
      if (expText instanceof ASN1String) {
        this.explicitText = (String) expText.getValue();
      } else if (expText != null) {
        throw new CodingException("Invalid ASN.1 type (" + expText.getAsnType()
            + ") of explicitText. Expected VisibleString, BMPString or UTF8String!");
      }
    }
    // assign sequence only if check complete
    this.b = value;
  }

  /**
   * The DER encoding of this SPUserNotice object.
   *
   * @return The ASN.1 type of this type
   * @exception CodingException
   *              if this object cannot not be DER encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The value is rebuilt from the fields every time, so a SEQUENCE stored by decoding is
    // replaced by one made from the parsed fields.
    encodeValue();
    return super.toASN1Object();
  }

  /**
   * Builds the SPUserNotice value from the notice fields and stores it as qualifier value.
   *
   * @exception CodingException
   *              if this value cannot not be DER encoded.
   */
  private void encodeValue() throws CodingException {
    SEQUENCE noticeText = new SEQUENCE();
    // An empty organization counts as absent, so it is left out rather than encoded as an empty
    // string, which DisplayText's SIZE(1..200) would forbid.
    if ((this.noticeReferenceOrganization != null) && (!this.noticeReferenceOrganization.equals(""))) {
      if (this.noticeReferenceNumbers == null) {
        throw new CodingException("Notice numbers shall not be null if organization is set.");
      }
      SEQUENCE noticeRef = new SEQUENCE();
      ASN1String org = encodeString(this.noticeReferenceOrganization);
      if (org != null) {
        noticeRef.addComponent(org);
      } else {
        throw new CodingException("Could not encode notice reference organization. "
            + "Supported encodings: Unicode 1.1 or UTF8.");
      }
      SEQUENCE nums = new SEQUENCE();
      // An empty numbers array encodes as an empty SEQUENCE OF INTEGER.
      for (BigInteger bn : this.noticeReferenceNumbers) {
        nums.addComponent(new INTEGER(bn));
      }
      noticeRef.addComponent(nums);
      noticeText.addComponent(noticeRef);
    } else if (this.noticeReferenceNumbers != null) {
      throw new CodingException("Notice organization shall not be null if notice numbers are set.");
    }
    // An empty explicit text is left out, like an empty organization.
    if ((this.explicitText != null) && (!this.explicitText.equals(""))) {
      ASN1String expText = encodeString(this.explicitText);
      if (expText != null) {
        noticeText.addComponent(expText);
      } else {
        throw new CodingException("Could not encode explicit text. "
            + "Supported encodings: Unicode 1.1 or UTF8.");
      }
    }
    this.b = noticeText;
  }

  /**
   * Encodes a string in a supported ASN1String type: VisibleString, BMPString, UTF8String .
   *
   * @param s
   *          the string to encode.
   * @return the encoded string or <code>null</code> if the string could not be encoded in a
   *         supported format
   */
  private ASN1String encodeString(String s) {
    ASN1String encText = null;
    // The types are tried in a fixed order, VisibleString, then BMPString, then UTF8String, and
    // the first that returns the string unchanged wins. So pure visible ASCII always becomes a
    // VisibleString.
    for (int i = 0; i < 3; i++) {
      switch (i) {
      case 1:
        encText = new BMPString(s);
        break;
      case 2:
        encText = new UTF8String(s);
        break;
      default:
        encText = new VisibleString(s);
      }
      // A type counts as fitting only when its value equals the input string exactly; if no type
      // fits, the caller gets null and reports an encoding error.
      if (s.equals(encText.getValue())) {
        return encText;
      }
    }
    return null;
  }

  /**
   * Compares the given object with this object.
   *
   * @param obj
   *          the object to compare
   * @return true if both objects are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || !(obj instanceof SpUserNoticeSignaturePolicyQualifierInfo)) {
      return false;
    }

    SpUserNoticeSignaturePolicyQualifierInfo other = (SpUserNoticeSignaturePolicyQualifierInfo) obj;
    if (this.a.equals(other.a)) {
      // Two null texts count as equal; a null and a non-null text do not.
      if ((!((this.explicitText != null) && this.explicitText.equals(other.explicitText)))
          && !((this.explicitText == null) && (other.explicitText == null))) {
        return false;
      }
      if ((!((this.noticeReferenceOrganization != null) && this.noticeReferenceOrganization
          .equals(other.noticeReferenceOrganization)))
          && !((this.noticeReferenceOrganization == null) && (other.noticeReferenceOrganization == null))) {
        return false;
      }
      // Arrays are compared element by element and in order, so the same numbers in another order
      // are unequal. Two empty arrays are equal.
      if ((this.noticeReferenceNumbers != null) && (other.noticeReferenceNumbers != null)) {
        if (this.noticeReferenceNumbers.length == other.noticeReferenceNumbers.length) {
          boolean res = true;
          for (int i = 0; i < this.noticeReferenceNumbers.length; i++) {
            res = this.noticeReferenceNumbers[i].equals(other.noticeReferenceNumbers[i]);
            if (!res) {
              return false;
            }
          }
          return res;
        } else {
          return false;
        }
      } else if ((this.noticeReferenceNumbers == null) && (other.noticeReferenceNumbers == null)) {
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
    buffer.append("SpUserNoticeSignaturePolicyQualifierInfo:");
    if (this.noticeReferenceOrganization != null) {
      buffer.append("\nNotice reference organization: " + this.noticeReferenceOrganization);
    }
    if ((this.noticeReferenceNumbers != null) && (this.noticeReferenceNumbers.length > 0)) {
      buffer.append("\nNotice reference numbers: ");
      buffer.append(this.noticeReferenceNumbers[0]);
      for (int i = 1; i < this.noticeReferenceNumbers.length; i++) {
        buffer.append(" " + this.noticeReferenceNumbers[i]);
      }
    }
    if (this.explicitText != null) {
      buffer.append("\nExplicit text: " + this.explicitText);
    }
    return buffer.toString();
  }

} // SpUserNoticeSignaturePolicyQualifierInfo
