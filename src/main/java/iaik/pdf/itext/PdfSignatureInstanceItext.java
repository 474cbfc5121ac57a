/*
 * Signs PDF documents and inspects or timestamps already signed ones through iText, with one
 * instance switching between a signing mode and a verification mode. initSign opens the PDF in a
 * PdfReader and an append-mode PdfStamper and stores the key, the chain and the parameters. sign
 * or certify then reserves space in the signature dictionary, builds a CMS/CAdES signature over
 * the byte-range stream and writes it, padded, into that space. initVerify opens only a reader:
 * getSignatures and getCertificationSignature classify the signature fields, and
 * addArchivalTimestamp appends validation data and an RFC 3161 document timestamp to a new output.
 * Every init call first closes the previous document, and the initialized and verifying flags
 * decide which methods may run, so calls must follow the matching init.
 */
package iaik.pdf.itext;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import iaik.cms.CMSException;
import iaik.pdf.cmscades.CadesSignature;
import iaik.pdf.cmscades.CadesSignatureStream;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.CertificateValidationData;
import iaik.pdf.parameters.LegalContentAttestation;
import iaik.pdf.parameters.LegalContentAttestation.ContentType;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.CertificationSignature;
import iaik.pdf.signature.CertificationSignature.ModificationPermission;
import iaik.pdf.signature.Constants;
import iaik.pdf.signature.Constants.SubFilter;
import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;
import iaik.pdf.signature.PdfSignatureInstance;
import iaik.tsp.TspVerificationException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

/**
 * PDF-Signature instance for using Itext for implementation specific PDF implementations.
 * 
 */
public class PdfSignatureInstanceItext extends PdfSignatureInstance {

  /**
   * The one reader shared by both modes: it holds the source document for signing and the parsed
   * document for verification and timestamping, and it is replaced by each init call and closed by
   * closeDocument.
   */
  private PdfReader reader = null;
  
  /**
   * Set only by a successful initSign and cleared by initVerify and closeDocument; sign, certify
   * and getSignatureAppearanceSetter depend on it.
   */
  private boolean initialized = false;
  /**
   * Set only by initVerify and cleared by initSign and closeDocument, so at most one of the two
   * mode flags is true at a time.
   */
  private boolean verifying = false;
  
  /** Signature parameters. */
  private PdfSignatureParameters signatureParameters;
  
  /** Signer's private key. */
  private PrivateKey privateKey;
  /** Certificate chain of signer certificate until root certificate. */
  private X509Certificate[] certificateChain;
  
  /**
   * Path of the original PDF file for verifying. <code>null</code> for initVerify using
   * InputStream.
   */
  private String verifyFilePath;
  
  /**
   * Signature appearance instance of iTextPdf - must be the same when signing PDF.
   */
  private PdfSignatureAppearance signatureAppearance;
  
  /**
   * PdfWriter instance. Must be the same instance as used when creating the signature appearance.
   * Used to add validation information when adding an archival timestamp.
   */
  private PdfWriter pdfWriter;
  
  /** Output file stream opened by initSign with a destination path; closed after signing. */
  private FileOutputStream destinationStream;
  
  /**
   * Field name of the certification signature found by getSignatures(), otherwise
   * <code>null</code>.
   */
  private String certificationSignatureFieldName;
  
  /** Renaming-Map from PdfNames to Constants.SubFilter. */
  protected static HashMap PDF_NAME_TO_SUB_FILTER = new HashMap() {
    {
      // Each key is an iText subfilter name mapped to the library's SubFilter constant, the
      // reverse of the map below.
      put(PdfName.ADBE_PKCS7_DETACHED, SubFilter.ADOBE_PKCS7_DETACHED);
      put(PdfName.ADBE_PKCS7_SHA1, SubFilter.ADOBE_PKCS7_SHA1);
      put(PdfName.ETSI_CADES_DETACHED, SubFilter.ETSI_CADES_DETACHED);
      put(PdfName.ETSI_RFC3161, SubFilter.ETSI_RFC3161);
    }
  };

  /** Renaming-Map from Constants.SubFilter to PdfNames. */
  private static HashMap SUB_FILTER_TO_PDF_NAME = new HashMap() {
    {
      // signInternal and estimateSignatureLength use this to get the PDF /SubFilter name for the
      // configured encoding; an encoding missing from this map yields a null name.
      put(SubFilter.ADOBE_PKCS7_DETACHED, PdfName.ADBE_PKCS7_DETACHED);
      put(SubFilter.ADOBE_PKCS7_SHA1, PdfName.ADBE_PKCS7_SHA1);
      put(SubFilter.ETSI_CADES_DETACHED, PdfName.ETSI_CADES_DETACHED);
      put(SubFilter.ETSI_RFC3161, PdfName.ETSI_RFC3161);
    }
  };
  
  /**
   * Maps each certification permission to the integer that signInternal passes to
   * setCertificationLevel on the signature appearance.
   */
  private static HashMap PERMISSION_CODES = new HashMap() {
    {
      put(ModificationPermission.NoModifications,
          Integer.valueOf(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED));
      put(ModificationPermission.SignaturesFormsTemplates,
          Integer.valueOf(PdfSignatureAppearance.CERTIFIED_FORM_FILLING));
      put(ModificationPermission.AnnotationsSignaturesFormsTemplates,
          Integer.valueOf(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS));
    }
  };
  
  
  /** 
   * Initialize signing process. path of the source file and the destination file must not be the
   * same.
   * 
   * @param originalPath
   *          The path of the file to be signed.
   * @param ownerPassword
   *          Owner password for the pdf file.
   * @param destinationPath
   *          The destination path of the signed file.
   * @param privateKey
   *          The private key to use for signing.
   * @param certificateChain
   *          The certificate chain belonging to the private key.
   * @param signatureParameters
   *          Parameters to be used during signature creation.
   *       
   * @throws IOException
   * @throws PdfSignatureException
   *          Thrown if the paths are equal, a required argument is <code>null</code> or the
   *          certificates or the PDF can't be processed.
   */
  @Override
  public void initSign(String originalPath, byte[] ownerPassword, String destinationPath,
      PrivateKey privateKey, Certificate[] certificateChain,
      PdfSignatureParameters signatureParameters) throws IOException, PdfSignatureException {
    // String equality only, so two different spellings of the same file pass this check; it is
    // done before any stream is opened, so an equal pair creates or truncates nothing.
    if (originalPath.equals(destinationPath)) {
      throw new PdfSignatureException(
          "Original file path and destination file path must not be equal!");
    }
    // Both file streams are opened here and handed on; the reader holds the original in memory.
    // The destination file is created or truncated even if the stream overload then rejects its
    // arguments, and closed again then.
    FileInputStream original = new FileInputStream(originalPath);
    FileOutputStream destination = new FileOutputStream(destinationPath);
    boolean done = false;
    try {
      this.initSign(original, ownerPassword,
          destination, privateKey, certificateChain, signatureParameters);
      this.destinationStream = destination;
      done = true;
    } finally {
      original.close();
      if (!done) {
        destination.close();
      }
    }
  }
    
  /**
   * Initialize signing process.
   * 
   * @param inputStream
   *          InputStream for reading the file to be signed.
   * @param ownerPassword
   *          Owner password for the pdf file.
   * @param outputStream
   *          The OutputStream for the signed file. 
   * @param privateKey
   *          The private key to use for signing.
   * @param certificateChain
   *          The certificate chain belonging to the private key.
   * @param signatureParameters
   *          Parameters to be used during signature creation.
   *          
   * @throws IOException
   * @throws PdfSignatureException
   */
  @Override
  public void initSign(InputStream inputStream, byte[] ownerPassword,
      OutputStream outputStream, PrivateKey privateKey,
      Certificate[] certificateChain,
      PdfSignatureParameters signatureParameters) throws IOException, PdfSignatureException {
    // Closes any reader from an earlier init and clears both mode flags, so a failure below leaves
    // the instance uninitialized rather than in a half-set state.
    this.closeDocument();
    try {
      // The checks run before any field is assigned, so a rejected call leaves the key, chain and
      // parameters of no session in place.
      if (privateKey == null) {
        throw new PdfSignatureException("Signer's private key is required!");
      }
      if (certificateChain == null) {
        throw new PdfSignatureException("At least the signer certificate is required!");
      }
      if (signatureParameters == null) {
        throw new PdfSignatureException("Parameters are required!");
      }

      this.privateKey = privateKey;
      // Converts the generic chain to IAIK X509Certificate objects; a parse failure surfaces as
      // CertificateException and is wrapped below. Element 0 is treated as the signer certificate
      // from here on.
      this.certificateChain = Util.convertCertificateChain(certificateChain);
      this.signatureParameters = signatureParameters;
      // The owner password lets iText open encrypted PDFs with full rights, which a stamper needs
      // in order to modify them.
      this.reader = new PdfReader(inputStream, ownerPassword);
      // Append mode (last argument true) writes the signature as an incremental update after the
      // original bytes, so earlier signatures keep covering their byte ranges; '\0' keeps the
      // original PDF version and null means no temporary file.
      PdfStamper stamper = PdfStamper.createSignature(reader, outputStream, '\0', null, true);
      // Full compression stores the objects of the added revision in compressed object streams.
      stamper.setFullCompression();
      // This appearance must be the one preClose and close are called on in signInternal, which is
      // why it is kept in a field.
      this.signatureAppearance = stamper.getSignatureAppearance();
      // Reason, location and contact are set here for the visible appearance; signInternal also
      // writes them into the signature dictionary, where empty values are skipped.
      signatureAppearance.setCertificate(this.certificateChain[0]);
      signatureAppearance.setReason(signatureParameters.getSignatureReason());
      signatureAppearance.setLocation(signatureParameters.getSignatureLocation());
      signatureAppearance.setContact(this.signatureParameters.getSignatureContactInfo());
      
      // Only after every step above succeeded does the instance count as ready to sign.
      this.initialized = true;
      this.verifying = false;
    } catch (CertificateException e) {
      // Both checked failures are wrapped so that callers only see PdfSignatureException or
      // IOException.
      throw new PdfSignatureException("Certificates can't be parsed.", e);
    } catch (DocumentException e) {
      throw new PdfSignatureException("Original PDf can't be processed.", e);
    }
  }
  
  /**
   * Gets the Signature Appearance setter if a signing is initialized.
   * 
   * @return signature appearance setter, or <code>null</code> if signing is not initialized.
   * 
   * @see #initSign(String, byte[], String, PrivateKey, java.security.cert.Certificate[], PdfSignatureParameters)
   */
  public SignatureAppearanceSetter getSignatureAppearanceSetter() {
    // Before initSign, or after initVerify or closeDocument, there is no appearance to wrap.
    if (!initialized) {
      return null;
    }
    // A new wrapper is built on each call, but all of them act on the same appearance that
    // signInternal later closes, so appearance changes must be made before sign or certify.
    return new SignatureAppearanceSetter(signatureAppearance);
  }
  
  /**
   * Initialize signature verification process.
   * 
   * @param filePath string containing the path to a file
   * @param ownerPassword the password to read the PDF file, or null for no password
   * 
   * @throws IOException if file can't be read or shown to be damaged.
   */
  @Override
  public void initVerify(String filePath, byte[] ownerPassword) throws IOException {
    // Ends any signing session: the flags are reset and the signing appearance and cached
    // certification field name are dropped below.
    this.closeDocument();
    this.reader = new PdfReader(filePath, ownerPassword);
    // Kept only so that addArchivalTimestamp can refuse to write its output over this same path.
    this.verifyFilePath = filePath;
    // Clearing the appearance makes addArchivalTimestamp create a fresh stamper unless
    // getDocumentTimestampSignatureAppearanceSetter is called in this session.
    this.signatureAppearance = null;
    this.verifying = true;
    this.initialized = false;
    this.certificationSignatureFieldName = null;
  }
  
  /**
   * Initialize signature verification process.
   * 
   * @param inputStream InputStream containing the data to be verified.
   * @param ownerPassword the password to read the PDF file, or null for no password
   *
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void initVerify(InputStream inputStream, byte[] ownerPassword) throws IOException {
    this.closeDocument();
    this.reader = new PdfReader(inputStream, ownerPassword);
    // No path is known for a stream, so addArchivalTimestamp skips its same-path check.
    this.verifyFilePath = null;
    this.signatureAppearance = null;
    this.verifying = true;
    this.initialized = false;
    this.certificationSignatureFieldName = null;
  }
  
  /**
   * Creates an approval signature.
   * 
   * @throws PdfSignatureException
   * @throws IOException
   */
  @Override
  public void sign() throws PdfSignatureException, IOException {
    // With no permission the appearance keeps no certification level, so the result is an approval
    // signature.
    this.signInternal(null, null);
  }
  
  /**
   * Creates an approval signature, or a certification signature if a permission is given.
   * 
   * @throws PdfSignatureException
   * @throws IOException
   */
  private void signInternal(ModificationPermission permission,
      LegalContentAttestation legalContentAttestation) 
          throws PdfSignatureException, IOException {
    // Flow: build the signature dictionary, reserve hex space for /Contents, let iText compute the
    // byte ranges in preClose, sign the range stream, then write the padded signature with close.
    // The order is fixed by iText, since the range stream exists only after preClose.
    try {
      // Also fails after initVerify, because initVerify clears this flag.
      if (!this.initialized) {
        throw new PdfSignatureException("Signing not yet initialized! "
                                          + "Use initSign before signing!");
      }
      
      // A null result, for an encoding absent from SUB_FILTER_TO_PDF_NAME, is passed on as the
      // dictionary's subfilter.
      PdfName subFilter = (PdfName)SUB_FILTER_TO_PDF_NAME.
        get(this.signatureParameters.getSignatureEncoding());
      
      // Adobe.PPKLite is used as the /Filter for every subfilter.
      PdfSignature signatureDict = new PdfSignature(PdfName.ADOBE_PPKLITE, subFilter);
      // Null and empty values are both left out of the dictionary, so no empty /Reason, /Location
      // or /ContactInfo entry is written.
      if (this.signatureParameters.getSignatureReason() != null
         && !this.signatureParameters.getSignatureReason().equals("") ) {
        signatureDict.setReason(this.signatureParameters.getSignatureReason());
      }
      if (this.signatureParameters.getSignatureLocation() != null
         && !this.signatureParameters.getSignatureLocation().equals("")) {
        signatureDict.setLocation(this.signatureParameters.getSignatureLocation());
      }
      if (this.signatureParameters.getSignatureContactInfo() != null
          && !this.signatureParameters.getSignatureContactInfo().equals("") ) {
        signatureDict.setContact(this.signatureParameters.getSignatureContactInfo());
      }
      // The signing time in the dictionary is taken from the appearance, so the dictionary and the
      // appearance show the same date.
      signatureDict.setDate(new PdfDate(this.signatureAppearance.getSignDate()));
      
      // A permission is given only through certify; it makes this signature a certification
      // signature with the matching level from PERMISSION_CODES.
      if (permission != null) {
        this.signatureAppearance.setCertificationLevel(
            ((Integer)PERMISSION_CODES.get(permission)).intValue());
        // The attestation is written into the document catalog before preClose, so it becomes part
        // of the signed byte ranges.
        if (legalContentAttestation != null) {
          addLegalContentAttestation(reader.getCatalog(), legalContentAttestation);
        }
      }
      
      // The dictionary must be set before preClose, which writes it into the output.
      signatureAppearance.setCryptoDictionary(signatureDict);
      
      // Example: an ADOBE_PKCS7_SHA1 encoding gives the name ADBE_PKCS7_SHA1, so digestType is 1;
      // the CAdES and other PKCS#7 encodings give 2.
      int digestType;
      if (subFilter == PdfName.ADBE_PKCS7_SHA1) {
        digestType = 1;
      } else {
        digestType = 2;
      }
      
      // The estimate must be at least the encoded signature length, because the reserved space
      // cannot grow after preClose.
      int estimatedLength = this.estimateSignatureLength(digestType);
      
      HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
      // Each byte takes two hex digits plus the enclosing angle brackets: an estimate of 3000
      // bytes reserves 3000 * 2 + 2 = 6002 characters for /Contents.
      exc.put(PdfName.CONTENTS, new Integer((estimatedLength * 2) + 2));
      // preClose writes everything except the /Contents value and fixes the byte ranges that the
      // stream below covers.
      signatureAppearance.preClose(exc);
      
      // The stream yields the document bytes except the reserved /Contents gap, which is the data
      // the signature must cover.
      InputStream dataToDigest = signatureAppearance.getRangeStream();
      byte[] encodedSignature;
      // For adbe.pkcs7.sha1 the document bytes are first hashed here and the signature is built
      // over the digest; the other encodings feed the range stream straight into the signature.
      if (this.signatureParameters.getSignatureEncoding().equals(SubFilter.ADOBE_PKCS7_SHA1)) {
        MessageDigest messageDigest;
        // sign with pkcs7-signed-data-sha1
        try {
          // The IAIK provider is tried first; if it is not installed, any installed SHA1 provider
          // is used, and a total absence of SHA1 ends as GeneralSecurityException below.
          messageDigest = MessageDigest.getInstance("SHA1", "IAIK");
        } catch (NoSuchProviderException e) {
          messageDigest = MessageDigest.getInstance("SHA1");
        }
        
        // The range stream is read in 1024-byte chunks until end of stream, so documents of any
        // size are hashed without being held in memory.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = dataToDigest.read(buffer)) != -1) {
          messageDigest.update(buffer, 0, len);
        }
        byte messageDigestBytes[] = messageDigest.digest();
        
        // create signature over the digest
        CadesSignature signature = new CadesSignature(messageDigestBytes, digestType);
        // The whole chain is passed on with the key and parameters, and its size also drives
        // estimateSignatureLength.
        signature.addSignerInfo(this.privateKey, this.certificateChain, this.signatureParameters);
        // encode signature
        encodedSignature = signature.encodeSignature();
      } else {
        // create signature over the byte range stream
        CadesSignatureStream signature = new CadesSignatureStream(dataToDigest, digestType);
        // Same signer data as the SHA1 branch; here the signature object consumes the range stream
        // itself.
        signature.addSignerInfo(this.privateKey, this.certificateChain, this.signatureParameters);

        // encode signature
        ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
        // The encoding is collected in memory, as it has to be copied into the padded array below.
        signature.encodeSignature(signatureOutputStream);
        encodedSignature = signatureOutputStream.toByteArray();
      }

      // Nothing can be written if the estimate was too small; the appearance has been preClosed
      // but is never closed, so the output that initSign opened is closed below.
      if (estimatedLength < encodedSignature.length) {
        throw new IOException("Signature too large for allocated space,"
            + " unknown attributes may be used");
      }
      
      // re-allocate array
      byte paddedSignature[] = new byte[estimatedLength];
      // Trailing bytes stay zero, so /Contents always has exactly the reserved length: e.g. 2850
      // encoded bytes in a 3000-byte reservation leave 150 zero bytes.
      System.arraycopy(encodedSignature, 0, paddedSignature, 0, encodedSignature.length);
        
      // Only the /Contents value is supplied to close; iText fills it into the gap reserved by
      // preClose.
      PdfDictionary dictionaryContent = new PdfDictionary(); 
      dictionaryContent.put(PdfName.CONTENTS,
          new PdfString(paddedSignature).setHexWriting(true));
      // close completes the output written to the initSign stream.
      signatureAppearance.close(dictionaryContent);
    } catch (DocumentException e) {
      // iText, digest and CMS errors are all wrapped, while IOException, including the too-large
      // case, passes through unchanged.
      throw new PdfSignatureException("error during pdf signature creation.", e);
    } catch (GeneralSecurityException e) {
      throw new PdfSignatureException("error digesting data for used subfilter adbe.pkcs7.sha1.", e);
    } catch (CmsCadesException e) {
      throw new PdfSignatureException("error during signature creation.", e);
    } finally {
      // closing the appearance has closed it already, unless a step failed after preClose
      if (this.destinationStream != null) {
        this.destinationStream.close();
      }
    }
  }
  
  /**
   * Adds the legal content to the catalog of the stream.
   * 
   * @param catalog
   *          The catalog of the pdf file.
   * @param legalContent
   *          The legal content to add to the catalog.
   */
  private void addLegalContentAttestation(PdfDictionary catalog,
    LegalContentAttestation legalContent) {
    // Builds the legal attestation dictionary; it is attached to the catalog only if at least one
    // entry was added.
    PdfDictionary legal = new PdfDictionary();
    // Stays true only if there are no content entries, no attestation text and the optional
    // content flag is false.
    boolean messageEmpty = true;

    // add content-type elements to message
    HashMap entries = legalContent.getEntries();
    if (!entries.isEmpty()) {
      messageEmpty = false;
      Iterator entryIterator = entries.entrySet().iterator();
      while (entryIterator.hasNext()) {
        Map.Entry entry = (Entry)entryIterator.next();
        // Each content type becomes a PDF name whose number value is the count stored with it in
        // the entries map.
        String contentName = LegalContentAttestation
          .getContentName((ContentType)entry.getKey());
        PdfNumber nr = new PdfNumber(((Integer)entry.getValue()).intValue());
        legal.put(new PdfName(contentName), nr);
      }
    }
    // add the attestation text
    String attestation = legalContent.getAttestationString();
    // Both null and empty text leave out the /Attestation entry.
    if (attestation != null && attestation.length() != 0) {
      PdfString attestationString = new PdfString(attestation);
      legal.put(new PdfName("Attestation"), attestationString);
      messageEmpty = false;
    }
    // if optional content flag was set
    boolean flag = legalContent.getOptionalContentFlag();
    // Only a true flag is written, so a false flag and a missing entry mean the same.
    if (flag) {
      PdfBoolean optional = new PdfBoolean(flag);
      legal.put(new PdfName("OptionalContent"), optional);
      messageEmpty = false;
    }
    // add element with path legal to current catalog
    // if message has still entries, add to path
    if (!messageEmpty) {
      // An empty dictionary is never added, so the catalog stays unchanged when the attestation
      // holds no data.
      catalog.put(new PdfName(Constants.LEGAL), legal);
    }
  }
  
  /** Certify using DocMdp with SignaturesFormsTemplates permission. */
  @Override
  public void certify() throws PdfSignatureException, IOException {
    // The default level is the SignaturesFormsTemplates entry of PERMISSION_CODES.
    this.certify(ModificationPermission.SignaturesFormsTemplates, null);
  }
  
  /**
   * Certifies with the given permission and no legal content attestation; a null permission
   * creates an approval signature instead.
   */
  @Override
  public void certify(ModificationPermission permission)
      throws PdfSignatureException, IOException {
    this.certify(permission, null);
  }
  
  /**
   * Certifies through the same path as sign; the attestation is only written when the permission
   * is not null.
   */
  @Override
  public void certify(ModificationPermission permission, LegalContentAttestation legalContent)
      throws PdfSignatureException, IOException {
    // All checks, including whether initSign ran, happen in signInternal.
    this.signInternal(permission, legalContent);
  }
  
  
  /**
   * Estimate how long a signature is going to be to reserve enough space in the signature appearance
   * <code>signatureAppearance</code>.
   * 
   * @param digestType digest type for signing: 1 when using subfilter adbe.pkcs7.sha1,
   *        otherwise 2.
   * @return Estimated length of the signature.
   */
  private int estimateSignatureLength(int digestType) {  
    // The certificate encodings dominate the size, since the signature embeds the whole chain.
    int estimatedSignerInfoLength = 0;
    for (X509Certificate certificate : this.certificateChain) {
      try {
        // A certificate that cannot be encoded still reserves 2000 bytes, so the estimate never
        // drops it.
        estimatedSignerInfoLength += certificate.getEncoded().length;
      } catch (CertificateEncodingException e) {
        // should not happen on signing side.
        estimatedSignerInfoLength += 2000;
      }
    }
    // rough estimation of the fix length of the signature
    int estimatedLength = 700
        + this.signatureParameters.getEstimatedLength()
        + estimatedSignerInfoLength;
    // additionally consider the length for used signing digest
    if (digestType == 1) {
      // Example: chain certificates of 1200 and 900 bytes and a parameter estimate of 500 give 700
      // + 500 + 2100 = 3300; the SHA1 encoding makes it 3320.
      estimatedLength += 20;
    }
    // if ETSI.CaDES.detached
    if (((PdfName)SUB_FILTER_TO_PDF_NAME.get(this.signatureParameters.getSignatureEncoding()))
        .equals(PdfName.ETSI_CADES_DETACHED)) {
      // additionally, consider an amount for signing time + cades signing certificate attribute +
      // cades certificate values attribute length per certificate in certificate chain.
      estimatedLength += this.certificateChain.length * 190;
    }
    // For ETSI.CAdES.detached, the two-certificate chain of the example adds 2 * 190 = 380, giving
    // 3680.
    return estimatedLength;
  }
    
  /************************** VERIFICATION METHODS ************************/
  
  /**
   * Returns the signature contained in the from initVerify(...) parsed file.
   * 
   * @return Array of detected signatures. If no signature are contained, an empty array will be
   *         returned.
   * 
   * @throws PdfSignatureException
   *           If initVerify not called before or a signature is invalid.
   * @throws IOException
   *           If an I/O error occurs.
   */
  @Override
  public PdfSignatureDetails[] getSignatures() throws PdfSignatureException, IOException {
    // Only initVerify enables this method; after initSign or closeDocument it throws.
    if (!verifying) {
      throw new PdfSignatureException("Verifying not yet initialized! "
          + "Use initVerify before any verifying methods!");
    }

    // list of signatures found in the pdf stream
    Vector signatures = new Vector();
    
    // mapping of signatures by the start of the second byte range.
    // (byterange-third-element, (signature name, signature dictionary))
    Map<Long, Map<String, PdfDictionary>> signatureDictionaries;
    // The TreeMap orders signatures by the offset where their second signed range starts, i.e. by
    // their position in the file, so earlier revisions come first; two fields with the same offset
    // keep only the last one put.
    signatureDictionaries = new TreeMap<Long, Map<String, PdfDictionary>> ();
    
    // Only fields iText recognizes as signature fields are returned by getSignatureNames.
    AcroFields acroFields = this.reader.getAcroFields();
    ArrayList signatureNames = acroFields.getSignatureNames();
    
    Iterator signatureIterator = signatureNames.iterator();
    while (signatureIterator.hasNext()) {
      String signatureName = (String)signatureIterator.next();
      PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureName);
      
      // a byte range is required
      PdfArray byteRangeArray = signatureDictionary.getAsArray(PdfName.BYTERANGE);
      // A signature with no /ByteRange aborts the whole listing instead of being skipped.
      if (byteRangeArray == null) {
        throw new PdfSignatureException("Invalid signature " + signatureName
            + ": no byterange given.");
      }
      // Element 2 of the range is the start offset of the second signed range, taken as the sort
      // key below.
      long byteRange[] = getByteRange(byteRangeArray, signatureName);
      
      // add signature to list
      Map<String, PdfDictionary> inner = new HashMap<String, PdfDictionary>();
      inner.put(signatureName, signatureDictionary);
      signatureDictionaries.put(new Long(byteRange[2]), inner);
    }


    // Indicates whether a certification signature was found.
    boolean foundCertificationSignature = false;
    // Each inner map holds exactly one name and dictionary pair, so only its first entry is read.
    Iterator<Map<String, PdfDictionary>> sigIter = signatureDictionaries.values().iterator();
    while (sigIter.hasNext()) {
      Map<String, PdfDictionary> signature = sigIter.next();
      Iterator<Map.Entry<String, PdfDictionary>> iter = signature.entrySet().iterator();
      if (iter.hasNext()) {
        Map.Entry<String, PdfDictionary> sigEntry = iter.next();
        PdfDictionary sigDict = sigEntry.getValue();
        
        PdfName subFilter = sigDict.getAsName(PdfName.SUBFILTER);
        // RFC 3161 subfilters are document timestamps and are not checked for a certification
        // permission.
        if (PdfName.ETSI_RFC3161.equals(subFilter)) {
          // Document timestamp found
          signatures.add(new DocumentTimestampItext(
              this.reader, sigDict, sigEntry.getKey()));
          // Timestamps do not count toward the single-certification rule below.
          continue;
        }
        
        // A non-null permission marks the field as a certification signature; a null one makes it
        // an approval signature.
        ModificationPermission permission =
            CertificationSignatureItext.parsePermission(sigDict);
        if (permission != null) {
          // Two signature fields that yield a permission make the whole listing fail.
          if (foundCertificationSignature) {
            throw new PdfSignatureException(
                "more than 1 DocMdp signature reference dictionary included!");
          }
          signatures.add(PdfName.ADBE_X509_RSA_SHA1.equals(subFilter)
            ? new CertificationSignatureItextRsa(this.reader, sigDict, sigEntry.getKey(), permission)
            : new CertificationSignatureItext(
              this.reader, sigDict, sigEntry.getKey(), permission));
          foundCertificationSignature = true;
          // Cached so getCertificationSignature can go straight to this field without scanning all
          // signatures again.
          this.certificationSignatureFieldName = sigEntry.getKey();
        } else {
          signatures.add(PdfName.ADBE_X509_RSA_SHA1.equals(subFilter)
              ? new ApprovalSignatureItextRsa(this.reader, sigDict, sigEntry.getKey())
              : new ApprovalSignatureItext(this.reader, sigDict, sigEntry.getKey()));
        }
      }
    }
    
    // The array follows the TreeMap order, so its entries appear in file order; no signatures
    // gives an empty array.
    return (PdfSignatureDetails[])signatures.toArray(new PdfSignatureDetails[0]);
  }

  /**
   * Converts a /ByteRange array into longs, keeping its size and order; any element that is not a
   * number raises PdfSignatureException naming the signature.
   */
  protected static long[] getByteRange(PdfArray byteRangeArray, String signatureName)
      throws PdfSignatureException {
    long byteRange[] = new long[byteRangeArray.size()];
    for (int i = 0; i < byteRangeArray.size(); i++) {
      PdfNumber pn = byteRangeArray.getAsNumber(i);
      // getAsNumber gives null for non-number elements, which is the only format check made here;
      // the number of elements is not checked.
      if (pn == null) {
        throw new PdfSignatureException("Invalid signature " + signatureName
          + ": byterange has invalid format.");
      }
      byteRange[i] = pn.longValue();
    }
    return byteRange;
  }
  
  /**
   * Returns the certification signature used in the document. <code>null</code> if no certification
   * signature can be found.
   * 
   * @return The CertificationSignature instance or <code>null</code> if none certification
   *         signature can be found.
   * 
   * @throws PdfSignatureException
   *           If initVerify not called before.
   * @throws IOException
   *           If an I/O error occurs.
   */
  @Override
  public CertificationSignature getCertificationSignature()
      throws PdfSignatureException, IOException {
    // Like getSignatures, this needs an active verification session.
    if (!verifying) {
      throw new PdfSignatureException(
          "Verifying not yet initialized! Use initVerify before any verifying methods!");
    }
    AcroFields acroFields = this.reader.getAcroFields();
    // The cached name is set only by getSignatures, and initVerify resets it, so it always refers
    // to the current document.
    if (this.certificationSignatureFieldName != null) {
      PdfDictionary signatureDictionary =
           acroFields.getSignatureDictionary(certificationSignatureFieldName);
      if (signatureDictionary != null) {
        // The cached field is checked again; if it no longer yields a permission, the full scan
        // below runs.
        ModificationPermission permission = CertificationSignatureItext.parsePermission(signatureDictionary);
        if (permission != null) {
          return new CertificationSignatureItext(
              this.reader, signatureDictionary, this.certificationSignatureFieldName, permission);
        }
      }
    }

    // not already parsed
    CertificationSignatureItext foundCertSig = null;
    // The scan enforces the same at-most-one certification rule as getSignatures, but does not
    // fill the cache.
    boolean foundCertificationSignature = false;
    // Unlike getSignatures, this scan does not skip document timestamps and uses iText's name
    // order rather than byte offsets.
    ArrayList signatureNames = acroFields.getSignatureNames();
    Iterator signatureNameIterator = signatureNames.iterator();
    while (signatureNameIterator.hasNext()) {
      String signatureName = (String)signatureNameIterator.next();
      PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureName);
      ModificationPermission permission = CertificationSignatureItext.parsePermission(signatureDictionary);
      if (permission != null) {
        if (foundCertificationSignature) {
          throw new PdfSignatureException(
              "more than 1 DocMdp signature reference dictionary included!");
        }
        foundCertSig = new CertificationSignatureItext(this.reader,
            signatureDictionary, signatureName, permission);
        foundCertificationSignature = true;
      }
    }
    // null when no field yields a permission.
    return foundCertSig;
  }
  
  /**
   * Reads the document security store (DSS) of the document opened with initSign or initVerify.
   */
  @Override
  public PadesLTVParameters getDocumentSecurityStore() throws PdfSignatureException, IOException {
    if (!verifying && !initialized) {
      throw new PdfSignatureException("Signature instance not initialized!");
    }
    return new LtvParametersItext(this.reader.getCatalog());
  }

  /**
   * Adds a document timestamp (LTV capable signature) to the PDF document.
   * 
   * @param tsaUrl
   *          Url of the timestamp authority.
   * @param tspUsername
   *          Username to authenticate against the timestamp authority.
   * @param tspPassword
   *          Password to authenticate against the timestamp authority.
   * @param ltvParameters
   *          LTV data used for the timestamp.
   * @param outputPath
   *          Path for the output file. Must not be equal to the path used in initVerify before to
   *          prevent overwriting the original file.
   * @throws PdfSignatureException
   *           <ul>
   *           <li> If verification not yet initialized.
   *           <li> if ltv parameters are equal to <code>null</code>
   *           <li> if outputPath is the same as the path used for initVerify().
   *           </ul>
   * @throws TspVerificationException
   *           If the timestamp can't be processed.
   * @throws IOException
   *           If timestamp creation fails.
   */
  @Override
  public void addArchivalTimestamp(String tsaUrl, String tspUsername, String tspPassword,
      PadesLTVParameters ltvParameters, String outputPath)
          throws PdfSignatureException, TspVerificationException, IOException  {
    // A null digest OID is passed on to TimeStampTokenUtil, which then picks the digest for the
    // message imprint.
    this.addArchivalTimestamp(tsaUrl, tspUsername, tspPassword, ltvParameters, outputPath, null);
  }
  
  
  /**
   * Adds a document timestamp (LTV capable signature) to the PDF document.
   * 
   * @param tsaUrl
   *          Url of the timestamp authority.
   * @param tspUsername
   *          Username to authenticate against the timestamp authority.
   * @param tspPassword
   *          Password to authenticate against the timestamp authority.
   * @param ltvParameters
   *          LTV data used for the timestamp.
   * @param outputPath
   *          Path for the output file. Must not be equal to the path used in initVerify before to
   *          prevent overwriting the original file.
   * @param digestAlgorithmOid
   *          The digest algorithm to use for the message imprint of the timestamp token, or
   *          <code>null</code>.
   * @throws PdfSignatureException
   *           <ul>
   *           <li> If verification not yet initialized.
   *           <li> if ltv parameters are equal to <code>null</code>
   *           <li> if outputPath is the same as the path used for initVerify().
   *           </ul>
   * @throws TspVerificationException
   *           If the timestamp can't be processed.
   * @throws IOException
   *           If timestamp creation fails.
   */
  @Override
  public void addArchivalTimestamp(String tsaUrl, String tspUsername, String tspPassword,
      PadesLTVParameters ltvParameters, String outputPath, String digestAlgorithmOid)
          throws PdfSignatureException, TspVerificationException, IOException  {
    // Archival timestamps work on a document opened with initVerify, not on one opened for
    // signing.
    if (!verifying) {
      throw new PdfSignatureException("Verification not yet initialized!");
    }
    // Only possible when initVerify got a path; for stream input the caller must keep the output
    // apart from the source.
    if ((this.verifyFilePath != null) && (this.verifyFilePath.equals(outputPath))) {
      throw new PdfSignatureException(
          "Original file path and destination file path must not be equal!");
    }
    // Checked before any output file is created, so a missing parameter leaves the file system
    // untouched.
    if (ltvParameters == null) {
      throw new PdfSignatureException("LTV parameters are required!");
    }
    
    FileOutputStream fileOutputStream = null;
    try {
      // An appearance from getDocumentTimestampSignatureAppearanceSetter is reused, so its stamper
      // and output path are kept and the outputPath given here is not opened again.
      if (this.signatureAppearance == null) {
        fileOutputStream = new FileOutputStream(outputPath);
        // create stamper
        PdfStamper stamper = PdfStamper.createSignature(
                                 this.reader, fileOutputStream, '\0', null, true);
        stamper.setFullCompression();
        // retrieve signatureAppearance
        this.signatureAppearance = stamper.getSignatureAppearance();
        // The writer of the same stamper is kept so validation data lands in the revision the
        // timestamp covers.
        this.pdfWriter = stamper.getWriter();
      }      
      // Validation data must be added before signDocumentTimestamp calls preClose, or it would
      // fall outside the timestamped ranges.
      this.addValidationInfo(ltvParameters);
      // The timestamp closes the appearance, ending this stamper and this verification; each
      // further timestamp needs a new initVerify.
      this.signDocumentTimestamp(tsaUrl, tspUsername, tspPassword, outputPath, digestAlgorithmOid);
    
    } catch (DocumentException e) {
      throw new PdfSignatureException("Original PDF can't be processed.", e);
    } finally {
      // A stamper uses the reader up, so the verification ends here, as on PDFBox.
      if (this.signatureAppearance != null) {
        this.closeDocument();
      }
      // closing the appearance has closed it already, unless a step failed
      if (fileOutputStream != null) {
        fileOutputStream.close();
      }
    }
  }
  
  /**
   * Gets the Signature Appearance setter for the latest document timestamp if a signing is
   * initialized.
   * 
   * <p>Document timestamp will not be signed immediately but new document timestamp signature field
   * will be added to the document. The following method {@link #addArchivalTimestamp} must be
   * called after this call to set the appearance of the document timestamps signature field.
   * 
   * @param outputPath
   *          The outputPath of the latest document timestamp. Must not be equal to the path used in
   *          initVerify before.
   * @return The document timestamp appearance setter.
   * 
   * @throws PdfSignatureException
   *           <ul>
   *           <li> initVerify() has not been called before.
   *           <li> outputPath is the same as the path used for initVerify().
   *           <li> the PDF can't be processed.
   *           </ul>
   * @throws IOException
   *           Creating the FileStream for the outputPath throws an IOException.
   */
  public SignatureAppearanceSetter getDocumentTimestampSignatureAppearanceSetter(String outputPath)
      throws PdfSignatureException, IOException {
    // Needs an active verification session, like addArchivalTimestamp.
    if (!verifying) {
      throw new PdfSignatureException(
          "Verification not yet initialized!");
    }
    // the output file is created at once, so it must not be the file the reader reads
    if ((this.verifyFilePath != null) && (this.verifyFilePath.equals(outputPath))) {
      throw new PdfSignatureException(
          "Original file path and destination file path must not be equal!");
    }
    
    try {
      // The output file is created at once; it stays incomplete until addArchivalTimestamp closes
      // the appearance.
      FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
      // create stamper
      PdfStamper stamper = PdfStamper.createSignature(this.reader, fileOutputStream, '\0', null, true);
      stamper.setFullCompression();

      // retrieve signatureAppearance
      this.signatureAppearance = stamper.getSignatureAppearance();
      // Storing appearance and writer here is what makes the following addArchivalTimestamp call
      // reuse this stamper instead of opening another.
      this.pdfWriter = stamper.getWriter();
      return new SignatureAppearanceSetter(this.signatureAppearance);

    } catch (DocumentException e) {
      throw new PdfSignatureException("Original PDf can't be processed.", e);
    }
  }
  
  /**
   * Same reserve, preClose, fill and close sequence as signInternal, but the contents are an RFC
   * 3161 timestamp token over the range digest instead of a CMS signature by the signer.
   */
  private void signDocumentTimestamp(String tsaUrl, String tspUsername, String tspPassword,
      String outputPath, String digestAlgorithmOid) throws PdfSignatureException,
          TspVerificationException, IOException {
    try {
      // ETSI.RFC3161 is the subfilter that getSignatures later uses to recognize document
      // timestamps.
      PdfSignature signatureDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE,
          PdfName.ETSI_RFC3161);
      this.signatureAppearance.setCryptoDictionary(signatureDictionary);
      
      // fixed space reserved for the timestamp token
      int estimatedLength = 4192;
      
      // 4192 bytes are reserved no matter the TSA, which as hex is 4192 * 2 + 2 = 8386 characters.
      HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
      exc.put(PdfName.CONTENTS, new Integer(estimatedLength * 2 + 2));
      // Fixes the byte ranges; the digest below covers everything written up to here, including
      // the validation data.
      this.signatureAppearance.preClose(exc);
      
      // retrieve byte[] to digest for timestamp
      byte messageDigest[] = TimeStampTokenUtil.getDigestValue(
          this.signatureAppearance.getRangeStream(), digestAlgorithmOid);
      
      // The imprint goes with the digest algorithm it was computed with; the credentials go to the
      // authority in tsaUrl, and the encoded token becomes /Contents.
      byte[] encodedSignature = TimeStampTokenUtil.getTimeStampToken(
          messageDigest, digestAlgorithmOid, tsaUrl, tspUsername, tspPassword).getEncoded();
      
      // throw exception if not sufficient space to encode tst
      if (estimatedLength < encodedSignature.length) {
        // A token larger than the fixed reservation cannot be written, and the output file is left
        // incomplete.
        throw new IOException("Not enough space");
      }
      // pad signature to same length as reserved space
      byte paddedSignature[] = new byte[estimatedLength];
      // Zero padding keeps /Contents at exactly the reserved length, as in signInternal.
      System.arraycopy(encodedSignature, 0, paddedSignature, 0,
          encodedSignature.length);
      
      // add to signature contents
      PdfDictionary dictionaryContent = new PdfDictionary();
      dictionaryContent.put(PdfName.CONTENTS,
      new PdfString(paddedSignature).setHexWriting(true));
      // Completes the output file opened for the stamper.
      this.signatureAppearance.close(dictionaryContent);

    } catch (NoSuchAlgorithmException e) {
      throw new PdfSignatureException("Error digesting message imprint for document timestamp", e);
    } catch (CMSException e) {
      throw new PdfSignatureException("Error encoding document timestamp", e);
    } catch (DocumentException e) {
      throw new PdfSignatureException("error during pdf signature creation.", e);
    } catch (CmsCadesException e) {
      throw new PdfSignatureException("error during signature creation.", e);
    }
  }
  
  /**
   * Add validation data for long term validation.
   */
  private void addValidationInfo(PadesLTVParameters ltvParameters)
      throws PdfSignatureException, IOException {
    // The validation data is attached through the catalog of the document being timestamped.
    PdfDictionary pdfCatalog = this.reader.getCatalog();
    // The writer must belong to the same stamper as the appearance, so the objects go into the
    // revision being written.
    ValidationDataAdder validationDataAdder = new ValidationDataAdder(pdfCatalog, this.pdfWriter);
    
    // Global validation data is added first, then each per-identifier entry of the map.
    validationDataAdder.addGlobalValidationData(ltvParameters.getGlobalValidationData());
    Map validationDataMap = ltvParameters.getValidationData();
    Iterator validationDataMapEntries = validationDataMap.entrySet().iterator();
    while (validationDataMapEntries.hasNext()) {
      Map.Entry validationDataEntry = (Entry) validationDataMapEntries.next();
      String id = (String)validationDataEntry.getKey();
      CertificateValidationData certValidationData =
          (CertificateValidationData)validationDataEntry.getValue();
      // Each entry's key is passed as a String and its value as CertificateValidationData, so
      // other types in the map cause ClassCastException.
      validationDataAdder.addValidationData(id, certValidationData);
    }
  }
  
  /**
   * Closes the reader of the source pdf stream previously opened with initSign or initVerify.
   */
  @Override
  public void closeDocument() {
    // Safe to call repeatedly and before any init; every init method calls it first.
    if (this.reader != null) {
      this.reader.close();
    }
    // Both flags are cleared, so any further signing or verifying call throws until a new init.
    this.initialized = false;
    this.verifying = false;
  }
  
}
