package iaik.pdf.itext;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;

import iaik.asn1.CodingException;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The validation data of the document security store (DSS) of a catalog, read at once.
 */
public class LtvParametersItext extends PadesLTVParameters {

  public LtvParametersItext(PdfDictionary catalog) throws PdfSignatureException, IOException {
    PdfDictionary dss = catalog.getAsDict(PdfName.DSS);
    if (dss == null) {
      dss = new PdfDictionary();
    }
    globalValidationData = read(dss, Constants.DSSCERTS, Constants.DSSCRLS, Constants.DSSOCSPS);
    PdfDictionary vri = dss.getAsDict(PdfName.VRI);
    if (vri != null) {
      for (PdfName key : vri.getKeys()) {
        PdfDictionary entry = vri.getAsDict(key);
        if (entry != null) {
          validationData.put(PdfName.decodeName(key.toString()),
              read(entry, Constants.VRICERT, Constants.VRICRL, Constants.VRIOCSP));
        }
      }
    }
  }

  private static CertificateValidationData read(PdfDictionary dictionary, String certs, String crls, String ocsps)
      throws PdfSignatureException, IOException {
    try {
      List<byte[]> encoded = streams(dictionary, certs);
      X509Certificate[] certificates = new X509Certificate[encoded.size()];
      for (int i = 0; i < certificates.length; i++) {
        certificates[i] = new X509Certificate(encoded.get(i));
      }
      encoded = streams(dictionary, crls);
      X509CRL[] crlArray = new X509CRL[encoded.size()];
      for (int i = 0; i < crlArray.length; i++) {
        crlArray[i] = new X509CRL(encoded.get(i));
      }
      encoded = streams(dictionary, ocsps);
      OCSPResponse[] responses = new OCSPResponse[encoded.size()];
      for (int i = 0; i < responses.length; i++) {
        responses[i] = new OCSPResponse(encoded.get(i));
      }
      return new CertificateValidationData(certificates, crlArray, responses);
    } catch (CertificateException e) {
      throw new PdfSignatureException("Could not extract certificates, certificate could not be parsed.", e);
    } catch (CRLException e) {
      throw new PdfSignatureException("Could not extract CRLs, CRL could not be parsed.", e);
    } catch (CodingException | UnknownResponseException e) {
      throw new PdfSignatureException("Could not extract OCSP responses, response could not be parsed.", e);
    }
  }

  private static List<byte[]> streams(PdfDictionary dictionary, String key) throws IOException {
    List<byte[]> result = new ArrayList<byte[]>();
    PdfArray array = dictionary.getAsArray(new PdfName(key));
    if (array != null) {
      for (int i = 0; i < array.size(); i++) {
        PdfObject item = PdfReader.getPdfObject(array.getPdfObject(i));
        if (item instanceof PRStream) {
          result.add(PdfReader.getStreamBytes((PRStream) item));
        }
      }
    }
    return result;
  }
}
