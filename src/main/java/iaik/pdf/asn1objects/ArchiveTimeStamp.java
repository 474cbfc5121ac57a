package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSAttribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

/**
 * Represents an archive time stamp attribute value holding a time stamp token.
 */
public class ArchiveTimeStamp extends AttributeValue {

  /** ArchiveTimeStamp OID*/
  public final static ObjectID oid = new ObjectID("0.4.0.1733.2.4","archiveTimeStampToken");

  static {
    // Registering the class with Attribute lets attribute parsing map this OID to
    // ArchiveTimeStamp; it runs once, when the class is first loaded.
    Attribute.register(oid, ArchiveTimeStamp.class);
  }

  /** default hash algorithm */
  public final static AlgorithmID DEFAULTHASHALGORITHM = AtsHashIndex.DEFAULTHASHALGORITHM;

  /** the time stamp token */
  private ASN1Object timeStampToken;

  /** the original imprint computed over the data protected by this timestamp */
  private byte[] imprint;

  /**
   * Default constructor.
   */
  public ArchiveTimeStamp() {
    // nothing to do
  }

  /**
   * Construct a new instance with the given initial value.
   * 
   * @param initialValue
   *          the initial value
   * @exception CodingException
   *              if the initial value cannot be parsed successfully.
   */
  public ArchiveTimeStamp(ASN1Object initialValue) throws CodingException {
    // Decoding only stores the object, so a malformed token is not detected here but later, when
    // getTimeStampToken or verifyTimeStampToken parses it.
    decode(initialValue);
  }

  /**
   * Construct a new instance with the given initial value.
   * 
   * @param initialValue
   *          the initial value
   * @param imprint
   *          the hash imprint (not included in ASN representation of <code>timeStampToken</code>)
   * @exception CodingException
   *              if the initial value cannot be parsed successfully.
   */
  public ArchiveTimeStamp(ASN1Object initialValue, byte[] imprint) throws CodingException {
    this(initialValue);
    // The imprint is set after decoding and is not part of the ASN.1 form; instances built from
    // encoded data alone lack it and cannot pass verifyTimeStampToken.
    this.imprint = imprint;
  }

  /**
   * Get the AtsHashIndex unsigned attribute from the unsigned attributes present in the time stamp token.
   * 
   * @return the instance of {@link iaik.pdf.asn1objects.AtsHashIndex}.
   * @throws CmsCadesException CmsCadesException
   */
  public AtsHashIndex getAtsHashIndex() throws CmsCadesException {
    try {
      // The token is reparsed on every call; nothing parsed is cached in this object.
      TimeStampToken timeStampToken = new TimeStampToken(this.timeStampToken);
      // getUnsignedAttribute yields null when the token carries no AtsHashIndex.
      CMSAttribute atsIndex = (CMSAttribute) timeStampToken.getSignerInfo().getUnsignedAttribute(AtsHashIndex.oid);
      if (atsIndex == null) {
        throw new CmsCadesException("AtsHashIndex could not be extracted.");
      }
      return (AtsHashIndex) atsIndex.getAttributeValue();
    } catch (CodingException e) {
      throw new CmsCadesException("AtsHashIndex could not be extracted.", e);
    } catch (CMSParsingException e) {
      throw new CmsCadesException("AtsHashIndex could not be extracted.", e);
    }
  }

  /**
   * Parses and returns the time stamp token.
   * 
   * @return The parsed time stamp token.
   * @exception CmsCadesException
   *              if the time stamp token cannot be parsed.
   */
  public TimeStampToken getTimeStampToken() throws CmsCadesException {

    try {
      return new TimeStampToken(this.timeStampToken);
    } catch (CMSException e) {
      throw new CmsCadesException("Time stamp token could not be parsed.", e);

    } catch (CodingException e) {
      throw new CmsCadesException("Time stamp token could not be parsed.", e);
    }
  }

  /**
   * Verifies the time stamp token and checks its message imprint against the stored imprint.
   * The provided <code>tsaCert</code> is used for verification if given, otherwise the
   * signer certificate from the time stamp token is used.
   * 
   * @param tsaCert  the TSA certificate (may be null if the certificate is included in the timestamp token).
   * 
   * @exception CmsCadesException If the imprint is missing or does not match, no certificate is
   *              available, or the time stamp token cannot be parsed.
   * @exception TspVerificationException If verification of time stamp token fails.
   */
  public void verifyTimeStampToken(X509Certificate tsaCert) throws CmsCadesException, TspVerificationException {
    try {
      // The imprint check runs before any parsing, so a missing imprint is reported even when the
      // token itself is unparsable.
      if (imprint == null) {
        throw new CmsCadesException("Missing imprint of data protected by this timestamp.");
      }

      TimeStampToken timeStampToken = new TimeStampToken(this.timeStampToken);
      X509Certificate signerCertificate = (X509Certificate) timeStampToken.getSigningCertificate();
      
      // verify time stamp
      if(signerCertificate == null && tsaCert == null){
        throw new CmsCadesException("TSA certificate not included to verify time stamp token!");
      }
      else if(tsaCert != null){
        timeStampToken.verifyTimeStampToken(tsaCert);
      } 
      else {
        timeStampToken.verifyTimeStampToken(signerCertificate);
      }

      // The signature is verified before the imprint is compared, so a bad signature surfaces as
      // TspVerificationException even when the imprint would also mismatch.
      byte[] hashedMessage = timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage();
      if (!CryptoUtils.equalsBlock(imprint, hashedMessage)) {
        throw new CmsCadesException("Invalid timestamp token: wrong MessageImprint value!");
      }
      
    } catch (CodingException ex) {
      throw new CmsCadesException("Timestamp token could not be parsed", ex);
    } catch (CMSParsingException ex) {
      throw new CmsCadesException("Timestamp token could not be parsed", ex);
    }
  }

  /**
   * Decode this attribute-value from the given ASN.1 object.
   * 
   * @param asn1Object
   *          the ASN.1 object to decode the attribute from.
   * @exception CodingException
   *              if the ASN.1 object is not a valid encoding.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // No type check is made here; any ASN.1 object is accepted and kept as the token.
    this.timeStampToken = asn1Object;
  }

  /**
   * The DER encoding of this attribute value.
   * 
   * @return the ASN object representing the DER encoded attribute value data of this <tt>AttributeValue</tt> object
   * @exception CodingException
   *              if this object cannot not be DER encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (this.timeStampToken == null) {
      // An instance from the default constructor has no token until decode is called, so encoding
      // it fails with an unchecked exception instead of CodingException.
      throw new NullPointerException("Missing time stamp token!");
    }
    return this.timeStampToken;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /*
   * (non-Javadoc)
   * @see iaik.asn1.structures.AttributeValue#multipleAllowed()
   */
  public boolean multipleAllowed() {
    // Only one value is permitted per archive time stamp attribute.
    return false;
  }

  /**
   * Return a String representation of this time stamp token.
   * 
   * @return A String representation of this time stamp token.
   */
  public String toString() {
    StringBuffer resultBuffer = new StringBuffer();
    // A null token is appended as the text "null".
    resultBuffer.append(this.timeStampToken);
    return resultBuffer.toString();
  }

  
  /**
   * Compares the given object with this object.
   * 
   * @param obj
   *          the object to compare.
   * @return true if both objects equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ArchiveTimeStamp)) {
      return false;
    }

    ArchiveTimeStamp other = (ArchiveTimeStamp) obj;
    // Tokens are compared by DER encoding, not by reference; the imprint is ignored, so two
    // instances with the same token but different imprints are equal.
    if (this.timeStampToken != null && other.timeStampToken != null) {
      byte[] derEncThis = DerCoder.encode(this.timeStampToken);
      byte[] derEncOther = DerCoder.encode(other.timeStampToken);
      return CryptoUtils.equalsBlock(derEncThis, derEncOther);
    }
    else {
      return this.timeStampToken == null && other.timeStampToken == null;
    }

  } // equals()
}
