/*
 * Reads and checks a PDF document timestamp by parsing the timestamp token from the signature
 * contents once and caching it, then reusing it for verification and for the signing time. Before
 * each read, the methods reset the shared revision stream and mark it again. The signed revision,
 * cut to the signed byte range, is loaded to build the LTV parameters.
 */
package iaik.pdf.pdfbox;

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
import java.util.Calendar;

import org.apache.pdfbox.pdfwriter.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class DocumentTimestampPdfBox extends PdfSignatureDetailsPdfBox
		implements DocumentTimestamp {
	/**
	 * Object holding a handle to the documentTimestamp once necessary.
	 */
	private TimeStampToken timeStampToken = null;

	protected DocumentTimestampPdfBox(PDSignature sig,
			NonClosingIteratingInputStream sigStream, String name) {
		super(sig, sigStream, name);
	}

	@Override
	public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException,
			IOException {
		// Only the first successful call reads the contents; later calls return the cached token.
		if (timeStampToken == null) {
			try {
				// reading the contents alters the stream position, so reset it
				// first
				revisionStream.reset();
				// mark the start so the whole stream can be read again
				revisionStream.mark(Integer.MAX_VALUE);
				byte[] encoded = signature.getContents(revisionStream);
				timeStampToken = new TimeStampToken(encoded);

			} catch (CodingException e) {
				throw new PdfSignatureException(
						"Could not parse timestamp.", e);
			} catch (CMSParsingException e) {
				throw new PdfSignatureException(
						"Could not parse timestamp.", e);
			}
		}
		return timeStampToken;
	}

	@Override
	public void verifyDocumentTimestamp() throws TspVerificationException,
			PdfSignatureException, IOException {
		verifyDocumentTimestamp(null);
	}

	@Override
	public void verifyDocumentTimestamp(X509Certificate tspCert)
			throws TspVerificationException, PdfSignatureException, IOException {
		// Makes sure timeStampToken is set before use; parse failures come out here as
		// PdfSignatureException.
		getDocumentTimeStamp();
		revisionStream.reset();
		// mark the start so the whole stream can be read again
		revisionStream.mark(Integer.MAX_VALUE);
		byte[] signedContent = signature.getSignedContent(revisionStream);
		try {
			// A null tspCert arrives here from the no-argument overload.
			TimeStampTokenUtil.verifyTimestamp(timeStampToken,
					tspCert, signedContent);
		} catch (CmsCadesException cce) {
			// The new exception keeps the message and cause of the CmsCadesException, but not that
			// exception itself.
			throw new PdfSignatureException(cce.getMessage(),
					cce.getCause());
		}
	}

	@Override
	public PadesLTVParameters getLTVParams() throws PdfSignatureException,
			IOException {
		revisionStream.reset();
		// mark the start so the whole stream can be read again
		revisionStream.mark(Integer.MAX_VALUE);
		// The range {0, signedRangeEnd} keeps only the bytes up to the end of the signed range, so
		// only this revision is parsed.
		PDDocument pdfDoc = PDDocument.load(new COSFilterInputStream(
				revisionStream, new int[] { 0, signedRangeEnd }));
		try {
			return new LtvParametersPdfBox(pdfDoc);
		} finally {
			pdfDoc.close();
		}
	}

	@Override
	public Calendar getSigningTime() {
		// Checked failures while reading the token fall back to the signature dictionary's date,
		// and runtime exceptions are rethrown unchanged.
		try{
			getDocumentTimeStamp();
			Calendar sigTime = Calendar.getInstance();
			// The signing time is the generation time from the token's TSTInfo.
			sigTime.setTime(timeStampToken.getTSTInfo().getGenTime());
			return sigTime;
		} catch (RuntimeException re){
			//always forward RuntimeExceptions
			throw re;
		} catch (Exception ex){
			//fallback to signature dictionary
			return signature.getSignDate();
		}
	}
}
