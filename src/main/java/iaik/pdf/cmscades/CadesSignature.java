package iaik.pdf.cmscades;

import iaik.cms.CMSSignatureException;
import iaik.cms.SignedData;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A CMS/CAdES signature (SignedData), created over data or parsed together with the data it
 * signs. Mode 1 carries the content inside the CMS (for adbe.pkcs7.sha1, the SHA-1 digest of the
 * byte ranges); mode 2 is detached and signs the byte ranges themselves.
 */
public class CadesSignature {

  /** The data signed: inside the CMS for mode 1, beside it for mode 2. */
  protected byte[] content;

  protected int mode;

  private CMSSignedData signedData;

  private CMSSignedDataGenerator generator;

  /**
   * Prepares a new signature over the given data.
   * 
   * @param data
   *          the data to sign
   * @param mode
   *          1 to encapsulate the data in the signature, 2 for a detached signature
   */
  public CadesSignature(byte[] data, int mode) {
    this.content = data;
    this.mode = mode;
  }

  /**
   * Parses an encoded signature (padding after its DER encoding is ignored).
   * 
   * @param encodedSignature
   *          the encoded CMS ContentInfo
   * @param data
   *          the data the signature is over: for mode 1 what the encapsulated content must equal,
   *          for mode 2 the detached content
   * @param mode
   *          1 or 2, as in {@link #CadesSignature(byte[], int)}
   */
  public CadesSignature(byte[] encodedSignature, byte[] data, int mode) throws CmsCadesException {
    this(data, mode);
    try (ASN1InputStream in = new ASN1InputStream(encodedSignature)) {
      ContentInfo contentInfo = ContentInfo.getInstance(in.readObject());
      signedData = mode == 1 ? new CMSSignedData(contentInfo)
          : new CMSSignedData(new CMSProcessableByteArray(data), contentInfo);
    } catch (Exception e) {
      throw new CmsCadesException("CMS signature can't be parsed.", e);
    }
  }

  /** As {@link #CadesSignature(byte[], byte[], int)}, reading the data from a stream. */
  public CadesSignature(byte[] encodedSignature, InputStream data, int mode) throws CmsCadesException {
    this(encodedSignature, readData(data), mode);
  }

  private static byte[] readData(InputStream data) throws CmsCadesException {
    try {
      return CadesSignatureStream.readAll(data);
    } catch (IOException e) {
      throw new CmsCadesException("Signed data can't be read.", e);
    }
  }

  /**
   * Adds a signer: SHA-256 with the key's algorithm, the chain as certificates and, for
   * ETSI.CAdES.detached, the signing-certificate-v2 attribute in place of the signing time.
   */
  public void addSignerInfo(PrivateKey privateKey, X509Certificate[] certificateChain,
      PdfSignatureParameters parameters) throws CmsCadesException {
    try {
      String keyAlgorithm = privateKey.getAlgorithm();
      String algorithm = "SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
      JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
          new JcaDigestCalculatorProviderBuilder().build());
      if (parameters.getSignatureEncoding() == SubFilter.ETSI_CADES_DETACHED) {
        X509Certificate signer = certificateChain[0];
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
            X500Name.getInstance(signer.getIssuerX500Principal().getEncoded()))), signer.getSerialNumber());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(signer.getEncoded());
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
            new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial))));
        DefaultSignedAttributeTableGenerator attributes = new DefaultSignedAttributeTableGenerator(
            new AttributeTable(new DERSet(signingCertificate)));
        builder.setSignedAttributeGenerator(params -> attributes.getAttributes(params).remove(CMSAttributes.signingTime));
      }
      generator = new CMSSignedDataGenerator();
      generator.addSignerInfoGenerator(builder.build(
          new JcaContentSignerBuilder(algorithm).build(privateKey), certificateChain[0]));
      generator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
    } catch (Exception e) {
      throw new CmsCadesException("Signer can't be added: " + e.getMessage(), e);
    }
  }

  /** Creates the signature and returns its DER encoding. */
  public byte[] encodeSignature() throws CmsCadesException {
    if (generator == null) {
      throw new CmsCadesException("No signer added.");
    }
    try {
      return generator.generate(new CMSProcessableByteArray(content), mode == 1).getEncoded("DER");
    } catch (Exception e) {
      throw new CmsCadesException("Signature can't be created: " + e.getMessage(), e);
    }
  }

  public SignedData getSignedDataObject() {
    return new SignedData(signedData);
  }

  /** The SignerInfo at the given index of a parsed signature. */
  public SignerInformation getSignerInformation(int signerIndex) throws CmsCadesException {
    List<SignerInformation> signers = new ArrayList<SignerInformation>(signedData.getSignerInfos().getSigners());
    if (signerIndex < 0 || signerIndex >= signers.size()) {
      throw new CmsCadesException("No signer info at index " + signerIndex + ".");
    }
    return signers.get(signerIndex);
  }

  /** The certificates the signature carries. */
  public X509Certificate[] getCertificates() throws CmsCadesException {
    try {
      List<X509Certificate> certificates = new ArrayList<X509Certificate>();
      for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
        certificates.add(new X509Certificate(holder.getEncoded()));
      }
      return certificates.toArray(new X509Certificate[0]);
    } catch (Exception e) {
      throw new CmsCadesException("Certificates can't be parsed.", e);
    }
  }

  /** The certificate of the signer at the given index, or null when the signature lacks it. */
  public X509Certificate getSignerCertificate(int signerIndex) throws CmsCadesException {
    SignerInformation signer = getSignerInformation(signerIndex);
    for (X509Certificate certificate : getCertificates()) {
      if (signer.getSID().match(toHolder(certificate))) {
        return certificate;
      }
    }
    return null;
  }

  private static X509CertificateHolder toHolder(X509Certificate certificate) throws CmsCadesException {
    try {
      return new X509CertificateHolder(certificate.getEncoded());
    } catch (Exception e) {
      throw new CmsCadesException("Certificate can't be encoded.", e);
    }
  }

  /**
   * Verifies the signature value of the signer at the given index and, for mode 1, that the
   * encapsulated content is the data given when parsing.
   * 
   * @return the signer certificate
   */
  public X509Certificate verifySignatureValue(int signerIndex) throws CmsCadesException, CMSSignatureException {
    X509Certificate signerCertificate = getSignerCertificate(signerIndex);
    if (signerCertificate == null) {
      throw new CMSSignatureException("Signer certificate not included in the signature.");
    }
    if (mode == 1) {
      Object signedContent = signedData.getSignedContent() == null ? null : signedData.getSignedContent().getContent();
      if (!(signedContent instanceof byte[]) || !Arrays.equals((byte[]) signedContent, content)) {
        throw new CMSSignatureException("Signed content does not match the document data.");
      }
    }
    try {
      if (!getSignerInformation(signerIndex).verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate))) {
        throw new CMSSignatureException("Signature value is invalid.");
      }
    } catch (CMSSignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new CMSSignatureException("Signature value is invalid: " + e.getMessage(), e);
    }
    return signerCertificate;
  }

  /**
   * The signature time-stamps (unsigned attribute id-aa-signatureTimeStampToken) of the signer at
   * the given index, each over the signer's signature value.
   */
  public SignatureTimeStamp[] getSignatureTimeStamps(int signerIndex) throws CmsCadesException {
    SignerInformation signer = getSignerInformation(signerIndex);
    List<SignatureTimeStamp> stamps = new ArrayList<SignatureTimeStamp>();
    AttributeTable unsigned = signer.getUnsignedAttributes();
    if (unsigned != null) {
      ASN1EncodableVector attributes = unsigned.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
      for (int i = 0; i < attributes.size(); i++) {
        for (ASN1Encodable value : ((Attribute) attributes.get(i)).getAttributeValues()) {
          try {
            stamps.add(new SignatureTimeStamp(new TimeStampToken(value.toASN1Primitive().getEncoded("DER")),
                signer.getSignature()));
          } catch (Exception e) {
            throw new CmsCadesException("Signature time-stamp can't be parsed.", e);
          }
        }
      }
    }
    return stamps.toArray(new SignatureTimeStamp[0]);
  }

  /** The first signature time-stamp token of the signer, or null. */
  public TimeStampToken getSignatureTimeStampToken(int signerIndex) throws CmsCadesException {
    SignatureTimeStamp[] stamps = getSignatureTimeStamps(signerIndex);
    return stamps.length == 0 ? null : stamps[0].getTimeStampToken();
  }

  /**
   * Checks that the imprint of the first signature time-stamp is the digest of the signature
   * value.
   * 
   * @param signerCertificate
   *          if not null, the certificate the signer at the index must have
   */
  public void verifySignatureTimestampImprint(int signerIndex, X509Certificate signerCertificate)
      throws CmsCadesException, TspVerificationException {
    if (signerCertificate != null && !getSignerInformation(signerIndex).getSID().match(toHolder(signerCertificate))) {
      throw new CmsCadesException("The certificate is not the signer's.");
    }
    SignatureTimeStamp[] stamps = getSignatureTimeStamps(signerIndex);
    if (stamps.length == 0) {
      throw new TspVerificationException("No signature time-stamp included.");
    }
    stamps[0].verifyImprint();
  }
}
