/*
 * Sends one request per instance to a gateway over HTTP or HTTPS on a MIDP device and hands the
 * response stream to the page loader. run picks the handshake body from buildHandshake until one
 * handshake has succeeded (loaded), and the regular body from buildPayload after that. transmit
 * opens the connection through openConnection and buildUrl, writes the body and any binary or
 * streamed tail, checks the status and length, then calls PageLoader.processCommands. Static state
 * shared by sessions includes the newest start stamp (lastTime), queued markup (pendingXml,
 * extraRequest) and byte counters. transmit's finally block closes everything and calls
 * finishRequest to update the screen and send queued commands.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

final class HttpSession implements Activity, Runnable {
	/**
	 * Request markup from the String constructor; transmit sets it to null once the body is
	 * written, so running the same object again sends no request markup.
	 */
	private String requestXml;
	/**
	 * Source of a streamed upload: transmit copies inputLength bytes from it in 1024-byte chunks,
	 * then closes it and sets it to null.
	 */
	private DataInputStream input = null;
	private long inputLength = 0;
	/**
	 * In streaming mode these bytes go straight after the markup in buildPayload's result, and no
	 * padding is added.
	 */
	private byte[] extraData = null;
	/**
	 * Markup queued by appendPending and put in front of the next regular payload. After a
	 * successful response it is cleared only if it is still the same String object that was sent.
	 */
	private static String pendingXml = null;
	boolean autoStart = true;
	boolean showProgress = true;
	boolean forceSend = false;
	/**
	 * Set by showHome when it stops loading; transmit then returns right after the progress setup,
	 * and finishRequest returns early for non-handshake requests.
	 */
	private boolean aborted = false;
	public static HttpSession instance = null;
	public boolean secureMode = false;
	/**
	 * Never assigned in this class, so it stays -1 and the cleanup in transmit's finally block
	 * always runs.
	 */
	private int stateCode = -1;
	HistoryStack pageStore;
	public static boolean busy = false;
	public static boolean forceEncryption = false;
	private boolean streaming;
	byte requestType = 0;
	/**
	 * Connection of the current non-handshake request; it is set and cleared only while lock is
	 * held.
	 */
	private static HttpConnection activeConnection = null;
	/**
	 * Guards lastTime and activeConnection; isCurrent, nextTimestamp and the connection open and
	 * close steps all take it.
	 */
	private static Object lock = new Object();
	private OutputStream outStream = null;
	private InputStream inStream = null;
	/**
	 * Stamp of the most recently started transmit. A session whose startTime differs has been
	 * superseded and stops touching shared UI state.
	 */
	private static long lastTime;
	private long startTime;
	private String serverHost = "";
	public static boolean loaded = false;
	public static boolean finished = false;
	public static boolean flushed = false;
	/**
	 * Set by selectHost; when a session id exists, it sends connection errors to the detailed
	 * dialog branch in transmit.
	 */
	private static boolean hasError = false;
	/**
	 * Markup carried into the next handshake. buildHandshake rebuilds it by putting status tags in
	 * front, and it is cleared once a handshake response arrives.
	 */
	public static String extraRequest = null;
	/**
	 * Handshake failures since the last response with content; only the first one triggers an
	 * automatic reconnect.
	 */
	private static int failCount = 0;
	public static long lastBytes = 0;
	public static long totalBytes = 0;
	public static long sessionBytes = 0;
	/**
	 * Records that pendingXml went into this payload, so the success path may drop it.
	 */
	private boolean pendingPrepend = false;
	private long responseLength = 0;
	private int responseCode = 0;
	private long lastType = 0;
	/**
	 * Last connection opened by this session, either in openConnection or in handle(3).
	 */
	private Connection connection = null;
	public static String pendingCommand = null;

	/**
	 * Each constructor registers the new object as instance and replaces any earlier one; run and
	 * transmit clear it only while it still points to themselves.
	 */
	HttpSession() {
		instance = this;
	}

	/**
	 * Streaming form: the body is markup plus extraData plus inputLength bytes copied from input.
	 */
	public HttpSession(DataInputStream input, byte[] extraData, long inputLength) {
		this.input = input;
		this.inputLength = inputLength;
		this.extraData = extraData;
		instance = this;
		streaming = true;
	}

	public HttpSession(String requestXml) {
		this.requestXml = requestXml;
		instance = this;
		streaming = false;
	}

	/**
	 * Builds the gateway URL from a scheme selector. For example, host h, code 3 and scheme 0 give
	 * an http URL on port 80 ending in "?3%20". Scheme 1 switches to https on port 443. Scheme 2
	 * returns a socket URL and ignores the code, and any other scheme gets the http form.
	 */
	static String buildUrl(String host, int requestCode, int scheme) {
		switch (scheme) {
			case 0:
				return "http://" + host + ":80/cgi-bin/" + "thdoorkeeper" + "?" + requestCode + "%20";
			case 1:
				return "https://" + host + ":443/cgi-bin/" + "thdoorkeeper" + "?" + requestCode + "%20";
			case 2:
				return "socket://" + host + ":1080";
			default:
				return "http://" + host + ":80/cgi-bin/" + "thdoorkeeper" + "?" + requestCode + "%20";
		}
	}

	/**
	 * The current host is copied into lastGatewayHost only when it is non-null and different, so
	 * selecting the same host twice keeps the older remembered host. The change is saved to
	 * storage immediately.
	 */
	static void selectHost(String newHost) {
		hasError = true;
		if (SettingsStore.gatewayHost != null && !SettingsStore.gatewayHost.equals(newHost)) SettingsStore.lastGatewayHost = SettingsStore.gatewayHost;
		SettingsStore.auxiliaryText = newHost;
		SettingsStore.gatewayHost = newHost;
		SettingsStore.save();
	}

	public static void showMessage(String title, String text) {
		THJava.instance.getCanvas().resetInput();
		Dialog.show(title, text, 2, 0, 0);
	}

	/**
	 * Returns the reader to a tab. It closes a non-compact list overlay and, when stopLoading is
	 * set, aborts the running session and ends a batch before opening the page.
	 */
	public static void showHome(int tab, boolean stopLoading) {
		if (ReaderCanvas.overlay != null && ReaderCanvas.overlay instanceof ListMenu && !((ListMenu) ReaderCanvas.overlay).compact) {
			ReaderCanvas.inputLocked = false;
			ReaderCanvas.overlay.close();
		}
		THJava.clearPendingPage();
		try {
			AuthState.current = null;
			// This return leaves the whole method, so the cleanup block is skipped and finished is
			// not set when smooth mode is off.
			if (!ReaderCanvas.smoothEnabled) return;
			THJava.prepareMenu();
			// Loading is aborted only while bit 2 of ReaderCanvas.flags is clear; finishRequest
			// waits on that bit.
			if ((ReaderCanvas.flags & 2) != 2 && stopLoading) {
				if (instance != null) instance.aborted = true;
				if (THJava.loader.active) PageLoader.endBatch();
			}
			try {
				THJava.loader.openPage(tab);
			} catch (OutOfMemoryError e1) {
				THJava.reclaimMemory(THJava.memoryBudget, null);
				if (PageLoader.smallStyle != null) {
					PageLoader.smallStyle = null;
					PageLoader.mediumStyle = null;
					PageLoader.largeStyle = null;
					THJava.loader.openPage(tab);
				}
			}
		} catch (Exception e) {}
		// When a batch was active, this resets the soft key label to match whether a current page
		// exists and then flushes the canvas.
		try {
			if (THJava.loader.active) {
				if (THJava.currentPage >= 0) SoftKeys.instance.setLabel(Strings.get(26), 5, 1);
				else SoftKeys.instance.setLabel("", 0, 1);
				THJava.instance.getCanvas().flushBuffer();
				THJava.instance.getCanvas().setBusy(false);
				THJava.loader.active = false;
			}
			if ((ReaderCanvas.flags & 2) != 2) {
				if (stopLoading) Progress.running = false;
			}
			THJava.instance.getCanvas().repaint();
			THJava.reclaimMemory(THJava.memoryBudget, null);
			PageLoader.currentPage.refresh();
		} catch (Exception e) {}
		finished = true;
	}

	public static String wrapUrl(String url) {
		String tag = "";
		if (url != null && url.length() > 0) {
			PageLoader.baseUrl = url;
			if (url.toLowerCase().startsWith("https://")) THJava.httpsPending = true;
			tag = "<url," + url + ">\r\n";
		}
		return tag;
	}

	static void appendPending(String xml) {
		if (pendingXml == null) pendingXml = xml;
		else pendingXml = pendingXml + xml;
	}

	/**
	 * Removes each occurrence of tag through the next ">\r\n". For example, "<A,1>\r\n<B>\r\n"
	 * with tag "<A" becomes "<B>\r\n". An occurrence with no terminator stops the loop and is left
	 * in place.
	 */
	static void removePending(String tag) {
		if (pendingXml == null) return;
		int start;
		while ((start = pendingXml.indexOf(tag)) != -1) {
			int closePos = pendingXml.indexOf(">\r\n", start + tag.length());
			if (closePos == -1) break;
			pendingXml = pendingXml.substring(0, start) + pendingXml.substring(closePos + 3);
		}
	}

	public final void run() {
		try {
			// After the first successful handshake every run sends a regular payload. Before that,
			// a handshake is sent instead.
			if (loaded) transmit(false);
			else {
				if (requestXml != null) {
					// Handshake bodies ignore requestXml, so a request holding any of these tags,
					// or any request when forceSend is set, is kept in extraRequest for
					// buildHandshake to append. Other requests are not sent by the handshake.
					if (requestXml.indexOf("<WG") != -1 || requestXml.indexOf("<SE") != -1 || requestXml.indexOf("<EU") != -1 || requestXml.indexOf("<url") != -1 || forceSend || requestXml.indexOf("<FO") != -1 || requestXml.indexOf("<LN") != -1 || requestXml.indexOf("<BS") != -1) extraRequest = requestXml;
				}
				transmit(true);
			}
		} catch (Exception e) {} catch (OutOfMemoryError e) {
			THJava.reclaimMemory(THJava.memoryBudget, null);
		}
		// A newer session may already have replaced instance, and that one must not be cleared.
		if (instance == this) instance = null;
	}

	private byte[] buildPayload() {
		String payload = "<UI " + THJava.instance.sessionId + ">\r\n";
		// Queued markup is held back when the request contains any of these four tags and the app
		// is initialized; in every other case it goes before the request.
		if (!((requestXml != null && (requestXml.indexOf("<KD>\r\n") >= 0 || requestXml.indexOf("<IQ") >= 0 || requestXml.indexOf("<SM") >= 0 || requestXml.indexOf("<SE") >= 0) && THJava.initialized)) && pendingXml != null) {
			payload = payload + pendingXml;
			pendingPrepend = true;
		}
		if (requestXml != null) payload = payload + requestXml;
		// Before initialization, an "<IQ" payload with no url tag gets the current page's URL
		// appended through wrapUrl.
		if (!(THJava.initialized) && payload.indexOf("<IQ") >= 0 && payload.indexOf("<url") < 0 && PageLoader.currentPage != null && PageLoader.currentPage.getUrl() != null) payload = payload + wrapUrl(PageLoader.currentPage.getUrl());
		byte[] raw = BitmapFont.toUtf8Bytes(payload);
		// non-streaming bodies are padded to a multiple of 8 bytes
		int padLen = raw.length + ((extraData != null && streaming) ? extraData.length : 0);
		// Worked example: a 13-byte body gives remainder 5 and pad 3, so bytes 0,1,2 follow and
		// the total is 16. A 16-byte body gives remainder 0 and pad 8, so bytes 0 to 7 follow and
		// the total is 24.
		int remainder = padLen & 7;
		int pad = 8 - remainder;
		if (streaming) pad = 0;
		byte[] padded = new byte[raw.length + ((extraData != null && streaming) ? extraData.length : 0) + pad];
		System.arraycopy(raw, 0, padded, 0, raw.length);
		int wpos = raw.length;
		if (extraData != null && streaming) {
			System.arraycopy(extraData, 0, padded, wpos, extraData.length);
			wpos += extraData.length;
		}
		if (!streaming) {
			for (int i = 0; i < 8 - remainder; i++) padded[wpos++] = (byte) i;
		}
		byte[] result = new byte[padded.length];
		System.arraycopy(padded, 0, result, 0, padded.length);
		// Util.transform works in place over the whole padded length, only when encryption is
		// enabled and either secure mode with connection mode 0 or forced encryption applies.
		if (THJava.encryptionEnabled && ((secureMode && SettingsStore.secureConnectionMode == 0) || forceEncryption)) Util.transform(result, 0, padded.length, result, 0, true);
		return result;
	}

	/**
	 * Runs one request and response cycle on the calling thread. Connection flag bits are 1 for
	 * secure, 2 for streaming upload and 4 for forced encryption, and openConnection reads them to
	 * pick the URL.
	 */
	public final void transmit(boolean isHandshake) {
		boolean gotError = false;
		HttpConnection httpConn = null;
		RepaintThread progressThread = null;
		boolean progressStarted = false;
		ReaderCanvas scr = THJava.instance.getCanvas();
		int flags = (secureMode || forceEncryption) ? 1 : 0;
		if (streaming) flags |= 2;
		if (forceEncryption) flags |= 4;
		try {
			// Taking a new stamp makes this the current session; any older session still in flight
			// now fails isCurrent.
			startTime = nextTimestamp();
			if (scr.splashImage != null) {
				progressThread = new RepaintThread(scr, (byte) 2);
				progressThread.activity = this;
				progressThread.start();
				progressStarted = true;
			} else if (autoStart) {
				progressThread = new RepaintThread(scr, (byte) 2);
				if (showProgress && scr.splashImage == null) {
					if (THJava.loader.needsReload) {
						THJava.instance.onTransferStarted();
						THJava.repaintNow();
					} else {
						THJava.instance.progressMonitor.statusCode = 21;
						THJava.instance.onTransferStarted();
						THJava.repaintNow();
						progressThread.activity = this;
						if (input == null) progressThread.start();
					}
				}
				// Returning here still runs the finally block, which closes streams and calls
				// finishRequest.
				if (aborted) return;
			}
			// A handshake clears the flags, but the https check below can set bit 1 again.
			if (isHandshake) flags = 0;
			String lastUrl;
			if (PageLoader.currentPage != null && (lastUrl = PageLoader.currentPage.getUrl()) != null && lastUrl.startsWith("https://") && !(THJava.initialized) && requestXml != null && requestXml.indexOf("<url") < 0) {
				secureMode = true;
				flags = flags | 1;
			}
			// The flags were already computed, so a forced request still opens with bit 4 even
			// though forceEncryption is cleared here.
			if ((secureMode || forceEncryption) && SettingsStore.secureConnectionMode == 1) forceEncryption = false;
			else {
				if (forceEncryption) {
					secureMode = true;
					forceEncryption = false;
				}
				PageLoader.serverUrl = "";
			}
			// The body is built before the connection opens, so the time spent building it is not
			// spent while lock is held.
			byte[] reqBytes = isHandshake ? buildHandshake() : buildPayload();
			synchronized (lock) {
				httpConn = (HttpConnection) openConnection(flags);
				if (!isHandshake) activeConnection = httpConn;
			}
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/xml");
			httpConn.setRequestProperty("User-Agent", Strings.get(105));
			outStream = httpConn.openOutputStream();
			outStream.write(reqBytes);
			// Binary tail: one type byte, a 4-byte big-endian length, the type's data, then
			// closing markup. For example, a length of 300 is written as 0, 0, 1, 44;
			// OutputStream.write keeps only the low 8 bits of each value.
			if (requestType != 0) {
				OutputStream os = outStream;
				os.write(requestType);
				int len;
				if (requestType == 5 || requestType == 6) len = PageLoader.cache.uploadLength;
				else if (requestType == 7) len = 0;
				else len = 1;
				os.write(len >>> 24);
				os.write(len >> 16 & 0xFF);
				os.write(len >> 8 & 0xFF);
				os.write(len & 0xFF);
				if (requestType == 5 && SettingsStore.blob != null) os.write(SettingsStore.blob);
				if (requestType == 6) writeEntries(os);
				if (requestType == 8 && input != null) os.write(input.read());
				os.write(">\r\n<BW>\r\n".getBytes());
			} else if (streaming && input != null) {
				int totalSent = 0;
				byte[] chunk = new byte[1024];
				while (inputLength - totalSent > 0L) {
					if (PageLoader.loadingPaused) {
						input.close();
						PageLoader.loadingPaused = false;
						return;
					}
					int sent;
					try {
						sent = input.read(chunk, 0, (int) Math.min(1024L, inputLength - totalSent));
					} catch (Exception e) {
						break;
					}
					outStream.write(chunk, 0, sent);
					totalSent += sent;
					int progressPct = (int) (totalSent * 60 / inputLength);
					THJava.instance.updateProgress(progressPct);
				}
				String closeTag = ">\r\n";
				int tagLen = closeTag.getBytes().length;
				System.arraycopy(closeTag.getBytes(), 0, chunk, 0, tagLen);
				// The chunk buffer is reused: 3 tag bytes plus bytes 0 to 7, so 11 bytes are
				// written.
				for (int p = 0; p < 8; p++) chunk[tagLen++] = (byte) p;
				outStream.write(chunk, 0, tagLen);
				if (autoStart) {
					THJava.instance.progressMonitor.progressValue = 60;
					if (!progressStarted) progressThread.start();
				}
				input.close();
				input = null;
			}
			// Kept so the check on pendingXml compares object identity: appending during the
			// request creates a new String, and that newer markup is not lost.
			String previousXml = pendingXml;
			requestXml = null;
			flushed = false;
			try {
				String body = new String(reqBytes);
				// A body with "<QT" is only flushed and closed; no response is read.
				if (body.indexOf("<QT") >= 0) {
					outStream.flush();
					closeStreams(null, outStream);
					return;
				}
			} catch (Exception ex) {}
			if (autoStart) {
				if (PageLoader.loadingPaused) PageLoader.loadingPaused = false;
				responseCode = httpConn.getResponseCode();
				responseLength = httpConn.getHeaderFieldInt("content-length", 0);
				// Any status other than 200 becomes an IOException handled below. responseCode
				// stays set, and the error branch uses it to choose a dialog.
				if (responseCode != 200) throw new IOException("Response status not OK");
				inStream = httpConn.openInputStream();
				if (isHandshake) {
					// Marks the handshake as done, so later runs send regular payloads, and drops
					// the carried markup.
					loaded = true;
					SettingsStore.upgradeFlags &= ~1;
					if (extraRequest != null) extraRequest = null;
				} else {
					if (previousXml != null && pendingXml == previousXml && pendingPrepend) pendingXml = null;
				}
				busy = false;
				if (THJava.trafficCounting) {
					lastBytes = responseLength;
					totalBytes += responseLength;
					sessionBytes += responseLength;
				}
				if (responseLength >= 1L) {
					if (!THJava.loader.needsReload && THJava.loader.active) {
						PageLoader.endBatch();
						// Polls every 200 ms until the previous batch finishes, so two batches
						// never write the page at once.
						do Util.sleep(200); while (THJava.loader.active);
					}
					// Each isCurrent check stops a superseded session before it touches loader
					// state; the finally block still cleans up.
					if (!isCurrent()) return;
					if (progressThread != null && progressThread.isAlive()) progressThread.stopped = true;
					THJava.loader.loadPhase = 0;
					if (!isCurrent()) return;
					InputReader rd = PageLoader.openReader(inStream);
					rd.encrypted = (secureMode && SettingsStore.secureConnectionMode == 0) || (THJava.encryptionEnabled && forceEncryption);
					rd.contentLength = responseLength;
					if (stateCode < 0 && THJava.frameMode && !THJava.loader.needsReload) pageStore = new HistoryStack();
					PageLoader.startTime = startTime;
					PageLoader.clock = 0L;
					THJava.loader.lastTick = 0L;
					lastType = THJava.loader.processCommands();
					if (!isCurrent()) return;
					failCount = 0;
				} else if (!forceSend) gotError = true;
				if (lastType == 44L) {
					// Type 44 with a 1-byte body also counts as a failure.
					if (responseLength == 1) gotError = true;
				}
			}
			if (!isHandshake) {
				if (instance == this || instance == null) {
					if (Progress.running) showProgress = true;
				}
				if (!THJava.loader.needsReload && showProgress) Progress.running = false;
				THJava.instance.getCanvas().repaint();
			}
		} catch (SecurityException e) {
			if (THJava.instance.getCanvas().splashImage != null) Dialog.showOptions(Strings.get(52), Strings.get(54), "", 0, Strings.get(18), 20);
			else if (secureMode && SettingsStore.secureConnectionMode == 1) Dialog.show(Strings.get(173), Strings.get(174), 3, 140, 0);
			else if (isHandshake) {
				if (THJava.instance.sessionId == null || !hasError) {
					if ((SettingsStore.statusFlags & 1) == 1 && (SettingsStore.statusFlags & 4) == 4) showMessage(Strings.get(52), Strings.get(54));
					else {
						THJava.instance.getCanvas().resetInput();
						Dialog.showOptions(Strings.get(52), Strings.get(54), "", 0, Strings.get(18), 20);
					}
				}
			} else if (isCurrent()) {
				if (showProgress) Progress.running = false;
				showMessage(Strings.get(52), Strings.get(54));
			}
		} catch (OutOfMemoryError e) {
			try {
				THJava.saveData();
				closeStreams(inStream, outStream);
			} catch (OutOfMemoryError e2) {
				THJava.reclaimMemory(THJava.memoryBudget, null);
			} catch (Exception e2) {
				if (e2 instanceof IOException && isHandshake) {
					if (THJava.instance.sessionId == null || !hasError) {
						if ((SettingsStore.statusFlags & 4) != 4) {
							THJava.instance.getCanvas().resetInput();
							Dialog.showOptions(Strings.get(52), Strings.get(53), "", 0, Strings.get(18), 20);
						} else showMessage(Strings.get(52), Strings.get(53));
					}
				}
			}
			if (showProgress) Progress.running = false;
		} catch (Exception e) {
			// A handshake IO or certificate failure, other than EOF or interruption, switches
			// host. gatewayHost is cleared first so that selectHost does not record the failing
			// host as lastGatewayHost.
			if (isHandshake && isCurrent() && (e instanceof IOException || e instanceof CertificateException) && !(e instanceof EOFException) && !(e instanceof InterruptedIOException)) {
				failCount++;
				SettingsStore.gatewayHost = null;
				// The first failure moves to the remembered host if there is one; later failures,
				// or no remembered host, use the fixed fallback host.
				if (failCount == 1 && SettingsStore.lastGatewayHost != null && SettingsStore.lastGatewayHost.length() > 0) {
					selectHost(SettingsStore.lastGatewayHost);
					SettingsStore.auxiliaryText = SettingsStore.lastGatewayHost;
					SettingsStore.save();
				} else {
					selectHost("fallback-gateway.example");
					SettingsStore.auxiliaryText = SettingsStore.lastGatewayHost;
					SettingsStore.save();
				}
				// Only the first failure reconnects automatically. A second failure falls through
				// to the error dialogs below.
				if (failCount <= 1) {
					HostCache.reconnect();
					return;
				}
			}
			if (isCurrent()) {
				if (showProgress) Progress.running = false;
				boolean hasLock = THJava.instance.getCanvas().splashImage != null;
				// Status 0 means no response arrived. Together with 200 this is the
				// transport-failure branch, and any other status shows the generic server message.
				if ((responseCode == 0 || responseCode == 200)) {
					if (THJava.instance.sessionId != null && hasError) {
						boolean showGeneric = true;
						// Plain IOException, EOF and interrupted errors show no dialog in this
						// branch.
						if (e instanceof IOException && (e instanceof EOFException || e instanceof InterruptedIOException || "java.io.IOException".equals(e.getClass().getName()))) showGeneric = false;
						else if (e instanceof CertificateException) {
							((CertificateException) e).getReason();
							Dialog.show(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGeneric = false;
						} else if (e instanceof ConnectionNotFoundException && httpConn instanceof HttpsConnection) {
							Dialog.show(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGeneric = false;
						} else if (secureMode && SettingsStore.secureConnectionMode == 1) {
							Dialog.show(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGeneric = false;
						}
						if (showGeneric) {
							showMessage(Strings.get(52), Strings.get(56) + e.toString());
							System.out.println("I m dead....");
						}
					} else if ((SettingsStore.statusFlags & 4) != 4 || hasLock) {
						THJava.instance.getCanvas().resetInput();
						Dialog.showOptions(Strings.get(52), Strings.get(53), "", 0, Strings.get(18), 20);
					} else showMessage(Strings.get(52), Strings.get(53));
				} else if ((SettingsStore.statusFlags & 4) != 4 || hasLock) {
					THJava.instance.getCanvas().resetInput();
					Dialog.showOptions(Strings.get(52), Strings.get(56), "", 0, Strings.get(18), 20);
				} else showMessage(Strings.get(52), Strings.get(56));
			}
		} finally {
			// The cleanup order matters: streams close, then the connection closes under lock,
			// then finishRequest updates the UI, and only then is instance released.
			try {
				forceEncryption = false;
				if (THJava.frameMode) HistoryStack.dirty = false;
				if (stateCode < 0 || !THJava.frameMode) {
					closeStreams(inStream, outStream);
					synchronized (lock) {
						closeConnection(httpConn);
					}
					finishRequest(gotError, isHandshake);
					if ((SettingsStore.upgradeFlags & 0x10) != 0) SettingsStore.upgradeFlags &= ~0x10;
					if (this == instance) instance = null;
					if (instance == null) Progress.running = false;
				}
			} catch (OutOfMemoryError e) {
				THJava.reclaimMemory(THJava.memoryBudget, null);
				ReaderCanvas.showErrorAlert(0);
			} catch (Exception e) {}
		}
	}

	/**
	 * A session counts as superseded as soon as any later nextTimestamp call replaces lastTime.
	 */
	static boolean isSuperseded(long stamp) {
		synchronized (lock) {
			return stamp != lastTime;
		}
	}

	static long nextTimestamp() {
		synchronized (lock) {
			lastTime = System.currentTimeMillis();
			return lastTime;
		}
	}

	/**
	 * Taking lock again inside isSuperseded is allowed, because Java monitors are reentrant.
	 */
	private boolean isCurrent() {
		boolean current;
		synchronized (lock) {
			current = !isSuperseded(startTime);
		}
		return current;
	}

	/**
	 * activeConnection is cleared only when it is this connection, so a newer session's connection
	 * stays recorded. Callers hold lock.
	 */
	private static void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (Exception e) {}
		if (activeConnection == conn) activeConnection = null;
	}

	private static void closeStreams(InputStream in, OutputStream out) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Packs the request code into the low 16 bits and the scheme into the high 16 bits. Before the
	 * first handshake, code 5 over http is used; uploads use 6. Secure without encryption gives
	 * 0x10000, which means https with code 0. Secure with encryption, or forced while not secure,
	 * gives http with code 3. Otherwise the result is http with code 0.
	 */
	private Connection openConnection(int flags) throws IOException {
		int requestCode = 0;
		int scheme = 0;
		boolean secure = (flags & 1) != 0;
		boolean encrypted = SettingsStore.secureConnectionMode == 0 && THJava.encryptionEnabled;
		boolean firstRequest = !loaded;
		boolean upload = (flags & 2) != 0;
		boolean forced = (flags & 4) != 0;
		// low 16 bits: request code sent in the query, high 16 bits: URL scheme
		int target;
		if (firstRequest) {
			target = 5;
		} else if (upload) {
			target = 6;
		} else {
			if (!encrypted && secure) {
				requestCode = 0;
				scheme = 1;
			} else if (encrypted && secure || !secure && forced) {
				requestCode = 3;
				scheme = 0;
			}
			target = scheme << 16 | requestCode & 0xffff;
		}
		// The third argument asks Connector for timeout exceptions.
		connection = Connector.open(buildUrl(SettingsStore.gatewayHost, target & 0xffff, target >> 16 & 0xffff), Connector.READ_WRITE, true);
		return connection;
	}

	/**
	 * When idle, sets the first matching soft key label: menu state 1, then a current page, then
	 * an open menu, then the default. While a request is running, it shows the running label and
	 * prepares the menu.
	 */
	public static void updateStatus() {
		if (!Progress.running && (RequestWorker.instance == null || RequestWorker.instance.phase < 0)) {
			if (THJava.menuState == 1 && SoftKeys.menu == null) {
				SoftKeys.instance.setLabel(Strings.get(29), 27, 1);
				return;
			}
			if (SoftKeys.menu == null && THJava.currentPage >= 0) {
				SoftKeys.instance.setLabel(Strings.get(26), 5, 1);
				return;
			}
			if (SoftKeys.menu != null) {
				SoftKeys.instance.setLabel(Strings.get(20), 2, 1);
				return;
			}
			SoftKeys.instance.setLabel(Strings.get(40), 0, 1);
			return;
		}
		SoftKeys.instance.setLabel(Strings.get(27), 6, 1);
		THJava.prepareMenu();
	}

	/**
	 * Builds the first request as CRLF-terminated tags. Free-text values are prefixed by their
	 * lengths so the receiver can split them.
	 */
	private static byte[] buildHandshake() {
		StringBuffer buffer = new StringBuffer();
		// For example, a 240-pixel screen gives 2 * 234 = 468.
		int textWidth = 2 * (THJava.instance.getCanvas().getScreenWidth() - 6);
		if (SettingsStore.secondaryText != null && SettingsStore.secondaryText.length() > 0 && SettingsStore.auxiliaryText != null && SettingsStore.auxiliaryText.length() > 0) {
			buffer.append("<SD," + SettingsStore.secondaryText + ">\r\n<SP," + SettingsStore.auxiliaryText + ">\r\n");
		}
		try {
			String profiles = System.getProperty("microedition.profiles");
			String configuration = System.getProperty("microedition.configuration");
			String platform = Util.platformId;
			if (profiles == null) profiles = "";
			if (configuration == null) configuration = "";
			if (platform == null) platform = "j2me";
			buffer.append("<UQ " + profiles.length() + " " + profiles + " " + configuration.length() + " " + configuration + " " + platform.length() + " " + platform + ">\r\n");
		} catch (Exception e) {}
		int signLevel = 0;
		try {
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-1") != null) signLevel = 1;
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-3") != null) signLevel = 2;
			if (THJava.instance.getAppProperty("MIDlet-Certificate-2-1") != null) signLevel = 3;
		} catch (Exception e) {}
		// The sign level ranges from 5 to 8. For example, only certificate 1-1 present gives 1 + 5
		// = 6.
		signLevel += 5;
		String wapTag;
		try {
			String userAgent;
			if ((userAgent = THJava.instance.getAppProperty("BOLT-UA")) == null && (userAgent = THJava.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT")) == null) userAgent = "";
			String wapProfile;
			if ((wapProfile = THJava.instance.getAppProperty("BOLT-WP")) == null) wapProfile = "";
			wapTag = "<UW " + userAgent.length() + " " + userAgent + " " + wapProfile.length() + " " + wapProfile + ">\r\n";
		} catch (Exception e) {
			wapTag = "<UW 0 0>\r\n";
		}
		buffer.append("<MD,4>\r\n<VNS " + PageLoader.appVersion + " " + signLevel + ">\r\n");
		String langCode = "";
		try {
			langCode = ((PackEntry) BrowserDataStore.dpromptsEntries.elementAt(Strings.languageId)).title;
		} catch (Exception e) {}
		if (!"".equals(langCode)) buffer.append("<CL," + langCode + ">\r\n");
		buffer.append("<BI " + PageLoader.appVersion + " " + "BUILD_KEY_PLACEHOLDER" + ">\r\n");
		// Unlike the other tags, the user-agent length is written in hexadecimal; for example, 26
		// characters becomes "1a".
		buffer.append("<FF,400," + THJava.instance.getCanvas().bufferHeight + ">\r\n<TW," + textWidth + ">\r\n<PT J2ME>\r\n<UA " + Integer.toHexString(SettingsStore.userAgent.length()) + " " + SettingsStore.userAgent + ">\r\n");
		buffer.append("<PN," + THJava.instance.getCanvas().canvasWidth + "," + THJava.instance.getCanvas().canvasHeight + ">\r\n");
		String pending = "";
		if (extraRequest != null) pending = extraRequest;
		if (pending.indexOf("<FO") == -1) {
			buffer.append("<DFC " + PageLoader.isCacheEnabled() + ">\r\n");
			int[][] metrics = BitmapFont.listFontRecords();
			buffer.append(THJava.buildFontTag(SettingsStore.sizeLevel, metrics[0]));
			buffer.append(THJava.buildPackTags(metrics));
		}
		buffer.append("<IQ " + SettingsStore.selectedMode + ">\r\n" + "<JA " + THJava.jpegSupport + ">\r\n");
		buffer.append("<ZE 1>\r\n");
		buffer.append(wapTag);
		// Until favorites arrive, the carried request is sent inside the handshake body, and
		// extraRequest is replaced by the favorites request tags. Without a url tag, the app is
		// also marked initialized.
		if (!SettingsStore.favoritesReceived && PageLoader.cache.favoriteEntries.size() == 0) {
			String tail = "";
			boolean hasUrl = false;
			if (extraRequest != null) {
				String request = extraRequest;
				buffer.append(request);
				if (request.indexOf("<url,") >= 0) {
					tail = "<FID>\r\n";
					hasUrl = true;
				}
			}
			if (!hasUrl) {
				THJava.initialized = true;
				tail = "<FID>\r\n<FIO>\r\n";
			}
			extraRequest = tail;
		}
		if (extraRequest == null) extraRequest = "";
		// Each step puts a tag in front, so the final order is DD, LN, MA, FS, SF, LP, then the
		// earlier markup, unless the EU or device-stamp swaps below replace it.
		extraRequest = "<LP 0 " + BrowserDataStore.lpkFlag + ">\r\n" + extraRequest;
		extraRequest = "<SF " + BrowserDataStore.sbarStamp + ">\r\n" + extraRequest;
		extraRequest = "<FS " + BrowserDataStore.favoritesStamp + ">\r\n" + extraRequest;
		extraRequest = "<MA " + DeviceInfo.memorySize + ">\r\n" + extraRequest;
		// When status bit 1 is clear, the assembled markup is parked in pendingMessage and only
		// "<EU>" is sent.
		if ((SettingsStore.statusFlags & 1) != 1 && extraRequest.indexOf("<EU") == -1) {
			THJava.pendingMessage = extraRequest;
			extraRequest = "<EU>\r\n";
		}
		if (extraRequest.indexOf("<LN") == -1) {
			if ((SettingsStore.statusFlags & 4) != 4) extraRequest = "<LN 1 6 " + Strings.languageId + ">\r\n" + extraRequest;
			else extraRequest = "<LN 0 6 " + BrowserDataStore.dpromptsFlag + ">\r\n" + extraRequest;
		}
		if (extraRequest.indexOf("<DD") == -1) {
			String deviceIds = PageLoader.readDeviceIds();
			// With a device stamp of 0, everything built so far is held in heldRequest and only
			// the DD tag is sent.
			if (PageLoader.deviceStamp == 0) {
				THJava.heldRequest = extraRequest;
				extraRequest = "";
			}
			extraRequest = "<DD " + PageLoader.deviceStamp + " " + deviceIds.length() + " " + deviceIds + ">\r\n" + extraRequest;
		}
		if (THJava.hasErrorLog) buffer.append("<EC>\r\n");
		buffer.append("<LT " + Util.currentTimestamp() + ">\r\n");
		int size;
		if ((size = PageLoader.cache.feedEntries.size()) > 0) {
			buffer.append("<LR");
			// Lists feed entries from last to first, each with its formatted timestamp in
			// parentheses.
			while (--size >= 0) {
				MenuEntry entry = PageLoader.cache.feedEntries.elementAt(size);
				buffer.append(" (" + Util.formatTimestamp(entry.timestamp) + ")" + entry.title);
			}
			buffer.append(">\r\n");
		}
		if (extraRequest != null) buffer.append(extraRequest);
		if ((SettingsStore.upgradeFlags & 1) == 1) buffer.append("<FO>\r\n");
		return BitmapFont.toUtf8Bytes(buffer.toString());
	}

	/**
	 * Runs UI completion while holding ReaderCanvas.lock. Bit 1 of ReaderCanvas.flags is set for
	 * the duration, and the method waits once if bit 2 is set. The finally block clears bit 1 and
	 * notifies, so a waiter is never left blocked.
	 */
	private void finishRequest(boolean failed, boolean handshake) {
		PageLoader.loadingPaused = false;
		synchronized (ReaderCanvas.lock) {
			try {
				if (((ReaderCanvas.flags |= 1) & 2) == 2) ReaderCanvas.lock.wait();
				if (isCurrent()) busy = false;
				if (!handshake) {
					// Aborted or failed regular requests skip the redraw. Because this return is
					// inside the try, the finally block still releases the flag.
					if (aborted) return;
					if (failed) {
						THJava.instance.getCanvas().setBusy(false);
						return;
					}
				}
				if (!THJava.loader.needsReload) {
					if (autoStart && showProgress && isCurrent()) THJava.instance.updateProgress(100);
					if (showProgress && instance == this) Progress.running = false;
					updateStatus();
					if ((THJava.loader.active || ReaderCanvas.needsFullRedraw) && !THJava.instance.getCanvas().scrolling) {
						ReaderCanvas.needsFullRedraw = true;
						if (THJava.loader.active) {
							if (THJava.frameMode) {
								try {
									// In frame mode the page just loaded is saved in the history
									// store, unless the menu is open.
									if (stateCode < 0 && pageStore != null && THJava.menuState != 1) {
										HistoryStack.reserve(THJava.frameCount);
										if (PageLoader.currentPage != null) {
											pageStore.page = PageLoader.currentPage;
											pageStore.index = THJava.currentPage;
											HistoryStack.store(THJava.currentPage, pageStore);
											System.gc();
										}
										HistoryStack.touch(-1);
									}
								} catch (OutOfMemoryError e) {
									THJava.reclaimMemory(THJava.memoryBudget, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							THJava.instance.getCanvas().busy = true;
							THJava.instance.getCanvas().flushBuffer();
							THJava.instance.getCanvas().busy = false;
						}
						if (THJava.instance.getCanvas().viewMode != 0) {
							THJava.instance.getCanvas().setScrolling(true);
							THJava.instance.getCanvas().commitDrag(false);
							THJava.instance.getCanvas().setScrolling(false);
						}
					}
					THJava.loader.active = false;
					THJava.instance.getCanvas().setBusy(false);
					if (instance == this || instance != null && !instance.showProgress || handshake) THJava.instance.getCanvas().repaint();
					THJava.reclaimMemory(THJava.memoryBudget, null);
					if (PageLoader.currentPage != null) PageLoader.currentPage.refresh();
					THJava.reclaimMemory(THJava.memoryBudget, null);
				} else if (instance == null || instance == this) {
					THJava.instance.getCanvas().setBusy(false);
				}
			} catch (OutOfMemoryError e) {
				THJava.reclaimMemory(THJava.memoryBudget, null);
			} catch (Exception e) {
			} finally {
				try {
					ReaderCanvas.flags &= ~1;
					ReaderCanvas.lock.notify();
				} catch (Exception e) {} catch (OutOfMemoryError e) {
					THJava.reclaimMemory(THJava.memoryBudget, null);
				}
			}
		}
		// Bit 8 takes priority: it sends the key-state markup and returns without sending
		// pendingCommand.
		if ((SettingsStore.upgradeFlags & 8) == 8) {
			THJava.instance.keyState = 2;
			THJava.sendMarkup("<KS 0>\r\n", 0);
			SettingsStore.upgradeFlags &= ~8;
			return;
		}
		if (instance == this) {
			// Only the session that still owns instance sends the queued command. Bit 4 sends it
			// as markup and bit 2 as a message.
			if (((SettingsStore.upgradeFlags & 2) == 2 || (SettingsStore.upgradeFlags & 4) == 4) && pendingCommand != null) {
				busy = true;
				if ((SettingsStore.upgradeFlags & 4) == 4) {
					if (pendingCommand.indexOf("<KS") >= 0) THJava.sendMarkup(pendingCommand, 16);
					else THJava.sendMarkup(pendingCommand, 0);
					SettingsStore.upgradeFlags &= ~4;
				} else {
					THJava.sendMessage(pendingCommand);
				}
				pendingCommand = null;
			}
			SettingsStore.upgradeFlags &= ~2;
		}
	}

	/**
	 * With a null stream, it only measures: 3 header bytes plus 2 + length for each entry that is
	 * not kind 2. For example, entries of 10 and 20 bytes give 3 + 12 + 22 = 37.
	 */
	public static int writeEntries(OutputStream stream) throws IOException {
		int size = 0;
		int count = 0;
		for (int i = 0; i < PageLoader.cache.favoriteEntries.size(); i++) {
			if (PageLoader.cache.favoriteEntries.elementAt(i).kind != 2) count++;
		}
		if (stream != null) {
			stream.write(7);
			writeShort(count, stream);
		}
		size += 3;
		for (int i = 0; i < PageLoader.cache.favoriteEntries.size(); i++) {
			MenuEntry entry;
			if ((entry = PageLoader.cache.favoriteEntries.elementAt(i)).kind != 2) {
				byte[] data = BrowserDataStore.encodeEntry(entry, true);
				size += 2 + data.length;
				if (stream != null) {
					writeShort(data.length, stream);
					stream.write(data);
				}
			}
		}
		return size;
	}

	/**
	 * Writes the low 16 bits in big-endian order; for example, 300 is written as 1, 44.
	 */
	private static void writeShort(int value, OutputStream stream) throws IOException {
		stream.write(value >> 8 & 0xff);
		stream.write(value);
	}

	/**
	 * The first byte sets SettingsStore.version temporarily so decodeEntry uses it, and the old
	 * value is restored afterwards. Entries other than kind 1 are skipped when the url and key
	 * already exist. Kind 1 entries need a non-empty key not yet in folderNames. Favorites are
	 * saved whenever count > 0, even if nothing was added.
	 */
	public static boolean readResponse(InputReader rd) {
		boolean entriesLoaded = false;
		int savedVersion = SettingsStore.version;
		SettingsStore.version = rd.readByte();
		int count = ((rd.readByte() & 0xFF) << 8) | (rd.readByte() & 0xFF);
		for (int i = 0; i < count; i++) {
			int len = ((rd.readByte() & 0xFF) << 8) | (rd.readByte() & 0xFF);
			byte[] buf = new byte[len];
			rd.readFully(buf);
			MenuEntry entry;
			if ((entry = BrowserDataStore.decodeEntry(buf, true)) != null && entry.title != null && entry.url != null) {
				if (1 != entry.kind) {
					if (FeedIndex.findEntry(PageLoader.cache.favoriteEntries, entry.url, entry.key) == null) PageLoader.cache.favoriteEntries.addElement(entry);
				} else if (!entry.key.equals("") && !PageLoader.cache.folderNames.contains(entry.key)) {
					PageLoader.cache.favoriteEntries.addElement(entry);
					PageLoader.cache.folderNames.addElement(entry.key);
				}
			}
		}
		if (count > 0) {
			BrowserDataStore.favoritesDirty = true;
			PageLoader.cache.saveFavorites();
			entriesLoaded = true;
		}
		SettingsStore.version = savedVersion;
		return entriesLoaded;
	}

	/**
	 * Same test as isCurrent, but without taking lock.
	 */
	public final boolean isActive() {
		return lastTime == startTime;
	}

	/**
	 * Clears forced encryption and runs the regular, non-failed completion path.
	 */
	public final void finish() {
		THJava.instance.onCommand(6);
		forceEncryption = false;
		finishRequest(false, false);
	}

	/**
	 * Only code 3 does anything: it opens serverHost, which is the empty string in this class. Any
	 * failure is ignored.
	 */
	public final void handle(int code) {
		if (code == 3) {
			try {
				connection = Connector.open(serverHost);
			} catch (Exception e) {}
		}
	}
}
