/*
 * Builds signed PDFs, adds an archival document timestamp from a local timestamp authority
 * together with PAdES LTV validation data, and reads the result back. Each file is written with
 * back end 0 or 1 and read with both, so every writer/reader pair is checked. start() creates the
 * authority and three validation-data sets once for all tests. Each test then signs with signed(),
 * timestamps with timestamp() and compares what is read back through encodings(). encodings()
 * turns certificates, CRLs and OCSP responses into sets of short digest tags, so order and repeats
 * don't affect the comparisons.
 */
package iaik.pdf;

import static org.junit.Assert.*;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LocalTimestampAuthority;

/** Archival document timestamps with validation data (DSS) on both back ends. */
public class DocumentTimestampTest {

  /**
   * USER and PASSWORD are the credentials the local authority is started with, and each timestamp
   * request sends them again; SHA512 is passed as the digestOid argument of addArchivalTimestamp.
   */
  static final String USER = "tsa", PASSWORD = "secret", SHA512 = "2.16.840.1.101.3.4.2.3";
  /**
   * Two 40-hex-digit names used as VRI dictionary keys; no signature in the file is hashed to
   * produce them, so the tests only check that they round-trip.
   */
  static final String ID1 = "0A1B2C3D4E5F60718293A4B5C6D7E8F901234567", ID2 = "F1E2D3C4B5A6978879605A4B3C2D1E0F12345678";
  static LocalTimestampAuthority tsa;
  /**
   * Written once in start() and only read afterwards; global2 shares no object with global1, so a
   * second timestamp must make the store grow.
   */
  static CertificateValidationData global1, vri1, global2;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Numbers the output files; the folder rule gives each test its own directory, so names like
   * f0.pdf and f1.pdf don't collide.
   */
  private int files;

  @BeforeClass
  public static void start() throws Exception {
    // The authority keeps running for the whole class until stop(), and timestamp() sends its
    // requests to getUrl().
    tsa = new LocalTimestampAuthority(USER, PASSWORD);
    TestSupport.Signer s = TestSupport.rsa(), other = TestSupport.signer("RSA", 1024);
    // Certificates, CRLs and OCSP responses are re-parsed from their encodings into the IAIK types
    // that CertificateValidationData takes.
    X509Certificate signer = new X509Certificate(s.certificate.getEncoded());
    X509Certificate ca = new X509Certificate(s.caCertificate.getEncoded());
    X509CRL crl = new X509CRL(TestSupport.crl(s, BigInteger.valueOf(7)));
    OCSPResponse ocsp = new OCSPResponse(TestSupport.ocsp(s, s.certificate.getSerialNumber(), CertificateStatus.GOOD));
    // global1 holds signer, ca, crl and ocsp; vri1 repeats signer, crl and ocsp, so the DSS test
    // can check that a repeated object is stored once and shared.
    global1 = new CertificateValidationData(new X509Certificate[] { signer, ca }, new X509CRL[] { crl },
        new OCSPResponse[] { ocsp });
    // the VRI entry also holds a certificate that the global data lacks
    vri1 = new CertificateValidationData(new X509Certificate[] { signer, new X509Certificate(
        other.caCertificate.getEncoded()) }, new X509CRL[] { crl }, new OCSPResponse[] { ocsp });
    // Everything in global2 belongs to the second signer, so none of its tags match global1's.
    X509Certificate third = new X509Certificate(other.certificate.getEncoded());
    X509CRL crl2 = new X509CRL(TestSupport.crl(other, BigInteger.valueOf(9)));
    OCSPResponse ocsp2 = new OCSPResponse(TestSupport.ocsp(other, other.certificate.getSerialNumber(), CertificateStatus.GOOD));
    global2 = new CertificateValidationData(new X509Certificate[] { third }, new X509CRL[] { crl2 },
        new OCSPResponse[] { ocsp2 });
  }

  @AfterClass
  public static void stop() {
    tsa.stop();
  }

  /**
   * Each call builds new parameters, so a test that changes them can't affect another test.
   */
  static PadesLTVParameters ltv1() {
    return ltv(global1, ID1, vri1);
  }

  static PadesLTVParameters ltv(CertificateValidationData global, String id, CertificateValidationData vri) {
    PadesLTVParameters ltv = new PadesLTVParameters();
    ltv.setGlobalValidationData(global);
    ltv.addValidationData(id, vri);
    return ltv;
  }

  /**
   * The counter is incremented after use: the first call gives f0.pdf and the second gives f1.pdf.
   */
  File file() {
    return new File(folder.getRoot(), "f" + files++ + ".pdf");
  }

  /**
   * The output holds one PKCS#7 detached approval signature, which later reads expect at index 0
   * of getSignatures().
   */
  File signed(int backEnd) throws Exception {
    File out = file();
    PdfSignatureInstance instance = TestSupport.backEnd(backEnd);
    TestSupport.Signer s = TestSupport.rsa();
    instance.initSign(TestSupport.pdf(folder).getPath(), null, out.getPath(), s.key, s.chain(),
        TestSupport.parameters(SubFilter.ADOBE_PKCS7_DETACHED));
    instance.sign();
    return out;
  }

  /**
   * initVerify must come first, since misuseIsRefused shows that addArchivalTimestamp without it
   * is refused; a null digestOid leaves the digest choice to the back end, and the timestamp is
   * written as a new revision into out.
   */
  File timestamp(int backEnd, File in, PadesLTVParameters ltv, String digestOid) throws Exception {
    File out = file();
    PdfSignatureInstance instance = TestSupport.backEnd(backEnd);
    instance.initVerify(in.getPath(), null);
    instance.addArchivalTimestamp(tsa.getUrl(), USER, PASSWORD, ltv, out.getPath(), digestOid);
    instance.closeDocument();
    return out;
  }

  static PdfSignatureDetails[] signatures(int backEnd, File file) throws Exception {
    PdfSignatureInstance instance = TestSupport.backEnd(backEnd);
    instance.initVerify(file.getPath(), null);
    return instance.getSignatures();
  }

  /**
   * Tags each object as its kind plus the first 8 hex digits of its SHA-1 digest; for example, a
   * CRL whose digest starts ab12cd34 becomes "crl ab12cd34". A null array counts as empty, and the
   * set merges duplicates, so encodings(global1, global2) is the union of both.
   */
  static Set<String> encodings(CertificateValidationData... data) throws Exception {
    Set<String> set = new HashSet<String>();
    for (CertificateValidationData d : data) {
      for (X509Certificate c : d.getCertificates() == null ? new X509Certificate[0] : d.getCertificates()) {
        set.add("cert " + hash(c.getEncoded()));
      }
      for (X509CRL c : d.getCrls() == null ? new X509CRL[0] : d.getCrls()) {
        set.add("crl " + hash(c.getEncoded()));
      }
      for (OCSPResponse o : d.getOcspResponses() == null ? new OCSPResponse[0] : d.getOcspResponses()) {
        set.add("ocsp " + hash(o.getEncoded()));
      }
    }
    return set;
  }

  static String hash(byte[] encoded) throws Exception {
    return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(encoded)).substring(0, 8);
  }

  /**
   * The global data must match exactly, and the VRI map must have the same keys with the same tag
   * sets; an extra or missing key fails the map equality.
   */
  static void assertLtv(PadesLTVParameters read, Set<String> global, Map<String, Set<String>> vri) throws Exception {
    assertEquals(global, encodings(read.getGlobalValidationData()));
    Map<String, Set<String>> readVri = new HashMap<String, Set<String>>();
    // Each entry is cast to a String key and a CertificateValidationData value before its tags are
    // taken.
    for (Object e : read.getValidationData().entrySet()) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
      readVri.put((String) entry.getKey(), encodings((CertificateValidationData) entry.getValue()));
    }
    assertEquals(vri, readVri);
  }

  /**
   * Arguments come in id/data pairs, so vri(ID1, vri1, ID2, global2) gives two keys; an odd count
   * throws ArrayIndexOutOfBoundsException.
   */
  static Map<String, Set<String>> vri(Object... idAndData) throws Exception {
    Map<String, Set<String>> map = new HashMap<String, Set<String>>();
    for (int i = 0; i < idAndData.length; i += 2) {
      map.put((String) idAndData[i], encodings((CertificateValidationData) idAndData[i + 1]));
    }
    return map;
  }

  @Test
  public void archivalTimestampIsWrittenAndVerifies() throws Exception {
    // w picks the back end that writes and r the one that reads, which covers all four
    // combinations.
    for (int w = 0; w < 2; w++) {
      File out = timestamp(w, signed(w), ltv1(), null);
      for (int r = 0; r < 2; r++) {
        PdfSignatureDetails[] signatures = signatures(r, out);
        assertEquals(2, signatures.length);
        ((ApprovalSignature) signatures[0]).verifySignatureValue();
        DocumentTimestamp timestamp = (DocumentTimestamp) signatures[1];
        assertEquals("ETSI.RFC3161", timestamp.getSubfilter());
        timestamp.verifyDocumentTimestamp();
        // The timestamp must verify against the authority's own certificate, and verifying against
        // the signer's CA must throw TspVerificationException.
        timestamp.verifyDocumentTimestamp(new X509Certificate(tsa.getCertificate().getEncoded()));
        try {
          timestamp.verifyDocumentTimestamp(new X509Certificate(TestSupport.rsa().caCertificate.getEncoded()));
          fail("verified with a foreign certificate");
        } catch (TspVerificationException expected) {
        }
        Date genTime = timestamp.getDocumentTimeStamp().getTSTInfo().getGenTime();
        // The signing time of a document timestamp is expected to be the genTime in the token, and
        // to lie within 120000 ms (two minutes) of now.
        assertEquals(genTime, timestamp.getSigningTime().getTime());
        assertTrue(Math.abs(genTime.getTime() - System.currentTimeMillis()) < 120000);
        assertLtv(timestamp.getLTVParams(), encodings(global1), vri(ID1, vri1));
      }
    }
  }

  @Test
  public void documentSecurityStoreLandsInTheWrittenRevision() throws Exception {
    for (int w = 0; w < 2; w++) {
      File out = timestamp(w, signed(w), ltv1(), null);
      for (int r = 0; r < 2; r++) {
        PdfSignatureInstance instance = TestSupport.backEnd(r);
        instance.initVerify(out.getPath(), null);
        assertLtv(instance.getDocumentSecurityStore(), encodings(global1), vri(ID1, vri1));
      }
      // The catalog's DSS dictionary is inspected directly with PdfReader, apart from either back
      // end.
      PdfReader reader = new PdfReader(out.getPath());
      PdfDictionary dss = reader.getCatalog().getAsDict(PdfName.DSS);
      assertNotNull(dss);
      PdfArray certs = dss.getAsArray(new PdfName("Certs"));
      PdfArray vriCert = dss.getAsDict(PdfName.VRI).getAsDict(new PdfName(ID1)).getAsArray(new PdfName("Cert"));
      // Certs holds only global1's two certificates; the second signer's CA certificate, which
      // only vri1 has, is not copied into it.
      assertEquals(2, certs.size());
      // The test takes the first reference in the VRI Cert array and expects exactly one Certs
      // entry with the same object number, which shows that a single stream is referenced from
      // both places.
      PdfIndirectReference shared = (PdfIndirectReference) vriCert.getPdfObject(0);
      int found = 0;
      for (int i = 0; i < certs.size(); i++) {
        found += ((PdfIndirectReference) certs.getPdfObject(i)).getNumber() == shared.getNumber() ? 1 : 0;
      }
      assertEquals("VRI and Certs share the stream", 1, found);
      reader.close();
    }
  }

  @Test
  public void secondTimestampKeepsAndAddsToTheDss() throws Exception {
    for (int w = 0; w < 2; w++) {
      File once = timestamp(w, signed(w), ltv1(), null);
      // The second timestamp uses global2 both as its global data and as the VRI entry for ID2.
      File twice = timestamp(w, once, ltv(global2, ID2, global2), null);
      for (int r = 0; r < 2; r++) {
        PdfSignatureDetails[] signatures = signatures(r, twice);
        assertEquals(3, signatures.length);
        ((ApprovalSignature) signatures[0]).verifySignatureValue();
        DocumentTimestamp first = (DocumentTimestamp) signatures[1], second = (DocumentTimestamp) signatures[2];
        first.verifyDocumentTimestamp();
        second.verifyDocumentTimestamp();
        // The first timestamp still reports only its own revision's data, while the second reports
        // the union of both globals and both VRI keys.
        assertLtv(first.getLTVParams(), encodings(global1), vri(ID1, vri1));
        Set<String> all = encodings(global1, global2);
        assertLtv(second.getLTVParams(), all, vri(ID1, vri1, ID2, global2));
        PdfSignatureInstance instance = TestSupport.backEnd(r);
        instance.initVerify(twice.getPath(), null);
        // The document-level store read by the back end must equal what the latest timestamp
        // reports.
        assertLtv(instance.getDocumentSecurityStore(), all, vri(ID1, vri1, ID2, global2));
      }
    }
  }

  @Test
  public void otherDigestAlgorithmVerifies() throws Exception {
    for (int w = 0; w < 2; w++) {
      // Empty LTV parameters isolate the digest check: SHA512 must appear as the hash algorithm of
      // the token's message imprint.
      File out = timestamp(w, signed(w), new PadesLTVParameters(), SHA512);
      for (int r = 0; r < 2; r++) {
        DocumentTimestamp timestamp = (DocumentTimestamp) signatures(r, out)[1];
        assertEquals(SHA512, timestamp.getDocumentTimeStamp().getTSTInfo().getMessageImprint().getHashAlgorithm()
            .getAlgorithm());
        timestamp.verifyDocumentTimestamp();
      }
    }
  }

  @Test
  public void visibleDocumentTimestampWithItext() throws Exception {
    File out = file();
    PdfSignatureInstanceItext instance = new PdfSignatureInstanceItext();
    instance.initVerify(signed(0).getPath(), null);
    // The appearance setter is obtained after initVerify and for the same output path that
    // addArchivalTimestamp writes. The rectangle runs from x 100 to x 300 on page 1, which gives
    // the width 300 − 100 = 200 checked below.
    instance.getDocumentTimestampSignatureAppearanceSetter(out.getPath()).setVisibleSignature(100, 100, 300, 150, 1,
        "Timestamp1");
    instance.addArchivalTimestamp(tsa.getUrl(), USER, PASSWORD, ltv1(), out.getPath());
    PdfSignatureDetails[] signatures = signatures(0, out);
    assertEquals("Timestamp1", signatures[1].getName());
    ((DocumentTimestamp) signatures[1]).verifyDocumentTimestamp();
    PdfReader reader = new PdfReader(out.getPath());
    assertEquals(200f, reader.getAcroFields().getFieldPositions("Timestamp1").get(0).position.getWidth(), 0.01f);
    reader.close();
    PdfSignatureInstance check = TestSupport.backEnd(0);
    check.initVerify(out.getPath(), null);
    assertLtv(check.getDocumentSecurityStore(), encodings(global1), vri(ID1, vri1));
  }

  @Test
  public void changedTimestampedRangesFailVerification() throws Exception {
    for (int w = 0; w < 2; w++) {
      // Verifying the timestamp on the altered copy must throw TspVerificationException for both
      // readers.
      File changed = TestSupport.tamper(folder, timestamp(w, signed(w), ltv1(), null));
      for (int r = 0; r < 2; r++) {
        try {
          ((DocumentTimestamp) signatures(r, changed)[1]).verifyDocumentTimestamp();
          fail("changed document verified");
        } catch (TspVerificationException expected) {
        }
      }
    }
  }

  @Test
  public void refusedOrUnreachableAuthorityGivesNoTimestamp() throws Exception {
    // The second authority is created and then stopped at once, so a request to its URL cannot be
    // answered.
    LocalTimestampAuthority gone = new LocalTimestampAuthority(null, null);
    gone.stop();
    String sha512t256 = "2.16.840.1.101.3.4.2.6";
    // Each row holds a user, a password and a digest OID; the loop also runs one more time, with c
    // equal to refused.length, against the stopped authority.
    String[][] refused = { { USER, "wrong", null }, { null, null, null }, { USER, PASSWORD, sha512t256 } };
    for (int w = 0; w < 2; w++) {
      File in = signed(w);
      for (int c = 0; c <= refused.length; c++) {
        File out = file();
        PdfSignatureInstance instance = TestSupport.backEnd(w);
        instance.initVerify(in.getPath(), null);
        try {
          if (c < refused.length) {
            instance.addArchivalTimestamp(tsa.getUrl(), refused[c][0], refused[c][1], ltv1(),
                out.getPath(), refused[c][2]);
          } else {
            instance.addArchivalTimestamp(gone.getUrl(), null, null, ltv1(), out.getPath());
          }
          fail("timestamped without the authority");
        } catch (Exception expected) {
          // Only the unreachable case may fail with an exception other than
          // TspVerificationException.
          assertTrue(expected.toString(), c == refused.length || expected instanceof TspVerificationException);
        }
        // Whether or not the output file was created, it must not contain a timestamp that
        // verifies.
        assertNoValidTimestamp(out);
      }
    }
  }

  /**
   * An output that can't be read passes; a DocumentTimestamp that is found must fail to verify.
   * fail() throws AssertionError, which is an Error, so catch (Exception) doesn't swallow it.
   */
  static void assertNoValidTimestamp(File out) {
    for (int r = 0; r < 2; r++) {
      PdfSignatureDetails[] signatures;
      try {
        signatures = signatures(r, out);
      } catch (Exception unreadable) {
        continue;
      }
      for (PdfSignatureDetails signature : signatures) {
        if (signature instanceof DocumentTimestamp) {
          try {
            ((DocumentTimestamp) signature).verifyDocumentTimestamp();
            fail("output passed off as timestamped");
          } catch (Exception expected) {
          }
        }
      }
    }
  }

  @Test
  public void misuseIsRefused() throws Exception {
    for (int w = 0; w < 2; w++) {
      File in = signed(w);
      byte[] original = Files.readAllBytes(in.toPath());
      File out = file();
      PadesLTVParameters ltv = ltv1();
      // The four misuses are: timestamping without initVerify, null LTV parameters, an output path
      // equal to the input, and reading the DSS without initVerify. Each runs on a fresh instance,
      // and closeDocument is still called afterwards.
      List<ThrowingCall> calls = Arrays.asList(
          i -> i.addArchivalTimestamp(tsa.getUrl(), USER, PASSWORD, ltv, out.getPath()),
          i -> {
            i.initVerify(in.getPath(), null);
            i.addArchivalTimestamp(tsa.getUrl(), USER, PASSWORD, null, out.getPath());
          },
          i -> {
            i.initVerify(in.getPath(), null);
            i.addArchivalTimestamp(tsa.getUrl(), USER, PASSWORD, ltv, in.getPath(), SHA512);
          },
          i -> i.getDocumentSecurityStore());
      for (ThrowingCall call : calls) {
        PdfSignatureInstance instance = TestSupport.backEnd(w);
        try {
          call.run(instance);
          fail("misuse accepted");
        } catch (PdfSignatureException expected) {
        }
        instance.closeDocument();
      }
      // None of the refused calls may create out or change the input bytes.
      assertFalse(out.exists());
      assertArrayEquals(original, Files.readAllBytes(in.toPath()));
    }
    try {
      // Asking for the appearance setter before initVerify must be refused.
      new PdfSignatureInstanceItext().getDocumentTimestampSignatureAppearanceSetter(file().getPath());
      fail("appearance without initVerify");
    } catch (PdfSignatureException expected) {
    }
    File in = signed(0);
    byte[] original = Files.readAllBytes(in.toPath());
    PdfSignatureInstanceItext instance = new PdfSignatureInstanceItext();
    instance.initVerify(in.getPath(), null);
    try {
      // An appearance setter that targets the file being verified must be refused, and that file
      // must stay byte-identical.
      instance.getDocumentTimestampSignatureAppearanceSetter(in.getPath());
      fail("appearance over the verified file");
    } catch (PdfSignatureException expected) {
    }
    assertArrayEquals(original, Files.readAllBytes(in.toPath()));
  }

  /**
   * Lets the lambdas above call methods that throw checked exceptions.
   */
  interface ThrowingCall {
    void run(PdfSignatureInstance instance) throws Exception;
  }
}
