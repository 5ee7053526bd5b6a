import java.io.IOException;
import java.io.InputStream;

final class InputReader implements Runnable {
    boolean running, aborted, chunked;
    long contentLength;
    int version;
    InputReader(InputStream in) { }
    byte readByte() { return -1; }
    void readFully(byte[] b) { }
    void readRange(byte[] b, int off, int len) throws IOException { }
    void skip(int n) throws IOException { }
    void open() { }
    void close() { }
    void pauseReads() { }
    void resumeReads() { }
    void stopReads() { }
    public void run() { }
}
