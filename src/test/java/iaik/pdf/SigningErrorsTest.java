/*
 * Checks that initSign, sign and certify refuse bad calls by throwing PdfSignatureException on
 * back ends 0 and 1, and that an initSign refused for equal paths leaves the input file unchanged.
 * It also shows that certify with a null permission is refused by the PDFBox instance but accepted
 * by back end 0, which then writes a plain signature.
 */
package iaik.pdf;

import static org.junit.Assert.*;

import iaik.pdf.TestSupport.Signer;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The refusals of initSign, sign and certify on both back ends. */
public class SigningErrorsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * AssertionError from fail() and any exception other than PdfSignatureException are not caught
   * here, so both make the test fail.
   */
  static void assertRefused(String what, SigningTest.Job job, PdfSignatureInstance instance) throws Exception {
    try {
      job.run(instance);
      fail(what);
    } catch (PdfSignatureException e) {
      // refused as expected
    }
  }

  @Test
  public void initSignRefusesEqualPathsAndMissingArguments() throws Exception {
    Signer s = TestSupport.rsa();
    File pdf = TestSupport.pdf(folder);
    byte[] original = Files.readAllBytes(pdf.toPath());
    String in = pdf.getPath();
    // newFile() creates a separate empty file, so out never equals in.
    String out = folder.newFile().getPath();
    for (int b = 0; b < 2; b++) {
      PdfSignatureInstance instance = TestSupport.backEnd(b);
      // One instance is reused for all four refusals in the loop.
      assertRefused(b + " same path",
          i -> i.initSign(in, null, in, s.key, s.chain(), TestSupport.parameters(SubFilter.ADOBE_PKCS7_DETACHED)), instance);
      assertArrayEquals(original, Files.readAllBytes(pdf.toPath()));
      // A missing key, chain or parameters object is each refused on its own, with the other
      // arguments present.
      assertRefused(b + " key", i -> i.initSign(in, null, out, null, s.chain(), new PdfSignatureParameters()), instance);
      assertRefused(b + " chain", i -> i.initSign(in, null, out, s.key, null, new PdfSignatureParameters()), instance);
      assertRefused(b + " parameters", i -> i.initSign(in, null, out, s.key, s.chain(), null), instance);
    }
  }

  @Test
  public void signingBeforeInitSignIsRefused() throws Exception {
    File pdf = TestSupport.pdf(folder);
    for (int b = 0; b < 2; b++) {
      // sign and certify on a new instance with no init call must be refused.
      assertRefused(b + " sign", PdfSignatureInstance::sign, TestSupport.backEnd(b));
      assertRefused(b + " certify", PdfSignatureInstance::certify, TestSupport.backEnd(b));
      PdfSignatureInstance verifying = TestSupport.backEnd(b);
      verifying.initVerify(pdf.getPath(), null);
      // An instance prepared by initVerify must still refuse sign.
      assertRefused(b + " sign after initVerify", PdfSignatureInstance::sign, verifying);
      verifying.closeDocument();
    }
  }

  @Test
  public void certifyWithoutPermissionIsRefusedByPdfboxAndSignsOnItext() throws Exception {
    Signer s = TestSupport.rsa();
    File pdf = TestSupport.pdf(folder);
    File out = folder.newFile();
    PdfSignatureInstance pdfbox = new PdfSignatureInstancePdfbox();
    pdfbox.initSign(pdf.getPath(), null, out.getPath(), s.key, s.chain(), TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED));
    // The PDFBox instance refuses a null permission even when an attestation is supplied.
    assertRefused("pdfbox certify(null)", i -> i.certify(null, new LegalContentAttestation()), pdfbox);
    pdfbox.closeDocument();

    PdfSignatureInstance itext = TestSupport.backEnd(0);
    itext.initSign(pdf.getPath(), null, out.getPath(), s.key, s.chain(), TestSupport.parameters(SubFilter.ETSI_CADES_DETACHED));
    // Back end 0 accepts null and signs. The output must pass checkSignature and have no DocMDP
    // Reference in the signature dictionary and no Perms entry in the catalog.
    itext.certify(null);
    PDDocument document = PDDocument.load(out);
    try {
      PDSignature signature = document.getSignatureDictionaries().get(0);
      SigningTest.checkSignature(Files.readAllBytes(out.toPath()), signature, SubFilter.ETSI_CADES_DETACHED, s.certificate);
      assertNull(signature.getDictionary().getDictionaryObject("Reference"));
      assertNull(document.getDocumentCatalog().getCOSDictionary().getDictionaryObject("Perms"));
    } finally {
      document.close();
    }
  }
}
