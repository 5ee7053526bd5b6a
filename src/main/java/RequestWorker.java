import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestWorker implements Runnable {

	static RequestWorker instance = null;
	private static HttpConnection [] connections = null;
	private Vector queue;
	private int head = 0;
	private int total = 0;
	private int size = 0;
	private boolean stopped = false;
	private Object lock = new Object();	
	byte phase = -1;
	int completed = 0;
	private static String [] contentTypes = null;

	public RequestWorker () {
		instance = this;
		queue = new Vector();
		connections = new HttpConnection[2];
	}

	final byte enqueue (String [] request) {

		synchronized (lock) {
			if (size >= 0xff) return 2;
			queue.addElement (request);
			total++;
			size++;
			// unblock run() when new items become available for processing
			lock.notifyAll();
			return 1;
		}
	}

	private String [] dequeue() {

		synchronized (lock) {
			if (size <= 0) return null;
			String [] request = (String []) queue.elementAt (head);
			head++;
			size--;
			return request;
		}
	}

	public final void reset() {

		phase = -1;
		synchronized (lock) {
			queue.removeAllElements();
			size = total = head = 0;
		}

		try {
			if (connections[0] != null) connections[0].openInputStream().close();
		} catch (IOException e) { }
		try {
			if (connections[0] != null) connections[0].close();
		} catch (IOException e) { }
		try {
			if (connections[1] != null) connections[1].openOutputStream().close();
		} catch (IOException e) { }
		try {
			if (connections[1] != null) connections[1].close();
		} catch (IOException e) { }

		THJava.loader.needsReload = false;
		Thread.yield();
	}

	public final void stop() {

		reset();
		stopped = true;
		// wake the worker in case it is waiting on an empty queue
		synchronized (lock) { lock.notifyAll(); }
		instance = null;
	}

	public final void run() {

		String [] request;
		RepaintThread activator = null;
		int errType = 0;
		Progress throbber = THJava.instance.progressMonitor;

		while (stopped == false) {

			// block on empty queue
			synchronized (lock) {
				while (size <= 0 && !stopped) {
					try { lock.wait(); }
					catch (InterruptedException e) {}
				}
			}

			if ((request = dequeue()) != null) {
				try {
					errType = 0;

					// loading of new document is underway
					phase = 0;

					// show progress throbber while the request is processed
					activator = new RepaintThread (THJava.instance.getCanvas(), (byte)4);
					activator.activity = new ProgressActivity (completed);
					if (throbber.count > 50) throbber.count = 0;
					activator.start();

					HttpSession.updateStatus();

					// connection 0 carries the request, connection 1 forwards the response
					try { 
						connections[0] = openConnection (request.length >= 4
								&& request[3].length() > 0, request[0]);
						applyHeaders (connections[0], request[1]);
						// if we're about to post data, declare xml payload
						if (request.length >= 4 && request[3].length() > 0)
							connections[0].setRequestProperty("Content-Type", "application/xml");
						connections[0].setRequestProperty("User-Agent", Strings.get (105));
					}
					catch (Exception e) { errType = 5; continue; }

					String url = HttpSession.buildUrl (SettingsStore.gatewayHost, 7, 0);
					try { 
						connections[1] = openConnection (true, url);
						connections[1].setRequestProperty("Content-Type", "application/xml");
						connections[1].setRequestProperty("User-Agent", Strings.get (105));
						applyHeaders (connections[1], null);
					}
					catch (Exception e) { errType = 5; continue; }

					try {
						transfer (request[0], connections[0], connections[1], request.length >= 4 && request[3].length() > 0 ? request[3] : null);
					}
					catch (Exception e) {
						errType = 2;

						String msg = e.getMessage();
						if (msg != null && msg.equals ("BOLT_CONNECTION_NOT_FOUND"))
							errType = 3;
					}
					finally {
						try { connections[0].close(); } catch (Exception e1) { }
						try { connections[1].close(); } catch (Exception e1) { }
					}
				}
				finally {
					// make sure the throbber is stopped before proceeding
					activator.stopped = true;
					phase = -1;

					completed++;
					Thread.yield();

					// last queued item: report the outcome
					if (size <= 0) {
						THJava.loader.needsReload = false;
						THJava.repaintNow();
	
						if (PageLoader.loadingPaused)
							errType = 1;
						new Thread (new HttpSession ("<TDC " + errType +  ">\r\n")).start();
					}
				}
			}
		}
	}

	// sends the request on the first connection, then forwards the response headers and
	// body to the second connection as a UI frame
	private void transfer (final String uid, final HttpConnection srcConn, final HttpConnection dstConn, String payload) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		int code = -1;
		String replacement = "";
		long len = 0;
		String headers;
		Object [] response;
		byte [] segm = new byte [2048];
		int n;
		long headerLength;
		long sent = 0;

		if (payload != null && payload.length() > 0) {
			try {
				os = srcConn.openOutputStream();
				os.write (payload.getBytes());
				os.close();
			}
			catch (IOException e) {
				throw new IOException ("DATA_POST_ERROR");
			}
		}

		try { code = phase >= 0 ? srcConn.getResponseCode() : -1; }
		catch (ConnectionNotFoundException e) {
			throw new IOException ("BOLT_CONNECTION_NOT_FOUND");
		}

		if (code == 301 || code == 302) {
			String loc = srcConn.getHeaderField ("Location");
			replacement = "<html><head><script type=\"text/javascript\">location.href=\"" +
				escapeScriptString (String.valueOf (loc)) + "\"</script></head><body></body></html>";
		}

		// no length reported, or a redirect: use the replacement's length
		if ((len = srcConn.getLength()) == 0 || !"".equals (replacement)) len = replacement.length();

		// content types flagged ":1" are sent as a download
		if ((response = buildHeaders (srcConn, len))[0] != null && ((Integer) response[0]).intValue() == 1) {
			replacement = "download";
			len = replacement.length();
		}
		headers = (String) response[1];

		headerLength = headers.length();
		n = uid.length();

		if ((code == 200 || code == 206) || !"".equals (replacement)) {
			try {
				is = srcConn.openInputStream();
				os = dstConn.openOutputStream();
				os.write ((
						"<UI " + THJava.instance.sessionId + ">\r\n" +
						"<TD " + n + " " + uid + " " + headerLength + " " + headers + " " + len + " "
						).getBytes());
				if ("".equals (replacement)) {
					while (  (sent < len || len <= 0)
							&& phase >= 0
							&& (n = is.read (segm)) != -1) {
						if (n > 0)	{
							os.write (segm, 0, n);
							sent += n;
						}
					}
					if (phase < 0) return;

					os.write (">\r\n".getBytes());
				}
				else
					os.write (replacement.getBytes());

				try { code = dstConn.getResponseCode(); }
				catch (ConnectionNotFoundException e) {
					throw new IOException ("BOLT_CONNECTION_NOT_FOUND");
				}
				// get the server to consume the last write()
				dstConn.openInputStream().read();

				if (code != 200 && code != 206 )
					throw new IOException ("BOLT_HTTP_RESPONSE_NOT_OK");
			}
			finally {
				try { is.close(); } catch (Exception e1) {}
				try { os.close(); } catch (Exception e1) {}
			}
		}
		else
			throw new IOException ("BOLT_HTTP_RESPONSE_NOT_OK");
	}

	// rebuilds the response headers; element 0 flags a download content type,
	// element 1 holds the header text
	private static Object [] buildHeaders (HttpConnection connection, long len) {

		StringBuffer buffer = new StringBuffer();
		Object [] ret = new Object [2]; 
		String [] types = contentTypes;
		int i = 0;

		try {
			ret[0] = new Integer (0);
			buffer.append ("HTTP/1.1 200 OK\r\n");

			String key = connection.getHeaderFieldKey (0);
			String val = connection.getHeaderField (0);
			for (; key != null && val != null;
					i++,
					key = connection.getHeaderFieldKey (i),
					val = connection.getHeaderField (i)) {

				if (key.toLowerCase().equals ("content-type")) {
					for (int j = 0; types != null && j < types.length; j++) {
						if (val.indexOf (types[j].substring (0, types[j].length() - 2)) >= 0) {
							// saw a content type inside the declared request set
							if (types[j].endsWith (":1")) {
								ret[0] = new Integer (1);
								len = 8;
							}
							break;
						}
					}
				}

				// content-length is appended separately below
				if (!key.toLowerCase().equals ("content-length")) {
					buffer.append (key);
					buffer.append (":");
					buffer.append (val);
					buffer.append ("\r\n");
				}
			}
		}
		catch (Exception e) { }

		if (len > 0) {
			buffer.append ("content-length:" + len + "\r\n");
		}
		buffer.append("\r\n");
		ret[1] = buffer.toString();
						
		return ret;
	}
	
	// applies CRLF-separated header lines to the connection; a dltype line sets the content types
	private static void applyHeaders (HttpConnection connection, String buffer) throws IOException {

		if (connection == null) return;
		if (buffer == null) return;

		String src = buffer;
		int end = buffer.indexOf ("\r\n");
		String segm;
		int c;
		while (end != -1) {
			segm = src.substring (0, end);
			src = src.substring (end + 2);
			end = src.indexOf ("\r\n");

			if ((c = segm.indexOf (':')) != -1) {
				if (segm.toLowerCase().startsWith ("dltype")) {
					String flat;
					if ((flat = segm.substring (c + 2)) != null) {
						int m = 0, n = - 1, i = 0;
						while ((n = flat.indexOf (';', n + 1)) >= 0) m++;
						contentTypes = new String [m];

						m = -1;
						while ((n = flat.indexOf (';', m + 1)) >= 0) {
							contentTypes[i++] = flat.substring (m + 1, n);
							m = n;
						}
					}
				}
				else
					connection.setRequestProperty (
						segm.substring (0, c), segm.substring (c + 2));
			}
		}
	}

	// encodes text for use inside a double-quoted script string literal
	private static String escapeScriptString (String s) {
		StringBuffer out = new StringBuffer (s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt (i);
			if (ch < 0x20 || ch > 0x7e || ch == '"' || ch == '\'' || ch == '\\'
					|| ch == '<' || ch == '>' || ch == '&') {
				String hex = Integer.toHexString (ch);
				out.append ("\\u");
				for (int k = hex.length(); k < 4; k++) out.append ('0');
				out.append (hex);
			}
			else
				out.append (ch);
		}
		return out.toString();
	}

	private static HttpConnection openConnection (boolean isPost, String url) throws IOException {

		HttpConnection c = (HttpConnection) Connector.open (url, Connector.READ_WRITE, true);
		if (isPost) {
			c.setRequestMethod("POST");
		}
		return c;
	}

}
