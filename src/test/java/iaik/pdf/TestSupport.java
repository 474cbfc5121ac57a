/*
 * Builds test fixtures at run time: a security provider registered once, RSA or EC signers with a
 * self-signed CA, a CRL and OCSP responses signed by that CA, a generated text PDF, signing
 * parameters and a tampered copy of a signed file. Certificate creation increments one shared
 * serial counter, so certificates made in one run get distinct serials. rsa() caches a single
 * 2048-bit signer, so tests comparing certificates across calls see the same one.
 */
package iaik.pdf;

import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.pdf.signature.Constants.SubFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.rules.TemporaryFolder;

import standin.IaikProvider;

/**
 * Keys, certificates and PDFs made at run time for the tests.
 */
public class TestSupport {

  static {
    // Runs on first use of the class, before any key is generated here; the provider is added only
    // when none is registered under the name IAIK yet.
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IaikProvider());
    }
  }

  /**
   * NAMES must line up with this array by index, as VerificationTest pairs ENCODINGS[e] with
   * NAMES[e], and with SubFilter ordinals, as checkSignature looks names up by ordinal.
   */
  static final SubFilter[] ENCODINGS = { SubFilter.ADOBE_PKCS7_DETACHED, SubFilter.ADOBE_PKCS7_SHA1,
      SubFilter.ETSI_CADES_DETACHED };
  static final String[] NAMES = { "adbe.pkcs7.detached", "adbe.pkcs7.sha1", "ETSI.CAdES.detached" };

  /** Back end 0 is the engine's choice (iText), 1 is PDFBox. */
  public static PdfSignatureInstance backEnd(int index) {
    // Index 0 uses whatever the engine returns, any other index builds a new PDFBox instance.
    return index == 0 ? PdfSignatureEngine.getInstance() : new PdfSignatureInstancePdfbox();
  }

  /**
   * Seeded with the current time and incremented for each certificate.
   */
  private static long serial = System.currentTimeMillis();

  /** A key pair, its certificate issued by a CA and the CA's certificate. */
  public static class Signer {
    public final PrivateKey key;
    public final X509Certificate certificate;
    public final X509Certificate caCertificate;
    public final PrivateKey caKey;

    Signer(PrivateKey key, X509Certificate certificate, X509Certificate caCertificate, PrivateKey caKey) {
      this.key = key;
      this.certificate = certificate;
      this.caCertificate = caCertificate;
      this.caKey = caKey;
    }

    /**
     * Signer certificate first, then its CA; a new array on each call.
     */
    public X509Certificate[] chain() {
      return new X509Certificate[] { certificate, caCertificate };
    }
  }

  private static Signer rsa2048;

  /** A 2048 bit RSA signer, made once. */
  public static synchronized Signer rsa() throws Exception {
    if (rsa2048 == null) {
      rsa2048 = signer("RSA", 2048);
    }
    return rsa2048;
  }

  /**
   * The CA is self-signed (same subject and issuer, signed with its own key), and the signer's
   * certificate is issued with the CA key; both key pairs use the same algorithm and size, for EC
   * the curve size in bits such as 256.
   */
  public static Signer signer(String algorithm, int size) throws Exception {
    KeyPair ca = keyPair(algorithm, size);
    X509Certificate caCertificate = certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate(), true);
    KeyPair signer = keyPair(algorithm, size);
    X509Certificate certificate = certificate("CN=Test Signer", signer.getPublic(), "CN=Test CA", ca.getPrivate(), false);
    return new Signer(signer.getPrivate(), certificate, caCertificate, ca.getPrivate());
  }

  private static KeyPair keyPair(String algorithm, int size) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
      boolean ca) throws Exception {
    long now = System.currentTimeMillis();
    // Valid from one hour before now (3,600,000 ms) to one day after (86,400,000 ms).
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), key);
    // Marked critical; the flag sets cA to true only for the CA certificate.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    // Chosen from the issuer's key: an RSA key gives SHA256withRSA, any other key SHA256withECDSA.
    String algorithm = "RSA".equals(issuerKey.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder(algorithm).build(issuerKey)));
  }

  /** A CRL of the signer's CA that lists the serial number as revoked. */
  public static byte[] crl(Signer ca, BigInteger revokedSerial) throws Exception {
    // Issued in the CA's subject name with the current time as this update; the entry records the
    // given serial as revoked for key compromise.
    X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca.caCertificate).getSubject(), new Date());
    builder.addCRLEntry(revokedSerial, new Date(), CRLReason.keyCompromise);
    // Signs with SHA256withRSA, so the CA key must be an RSA key.
    return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.caKey)).getEncoded();
  }

  /** An OCSP response of the signer's CA giving the status of the serial number. */
  public static byte[] ocsp(Signer ca, BigInteger serial, CertificateStatus status) throws Exception {
    JcaX509CertificateHolder caHolder = new JcaX509CertificateHolder(ca.caCertificate);
    BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
    // The certificate ID hashes the CA's name and key with SHA-1 and names the given serial.
    builder.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
        caHolder, serial), status);
    // A successful response signed by the CA key, carrying the CA certificate and the current time
    // as production time.
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
        new JcaContentSignerBuilder("SHA256withRSA").build(ca.caKey), new X509CertificateHolder[] { caHolder },
        new Date())).getEncoded();
  }

  /** A PDF of four pages of text, so that the signed ranges exceed 8 KB. */
  public static File pdf(TemporaryFolder folder) throws Exception {
    File file = folder.newFile();
    PDDocument document = new PDDocument();
    for (int p = 1; p <= 4; p++) {
      PDPage page = new PDPage();
      document.addPage(page);
      // The two false flags make the stream replace rather than append content and stay
      // uncompressed, so the text stays at full size.
      PDPageContentStream content = new PDPageContentStream(document, page, false, false);
      content.beginText();
      content.setFont(PDType1Font.HELVETICA, 12);
      content.moveTextPositionByAmount(72, 700);
      // Forty-five lines per page, 14 units apart from y 700, so the last line sits at 700 - 44 *
      // 14 = 84.
      for (int line = 1; line <= 45; line++) {
        content.drawString("A document to sign, page " + p + ", line " + line + ", with some more text.");
        content.moveTextPositionByAmount(0, -14);
      }
      content.endText();
      content.close();
    }
    FileOutputStream out = new FileOutputStream(file);
    try {
      document.save(out);
    } finally {
      out.close();
      document.close();
    }
    return file;
  }

  /**
   * The reason, location and contact set here are what SigningTest expects to read back.
   */
  public static PdfSignatureParameters parameters(SubFilter encoding) {
    PdfSignatureParameters parameters = new PdfSignatureParameters();
    parameters.setSignatureEncoding(encoding);
    parameters.setSignatureReason("Approved");
    parameters.setSignatureLocation("Graz");
    parameters.setSignatureContactInfo("signer@example.org");
    return parameters;
  }

  /** The file with the page width in the first revision, inside every signed range, changed. */
  public static File tamper(TemporaryFolder folder, File signed) throws IOException {
    byte[] bytes = java.nio.file.Files.readAllBytes(signed.toPath());
    // ISO-8859-1 maps each byte to one char, so the string index is the byte index; the first
    // "612" must exist, since index -1 would throw.
    int index = new String(bytes, "ISO-8859-1").indexOf("612");
    bytes[index] = '7';
    File changed = folder.newFile();
    java.nio.file.Files.write(changed.toPath(), bytes);
    return changed;
  }
}
