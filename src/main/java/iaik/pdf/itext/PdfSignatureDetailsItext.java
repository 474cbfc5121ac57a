/*
 * Holds the state shared by every signature type here: the iText reader over the whole PDF, the
 * signature dictionary and the signature field's name. From these it reports whether later
 * revisions follow the signature and what /M says. It also copies out the revision a signature
 * covers and builds the stream of signed bytes that subclasses hash or verify. That stream,
 * ByteRangeInputStream, walks the /ByteRange pairs of offset and length over the reader's file,
 * seeking from one range to the next.
 */
package iaik.pdf.itext;

import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import iaik.pdf.signature.PdfSignatureDetails;
import iaik.pdf.signature.PdfSignatureException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public abstract class PdfSignatureDetailsItext implements PdfSignatureDetails {

  protected PdfReader reader;
  protected PdfDictionary dictionary;
  protected String name;

  protected PdfSignatureDetailsItext(PdfReader reader, PdfDictionary signatureDict, String name) {
    this.reader = reader;
    this.dictionary = signatureDict;
    this.name = name;
  }

  /**
   * @inheritDoc
   */
  public String getName() {
    return name;
  }

  public String getSubfilter() {
    // decodeName turns the /SubFilter name into plain text without the leading slash; null without one.
    PdfName subFilter = dictionary.getAsName(PdfName.SUBFILTER);
    return subFilter == null ? null : PdfName.decodeName(subFilter.toString());
  }

  /**
   * @inheritDoc
   */
  public boolean isModified() {
    // True when the signature does not cover the whole file, meaning bytes were appended after the
    // signed revision.
    return !reader.getAcroFields().signatureCoversWholeDocument(name);
  }

  /**
   * @inheritDoc
   */
  public void getRevision(String filename) throws IOException {
    // Copies the revision ending with this signature to the named file in 2048-byte chunks,
    // overwriting the file; both streams are closed in the finally block.
    InputStream is = reader.getAcroFields().extractRevision(name);

    byte[] buffer = new byte[2048];
    int read;
    OutputStream os = new FileOutputStream(filename);

    try {
      while ((read = is.read(buffer)) > -1) {
        os.write(buffer, 0, read);
      }

      os.flush();
    } finally {
      os.close();
      is.close();
    }
  }

  /**
   * @inheritDoc
   */
  public void getRevision(OutputStream os) throws IOException {
    getRevision(os, 0);
  }

  /**
   * @inheritDoc
   */
  public void getRevision(OutputStream os, int offset) throws IOException {
    // The caller's stream is written to but not closed; only the revision stream is closed here.
    InputStream is = reader.getAcroFields().extractRevision(name);

    byte[] buffer = new byte[2048];
    int read;
    // the first offset bytes of the revision are left out
    long skip = offset;

    try {
      while ((read = is.read(buffer)) > -1) {
        // Example with offset 3000 and full 2048-byte reads: the first chunk is skipped whole and
        // skip drops to 952. The second chunk writes its last 1096 bytes, and every later chunk is
        // written whole.
        int skipped = (int) Math.min(skip, read);
        skip -= skipped;
        os.write(buffer, skipped, read - skipped);
      }
    } finally {
      is.close();
    }
  }

  @Override
  public Calendar getSignatureDictionaryDate() {
    PdfString signDate = dictionary.getAsString(PdfName.M);
    if (signDate != null) {
      return PdfDate.decode(signDate.toString());
    }
    return null;
  }

  /**
   * <p>
   * Returns a special {@link InputStream} that only provides access to the data over which the
   * Signature was calculated.
   * </p>
   * 
   * @return Signed document data as <code>InputStream</code>
   * @throws PdfSignatureException The signature dictionary cannot be read.
   * @throws IOException
   */
  protected InputStream getByteRangeStream() throws PdfSignatureException, IOException {
    long[] byteRange = PdfSignatureInstanceItext.getByteRange(dictionary.getAsArray(PdfName.BYTERANGE), name);

    return new ByteRangeInputStream(reader.getSafeFile(), byteRange);
  }

  /**
   * Reads only the bytes named by byteRange, given as flat pairs of start offset and length.
   * position is the absolute file offset of the next byte, and rangeMax is the inclusive last
   * offset of the current range. rangeNumber is the index of the next pair to enter, or -1 after
   * the last one.
   */
  private static class ByteRangeInputStream extends InputStream {
    private RandomAccessFileOrArray file;
    private long[] byteRange;
    private long position;
    private int rangeNumber;
    private long rangeMax;

    ByteRangeInputStream(RandomAccessFileOrArray safeFile, long[] byteRange) throws IOException {
      if (byteRange.length % 2 != 0) {
        throw new IOException("Invalid byterange format!");
      }
      this.file = safeFile;
      this.byteRange = byteRange;
      this.position = 0;
      this.rangeNumber = 0;
      // A rangeMax of -1 is below position 0, so the first read seeks into the first range.
      this.rangeMax = -1;
    }

    @Override
    public int read() throws IOException {
      if (advanceToRange()) {
        int c = file.read();
        position++;
        return c;
      }

      // end of stream
      return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int count = 0;
      if (len < 1) {
        return 0;
      }

      int blockOff = off;
      int read;
      while (advanceToRange() && len > 0) {
        // Reads at most to the end of the current range per step. A short read just loops again,
        // and the loop ends when len is used up or no range is left.
        long blockSize = rangeMax - position + 1;
        if (blockSize <= len) {
          read = file.read(b, blockOff, (int) blockSize);
        } else {
          read = file.read(b, blockOff, len);
        }

        if (read == -1) {
          throw new IOException("Stream not in given byte range!");
        }
        position += read;
        len -= read;
        count += read;
        blockOff += read;
      }

      // -1 is returned only when nothing at all was read, which signals the end of the last range.
      return count > 0 ? count : -1;
    }

    /**
     * Example with byteRange {0, 100, 200, 50}: the first call seeks to 0 with rangeMax 99 and
     * rangeNumber 2. Once position reaches 100 it seeks to 200 with rangeMax 249 and rangeNumber
     * -1, and at 250 it returns false.
     */
    private boolean advanceToRange() throws IOException {
      /*
       * When we have read all of our byte range, we need to read through the remaining byte ranges
       * and find the next one.
       */
      if (position > rangeMax) {
        if (rangeNumber > -1) {
          long offset = byteRange[rangeNumber];
          file.seek(offset);
          position = offset;

          rangeMax = byteRange[rangeNumber] + byteRange[rangeNumber + 1] - 1;

          if (rangeNumber + 2 < byteRange.length) {
            rangeNumber += 2;
          } else {
            rangeNumber = -1;
          }

          return true;
        } else {
          return false;
        }
      }
      return true;
    }
  }

}
