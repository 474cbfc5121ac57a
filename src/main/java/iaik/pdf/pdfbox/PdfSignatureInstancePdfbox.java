package iaik.pdf.pdfbox;

import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.pdfparser.NonSequentialPDFParser;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdfparser.XrefTrailerResolver;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PdfSignatureInstancePdfbox extends PdfSignatureInstance {

  /** the document structure */
  private PDDocument document = null;

  /**
   * Keeps the original bytes reachable after loading. mark/reset is used to reread them from the
   * start for copying and signature byte ranges.
   */
  private NonClosingIteratingInputStream inputStream;

  private OutputStream outputStream;

  /**
   * True only when this instance opened the output itself (path variant); caller-supplied streams
   * are never closed here.
   */
  private boolean closeOutput;

  /**
   * Non-null only in the stream variant; it selects the temp file as the intermediate target for
   * both the copy and the incremental save.
   */
  private FileOutputStream tempFileOutput;

  private File tempFile;

  /** the signer's private key */
  private PrivateKey privateKey;

  /** the signer's certificate chain */
  private X509Certificate[] certificateChain;

  /** the signature parameters */
  private PdfSignatureParameters parameters;

  private boolean signingInitialized = false;

  private boolean verifyInitialized = false;

  private PDVisibleSigProperties visibleSigProperties = null;

  /**
   * Maps the generic subfilter constants to PDF names. ETSI_RFC3161 has no PDSignature constant,
   * so its name is built from Constants.TSPSUBFILTER.
   */
  private static HashMap subFilterNames = new HashMap() {
    {
      put(Constants.SubFilter.ADOBE_PKCS7_DETACHED, PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
      put(Constants.SubFilter.ADOBE_PKCS7_SHA1, PDSignature.SUBFILTER_ADBE_PKCS7_SHA1);
      put(Constants.SubFilter.ETSI_CADES_DETACHED, PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

      // make sure to provide PDFName here
      put(Constants.SubFilter.ETSI_RFC3161, COSName.getPDFName(Constants.TSPSUBFILTER));
    }
  };

  /**
   * Reverse of subFilterNames, keyed by the PDF names.
   */
  protected static HashMap subFilterConstants = new HashMap() {
    {
      put(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, Constants.SubFilter.ADOBE_PKCS7_DETACHED);
      put(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1, Constants.SubFilter.ADOBE_PKCS7_SHA1);
      put(PDSignature.SUBFILTER_ETSI_CADES_DETACHED, Constants.SubFilter.ETSI_CADES_DETACHED);
      // PDSignature.SUBFILTER does not contain a constant for RFC3161
      put(COSName.getPDFName(Constants.TSPSUBFILTER), Constants.SubFilter.ETSI_RFC3161);
    }
  };

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#initSign(java.lang.String, byte[], java.lang.String,
   *      java.security.PrivateKey, java.security.cert.Certificate[],
   *      iaik.pdf.parameters.PdfSignatureParameters)
   */
  public void initSign(String filePath, byte[] password, String targetPath, PrivateKey signerKey, Certificate[] signerChain,
      PdfSignatureParameters parameters) throws IOException, PdfSignatureException {

    // check the file paths (signing must be only written to another file)
    if (filePath.equals(targetPath)) {
      // The output file is opened before the source is read, so equal paths would truncate the
      // source before it could be loaded.
      throw new PdfSignatureException("Original file path and destination file path must not be equal!");
    }

    outputStream = new FileOutputStream(targetPath);
    closeOutput = true;

    // In the path variant the target file is the incremental base: prepareSigning copies the
    // original into it, and performSigning reads it back through tempFile as the input to
    // saveIncremental.
    tempFile = new File(targetPath);
    tempFileOutput = null;

    // and start the signatures; the target is closed again if that fails
    boolean prepared = false;
    try {
      prepareSigning(new NonClosingIteratingInputStream(filePath), password, signerKey, signerChain, parameters);
      prepared = true;
    } finally {
      if (!prepared) {
        outputStream.close();
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#initSign(java.io.InputStream, byte[], java.io.OutputStream,
   *      java.security.PrivateKey, java.security.cert.Certificate[],
   *      iaik.pdf.parameters.PdfSignatureParameters)
   */
  public void initSign(InputStream inputStream, byte[] password, OutputStream outputStream, PrivateKey signerKey,
      Certificate[] signerChain, PdfSignatureParameters parameters) throws IOException, PdfSignatureException {

    // set the stream members.
    this.outputStream = outputStream;
    closeOutput = false;

    // The stream variant needs a file, because saveIncremental reads the original through a
    // FileInputStream. The signed result is built there and copied to the caller's stream
    // afterwards.
    tempFile = File.createTempFile("cpadessignature", "tmp");
    tempFile.deleteOnExit();
    tempFileOutput = new FileOutputStream(tempFile);

    // and start the signatures
    prepareSigning(new NonClosingIteratingInputStream(inputStream), password, signerKey, signerChain, parameters);
  }

  // private method for PDFBox specific parameter structure from generic ones
  private void prepareSigning(NonClosingIteratingInputStream inStream, byte[] password, PrivateKey signerKey,
      Certificate[] signerChain, PdfSignatureParameters parameters) throws IOException, PdfSignatureException {

    try {
      if (signerKey == null) {
        throw new PdfSignatureException("Signer's private key is required!");
      } else if (signerChain == null) {
        throw new PdfSignatureException("At least the signer certificate is required!");
      } else if (parameters == null) {
        throw new PdfSignatureException("Parameters are required!");
      }

      // assure that a previously open document is closed before reusing the instance
      closeDocument();
      // we are not yet started...
      signingInitialized = false;

      // set the inputstream for access to original data
      this.inputStream = inStream;
      // mark start position
      this.inputStream.mark(Integer.MAX_VALUE);

      // and load the PDF structure
      if (this.inputStream.getFileName() != null) {
        // With a file name, the document is loaded from the file, so the stream stays at its
        // marked start. Otherwise load consumes the stream, and reset/mark return it to the start
        // for the copy below.
        this.document = PDDocument.load(this.inputStream.getFileName());
      } else {
        this.document = PDDocument.load(this.inputStream);
        // reset have to be performed,
        this.inputStream.reset();
        this.inputStream.mark(Integer.MAX_VALUE);
      }

      if (this.document.isEncrypted()) {
        document.decrypt(new String(password));
      }

      byte[] buf = new byte[2048];
      int readcount = 0;

      // and copy the full data to the target
      OutputStream target = tempFileOutput != null ? tempFileOutput : outputStream;

      // Copies the complete original to the target; the incremental save later appends the
      // signature revision after these bytes.
      while ((readcount = this.inputStream.read(buf)) != -1) {
        target.write(buf, 0, readcount);
      }

      // now we are ready!

      // save for later output creation
      this.privateKey = signerKey;
      this.certificateChain = iaik.utils.Util.convertCertificateChain(signerChain);

      this.parameters = parameters;

      // Set only after every step above succeeded; verification state is cleared because the
      // document now belongs to signing.
      signingInitialized = true;
      // reset verify status
      verifyInitialized = false;

    } catch (CryptographyException e) {
      throw new IOException(e.getMessage());
    } catch (CertificateException e) {
      throw new PdfSignatureException("Certificates can't be parsed.", e);
    } catch (PdfSignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * @param properties
   *          the visible signature properties to set
   */
  public void setPDVisibleSigProperties(PDVisibleSigProperties properties) {
    this.visibleSigProperties = properties;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#sign()
   */
  public void sign() throws PdfSignatureException, IOException {

    performSigning(null, null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#certify()
   */
  public void certify() throws PdfSignatureException, IOException {

    // Certifies with SignaturesFormsTemplates as the default permission and without a legal
    // attestation.
    certify(ModificationPermission.SignaturesFormsTemplates, null);
  }

  public void certify(ModificationPermission modificationPermission) throws PdfSignatureException, IOException {

    certify(modificationPermission, null);
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#certify(iaik.pdf.signature.CertificationSignature.ModificationPermission,
   *      iaik.pdf.parameters.LegalContentAttestation)
   */
  public void certify(ModificationPermission modificationPermission, LegalContentAttestation legalAttestation)
      throws PdfSignatureException, IOException {

    if (modificationPermission == null) {
      // With a null permission performSigning would produce a plain approval signature, so certify
      // rejects it.
      throw new PdfSignatureException("Certifying without modificatonPermission not possible! Use the sign method instead.");
    }

    performSigning(modificationPermission, legalAttestation);
  }

  private void performSigning(ModificationPermission modificationPermission, LegalContentAttestation legalAttestation)
      throws PdfSignatureException, IOException {

    if (!signingInitialized) {
      throw new PdfSignatureException("Signing not yet initialized!");
    }

    String reason = this.parameters.getSignatureReason();
    String location = this.parameters.getSignatureLocation();
    String contact = this.parameters.getSignatureContactInfo();

    try {

      // Signature type 2 is the default and 1 is used only for ADOBE_PKCS7_SHA1. The value goes both to
      // the signer and to estimateSignatureSize.
      int signatureType = 2;

      if (parameters.getSignatureEncoding() == Constants.SubFilter.ADOBE_PKCS7_SHA1) {
        signatureType = 1;
      }

      // the signature needs a empty but existing signature contents entry which is kept as placeholder as long the real
      // contents is calculated after blob creation
      PDSignature signature = new PDSignature();
      signature.setReason(reason);
      signature.setLocation(location);
      signature.setContactInfo(contact);
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter((COSName) subFilterNames.get(parameters.getSignatureEncoding()));
      signature.setSignDate(Calendar.getInstance());

      IAIKSignatureImplementation signer = new IAIKSignatureImplementation(this.privateKey, this.certificateChain, parameters,
          signatureType);

      SignatureOptions options = new SignatureOptions();
      // The size reserved for the Contents placeholder comes from the estimate, so it must not
      // fall below the encoded signature.
      options.setPreferedSignatureSize(estimateSignatureSize(signatureType));
      if (this.visibleSigProperties != null) {
        options.setVisualSignature(this.visibleSigProperties);
        options.setPage(this.visibleSigProperties.getPage());
      }

      // do the signing:
      document.addSignature(signature, signer, options);

      // Certification is applied after addSignature. The DocMDP permission goes on the signature,
      // then the catalog's Perms entry is pointed at that signature.
      if (modificationPermission != null) {
        // and if requested, certify the document
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        CertificationSignaturePdfBox.setDocMdpPermission(signature, modificationPermission);
        CertificationSignaturePdfBox.setPermsDocMdp(catalog, signature);

        if (legalAttestation != null) {
          CertificationSignaturePdfBox.setLegalAttestation(catalog, legalAttestation);
        }
      }

      // now we can save the document
      FileInputStream inputStream = new FileInputStream(tempFile);
      OutputStream target = tempFileOutput != null ? tempFileOutput : outputStream;
      try {
        document.saveIncremental(inputStream, target);
      } catch(NoSuchMethodError mError){
        // fall back to a reflective call for PDFBox versions with a different saveIncremental signature
        try {
          // Reflective fallback for when the direct saveIncremental call is not linkable.
          // COSVisitorException and IOException from the target are rethrown as such; anything
          // else rethrows the original NoSuchMethodError.
          document.getClass().getMethod("saveIncremental",
            new Class[] { FileInputStream.class, OutputStream.class }).invoke(document, new Object[] { inputStream, target });
        } catch (InvocationTargetException t) {
          Throwable cause = t.getTargetException() != null ? t.getTargetException() : t.getCause();
          if (cause == null) {
            throw mError;
          } else if (cause instanceof COSVisitorException) {
            throw (COSVisitorException) cause;
          } else if (cause instanceof IOException) {
            throw (IOException) cause;
          }
          throw mError;
        } catch (Exception e) {
          throw mError;
        }
      } finally {
        inputStream.close();
      }

      // The temp output is flushed and closed before being reread so all bytes are in the file.
      // The caller's stream is flushed but closed only if closeOutput is set.
      if (tempFileOutput != null) {
        tempFileOutput.flush();
        tempFileOutput.close();
        // and copy final output to output stream
        FileInputStream tempFileInputStream = new FileInputStream(tempFile);
        try {
          byte[] buffer = new byte[2048];
          int read = 0;
          while ((read = tempFileInputStream.read(buffer)) > -1) {
            outputStream.write(buffer, 0, read);
          }
          outputStream.flush();
        } finally {
          tempFileInputStream.close();
        }
      }

    } catch (SignatureException e) {
      // A PdfSignatureException raised inside the signer arrives wrapped in PDFBox's
      // SignatureException and is unwrapped so callers see it unchanged.
      if (e.getCause() instanceof PdfSignatureException) {
        throw (PdfSignatureException) e.getCause();
      }
      throw new PdfSignatureException(e);
    } catch (COSVisitorException e) {
      throw new PdfSignatureException(e);
    } finally {
      // ensure that document gets closed!
      closeDocument();
      signingInitialized = false;
      // after a failure too, the streams opened here are closed and the temp file is deleted;
      // the target stream is closed only if we are responsible
      if (tempFileOutput != null) {
        tempFileOutput.close();
        tempFile.delete();
      }
      if (closeOutput) {
        outputStream.close();
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#initVerify(java.lang.String, byte[])
   */
  public void initVerify(String filePath, byte[] password) throws IOException {
    // Marks the start so addArchivalTimestamp can reset and copy the original bytes.
    NonClosingIteratingInputStream stream = new NonClosingIteratingInputStream(filePath);
    stream.mark(Integer.MAX_VALUE);
    loadForVerification(stream, password);
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#initVerify(java.io.InputStream, byte[])
   */
  public void initVerify(InputStream inputStream, byte[] password) throws IOException {

    NonClosingIteratingInputStream stream = new NonClosingIteratingInputStream(inputStream);
    stream.mark(Integer.MAX_VALUE);
    loadForVerification(stream, password);
  }

  private void loadForVerification(NonClosingIteratingInputStream inStream, byte[] password) throws IOException {

    try {
      // assure that any open document is correctly closed
      closeDocument();
      verifyInitialized = false;

      // and load the document
      this.document = parseDocument(inStream);
      // The stream is kept after parsing, because the signature objects built in getSignatures
      // read the signed byte ranges from it.
      this.inputStream = inStream;

      if (this.document.isEncrypted()) {
        document.decrypt(new String(password));
      }

      verifyInitialized = true;
      // we have no signing
      signingInitialized = false;

    } catch (CryptographyException e) {
      throw new IOException("Could not decrypt document!");
    } catch (Exception e) {
      throw new IOException("Invalid password! " + e.getMessage());
    }
  }

  private PDDocument parseDocument(InputStream in) throws IOException {

    NonSequentialPDFParser parser = new NonSequentialPDFParserExtension(in);
    parser.parse();
    PDDocument document = parser.getPDDocument();

    // add the parser's cross reference table to the document, if accessible
    try {
      // Reads PDFParser's private xrefTrailerResolver by reflection and adds its xref table to the
      // COS document. Any failure is ignored, and the document is returned without the added
      // table.
      Field resolverField = PDFParser.class.getDeclaredField("xrefTrailerResolver");
      resolverField.setAccessible(true);
      XrefTrailerResolver xrefTable = (XrefTrailerResolver) resolverField.get(parser);
      document.getDocument().addXRefTable(xrefTable.getXrefTable());
    } catch (Exception e) {
    }

    return document;
  }

  /**
   * {@inheritDoc}
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#getSignatures()
   */
  public PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException {

    if (!verifyInitialized) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }

    Vector signatures = new Vector();

    // retrieve all signatures, but reorder them by their byte range to get correct order
    List signatureFields = document.getSignatureFields();
    Map fieldMap = new TreeMap();
    for (Iterator iterator = signatureFields.iterator(); iterator.hasNext();) {
      PDSignatureField current = (PDSignatureField) iterator.next();
      if (current.getSignature() == null) {
        continue;
      }
      // The TreeMap is keyed by byteRange[2], the offset where the second signed range starts,
      // right after this signature's Contents. A later revision has a larger offset, so iteration
      // follows document order rather than field order. Fields without a signature value are
      // skipped, and two signatures with the same offset keep only the last one put.
      fieldMap.put(current.getSignature().getByteRange()[2], current);
    }

    // check that only one docMDP signature is included
    boolean isFirstDocMDP = true;

    for (Iterator iterator = fieldMap.values().iterator(); iterator.hasNext();) {
      PDSignatureField signatureField = (PDSignatureField) iterator.next();
      PDSignature current = signatureField.getSignature();

      // take some properties from current element
      String subfilter = current.getSubFilter();

      PdfSignatureDetailsPdfBox signature = null;
      if (Constants.TSPSUBFILTER.equals(subfilter)) {
        // current is a document timestamp
        signature = new DocumentTimestampPdfBox(current, this.inputStream, signatureField.getFullyQualifiedName());
      } else {

        // Signatures are visited in document order, so the error is raised at the second signature
        // carrying a DocMDP reference. Document timestamps are not counted.
        if (CertificationSignaturePdfBox.hasDocMdpReference(current)) {
          if (!isFirstDocMDP) {
            // decision about this signature is in doubt! Do not continue!
            throw new PdfSignatureException("more than 1 DocMdp signature reference dictionary included!");
          } else {
            isFirstDocMDP = false; // set to false for further checks
          }

          // only possible for certification signatures, check also the permission entry!
          COSDictionary legalAttestationDict = (COSDictionary) this.document.getDocumentCatalog()
              .getCOSDictionary().getDictionaryObject(Constants.LEGAL);

          if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(subfilter)) {
            // certification signature using the adbe.x509.rsa_sha1 subfilter
            signature = new AdbeRsaSha1CertificationSignature(current, this.inputStream, legalAttestationDict,
                signatureField.getFullyQualifiedName());
          } else {
            // ok, we have a standard one
            signature = new CertificationSignaturePdfBox(current, this.inputStream, legalAttestationDict,
                signatureField.getFullyQualifiedName());
          }
        } else {

          if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(subfilter)) {
            // approval signature using the adbe.x509.rsa_sha1 subfilter
            signature = new AdbeRsaSha1ApprovalSignature(current, this.inputStream, signatureField.getFullyQualifiedName());
          } else {
            // ok, we have a standard one
            signature = new ApprovalSignaturePdfBox(current, this.inputStream, signatureField.getFullyQualifiedName());
          }
        }
      }

      signatures.add(signature);

    }

    return (PdfSignatureDetails[]) signatures.toArray(new PdfSignatureDetails[0]);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#getCertificationSignature()
   */
  public CertificationSignature getCertificationSignature() throws PdfSignatureException, IOException {

    if (!verifyInitialized) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }
    // retrieve all signatures
    List signatures = document.getSignatureFields();
    // Fields are visited in field order here. The method returns null when no signature has a
    // DocMDP reference and fails on a second one.
    boolean isFirstCertification = true;
    // ensure only 1 certification signature is in the list
    CertificationSignaturePdfBox certificationSignature = null;
    for (Iterator iterator = signatures.iterator(); iterator.hasNext();) {
      PDSignatureField signatureField = (PDSignatureField) iterator.next();
      PDSignature signature = signatureField.getSignature();
      if (signature == null || !CertificationSignaturePdfBox.hasDocMdpReference(signature)) {
        continue;
      }
      if (!isFirstCertification) {
        // decision about this signature is in doubt! Do not continue!
        throw new PdfSignatureException("more than 1 DocMdp signature reference dictionary included!");
      } else {
        isFirstCertification = false; // set to false for further checks
      }

      // we have exactly 1 reference signature all others are taken as not given
      // ok, we have a standard one
      COSDictionary legalAttestationDict = (COSDictionary) this.document.getDocumentCatalog()
          .getCOSDictionary().getDictionaryObject(Constants.LEGAL);

      certificationSignature = new CertificationSignaturePdfBox(signature, this.inputStream, legalAttestationDict,
          signatureField.getFullyQualifiedName());
    }

    return certificationSignature;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pdf.signature.PdfSignatureInstance#getDocumentSecurityStore()
   */
  public PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException {

    // The DSS can be read in either the signing or the verification state.
    if (!verifyInitialized && !signingInitialized) {
      throw new PdfSignatureException("Signature instance not initialized!");
    }

    return new LtvParametersPdfBox(document);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * iaik.pdf.signature.PdfSignatureInstance#addArchivalTimestamp(java.lang.String, java.lang.String, java.lang.String,
   * iaik.pdf.parameters.PadesLTVParameters, java.lang.String)
   */
  public void addArchivalTimestamp(String tspServerUrl, String username, String password, PadesLTVParameters ltvParameters,
      String outputPath) throws PdfSignatureException, IOException, TspVerificationException {
    // delegate with no digest algorithm given
    addArchivalTimestamp(tspServerUrl, username, password, ltvParameters, outputPath, null);
  }

  public void addArchivalTimestamp(String tspServerUrl, String username, String password, PadesLTVParameters ltvParameters,
      String outputPath, String digestOid) throws PdfSignatureException, IOException, TspVerificationException {

    if (!verifyInitialized) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }

    // Only file input has a name, so the path check applies only then.
    String inputPath = this.inputStream.getFileName();
    if (inputPath != null && inputPath.equals(outputPath)) {
      throw new PdfSignatureException("Original file path and destination file path must not be equal!");
    }

    if (ltvParameters == null) {
      throw new PdfSignatureException("LTV parameters are required!");
    }

    int readcount = -1;
    byte[] buf = new byte[8192];

    // copy all content to target
    FileOutputStream fileOutputStream = new FileOutputStream(outputPath);

    try {
      // copy from the original stream, not from the document
      this.inputStream.reset();
      this.inputStream.mark(Integer.MAX_VALUE);
      while ((readcount = this.inputStream.read(buf)) != -1) {
        fileOutputStream.write(buf, 0, readcount);
      }

      // first step add LTV from user

      DocumentSecurityStore dss = new DocumentSecurityStore(document);
      CertificateValidationData globalValidationData = ltvParameters.getGlobalValidationData();
      if (globalValidationData != null) {
        dss.storeCertificates(globalValidationData.getCertificates());
        dss.storeCrls(globalValidationData.getCrls());
        dss.storeOcspResponses(globalValidationData.getOcspResponses());
      }

      Map allValidationData = ltvParameters.getValidationData();
      if (allValidationData != null) {
        Iterator keyIterator = allValidationData.entrySet().iterator();
        while (keyIterator.hasNext()) {
          Map.Entry current = (Map.Entry) keyIterator.next();
          dss.putValidationData((String) current.getKey(), (CertificateValidationData) current.getValue());
        }
      }

      addTimestamp(tspServerUrl, username, password, outputPath, fileOutputStream, digestOid);
    } finally {
      fileOutputStream.close();
    }
  }

  private void addTimestamp(String tspServerUrl, String username, String password, String outputPath,
      FileOutputStream outputStream, String digestOid) throws PdfSignatureException, IOException, TspVerificationException {

    try {

      // the signature needs a empty but existing signature contents entry which is kept as placeholder as long the real
      // contents is calculated after blob creation
      PDSignature signature = new PDSignature();
      signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
      signature.setSubFilter((COSName) subFilterNames.get(Constants.SubFilter.ETSI_RFC3161));

      signature.setType(COSName.DOC_TIME_STAMP);
      signature.setSignDate(Calendar.getInstance());

      IAIKSignatureImplementation signer = new IAIKSignatureImplementation(tspServerUrl, username, password, digestOid);

      // do the signing:
      document.addSignature(signature, signer);

      // now we can save the document

      FileInputStream inputStream = new FileInputStream(outputPath);
      try {
        document.saveIncremental(inputStream, outputStream);
      } catch(NoSuchMethodError noSuchMethod){
        // fall back to a reflective call for PDFBox versions with a different saveIncremental signature
        try {
          document.getClass().getMethod("saveIncremental",
            new Class[] { FileInputStream.class, OutputStream.class }).invoke(document, new Object[] { inputStream, outputStream });
        } catch (InvocationTargetException t) {
          Throwable cause = t.getTargetException() != null ? t.getTargetException() : t.getCause();
          if (cause == null) {
            throw noSuchMethod;
          } else if (cause instanceof COSVisitorException) {
            throw (COSVisitorException) cause;
          } else if (cause instanceof IOException) {
            throw (IOException) cause;
          }
          throw noSuchMethod;
        } catch (Exception e) {
          throw noSuchMethod;
        }
      } finally {
        inputStream.close();
      }

    } catch (SignatureException e) {
      if (e.getCause() instanceof PdfSignatureException) {
        throw (PdfSignatureException) e.getCause();
      } else if (e.getCause() instanceof TspVerificationException) {
        throw (TspVerificationException) e.getCause();
      } else if (e.getCause() instanceof CmsCadesException) {
        throw new PdfSignatureException(e.getCause());
      }
      throw new PdfSignatureException(e);
    } catch (COSVisitorException e) {
      // saveIncremental wraps the SignatureException of the signer
      if (e.getCause() instanceof SignatureException && e.getCause().getCause() instanceof TspVerificationException) {
        throw (TspVerificationException) e.getCause().getCause();
      }
      throw new PdfSignatureException(e);
    } finally {
      // ensure that document gets closed!
      closeDocument();
      verifyInitialized = false;
    }

  }

  // estimate the space required for the signature contents
  private int estimateSignatureSize(int signatureType) {
    // Example: a CAdES-detached signature with two 1000-byte certificates and an estimated length
    // of 500 gives 700 + 500 + 2000 + 190 + 190 = 3580 bytes.
    int additional = 700; // signed attributes, algorithmIdentifier

    int certSize = 0;
    for (int i = 0; i < certificateChain.length; i++) {
      try {
        certSize += certificateChain[i].getEncoded().length;
      } catch (CertificateEncodingException e1) {
        // shouldn't happen, now use a ok assumption of 2000
        certSize += 2000;
      }
    }

    additional += parameters.getEstimatedLength();

    // finally add certificates
    additional += certSize;

    // Signature type 1 is the ADOBE_PKCS7_SHA1 case and reserves 20 extra bytes.
    if (signatureType == 1) {
      // empty signed value object
      additional += 20;
    }

    if (parameters.getSignatureEncoding() == Constants.SubFilter.ETSI_CADES_DETACHED) {
      //  Overhead of CAdES-BES signature attributes
      additional += 95 * certificateChain.length;
      //  Overhead of CAdES-T attributes 
      additional += 95 * certificateChain.length;
    }
    return additional;
  }

  /**
   * Releases the document and input and resets both states. Every Throwable is swallowed so it can
   * run from finally blocks and before reuse.
   */
  public void closeDocument() {
    try {
      if (document != null) {
        this.document.close();
        this.document = null;
      }
      if (this.inputStream != null) {
        this.inputStream.forceClose();
        this.inputStream = null;
      }
      this.verifyInitialized = false;
      this.signingInitialized = false;
    } catch (Throwable t) {
      // do not throw anything in this method!
    }
  }

}
