package iaik.pdf.pdfbox;

import iaik.cms.CMSException;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CadesSignatureStream;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;

import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * SignatureInterface implementation whose signature type is fixed once it is
 * created: it either creates a CAdES signature or a document timestamp.
 * Signing with a different type needs a new object.
 */
public class IAIKSignatureImplementation implements SignatureInterface {
	/**
	 * Flag to indicate timestamp creation. If this flag is not set, a CadesSignature object is
	 * created.
	 */
	private boolean timestampMode;
	/**
	 * The private Key to sign with.
	 */
	private PrivateKey privateKey;
	/**
	 * The certificate chain / signer certificate.
	 */
	private X509Certificate[] certificateChain;
	/**
	 * Optional signature parameters for creating the SignerInfo.
	 */
	private PdfSignatureParameters signatureParameters;
	/**
	 * The signature type to use.
	 */
	private int signatureType;
	/**
	 * Timestamp server URL for creating document timestamps.
	 */
	private String tsaUrl;
	/**
	 * Timestamp server user for creating document timestamps.
	 */
	private String tsaUser;
	/**
	 * Timestamp server password for creating document timestamps.
	 */
	private String tsaPassword;
	/**
	 * Digest algorithm to use for document timestamps.
	 */
	private String digestAlgorithm;
	
	/**
	 * Create a signature interface to use with a CadesSignature.
	 * @param privateKey private key to use for signing.
	 * @param certificateChain certificate chain to use for signing.
	 * @param signatureParameters signature parameters.
	 * @param signatureType signature type to use (see {@link CadesSignature})
	 */
	public IAIKSignatureImplementation(PrivateKey privateKey,
			X509Certificate[] certificateChain,
			PdfSignatureParameters signatureParameters, int signatureType) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.signatureParameters = signatureParameters;
		this.signatureType = signatureType;
		this.timestampMode = false;
	}
	
	/**
	 * Create a signature interface for use with a timestamp.
	 * @param tsaUrl URL of the timeserver to use.
	 * @param tsaUser user-name to connect to the timeserver (optional).
	 * @param tsaPassword password to connect to the timeserver (optional).
	 * @param digestAlgorithm the digest algorithm to use.
	 */
	public IAIKSignatureImplementation(String tsaUrl, String tsaUser,
			String tsaPassword, String digestAlgorithm) {
		this.tsaUrl = tsaUrl;
		this.tsaUser = tsaUser;
		this.tsaPassword = tsaPassword;
		this.digestAlgorithm = digestAlgorithm;
		this.timestampMode = true;
	}

	/**
	 * For adbe.pkcs7.sha1 the SHA-1 digest of the content is what gets signed; other subfilters
	 * sign the content stream itself.
	 */
	private byte[] signCades(InputStream content) throws SignatureException,
			IOException {
		// signatureParameters must be non-null here, otherwise getSignatureEncoding throws
		// NullPointerException.
		byte[] result = null;
		try {
			// for adbe.pkcs7.sha1 the SHA1 digest of the content is computed
			// before creating the CadesSignature
			if (signatureParameters.getSignatureEncoding().equals(
					Constants.SubFilter.ADOBE_PKCS7_SHA1)) {
				MessageDigest digest;
				try {
					// The IAIK provider is preferred; if it is not registered, any provider for
					// SHA1 is used.
					digest = MessageDigest.getInstance("SHA1", "IAIK");
				} catch (NoSuchProviderException e) {
					digest = MessageDigest.getInstance("SHA1");
				}
				byte[] buffer = new byte[2048];
				int read;
				// The content stream is read to the end here and cannot be read again afterwards.
				while ((read = content.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
				byte[] digestValue = digest.digest();
				CadesSignature cadesSignature = new CadesSignature(digestValue,
						signatureType);
				cadesSignature.addSignerInfo(privateKey, certificateChain,
						signatureParameters);
				result = cadesSignature.encodeSignature();
			} else {
				// sign the content stream directly
				CadesSignatureStream cadesSignatureStream = new CadesSignatureStream(
						content, signatureType);
				cadesSignatureStream.addSignerInfo(privateKey, certificateChain,
						signatureParameters);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				cadesSignatureStream.encodeSignature(out);
				result = out.toByteArray();
			}
		} catch (CmsCadesException ex) {
			// Library exceptions are wrapped in the PDFBox SignatureException that
			// SignatureInterface declares.
			throw new SignatureException(ex);
		} catch (GeneralSecurityException ex) {
			throw new SignatureException(ex);
		}
		return result;
	}
	
	private byte[] signTimestamp(InputStream content) throws SignatureException, IOException {
		byte[] result = null;
		try {
			// The imprint is the digest of the signed byte ranges, sent to the TSA with its
			// algorithm.
			byte[] imprint = TimeStampTokenUtil.getDigestValue(content, digestAlgorithm);
			iaik.tsp.TimeStampToken tst = TimeStampTokenUtil.getTimeStampToken(
					imprint, digestAlgorithm, tsaUrl, tsaUser, tsaPassword);
			result = tst.getEncoded();
		} catch (TspVerificationException tve) {
			throw new SignatureException(tve);
		} catch (NoSuchAlgorithmException nsae) {
			// NoSuchAlgorithmException means digestAlgorithm is not supported by any installed
			// provider.
			throw new SignatureException(new PdfSignatureException("Error digesting message imprint for document timestamp", nsae));
		} catch (CmsCadesException cce) {
			throw new SignatureException(cce);
		} catch (CMSException cmse) {
			throw new SignatureException(new PdfSignatureException("Error encoding document timestamp", cmse));
		}
		return result;
	}
	

	/**
	 * Sign a PDF file depending if we are in document timestamp or normal signature mode.
	 */
	public byte[] sign(InputStream content) throws SignatureException,
			IOException {
		// Only the constructor sets the mode, so one instance always produces the same kind of
		// output.
		if (timestampMode) {
			return signTimestamp(content);
		} else {
			return signCades(content);
		}
	}
}
