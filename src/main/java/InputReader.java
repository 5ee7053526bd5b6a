import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the server's response for PageLoader, counting the bytes in
 * PageLoader.clock for the progress bar. A response sent in secure mode
 * (encrypted) is decrypted block by block with Util.transform. Between ops 11 and
 * 41 a thread reads ahead from the stream into a buffer (run/stopReads).
 */
final class InputReader implements Runnable {
    boolean running, aborted, encrypted;
    // bytes the body holds, 0 when unknown
    long contentLength;
    int version = 8;
    private InputStream in;
    private long consumed = 0;
    // decrypted block of a secure response
    private byte[] block = new byte[8];
    private int blockPos = 8;
    // bytes read ahead by the section thread
    private byte[] ahead = new byte[4096];
    private int aheadStart = 0, aheadEnd = 0;
    private boolean paused = false;
    // the section thread is reading a byte from the stream, outside the lock
    private boolean reading = false;

    InputReader(InputStream in) {
        this.in = in;
    }

    private int raw() throws IOException {
        if (contentLength > 0 && consumed >= contentLength) {
            return -1;
        }
        int b;
        if (encrypted) {
            if (blockPos == 8) {
                int n = 0;
                while (n < 8 && (b = in.read()) != -1) {
                    block[n++] = (byte) b;
                }
                if (n < 8) {
                    return -1;
                }
                Util.transform(block, 0, 8, block, 0, false);
                blockPos = 0;
            }
            b = block[blockPos++] & 0xff;
        } else {
            b = in.read();
        }
        if (b != -1) {
            consumed++;
        }
        return b;
    }

    private synchronized int next() throws IOException {
        while ((running || reading) && aheadStart == aheadEnd && !aborted) {
            try {
                wait(50);
            } catch (InterruptedException e) {
            }
        }
        int b = aheadStart < aheadEnd ? ahead[aheadStart++] & 0xff : raw();
        if (b != -1) {
            PageLoader.clock++;
        }
        return b;
    }

    // The next byte; the end of the response or a broken stream ends the reading
    // (unchecked, as HttpSession.readResponse reads without a throws clause).
    byte readByte() {
        try {
            int b = next();
            if (b != -1) {
                return (byte) b;
            }
        } catch (IOException e) {
        }
        throw new IllegalStateException("end of response");
    }

    void readFully(byte[] b) {
        try {
            readRange(b, 0, b.length);
        } catch (IOException e) {
            throw new IllegalStateException("end of response");
        }
    }

    void readRange(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            int c = next();
            if (c == -1) {
                throw new EOFException();
            }
            b[off + i] = (byte) c;
        }
    }

    void skip(int n) throws IOException {
        while (n-- > 0 && next() != -1) {
        }
    }

    // Starts a section read ahead by the thread that runs this reader.
    void open() {
        running = true;
        aborted = false;
    }

    void close() {
        aborted = true;
        running = false;
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    synchronized void pauseReads() {
        paused = true;
    }

    synchronized void resumeReads() {
        paused = false;
        notifyAll();
    }

    synchronized void stopReads() {
        running = false;
        notifyAll();
    }

    public void run() {
        try {
            while (running && !aborted) {
                synchronized (this) {
                    if (paused || reading || aheadEnd - aheadStart == ahead.length) {
                        wait(50);
                        continue;
                    }
                    if (aheadStart == aheadEnd) {
                        aheadStart = aheadEnd = 0;
                    } else if (aheadEnd == ahead.length) {
                        System.arraycopy(ahead, aheadStart, ahead, 0, aheadEnd - aheadStart);
                        aheadEnd -= aheadStart;
                        aheadStart = 0;
                    }
                    reading = true;
                }
                int b = raw();
                synchronized (this) {
                    reading = false;
                    if (b == -1) {
                        running = false;
                    } else {
                        ahead[aheadEnd++] = (byte) b;
                    }
                    notifyAll();
                }
            }
        } catch (Exception e) {
            reading = running = false;
        }
    }
}
