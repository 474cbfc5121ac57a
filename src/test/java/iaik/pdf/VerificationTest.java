/*
 * Signs generated PDFs on one back end and reads them with both, through initVerify in path or
 * stream form, checking what getSignatures and getCertificationSignature report. sign writes a
 * fresh temp file per call, certifying when a permission is given and approving otherwise; open
 * returns an instance ready for verification. The tests cover reported signature details, failure
 * of verifySignatureValue on a tampered copy, file order of mixed revisions ending with an
 * archival timestamp, DocMDP permissions and attestations read back, and rejection of two DocMDP
 * signatures.
 */
package iaik.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.cms.CMSSignatureException;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.LegalContentAttestation.ContentType;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LocalTimestampAuthority;

/** Listing and verifying signatures (initVerify, getSignatures, getCertificationSignature) on both back ends. */
public class VerificationTest {


  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Always signs with the cached RSA signer; legal is only used when certifying.
   */
  File sign(int backEnd, File in, SubFilter encoding, ModificationPermission permission,
      LegalContentAttestation legal) throws Exception {
    File out = folder.newFile();
    TestSupport.Signer signer = TestSupport.rsa();
    PdfSignatureInstance instance = TestSupport.backEnd(backEnd);
    instance.initSign(in.getPath(), null, out.getPath(), signer.key, signer.chain(), TestSupport.parameters(encoding));
    if (permission == null) {
      instance.sign();
    } else {
      instance.certify(permission, legal);
    }
    return out;
  }

  static PdfSignatureInstance open(int backEnd, File file, boolean stream) throws Exception {
    PdfSignatureInstance instance = TestSupport.backEnd(backEnd);
    // The stream is closed as soon as initVerify returns, so the instance must not read it
    // afterwards.
    if (stream) {
      InputStream in = new FileInputStream(file);
      instance.initVerify(in, null);
      in.close();
    } else {
      instance.initVerify(file.getPath(), null);
    }
    return instance;
  }

  // The file with one byte of the first signed range (in the header comment) changed.
  static void assertRecent(Calendar time) {
    // Within two minutes (120,000 ms) of now.
    assertTrue(Math.abs(time.getTimeInMillis() - System.currentTimeMillis()) < 120000);
  }

  @Test
  public void listsAndVerifiesSignature() throws Exception {
    TestSupport.Signer signer = TestSupport.rsa();
    for (int b = 0; b < 2; b++) {
      File signed = sign(b, TestSupport.pdf(folder), SubFilter.ETSI_CADES_DETACHED, null, null);
      for (boolean stream : new boolean[] { false, true }) {
        // Each back end reads its own output in both forms.
        PdfSignatureDetails[] signatures = open(b, signed, stream).getSignatures();
        assertEquals(1, signatures.length);
        assertFalse(signatures[0] instanceof CertificationSignature);
        ApprovalSignature signature = (ApprovalSignature) signatures[0];
        assertEquals("Signature1", signature.getName());
        assertEquals("ETSI.CAdES.detached", signature.getSubfilter());
        assertEquals(signer.certificate, signature.verifySignatureValue());
        assertEquals(signer.certificate, signature.getSignerCertificate());
        assertEquals(signer.certificate, signature.getCMSSignature().getSignerCertificate(0));
        assertArrayEquals(signer.chain(), signature.getCertificateChain(null));
        assertRecent(signature.getSignatureDictionaryDate());
        assertEquals(signature.getSignatureDictionaryDate().getTimeInMillis(),
            signature.getSigningTime().getTimeInMillis());
        CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(
            new ASN1InputStream(signature.getEncodedCmsSignature()).readObject()));
        // The CMS signer identifier must match the signer certificate.
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().getSID().match(
            new X509CertificateHolder(signer.certificate.getEncoded())));
        // The only signature covers the whole file, so it is not modified and its revision is the
        // entire file.
        assertFalse(signature.isModified());
        ByteArrayOutputStream revision = new ByteArrayOutputStream();
        signature.getRevision(revision);
        byte[] file = Files.readAllBytes(signed.toPath());
        assertArrayEquals(file, revision.toByteArray());
        revision.reset();
        // The offset skips the first 3000 bytes; e.g. a 20000-byte file gives bytes 3000 to 19999,
        // 17000 bytes.
        signature.getRevision(revision, 3000);
        assertArrayEquals(Arrays.copyOfRange(file, 3000, file.length), revision.toByteArray());
      }
    }
  }

  @Test
  public void verifiesEachEncodingOnBothBackEndsAndRejectsChangedRange() throws Exception {
    TestSupport.Signer signer = TestSupport.rsa();
    for (int b = 0; b < 2; b++) {
      for (int e = 0; e < TestSupport.ENCODINGS.length; e++) {
        // Every encoding signed by each back end and read by each, so twelve combinations, each
        // with its own tampered copy.
        File signed = sign(b, TestSupport.pdf(folder), TestSupport.ENCODINGS[e], null, null);
        File changed = TestSupport.tamper(folder, signed);
        for (int v = 0; v < 2; v++) {
          String what = "signed by " + b + ", read by " + v + ", " + TestSupport.NAMES[e];
          ApprovalSignature signature = (ApprovalSignature) open(v, signed, false).getSignatures()[0];
          assertEquals(what, TestSupport.NAMES[e], signature.getSubfilter());
          assertEquals(what, signer.certificate, signature.verifySignatureValue());
          // Only CMSSignatureException counts as rejection; any other exception propagates and
          // fails the test.
          try {
            ((ApprovalSignature) open(v, changed, false).getSignatures()[0]).verifySignatureValue();
            fail("changed range verified: " + what);
          } catch (CMSSignatureException expected) {
          }
        }
      }
    }
  }

  @Test
  public void listsRevisionsInFileOrder() throws Exception {
    // Three revisions: an iText certification, then a PDFBox approval with the sha1 encoding, then
    // an archival timestamp added through an iText instance.
    File certified = sign(0, TestSupport.pdf(folder), SubFilter.ADOBE_PKCS7_DETACHED,
        ModificationPermission.AnnotationsSignaturesFormsTemplates, null);
    File approved = sign(1, certified, SubFilter.ADOBE_PKCS7_SHA1, null, null);
    File stamped = folder.newFile();
    LocalTimestampAuthority authority = new LocalTimestampAuthority(null, null);
    try {
      open(0, approved, false).addArchivalTimestamp(authority.getUrl(), null, null, new PadesLTVParameters(),
          stamped.getPath());
    } finally {
      // Stopped in finally so a failed timestamp does not leave the authority running.
      authority.stop();
    }
    for (int v = 0; v < 2; v++) {
      // PDFBox reads the stamped file as a stream, iText by path.
      PdfSignatureDetails[] signatures = open(v, stamped, v == 1).getSignatures();
      assertEquals(3, signatures.length);
      assertTrue(signatures[0] instanceof CertificationSignature);
      assertFalse(signatures[1] instanceof CertificationSignature);
      assertTrue(signatures[1] instanceof ApprovalSignature);
      assertTrue(signatures[2] instanceof DocumentTimestamp);
      assertEquals("adbe.pkcs7.sha1", signatures[1].getSubfilter());
      // The first two signatures have later revisions after them, so both are modified; the
      // timestamp covers the whole file.
      assertTrue(signatures[0].isModified());
      assertTrue(signatures[1].isModified());
      assertFalse(signatures[2].isModified());
      File[] expected = { certified, approved, stamped };
      // Each extracted revision must equal the file as it was right after that step.
      for (int i = 0; i < 3; i++) {
        File revision = folder.newFile();
        signatures[i].getRevision(revision.getPath());
        assertArrayEquals("revision " + i, Files.readAllBytes(expected[i].toPath()), Files.readAllBytes(revision.toPath()));
      }
      // Both signatures must still verify although later revisions were appended.
      assertEquals(TestSupport.rsa().certificate, ((ApprovalSignature) signatures[0]).verifySignatureValue());
      assertEquals(TestSupport.rsa().certificate, ((ApprovalSignature) signatures[1]).verifySignatureValue());
    }
  }

  @Test
  public void readsCertificationSignature() throws Exception {
    LegalContentAttestation legal = new LegalContentAttestation();
    legal.addEntry(ContentType.JavaScriptActions, 2);
    legal.setAttestationString("Scripts reviewed");
    legal.setOptionalContentFlag(true);
    ModificationPermission[] permissions = ModificationPermission.values();
    for (int b = 0; b < 2; b++) {
      File approved = sign(b, TestSupport.pdf(folder), SubFilter.ETSI_CADES_DETACHED, null, null);
      for (int v = 0; v < 2; v++) {
        // A file with only an approval signature has no certification signature.
        assertNull(open(v, approved, false).getCertificationSignature());
      }
      for (int p = 0; p < permissions.length; p++) {
        File certified = sign(b, TestSupport.pdf(folder), SubFilter.ETSI_CADES_DETACHED, permissions[p],
            p == 0 ? legal : null);
        for (int v = 0; v < 2; v++) {
          PdfSignatureInstance instance = open(v, certified, v == 1);
          // For the third permission, signatures are listed first, so lookup is tested both after
          // a listing and without one.
          if (p == 2) {
            instance.getSignatures();
          }
          CertificationSignature signature = instance.getCertificationSignature();
          assertEquals(permissions[p], signature.getModificationPermission());
          assertEquals(TestSupport.rsa().certificate, signature.verifySignatureValue());
          LegalContentAttestation read = signature.getLegalContentAttestation();
          if (p != 0) {
            assertNull(read);
            continue;
          }
          assertEquals("Scripts reviewed", read.getAttestationString());
          assertEquals(legal.getEntries(), read.getEntries());
          assertTrue(read.getOptionalContentFlag());
        }
      }
    }
  }

  @Test
  public void refusesTwoDocMdpSignatures() throws Exception {
    for (int b = 0; b < 2; b++) {
      File once = sign(b, TestSupport.pdf(folder), SubFilter.ETSI_CADES_DETACHED,
          ModificationPermission.AnnotationsSignaturesFormsTemplates, null);
      // The second certification is still written; the rejection is expected only when the file is
      // read.
      File twice = sign(b, once, SubFilter.ETSI_CADES_DETACHED, ModificationPermission.NoModifications, null);
      for (int v = 0; v < 2; v++) {
        // Each check opens a fresh instance, so the second call does not depend on state left by
        // the first.
        try {
          open(v, twice, false).getSignatures();
          fail("two DocMDP signatures listed by " + v);
        } catch (PdfSignatureException expected) {
        }
        try {
          open(v, twice, false).getCertificationSignature();
          fail("two DocMDP signatures accepted by " + v);
        } catch (PdfSignatureException expected) {
        }
      }
    }
  }
}
