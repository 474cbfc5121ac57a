/*
 * Reads and extends a PDF document security store, a dictionary in the document catalog that holds
 * certificates, CRLs and OCSP responses as encoded streams, plus a sub-dictionary of per-signature
 * validation entries keyed by a signature hash string. The constructor finds or creates the store,
 * and then loadAll parses every existing item. As it parses, it records each item's stream object
 * in objectsByFingerprint, keyed by a wrapped fingerprint. The store* and putValidationData paths
 * go through the static add*ToStore helpers, which consult that map first. Each distinct encoding
 * therefore becomes at most one stream object, and both the top-level arrays and the per-signature
 * entries reference that one object.
 */
package iaik.pdf.pdfbox;

import iaik.asn1.CodingException;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;

/**
 * Each instance is bound to one PDDocument and edits its catalog in place; nothing is written out
 * here, so saving the document is the caller's step.
 */
class DocumentSecurityStore {

	/**
	 * Store dictionary taken from, or newly put into, the catalog; every array and sub-dictionary
	 * below is read from or added to it.
	 */
	private COSDictionary dssDictionary;
	/**
	 * Validation sub-dictionary, looked up lazily by the first of putValidationData,
	 * getValidationData or getAllValidationData and cached afterwards; it stays null while the
	 * store has none and nothing has been put.
	 */
	private COSDictionary vriDictionary;
	private PDDocument document;
	/**
	 * Maps ByteBuffer-wrapped fingerprints to COSObject streams; ByteBuffer compares by content,
	 * so two equal fingerprint arrays find the same entry, which raw byte[] keys would not.
	 */
	private Map objectsByFingerprint;

	/**
	 * Wraps the new stream in a COSObject so that it can be added to several COSArrays and refer
	 * to the same stream each time.
	 */
	private static COSObject createStreamObject(byte[] encoded, PDDocument document) throws IOException {
		// create new stream object holding the given encoding
		PDStream stream = new PDStream(document);
		OutputStream out = stream.createOutputStream();
		out.write(encoded);
		out.flush();
		// Closing finishes writing the stream content; the bytes are not complete in the stream
		// before this point.
		out.close();
		return new COSObject(stream.getCOSObject());
	}

	/**
	 * Creates a stream only for certificates whose fingerprint is not yet in the map. Passing the
	 * same certificate twice, or one already loaded from the document, adds nothing new. Null
	 * elements are skipped, and a null array throws NullPointerException at length.
	 */
	protected static void addCertificatesToStore(X509Certificate[] certificates,
			PDDocument document, Map objectsByFingerprint) throws PdfSignatureException,
			IOException {
		try {
			// process each certificate
			for (int i = 0; i < certificates.length; i++) {
				X509Certificate certificate = certificates[i];
				if (certificate == null) {
					continue;
				}

				// The fingerprint is computed again for put below; both calls must produce equal
				// bytes, or the lookup and the insert would use different keys.
				COSObject streamObject = (COSObject) objectsByFingerprint.get(ByteBuffer
						.wrap(certificate.getFingerprintSHA()));
				// check if the certificate is already inserted in the store
				if (streamObject == null) {
					streamObject = createStreamObject(certificates[i].getEncoded(), document);

					objectsByFingerprint.put(ByteBuffer.wrap(certificate.getFingerprintSHA()),
							streamObject);
				}
			}
		} catch (CertificateEncodingException e) {
			// Any stream objects created before the failing element stay in the map and in the
			// document.
			throw new PdfSignatureException(
					"Could not encode certificate for document security store. ", e);
		}
	}

	/**
	 * Same deduplication as for certificates, but OCSP responses are keyed by
	 * getFingerprint("SHA1"), which can throw NoSuchAlgorithmException; the parse and store paths
	 * must use the same algorithm name to find these entries.
	 */
	protected static void addOcspResponsesToStore(OCSPResponse[] responses, PDDocument document,
			Map objectsByFingerprint) throws PdfSignatureException, IOException {
		try {
			// process each response
			for (int i = 0; i < responses.length; i++) {
				OCSPResponse response = responses[i];
				if (response == null) {
					continue;
				}

				COSObject streamObject = (COSObject) objectsByFingerprint.get(ByteBuffer
						.wrap(response.getFingerprint("SHA1")));
				// check if the response is already inserted in the store
				if (streamObject == null) {
					streamObject = createStreamObject(responses[i].getEncoded(), document);

					objectsByFingerprint.put(ByteBuffer.wrap(response.getFingerprint("SHA1")),
							streamObject);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new PdfSignatureException("Error digesting ocsp response.", e);
		}

	}

	/**
	 * CRL counterpart of addCertificatesToStore, keyed by getFingerprintSHA like certificates.
	 */
	protected static void addCrlsToStore(X509CRL[] crls, PDDocument document, Map objectsByFingerprint)
			throws PdfSignatureException, IOException {
		try {
			// process each CRL
			for (int i = 0; i < crls.length; i++) {
				X509CRL crl = crls[i];
				if (crl == null) {
					continue;
				}

				COSObject streamObject = (COSObject) objectsByFingerprint.get(ByteBuffer
						.wrap(crl.getFingerprintSHA()));

				// check if the CRL is already inserted in the store
				if (streamObject == null) {
					streamObject = createStreamObject(crl.getEncoded(), document);

					objectsByFingerprint.put(ByteBuffer.wrap(crl.getFingerprintSHA()),
							streamObject);
				}
			}
		} catch (CRLException e) {
			throw new PdfSignatureException(
					"Could not encode CRL for document security store. ", e);
		}
	}

	/**
	 * If the catalog has no store, a fresh one typed with the same name is attached. An existing
	 * one is instead flagged as updated, so that an incremental save writes its new entries too.
	 */
	protected DocumentSecurityStore(PDDocument document) throws PdfSignatureException, IOException {
		COSDictionary catalogDict = document.getDocumentCatalog().getCOSDictionary();
		COSDictionary dssDict = (COSDictionary) catalogDict.getDictionaryObject(Constants.DSS);
		if (dssDict == null) {
			dssDict = new COSDictionary();
			dssDict.setName(COSName.TYPE, Constants.DSS);
			catalogDict.setItem(Constants.DSS, dssDict);
		} else {
			dssDict.setNeedToBeUpdate(true);

		}
		this.dssDictionary = dssDict;
		this.vriDictionary = null;
		this.document = document;
		this.objectsByFingerprint = new HashMap();
		// Runs after the map is created, so parsing the existing items fills it; later additions
		// can then reuse the document's own stream objects.
		loadAll();
	}

	/**
	 * The returned arrays and map are dropped. The calls matter for their side effects:
	 * registering every stored item in objectsByFingerprint and caching the validation
	 * sub-dictionary.
	 */
	protected void loadAll() throws PdfSignatureException, IOException {
		loadCertificates();
		loadCrls();
		loadOcspResponses();
		getAllValidationData();
	}

	/**
	 * An absent array gives an empty result, not null.
	 */
	protected X509Certificate[] loadCertificates() throws PdfSignatureException, IOException {
		COSArray certificateArray = (COSArray) this.dssDictionary
				.getDictionaryObject(Constants.DSSCERTS);
		return parseCertificates(certificateArray);
	}

	protected OCSPResponse[] loadOcspResponses() throws PdfSignatureException, IOException {
		COSArray ocspArray = (COSArray) this.dssDictionary.getDictionaryObject(Constants.DSSOCSPS);
		return parseOcspResponses(ocspArray);
	}

	protected X509CRL[] loadCrls() throws PdfSignatureException, IOException {
		COSArray crlArray = (COSArray) this.dssDictionary.getDictionaryObject(Constants.DSSCRLS);
		return parseCrls(crlArray);
	}

	/**
	 * Decodes each stream in the array as a certificate, keeping order. Elements that are neither
	 * a stream nor a reference to one are skipped silently. A stream that does not parse aborts
	 * the whole call.
	 */
	private X509Certificate[] parseCertificates(COSArray array) throws PdfSignatureException,
			IOException {
		try {
			Vector certificates = new Vector();
			if (array != null) {
				// fill the certificates array
				Iterator it = array.iterator();
				while (it.hasNext()) {
					COSBase item = (COSBase) it.next();
					COSObject streamObject = null;
					// An indirect reference is resolved, but the reference itself is kept so that
					// the map points at the existing document object rather than a copy.
					if (item instanceof COSObject) {
						streamObject = (COSObject) item;
						item = streamObject.getObject();
					}

					if (item instanceof COSStream) {
						byte[] content = new PDStream((COSStream) item).getByteArray();
						X509Certificate certificate = new X509Certificate(content);
						certificates.add(certificate);

						if (this.objectsByFingerprint != null) {
							if (streamObject != null) {
								this.objectsByFingerprint.put(ByteBuffer.wrap(certificate
										.getFingerprintSHA()), streamObject);
							} else {
								// A stream stored directly in the array gets a new COSObject
								// wrapper; if the same fingerprint appears again later, this put
								// overwrites the earlier entry.
								this.objectsByFingerprint.put(ByteBuffer.wrap(certificate
										.getFingerprintSHA()), new COSObject(item));
							}
						}
					}
				}
			}
			// Zero-length typed array on empty or missing input, so callers need no null check.
			return (X509Certificate[]) certificates.toArray(new X509Certificate[0]);
		} catch (CertificateException e) {
			throw new PdfSignatureException(
					"Could not extract certificates, certificate could not be parsed.", e);
		}
	}

	private OCSPResponse[] parseOcspResponses(COSArray array) throws PdfSignatureException,
			IOException {
		try {
			Vector ocspResponses = new Vector();
			if (array != null) {
				// fill the OCSP responses array
				Iterator it = array.iterator();
				while (it.hasNext()) {
					COSBase item = (COSBase) it.next();
					COSObject streamObject = null;
					if (item instanceof COSObject) {
						streamObject = (COSObject) item;
						item = streamObject.getObject();
					}

					if (item instanceof COSStream) {
						byte[] content = new PDStream((COSStream) item).getByteArray();
						OCSPResponse ocspResponse = new OCSPResponse(content);
						ocspResponses.add(ocspResponse);

						if (this.objectsByFingerprint != null) {
							if (streamObject != null) {
								this.objectsByFingerprint.put(ByteBuffer.wrap(ocspResponse
										.getFingerprint("SHA1")), streamObject);
							} else {
								this.objectsByFingerprint.put(ByteBuffer.wrap(ocspResponse
										.getFingerprint("SHA1")), new COSObject(item));
							}
						}
					}
				}
			}
			return (OCSPResponse[]) ocspResponses.toArray(new OCSPResponse[0]);
		} catch (UnknownResponseException e) {
			// Each library failure is rethrown as PdfSignatureException with the cause kept.
			throw new PdfSignatureException("Could not extract OCSP responses, unknown response.",
					e);
		} catch (CodingException e) {
			throw new PdfSignatureException(
					"Could not extract OCSP responses, response could not be parsed.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new PdfSignatureException("Could not encode OCSP responses.", e);
		}
	}

	/**
	 * CRL counterpart of parseCertificates, with the same resolution, skipping and registration
	 * rules.
	 */
	private X509CRL[] parseCrls(COSArray array) throws PdfSignatureException, IOException {
		try {
			Vector crls = new Vector();
			if (array != null) {
				// fill the CRLs array
				Iterator it = array.iterator();
				while (it.hasNext()) {

					COSBase item = (COSBase) it.next();
					COSObject streamObject = null;
					if (item instanceof COSObject) {
						streamObject = (COSObject) item;
						item = streamObject.getObject();
					}

					if (item instanceof COSStream) {
						byte[] content = new PDStream((COSStream) item).getByteArray();
						X509CRL crl = new X509CRL(content);
						crls.add(crl);

						if (this.objectsByFingerprint != null) {
							if (streamObject != null) {
								this.objectsByFingerprint.put(ByteBuffer.wrap(crl
										.getFingerprintSHA()), streamObject);
							} else {
								this.objectsByFingerprint.put(ByteBuffer.wrap(crl
										.getFingerprintSHA()), new COSObject(item));
							}
						}
					}
				}
			}
			return (X509CRL[]) crls.toArray(new X509CRL[0]);
		} catch (CRLException e) {
			throw new PdfSignatureException("Could not extract CRLs, CRL could not be parsed.", e);
		}
	}

	/**
	 * Null or empty input returns before the array is created, so no empty array is added to the
	 * store.
	 */
	protected void storeCertificates(X509Certificate[] certificates) throws PdfSignatureException,
			IOException {
		if (certificates == null || certificates.length == 0) {
			return;
		}

		COSArray dssCerts = (COSArray) dssDictionary.getDictionaryObject(Constants.DSSCERTS);
		if (dssCerts == null) {
			dssCerts = new COSArray();
			dssDictionary.setItem(Constants.DSSCERTS, dssCerts);
		}

		addCertificatesToStore(certificates, this.document, this.objectsByFingerprint);

		// References come from the map after addCertificatesToStore, so an already known
		// certificate reuses its existing stream. This appends without checking whether the array
		// already holds that reference.
		for (X509Certificate certificate : certificates) {
			if (certificate != null) {
				dssCerts.add((COSObject) objectsByFingerprint.get(ByteBuffer
						.wrap(certificate.getFingerprintSHA())));
			}
		}

	}

	/**
	 * Same flow as storeCertificates for OCSP responses; the fingerprint digest failure is wrapped
	 * here as well as inside the helper.
	 */
	protected void storeOcspResponses(OCSPResponse[] responses) throws PdfSignatureException,
			IOException {

		try {
			if (responses == null || responses.length == 0) {
				return;
			}

			COSArray dssOcsps = (COSArray) dssDictionary.getDictionaryObject(Constants.DSSOCSPS);
			if (dssOcsps == null) {
				dssOcsps = new COSArray();
				dssDictionary.setItem(Constants.DSSOCSPS, dssOcsps);
			}

			addOcspResponsesToStore(responses, this.document, this.objectsByFingerprint);

			for (OCSPResponse response : responses) {
				if (response != null) {
					dssOcsps.add((COSObject) objectsByFingerprint.get(ByteBuffer
							.wrap(response.getFingerprint("SHA1"))));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new PdfSignatureException("Error digesting ocsp response.", e);
		}
	}

	/**
	 * Same flow as storeCertificates for CRLs.
	 */
	protected void storeCrls(X509CRL[] crls) throws PdfSignatureException, IOException {
		if (crls == null || crls.length == 0) {
			return;
		}

		COSArray dssCrls = (COSArray) dssDictionary.getDictionaryObject(Constants.DSSCRLS);
		if (dssCrls == null) {
			dssCrls = new COSArray();
			dssDictionary.setItem(Constants.DSSCRLS, dssCrls);
		}

		addCrlsToStore(crls, this.document, this.objectsByFingerprint);

		for (X509CRL crl : crls) {
			if (crl != null) {
				dssCrls.add((COSObject) objectsByFingerprint.get(ByteBuffer
						.wrap(crl.getFingerprintSHA())));
			}
		}

	}

	/**
	 * Builds a fresh entry from the given data and sets it under signatureHash, replacing any
	 * earlier entry with that key. Its items are shared with the top-level arrays through the same
	 * map, but they are not appended to those arrays here.
	 */
	protected void putValidationData(String signatureHash, CertificateValidationData data)
			throws PdfSignatureException, IOException {

		if (this.vriDictionary == null) {
			this.vriDictionary = (COSDictionary) dssDictionary
					.getDictionaryObject(Constants.DSSVRI);
			if (this.vriDictionary == null) {
				this.vriDictionary = new COSDictionary();
				dssDictionary.setItem(Constants.DSSVRI, this.vriDictionary);
			}
		}

		// One writer per call; the three add calls each fill one key in the writer's own new
		// dictionary.
		VriEntryWriter vriEntryWriter = new VriEntryWriter(this.document);
		vriEntryWriter.addCertificates(data.getCertificates(), this.objectsByFingerprint);
		vriEntryWriter.addCrls(data.getCrls(), this.objectsByFingerprint);
		vriEntryWriter.addOcspResponses(data.getOcspResponses(), this.objectsByFingerprint);

		this.vriDictionary.setItem(signatureHash, vriEntryWriter.getDictionary());
		// An existing VRI dictionary may be an object of its own, written out only when marked.
		this.vriDictionary.setNeedToBeUpdate(true);
	}

	/**
	 * Missing sub-dictionary or missing entry both yield data with three null arrays. A present
	 * entry yields arrays that are possibly empty, for example when an entry has certificates but
	 * no CRL key.
	 */
	protected CertificateValidationData getValidationData(String signatureHash)
			throws PdfSignatureException, IOException {
		if (this.vriDictionary == null) {
			this.vriDictionary = (COSDictionary) dssDictionary
					.getDictionaryObject(Constants.DSSVRI);
			if (this.vriDictionary == null) {
				return new CertificateValidationData(null, null, null);
			}
		}

		COSDictionary vriEntryDictionary = (COSDictionary) this.vriDictionary
				.getDictionaryObject(signatureHash);
		if (vriEntryDictionary != null) {
			// Parsing through the instance methods also registers these items in
			// objectsByFingerprint.
			X509Certificate[] certificates = parseCertificates((COSArray) vriEntryDictionary
					.getDictionaryObject(Constants.VRICERT));
			X509CRL[] crls = parseCrls((COSArray) vriEntryDictionary
					.getDictionaryObject(Constants.VRICRL));
			OCSPResponse[] ocspResponses = parseOcspResponses((COSArray) vriEntryDictionary
					.getDictionaryObject(Constants.VRIOCSP));
			return new CertificateValidationData(certificates, crls, ocspResponses);
		} else {
			return new CertificateValidationData(null, null, null);
		}
	}

	/**
	 * Returns an immutable empty map when there is nothing. Otherwise it returns a HashMap from
	 * each entry's name to its parsed data, for example two entries giving two mappings.
	 */
	protected Map getAllValidationData() throws PdfSignatureException, IOException {
		if (this.vriDictionary == null) {
			this.vriDictionary = (COSDictionary) dssDictionary
					.getDictionaryObject(Constants.DSSVRI);
			if (this.vriDictionary == null) {
				return Collections.emptyMap();
			}
		}

		HashMap validationDataMap = new HashMap();
		Set vriDictionaryEntries = this.vriDictionary.keySet();
		// Every key is cast to COSName and treated as a signature hash; each key's value must be a
		// dictionary, or the cast in getValidationData fails.
		for (Object object : vriDictionaryEntries) {
			COSName cosName = (COSName) object;
			CertificateValidationData validationData = getValidationData(cosName.getName());
			if (validationData != null) {
				validationDataMap.put(cosName.getName(), validationData);
			}
		}

		// An existing but empty sub-dictionary also ends here with the immutable empty map.
		if (validationDataMap.size() > 0) {
			return validationDataMap;
		} else {
			return Collections.emptyMap();
		}
	}

	/**
	 * Builds one per-signature entry. Each add method first ensures the objects exist via the
	 * outer static helpers, then lists their shared references.
	 */
	private static class VriEntryWriter {
		private COSDictionary dictionary;
		private PDDocument document;

		private VriEntryWriter(PDDocument document) {
			this.dictionary = new COSDictionary();
			// The entry's Type is set to the same name used as the sub-dictionary's key in the
			// store.
			this.dictionary.setName(COSName.TYPE, Constants.DSSVRI);
			this.document = document;
		}

		/**
		 * With null or empty input, no key is set, so the entry has no certificate array at all
		 * rather than an empty one.
		 */
		private void addCertificates(X509Certificate[] certificates, Map objectsByFingerprint)
				throws PdfSignatureException, IOException {
			if (certificates == null || certificates.length == 0) {
				return;
			}

			COSArray vriCert = new COSArray();
			DocumentSecurityStore.addCertificatesToStore(certificates, this.document,
					objectsByFingerprint);

			for (X509Certificate certificate : certificates) {
				if (certificate != null) {
					vriCert.add((COSBase) objectsByFingerprint.get(ByteBuffer
							.wrap(certificate.getFingerprintSHA())));
				}
			}
			// Setting the array replaces any earlier one, so a second call keeps only the last
			// call's certificates.
			this.dictionary.setItem(Constants.VRICERT, vriCert);

		}

		private void addOcspResponses(OCSPResponse[] responses, Map objectsByFingerprint)
				throws PdfSignatureException, IOException {
			try {
				if (responses == null || responses.length == 0) {
					return;
				}

				// As with certificates, the array and key appear only if at least one response is
				// passed.
				COSArray vriOcsp = new COSArray();
				DocumentSecurityStore.addOcspResponsesToStore(responses, this.document,
						objectsByFingerprint);

				for (OCSPResponse response : responses) {
					if (response != null) {
						vriOcsp.add((COSBase) objectsByFingerprint.get(ByteBuffer
								.wrap(response.getFingerprint("SHA1"))));
					}
				}
				this.dictionary.setItem(Constants.VRIOCSP, vriOcsp);
			} catch (NoSuchAlgorithmException e) {
				throw new PdfSignatureException("Error digesting ocsp response.", e);
			}
		}

		private void addCrls(X509CRL[] crls, Map objectsByFingerprint)
				throws PdfSignatureException, IOException {
			if (crls == null || crls.length == 0) {
				return;
			}

			// Same pattern for CRLs: stream objects shared through the map, one key set per call.
			COSArray vriCrl = new COSArray();
			DocumentSecurityStore.addCrlsToStore(crls, this.document, objectsByFingerprint);

			for (X509CRL crl : crls) {
				if (crl != null) {
					vriCrl.add((COSBase) objectsByFingerprint.get(ByteBuffer.wrap(crl
							.getFingerprintSHA())));
				}
			}
			this.dictionary.setItem(Constants.VRICRL, vriCrl);

		}

		/**
		 * Returns the live dictionary, so later add calls would still change what the caller
		 * holds.
		 */
		private COSDictionary getDictionary() {
			return this.dictionary;
		}
	}

}
