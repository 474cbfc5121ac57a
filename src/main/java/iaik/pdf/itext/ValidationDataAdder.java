package iaik.pdf.itext;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;

import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes validation data into the document security store (DSS) of the revision being written.
 * A DSS already in the document is kept and added to; each certificate, CRL and OCSP response is
 * one stream, found again by its SHA-1 hash, that the DSS arrays and VRI entries share.
 */
public class ValidationDataAdder {

  private PdfWriter writer;
  private PdfDictionary dss;
  private PdfDictionary vri;
  private Map<ByteBuffer, PdfIndirectReference> streamsByFingerprint = new HashMap<ByteBuffer, PdfIndirectReference>();

  /**
   * @param catalog
   *          the catalog of the document; it gets the new DSS
   * @param writer
   *          the writer of the revision being written
   */
  public ValidationDataAdder(PdfDictionary catalog, PdfWriter writer) throws PdfSignatureException, IOException {
    this.writer = writer;
    dss = new PdfDictionary(PdfName.DSS);
    vri = new PdfDictionary();
    PdfDictionary existing = catalog.getAsDict(PdfName.DSS);
    if (existing != null) {
      for (String key : new String[] { Constants.DSSCERTS, Constants.DSSCRLS, Constants.DSSOCSPS }) {
        PdfArray array = existing.getAsArray(new PdfName(key));
        if (array != null) {
          dss.put(new PdfName(key), new PdfArray(array));
          for (int i = 0; i < array.size(); i++) {
            PdfObject item = array.getPdfObject(i);
            PdfObject stream = PdfReader.getPdfObject(item);
            if (item instanceof PdfIndirectReference && stream instanceof PRStream) {
              streamsByFingerprint.put(fingerprint(PdfReader.getStreamBytes((PRStream) stream)),
                  (PdfIndirectReference) item);
            }
          }
        }
      }
      PdfDictionary existingVri = existing.getAsDict(PdfName.VRI);
      if (existingVri != null) {
        vri.merge(existingVri);
      }
    }
    if (vri.size() > 0) {
      dss.put(PdfName.VRI, vri);
    }
    catalog.put(PdfName.DSS, dss);
  }

  /** Adds certificates, CRLs and OCSP responses to the Certs, CRLs and OCSPs arrays of the DSS. */
  public void addGlobalValidationData(CertificateValidationData data) throws PdfSignatureException, IOException {
    if (data != null) {
      add(dss, data, Constants.DSSCERTS, Constants.DSSCRLS, Constants.DSSOCSPS);
    }
  }

  /**
   * Writes a VRI entry for the data under the given key; the DSS arrays are left as they are, but
   * a stream already there is shared.
   */
  public void addValidationData(String id, CertificateValidationData data) throws PdfSignatureException, IOException {
    PdfDictionary entry = new PdfDictionary(PdfName.VRI);
    if (data != null) {
      add(entry, data, Constants.VRICERT, Constants.VRICRL, Constants.VRIOCSP);
    }
    vri.put(new PdfName(id), entry);
    dss.put(PdfName.VRI, vri);
  }

  private void add(PdfDictionary target, CertificateValidationData data, String certs, String crls, String ocsps)
      throws PdfSignatureException, IOException {
    try {
      if (data.getCertificates() != null) {
        for (X509Certificate certificate : data.getCertificates()) {
          if (certificate != null) {
            addStream(target, certs, certificate.getEncoded());
          }
        }
      }
      if (data.getCrls() != null) {
        for (X509CRL crl : data.getCrls()) {
          if (crl != null) {
            addStream(target, crls, crl.getEncoded());
          }
        }
      }
      if (data.getOcspResponses() != null) {
        for (OCSPResponse response : data.getOcspResponses()) {
          if (response != null) {
            addStream(target, ocsps, response.getEncoded());
          }
        }
      }
    } catch (CertificateEncodingException e) {
      throw new PdfSignatureException("Could not encode certificate for document security store.", e);
    } catch (CRLException e) {
      throw new PdfSignatureException("Could not encode CRL for document security store.", e);
    }
  }

  /** Appends a reference to the stream of the encoding, written once, to the named array. */
  private void addStream(PdfDictionary target, String key, byte[] encoded) throws PdfSignatureException, IOException {
    ByteBuffer fingerprint = fingerprint(encoded);
    PdfIndirectReference reference = streamsByFingerprint.get(fingerprint);
    if (reference == null) {
      PdfStream stream = new PdfStream(encoded);
      stream.flateCompress();
      reference = writer.addToBody(stream, false).getIndirectReference();
      streamsByFingerprint.put(fingerprint, reference);
    }
    PdfArray array = target.getAsArray(new PdfName(key));
    if (array == null) {
      array = new PdfArray();
      target.put(new PdfName(key), array);
    }
    if (!array.contains(reference)) {
      array.add(reference);
    }
  }

  private static ByteBuffer fingerprint(byte[] encoded) throws PdfSignatureException {
    try {
      return ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest(encoded));
    } catch (NoSuchAlgorithmException e) {
      throw new PdfSignatureException("Error digesting validation data.", e);
    }
  }
}
