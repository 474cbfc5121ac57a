/*
 * Represents a PDF document timestamp, whose /Contents holds a timestamp token rather than a CMS
 * signature. getDocumentTimeStamp parses the token once and caches it in timeStampToken.
 * getSigningTime and verifyDocumentTimestamp both rely on that cache, and verification passes the
 * token together with the signed byte-range data to TimeStampTokenUtil. getLTVParams reads
 * validation data from the revision that ends with this timestamp.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import iaik.asn1.CodingException;
import iaik.cms.CMSParsingException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * iText-specific implementation of {@link DocumentTimestamp}
 */
public class DocumentTimestampItext extends PdfSignatureDetailsItext implements DocumentTimestamp {
  /**
   * Cached parse of /Contents; it stays null until a parse succeeds, so a failed parse is retried
   * on the next call.
   */
  private TimeStampToken timeStampToken;

  protected DocumentTimestampItext(PdfReader reader, PdfDictionary signatureDict, String name) {
    super(reader, signatureDict, name);
  }

  /**
   * Retrieves the generation time of the document timestamp or, if it cannot be read, the time set
   * in the signature dictionary.
   * 
   * @return The generation time of the document timestamp or the time from the signature
   *         dictionary.
   */
  public Calendar getSigningTime() {
    // Uses the token's genTime. Any checked failure to get it falls back to /M in the signature
    // dictionary, while runtime exceptions pass through.
    try {
      TimeStampToken timeStampToken = getDocumentTimeStamp();

      Date signingTime = timeStampToken.getTSTInfo().getGenTime();

      Calendar cal = Calendar.getInstance();
      cal.setTime(signingTime);
      return cal;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      return PdfDate.decode(dictionary.getAsString(PdfName.M).toString());
    }
  }

  /**
   * @inheritDoc
   */
  public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException, IOException {
    try {
      if (timeStampToken == null) {
        byte[] tspData = dictionary.getAsString(PdfName.CONTENTS).getOriginalBytes();
        timeStampToken = new TimeStampToken(tspData);
      }
      return timeStampToken;
    } catch (CodingException e) {
      throw new PdfSignatureException("Could not parse timestamp.", e);
    } catch (CMSParsingException e) {
      throw new PdfSignatureException("Could not parse timestamp.", e);
    }
  }

  /**
   * @inheritDoc
   */
  public PadesLTVParameters getLTVParams() throws PdfSignatureException, IOException {
    // Extracts only the bytes of the revision ending with this timestamp and opens them as a
    // separate PdfReader, so the parameters are built from that revision's catalog. The reader and
    // the stream are closed afterwards.
    InputStream is = reader.getAcroFields().extractRevision(name);

    PdfReader r = new PdfReader(is);
    try {
      return new LtvParametersItext(r.getCatalog());
    } finally {
      r.close();
      is.close();
    }
  }

  /**
   * @inheritDoc
   */
  public void verifyDocumentTimestamp(X509Certificate tspCert) throws TspVerificationException, PdfSignatureException,
      IOException {
    try {
      // Called for its side effect: it fills timeStampToken, which the verify call below reads
      // directly.
      getDocumentTimeStamp();
      InputStream data = getByteRangeStream();
      TimeStampTokenUtil.verifyTimestamp(timeStampToken, tspCert, data);
    } catch (CmsCadesException e) {
      // The CmsCadesException wrapper is dropped, but its message and cause are kept in the
      // PdfSignatureException.
      throw new PdfSignatureException(e.getMessage(), e.getCause());
    }
  }

  /**
   * @inheritDoc
   */
  public void verifyDocumentTimestamp() throws TspVerificationException, PdfSignatureException, IOException {
    verifyDocumentTimestamp(null);
  }
}
