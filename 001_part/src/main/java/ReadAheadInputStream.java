import java.io.IOException;
import java.io.InputStream;

/**
 * A Read-Ahead IO Stream reads blocks from
 * another InputStream into a byte array buffer.
 */
public class ReadAheadInputStream extends InputStream
{
    private byte[] buffer;
    private int bufferRemaining;
    private int bufferPos;
    private boolean closed;
    private boolean eof;
	private InputStream source;
    
    
    public ReadAheadInputStream(InputStream source)
    {
    	this.source = source;
        buffer = new byte[1024];
    }

    /**
     * Fill the internal buffer with bytes from the underlying source InputStream.
     */
    private void fillBuffer() throws IOException
    {
        if (closed) // Stream Closed
            throw new IOException("InputStream closed");
        if (eof)
            return;

        // Loops because a stream read may return 0 bytes without reaching the end.
        while (bufferRemaining == 0)
        {
            bufferPos = 0;
            bufferRemaining = source.read(buffer, 0, buffer.length);
            if (bufferRemaining == -1) // Fetched End of File
            {
                eof = true;
                break;
            }
        }
    }

    public int read() throws IOException
    {
        fillBuffer();
        if (eof)
            return -1;
        bufferRemaining--;
        return (buffer[bufferPos++] & 0xFF);
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * Returns at most what is left in the buffer, so one call may return fewer bytes than asked
     * even before the end.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        fillBuffer();
        if (eof)
            return -1;
        len = Math.min(len, bufferRemaining);
        System.arraycopy(buffer, bufferPos, b, off, len);
        bufferRemaining -= len;
        bufferPos += len;
        return len;
    }

    public long skip(long n) throws IOException
    {
    	int chunk = 0;
    	long skipped = 0;
        // Skips through the buffer one fill at a time; bytes skipped in the call that reaches the
        // end are not counted.
        while (n > 0)
        {
            fillBuffer();
			chunk = (int) Math.min(n, bufferRemaining);
            bufferRemaining -= chunk;
            bufferPos += chunk;
            n -= chunk;
            if (eof)
                break;
            skipped += chunk;
        }
        return skipped;
    }

    public int available() throws IOException
    {
        // Reports only buffered bytes, so it is 0 before the first read even when the source has
        // data.
        return eof ? 0 : bufferRemaining;
    }

    public void close() throws IOException
    {
        closed = true;
        if (source != null)
        {
            source.close();
            source = null;
        }
        buffer = null;
    }

    /**
     * Does nothing, in line with markSupported returning false.
     */
    public synchronized void mark(int readlimit)
    {
        // mark() and reset() not supported by this stream
    }

    public synchronized void reset()
    {
        // mark() and reset() not supported by this stream
    }

    public boolean markSupported()
    {
        return false;
    }
}
