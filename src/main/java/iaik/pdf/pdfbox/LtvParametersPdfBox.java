package iaik.pdf.pdfbox;

import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.PdfSignatureException;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The validation data of a document's security store (DSS), read at once, so the document may be
 * closed afterwards.
 */
public class LtvParametersPdfBox extends PadesLTVParameters {

  public LtvParametersPdfBox(PDDocument document) throws PdfSignatureException, IOException {
    DocumentSecurityStore dss = new DocumentSecurityStore(document);
    globalValidationData = new CertificateValidationData(dss.loadCertificates(), dss.loadCrls(),
        dss.loadOcspResponses());
    validationData.putAll(dss.getAllValidationData());
  }
}
