package iaik.pdf.pdfbox;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a PDF document, from a file or a stream, that can be read again from the start
 * any number of times (mark/reset). close() leaves it open, so the parsers that close their input
 * can't end it; forceClose() does.
 */
public class NonClosingIteratingInputStream extends ByteArrayInputStream {

  private String fileName;

  public NonClosingIteratingInputStream(String fileName) throws IOException {
    this(new FileInputStream(fileName), true);
    this.fileName = fileName;
  }

  public NonClosingIteratingInputStream(InputStream in) throws IOException {
    this(in, false);
  }

  private NonClosingIteratingInputStream(InputStream in, boolean close) throws IOException {
    super(in.readAllBytes());
    if (close) {
      in.close();
    }
  }

  /** The path the document was read from, or null for a stream. */
  public String getFileName() {
    return fileName;
  }

  public long getStreamLength() throws IOException {
    return count;
  }

  /** Keeps the stream open. */
  @Override
  public void close() {
  }

  /** Releases the bytes. */
  public void forceClose() {
    buf = new byte[0];
    count = 0;
    pos = 0;
    mark = 0;
  }
}
