/*
 * Wraps an LCDUI TextBox for entering text and routes its commands. One constructor edits an
 * AuthState field, sizing the box from that field's limits and making it read-only or password as
 * flagged. Another builds a general entry box from the static mode. The third builds a
 * message-sharing box with state 11. run(), which runs on this thread, sets the title and initial
 * text for the state, closes any open recent-URL chooser and shows the box. commandAction then
 * writes the text back and submits it, opens URLs, sends search or message lines, or opens the
 * history chooser. The static pending and chooser fields carry the typed text through the chooser
 * and back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor extends Thread implements CommandListener {
	private AuthState owner;
	public TextBox input;
	public static byte mode;
	public static String pending = "";
	private static ListMenu chooser = null;
	public int state = 0;
	private Command shareCommand = null;
	private Command cancelCommand = null;

	public TextEditor(AuthState owner) {
		this.owner = owner;
		// Size limit is 2048 for single-line fields and 10240 for multiline ones. A positive
		// maxLength is capped at that and then used as the limit. With no maxLength, longer
		// existing text raises the limit, plus 256 when multiline. For example, 12000 bytes of
		// multiline text give 12256.
		int textLength = owner.textBytes.length;
		int lim = 2048;
		if (owner.multiline) {
			lim = 10240;
		}

		String initial = BitmapFont.fromUtf8Bytes(owner.textBytes);
		if (owner.maxLength > 0) {
			if (owner.maxLength > lim) {
				owner.maxLength = lim;
			}

			lim = owner.maxLength;
		} else if (textLength > lim) {
			lim = textLength;
			if (owner.multiline) {
				lim = textLength + 256;
			}
		}

		int constraints = owner.readOnly ? TextField.UNEDITABLE : TextField.ANY;
		if (owner.inputType == 5 && !owner.readOnly) {
			constraints = TextField.PASSWORD;
		}

		this.input = new TextBox(Strings.get(62), "", lim, constraints);
		// The device may grant fewer characters than requested, and setString rejects text longer
		// than the granted size, so the text is cut first.
		int cap = this.input.getMaxSize();
		if (initial.length() > cap) {
			initial = initial.substring(0, cap);
		}

		this.input.setString(initial);
		if (constraints != TextField.UNEDITABLE) {
			this.input.addCommand(THJava.cmdPrimary);
		}

		// Submit is offered only on editable fields of input types 4, 5 and 7.
		if (constraints != TextField.UNEDITABLE && (owner.inputType == 4 || owner.inputType == 5 || owner.inputType == 7)) {
			this.input.addCommand(THJava.cmdSubmit);
		}

		this.input.addCommand(THJava.cmdBack);
		if (constraints != TextField.UNEDITABLE) {
			this.input.addCommand(THJava.cmdClear);
		}

		this.input.setCommandListener(this);
	}

	public TextEditor(byte m) {
		this.owner = null;
		String initial = "";
		this.input = new TextBox(Strings.get(65), "", 2048, TextField.ANY);
		this.input.addCommand(THJava.cmdPrimary);
		this.input.addCommand(THJava.cmdClear);
		// Mode 7 restores the text kept in pending.
		if (mode == 7) {
			initial = pending;
		}

		int cap;
		if ((cap = this.input.getMaxSize()) < initial.length()) {
			initial = initial.substring(0, cap);
		}

		this.input.addCommand(THJava.cmdBack);
		this.input.setString(initial);
		// Recent is offered only in mode 1, and only with at least one history entry. On return
		// from the chooser, the text it left in pending is shown, and pending is then cleared.
		if (PageLoader.cache.historyEntries.size() > 0 && mode != 7 && mode == 1) {
			THJava.cmdRecent = new Command(Strings.get(238), Command.OK, 3);
			this.input.addCommand(THJava.cmdRecent);
			if (THJava.choosingRecent) {
				this.input.setString(pending);
			}

			pending = "";
		}

		if (mode == 5 || mode == 6 || mode == 8) {
			this.input.addCommand(THJava.cmdSubmit);
		}

		this.input.setCommandListener(this);
	}

	/**
	 * Share-message editor: state 11 makes run keep the box's own text and lets commandAction
	 * accept its share and cancel commands.
	 */
	TextEditor() {
		this.state = 11;
		this.input = new TextBox(Strings.get(282), "", 2048, TextField.ANY);
		this.shareCommand = new Command(Strings.get(281), Command.OK, 1);
		this.cancelCommand = new Command(Strings.get(26), Command.BACK, 2);
		this.input.addCommand(this.shareCommand);
		this.input.addCommand(this.cancelCommand);
		this.input.addCommand(THJava.cmdClear);
		this.input.setCommandListener(this);
	}

	public final void run() {
		try {
			String initial = "";
			if (this.state == 6) {
				this.input.setTitle(Strings.get(65));
				initial = THJava.pendingUrl;
			} else if (this.state != 7 && this.state != 10) {
				if (this.state == 4) {
					this.input.setConstraints(TextField.URL);
					this.input.setTitle(Strings.get(59));
					initial = "www.";
					if (PageLoader.currentPage != null && PageLoader.currentPage.getUrl() != null && !THJava.offlineMode) {
						initial = PageLoader.currentPage.getUrl();
					} else if (AuthState.current != null && AuthState.current.textBytes != null && !BitmapFont.fromUtf8Bytes(AuthState.current.textBytes).equals("") && !THJava.offlineMode) {
						initial = BitmapFont.fromUtf8Bytes(AuthState.current.textBytes);
					}

					if (initial.length() > 2048) {
						initial = initial.substring(0, 2048);
					}
				} else if (this.owner != null) {
					initial = BitmapFont.fromUtf8Bytes(this.owner.textBytes);
				}
			} else {
				this.input.setTitle(Strings.get(65));
				if (AuthState.current != null) {
					initial = BitmapFont.fromUtf8Bytes(AuthState.current.textBytes);
				}
			}

			// While returning from the recent chooser, the text the constructor placed is kept.
			// The share box starts empty.
			if (!THJava.choosingRecent && this.state != 11) {
				this.input.setString(initial);
			}

			// An open chooser is closed and input unlocked before the box takes the screen.
			if (chooser != null) {
				ReaderCanvas.inputLocked = false;
				chooser.close();
				chooser = null;
			}

			THJava.choosingRecent = false;
			ReaderCanvas.showScreen(this.input);
		} catch (OutOfMemoryError e) {
			THJava.reclaimMemory(THJava.memoryBudget, null);
		}

	}

	private void returnToCanvas() {
		if (this.owner == null) {
			ReaderCanvas.showScreen(THJava.instance.getCanvas());
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		// Any command clears paint suppression first.
		THJava.suppressPaint = false;

		try {
			if (command == THJava.cmdPrimary) {
				try {
					String text;
					if (this.owner != null) {
						text = this.input.getString();
						// Single-line fields turn newlines into spaces.
						if (!this.owner.multiline) {
							text = text.replace('\n', ' ');
						}

						this.owner.textBytes = BitmapFont.toUtf8Bytes(text);
						// The update is bracketed by beginUpdate and endUpdate on the owner's
						// container. submit gets false here and true from the submit command.
						this.owner.owner.beginUpdate();
						this.owner.update();
						this.owner.owner.endUpdate();
						this.owner.submit(text, false);
					} else {
						String s = this.input.getString();
						if (this.state != 4 && this.state != 7 && this.state != 10) {
							if (this.state == 6) {
								THJava.pendingUrl = s;
								THJava.instance.onCommand(96);
								return;
							}
						} else {
							if (AuthState.current != null) {
								// In state 4, an empty entry leaves the AuthState text unchanged.
								if (this.state != 4 || s != null && s.length() > 0) {
									AuthState.current.textBytes = BitmapFont.toUtf8Bytes(s);
								}

								AuthState.current.update();
							}

							if (this.state == 4) {
								// The URL is trimmed, wrapped by the HTTP session and sent with
								// prefix 0; an all-blank entry sends nothing.
								if (s != null && (s = s.trim()).length() > 0) {
									s = HttpSession.wrapUrl(s);
									THJava.sendWithPrefix(s, 0);
								}
							} else if (this.state == 10) {
								int index = 0;
								if (BrowserDataStore.sbarSelected != -1 && BrowserDataStore.sbarSelected < BrowserDataStore.sbarEntries.size()) {
									index = ((MenuEntry)BrowserDataStore.sbarEntries.elementAt(BrowserDataStore.sbarSelected)).extra;
								}

								if (s.length() > 0) {
									// Index is the selected entry's extra value, or 0 when none is
									// selected. For example, index 2 and "abc" give "<GS 2 3
									// abc>\r\n", sent with prefix 4; the length is decimal.
									text = "<GS " + index + " " + s.length() + " " + s + ">\r\n";
									THJava.sendWithPrefix(text, 4);
								}
							}
						}
					}
				} catch (Exception e) {
				}

				// Reached after any failure above as well. Only state 6 returns early, leaving the
				// screen to onCommand.
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
			} else if (command == THJava.cmdFullSite) {
				// ignored
			} else if (command == THJava.cmdRecent) {
				// Typed text is kept in pending and choosingRecent is set, so the next editor
				// built in mode 1 shows that text again.
				int count = PageLoader.cache.historyEntries.size();
				String[] urls = new String[count];

				for(int i = 0; i < count; ++i) {
					urls[i] = ((MenuEntry)PageLoader.cache.historyEntries.elementAt(i)).url;
				}

				if (count > 0) {
					pending = this.input.getString();
					this.returnToCanvas();
					THJava.choosingRecent = true;
					chooser = new ListMenu(urls, Strings.get(255), 0, 31);
					chooser.onEnter();
				}
			} else if (command == THJava.cmdCancel) {
				this.returnToCanvas();
			} else if (command == THJava.cmdBack) {
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
				// Leaving the URL box refreshes the display before repainting.
				if (this.state == 4) {
					THJava.refreshDisplay();
				}

				THJava.instance.getCanvas().repaint();
			} else if (command == THJava.cmdClear) {
				this.input.setString("");
			} else {
				String text;
				if (command == THJava.cmdSubmit) {
					text = this.input.getString();
					if (text == null) {
						text = "";
					}

					if (this.owner != null) {
						if (!this.owner.multiline) {
							text = text.replace('\n', ' ');
						}

						this.owner.textBytes = BitmapFont.toUtf8Bytes(text);
						this.owner.owner.beginUpdate();
						this.owner.update();
						this.owner.owner.endUpdate();
						this.owner.submit(text, true);
					} else if (text.length() > 2048) {
						text.substring(0, 2048);
					}

					ReaderCanvas.showScreen(THJava.instance.getCanvas());
				} else if (command == this.cancelCommand && this.state == 11) {
					ReaderCanvas.showScreen(THJava.instance.getCanvas());
				} else if (command == this.shareCommand && this.state == 11) {
					text = this.input.getString();
					if (text.length() > 0) {
						// The length is written in hex: "hello" gives "<PM 0 5 hello>\r\n", and a
						// 16-character text gives "10". An empty text keeps the box open.
						THJava.sendKeyedInput("<PM 0 " + Integer.toHexString(text.length()) + " " + text + ">\r\n");
						ReaderCanvas.showScreen(THJava.instance.getCanvas());
					}
				}
			}
		} catch (OutOfMemoryError e) {
			THJava.reclaimMemory(THJava.memoryBudget, null);
			ReaderCanvas.showErrorAlert(0);
		}

	}
}
