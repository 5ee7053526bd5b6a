import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A test fixture in place of the transcoding server: an HTTP proxy on a free port of this machine that records
 * each request the MIDlet sends (its URL and body text) and answers with the replies a test queued, in order
 * (an empty 200 when none is queued).
 */
public final class TestGateway implements Runnable {
    private final ServerSocket server;
    private final List<String> requests = new ArrayList<String>();
    private final List<byte[]> replies = new ArrayList<byte[]>();
    /** Milliseconds the gateway waits before it answers (a slow server). */
    public volatile int delay;

    public TestGateway() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "test gateway");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /** Queues the body of the next reply. */
    public synchronized void reply(byte[] body) {
        replies.add(body);
    }

    /** The requests so far: "URL\nbody text" each. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Waits until a request holds the text and returns it. */
    public String await(String text) {
        for (int i = 0; i < 200; i++) {
            for (String request : requests()) {
                if (request.contains(text)) {
                    return request;
                }
            }
            Phone.sleep(50);
        }
        throw new AssertionError("no request with " + text + " in " + requests());
    }

    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String head = line(in);
                int length = 0;
                boolean chunked = false;
                for (String h = line(in); h.length() > 0; h = line(in)) {
                    String l = h.toLowerCase();
                    if (l.startsWith("content-length:")) {
                        length = Integer.parseInt(l.substring(15).trim());
                    }
                    chunked |= l.startsWith("transfer-encoding:") && l.contains("chunked");
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (chunked) {
                    for (int n = Integer.parseInt(line(in).trim(), 16); n > 0; n = Integer.parseInt(line(in).trim(), 16)) {
                        copy(in, body, n);
                        line(in);
                    }
                } else {
                    copy(in, body, length);
                }
                byte[] reply;
                synchronized (this) {
                    requests.add(head.split(" ")[1] + "\n" + new String(body.toByteArray(), "UTF-8"));
                    reply = replies.isEmpty() ? new byte[0] : replies.remove(0);
                }
                Thread.sleep(delay);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes());
                out.write(reply);
                out.flush();
            } catch (Exception e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    private static String line(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            out.write(in.read());
        }
    }
}
