/*
 * Wraps a stream so that after mark(n) no more than n bytes can be read or skipped, keeping a
 * later reset within the marked range. remaining holds the bytes still allowed, and
 * Integer.MIN_VALUE means no mark is active. clampToLimit cuts each request to that limit, and
 * consumeLimit subtracts what was used.
 */
package jalvirio.galleryvault.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkLimitInputStream extends FilterInputStream {
    private int remaining = Integer.MIN_VALUE;

    public MarkLimitInputStream(final InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public void mark(int readlimit) {
        super.mark(readlimit);
        remaining = readlimit;
    }

    @Override
    public int read() throws IOException {
        final long limit = clampToLimit(1);
        if (limit == -1) {
            return -1;
        }
        final int result = super.read();
        consumeLimit(1);
        return result;
    }

    @Override
    public int read(final byte[] buffer, final int byteOffset, final int byteCount)
          throws IOException {
        final int limitCount = (int) clampToLimit(byteCount);
        if (limitCount == -1) {
            return -1;
        }
        final int count = super.read(buffer, byteOffset, limitCount);
        consumeLimit(count);
        return count;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Clears the limit, so reads after reset are unbounded until the next mark.
        remaining = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        final long limitCount = clampToLimit(byteCount);
        if (limitCount == -1) {
            // At the limit, skip reports that no bytes were skipped rather than end of stream.
            return 0;
        }
        final long count = super.skip(limitCount);
        consumeLimit(count);
        return count;
    }

    @Override
    public int available() throws IOException {
        return remaining == Integer.MIN_VALUE
              ? super.available() : Math.min(remaining, super.available());
    }

    /**
     * With 0 left, every request reports end of stream. For example, after mark(10) a read asking
     * for 16 is cut to 10, and once those 10 are used the next read returns -1.
     */
    private long clampToLimit(long byteCount) {
        if (remaining == 0) {
            return -1;
        }
        if (remaining != Integer.MIN_VALUE && byteCount > remaining) {
            return remaining;
        }
        return byteCount;
    }

    private void consumeLimit(final long count) {
        // An end-of-stream result of -1 is not subtracted, so remaining is unchanged when the
        // wrapped stream ends.
        if (remaining != Integer.MIN_VALUE && count != -1) {
            remaining -= count;
        }
    }
}
