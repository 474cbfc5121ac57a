/*
 * Adds to an approval signature the two things a certification signature carries: the DocMDP
 * modification permission and the document's legal content attestation. The permission is worked
 * out by the static parsePermission from the /Reference entries of a signature dictionary. It is
 * held as passed to the constructor. The attestation is read on each call from the document
 * catalog, not from the signature dictionary.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureException;

import java.io.IOException;
import java.util.Iterator;

/**
 * an iText-specific implementation for {@link CertificationSignature}.
 */
public class CertificationSignatureItext extends ApprovalSignatureItext implements CertificationSignature {
  /**
   * Fixed at construction; getModificationPermission returns it as given, including null.
   */
  private ModificationPermission permission;

  protected CertificationSignatureItext(PdfReader reader, PdfDictionary signatureDict, String name,
      ModificationPermission permission) {
    super(reader, signatureDict, name);
    this.permission = permission;
  }

  /**
   * @inheritDoc
   */
  public LegalContentAttestation getLegalContentAttestation() throws PdfSignatureException {
    LegalContentAttestation legal = null;
    PdfDictionary dict;

    // The attestation dictionary sits in the document catalog under the Constants.LEGAL key.
    // Without it the method returns null; with it, the method returns an object that holds only
    // the entries actually present.
    dict = reader.getCatalog().getAsDict(new PdfName(Constants.LEGAL));

    if (dict != null) {
      legal = new LegalContentAttestation();
      for (LegalContentAttestation.ContentType type : LegalContentAttestation.ContentType.values()) {
        // Each content type is looked up under its own name and its count added. Types with no
        // number entry are left out, so an empty dictionary gives an attestation with no entries.
        PdfNumber num = dict.getAsNumber(new PdfName(LegalContentAttestation.getContentName(type)));
        if (num != null) {
          legal.addEntry(type, num.intValue());
        }
      }
      PdfBoolean bool = dict.getAsBoolean(new PdfName("OptionalContent"));
      if (bool != null) {
        legal.setOptionalContentFlag(bool.booleanValue());
      }
      PdfString string = dict.getAsString(new PdfName("Attestation"));
      if (string != null) {
        legal.setAttestationString(string.toString());
      }
    }

    return legal;
  }

  /**
   * @inheritDoc
   */
  public ModificationPermission getModificationPermission() throws PdfSignatureException, IOException {
    return this.permission;
  }

  /**
   * Scans /Reference for dictionaries whose /TransformMethod is /DocMDP, resolving indirect
   * references first and skipping any other kind of object. More than one DocMDP reference is an
   * error, and none gives null.
   */
  protected static ModificationPermission parsePermission(PdfDictionary signatureDict) throws PdfSignatureException {
    boolean foundReference = false;
    PdfDictionary referenceDict = null;

    PdfArray referenceArray = signatureDict.getAsArray(PdfName.REFERENCE);
    if (referenceArray != null) {
      for (Iterator<PdfObject> iter = referenceArray.iterator(); iter.hasNext();) {
        PdfObject obj = PdfReader.getPdfObject(iter.next());
        if (obj instanceof PdfDictionary) {
          PdfDictionary candidate = (PdfDictionary) obj;
          PdfName transformMethod = candidate.getAsName(PdfName.TRANSFORMMETHOD);
          if (transformMethod != null && transformMethod.equals(PdfName.DOCMDP)) {
            if (!foundReference) {
              referenceDict = candidate;
              foundReference = true;
            } else {
              throw new PdfSignatureException("more than 1 DocMdp signature reference dictionary included!");
            }
          }
        }
      }
    }

    if (referenceDict == null) {
      return null;
    }

    return toPermission(referenceDict);
  }

  /**
   * Maps the DocMDP reference to a permission from /P in its /TransformParams. For example, /P 1
   * gives NoModifications, while a reference without /TransformParams reads as 0, matches no case
   * and lands on the default.
   */
  private static ModificationPermission toPermission(PdfDictionary referenceDict) {
    ModificationPermission permission = null;

    if (referenceDict != null) {
      ModificationPermission defaultModPerm = ModificationPermission.SignaturesFormsTemplates;

      // /P from TransformParams: 1 forbids changes, 2 allows signatures, forms and templates, and
      // 3 adds annotations. Any other value, or none, falls back to 2.
      PdfDictionary transformParams = referenceDict.getAsDict(PdfName.TRANSFORMPARAMS);
      PdfNumber p = transformParams == null ? null : transformParams.getAsNumber(PdfName.P);
      int modPerm = p == null ? 0 : p.intValue();
      switch (modPerm) {
        case 1:
          permission = ModificationPermission.NoModifications;
          break;
        case 2:
          permission = ModificationPermission.SignaturesFormsTemplates;
          break;
        case 3:
          permission = ModificationPermission.AnnotationsSignaturesFormsTemplates;
          break;
        default:
          permission = defaultModPerm;
          break;
      }
    }

    return permission;
  }
}
