package iaik.pdf.pdfbox;

import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureDetails;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.pdfbox.pdfwriter.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Common signature state: the signature dictionary, a resettable handle to the file, and where the
 * signed range ends.
 */
public abstract class PdfSignatureDetailsPdfBox implements PdfSignatureDetails {
	/**
	 * The PDSignature Object describing this signature.
	 */
	protected PDSignature signature;

	/**
	 * The SignedDocument holding a handle to the pdf-file.
	 */
	protected NonClosingIteratingInputStream revisionStream;

	/**
	 * The end of the signed range of data of the pdf-file.
	 */
	protected int signedRangeEnd;

	/**
	 * The name of the PdfSignatureDetails object.
	 */
	protected String name;

	/**
	 * Stores (String -> SubFilter) Mapping.
	 */
	private static HashMap subFilterMap;

	static {
		// The subfilter name to Constants.SubFilter map is an anonymous HashMap subclass filled in
		// its initializer.
		subFilterMap = new HashMap() {
			{
				put("adbe.pkcs7.detached",
						Constants.SubFilter.ADOBE_PKCS7_DETACHED);
				put(Constants.SHA1SUBFILTER, Constants.SubFilter.ADOBE_PKCS7_SHA1);
				put("ETSI.CAdES.detached",
						Constants.SubFilter.ETSI_CADES_DETACHED);
			}
		};
	}

	protected PdfSignatureDetailsPdfBox(PDSignature sigObj, NonClosingIteratingInputStream doc,
			String name) {
		this.signature = sigObj;
		this.revisionStream = doc;
		int[] byteRange = this.signature.getByteRange();
		int l = byteRange.length;
		// The end of the last ByteRange pair, offset plus length: for [0 100 200 50] it is 250.
		signedRangeEnd = byteRange[l - 2] + byteRange[l - 1];

		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSubfilter() {
		return signature.getSubFilter();
	}

	@Override
	public boolean isModified() {
		try {
			long fileLength = revisionStream.getStreamLength();
			// The signature covers the whole file when the signed range reaches its length; any
			// trailing bytes mean an incremental update came later.
			if (signedRangeEnd >= fileLength) {
				return false;
			}
		} catch (IOException e) {
			// getStreamLength's IOException is wrapped because isModified declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public void getRevision(String fileName) throws IOException {
		revisionStream.reset();
		// mark the start so the whole stream can be read again
		revisionStream.mark(Integer.MAX_VALUE);
		// filtered inputstream returning only the signed revision
		COSFilterInputStream in = new COSFilterInputStream(
				revisionStream, new int[] { 0, signedRangeEnd });
		int n;
		byte[] buffer = new byte[2048];
		FileOutputStream out = new FileOutputStream(fileName);

		try {
			// Writes bytes 0 to signedRangeEnd, which is the revision as it was signed.
			while ((n = in.read(buffer)) > -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}
	}

	@Override
	public void getRevision(OutputStream out) throws IOException {
		getRevision(out, 0);
	}

	@Override
	public void getRevision(OutputStream out, int offset) throws IOException {
		revisionStream.reset();
		// mark the start so the whole stream can be read again
		revisionStream.mark(Integer.MAX_VALUE);
		// filtered inputstream returning only the signed revision
		COSFilterInputStream in = new COSFilterInputStream(
				revisionStream, new int[] { 0, signedRangeEnd });
		int n;
		byte[] buffer = new byte[2048];
		// the first offset bytes of the revision are left out
		long skip = offset;
		while ((n = in.read(buffer)) > -1) {
			int skipped = (int) Math.min(skip, n);
			skip -= skipped;
			out.write(buffer, skipped, n - skipped);
		}
		out.flush();
		in.close();
	}

	public Calendar getSignatureDictionaryDate() {
		return signature.getSignDate();
	}
}
