package iaik.pdf.signature;

import iaik.pdf.parameters.PadesLTVParameters;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;

/**
 * Document timestamp (ETSI.RFC3161): a time-stamp token over the byte ranges of the document.
 */
public interface DocumentTimestamp extends PdfSignatureDetails {

  public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException, IOException;

  /** Verifies the token with the certificate it carries and its imprint over the byte ranges. */
  public void verifyDocumentTimestamp() throws TspVerificationException, PdfSignatureException, IOException;

  /** Verifies the token with the given authority certificate and its imprint. */
  public void verifyDocumentTimestamp(X509Certificate tspCert) throws TspVerificationException,
      PdfSignatureException, IOException;

  /** The validation data of the document security store in the revision this timestamp covers. */
  public PadesLTVParameters getLTVParams() throws PdfSignatureException, IOException;
}
