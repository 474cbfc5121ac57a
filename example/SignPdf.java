import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;
import iaik.pdf.signature.ApprovalSignature;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureEngine;
import iaik.pdf.signature.PdfSignatureInstance;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;

/**
 * Signs a PDF with the key of a PKCS#12 file, then verifies the result and prints each signature.
 * 
 * Usage: SignPdf input.pdf keystore.p12 password [output.pdf] [--pdfbox]
 */
public class SignPdf {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: SignPdf input.pdf keystore.p12 password [output.pdf] [--pdfbox]");
      System.exit(2);
    }
    boolean pdfbox = args[args.length - 1].equals("--pdfbox");
    String input = args[0];
    String output = args.length > 3 && !args[3].equals("--pdfbox") ? args[3] : input.replaceFirst("(\\.pdf)?$", "-signed.pdf");
    char[] password = args[2].toCharArray();

    // the caller registers the provider, as with the crypto toolkit
    Security.addProvider(new standin.IaikProvider());

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[1])) {
      keyStore.load(in, password);
    }
    String alias = keyStore.aliases().nextElement();
    PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
    Certificate[] chain = keyStore.getCertificateChain(alias);

    PdfSignatureInstance instance = pdfbox ? new PdfSignatureInstancePdfbox() : PdfSignatureEngine.getInstance();
    PdfSignatureParameters parameters = new PdfSignatureParameters();
    parameters.setSignatureReason("Approved");
    instance.initSign(input, null, output, key, chain, parameters);
    instance.sign();
    System.out.println("Signed " + input + " into " + output + " with " + instance.getClass().getSimpleName());

    instance.initVerify(output, null);
    for (PdfSignatureDetails signature : instance.getSignatures()) {
      String line = signature.getName() + "  " + signature.getSubfilter();
      if (signature instanceof ApprovalSignature) {
        ApprovalSignature approval = (ApprovalSignature) signature;
        line += "  signer: " + approval.getSignerCertificate().getSubjectX500Principal().getName();
        try {
          approval.verifySignatureValue();
          line += "  value: valid";
        } catch (Exception e) {
          line += "  value: INVALID (" + e.getMessage() + ")";
        }
      }
      System.out.println(line);
    }
    instance.closeDocument();
  }
}
