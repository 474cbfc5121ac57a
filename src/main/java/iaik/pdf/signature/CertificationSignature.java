package iaik.pdf.signature;

import iaik.pdf.parameters.LegalContentAttestation;

import java.io.IOException;

/**
 * Certification (DocMDP) signature: an approval signature that also states which changes the
 * document may take afterwards.
 */
public interface CertificationSignature extends ApprovalSignature {

  /** The changes allowed after certification: the P value 1, 2 or 3 of the DocMDP parameters. */
  public enum ModificationPermission {
    NoModifications, SignaturesFormsTemplates, AnnotationsSignaturesFormsTemplates
  }

  /** The catalog's Legal dictionary, or null when the document has none. */
  public LegalContentAttestation getLegalContentAttestation() throws PdfSignatureException;

  public ModificationPermission getModificationPermission() throws PdfSignatureException, IOException;
}
