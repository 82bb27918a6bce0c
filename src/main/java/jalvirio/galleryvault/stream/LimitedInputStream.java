package jalvirio.galleryvault.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that is given the exact number of bytes expected from the wrapped
 * stream. If the stream ends before that many bytes have been read, an
 * {@link IOException} will be thrown to help safeguard against lossy or
 * otherwise corrupt/bogus streams.
 */
public final class LimitedInputStream extends FilterInputStream {
  /**
   * Wraps an {@link InputStream} with a LimitedInputStream.
   *
   * @param inputStream The input stream to wrap.
   * @param limit The number of bytes expected from the input stream.
   * @return A new {@link InputStream} wrapping the input stream.
   */
  public static InputStream wrap(final InputStream inputStream, long limit) {
    return new LimitedInputStream(inputStream, limit);
  }

  /**
   * Total number of bytes the wrapped stream must deliver before it is allowed to end.
   */
  private final long limit;
  private int bytesRead;

  LimitedInputStream(final InputStream inputStream, long limit) {
    super(inputStream);
    this.limit = limit;
  }

  @Override
  public synchronized int available() throws IOException {
    return (int) Math.max(this.limit - bytesRead, this.in.available());
  }

  @Override
  public synchronized int read() throws IOException {
    return recordRead(super.read());
  }

  @Override
  public int read(final byte[] buffer) throws IOException {
    // Routed through the three-argument read so the bytes are counted there.
    return read(buffer, 0 /*byteOffset*/, buffer.length);
  }

  @Override
  public synchronized int read(final byte[] buffer, final int byteOffset, final int byteCount)
    throws IOException {
    return recordRead(super.read(buffer, byteOffset, byteCount));
  }

  /**
   * Counts each successful read. End of stream (-1) before limit bytes have arrived throws, so a
   * short stream is an error and not a quiet end. With limit 100, ending after 60 bytes throws;
   * ending after 100 returns -1.
   */
  private int recordRead(int read) throws IOException {
    if (read >= 0) {
      bytesRead += read;
    } else if (this.limit - bytesRead > 0) {
      throw new IOException("Failed to read all expected data"
        + ", expected: " + limit
        + ", but read: " + bytesRead);
    }
    return read;
  }
}
