package jalvirio.galleryvault.stream;

import com.bumptech.glide.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * A class that protects against any exceptions on the wrapped InputStream, preserves the exception
 * in a field and permits retrieval later.
 */
public class ExceptionCatchingInputStream extends InputStream {

  /**
   * Instances are reused between obtain and recycle, and every pool access is synchronized on the
   * pool itself.
   */
  private static final Queue<ExceptionCatchingInputStream> pool = Util.createQueue(0);

  /**
   * Takes a pooled instance if one exists, otherwise a new one, and points it at the given stream.
   */
  public static ExceptionCatchingInputStream obtain(InputStream toWrap) {
    ExceptionCatchingInputStream result;
    synchronized (pool) {
      result = pool.poll();
    }
    if (result == null) {
      result = new ExceptionCatchingInputStream();
    }
    result.init(toWrap);
    return result;
  }

  private InputStream wrapped;

  private IOException exception;

  ExceptionCatchingInputStream() {
    // May not be instantiated externally.
  }

  void init(InputStream toWrap) {
    this.wrapped = toWrap;
  }

  @Override
  public int available() throws IOException {
    return wrapped.available();
  }

  @Override
  public void close() throws IOException {
    wrapped.close();
  }

  @Override
  public void mark(int readlimit) {
    wrapped.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return wrapped.markSupported();
  }

  /**
   * A failed read is reported as end of stream (-1) and the exception is kept, so callers must
   * check getException to tell a failure from a real end.
   */
  @Override
  public int read(byte[] buffer) throws IOException {
    try {
      return wrapped.read(buffer);
    } catch (IOException e) {
      exception = e;
      return -1;
    }
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    try {
      return wrapped.read(buffer, byteOffset, byteCount);
    } catch (IOException e) {
      exception = e;
      return -1;
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    wrapped.reset();
  }

  /**
   * A failed skip reports 0 bytes skipped and keeps the exception.
   */
  @Override
  public long skip(long byteCount) throws IOException {
    try {
      return wrapped.skip(byteCount);
    } catch (IOException e) {
      exception = e;
      return 0;
    }
  }

  @Override
  public int read() throws IOException {
    try {
      return wrapped.read();
    } catch (IOException e) {
      exception = e;
      return -1;
    }
  }

  /**
   * Returns any exception thrown while reading data from the wrapped stream.
   */
  public IOException getException() {
    // Only the latest failure is kept; a later failure replaces an earlier one.
    return exception;
  }

  /**
   * Sets the wrapped InputStream to null and returns this object to the global pool.
   */
  public void recycle() {
    exception = null;
    wrapped = null;
    synchronized (pool) {
      pool.offer(this);
    }
  }
}
