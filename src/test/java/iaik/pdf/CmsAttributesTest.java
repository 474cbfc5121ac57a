/*
 * Checks, on both signature back ends, what an approval signature reads from a CMS built here: the
 * archived CRLs and OCSP responses, the signer's revocation status and the signature timestamp
 * tokens in the unsigned attributes. CmsPdf signs a PDF through PDFBox. Its cms method builds the
 * signed data with archive's RevocationInfoArchival as a signed attribute and one token per letter
 * of a stamp string, issued by a local timestamp authority started once per class. Each test
 * builds its files, then for every back end opens one with read and asserts on its first
 * signature. The signer, the CRL and OCSP bytes and the file both are made once in setUp.
 */
package iaik.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pdf.asn1objects.RevocationInfoArchival;
import iaik.pdf.asn1objects.SignatureTimeStamp;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.x509.ocsp.CertStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LocalTimestampAuthority;

/** Archived revocation information and CAdES signature timestamps read from PDF signatures. */
public class CmsAttributesTest {

  /**
   * Holds the signed PDFs of all tests; it is created before the class and deleted after it.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Issues the tokens that cms puts into the signatures; it is stopped in tearDown.
   */
  private static LocalTimestampAuthority tsa;
  private static TestSupport.Signer signer;
  /**
   * Encoded archived CRL and OCSP response, kept to compare byte for byte with what the back ends
   * read.
   */
  private static byte[] crl, ocsp;
  /**
   * Signature with both archived entries and two tokens over its value, shared by three tests.
   */
  private static File both;

  @BeforeClass
  public static void setUp() throws Exception {
    tsa = new LocalTimestampAuthority(null, null);
    signer = TestSupport.rsa();
    // The CRL lists a serial 1000 above the signer's, so it revokes nothing of the signer and
    // getCrlRevocationStatus stays false.
    crl = TestSupport.crl(signer, signer.certificate.getSerialNumber().add(BigInteger.valueOf(1000)));
    // Good OCSP answer about the signer's own serial, so the OCSP lookup finds it and yields GOOD.
    ocsp = TestSupport.ocsp(signer, signer.certificate.getSerialNumber(), CertificateStatus.GOOD);
    // Stamps "gg": two tokens, both issued over the signature value.
    both = CmsPdf.sign(folder, archive(crl, ocsp, false), "gg");
  }

  @AfterClass
  public static void tearDown() {
    tsa.stop();
  }

  /**
   * Opens the file for verification on the given back end and takes the first of its signatures.
   */
  static ApprovalSignature read(PdfSignatureInstance instance, File file) throws Exception {
    instance.initVerify(file.getPath(), null);
    return (ApprovalSignature) instance.getSignatures()[0];
  }

  /**
   * The default engine and the PDFBox instance, so every assertion runs on both back ends.
   */
  static PdfSignatureInstance[] backEnds() {
    return new PdfSignatureInstance[] { PdfSignatureEngine.getInstance(), new PdfSignatureInstancePdfbox() };
  }

  @Test
  public void revocationInformationIsRead() throws Exception {
    for (PdfSignatureInstance instance : backEnds()) {
      ApprovalSignature signature = read(instance, both);
      RevocationInfoArchival archival = signature.getRevocationInformation();
      assertEquals(1, archival.getCrls().length);
      assertArrayEquals(crl, archival.getCrls()[0].getEncoded());
      assertEquals(1, archival.getOcspResponses().length);
      assertArrayEquals(ocsp, archival.getOcspResponses()[0].getEncoded());
      // The OCSP response is about the signer and good; the CRL names another serial, so no CRL
      // revokes the signer.
      assertEquals(CertStatus.GOOD, signature.getOcspRevocationStatus().getCertStatus());
      assertFalse(signature.getCrlRevocationStatus());
    }
  }

  @Test
  public void signatureTimestampsAreReadAndVerified() throws Exception {
    for (PdfSignatureInstance instance : backEnds()) {
      ApprovalSignature signature = read(instance, both);
      SignatureTimeStamp[] stamps = signature.getSignatureTimeStamps();
      assertEquals(2, stamps.length);
      // The two tokens differ even though both were issued over the same signature value.
      assertFalse(Arrays.equals(stamps[0].getTimeStampToken().getEncoded(), stamps[1].getTimeStampToken().getEncoded()));
      // The single-token getter returns the first token in attribute order, which cms keeps as
      // given.
      assertArrayEquals(stamps[0].getTimeStampToken().getEncoded(), signature.getSignatureTimeStampToken().getEncoded());
      signature.verifySignatureTimestamps();
      signature.verifySignatureTimestampImprint();
      signature.verifySignatureTimestampImprint(signature.getSignerCertificate());
      signature.verifySignatureValue();
      // With a token present, the signing time is the first token's gen time, not the dictionary's
      // SIGN_DATE.
      assertEquals(signature.getSignatureTimeStampToken().getTSTInfo().getGenTime(),
          signature.getSigningTime().getTime());
    }
  }

  @Test
  public void revocationStatusBranches() throws Exception {
    BigInteger serial = signer.certificate.getSerialNumber();
    // The CRL lists the signer's own serial, while the OCSP response is about serial + 1, so no
    // archived response matches the signer.
    File crlListsSigner = CmsPdf.sign(folder,
        archive(TestSupport.crl(signer, serial), TestSupport.ocsp(signer, serial.add(BigInteger.ONE), new RevokedStatus(new Date(), CRLReason.keyCompromise)), false), "");
    // No CRL, a revoked OCSP answer for the signer, and an extra [2] entry next to it.
    File revoked = CmsPdf.sign(folder,
        archive(null, TestSupport.ocsp(signer, serial, new RevokedStatus(new Date(), CRLReason.keyCompromise)), true), "");
    File unknown = CmsPdf.sign(folder, archive(null, TestSupport.ocsp(signer, serial, new UnknownStatus()), false), "");
    for (PdfSignatureInstance instance : backEnds()) {
      ApprovalSignature signature = read(instance, crlListsSigner);
      // Serial mismatch: no archived response is about the signer, so the status is null although
      // one answer says revoked.
      assertNull(signature.getOcspRevocationStatus());
      assertTrue(signature.getCrlRevocationStatus());

      signature = read(instance, revoked);
      // An archive without a [0] field reads as an empty CRL array, not null.
      assertEquals(0, signature.getRevocationInformation().getCrls().length);
      assertEquals(CertStatus.REVOKED, signature.getOcspRevocationStatus().getCertStatus());
      assertFalse(signature.getCrlRevocationStatus());

      assertEquals(CertStatus.UNKNOWN, read(instance, unknown).getOcspRevocationStatus().getCertStatus());
    }
  }

  @Test
  public void signatureWithoutAttributes() throws Exception {
    // No archived revocation data and no timestamp tokens.
    File plain = CmsPdf.sign(folder, null, "");
    for (PdfSignatureInstance instance : backEnds()) {
      ApprovalSignature signature = read(instance, plain);
      assertNull(signature.getRevocationInformation());
      assertNull(signature.getOcspRevocationStatus());
      assertFalse(signature.getCrlRevocationStatus());
      assertEquals(0, signature.getSignatureTimeStamps().length);
      assertNull(signature.getSignatureTimeStampToken());
      // With no tokens, verifying all of them passes, while the imprint check of the first token
      // throws because there is none.
      signature.verifySignatureTimestamps();
      assertThrows(TspVerificationException.class, () -> signature.verifySignatureTimestampImprint());
      // Without a token, the signing time falls back to the dictionary date set in CmsPdf.
      assertEquals(CmsPdf.SIGN_DATE.getTimeInMillis(), signature.getSigningTime().getTimeInMillis());
    }
  }

  @Test
  public void timestampFaultsAreCaught() throws Exception {
    // Stamp "go" puts the good token first and one over another value second; "o" puts the token
    // over another value first; "b" puts a token with a broken signature first.
    File secondOverOther = CmsPdf.sign(folder, null, "go");
    File overOther = CmsPdf.sign(folder, null, "o");
    File badSignature = CmsPdf.sign(folder, null, "b");
    // The signer's CA certificate, parsed into an iaik.x509.X509Certificate so it can stand as the
    // wrong certificate.
    iaik.x509.X509Certificate other = new iaik.x509.X509Certificate(signer.caCertificate.getEncoded());
    for (PdfSignatureInstance instance : backEnds()) {
      ApprovalSignature signature = read(instance, secondOverOther);
      assertEquals(2, signature.getSignatureTimeStamps().length);
      // The imprint check looks only at the first token, so it passes here;
      // verifySignatureTimestamps checks every token and fails on the second.
      signature.verifySignatureTimestampImprint();
      assertThrows(TspVerificationException.class, () -> signature.verifySignatureTimestamps());

      ApprovalSignature overOtherSignature = read(instance, overOther);
      assertThrows(TspVerificationException.class, () -> overOtherSignature.verifySignatureTimestamps());
      assertThrows(TspVerificationException.class, () -> overOtherSignature.verifySignatureTimestampImprint());

      ApprovalSignature brokenStamp = read(instance, badSignature);
      // The flipped byte leaves the first token's imprint check passing, so only the full token
      // verification fails.
      brokenStamp.verifySignatureTimestampImprint();
      assertThrows(TspVerificationException.class, () -> brokenStamp.verifySignatureTimestamps());

      ApprovalSignature good = read(instance, both);
      // Passing the CA certificate in place of the signer certificate makes the imprint check
      // fail.
      assertThrows(Exception.class, () -> good.verifySignatureTimestampImprint(other));
    }
  }

  /** RevocationInfoArchival: the CRL in [0], the OCSP response in [1] (each if not null), an entry in [2] if other. */
  static ASN1Encodable archive(byte[] crl, byte[] ocsp, boolean other) throws Exception {
    // Each present entry is an explicit tag over a SEQUENCE holding one element, so each kind
    // reads back as a one-element array; with no entries the result is an empty SEQUENCE.
    ASN1EncodableVector fields = new ASN1EncodableVector();
    if (crl != null) {
      fields.add(new DERTaggedObject(true, 0, new DERSequence(ASN1Primitive.fromByteArray(crl))));
    }
    if (ocsp != null) {
      fields.add(new DERTaggedObject(true, 1, new DERSequence(ASN1Primitive.fromByteArray(ocsp))));
    }
    if (other) {
      // A field that is neither the CRL nor the OCSP entry; the revoked case checks that the CRLs
      // still read as empty with it present.
      fields.add(new DERTaggedObject(true, 2, new DERSequence(new ASN1Integer(7))));
    }
    return new DERSequence(fields);
  }

  /** Signs a PDF with PDFBox and a CMS made here, carrying the given attributes. */
  static class CmsPdf {
    /**
     * Fixed dictionary date (January 1, month index 0), so tests can compare the signing time when
     * no token supplies one.
     */
    static final Calendar SIGN_DATE = new GregorianCalendar(2020, 0, 1);

    /** Stamps: one letter per token, g over the signature value, o over another value, b with a broken signature. */
    static File sign(TemporaryFolder folder, ASN1Encodable archive, String stamps) throws Exception {
      File source = TestSupport.pdf(folder);
      File target = folder.newFile();
      PDDocument document = PDDocument.load(source);
      try {
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setSignDate(SIGN_DATE);
        SignatureOptions options = new SignatureOptions();
        // Room reserved in /Contents for the CMS, which grows with the chain, each archived entry
        // and each token.
        options.setPreferedSignatureSize(20000);
        // PDFBox passes the signed byte ranges to this callback and embeds the returned CMS;
        // checked exceptions are wrapped because the callback may only throw IOException.
        document.addSignature(signature, content -> {
          try {
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            content.transferTo(data);
            return cms(data.toByteArray(), archive, stamps);
          } catch (Exception e) {
            throw new java.io.IOException(e);
          }
        }, options);
        // The target first gets the unchanged source bytes, and the incremental save then writes
        // the new revision after them, with the target opened again as its input.
        try (FileOutputStream out = new FileOutputStream(target); FileInputStream in = new FileInputStream(target)) {
          out.write(java.nio.file.Files.readAllBytes(source.toPath()));
          document.saveIncremental(in, out);
        }
      } finally {
        // Closed in finally, also when signing fails.
        document.close();
      }
      return target;
    }

    static byte[] cms(byte[] content, ASN1Encodable archive, String stamps) throws Exception {
      JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
      // The archive becomes a signed attribute, so the signature value covers it; without one the
      // builder's default signed attributes are used.
      if (archive != null) {
        builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
            new DERSet(new Attribute(new ASN1ObjectIdentifier(RevocationInfoArchival.OID), new DERSet(archive))))));
      }
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key),
          signer.certificate));
      generator.addCertificates(new JcaCertStore(Arrays.asList(signer.chain())));
      // Detached: the byte ranges are signed but not embedded, as the adbe.pkcs7.detached
      // subfilter set above requires.
      CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), false);
      // The only signer; its signature value is what the "g" and "b" tokens are issued over.
      SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
      ASN1EncodableVector attributes = new ASN1EncodableVector();
      for (char kind : stamps.toCharArray()) {
        // For "o" the token covers the bytes 1, 2, 3 instead of the signature value, so its
        // imprint can't match.
        byte[] value = kind == 'o' ? new byte[] { 1, 2, 3 } : info.getSignature();
        byte[] token = TimeStampTokenUtil.getTimeStampToken(MessageDigest.getInstance("SHA-256").digest(value), null,
            tsa.getUrl(), null, null).getEncoded();
        if (kind == 'b') {
          // Flips the lowest bit of the token's last byte after the token was issued, so the token
          // no longer verifies.
          token[token.length - 1] ^= 1;
        }
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
            new DERSet(ASN1Primitive.fromByteArray(token))));
      }
      // Without tokens the generated CMS is already complete.
      if (attributes.size() == 0) {
        return signed.getEncoded();
      }
      // unsigned attributes in the order given (BouncyCastle would sort them as DER)
      ASN1Sequence signedData = ASN1Sequence.getInstance(signed.toASN1Structure().getContent());
      ASN1EncodableVector fields = new ASN1EncodableVector();
      // Copies every SignedData field but the last, the signerInfos SET, which is rebuilt below.
      for (int i = 0; i < signedData.size() - 1; i++) {
        fields.add(signedData.getObjectAt(i));
      }
      ASN1EncodableVector signerInfo = new ASN1EncodableVector();
      for (ASN1Encodable field : ASN1Sequence.getInstance(info.toASN1Structure())) {
        signerInfo.add(field);
      }
      // Unsigned attributes go as implicit [1] after the signer's fields; the signature value
      // doesn't cover them, so adding them afterwards keeps it valid.
      signerInfo.add(new DLTaggedObject(false, 1, new DLSet(attributes)));
      fields.add(new DLSet(new DLSequence(signerInfo)));
      // Wraps the rebuilt SignedData in a ContentInfo with an explicit [0]; DL encoding keeps the
      // set in insertion order, so with "go" the good token stays first.
      return new DLSequence(new ASN1Encodable[] { CMSObjectIdentifiers.signedData,
          new DLTaggedObject(true, 0, new DLSequence(fields)) }).getEncoded(ASN1Encoding.DL);
    }
  }
}
