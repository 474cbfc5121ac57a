package iaik.pdf.signature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * A signature or document timestamp of a PDF document and the revision it covers.
 */
public interface PdfSignatureDetails {

  /** The fully qualified name of the signature field. */
  public String getName();

  /** The /SubFilter of the signature dictionary, e.g. "ETSI.CAdES.detached". */
  public String getSubfilter();

  /** True when the document was changed by a later revision after this signature. */
  public boolean isModified();

  /** Writes the revision this signature covers to the given file. */
  public void getRevision(String fileName) throws IOException;

  /** Writes the revision this signature covers to the given stream. */
  public void getRevision(OutputStream out) throws IOException;

  public void getRevision(OutputStream out, int offset) throws IOException;

  /** The signing time: a timestamp's time where there is one, else the signature dictionary's. */
  public Calendar getSigningTime();

  /** The time (/M) of the signature dictionary, or null. */
  public Calendar getSignatureDictionaryDate();
}
