package iaik.pdf.signature;

/**
 * Signature encodings and the names of the PDF entries the library reads and writes.
 */
public class Constants {

  /** The encodings (/SubFilter values) of PDF signatures and document timestamps. */
  public enum SubFilter {
    ADOBE_PKCS7_DETACHED, ADOBE_PKCS7_SHA1, ETSI_CADES_DETACHED, ETSI_RFC3161
  }

  /** SubFilter of document timestamps. */
  public static final String TSPSUBFILTER = "ETSI.RFC3161";

  /** SubFilter of signatures over the SHA-1 digest of the byte ranges. */
  public static final String SHA1SUBFILTER = "adbe.pkcs7.sha1";

  /** Catalog entry of the legal content attestation. */
  public static final String LEGAL = "Legal";

  /** Catalog entry of the permissions dictionary. */
  public static final String PERMS = "Perms";

  /** Transform method and permissions entry of certification signatures. */
  public static final String DOCMDP = "DocMDP";

  /** Signature reference entries of a signature dictionary. */
  public static final String REFERENCE = "Reference";

  public static final String TRANSFORMMETHOD = "TransformMethod";

  public static final String TRANSFORMPARAMS = "TransformParams";

  /** Catalog entry of the document security store and its entries. */
  public static final String DSS = "DSS";

  public static final String DSSCERTS = "Certs";

  public static final String DSSCRLS = "CRLs";

  public static final String DSSOCSPS = "OCSPs";

  public static final String DSSVRI = "VRI";

  /** Entries of a validation related information (VRI) dictionary. */
  public static final String VRICERT = "Cert";

  public static final String VRICRL = "CRL";

  public static final String VRIOCSP = "OCSP";
}
