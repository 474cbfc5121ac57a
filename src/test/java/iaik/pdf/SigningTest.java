/*
 * Tests that signing and certifying on both back ends write PDFs whose signatures check out when
 * the output is read back. The back ends are the engine's default instance, which the first test
 * asserts is the iText one, and the PDFBox instance. Each test builds its input with TestSupport
 * and calls sign, whose Job drives the instance after initSign. The output is then parsed with
 * PDFBox (signatures, load) or iText (checkVisible), and each signature dictionary goes to
 * checkSignature, which rebuilds the signed bytes from the byte range and verifies the CMS with
 * Bouncy Castle. Every PDDocument opened through load goes into a shared list that the @After
 * method closes.
 */
package iaik.pdf;

import static org.junit.Assert.*;

import iaik.pdf.TestSupport.Signer;
import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.LegalContentAttestation.ContentType;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureInstance;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields.FieldPosition;
import com.itextpdf.text.pdf.PdfReader;

/** Signing, certifying and visible signatures on both back ends, read back from the written PDF. */
public class SigningTest {

  /**
   * The step run on an instance after initSign has prepared it, so a test can choose plain
   * signing, certifying or appearance setup before signing without repeating the input and output
   * handling.
   */
  interface Job {
    void run(PdfSignatureInstance instance) throws Exception;
  }


  /**
   * Gives each test a fresh folder that is deleted afterwards; the path form of sign and
   * TestSupport.pdf create their files in it.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Documents from load stay open until close() runs after the test, so the PDSignature objects
   * returned by signatures() remain usable for the whole test.
   */
  private final List<PDDocument> documents = new ArrayList<PDDocument>();

  /** Signs pdf through initSign in the path form or the stream form, then runs the job. */
  byte[] sign(PdfSignatureInstance instance, byte[] pdf, boolean stream, Signer signer,
      PdfSignatureParameters parameters, Job job) throws Exception {
    // Stream form: the output is collected in memory and read only after the job, because the
    // signed bytes exist only once the job has signed.
    if (stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      instance.initSign(new ByteArrayInputStream(pdf), null, out, signer.key, signer.chain(), parameters);
      job.run(instance);
      return out.toByteArray();
    }
    // Path form: both files start empty, and the input must be written before initSign reads it
    // from its path.
    File in = folder.newFile();
    File out = folder.newFile();
    Files.write(in.toPath(), pdf);
    instance.initSign(in.getPath(), null, out.getPath(), signer.key, signer.chain(), parameters);
    job.run(instance);
    return Files.readAllBytes(out.toPath());
  }

  static byte[] bytes(File file) throws Exception {
    return Files.readAllBytes(file.toPath());
  }

  /** The signature dictionaries in file order. */
  List<PDSignature> signatures(byte[] pdf) throws Exception {
    PDDocument document = load(pdf);
    List<PDSignature> signatures = new ArrayList<PDSignature>(document.getSignatureDictionaries());
    // Byte range entry 2 is the offset just after a signature's Contents string, and a later
    // revision's Contents lies further into the file, so this sort gives file order whatever order
    // PDFBox lists them in.
    signatures.sort(Comparator.comparingInt(s -> s.getByteRange()[2]));
    return signatures;
  }

  /** Loads pdf with PDFBox; closed after the test. */
  PDDocument load(byte[] pdf) throws Exception {
    PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
    documents.add(document);
    return document;
  }

  @After
  public void close() throws Exception {
    for (PDDocument document : documents) {
      document.close();
    }
  }

  /** Checks the byte ranges and the CMS in Contents against the encoding and the signer. */
  static void checkSignature(byte[] pdf, PDSignature signature, SubFilter encoding,
      X509Certificate certificate) throws Exception {
    // The range is [start1, length1, start2, length2], and the gap from range[1] to range[2] must
    // be exactly the bracketed hex Contents; e.g. {0, 1000, 9000, 500} requires '<' at byte 1000
    // and '>' at byte 8999.
    int[] range = signature.getByteRange();
    assertEquals(0, range[0]);
    assertEquals('<', pdf[range[1]]);
    assertEquals('>', pdf[range[2] - 1]);
    assertEquals("Adobe.PPKLite", signature.getFilter());
    assertEquals(TestSupport.NAMES[encoding.ordinal()], signature.getSubFilter());
    // Joins the two signed ranges: the first starts at 0, so copyOf keeps its range[1] bytes and
    // sizes the buffer for both; e.g. {0, 1000, 9000, 500} gives 1500 bytes, 0..999 then
    // 9000..9499.
    byte[] signed = Arrays.copyOf(pdf, range[1] + range[3]);
    System.arraycopy(pdf, range[2], signed, range[1], range[3]);
    // Takes the hex digits without the two brackets; readObject reads only the first DER object,
    // so any padding after it in the reserved space is not parsed.
    byte[] contents = Hex.decode(new String(pdf, range[1] + 1, range[2] - range[1] - 2, "ISO-8859-1"));
    ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
    ASN1OctetString encapsulated = (ASN1OctetString) SignedData.getInstance(info.getContent())
        .getEncapContentInfo().getContent();
    CMSSignedData cms;
    // The sha1 encoding carries the SHA-1 of the signed bytes as encapsulated content and is
    // verified over that content; the detached encodings carry none, so the signed bytes are
    // supplied as external content.
    if (encoding == SubFilter.ADOBE_PKCS7_SHA1) {
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signed), encapsulated.getOctets());
      cms = new CMSSignedData(info);
    } else {
      assertNull(encapsulated);
      cms = new CMSSignedData(new CMSProcessableByteArray(signed), info);
    }
    // Only the first signer is checked, against the given certificate's public key.
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    // Null when the signer info has no signed attributes or lacks the signing-certificate-v2
    // attribute.
    Attribute signingCertificate = signer.getSignedAttributes() == null ? null
        : signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
    // Only CAdES output must carry the attribute, and its first certificate hash must equal the
    // SHA-256 of the encoded signer certificate.
    if (encoding == SubFilter.ETSI_CADES_DETACHED) {
      assertNotNull(signingCertificate);
      assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
          SigningCertificateV2.getInstance(signingCertificate.getAttrValues().getObjectAt(0)).getCerts()[0]
              .getCertHash());
    }
  }

  @Test
  public void signsWithEachEncodingInBothFormsOnBothBackEnds() throws Exception {
    // This makes back end 0 the iText instance in every loop over TestSupport.backEnd here.
    assertTrue(PdfSignatureEngine.getInstance() instanceof PdfSignatureInstanceItext);
    Signer signer = TestSupport.rsa();
    byte[] pdf = bytes(TestSupport.pdf(folder));
    // Two back ends times three encodings times two input forms gives twelve signings of the same
    // input.
    for (int b = 0; b < 2; b++) {
      for (SubFilter encoding : TestSupport.ENCODINGS) {
        for (boolean stream : new boolean[] { false, true }) {
          String what = b + " " + encoding + " " + stream;
          byte[] signed = sign(TestSupport.backEnd(b), pdf, stream, signer, TestSupport.parameters(encoding), PdfSignatureInstance::sign);
          List<PDSignature> signatures = signatures(signed);
          assertEquals(what, 1, signatures.size());
          PDSignature signature = signatures.get(0);
          // The second range ending at the file's end means the signature covers everything
          // written, with nothing appended after it.
          assertEquals(what, signed.length, signature.getByteRange()[2] + signature.getByteRange()[3]);
          assertEquals(what, "Approved", signature.getReason());
          assertEquals(what, "Graz", signature.getLocation());
          assertEquals(what, "signer@example.org", signature.getContactInfo());
          assertNotNull(what, signature.getSignDate());
          // No Reference entry marks an approval signature rather than a DocMDP certification.
          assertNull(what, signature.getDictionary().getDictionaryObject("Reference"));
          checkSignature(signed, signature, encoding, signer.certificate);
        }
      }
    }
  }

  @Test
  public void largeRsaAndEcKeysFitTheReservedSpace() throws Exception {
    byte[] pdf = bytes(TestSupport.pdf(folder));
    // Each signer gets its own freshly generated CA and key pair; the parameters set only the
    // encoding, so no reason, location or contact is written.
    for (Signer signer : new Signer[] { TestSupport.signer("RSA", 4096), TestSupport.signer("EC", 256),
        TestSupport.signer("EC", 521) }) {
      for (int b = 0; b < 2; b++) {
        for (SubFilter encoding : TestSupport.ENCODINGS) {
          PdfSignatureParameters parameters = new PdfSignatureParameters();
          parameters.setSignatureEncoding(encoding);
          byte[] signed = sign(TestSupport.backEnd(b), pdf, false, signer, parameters, PdfSignatureInstance::sign);
          checkSignature(signed, signatures(signed).get(0), encoding, signer.certificate);
        }
      }
    }
  }

  @Test
  public void signingASignedPdfAppendsAndKeepsTheFirstSignatureValid() throws Exception {
    Signer signer = TestSupport.rsa();
    byte[] pdf = bytes(TestSupport.pdf(folder));
    // All four pairs of first and second back end; the first signs by path with CAdES, the second
    // by stream with the sha1 encoding.
    for (int first = 0; first < 2; first++) {
      for (int second = 0; second < 2; second++) {
        byte[] once = sign(TestSupport.backEnd(first), pdf, false, signer, TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED),
            PdfSignatureInstance::sign);
        byte[] twice = sign(TestSupport.backEnd(second), once, true, signer, TestSupport.parameters(SubFilter.ADOBE_PKCS7_SHA1),
            PdfSignatureInstance::sign);
        String what = first + " then " + second;
        assertTrue(what, twice.length > once.length);
        // The first output must be an unchanged prefix of the second, so the second signature was
        // appended as a new revision.
        for (int i = 0; i < once.length; i++) {
          assertEquals(what, once[i], twice[i]);
        }
        List<PDSignature> signatures = signatures(twice);
        assertEquals(what, 2, signatures.size());
        PDSignature earlier = signatures.get(0);
        // The earlier signature's ranges end where the first output ended, so it covers only the
        // first revision and must still verify.
        assertEquals(what, once.length, earlier.getByteRange()[2] + earlier.getByteRange()[3]);
        checkSignature(twice, earlier, SubFilter.ETSI_CADES_DETACHED, signer.certificate);
        checkSignature(twice, signatures.get(1), SubFilter.ADOBE_PKCS7_SHA1, signer.certificate);
      }
    }
  }

  /** Checks the DocMDP reference with P, the catalog's Perms and the Legal dictionary (or its absence). */
  void checkCertification(byte[] pdf, int p, boolean legal) throws Exception {
    PDDocument document = load(pdf);
    // Each file checked here carries a single signature, so the first listed one is the
    // certification.
    PDSignature signature = document.getSignatureDictionaries().get(0);
    checkSignature(pdf, signature, SubFilter.ETSI_CADES_DETACHED, TestSupport.rsa().certificate);
    // The first Reference entry is the DocMDP reference dictionary; a file without the array fails
    // here with an exception rather than an assertion.
    COSDictionary reference = (COSDictionary) ((COSArray) signature.getDictionary()
        .getDictionaryObject("Reference")).getObject(0);
    assertEquals("DocMDP", reference.getNameAsString("TransformMethod"));
    assertEquals(p, ((COSDictionary) reference.getDictionaryObject("TransformParams")).getInt("P"));
    COSDictionary catalog = document.getDocumentCatalog().getCOSDictionary();
    COSDictionary perms = (COSDictionary) catalog.getDictionaryObject("Perms");
    // PDFBox resolves the catalog's Perms DocMDP entry to the same object as the signature
    // dictionary, so assertSame proves both point to one dictionary.
    assertSame(signature.getDictionary(), perms.getDictionaryObject("DocMDP"));
    COSDictionary legalDictionary = (COSDictionary) catalog.getDictionaryObject("Legal");
    if (!legal) {
      assertNull(legalDictionary);
      return;
    }
    // These values match the entries set on the attestation in
    // certifiesWithEachPermissionAndLegalAttestation.
    assertEquals(2, legalDictionary.getInt("JavaScriptActions"));
    assertEquals(1, legalDictionary.getInt("TrueTypeFonts"));
    assertEquals("No scripts run.", legalDictionary.getString("Attestation"));
    assertTrue(legalDictionary.getBoolean("OptionalContent", false));
  }

  @Test
  public void certifiesWithEachPermissionAndLegalAttestation() throws Exception {
    Signer signer = TestSupport.rsa();
    byte[] pdf = bytes(TestSupport.pdf(folder));
    PdfSignatureParameters parameters = TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED);
    final LegalContentAttestation legal = new LegalContentAttestation();
    legal.addEntry(ContentType.JavaScriptActions, 2);
    legal.addEntry(ContentType.TrueTypeFonts, 1);
    legal.setAttestationString("No scripts run.");
    legal.setOptionalContentFlag(true);
    for (int b = 0; b < 2; b++) {
      // The expected P is ordinal + 1, so the first ModificationPermission constant must give P 1;
      // only PDFBox (b == 1) reads its input as a stream here.
      for (final ModificationPermission permission : ModificationPermission.values()) {
        checkCertification(sign(TestSupport.backEnd(b), pdf, b == 1, signer, parameters, i -> i.certify(permission, legal)),
            permission.ordinal() + 1, true);
      }
      // certify() with no arguments must give P 2 and write no Legal dictionary.
      checkCertification(sign(TestSupport.backEnd(b), pdf, false, signer, parameters, PdfSignatureInstance::certify), 2, false);
      checkCertification(sign(TestSupport.backEnd(b), pdf, false, signer, parameters,
          i -> i.certify(ModificationPermission.NoModifications)), 1, false);
      // An attestation with no entries must also leave the catalog without a Legal dictionary.
      checkCertification(sign(TestSupport.backEnd(b), pdf, false, signer, parameters,
          i -> i.certify(ModificationPermission.AnnotationsSignaturesFormsTemplates, new LegalContentAttestation())),
          3, false);
    }
  }

  /** A two page PDF. */
  byte[] twoPages() throws Exception {
    // Opened directly rather than through load, so it is closed in the finally block once the
    // extra blank page is saved to bytes.
    PDDocument document = PDDocument.load(TestSupport.pdf(folder));
    try {
      document.addPage(new PDPage());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.save(out);
      return out.toByteArray();
    } finally {
      document.close();
    }
  }

  /** Checks the signature field's name, page and rectangle and its signature. */
  void checkVisible(byte[] pdf, String name, int page, float llx, float lly, float urx, float ury)
      throws Exception {
    PdfReader reader = new PdfReader(pdf);
    try {
      // With no name given, the first listed signature field is used, so the next assertion then
      // checks only page, rectangle and appearance.
      if (name == null) {
        name = reader.getAcroFields().getSignatureNames().get(0);
      }
      assertEquals(name, reader.getAcroFields().getSignatureNames().get(0));
      FieldPosition position = reader.getAcroFields().getFieldPositions(name).get(0);
      assertEquals(page, position.page);
      Rectangle rectangle = position.position;
      // Compared with a tolerance of 0.01 because the field rectangle is stored as floats.
      assertArrayEquals(new float[] { llx, lly, urx, ury }, new float[] { rectangle.getLeft(),
          rectangle.getBottom(), rectangle.getRight(), rectangle.getTop() }, 0.01f);
      // The widget must carry an appearance (AP) dictionary, which a visible signature needs.
      assertNotNull(reader.getAcroFields().getFieldItem(name).getWidget(0).get(com.itextpdf.text.pdf.PdfName.AP));
    } finally {
      reader.close();
    }
    // The CMS is checked with PDFBox after the iText reader is closed.
    checkSignature(pdf, signatures(pdf).get(0), SubFilter.ETSI_CADES_DETACHED, TestSupport.rsa().certificate);
  }

  @Test
  public void itextPlacesAVisibleSignature() throws Exception {
    // The four numbers come back unchanged as left, bottom, right and top on page 2, so they give
    // the lower-left and upper-right corners.
    byte[] signed = sign(PdfSignatureEngine.getInstance(), twoPages(), false, TestSupport.rsa(),
        TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED), i -> {
          ((PdfSignatureInstanceItext) i).getSignatureAppearanceSetter().setVisibleSignature(100, 120, 300, 170, 2,
              "Visible");
          i.sign();
        });
    checkVisible(signed, "Visible", 2, 100, 120, 300, 170);
  }

  @Test
  public void pdfboxPlacesAVisibleSignature() throws Exception {
    final byte[] pdf = twoPages();
    // A 40 by 20 black JPEG serves as the signature image.
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", image);
    PDVisibleSignDesigner designer = new PDVisibleSignDesigner(new ByteArrayInputStream(pdf),
        new ByteArrayInputStream(image.toByteArray()), 2).xAxis(100).yAxis(200).width(150).height(50)
        .signatureFieldName("Visible");
    final PDVisibleSigProperties properties = new PDVisibleSigProperties().signerName("Test Signer")
        .signerLocation("Graz").signatureReason("Approved").page(2).visualSignEnabled(true)
        .setPdVisibleSignature(designer);
    // Built before signing so the instance receives finished properties.
    properties.buildSignature();
    byte[] signed = sign(new PdfSignatureInstancePdfbox(), pdf, true, TestSupport.rsa(),
        TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED), i -> {
          ((PdfSignatureInstancePdfbox) i).setPDVisibleSigProperties(properties);
          i.sign();
        });
    // x and width are used as given (100 to 100 + 150 = 250), while y and height are subtracted
    // from 792: bottom 792 - (200 + 50) = 542, top 792 - 200 = 592.
    checkVisible(signed, null, 2, 100, 792 - 250, 250, 792 - 200);
  }
}
