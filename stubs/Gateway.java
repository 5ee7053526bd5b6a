/*
 * Gateway.java: a plain stand-in for the THJava transcoding server ("thdoorkeeper"), for local use and tests.
 *
 * The THJava MIDlet draws nothing of its own: it POSTs tag requests to http://HOST:80/cgi-bin/thdoorkeeper?N%20 and
 * draws the opcode display list it gets back. This program answers those requests from what it is given. It fetches
 * the pages the phone asks for over HTTP, parses their HTML and lays them out for the phone's screen width and font
 * level. It rasterises the bitmap fonts from a Java SE font, and keeps each session's history, form values and
 * settings. Any other absolute URL that reaches it as an HTTP proxy is forwarded to its origin. It also serves a small
 * demo site.
 *
 * Usage (JDK 17 only, run from the project folder):
 *   java stubs/Gateway.java [gatewayPort [sitePort [startUrl]]]   defaults: 8080 8000 http://localhost:8000/index.html
 * Then run MicroEmulator's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080. Both ports listen on 127.0.0.1.
 * The demo site is stubs/site/ (change it with -Dsite=DIR). sitePort 0 turns the demo server off; any web server will
 * do instead. The English string table for op 77 comes from src/main/resources/strings.txt (-Dstrings=FILE); the
 * second language is an upper-case copy of it. -Dverbose=true logs each request's tags.
 * HTTPS: with -Dkeystore=FILE (a PKCS12 key pair, password "changeit", whose certificate names the gateway hosts) a
 * CONNECT to us.browser.example or fallback-gateway.example is answered with TLS and then served as usual; a CONNECT to
 * any other host is tunnelled. -DhttpsPort=N also serves the demo site over HTTPS. Give MicroEmulator's JVM
 * -Dhttps.proxyHost/-Dhttps.proxyPort and a trust store with the certificate (run.sh does all this).
 *
 * Plain markers in pages start client jobs:
 *   <script>alert("..")</script> or confirm(".."): op 33 before the page; the page comes after <DR 1>.
 *   <meta name="midlet-version" content="2.9 URL">: op 37, an update offer if newer than the client's <VNS>.
 *   <link rel="bookmark" title="..">: op 69.   <a data-fetch="phone">: op 97 (the phone fetches it and relays <TD>).
 *   <a download> or a link to a non-HTML file: op 30.   mailto:/tel:/sms: links: op 40.   RSS/Atom: op 9 and op 70.
 *   <frame src> / <iframe src>: op 43 (the phone's Frames list).
 *   A phone number in plain text ("+" and 7 to 15 digits, e.g. +1 555 0100): op 7 (the phone offers Call / Send Message).
 *   <link rel="next"> / <link rel="prev">: op 17, a page in parts, with its part number counted along rel="prev";
 *     <CN 2> opens the next part, <CN 1> / <CN 3> the previous one, <CN 0> shows the part as a plain page.
 *   A form holding a password field sent to an http:// address: op 34 first; <SR 1> sends it, <SR 0> keeps the page.
 *   <nav title=".."> or <nav aria-label=".."> in the start page: op 85 at the handshake, a main-menu row of its links.
 * The client's help pages on http://vendor.example/ are answered from the demo site's vendor/ folder.
 * Requests the phone sends with its "server encryption" (code 3) are XTEA blocks keyed with the session id, as its
 * Util.transform makes them; the reply goes back the same way.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Gateway {
	static final Charset U8 = Charset.forName("UTF-8"), L1 = Charset.forName("ISO-8859-1");
	static String startUrl;
	static File siteDir;
	static int sitePort;
	static final boolean VERBOSE = Boolean.getBoolean("verbose");
	static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	static int sessionCount;
	static SSLContext tls; // -Dkeystore: the certificate of the gateway hosts and of the HTTPS demo site
	static final Set<String> HOSTS = Set.of("us.browser.example", "fallback-gateway.example");
	static final byte[][] tables = new byte[2][];          // op 77 string tables by language id = list index
	static final String LANGS = "English|0|1|ENGLISH (CAPITALS)|1|1", PACKS = "Greek|1";
	static final int PACK_FIRST = 0x370, PACK_LAST = 0x3ff;
	// "nothing to show": op 88 with one operand, which the client skips; an empty body would leave it busy
	static final byte[] NOTHING = {88, (byte) 0x80};
	static final int[][] LEVELS = {{}, {8, 9, 10}, {9, 10, 11}, {10, 11, 12}, {12, 14, 16}, {14, 16, 18}, {18, 21, 24}};
	static final String EULA = "Licence of the THJava stand-in server\n\nThis server is a local stand-in for tests. It fetches "
		+ "the pages you ask for and lays them out for this phone. It keeps your history, form values and cookies in "
		+ "memory until it stops, and it sends nothing anywhere else.\n\nChoose Accept to agree and go on, or Exit.";

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int gw = a.length > 0 ? Integer.parseInt(a[0]) : 8080, site = a.length > 1 ? Integer.parseInt(a[1]) : 8000;
		sitePort = site;
		startUrl = a.length > 2 ? a[2] : "http://localhost:" + site + "/index.html";
		siteDir = new File(System.getProperty("site", new File("stubs/site").isDirectory() ? "stubs/site" : "site"));
		File st = new File(System.getProperty("strings", "src/main/resources/strings.txt"));
		if (!st.isFile()) st = new File("../src/main/resources/strings.txt");
		if (st.isFile()) {
			tables[0] = Files.readAllBytes(st.toPath());
			tables[1] = upper(new String(tables[0], U8)).getBytes(U8);
		} else log("no string table found: op 77 sends the language list only");
		String ks = System.getProperty("keystore");
		int httpsSite = Integer.getInteger("httpsPort", 0);
		if (ks != null) tls = tls(new File(ks));
		if (site > 0) listen(site, false, false);
		if (httpsSite > 0 && tls != null) listen(httpsSite, false, true);
		Thread t = listen(gw, true, false);
		log("gateway on 127.0.0.1:" + gw + (site > 0 ? ", demo site " + siteDir + " on 127.0.0.1:" + site : "")
			+ (httpsSite > 0 && tls != null ? " and (HTTPS) " + httpsSite : "") + ", start page " + startUrl
			+ (tls == null ? "; no -Dkeystore: HTTPS is not served" : ""));
		t.join();
	}

	static void log(String s) { System.out.println(s); }

	/** Upper-case copy of a string table, keeping \n escapes and words holding '/' (user agents, URLs). */
	static String upper(String t) {
		StringBuilder b = new StringBuilder();
		for (String w : t.split("(?<=[ \n])")) {
			if (w.contains("/")) { b.append(w); continue; }
			for (int i = 0; i < w.length(); i++) {
				char c = w.charAt(i);
				if (c == '\\' && i + 1 < w.length()) b.append(c).append(w.charAt(++i));
				else b.append(Character.toUpperCase(c));
			}
		}
		return b.toString();
	}

	// ---- HTTP plumbing

	/** TLS with the key pair in a PKCS12 file (password "changeit"); fetches trust the JDK's CAs and this certificate. */
	static SSLContext tls(File file) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(file, pw), ts = KeyStore.getInstance("PKCS12");
		File ca = new File(System.getProperty("java.home"), "lib/security/cacerts");
		if (ca.isFile()) ts = KeyStore.getInstance(ca, pw); else ts.load(null, null);
		ts.setCertificateEntry("stand-in", ks.getCertificate(ks.aliases().nextElement()));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
		return c;
	}

	static Thread listen(int port, boolean gw, boolean secure) throws IOException {
		ServerSocket ss = secure ? tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress())
			: new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket c = ss.accept();
					Thread w = new Thread(() -> serve(c, gw));
					w.setDaemon(true);
					w.start();
				} catch (IOException e) { log("accept: " + e); }
			}
		});
		t.start();
		return t;
	}

	static final class Req {
		String method, target;
		final List<String> hdr = new ArrayList<>();
		byte[] body = new byte[0];
		String h(String name) {
			for (String l : hdr) {
				int c = l.indexOf(':');
				if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) return l.substring(c + 1).trim();
			}
			return null;
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
		return c == -1 && b.length() == 0 ? null : b.toString();
	}

	static Req readReq(InputStream in, OutputStream out) throws IOException {
		String first = line(in);
		if (first == null) return null;
		String[] p = first.split(" ");
		if (p.length < 2) return null;
		Req r = new Req();
		r.method = p[0];
		r.target = p[1];
		for (String l; (l = line(in)) != null && !l.isEmpty(); ) r.hdr.add(l);
		if ("100-continue".equalsIgnoreCase(r.h("Expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(L1));
			out.flush();
		}
		String te = r.h("Transfer-Encoding"), cl = r.h("Content-Length");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (te != null && te.toLowerCase().contains("chunked")) {
			while (true) {
				String sz = line(in);
				int n = sz == null ? 0 : Integer.parseInt(sz.split(";")[0].trim(), 16);
				if (n <= 0) break;
				b.write(in.readNBytes(n));
				line(in);
			}
			for (String l; (l = line(in)) != null && !l.isEmpty(); ) { /* trailers */ }
		} else if (cl != null) b.write(in.readNBytes(Integer.parseInt(cl.trim())));
		r.body = b.toByteArray();
		return r;
	}

	static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes(L1));
		out.write(body);
		out.flush();
	}

	static void serve(Socket c, boolean gw) {
		try (c) {
			c.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = new BufferedOutputStream(c.getOutputStream());
			Req r = readReq(in, out);
			if (r == null) return;
			if (r.target.contains("/cgi-bin/thdoorkeeper")) send(out, "200 OK", "application/octet-stream", gateway(r));
			else if (gw && r.target.startsWith("http://")) proxy(r, out);
			else if (gw && r.method.equals("CONNECT")) connect(c, r.target, in, out);
			else site(r, out);
		} catch (Exception e) { log("connection: " + e); }
	}

	/** CONNECT: as the gateway hosts, TLS with our certificate and then the request as usual; other hosts are tunnelled. */
	static void connect(Socket c, String target, InputStream in, OutputStream out) throws IOException {
		int colon = target.lastIndexOf(':');
		String host = colon < 0 ? target : target.substring(0, colon);
		byte[] ok = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(L1);
		log("CONNECT " + target);
		if (tls != null && HOSTS.contains(host.toLowerCase())) {
			out.write(ok);
			out.flush();
			serve(tls.getSocketFactory().createSocket(c, null, true), false);
			return;
		}
		try (Socket o = new Socket(host, colon < 0 ? 443 : Integer.parseInt(target.substring(colon + 1)))) {
			out.write(ok);
			out.flush();
			Thread up = new Thread(() -> { try { in.transferTo(o.getOutputStream()); o.shutdownOutput(); } catch (IOException e) { } });
			up.setDaemon(true);
			up.start();
			o.getInputStream().transferTo(c.getOutputStream()); // unbuffered: TLS answers must not wait
		}
	}

	/** Forwards a plain absolute-URI proxy request (e.g. RequestWorker's own fetches) to its origin. */
	static void proxy(Req r, OutputStream out) throws IOException {
		URL u = new URL(r.target);
		try (Socket o = new Socket(u.getHost(), u.getPort() < 0 ? 80 : u.getPort())) {
			StringBuilder b = new StringBuilder(r.method + " " + (u.getFile().isEmpty() ? "/" : u.getFile()) + " HTTP/1.0\r\n");
			for (String l : r.hdr) {
				String k = l.split(":")[0].trim().toLowerCase();
				if (!k.startsWith("proxy-") && !k.equals("connection") && !k.equals("keep-alive")
					&& !k.equals("transfer-encoding") && !k.equals("content-length")) b.append(l).append("\r\n");
			}
			if (r.body.length > 0 || r.method.equals("POST")) b.append("Content-Length: ").append(r.body.length).append("\r\n");
			OutputStream os = o.getOutputStream();
			os.write(b.append("Connection: close\r\n\r\n").toString().getBytes(L1));
			os.write(r.body);
			os.flush();
			o.getInputStream().transferTo(out);
			out.flush();
		}
	}

	/** The demo site: static files, plus /echo which shows the form fields it was sent. */
	static void site(Req r, OutputStream out) throws IOException {
		String path = r.target.replaceFirst("^https?://[^/]*", ""), q = "";
		int i = path.indexOf('?');
		if (i >= 0) { q = path.substring(i + 1); path = path.substring(0, i); }
		path = URLDecoder.decode(path, U8);
		if (path.equals("/echo")) {
			StringBuilder h = new StringBuilder("<html><head><title>Form received</title></head><body><h1>Form received</h1>"
				+ "<p>The demo site got these fields (" + r.method + "):</p><ul>");
			for (String kv : (r.method.equals("POST") ? new String(r.body, U8) : q).split("&")) {
				if (kv.isEmpty()) continue;
				String[] p = kv.split("=", 2);
				String k = URLDecoder.decode(p[0], U8), v = p.length > 1 ? URLDecoder.decode(p[1], U8) : "";
				if (k.contains("pass")) v = "(" + v.length() + " characters)";
				h.append("<li><b>").append(esc(k)).append("</b>: ").append(esc(v)).append("</li>");
			}
			send(out, "200 OK", "text/html; charset=utf-8", h.append("</ul><p><a href=\"form.html\">Back to the form</a></p></body></html>").toString().getBytes(U8));
			return;
		}
		if (path.endsWith("/")) path += "index.html";
		File f = new File(siteDir, path);
		if (path.contains("..") || !f.isFile()) {
			send(out, "404 Not Found", "text/html", ("<html><head><title>Not found</title></head><body><h1>Not found</h1><p>"
				+ esc(path) + " is not on this site.</p></body></html>").getBytes(U8));
			return;
		}
		String n = path.toLowerCase(), type = n.endsWith(".html") || n.endsWith(".htm") ? "text/html; charset=utf-8"
			: n.endsWith(".xml") ? "application/rss+xml" : n.endsWith(".png") ? "image/png"
			: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif"
			: n.endsWith(".jad") ? "text/vnd.sun.j2me.app-descriptor" : n.endsWith(".txt") ? "text/plain; charset=utf-8"
			: "application/octet-stream";
		send(out, "200 OK", type, Files.readAllBytes(f.toPath()));
	}

	// ---- the wire format

	/** Response writer: opcodes, varints (7 bits a byte, big-endian, bit 7 set on the LAST byte) and strings. */
	static final class W extends ByteArrayOutputStream {
		W op(int o) { write(o); return this; }
		W v(long x) {
			int n = 1;
			for (long t = x >>> 7; t != 0; t >>>= 7) n++;
			for (int i = n - 1; i >= 0; i--) write((int) ((x >>> (7 * i)) & 0x7f) | (i == 0 ? 0x80 : 0));
			return this;
		}
		W s(byte[] b) { v(b.length); writeBytes(b); return this; }
		W s(String t) { return s(t.getBytes(U8)); }
		W raw(byte[] b) { writeBytes(b); return this; }
	}

	static int vlen(long x) { int n = 1; for (long t = x >>> 7; t != 0; t >>>= 7) n++; return n; }

	/** Request tags whose fields hold length-prefixed strings: w = word, d = decimal length + text, h = hex length + text. */
	static final Map<String, String> LEN = Map.of("UQ", "ddd", "UW", "dd", "DD", "wd", "GS", "wd", "SE", "d",
		"UA", "h", "KS", "h", "PM", "wh");

	/** Splits a request body into tags: {name, content} or, for LEN tags, {name, field...}. */
	static List<String[]> parse(String t) {
		List<String[]> out = new ArrayList<>();
		int i = 0, n = t.length();
		while (i < n) {
			int lt = t.indexOf('<', i);
			if (lt < 0) break;
			int j = lt + 1;
			while (j < n && Character.isLetterOrDigit(t.charAt(j))) j++;
			String name = t.substring(lt + 1, j), spec = LEN.get(name);
			if (spec != null && j < n && t.charAt(j) == ' ') {
				List<String> f = new ArrayList<>(List.of(name));
				int k = j + 1;
				for (char c : spec.toCharArray()) {
					int e = k;
					while (e < n && t.charAt(e) != ' ' && t.charAt(e) != '>') e++;
					String w = t.substring(Math.min(k, e), e);
					if (c == 'w') { f.add(w); k = e; }
					else {
						int len = 0;
						try { len = Integer.parseInt(w.trim(), c == 'h' ? 16 : 10); } catch (NumberFormatException x) { }
						int s = e < n && t.charAt(e) == ' ' ? e + 1 : e, z = Math.min(s + len, n);
						f.add(t.substring(s, z));
						k = z;
					}
					if (k < n && t.charAt(k) == ' ') k++;
				}
				out.add(f.toArray(new String[0]));
				int gt = t.indexOf('>', Math.min(k, n));
				i = gt < 0 ? n : gt + 1;
				continue;
			}
			int end = t.indexOf(">\r\n", j);
			if (end < 0) end = t.indexOf('>', j);
			if (end < 0) end = n;
			out.add(new String[]{name, j < end && (t.charAt(j) == ' ' || t.charAt(j) == ',') ? t.substring(j + 1, end) : ""});
			i = end + 1;
		}
		return out;
	}

	static int[] ints(String v) {
		List<Integer> l = new ArrayList<>();
		for (String p : v.trim().split("[ ,]+")) try { l.add(Integer.parseInt(p)); } catch (NumberFormatException e) { }
		return l.stream().mapToInt(x -> x).toArray();
	}

	static byte[] unpad(byte[] b) {
		int n = b.length;
		if (n == 0) return b;
		int p = b[n - 1] & 0xff;
		if (p > 7 || p + 1 > n) return b;
		for (int i = 0; i <= p; i++) if ((b[n - 1 - p + i] & 0xff) != i) return b;
		return Arrays.copyOf(b, n - p - 1);
	}

	// ---- sessions

	static final class Session {
		final String id;
		int pw = 240, ph = 320, tw = 468, level = 1, dfc = 1, iq = 3;
		String ua = "", ver = "", key;
		Integer lang;
		boolean lpk, langList, sbar;
		final Set<Integer> have = new HashSet<>();
		final Set<String> bookmarked = new HashSet<>(); // pages whose op 69 was sent
		final Map<Integer, Set<Integer>> packs = new HashMap<>();
		final List<Doc> hist = new ArrayList<>();
		int cur = -1, pendingBase, relayBase;
		Doc pending, relay;
		java.util.function.Consumer<Reply> confirm; // what <SR 1> does after op 34
		final Map<String, Map<String, String>> cookies = new HashMap<>();
		final Map<String, Object> cache = new LinkedHashMap<>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, Object> e) { return size() > 60; }
		};
		Session(String id) { this.id = id; }
		Doc doc(int i) { return i >= 0 && i < hist.size() ? hist.get(i) : null; }
	}

	static final class Doc {
		String url, ctype = "", html;
		byte[] data = new byte[0], post;
		boolean synth, download, plain; // plain: a page in parts shown as a plain page after <CN 0>
		int sx, sy, part;
		Lay lay;
		final Map<Integer, String> vals = new HashMap<>();
		Doc(String url) { this.url = url; }
	}

	/** What one response carries, in the order it is written out. */
	static final class Reply {
		final W fonts = new W(), info = new W(), tail = new W();
		boolean fz, eula, scroll, fontsSent;
		Doc page;
		int idx;
	}

	static byte[] gateway(Req r) {
		int q = r.target.indexOf('?'), code = 0, e = q + 1;
		while (q >= 0 && e < r.target.length() && Character.isDigit(r.target.charAt(e))) e++;
		if (q >= 0 && e > q + 1) code = Integer.parseInt(r.target.substring(q + 1, e));
		try {
			if (code == 7) return relay(r.body);
			if (code == 6) return upload(r.body);
			String key = code == 3 ? keyOf(r.body) : null; // "server encryption": XTEA keyed with the session id
			if (code == 3 && key == null) return NOTHING;
			byte[] b = code == 3 ? unpad(xtea(r.body.clone(), key, false)) : code == 0 ? unpad(r.body) : r.body;
			List<String[]> tags = parse(new String(b, U8));
			byte[] reply = code == 5 ? handshake(tags) : request(tags);
			StringBuilder l = new StringBuilder("?" + code);
			for (String[] t : tags) l.append(" <").append(t[0]).append(VERBOSE && t.length > 1 ? " " + String.join("|", Arrays.copyOfRange(t, 1, t.length)) : "").append('>');
			log(l.append(" -> ").append(reply.length).append(" bytes").toString());
			if (key == null) return reply;
			byte[] padded = Arrays.copyOf(reply, reply.length + 7 & ~7); // 0xFF ends the client's parse
			Arrays.fill(padded, reply.length, padded.length, (byte) 0xff);
			return xtea(padded, key, true);
		} catch (Exception x) {
			log("request failed: " + x);
			x.printStackTrace();
			return new byte[0];
		}
	}

	/** The session whose id decrypts the body to a request that starts with its <UI id>. */
	static String keyOf(byte[] body) {
		for (String id : sessions.keySet())
			if (new String(xtea(Arrays.copyOf(body, 8 * ((body.length >> 3) > 0 ? 1 : 0)), id, false), L1).startsWith("<UI ")) return id;
		return null;
	}

	/** XTEA, 32 rounds, on each whole 8-byte block, as the client's Util.transform: key = the id's UTF-8 bytes repeated. */
	static byte[] xtea(byte[] b, String id, boolean encrypt) {
		int[] k = new int[4];
		byte[] kb = id.getBytes(U8);
		for (int i = 0; i < 16; i++) k[i >> 2] = k[i >> 2] << 8 | kb[i % kb.length] & 0xff;
		for (int p = 0; p + 8 <= b.length; p += 8) {
			java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, p, 8);
			int v0 = bb.getInt(p), v1 = bb.getInt(p + 4), delta = 0x9E3779B9, sum = encrypt ? 0 : delta * 32;
			for (int r = 0; r < 32; r++) {
				if (encrypt) {
					v0 += ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
					sum += delta;
					v1 += ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
				} else {
					v1 -= ((v0 << 4 ^ v0 >>> 5) + v0) ^ (sum + k[sum >>> 11 & 3]);
					sum -= delta;
					v0 -= ((v1 << 4 ^ v1 >>> 5) + v1) ^ (sum + k[sum & 3]);
				}
			}
			bb.putInt(p, v0).putInt(p + 4, v1);
		}
		return b;
	}

	static String[] tag(List<String[]> tags, String name) {
		for (String[] t : tags) if (t[0].equals(name)) return t;
		return null;
	}

	static byte[] handshake(List<String[]> tags) {
		Session s;
		synchronized (sessions) { s = new Session(String.format("S%04d%06x", ++sessionCount, new Random().nextInt(1 << 24))); }
		sessions.put(s.id, s);
		W head = new W().op(0).s(s.id);
		synchronized (s) { return respond(s, tags, head, true); }
	}

	static byte[] request(List<String[]> tags) {
		String[] ui = tag(tags, "UI");
		Session s = ui == null ? null : sessions.get(ui[1].trim());
		if (s == null) return tag(tags, "QT") != null ? new byte[0] : new W().op(36).v(0).toByteArray(); // unknown session: reconnect
		synchronized (s) {
			if (tag(tags, "QT") != null) { sessions.remove(s.id); return new byte[0]; }
			return respond(s, tags, new W(), false);
		}
	}

	static byte[] respond(Session s, List<String[]> tags, W head, boolean hs) {
		Reply R = new Reply();
		int base = s.cur;
		String[] fb = tag(tags, "FB");
		if (fb != null) { int[] a = ints(fb[1]); if (a.length > 0) base = Math.min(a[0], s.hist.size() - 1); }
		boolean held = false;
		for (String[] t : tags) {
			String v = t.length > 1 ? t[1] : "";
			int[] a = ints(v);
			switch (t[0]) {
				case "PN": if (a.length > 1) { s.pw = a[0]; s.ph = a[1]; } break;
				case "TW": if (a.length > 0 && a[0] > 20) s.tw = a[0]; break;
				case "DFC": if (a.length > 0) s.dfc = a[0]; break;
				case "FZ":
					if (a.length > 0) {
						s.level = Math.max(1, Math.min(6, a[0]));
						s.have.clear();
						for (int k = 2; k < a.length; k++) s.have.add(a[k]);
						R.fz = true;
					}
					break;
				case "LP":
					if (a.length > 1 && a[0] == 1) {
						Set<Integer> z = new HashSet<>();
						for (int k = 3; k < a.length; k++) z.add(a[k]);
						s.packs.put(a[1], z);
						R.fz = true;
					} else if (!s.lpk) { s.lpk = true; R.info.op(76).v(0).v(1).v(1).s(PACKS); }
					break;
				case "UA": s.ua = v; break;
				case "IQ": if (a.length > 0) s.iq = a[0]; break;
				case "VNS": s.ver = v.split(" ")[0]; break;
				case "XY": { Doc d = s.doc(base); if (d != null && a.length > 1) { d.sx = a[0]; d.sy = a[1]; } break; }
				case "KD": s.cookies.clear(); break;
				case "KS": if (v.isEmpty()) { s.key = "K" + Long.toHexString(new Random().nextLong() & 0xffffffffffL); R.info.op(92).s(s.key); } break;
				case "LN": lang(s, R, v); break;
				case "DD": // a fresh install holds its tags back until op 81 asks for the device properties
					if (hs && v.equals("0")) { held = true; R.info.op(81).v(0).s("\0\0\0\1~microedition.platform~microedition.locale~".getBytes(L1)); }
					break;
				case "EU": R.eula = true; break;
			}
		}
		if (R.fz) fonts(s, R);
		if (hs && !s.sbar) { s.sbar = true; R.info.op(80).s(searchBar()).op(85).s(menus(s)); }
		if (!R.eula) action(s, R, tags, base, hs && !held);
		return assemble(s, R, head);
	}

	static void lang(Session s, Reply R, String v) {
		String[] a = v.trim().split(" ");
		int id = a.length > 2 && a[2].equals("1") ? 1 : 0;
		if (!s.langList) { s.langList = true; R.info.op(77).v(0).v(id).v(0).s(LANGS); }
		if (a[0].equals("1") && tables[id] != null && !Integer.valueOf(id).equals(s.lang)) {
			s.lang = id;
			R.info.op(77).v(1).v(id).v(1).s(tables[id]);
		}
	}

	static byte[] searchBar() {
		W w = new W();
		int ts = (int) (System.currentTimeMillis() / 1000) & 0x7f7f7f7f;
		w.write(ts >>> 24); w.write(ts >> 16 & 0xff); w.write(ts >> 8 & 0xff); w.write(ts & 0xff);
		w.v(2).s("Demo site").v(1).s("").s("Page titles").v(2).s("");
		return w.toByteArray();
	}

	static void fonts(Session s, Reply R) {
		boolean grey = s.dfc != 0, sent = false;
		for (int c : LEVELS[s.level]) {
			if (s.have.add(c)) { R.fonts.op(2).v(s.level).v(0).v(c).s(record(font(c, grey, false).blob)); sent = true; }
			for (Map.Entry<Integer, Set<Integer>> p : s.packs.entrySet())
				if (p.getKey() == 1 && p.getValue().add(c)) { R.fonts.op(2).v(s.level).v(1).v(c).s(record(font(c, grey, true).blob)); sent = true; }
		}
		if (!sent) R.fonts.op(2).v(s.level).v(0).v(0); // no record: just sets the level
		R.fontsSent = sent;
		R.fonts.op(90);
	}

	static byte[] record(byte[] blob) {
		W w = new W();
		w.write(0); w.write(0); w.write(blob.length >> 8); w.write(blob.length & 0xff);
		return w.raw(blob).toByteArray();
	}

	/** Works out what the request asks to see; fills R.page or R.tail. */
	static void action(Session s, Reply R, List<String[]> tags, int base, boolean startPage) {
		String[] t;
		if (tag(tags, "FID") != null) favorites(R);
		if ((t = tag(tags, "SE")) != null) {
			Doc d = s.doc(s.cur);
			Hit h = d == null ? null : click(d, tag(tags, "mc"), 3);
			// <SE> comes without <FB>: after a Back from the phone's page cache the field is on an earlier page
			for (int i = s.hist.size() - 1; h == null && i >= 0; i--) h = click(d = s.hist.get(i), tag(tags, "mc"), 3);
			if (h != null) {
				d.vals.put(h.c.idx, t[1]);
				if (tag(tags, "SM") != null) submit(s, R, s.hist.indexOf(d), d, h.c);
			}
		} else if ((t = tag(tags, "lm")) != null || (t = tag(tags, "dm")) != null) {
			Doc d = s.doc(base);
			Hit h = d == null ? null : click(d, tag(tags, "mc"), 4);
			int[] a = ints(t[1]);
			if (h != null && a.length > 0) choose(d, h.c, a[0]);
		} else if ((t = tag(tags, "url")) != null) {
			String u = t[1].trim();
			if (!u.matches("(?i)^(https?|mailto|tel|sms|wtai|javascript|search|ftp|file|about):.*")) u = "http://" + (u.startsWith("//") ? u.substring(2) : u);
			Doc d = s.doc(base);
			if (d != null && tag(tags, "FZ") != null && u.equals(d.url)) refresh(s, R, base);
			else go(s, R, base, u, null, 0);
		} else if ((t = tag(tags, "mc")) != null) {
			Doc d = s.doc(base);
			Hit h = d == null ? null : click(d, t, -1);
			if (h == null || h.kind == 0 || h.kind == 3 || h.kind == 4) return;
			if (h.kind == 2) {
				if (h.c.type.equals("reset")) { d.vals.clear(); show(s, R, base, false); }
				else submit(s, R, base, d, h.c);
			} else if (h.link != null) follow(s, R, base, h.link);
		} else if ((t = tag(tags, "mp")) != null) {
			Doc d = s.doc(base);
			int[] a = ints(t[1]);
			Hit h = d == null ? null : click(d, t, 5);
			if (h != null && h.src != null && a.length > 6) {
				Doc n = new Doc(h.src);
				n.synth = true;
				n.html = "<html><head><title>" + esc(name(h.src)) + "</title></head><body><img src=\"" + esc(h.src) + "\" width=\""
					+ (a[5] > 0 ? a[5] - 8 : 0) + "\" height=\"" + (a[6] > 0 ? a[6] - 40 : 0) + "\" fit=\"1\"></body></html>";
				push(s, R, base, n);
			}
		} else if (tag(tags, "GB") != null) show(s, R, base - 1, true);
		else if (tag(tags, "GF") != null) show(s, R, base + 1, true);
		else if (tag(tags, "RF") != null) refresh(s, R, base);
		else if ((t = tag(tags, "GS")) != null) go(s, R, base, "search:" + (t[1].equals("2") ? 2 : 1) + ":" + t[2], null, 0);
		else if ((t = tag(tags, "DR")) != null) {
			Doc d = s.pending;
			s.pending = null;
			if (d != null && t[1].trim().equals("1")) push(s, R, s.pendingBase, d);
		} else if ((t = tag(tags, "TDC")) != null) {
			Doc d = s.relay;
			s.relay = null;
			if (d == null || !t[1].trim().equals("0")) error(s, R, "The phone could not fetch the page (error " + t[1].trim() + ").");
			else if (d.download) R.tail.op(30).s(d.url).s("");
			else open(s, R, s.relayBase, d, 0);
		} else if ((t = tag(tags, "CN")) != null) parts(s, R, base, ints(t[1]));
		else if ((t = tag(tags, "SR")) != null) {
			java.util.function.Consumer<Reply> c = s.confirm;
			s.confirm = null;
			if (c != null && t[1].trim().equals("1")) c.accept(R);
		} else if (tag(tags, "ST") != null) show(s, R, s.cur, true);
		else if (tag(tags, "BS") != null) R.info.op(95).v(0).raw(new byte[]{1, 0, 0}); // upload the favourites (sync mode 1)
		else if (tag(tags, "FIO") != null || startPage && tag(tags, "FO") == null && !R.fontsSent && s.cur < 0)
			go(s, R, base, startUrl, null, 0);
		else if (tag(tags, "IQ") != null || tag(tags, "UA") != null) show(s, R, base, false); // lay the page out again
	}

	/** Op 85: each <nav> of the start page with a title, as "title|label|url|..." lines (MenuLayout.parse). */
	static String menus(Session s) {
		StringBuilder b = new StringBuilder(), line = null, label = new StringBuilder();
		String title = null, href = null;
		try {
			Doc d = fetch(s, startUrl, null);
			String h = html(s, d);
			for (Object o : h == null ? List.of() : tokens(h)) {
				if (!(o instanceof Tag g)) { if (href != null) label.append(o); continue; }
				if (g.name().equals("nav") && !g.close()) {
					title = g.a().getOrDefault("title", g.a().get("aria-label"));
					line = new StringBuilder();
				} else if (g.name().equals("nav") && line != null) {
					if (title != null && line.length() > 0) b.append(item(title)).append(line).append('\n');
					line = null;
				} else if (g.name().equals("a") && line != null && !g.close()) {
					href = g.a().get("href");
					label.setLength(0);
				} else if (g.name().equals("a") && href != null && line != null) {
					line.append('|').append(item(label.toString())).append('|').append(item(resolve(d.url, href)));
					href = null;
				}
			}
		} catch (IOException e) { log("menus: " + e); }
		return b.toString();
	}

	static String item(String t) { return t.replaceAll("[|\\s]+", " ").trim(); }

	/** <CN n> in a page in parts (op 17): 0 shows it as a plain page, 2 opens the next part, 1 and 3 the previous one. */
	static void parts(Session s, Reply R, int base, int[] a) {
		Doc d = s.doc(base);
		if (d == null || d.lay == null || a.length == 0) return;
		if (a[0] == 0) { d.plain = true; show(s, R, base, true); return; }
		String u = a[0] == 2 ? d.lay.next : d.lay.prev;
		if (u == null) return;
		Doc n;
		try { n = fetch(s, u, null); } catch (IOException e) { error(s, R, "Cannot load " + u + ": " + e.getMessage()); return; }
		n.part = d.part + (a[0] == 2 ? 1 : -1);
		s.hist.set(base, n); // the parts take one place in the history
		show(s, R, base, false);
	}

	/** The part number of a page in parts: 1 + the pages before it along rel="prev" (at most 50). */
	static int part(Session s, Doc d, String prev) {
		if (d.part > 0) return d.part;
		int n = 1;
		for (Set<String> seen = new HashSet<>(Set.of(d.url)); prev != null && seen.add(prev) && n < 50; n++) {
			try { prev = layout(s, fetch(s, prev, null)).prev; } catch (IOException e) { prev = null; }
		}
		return d.part = n;
	}

	static void favorites(Reply R) {
		W w = new W();
		w.write(0); w.write(0); w.write(0); w.write(1);
		w.v(0x336699).s("Demo").v(2).s("THJava demo site").s(startUrl).v(0).s("");
		w.s("Demo news feed").s(URI.create(startUrl).resolve("feed.xml").toString()).v(0).s("");
		R.info.op(79).s(w.toByteArray());
	}

	static void error(Session s, Reply R, String msg) {
		s.pending = null;
		R.tail.op(33).v(0).s(msg);
	}

	static void show(Session s, Reply R, int i, boolean scroll) {
		Doc d = s.doc(i);
		if (d == null) return;
		s.cur = i;
		R.page = d;
		R.idx = i;
		R.scroll = scroll;
	}

	static void push(Session s, Reply R, int base, Doc d) {
		base = Math.min(base, s.hist.size() - 1);
		while (s.hist.size() > base + 1) s.hist.remove(s.hist.size() - 1);
		s.hist.add(d);
		show(s, R, s.hist.size() - 1, false);
	}

	static void refresh(Session s, Reply R, int i) {
		Doc d = s.doc(i);
		if (d == null) return;
		if (!d.synth) {
			try {
				Doc n = fetch(s, d.url, d.post);
				d.data = n.data; d.ctype = n.ctype; d.html = null; d.vals.clear();
			} catch (IOException e) { error(s, R, "Cannot reload " + d.url + ": " + e.getMessage()); return; }
		} else if (d.url.startsWith("search:")) d.html = search(s, d.url);
		show(s, R, i, true);
	}

	static void follow(Session s, Reply R, int base, Link l) {
		if (l.phone) { // op 97: the phone fetches the URL itself and relays it back as <TD ...>
			s.relayBase = base;
			R.tail.op(97).v(1).s(l.href).s("Accept: */*\r\ndltype: application/octet-stream:1;application/zip:1;"
				+ "application/java-archive:1;text/vnd.sun.j2me.app-descriptor:1;\r\n").s("");
		} else if (l.download) R.tail.op(30).s(l.href).s("");
		else go(s, R, base, l.href, null, 0);
	}

	/** Navigates from history index base to url (POSTing post if not null). */
	static void go(Session s, Reply R, int base, String url, byte[] post, int depth) {
		String low = url.toLowerCase();
		if (low.startsWith("mailto:") || low.startsWith("tel:") || low.startsWith("sms:") || low.startsWith("wtai:")) {
			R.tail.op(40).s(url);
			return;
		}
		if (low.startsWith("javascript:")) return;
		Doc cur = s.doc(base);
		int hash = url.indexOf('#');
		if (hash >= 0 && cur != null && cur.lay != null && post == null && url.substring(0, hash).equals(cur.url.replaceFirst("#.*", ""))) {
			Integer y = cur.lay.anchors.get(url.substring(hash + 1));
			if (y != null) { R.tail.op(31).v(0).v(2 * y); return; }
		}
		Doc d;
		if (low.startsWith("search:")) {
			d = new Doc(url);
			d.synth = true;
			d.html = search(s, url);
		} else {
			try { d = fetch(s, url, post); } catch (IOException e) { error(s, R, "Cannot load " + url + ": " + e.getMessage()); return; }
		}
		open(s, R, base, d, depth);
	}

	/** Shows a fetched document as a new page, or starts the client job it calls for. */
	static void open(Session s, Reply R, int base, Doc d, int depth) {
		if (html(s, d) == null) { R.tail.op(30).s(d.url).s(""); return; } // not a page: the phone opens it itself
		Lay L = layout(s, d);
		if (L.redirect != null && depth < 4) { go(s, R, base, resolve(d.url, L.redirect), null, depth + 1); return; }
		if (L.alert != null || L.confirm != null) {
			s.pending = d;
			s.pendingBase = base;
			R.tail.op(33).v(L.confirm != null ? 1 : 0).s(L.confirm != null ? L.confirm : L.alert);
			return;
		}
		push(s, R, base, d);
	}

	static void submit(Session s, Reply R, int base, Doc d, Ctl by) {
		Form f = by.form;
		if (f == null) return;
		StringBuilder q = new StringBuilder();
		for (Ctl c : f.ctls) {
			String v = c.value;
			if (c.name == null || c.name.isEmpty()) continue;
			String sv = d.vals.get(c.idx);
			switch (c.type) {
				case "submit": case "image": case "button": case "reset": if (c != by) continue; break;
				case "checkbox": case "radio": if (!(sv != null ? sv.equals("1") : c.checked)) continue; if (v.isEmpty()) v = "on"; break;
				case "select":
					if (c.opts.isEmpty()) continue;
					v = c.opts.get(Math.max(0, Math.min(c.opts.size() - 1, sv != null ? Integer.parseInt(sv) : c.sel)))[1];
					break;
				default: if (sv != null) v = sv;
			}
			q.append(q.length() > 0 ? "&" : "").append(URLEncoder.encode(c.name, U8)).append('=').append(URLEncoder.encode(v, U8));
		}
		String action = f.action.isEmpty() ? d.url : resolve(d.url, f.action);
		String url = f.post ? action : action.replaceFirst("[?#].*", "") + "?" + q;
		byte[] post = f.post ? q.toString().getBytes(U8) : null;
		if (url.toLowerCase().startsWith("http://") && f.ctls.stream().anyMatch(c -> c.type.equals("password"))) {
			s.confirm = r -> go(s, r, base, url, post, 0); // op 34: the phone answers <SR 1> or <SR 0>
			R.tail.op(34).s("This form would send your password to " + URI.create(url).getHost() + " unencrypted.");
			return;
		}
		go(s, R, base, url, post, 0);
	}

	static void choose(Doc d, Ctl c, int i) {
		if (c.type.equals("select")) d.vals.put(c.idx, String.valueOf(i));
		else if (c.type.equals("checkbox")) d.vals.put(c.idx, i == 1 ? "1" : "0");
		else if (c.type.equals("radio")) {
			if (i == 1) for (Ctl o : d.lay.ctls) if (o.type.equals("radio") && Objects.equals(o.name, c.name)) d.vals.put(o.idx, "0");
			d.vals.put(c.idx, i == 1 ? "1" : "0");
		}
	}

	/** Hit-tests <mc,X,Y,OX,OY,PID> (or <mp,...>) on the page as last sent; want = kind or -1 for any. */
	static Hit click(Doc d, String[] mc, int want) {
		if (mc == null || d.lay == null) return null;
		int[] a = ints(mc[1]);
		if (a.length < 4) return null;
		int x = a[0] + a[2], y = a[1] + a[3], best = Integer.MAX_VALUE;
		Hit found = null;
		for (Hit h : d.lay.hits) {
			if (want >= 0 && h.kind != want && !(want == 5 && h.src != null)) continue;
			int dx = x < h.x ? h.x - x : Math.max(0, x - (h.x + h.w - 1)), dy = y < h.y ? h.y - y : Math.max(0, y - (h.y + h.h - 1));
			if (dx + dy < best) { best = dx + dy; found = h; }
		}
		return best <= (want >= 0 ? 40 : 12) ? found : null;
	}

	static byte[] assemble(Session s, Reply R, W head) {
		W p = new W();
		if (R.page != null) {
			Doc d = R.page;
			Lay L = layout(s, d);
			d.lay = L;
			if (L.update != null && newer(L.update, s.ver)) R.info.op(37).s(L.update).s(L.updateUrl);
			if (L.bookmark != null && s.bookmarked.add(d.url)) R.info.op(69).s(d.url).s(L.bookmark.isEmpty() ? L.title : L.bookmark).v(0).v(0);
			if (L.feed) R.info.op(70).v(1).s(d.url).v(0);
			p.op(38).v(R.idx).v(s.hist.size() - 1);
			p.op(3).s(d.url).s(L.title).v(0).v(0);
			if (!d.plain && (L.next != null || L.prev != null)) p.op(17).v(L.next != null ? 1 : 2).v(part(s, d, L.prev));
			for (String[] f : L.frames) p.op(43).s(f[0]).s(f[1]);
			p.op(28).v(0).v(0).v(0).v(2 * L.pw).v(2 * L.ph).v(2 * L.pw).v(2 * L.ph).v(0);
			p.raw(L.o.toByteArray());
			Integer anchor = d.url.contains("#") ? L.anchors.get(d.url.substring(d.url.indexOf('#') + 1)) : null;
			if (R.scroll && (d.sx > 0 || d.sy > 0)) p.op(31).v(2 * d.sx).v(2 * d.sy);
			else if (!R.scroll && anchor != null) p.op(31).v(0).v(2 * anchor);
			p.op(16);
		}
		W body = new W();
		body.raw(R.fonts.toByteArray()).raw(R.info.toByteArray());
		if (R.eula) body.op(75).s(EULA);
		body.raw(p.toByteArray()).raw(R.tail.toByteArray());
		W out = new W().raw(head.toByteArray());
		if (R.page != null) {
			int rest = head.size() + body.size() + 3, total = rest + 1;
			while (rest + vlen(total) != total) total = rest + vlen(total);
			out.op(1).v(0).v(total).v(0);
		}
		byte[] reply = out.raw(body.toByteArray()).toByteArray();
		return reply.length > 0 ? reply : NOTHING;
	}

	static boolean newer(String page, String client) {
		Matcher a = Pattern.compile("^(\\d)\\.(\\d+)").matcher(page), b = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(client);
		// the client parses both as D.N (one-digit major) and throws, ending the parse, on anything else
		if (!a.find() || !page.matches("\\d\\.\\d+") || !client.matches("\\d\\.\\d+(\\..*)?") || !b.find()) return false;
		int ma = Integer.parseInt(a.group(1)), mb = Integer.parseInt(b.group(1));
		return ma > mb || ma == mb && Integer.parseInt(a.group(2)) > Integer.parseInt(b.group(2));
	}

	// ---- relays, uploads and fetching

	static Session sessionOf(String t) {
		int u = t.indexOf("<UI "), e = u < 0 ? -1 : t.indexOf('>', u);
		return e < 0 ? null : sessions.get(t.substring(u + 4, e).trim());
	}

	static long numAt(String t, int[] pos) {
		int i = pos[0], j = i + (i < t.length() && t.charAt(i) == '-' ? 1 : 0);
		while (j < t.length() && Character.isDigit(t.charAt(j))) j++;
		long v = j > i ? Long.parseLong(t.substring(i, j)) : 0;
		pos[0] = j + 1;
		return v;
	}

	/** Code 7: "<TD n url hlen headers len BODY>" relayed by the phone after op 97. Answered by the <TDC 0> that follows. */
	static byte[] relay(byte[] b) {
		String t = new String(b, L1);
		Session s = sessionOf(t);
		int p = t.indexOf("<TD ");
		if (s == null || p < 0) return new byte[0];
		int[] pos = {p + 4};
		int n = (int) numAt(t, pos);
		String url = t.substring(pos[0], Math.min(t.length(), pos[0] + n));
		pos[0] += n + 1;
		int hl = (int) numAt(t, pos);
		String hdr = t.substring(Math.min(pos[0], t.length()), Math.min(t.length(), pos[0] + hl));
		pos[0] += hl + 1;
		long len = numAt(t, pos);
		int from = Math.min(pos[0], b.length), to = len >= 0 ? (int) Math.min(b.length, from + len) : b.length - (t.endsWith(">\r\n") ? 3 : 0);
		Doc d = new Doc(url);
		d.data = Arrays.copyOfRange(b, from, Math.max(from, to));
		Matcher m = Pattern.compile("(?im)^content-type:\\s*(.*)$").matcher(hdr);
		if (m.find()) d.ctype = m.group(1).trim();
		d.download = new String(d.data, L1).equals("download");
		synchronized (s) { s.relay = d; }
		log("?7 <TD " + url + "> " + d.data.length + " bytes " + d.ctype);
		return new byte[]{16};
	}

	/** Code 6: the favourites upload that op 95 asked for (<FD size> type, length, entries). */
	static byte[] upload(byte[] b) {
		String t = new String(b, L1);
		Session s = sessionOf(t);
		int p = t.indexOf("<FD "), e = t.lastIndexOf(">\r\n<BW>");
		if (s == null || p < 0) return new byte[0];
		int[] pos = {p + 4};
		numAt(t, pos);
		byte[] d = Arrays.copyOfRange(b, Math.min(pos[0], b.length), Math.max(Math.min(pos[0], b.length), e < 0 ? b.length : e));
		int count = d.length > 7 && d[0] == 6 && d[5] == 7 ? (d[6] & 0xff) << 8 | d[7] & 0xff : -1;
		log("?6 backup of " + d.length + " bytes for " + s.id);
		return new W().op(33).v(0).s("The server keeps a backup of " + (count >= 0 ? count + " favorites" : d.length + " bytes")
			+ " for this session.").toByteArray();
	}

	static Doc fetch(Session s, String url, byte[] post) throws IOException {
		for (int hop = 0; hop < 6; hop++) {
			if (!url.matches("(?i)^https?://.*")) throw new IOException("cannot fetch " + url);
			URL u = new URL(url);
			URL at = u.getHost().equalsIgnoreCase("vendor.example") ? new URL("http://localhost:" + sitePort + "/vendor" + u.getFile()) : u;
			HttpURLConnection c = (HttpURLConnection) at.openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.setRequestProperty("User-Agent", s.ua.isEmpty() ? "THJava-stand-in" : s.ua);
			Map<String, String> jar = s.cookies.computeIfAbsent(u.getHost(), k -> new LinkedHashMap<>());
			if (!jar.isEmpty()) {
				StringBuilder ck = new StringBuilder();
				jar.forEach((k, v) -> ck.append(ck.length() > 0 ? "; " : "").append(k).append('=').append(v));
				c.setRequestProperty("Cookie", ck.toString());
			}
			if (post != null) {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(post);
			}
			int code = c.getResponseCode();
			for (String sc : c.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
				String[] kv = sc.split(";")[0].split("=", 2);
				if (kv.length == 2) jar.put(kv[0].trim(), kv[1].trim());
			}
			String loc = c.getHeaderField("Location");
			if (code >= 300 && code < 400 && loc != null) { url = new URL(u, loc).toString(); post = null; continue; }
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			Doc d = new Doc(url);
			d.data = in == null ? new byte[0] : in.readNBytes(2 << 20);
			d.ctype = c.getContentType() == null ? "" : c.getContentType();
			d.post = post;
			if (code >= 400 && d.data.length == 0) throw new IOException("HTTP " + code);
			return d;
		}
		throw new IOException("too many redirects");
	}

	static String text(Doc d) {
		Matcher m = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(d.ctype);
		Charset cs = U8;
		try { if (m.find()) cs = Charset.forName(m.group(1)); } catch (Exception e) { }
		String t = new String(d.data, cs);
		return cs == U8 && t.indexOf('\uFFFD') >= 0 ? new String(d.data, Charset.forName("windows-1252")) : t;
	}

	static String name(String url) {
		String p = url.replaceFirst("[?#].*", "");
		p = p.substring(p.lastIndexOf('/') + 1);
		return p.isEmpty() ? url : p;
	}

	/** The HTML to lay out for a document, or null if it is not something to show as a page. */
	static String html(Session s, Doc d) {
		if (d.html != null) return d.html;
		String ct = d.ctype.toLowerCase(), t;
		if (ct.startsWith("image/") || ct.isEmpty() && name(d.url).matches("(?i).*\\.(png|jpe?g|gif|bmp)")) {
			s.cache.put("raw " + d.url, d.data);
			return d.html = "<html><head><title>" + esc(name(d.url)) + "</title></head><body><img src=\"" + esc(d.url) + "\"></body></html>";
		}
		if (!(ct.contains("html") || ct.contains("xml") || ct.startsWith("text/plain") || ct.isEmpty())) return null;
		t = text(d);
		if ((ct.contains("xml") || ct.isEmpty()) && t.matches("(?s)\\s*(<\\?xml[^>]*>\\s*)?(<!--.*?-->\\s*)*<(rss|feed|rdf:RDF)\\b.*")) return d.html = feed(t, d.url);
		if (ct.startsWith("text/plain") || ct.isEmpty() && !t.trim().startsWith("<"))
			return d.html = "<html><head><title>" + esc(name(d.url)) + "</title></head><body><pre>" + esc(t) + "</pre></body></html>";
		return d.html = t;
	}

	static String resolve(String base, String href) {
		try { return new URL(new URL(base), href.trim()).toString(); } catch (Exception e) { return href.trim(); }
	}

	static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	// ---- feeds and search

	static String inner(String x, String names) {
		Matcher m = Pattern.compile("(?s)<(" + names + ")\\b[^>]*>(.*?)</\\1>").matcher(x);
		if (!m.find()) return "";
		String v = m.group(2).replaceAll("(?s)<!\\[CDATA\\[(.*?)]]>", "$1");
		v = decode(v);
		return decode(v.replaceAll("(?is)<(br|/?p|/?div|/?li)\\b[^>]*>", " ").replaceAll("(?s)<[^>]*>", "")).replaceAll("\\s+", " ").trim();
	}

	/** RSS 2.0 / RSS 1.0 / Atom feed as a page: its title, a subscribe item (op 9) and its entries. */
	static String feed(String x, String url) {
		Matcher m = Pattern.compile("(?s)<(item|entry)\\b.*?</\\1>").matcher(x);
		String head = m.find() ? x.substring(0, m.start()) : x, title = inner(head, "title");
		StringBuilder h = new StringBuilder("<html><head><title>").append(esc(title)).append("</title></head><body><h2>")
			.append(esc(title)).append("</h2><p><thj-subscribe>Subscribe to this feed</thj-subscribe></p><p>")
			.append(esc(inner(head, "description|subtitle"))).append("</p>");
		for (m.reset(); m.find(); ) {
			String it = m.group(), link = inner(it, "link");
			Matcher lh = Pattern.compile("<link\\b[^>]*href=\"([^\"]*)\"").matcher(it);
			if (link.isEmpty() && lh.find()) link = decode(lh.group(1));
			h.append("<p><b><a href=\"").append(esc(resolve(url, link))).append("\">").append(esc(inner(it, "title")))
				.append("</a></b><br>").append(esc(inner(it, "description|summary|content"))).append("</p>");
		}
		return h.append("</body></html>").toString();
	}

	/** Fetches the local site from the start page (same host and port, at most 40 pages) for <GS>. */
	static List<String[]> crawl(Session s) {
		List<String[]> pages = new ArrayList<>();
		Deque<String> todo = new ArrayDeque<>(List.of(startUrl));
		Set<String> seen = new HashSet<>(todo);
		String origin = startUrl.replaceFirst("^(https?://[^/]*).*", "$1");
		while (!todo.isEmpty() && pages.size() < 40) {
			String u = todo.poll();
			try {
				Doc d = fetch(s, u, null);
				if (!d.ctype.toLowerCase().contains("html")) continue;
				StringBuilder txt = new StringBuilder();
				String title = u;
				List<Object> tk = tokens(text(d));
				for (int i = 0; i < tk.size(); i++) {
					Object o = tk.get(i);
					if (o instanceof Tag g && !g.close()) {
						if (g.name().matches("script|style|title") && i + 1 < tk.size() && tk.get(i + 1) instanceof String v) {
							if (g.name().equals("title")) title = v.trim();
							i++;
						}
						String href = g.a().get("href");
						if (g.name().equals("a") && href != null) {
							String r = resolve(u, href).replaceFirst("#.*", "");
							if (r.startsWith(origin + "/") && seen.add(r)) todo.add(r);
						}
					} else if (o instanceof String v) txt.append(v).append(' ');
				}
				pages.add(new String[]{u, title, txt.toString().replaceAll("\\s+", " ")});
			} catch (IOException e) { /* skip */ }
		}
		return pages;
	}

	/** search:ENGINE:TEXT as a results page (engine 1: full text, 2: titles only). */
	static String search(Session s, String url) {
		String[] p = url.split(":", 3);
		String q = p.length > 2 ? p[2] : "", lq = q.toLowerCase();
		boolean titles = p.length > 1 && p[1].equals("2");
		StringBuilder h = new StringBuilder();
		int n = 0;
		for (String[] pg : crawl(s)) {
			int at = pg[2].toLowerCase().indexOf(lq);
			if (lq.isEmpty() || !pg[1].toLowerCase().contains(lq) && (titles || at < 0)) continue;
			n++;
			String snip = titles || at < 0 ? pg[0] : pg[2].substring(Math.max(0, at - 30), Math.min(pg[2].length(), at + lq.length() + 50));
			h.append("<li><a href=\"").append(esc(pg[0])).append("\">").append(esc(pg[1])).append("</a><br><small>")
				.append(esc(snip.trim())).append("</small></li>");
		}
		return "<html><head><title>Search: " + esc(q) + "</title></head><body><h2>Search: " + esc(q) + "</h2><p>" + n
			+ (n == 1 ? " page" : " pages") + " of the site " + (titles ? "have it in the title" : "contain it") + ".</p><ol>"
			+ h + "</ol></body></html>";
	}

	// ---- HTML

	record Tag(String name, Map<String, String> a, boolean close) { }

	static final Map<String, Integer> ENT = new HashMap<>();
	static {
		String[] e = ("amp 38 lt 60 gt 62 quot 34 apos 39 nbsp 160 iexcl 161 cent 162 pound 163 yen 165 sect 167 copy 169 "
			+ "laquo 171 shy 173 reg 174 deg 176 plusmn 177 para 182 middot 183 raquo 187 frac14 188 frac12 189 frac34 190 "
			+ "iquest 191 Auml 196 Ouml 214 times 215 Uuml 220 szlig 223 agrave 224 aacute 225 auml 228 ccedil 231 "
			+ "egrave 232 eacute 233 ecirc 234 iacute 237 ntilde 241 oacute 243 ouml 246 divide 247 uacute 250 uuml 252 "
			+ "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 ldquo 8220 rdquo 8221 bull 8226 hellip 8230 euro 8364 trade 8482").split(" ");
		for (int i = 0; i < e.length; i += 2) ENT.put(e[i], Integer.parseInt(e[i + 1]));
	}

	static String decode(CharSequence t) {
		Matcher m = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z][a-zA-Z0-9]*);").matcher(t);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String g = m.group(1);
			Integer c;
			if (g.charAt(0) != '#') c = ENT.get(g);
			else {
				boolean hex = g.charAt(1) == 'x' || g.charAt(1) == 'X';
				long v;
				try { v = Long.parseLong(g.substring(hex ? 2 : 1), hex ? 16 : 10); } catch (NumberFormatException e) { v = 63; }
				c = v > 0xffff || v <= 0 ? 63 : (int) v;
			}
			m.appendReplacement(b, Matcher.quoteReplacement(c == null ? m.group() : String.valueOf((char) (int) c)));
		}
		return m.appendTail(b).toString();
	}

	/** A lenient tokenizer: Tag and String (text) tokens; script/style/title/textarea content is one String token. */
	static List<Object> tokens(String h) {
		List<Object> out = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		int i = 0, n = h.length();
		while (i < n) {
			char c = h.charAt(i);
			if (c == '<' && i + 1 < n) {
				if (h.startsWith("<!--", i)) { int e = h.indexOf("-->", i + 4); i = e < 0 ? n : e + 3; continue; }
				char d = h.charAt(i + 1);
				if (d == '!' || d == '?') { int e = h.indexOf('>', i); i = e < 0 ? n : e + 1; continue; }
				boolean close = d == '/';
				int k = i + (close ? 2 : 1);
				if (k < n && Character.isLetter(h.charAt(k))) {
					int j = k;
					while (k < n && (Character.isLetterOrDigit(h.charAt(k)) || h.charAt(k) == '-' || h.charAt(k) == ':')) k++;
					String name = h.substring(j, k).toLowerCase();
					Map<String, String> a = new HashMap<>();
					while (k < n && h.charAt(k) != '>') {
						if (Character.isWhitespace(h.charAt(k)) || h.charAt(k) == '/') { k++; continue; }
						int an = k;
						while (k < n && !Character.isWhitespace(h.charAt(k)) && "=>/".indexOf(h.charAt(k)) < 0) k++;
						String key = h.substring(an, k).toLowerCase(), val = "";
						while (k < n && Character.isWhitespace(h.charAt(k))) k++;
						if (k < n && h.charAt(k) == '=') {
							k++;
							while (k < n && Character.isWhitespace(h.charAt(k))) k++;
							if (k < n && (h.charAt(k) == '"' || h.charAt(k) == '\'')) {
								int e = h.indexOf(h.charAt(k), k + 1);
								if (e < 0) e = n;
								val = h.substring(k + 1, e);
								k = e + 1;
							} else {
								int vs = k;
								while (k < n && !Character.isWhitespace(h.charAt(k)) && h.charAt(k) != '>') k++;
								val = h.substring(vs, k);
							}
						}
						if (key.isEmpty()) { k++; continue; }
						a.put(key, decode(val));
					}
					if (text.length() > 0) { out.add(decode(text)); text.setLength(0); }
					out.add(new Tag(name, a, close));
					i = k + 1;
					if (!close && name.matches("script|style|title|textarea")) {
						Matcher m = Pattern.compile("(?i)</" + name + "\\b").matcher(h);
						int e = m.find(Math.min(i, n)) ? m.start() : n;
						String raw = h.substring(Math.min(i, e), e);
						out.add(name.startsWith("s") ? raw : decode(raw));
						i = e;
					}
					continue;
				}
			}
			text.append(c);
			i++;
		}
		if (text.length() > 0) out.add(decode(text));
		return out;
	}

	static final Pattern PHONE = Pattern.compile("(?<![\\w+])\\+\\d[\\d ().-]{5,20}\\d(?!\\w)");
	static final Set<String> BLOCKS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dl", "dt",
		"dd", "blockquote", "pre", "table", "tr", "form", "center", "section", "article", "header", "footer", "nav",
		"main", "aside", "address", "figure", "figcaption", "fieldset", "legend", "caption", "noscript", "body", "html");
	static final Set<String> VOID = Set.of("br", "hr", "img", "input", "meta", "link", "area", "base", "col", "wbr",
		"param", "source", "embed", "frame", "keygen", "track");
	static final Map<String, Integer> COLORS = Map.of("black", 0, "white", 0xffffff, "red", 0xff0000, "green", 0x008000,
		"blue", 0x0000ff, "navy", 0x000080, "gray", 0x808080, "grey", 0x808080, "maroon", 0x800000, "purple", 0x800080);

	static int color(String v, int dflt) {
		if (v == null) return dflt;
		v = v.trim().toLowerCase();
		if (COLORS.containsKey(v)) return COLORS.get(v);
		if (v.matches("#?[0-9a-f]{6}")) return Integer.parseInt(v.replace("#", ""), 16);
		if (v.matches("#[0-9a-f]{3}")) return Integer.parseInt("" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3), 16);
		return dflt;
	}

	// ---- layout

	static final class Link { String href; boolean phone, download; }
	static final class Hit {
		final int x, y, w, h, kind; // kind 0 text, 1 link, 2 button, 3 field, 4 select, 5 image
		Link link; Ctl c; String src;
		Hit(int x, int y, int w, int h, int kind) { this.x = x; this.y = y; this.w = w; this.h = h; this.kind = kind; }
	}
	static final class Ctl { int idx, sel; String type, name, value = ""; boolean checked; Form form; final List<String[]> opts = new ArrayList<>(); }
	static final class Form { String action = ""; boolean post; final List<Ctl> ctls = new ArrayList<>(); }
	static final class Run { String t; int fi, st, color, x, w, op; Link link; }
	interface Emit { void at(int x, int baseline); }
	static final class Box { int x, w, h, down; Emit e; }
	static final class St implements Cloneable {
		String tag; int fi, st, color, indent, align, op = 8; boolean pre; Link link;
		St copy() { try { return (St) clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); } }
	}

	static Lay layout(Session s, Doc d) {
		Lay L = new Lay(s, d);
		L.run(tokens(html(s, d)));
		L.finish();
		return L;
	}

	/** Lays a page out line by line and writes the display list (ops 18, 19, 20, 8, 10, 9, 12, 13, 15, 4, 5, 6, 23, 24, 25). */
	static final class Lay {
		final Session s; final Doc d;
		W o = new W();
		final List<Integer> pal = new ArrayList<>();
		final Fnt[] f = new Fnt[3], pk = new Fnt[3];
		final int cw, X0 = 3, pw;
		int y = 4, col, fnt = -1, ph, lx, gap, bg = 0xffffff, lc = 0x0000cc;
		St c = new St();
		final Deque<St> stack = new ArrayDeque<>();
		final Deque<int[]> lists = new ArrayDeque<>(); // per open ul (-1) / ol (count)
		boolean preStart;
		final List<Object> line = new ArrayList<>();
		boolean space;
		final List<Hit> hits = new ArrayList<>();
		final Map<String, Integer> anchors = new HashMap<>();
		final List<Ctl> ctls = new ArrayList<>();
		final List<String[]> frames = new ArrayList<>(); // url, name
		Form form;
		final Set<Long> sent = new HashSet<>();
		String title = "", alert, confirm, update, updateUrl, bookmark, redirect, next, prev;
		boolean feed;

		Lay(Session s, Doc d) {
			this.s = s; this.d = d;
			cw = Math.max(40, s.tw / 2);
			pw = cw + 2 * X0;
			boolean grey = s.dfc != 0;
			Set<Integer> pack = s.packs.getOrDefault(1, Set.of());
			for (int i = 0; i < 3; i++) {
				int code = LEVELS[s.level][i];
				f[i] = font(code, grey, false);
				pk[i] = pack.contains(code) ? font(code, grey, true) : null;
			}
			pal.add(bg);
			col = bg;
			lx = X0;
		}

		int adv(int fi, char ch) { return pk[fi] != null && ch >= PACK_FIRST && ch <= PACK_LAST ? pk[fi].adv(ch) : f[fi].adv(ch); }

		/** Width as the client's BitmapFont.measureBytes gives it (bold adds spacing, slant adds a quarter height). */
		int wid(String t, int fi, int st) {
			int sp = (st & 1) != 0 ? Math.max(1, f[fi].code / 20) : 0, w = 0;
			for (int i = 0; i < t.length(); i++) w += adv(fi, t.charAt(i)) + (t.charAt(i) != ' ' ? sp : 0);
			return (st & 2) != 0 ? w + ((f[fi].asc + f[fi].dsc + 3) >> 2) : w;
		}

		int fh() { return f[0].asc + f[0].dsc; }

		void useColor(int rgb) {
			if (rgb == col) return;
			col = rgb;
			int i = pal.indexOf(rgb);
			if (i < 0) { o.op(18).v(pal.size()).v(rgb); pal.add(rgb); } else o.op(18).v(i);
		}

		void setFont(int i) { if (i != fnt) { fnt = i; o.op(19).v(2 * f[i].code).v(0); } }

		String next(List<Object> tk, int[] ip) {
			if (ip[0] + 1 < tk.size() && tk.get(ip[0] + 1) instanceof String t) { ip[0]++; return t; }
			return "";
		}

		void run(List<Object> tk) {
			int[] ip = {0};
			for (; ip[0] < tk.size(); ip[0]++) {
				Object t = tk.get(ip[0]);
				if (t instanceof String x) text(x);
				else if (((Tag) t).close()) close(((Tag) t).name());
				else open((Tag) t, tk, ip);
			}
		}

		void finish() {
			close("html");
			flush();
			ph = Math.max(y + 4, s.ph); // at least the phone's screen, which the client's view needs
			W head = new W().op(18).v(0).v(bg).op(18).v(0).op(20).v(0).v(0).v(2 * pw).v(2 * ph);
			o = head.raw(o.toByteArray());
		}

		void open(Tag g, List<Object> tk, int[] ip) {
			String n = g.name();
			Map<String, String> a = g.a();
			if (a.containsKey("id")) anchors.putIfAbsent(a.get("id"), y);
			switch (n) {
				case "title": title = next(tk, ip).replaceAll("\\s+", " ").trim(); return;
				case "style": next(tk, ip); return;
				case "script": script(next(tk, ip)); return;
				case "meta": {
					String c2 = a.getOrDefault("content", "").trim();
					if ("midlet-version".equalsIgnoreCase(a.get("name")) && !c2.isEmpty()) {
						String[] p = c2.split("\\s+", 2);
						update = p[0];
						updateUrl = resolve(d.url, p.length > 1 ? p[1] : d.url);
					}
					Matcher m = Pattern.compile("(?i)url=\\s*'?([^']+)").matcher(c2);
					if ("refresh".equalsIgnoreCase(a.get("http-equiv")) && m.find()) redirect = m.group(1).trim();
					return;
				}
				case "link": {
					String rel = a.getOrDefault("rel", "").toLowerCase(), href = a.get("href");
					if (rel.equals("bookmark")) bookmark = a.getOrDefault("title", "");
					else if (rel.equals("next") && href != null) next = resolve(d.url, href);
					else if (rel.matches("prev|previous") && href != null) prev = resolve(d.url, href);
					return;
				}
				case "body":
					if (o.size() == 0) { bg = color(a.get("bgcolor"), bg); pal.set(0, bg); col = bg; }
					c.color = color(a.get("text"), c.color);
					lc = color(a.get("link"), lc);
					return;
				case "br": if (line.isEmpty()) y += fh() + 2; else flush(); return;
				case "hr": block(4); useColor(0x999999); o.op(20).v(2 * (X0 + c.indent)).v(2 * (y + 2)).v(2 * (cw - c.indent)).v(2); y += 6; gap = 4; return;
				case "img": img(a); return;
				case "frame": case "iframe":
					if (a.get("src") != null) frames.add(new String[]{resolve(d.url, a.get("src")), a.getOrDefault("title", a.getOrDefault("name", a.get("src")))});
					return;
				case "input": input(a); return;
				case "select": select(a, tk, ip); return;
				case "textarea": textarea(a, next(tk, ip)); return;
				case "button": button(a, tk, ip); return;
				case "thj-subscribe": feed = true; break;
				case "base": return;
			}
			if (VOID.contains(n)) return;
			if (BLOCKS.contains(n) && !stack.isEmpty() && stack.peek().tag.equals("p") && !n.equals("li")) close("p");
			if (n.equals("li")) closeIn("li", "ul", "ol");
			if (n.matches("t[dh]")) { closeIn("td", "tr", "table"); closeIn("th", "tr", "table"); }
			if (n.equals("tr")) closeIn("tr", "table", "table");
			St saved = c.copy();
			saved.tag = n;
			stack.push(saved);
			switch (n) {
				case "b": case "strong": c.st |= 1; break;
				case "i": case "em": case "cite": case "var": case "dfn": c.st |= 2; break;
				case "u": case "ins": c.st |= 4; break;
				case "s": case "strike": case "del": c.st |= 16; break;
				case "big": c.fi = Math.min(2, c.fi + 1); break;
				case "small": c.fi = 0; break;
				case "font": c.color = color(a.get("color"), c.color); break;
				case "thj-subscribe": c.op = 9; c.st |= 4; c.color = lc; break;
				case "a":
					if (a.containsKey("name")) anchors.putIfAbsent(a.get("name"), y);
					if (a.containsKey("href")) {
						Link l = new Link();
						l.href = resolve(d.url, a.get("href"));
						l.phone = "phone".equalsIgnoreCase(a.get("data-fetch"));
						l.download = a.containsKey("download");
						c.link = l; c.op = 10; c.st |= 4; c.color = lc;
					}
					break;
				case "h1": block(10); c.fi = 2; c.st |= 1; break;
				case "h2": block(8); c.fi = 1; c.st |= 1; break;
				case "h3": case "h4": case "h5": case "h6": block(6); c.fi = 0; c.st |= 1; break;
				case "p": case "pre": case "blockquote": case "dl": case "table": case "form": case "ul": case "ol":
					block(n.equals("ul") || n.equals("ol") ? (c.indent > 0 ? 0 : 4) : 6);
					if (n.equals("pre")) { c.pre = true; preStart = true; }
					if (n.matches("blockquote|ul|ol")) c.indent += 14;
					if (n.matches("ul|ol")) lists.push(new int[]{n.equals("ol") ? 0 : -1});
					if (n.equals("form")) {
						form = new Form();
						form.action = a.getOrDefault("action", "");
						form.post = "post".equalsIgnoreCase(a.get("method"));
					}
					break;
				case "dd": block(0); c.indent += 14; break;
				case "center": block(0); c.align = 1; break;
				case "li":
					block(0);
					int[] li = lists.peek();
					if (li != null && li[0] >= 0) word(++li[0] + ".");
					else {
						int top = f[c.fi].asc / 2 + 2, col0 = c.color;
						box(0, 0, 0, (x, b) -> { useColor(col0); o.op(20).v(2 * (x - 9)).v(2 * (b - top)).v(8).v(8); });
					}
					space = true;
					break;
				case "td": case "th":
					if (!line.isEmpty()) space = true;
					if (!line.isEmpty()) box(8, 0, 0, null);
					if (n.equals("th")) c.st |= 1;
					break;
				default: if (BLOCKS.contains(n)) block(0);
			}
			String al = a.get("align");
			if (al != null && BLOCKS.contains(n)) c.align = al.equalsIgnoreCase("center") ? 1 : 0;
		}

		/** Closes an open `tag` unless a `stop` element is nearer the top. */
		void closeIn(String tag, String stop1, String stop2) {
			for (St x : stack) {
				if (x.tag.equals(stop1) || x.tag.equals(stop2)) return;
				if (x.tag.equals(tag)) { close(tag); return; }
			}
		}

		void close(String n) {
			boolean open = false;
			for (St x : stack) if (x.tag.equals(n)) { open = true; break; }
			if (!open) return;
			if (BLOCKS.contains(n)) block(n.matches("h[1-6]|p|pre|blockquote|table|dl") ? 6 : n.matches("ul|ol") && c.indent <= 14 ? 4 : 0);
			St x;
			do {
				x = stack.pop();
				if (x.tag.matches("ol|ul")) lists.poll();
				if (x.tag.equals("form")) form = null;
				c = x;
			} while (!x.tag.equals(n));
		}

		void block(int g) {
			flush();
			if (y > 4 && g > gap) { y += g - gap; gap = g; }
		}

		void flush() {
			if (line.isEmpty()) return;
			int asc = 0, dsc = 0, start = X0 + c.indent;
			for (Object it : line) {
				if (it instanceof Run r) { asc = Math.max(asc, f[r.fi].asc); dsc = Math.max(dsc, f[r.fi].dsc); }
				else { Box b = (Box) it; asc = Math.max(asc, b.h - b.down); dsc = Math.max(dsc, b.down); }
			}
			int off = c.align == 1 ? Math.max(0, (X0 + cw - lx) / 2) : 0, base = y + asc;
			for (Object it : line) {
				if (it instanceof Run r) {
					useColor(r.color);
					setFont(r.fi);
					int x = r.x + off;
					if (r.op == 7) o.op(7).v(2 * x).v(2 * (base - 1)).v(r.st).s(r.t).s(r.link.href).v(0); // the phone's own job
					else o.op(r.op).v(2 * x).v(2 * (base - 1)).v(r.st).v(0).s(r.t).v(0);
					Hit h = new Hit(x, base - f[r.fi].asc, r.w, f[r.fi].asc + f[r.fi].dsc, r.link != null && r.op != 7 ? 1 : 0);
					h.link = r.link;
					hits.add(h);
				} else {
					Box b = (Box) it;
					if (b.e != null) b.e.at(b.x + off, base + b.down);
				}
			}
			y = base + dsc + 2;
			line.clear();
			space = false;
			gap = 0;
			lx = start;
		}

		int right() { return X0 + cw; }

		void startLine() { if (line.isEmpty()) lx = X0 + c.indent; }

		void word(String w) {
			if (w.isEmpty()) return;
			startLine();
			int ww = wid(w, c.fi, c.st), sp = space && !line.isEmpty() ? adv(c.fi, ' ') : 0;
			if (!line.isEmpty() && lx + sp + ww > right()) { flush(); startLine(); sp = 0; }
			if (ww > right() - lx && w.length() > 1) { // too long for any line: split it
				int k = 1;
				while (k < w.length() - 1 && wid(w.substring(0, k + 1), c.fi, c.st) <= right() - lx) k++;
				word(w.substring(0, k));
				space = false;
				word(w.substring(k));
				return;
			}
			Object last = line.isEmpty() ? null : line.get(line.size() - 1);
			if (last instanceof Run r && r.fi == c.fi && r.st == c.st && r.color == c.color && r.link == c.link && r.op == c.op) {
				r.t += (sp > 0 ? " " : "") + w;
				r.w = wid(r.t, r.fi, r.st);
				lx = r.x + r.w;
			} else {
				Run r = new Run();
				r.t = w; r.fi = c.fi; r.st = c.st; r.color = c.color; r.link = c.link; r.op = c.op;
				r.x = lx + sp; r.w = ww;
				line.add(r);
				lx = r.x + ww;
			}
			space = false;
		}

		void box(int w, int h, int down, Emit e) {
			startLine();
			int sp = space && !line.isEmpty() ? adv(c.fi, ' ') : 0;
			if (!line.isEmpty() && lx + sp + w > right()) { flush(); startLine(); sp = 0; }
			Box b = new Box();
			b.x = lx + sp; b.w = w; b.h = h; b.down = down; b.e = e;
			line.add(b);
			lx = b.x + w;
			space = false;
		}

		void text(String t) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < t.length(); i++) {
				char ch = t.charAt(i);
				if (Character.isSurrogate(ch)) { if (Character.isHighSurrogate(ch)) b.append('?'); }
				else if (ch != 0 && ch != '\u00ad') b.append(ch);
			}
			t = b.toString();
			if (c.pre) {
				if (preStart && t.startsWith("\n")) t = t.substring(1);
				preStart = false;
				String[] ls = t.split("\n", -1);
				for (int i = 0; i < ls.length; i++) {
					if (i > 0) { if (line.isEmpty()) y += fh() + 2; else flush(); }
					String l = ls[i].replace('\t', ' ');
					if (!l.isEmpty()) { space = false; word(l); }
				}
				return;
			}
			Matcher m = PHONE.matcher(t);
			int at = 0;
			while (c.link == null && m.find()) {
				String digits = m.group().replaceAll("[^+\\d]", "");
				if (digits.length() < 8 || digits.length() > 16) continue;
				words(t.substring(at, m.start()));
				St was = c;
				c = c.copy();
				c.op = 7;
				c.link = new Link();
				c.link.href = digits;
				words(m.group());
				c = was;
				at = m.end();
			}
			words(t.substring(at));
		}

		void words(String t) {
			int i = 0, n = t.length();
			while (i < n) {
				int j = i;
				while (j < n && " \t\n\r\f".indexOf(t.charAt(j)) >= 0) j++;
				if (j > i) space = true;
				i = j;
				while (j < n && " \t\n\r\f".indexOf(t.charAt(j)) < 0) j++;
				if (j > i) word(t.substring(i, j));
				i = j;
			}
		}

		void script(String js) {
			Matcher m = Pattern.compile("\\b(alert|confirm)\\s*\\(\\s*([\"'])((?:\\\\.|(?!\\2).)*)\\2").matcher(js);
			if (m.find()) {
				String msg = m.group(3).replace("\\n", "\n").replaceAll("\\\\(.)", "$1");
				if (m.group(1).equals("alert")) alert = msg; else confirm = msg;
			}
			Matcher r = Pattern.compile("location(?:\\.href)?\\s*=\\s*([\"'])(.*?)\\1").matcher(js);
			if (r.find()) {
				Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(r.group(2));
				StringBuilder b = new StringBuilder();
				while (u.find()) u.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
				redirect = u.appendTail(b).toString();
			}
		}

		Ctl ctl(String type, Map<String, String> a) {
			Ctl k = new Ctl();
			k.idx = ctls.size();
			k.type = type;
			k.name = a.get("name");
			k.value = a.getOrDefault("value", "");
			k.checked = a.containsKey("checked");
			k.form = form;
			ctls.add(k);
			if (form != null) form.ctls.add(k);
			return k;
		}

		String val(Ctl k) { return d.vals.getOrDefault(k.idx, k.value); }

		int down(int h) { return (h - fh()) / 2 + f[0].dsc; }

		void hit(int x, int top, int w, int h, int kind, Ctl k) { Hit t = new Hit(x, top, w, h, kind); t.c = k; hits.add(t); }

		void input(Map<String, String> a) {
			String type = a.getOrDefault("type", "text").toLowerCase();
			if (type.equals("hidden")) { ctl(type, a); return; }
			if (type.matches("checkbox|radio")) {
				Ctl k = ctl(type, a);
				boolean on = d.vals.containsKey(k.idx) ? d.vals.get(k.idx).equals("1") : k.checked;
				String[] lab = type.equals("radio") ? new String[]{"( )", "(o)"} : new String[]{"[ ]", "[x]"};
				choice(k, List.of(lab[0], lab[1]), on ? 1 : 0, false);
				return;
			}
			if (type.matches("submit|button|reset|image")) {
				Ctl k = ctl(type, a);
				String label = k.value.isEmpty() ? a.getOrDefault("alt", type.equals("reset") ? "Reset" : "Submit") : k.value;
				if (type.equals("image") && k.value.isEmpty()) k.value = "1";
				btn(k, label);
				return;
			}
			Ctl k = ctl(type.equals("password") ? "password" : "text", a);
			int op = type.equals("password") ? 5 : 4, h = fh() + 6, size = 16;
			try { size = Integer.parseInt(a.getOrDefault("size", "16").trim()); } catch (NumberFormatException e) { }
			int w = Math.min(cw - c.indent, Math.max(40, size * f[0].adv('n') + 6)), max = 0;
			try { max = Integer.parseInt(a.getOrDefault("maxlength", "0").trim()); } catch (NumberFormatException e) { }
			byte[] v = val(k).getBytes(U8);
			int ml = max;
			box(w, h, down(h), (x, b) -> {
				int top = b - h;
				setFont(0);
				o.op(op).v(2 * x).v(2 * top).v(2 * w).v(2 * h).v(0).v(ml).s(v);
				if (op == 4) o.v(0);
				hit(x, top, w, h, 3, k);
			});
		}

		void textarea(Map<String, String> a, String initial) {
			Ctl k = ctl("textarea", a);
			k.value = initial.startsWith("\n") ? initial.substring(1) : initial;
			int rows = 3;
			try { rows = Math.max(1, Math.min(10, Integer.parseInt(a.getOrDefault("rows", "3").trim()))); } catch (NumberFormatException e) { }
			int w = cw - c.indent, h = rows * fh() + 6;
			byte[] v = val(k).getBytes(U8);
			box(w, h, down(h), (x, b) -> {
				setFont(0);
				o.op(6).v(2 * x).v(2 * (b - h)).v(2 * w).v(2 * h).v(0).v(0).v(v.length + 2).raw(v).v(0).raw(new byte[2]);
				hit(x, b - h, w, h, 3, k);
			});
		}

		void select(Map<String, String> a, List<Object> tk, int[] ip) {
			Ctl k = ctl("select", a);
			String[] opt = null;
			StringBuilder lab = new StringBuilder();
			for (ip[0]++; ip[0] < tk.size(); ip[0]++) {
				Object t = tk.get(ip[0]);
				if (t instanceof String x) { if (opt != null) lab.append(x); continue; }
				Tag g = (Tag) t;
				if (g.name().equals("option") || g.name().equals("select") || g.name().equals("optgroup")) {
					if (opt != null) { opt[0] = lab.toString().replaceAll("\\s+", " ").trim(); if (opt[1] == null) opt[1] = opt[0]; k.opts.add(opt); opt = null; }
					if (g.name().equals("select")) break;
					if (g.name().equals("option") && !g.close()) {
						opt = new String[]{"", g.a().get("value")};
						lab.setLength(0);
						if (g.a().containsKey("selected")) k.sel = k.opts.size();
					}
				}
			}
			List<String> labels = new ArrayList<>();
			for (String[] o2 : k.opts) labels.add(o2[0]);
			int sel = k.sel;
			try { if (d.vals.containsKey(k.idx)) sel = Integer.parseInt(d.vals.get(k.idx)); } catch (NumberFormatException e) { }
			choice(k, labels, sel, a.containsKey("multiple") || num(a.get("size")) > 1);
		}

		/** A select box: op 24 (index 1-based, changes come back as <lm,i>) or op 25 (0-based, <dm,i>). */
		void choice(Ctl k, List<String> labels, int sel, boolean detailed) {
			int h = fh() + 6, w = 0;
			W data = new W();
			for (String l : labels) {
				w = Math.max(w, wid(l, 0, 0));
				if (data.size() > 0) data.write(0);
				data.raw(l.getBytes(U8));
			}
			int bw = Math.min(cw - c.indent, w + h + 6);
			byte[] bytes = data.toByteArray();
			box(bw, h, down(h), (x, b) -> {
				setFont(0);
				if (detailed) o.op(25).v(2 * x).v(2 * (b - h)).v(2 * bw).v(2 * h).v(sel).s(bytes);
				else o.op(24).v(2 * x).v(2 * (b - h)).v(2 * bw).v(2 * h).v(0).v(sel + 1).s(bytes);
				hit(x, b - h, bw, h, 4, k);
			});
		}

		void button(Map<String, String> a, List<Object> tk, int[] ip) {
			StringBuilder lab = new StringBuilder();
			for (ip[0]++; ip[0] < tk.size(); ip[0]++) {
				Object t = tk.get(ip[0]);
				if (t instanceof String x) lab.append(x);
				else if (((Tag) t).name().equals("button")) break;
				else if (((Tag) t).name().equals("img")) lab.append(((Tag) t).a().getOrDefault("alt", ""));
			}
			Ctl k = ctl(a.getOrDefault("type", "submit").toLowerCase(), a);
			btn(k, lab.toString().replaceAll("\\s+", " ").trim());
		}

		void btn(Ctl k, String label) {
			byte[] l = (label.isEmpty() ? "Submit" : label).getBytes(U8);
			int w = Math.min(cw - c.indent, wid(new String(l, U8), 0, 0) + 14), h = fh() + 8;
			box(w, h, down(h), (x, b) -> {
				setFont(0);
				o.op(23).v(2 * x).v(2 * (b - h)).v(2 * w).v(2 * h).v(0).v(0).v(l.length).raw(l).v(0);
				hit(x, b - h, w, h, 2, k);
			});
		}

		void img(Map<String, String> a) {
			String alt = a.getOrDefault("alt", "").trim(), src = a.get("src");
			Img im = null;
			if (s.iq != 0 && src != null) {
				int aw = num(a.get("width")), ah = num(a.get("height"));
				im = image(s, resolve(d.url, src), aw, ah, cw - c.indent, a.containsKey("fit") ? ah : 0);
			}
			if (im == null) { if (!alt.isEmpty()) word("[" + alt + "]"); return; }
			Img m = im;
			Link link = c.link;
			String url = resolve(d.url, src);
			box(m.w, m.h, 0, (x, b) -> {
				int top = b - m.h;
				if (sent.add(m.id)) o.op(12).v(0).v(0).v(m.w).v(m.h).v(m.id).s(m.data);
				if (link != null) o.op(15).v(m.id).v(2 * x).v(2 * top).v(0).v(0);
				else o.op(13).v(m.id).v(2 * x).v(2 * top);
				Hit h = new Hit(x, top, m.w, m.h, link != null ? 1 : 5);
				h.link = link;
				h.src = url;
				hits.add(h);
			});
		}
	}

	static int num(String v) {
		try { return v == null ? 0 : Integer.parseInt(v.trim().replaceAll("px$", "")); } catch (NumberFormatException e) { return 0; }
	}

	// ---- images

	static final class Img { int w, h; long id; byte[] data; }

	/** An image fetched, fitted into maxW (and maxH if > 0) and passed through as PNG/JPEG, re-encoded only if resized. */
	static Img image(Session s, String url, int aw, int ah, int maxW, int maxH) {
		String key = url + "|" + aw + "|" + ah + "|" + maxW + "|" + maxH;
		Object c = s.cache.get(key);
		if (c instanceof Img i) return i;
		try {
			byte[] raw = (byte[]) s.cache.get("raw " + url);
			if (raw == null) {
				Doc d = fetch(s, url, null);
				if (!d.ctype.toLowerCase().startsWith("image/")) return null;
				s.cache.put("raw " + url, raw = d.data);
			}
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(raw));
			if (bi == null) return null;
			int w = bi.getWidth(), h = bi.getHeight();
			if (aw > 0 && ah > 0 && maxH == 0) { w = aw; h = ah; }
			else if (aw > 0 && maxH == 0) { h = Math.max(1, h * aw / w); w = aw; }
			else if (ah > 0 && maxH == 0) { w = Math.max(1, w * ah / h); h = ah; }
			if (w > maxW) { h = Math.max(1, h * maxW / w); w = maxW; }
			if (maxH > 0 && h > maxH) { w = Math.max(1, w * maxH / h); h = maxH; }
			boolean png = raw.length > 4 && raw[1] == 'P' && raw[2] == 'N' && raw[3] == 'G', jpg = raw.length > 2 && (raw[0] & 0xff) == 0xff && (raw[1] & 0xff) == 0xd8;
			Img im = new Img();
			im.w = w; im.h = h;
			if ((png || jpg) && w == bi.getWidth() && h == bi.getHeight()) im.data = raw;
			else {
				boolean alpha = !jpg;
				BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				Graphics2D g = out.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(bi, 0, 0, w, h, null);
				g.dispose();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				if (alpha) ImageIO.write(out, "png", b);
				else {
					ImageWriter iw = ImageIO.getImageWritersByFormatName("jpg").next();
					ImageWriteParam p = iw.getDefaultWriteParam();
					p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					p.setCompressionQuality(s.iq == 1 ? 0.4f : s.iq == 2 ? 0.6f : 0.85f);
					try (MemoryCacheImageOutputStream o = new MemoryCacheImageOutputStream(b)) { iw.setOutput(o); iw.write(null, new IIOImage(out, null, null), p); }
					iw.dispose();
				}
				im.data = b.toByteArray();
			}
			CRC32 crc = new CRC32();
			crc.update(key.getBytes(U8));
			im.id = crc.getValue() + 1;
			s.cache.put(key, im);
			return im;
		} catch (Exception e) {
			log("image " + url + ": " + e);
			return null;
		}
	}

	// ---- fonts

	/** Chars above 255 the main font blob carries in its sorted map (the windows-1252 extras). Sorted. */
	static final String EXTRA = "\u0152\u0153\u0160\u0161\u0178\u017d\u017e\u0192\u02c6\u02dc\u2013\u2014\u2018\u2019\u201a"
		+ "\u201c\u201d\u201e\u2020\u2021\u2022\u2026\u2030\u2039\u203a\u20ac\u2122";
	static final Map<String, Fnt> FONTS = new ConcurrentHashMap<>();

	static final class Fnt {
		int code, asc, dsc, first, miss;
		int[] adv;
		byte[] blob;
		final Map<Character, Integer> ext = new HashMap<>();
		int adv(char ch) {
			if (ch >= first && ch - first < adv.length) return adv[ch - first];
			Integer e = ext.get(ch);
			return e != null ? e : miss;
		}
	}

	/**
	 * Rasterises a BitmapFont blob from Java's SansSerif font at pixel size `code`: 4-bit grey (DFC 1) or 1-bit (DFC 0).
	 * Main blob: chars 0..255 by offset table plus EXTRA in the sorted map; pack blob: Greek U+0370..U+03FF.
	 */
	static synchronized Fnt font(int code, boolean grey, boolean pack) {
		String k = code + (grey ? "g" : "m") + (pack ? "p" : "");
		Fnt f = FONTS.get(k);
		if (f != null) return f;
		f = new Fnt();
		f.code = code;
		Font jf = new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont((float) code);
		int S = code * 3 + 8, X = code, B = code * 2;
		BufferedImage im = new BufferedImage(S, S, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, grey ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(jf);
		FontMetrics fm = g.getFontMetrics();
		f.asc = fm.getAscent();
		f.dsc = fm.getDescent();
		f.first = pack ? PACK_FIRST : 0;
		int last = pack ? PACK_LAST : 255, n = pack ? last - f.first + 2 : 256, N = pack ? 0 : EXTRA.length();
		String chars = "";
		for (int c = f.first; c <= last; c++) chars += (char) c;
		if (!pack) chars += EXTRA;
		f.adv = new int[last - f.first + 1];
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		Map<String, Integer> dedupe = new HashMap<>();
		int[] off = new int[chars.length()];
		// record 0: the "missing" glyph, a hollow box
		int mw = Math.max(3, code / 2), mh = Math.max(4, f.asc * 2 / 3);
		f.miss = mw + 2;
		int[][] box = new int[mh][mw];
		for (int y = 0; y < mh; y++) for (int x = 0; x < mw; x++) box[y][x] = y == 0 || x == 0 || y == mh - 1 || x == mw - 1 ? 15 : 0;
		recs.writeBytes(glyph(mh, 1, f.miss, box, grey));
		int top = 0, bottom = 0;
		for (int i = 0; i < chars.length(); i++) {
			char ch = chars.charAt(i);
			if (!pack && (ch < 32 || ch >= 127 && ch < 160) || !jf.canDisplay(ch)) { off[i] = 0; if (ch - f.first < f.adv.length) f.adv[ch - f.first] = f.miss; else f.ext.put(ch, f.miss); continue; }
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, S, S);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(ch), X, B);
			int a = Math.min(255, fm.charWidth(ch)), r0 = S, r1 = -1, c0 = S, c1 = -1;
			int[][] px = new int[S][S];
			for (int y = 0; y < S; y++)
				for (int x = 0; x < S; x++) {
					int v = im.getRaster().getSample(x, y, 0), p = grey ? (v + 8) / 17 : v >= 128 ? 15 : 0;
					px[y][x] = p;
					if (p > 0) { r0 = Math.min(r0, y); r1 = Math.max(r1, y); c0 = Math.min(c0, x); c1 = Math.max(c1, x); }
				}
			byte[] rec;
			if (r1 < 0) rec = glyph(0, 0, a, new int[0][0], grey);
			else {
				int[][] cut = new int[r1 - r0 + 1][c1 - c0 + 1];
				for (int y = r0; y <= r1; y++) for (int x = c0; x <= c1; x++) cut[y - r0][x - c0] = px[y][x];
				rec = glyph(B - r0, c0 - X, a, cut, grey);
				top = Math.max(top, B - r0);
				bottom = Math.max(bottom, r1 + 1 - B);
			}
			String key = Base64.getEncoder().encodeToString(rec);
			Integer at = dedupe.get(key);
			if (at == null) { dedupe.put(key, at = recs.size()); recs.writeBytes(rec); }
			off[i] = at;
			if (ch - f.first >= 0 && ch - f.first < f.adv.length) f.adv[ch - f.first] = a; else f.ext.put(ch, a);
		}
		g.dispose();
		int base = 14 + 2 * n + 4 * N, lead = Math.max(0, top - f.asc);
		W b = new W();
		b.write(code); b.write(0);
		b.write(f.first >> 8); b.write(f.first & 0xff); b.write(last >> 8); b.write(last & 0xff); b.write(0); b.write(0);
		b.write(f.asc); b.write(-f.dsc & 0xff); b.write(lead); b.write(lead + Math.max(0, bottom - f.dsc));
		b.write(N >> 8); b.write(N & 0xff);
		int[] table = new int[n];
		if (pack) for (int i = 0; i < chars.length(); i++) table[i + 1] = off[i]; // entry 0 is the missing glyph
		else for (int i = 0; i < 256; i++) table[i] = off[i];
		for (int t : table) { b.write((base + t) >> 8); b.write((base + t) & 0xff); }
		for (int i = 0; i < N; i++) {
			int at = base + off[256 + i];
			b.write(EXTRA.charAt(i) >> 8); b.write(EXTRA.charAt(i) & 0xff); b.write(at >> 8); b.write(at & 0xff);
		}
		b.writeBytes(recs.toByteArray());
		f.blob = b.toByteArray();
		if (f.blob.length > 65535) throw new IllegalStateException("font blob too large: " + k);
		FONTS.put(k, f);
		return f;
	}

	/** A 5-byte-header glyph record: yoff, xoff, advance, w, h, then 4-bit grey pairs or 1-bit rows. */
	static byte[] glyph(int yoff, int xoff, int adv, int[][] px, boolean grey) {
		int h = px.length, w = h == 0 ? 0 : px[0].length;
		W b = new W();
		b.write(yoff); b.write(xoff & 0xff); b.write(adv); b.write(w); b.write(h);
		if (grey) {
			int[] flat = new int[w * h + 1];
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) flat[y * w + x] = px[y][x];
			for (int i = 0; i < w * h; i += 2) b.write(flat[i] << 4 | flat[i + 1]);
		} else
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x += 8) {
					int v = 0;
					for (int k = 0; k < 8 && x + k < w; k++) if (px[y][x + k] > 0) v |= 0x80 >> k;
					b.write(v);
				}
		return b.toByteArray();
	}
}
