package iaik.pdf.signature;

import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.tsp.TspVerificationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Signs PDF documents and reads their signatures over one PDF back end. An instance either signs
 * (initSign, then sign or certify) or verifies (initVerify, then the reading methods and
 * addArchivalTimestamp).
 */
public abstract class PdfSignatureInstance {

  /** Prepares signing the file at filePath into targetPath, which must be another path. */
  public abstract void initSign(String filePath, byte[] password, String targetPath, PrivateKey signerKey,
      Certificate[] signerChain, PdfSignatureParameters parameters) throws IOException, PdfSignatureException;

  public abstract void initSign(InputStream inputStream, byte[] password, OutputStream outputStream,
      PrivateKey signerKey, Certificate[] signerChain, PdfSignatureParameters parameters)
      throws IOException, PdfSignatureException;

  /** Adds an approval signature. */
  public abstract void sign() throws PdfSignatureException, IOException;

  /** Adds a certification signature that allows signatures, forms and templates. */
  public abstract void certify() throws PdfSignatureException, IOException;

  public abstract void certify(ModificationPermission modificationPermission)
      throws PdfSignatureException, IOException;

  public abstract void certify(ModificationPermission modificationPermission,
      LegalContentAttestation legalAttestation) throws PdfSignatureException, IOException;

  public abstract void initVerify(String filePath, byte[] password) throws IOException;

  public abstract void initVerify(InputStream inputStream, byte[] password) throws IOException;

  /** The signatures and document timestamps, in file order. */
  public abstract PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException;

  /** The certification signature, or null when there is none. */
  public abstract CertificationSignature getCertificationSignature() throws PdfSignatureException, IOException;

  /** The validation data in the document security store (DSS) of the document. */
  public abstract PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException;

  /**
   * Writes the validation data to the DSS and adds a document timestamp from the authority at
   * tsaUrl, into a new revision written to outputPath.
   */
  public abstract void addArchivalTimestamp(String tsaUrl, String username, String password,
      PadesLTVParameters ltvParameters, String outputPath)
      throws PdfSignatureException, IOException, TspVerificationException;

  /** As above, with the OID of the digest algorithm of the message imprint (null for the default). */
  public abstract void addArchivalTimestamp(String tsaUrl, String username, String password,
      PadesLTVParameters ltvParameters, String outputPath, String digestOid)
      throws PdfSignatureException, IOException, TspVerificationException;

  /** Releases the document opened by the last init call. */
  public abstract void closeDocument();
}
