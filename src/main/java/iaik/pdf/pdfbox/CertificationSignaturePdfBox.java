package iaik.pdf.pdfbox;

import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Certification (DocMDP) signature: the approval signature's checks, plus reading the DocMDP
 * permission and the catalog's Legal dictionary.
 */
public class CertificationSignaturePdfBox extends ApprovalSignaturePdfBox
		implements CertificationSignature {

	/**
	 * handle to the LegalContentAttestation dictionary.
	 */
	private COSDictionary legalDictionary;

	/**
	 * legalDictionary may be null, and getLegalContentAttestation then returns null.
	 */
	protected CertificationSignaturePdfBox(PDSignature sig,
			NonClosingIteratingInputStream doc, COSDictionary legalDictionary,
			String name) {
		super(sig, doc, name);
		this.legalDictionary = legalDictionary;
	}

	@Override
	public LegalContentAttestation getLegalContentAttestation()
			throws PdfSignatureException {
		if (legalDictionary != null) {
			LegalContentAttestation attestation = new LegalContentAttestation();

			// ContentType dependent entries
			for (LegalContentAttestation.ContentType value : LegalContentAttestation.ContentType
					.values()) {
				// getInt yields -1 for a missing entry, so -1 means absent and is never copied
				// into the attestation.
				int val = legalDictionary.getInt(LegalContentAttestation
						.getContentName(value));
				if (val != -1) {
					attestation.addEntry(value, val);
				}
			}

			// OptionalContent entry
			boolean optionalContent = legalDictionary.getBoolean(
					"OptionalContent", false);

			// set attestation flag only if true
			if (optionalContent) {
				// A false OptionalContent is never set, so absent and false read back the same.
				attestation.setOptionalContentFlag(optionalContent);
			}

			// Attestation entry (optional)
			String optional = legalDictionary
					.getString("Attestation");
			if (optional != null) {
				attestation.setAttestationString(optional);
			}
			return attestation;
		} else {
			// null means the document has no Legal dictionary, not an empty attestation.
			return null;
		}
	}

	@Override
	public ModificationPermission getModificationPermission()
			throws PdfSignatureException, IOException {
		ModificationPermission perms = null;

		// checkAll is false here, so the first DocMDP reference wins and duplicates are not
		// reported.
		COSDictionary refDict = findDocMdpReference(
				signature.getDictionary(), false);
		if (refDict != null) {
			COSBase dict = refDict.getItem(Constants.TRANSFORMPARAMS);
			// A DocMDP reference without TransformParams, or without a usable P, is read as P=2.
			perms = ModificationPermission.SignaturesFormsTemplates;

			if (dict != null) {
				if (dict instanceof COSObject) {
					// TransformParams may be an indirect reference and must be resolved before the
					// dictionary check.
					dict = ((COSObject) dict).getObject();
				}

				if (dict instanceof COSDictionary) {
					// A missing P gives -1 and so falls to the default branch, just like values
					// outside 1..3.
					int p = ((COSDictionary) dict).getInt(COSName.P);

					switch (p) {
					case 1:
						perms = ModificationPermission.NoModifications;
						break;
					case 2:
						perms = ModificationPermission.SignaturesFormsTemplates;
						break;
					case 3:
						perms = ModificationPermission.AnnotationsSignaturesFormsTemplates;
						break;
					default:
						perms = ModificationPermission.SignaturesFormsTemplates;
						break;
					}
				}
			}
		}
		// null only when the signature has no DocMDP reference dictionary.
		return perms;
	}

	/**
	 * Adds a DocMDP signature reference dictionary with the given permission
	 * to the signature dictionary.
	 */
	protected static void setDocMdpPermission(PDSignature pdSignature,
			ModificationPermission perm) {
		int mdpPermission = toPermissionValue(perm);
		COSDictionary sigDict = pdSignature.getDictionary();

		COSDictionary reference = new COSDictionary();
		// Writes a single SigRef with TransformMethod DocMDP and a TransformParams P, for example
		// P=1 for NoModifications.
		reference.setName(COSName.TYPE, "SigRef");
		reference.setName(Constants.TRANSFORMMETHOD, Constants.DOCMDP);

		COSDictionary dict = new COSDictionary();
		dict.setName(COSName.TYPE, Constants.TRANSFORMPARAMS);
		dict.setInt(COSName.P, mdpPermission);
		reference.setItem(Constants.TRANSFORMPARAMS, dict);

		COSArray refItem = new COSArray();
		refItem.add(reference);
		// This replaces any Reference array already on the signature dictionary instead of
		// appending to it.
		sigDict.setItem(Constants.REFERENCE, refItem);
	}

	/**
	 * Registers the signature as DocMDP entry in the Perms dictionary of the
	 * catalog, creating the Perms dictionary if necessary.
	 */
	protected static void setPermsDocMdp(PDDocumentCatalog catalog,
			PDSignature sigObj) {
		COSDictionary pdSigDict = sigObj.getDictionary();
		COSDictionary catalogDict = catalog.getCOSDictionary();
		// The cast fails with ClassCastException if Perms exists but is not a dictionary.
		COSDictionary perms = (COSDictionary) catalogDict.getDictionaryObject(Constants.PERMS);
		if (perms == null) {
			perms = new COSDictionary();
			perms.setItem(Constants.DOCMDP, pdSigDict);
			catalogDict.setItem(Constants.PERMS, perms);
		} else {
			// The entry is cleared before it is set again; the end result is that DocMDP points at
			// this signature dictionary.
			perms.setItem(Constants.DOCMDP, null);
			perms.setItem(Constants.DOCMDP, pdSigDict);
		}
	}

	/**
	 * 
	 * @param catalog
	 *            PDDocumentCatalog to set the Legal-Dictionary for.
	 * @param legalContentAttestation
	 *            the attestation entries to write into the Legal-Dictionary.
	 */
	protected static void setLegalAttestation(PDDocumentCatalog catalog,
			LegalContentAttestation legalContentAttestation) {
		COSDictionary catalogDict = catalog.getCOSDictionary();
		COSDictionary legalDict = new COSDictionary();
		boolean emptyAttestation = true;

		// Add ContentType dependent entries
		HashMap<LegalContentAttestation.ContentType, Integer> saveEntries = legalContentAttestation
				.getEntries();
		// An attestation only counts as non-empty if it has entries, an Attestation string or a
		// true OptionalContent flag.
		if (!saveEntries.isEmpty()) {
			emptyAttestation = false;
		}

		for (Map.Entry<LegalContentAttestation.ContentType, Integer> entry : saveEntries.entrySet()) {
			legalDict.setInt(
					LegalContentAttestation.getContentName(entry.getKey()),
					entry.getValue().intValue());
		}

		// Add Attestation entry if any
		String attestationStr = legalContentAttestation.getAttestationString();
		// An empty string is handled like null and is not written.
		if (attestationStr != null && attestationStr.length() != 0) {
			legalDict.setString("Attestation",
					attestationStr);
			emptyAttestation = false;
		}

		// Determine if OptionalContent must be set
		boolean oc = legalContentAttestation.getOptionalContentFlag();
		if (oc) {
			legalDict.setBoolean("OptionalContent", oc);
			emptyAttestation = false;
		}

		// Do not add an empty Legal-Dictionary
		if (!emptyAttestation) {
			// Any earlier Legal dictionary is replaced, but only when there is something to write.
			catalogDict.setItem(Constants.LEGAL, null);
			catalogDict.setItem(Constants.LEGAL, legalDict);
		}
	}

	/**
	 * Returns a P-value used in the DocMDP Signature.
	 * 
	 * @param permission
	 *            ModificationPermission to use.
	 * @return int with P-value.
	 */
	private static int toPermissionValue(ModificationPermission permission) {
		// This is the inverse of the P mapping in getModificationPermission: 1, 2, 3, and 2 as the
		// default.
		int result;

		switch (permission) {
		case NoModifications:
			result = 1;
			break;
		case SignaturesFormsTemplates:
			result = 2;
			break;
		case AnnotationsSignaturesFormsTemplates:
			result = 3;
			break;
		default:
			result = 2;
			break;
		}
		return result;
	}

	/**
	 * Searches the Reference array of a signature dictionary for a DocMDP
	 * signature reference dictionary. By default the 1st DocMDP dictionary
	 * found is returned and no further search is performed. When the checkAll
	 * flag is set, the whole array is searched and a double occurrence of a
	 * DocMDP entry is reported.
	 * 
	 * @param signatureDictionary
	 *            The signature dictionary holding the Reference array.
	 * @param checkAll
	 *            A flag to search for double occurrences in the Reference
	 *            array.
	 * @return Reference dictionary according DocMDP, or null if none found.
	 * @throws PdfSignatureException
	 *             if more than one DocMDP reference dictionary is found.
	 */
	private static COSDictionary findDocMdpReference(COSDictionary signatureDictionary,
			boolean checkAll) throws PdfSignatureException {

		// The Reference entry and each of its elements may be indirect, so both are resolved
		// before the type checks.
		COSDictionary result = null;
		boolean found = false;

		COSBase base = signatureDictionary
				.getItem(Constants.REFERENCE);
		if (base != null) {

			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}

			if (base instanceof COSArray) {
				Iterator<?> it = ((COSArray) base).iterator();

				while (it.hasNext()) {
					COSBase refBase = (COSBase) it.next();
					if (refBase instanceof COSObject) {
						refBase = ((COSObject) refBase).getObject();
					}

					if (refBase instanceof COSDictionary) {
						COSDictionary refDict = (COSDictionary) refBase;
						String methodName = refDict
								.getNameAsString(Constants.TRANSFORMMETHOD);

						// Entries that are not dictionaries or have no TransformMethod are skipped
						// without error.
						if (methodName != null) {
							if (methodName
									.equals(Constants.DOCMDP)) {
								if (checkAll) {
									// search for double entry.

									if (found) {
										// With checkAll set, the whole array is scanned so a
										// second DocMDP entry can be rejected.
										throw new PdfSignatureException(
												"more than 1 DocMdp signature reference dictionary included!");
									} else {
										found = true;
										result = refDict;
									}
								} else {
									return refDict;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Helper method to check if any CertificationSignature Reference dictionary entry is present. 
	 * @param sig PDSignature to check for CertificationSignature.
	 * @return true if CertificationSignature Reference dictionary entry is present, otherwise false.
	 * @throws PdfSignatureException in case of parsing errors.
	 */
	protected static boolean hasDocMdpReference(PDSignature sig) throws PdfSignatureException {
		 // This calls with checkAll true, so a duplicate DocMDP reference throws instead of
		 // returning true.
		 if (findDocMdpReference(sig.getDictionary(), true) != null) {
			 return true;
		 } else {
			 return false;
		 }
	}
}
