/*
 * Produces adbe.x509.rsa_sha1 signatures directly with PDFBox and checks that back ends 0 and 1
 * read, verify and list them correctly. rsaSha1 writes the chain into the Cert entry, adds a
 * DocMDP reference when certifying, and signs the byte ranges with SHA1withRSA in an incremental
 * save. The tests vary the chain layout, the certification and the P value, and also check that an
 * altered copy fails.
 */
package iaik.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Signature;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** adbe.x509.rsa_sha1 signatures (Cert entry, RSA signature in Contents) on both back ends. */
public class RsaSha1Test {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  // Signed by PDFBox 1.8 itself: /Cert holds the chain, in one string or an array of them, Contents the DER
  // OCTET STRING of a SHA1withRSA value; a certification without P has none in its TransformParams.
  File rsaSha1(boolean certify, boolean withP, boolean chainAsArray) throws Exception {
    final TestSupport.Signer signer = TestSupport.rsa();
    File out = TestSupport.pdf(folder);
    PDDocument document = PDDocument.load(out);
    PDSignature signature = new PDSignature();
    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
    signature.setSubFilter(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1);
    signature.setSignDate(Calendar.getInstance());
    // In single-string form the two DER certificates are concatenated into one string; in array
    // form each certificate gets its own string.
    ByteArrayOutputStream chain = new ByteArrayOutputStream();
    chain.write(signer.certificate.getEncoded());
    chain.write(signer.caCertificate.getEncoded());
    COSArray certificates = new COSArray();
    certificates.add(new COSString(signer.certificate.getEncoded()));
    certificates.add(new COSString(signer.caCertificate.getEncoded()));
    signature.getDictionary().setItem(COSName.getPDFName("Cert"),
        chainAsArray ? certificates : new COSString(chain.toByteArray()));
    if (certify) {
      COSDictionary parameters = new COSDictionary();
      if (withP) {
        // Without this line the TransformParams dictionary stays empty.
        parameters.setInt(COSName.P, 1);
      }
      COSDictionary reference = new COSDictionary();
      reference.setName("TransformMethod", "DocMDP");
      reference.setItem("TransformParams", parameters);
      COSArray references = new COSArray();
      references.add(reference);
      signature.getDictionary().setItem("Reference", references);
    }
    // The callback receives the signed byte ranges, and the bytes it returns become the Contents
    // value.
    document.addSignature(signature, content -> {
      try {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(signer.key);
        rsa.update(content.readAllBytes());
        // The raw RSA value is wrapped as a DER OCTET STRING. A GeneralSecurityException is
        // rethrown as an IOException so it passes out through addSignature.
        return new DEROctetString(rsa.sign()).getEncoded();
      } catch (java.security.GeneralSecurityException e) {
        throw new java.io.IOException(e);
      }
    });
    // The new revision is appended to the same file that was loaded.
    document.saveIncremental(out.getPath());
    document.close();
    return out;
  }

  @Test
  public void verifiesRsaSha1Signature() throws Exception {
    TestSupport.Signer signer = TestSupport.rsa();
    // v selects back end v % 2, uses the array chain when v > 1 and passes v == 1 to open; for
    // example, v = 3 reads with back end 1 and the array chain.
    for (int v = 0; v < 4; v++) {
      File signed = rsaSha1(false, false, v > 1);
      PdfSignatureDetails[] signatures = VerificationTest.open(v % 2, signed, v == 1).getSignatures();
      assertEquals(1, signatures.length);
      assertFalse(signatures[0] instanceof CertificationSignature);
      ApprovalSignature signature = (ApprovalSignature) signatures[0];
      assertEquals("adbe.x509.rsa_sha1", signature.getSubfilter());
      assertEquals(signer.certificate, signature.verifySignatureValue());
      assertEquals(signer.certificate, signature.getSignerCertificate());
      // The chain comes back as signer then CA, the same order in which Cert stores them.
      assertArrayEquals(signer.chain(), signature.getCertificateChain(null));
      VerificationTest.assertRecent(signature.getSigningTime());
      // The signing time must equal the dictionary date, and there is no CMS structure to return
      // for this subfilter.
      assertEquals(signature.getSignatureDictionaryDate().getTimeInMillis(), signature.getSigningTime().getTimeInMillis());
      assertNull(signature.getEncodedCmsSignature());
      assertFalse(signature.isModified());
    }
  }

  @Test
  public void listsRsaSha1CertificationAndRejectsChangedRange() throws Exception {
    // c = 0 gives an approval signature, c = 1 a certification with P = 1, and c = 2 a
    // certification without P.
    for (int c = 0; c < 3; c++) {
      boolean certify = c > 0;
      File signed = rsaSha1(certify, c == 1, false);
      File changed = TestSupport.tamper(folder, signed);
      for (int v = 0; v < 2; v++) {
        ApprovalSignature signature = (ApprovalSignature) VerificationTest.open(v, signed, false).getSignatures()[0];
        assertEquals(certify, signature instanceof CertificationSignature);
        if (certify) {
          // without P, the permission is the default P=2
          assertEquals(c == 1 ? ModificationPermission.NoModifications : ModificationPermission.SignaturesFormsTemplates,
              ((CertificationSignature) signature).getModificationPermission());
        }
        assertEquals(TestSupport.rsa().certificate, signature.verifySignatureValue());
        // Verifying the altered copy must throw PdfSignatureException with either back end.
        try {
          ((ApprovalSignature) VerificationTest.open(v, changed, false).getSignatures()[0]).verifySignatureValue();
          fail("changed range verified by " + v);
        } catch (PdfSignatureException expected) {
        }
      }
    }
  }
}
