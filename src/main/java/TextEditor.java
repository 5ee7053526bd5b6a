import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEditor extends Thread implements CommandListener {
	private AuthState owner;
	public TextBox input;
	public static byte mode;
	public static String pending = "";
	private static ListMenu chooser = null;
	public int state = 0;
	private Command clearCommand = null;
	private Command cancelCommand = null;

	public TextEditor(AuthState owner) {
		this.owner = owner;
		int max = owner.textBytes.length;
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
		} else if (max > lim) {
			lim = max;
			if (owner.multiline) {
				lim = max + 256;
			}
		}

		int constraints = owner.readOnly ? 131072 : 0;
		if (owner.inputType == 5 && !owner.readOnly) {
			constraints = 65536;
		}

		this.input = new TextBox(Strings.get(62), "", lim, constraints);
		int cap = this.input.getMaxSize();
		if (initial.length() > cap) {
			initial = initial.substring(0, cap);
		}

		this.input.setString(initial);
		if (constraints != 131072) {
			this.input.addCommand(THJava.cmdPrimary);
		}

		if (constraints != 131072 && (owner.inputType == 4 || owner.inputType == 5 || owner.inputType == 7)) {
			this.input.addCommand(THJava.cmdMore);
		}

		this.input.addCommand(THJava.cmdBack);
		if (constraints != 131072) {
			this.input.addCommand(THJava.cmdQuit);
		}

		this.input.setCommandListener(this);
	}

	public TextEditor(byte m) {
		this.owner = null;
		String initial = "";
		String label = Strings.get(65);
		this.input = new TextBox(label, "", 2048, 0);
		this.input.addCommand(THJava.cmdPrimary);
		this.input.addCommand(THJava.cmdQuit);
		if (mode == 7) {
			initial = pending;
		}

		int cap;
		if ((cap = this.input.getMaxSize()) < initial.length()) {
			initial = initial.substring(0, cap);
		}

		this.input.addCommand(THJava.cmdBack);
		this.input.setString(initial);
		if (PageLoader.cache.historyEntries.size() > 0 && mode != 7 && mode == 1) {
			THJava.cmdAbout = new Command(Strings.get(238), 4, 3);
			this.input.addCommand(THJava.cmdAbout);
			if (THJava.dirty) {
				this.input.setString(pending);
			}

			pending = "";
		}

		if (mode == 5 || mode == 6 || mode == 8) {
			this.input.addCommand(THJava.cmdMore);
		}

		this.input.setCommandListener(this);
	}

	TextEditor() {
		this.state = 11;
		this.input = new TextBox(Strings.get(282), "", 2048, 0);
		this.clearCommand = new Command(Strings.get(281), 4, 1);
		this.cancelCommand = new Command(Strings.get(26), 2, 2);
		this.input.addCommand(this.clearCommand);
		this.input.addCommand(this.cancelCommand);
		this.input.addCommand(THJava.cmdQuit);
		this.input.setCommandListener(this);
	}

	public final void run() {
		try {
			String default_ = "";
			if (this.state == 6) {
				this.input.setTitle(Strings.get(65));
				default_ = THJava.homeUrl;
			} else if (this.state != 7 && this.state != 10) {
				if (this.state == 4) {
					this.input.setConstraints(4);
					this.input.setTitle(Strings.get(59));
					default_ = "www.";
					if (PageLoader.currentPage != null && PageLoader.currentPage.getUrl() != null && !THJava.offlineMode) {
						default_ = PageLoader.currentPage.getUrl();
					} else if (AuthState.current != null && AuthState.current.textBytes != null && !BitmapFont.fromUtf8Bytes(AuthState.current.textBytes).equals("") && !THJava.offlineMode) {
						default_ = BitmapFont.fromUtf8Bytes(AuthState.current.textBytes);
					}

					if (default_.length() > 2048) {
						default_ = default_.substring(0, 2048);
					}
				} else if (this.owner != null) {
					default_ = BitmapFont.fromUtf8Bytes(this.owner.textBytes);
				}
			} else {
				this.input.setTitle(Strings.get(65));
				if (AuthState.current != null) {
					default_ = BitmapFont.fromUtf8Bytes(AuthState.current.textBytes);
				}
			}

			if (!THJava.dirty && this.state != 11) {
				this.input.setString(default_);
			}

			if (chooser != null) {
				ReaderCanvas.inputLocked = false;
				chooser.close();
				chooser = null;
			}

			THJava.dirty = false;
			ReaderCanvas.showScreen(this.input);
		} catch (OutOfMemoryError e) {
			THJava.reclaimMemory(THJava.memoryBudget, (Container)null);
		}

	}

	private void returnToCanvas() {
		if (this.owner == null) {
			ReaderCanvas.showScreen(THJava.instance.getCanvas());
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		THJava.idle = false;

		try {
			if (command == THJava.cmdPrimary) {
				try {
					String text;
					if (this.owner != null) {
						text = this.input.getString();
						if (!this.owner.multiline) {
							text = text.replace('\n', ' ');
						}

						this.owner.textBytes = BitmapFont.toUtf8Bytes(text);
						this.owner.owner.beginUpdate();
						this.owner.update();
						this.owner.owner.endUpdate();
						this.owner.submit(text, false);
					} else {
						String s = this.input.getString();
						if (this.state != 4 && this.state != 7 && this.state != 10) {
							if (this.state == 6) {
								THJava.homeUrl = s;
								THJava.instance.onCommand(96);
								return;
							}
						} else {
							if (AuthState.current != null) {
								if (this.state != 4 || s != null && s.length() > 0) {
									AuthState.current.textBytes = BitmapFont.toUtf8Bytes(s);
								}

								AuthState.current.update();
							}

							if (this.state == 4) {
								if (s != null && (s = s.trim()).length() > 0) {
									s = HttpSession.wrapUrl(s);
									THJava.sendWithPrefix(s, 0);
								}
							} else if (this.state == 10) {
								int index = 0;
								if (BrowserDataStore.sbarSecondary != -1 && BrowserDataStore.sbarSecondary < BrowserDataStore.sbarEntries.size()) {
									index = ((MenuEntry)BrowserDataStore.sbarEntries.elementAt(BrowserDataStore.sbarSecondary)).extra;
								}

								if (s.length() > 0) {
									text = "<GS " + index + " " + s.length() + " " + s + ">\r\n";
									THJava.sendWithPrefix(text, 4);
								}
							}
						}
					}
				} catch (Exception e) {
				}

				ReaderCanvas.showScreen(THJava.instance.getCanvas());
			} else if (command == THJava.cmdFullSite) {
				// ignored
			} else if (command == THJava.cmdAbout) {
				int s_size = PageLoader.cache.historyEntries.size();
				String[] txt_menu = new String[s_size];

				for(int i = 0; i < s_size; ++i) {
					txt_menu[i] = ((MenuEntry)PageLoader.cache.historyEntries.elementAt(i)).url;
				}

				if (s_size > 0) {
					pending = this.input.getString();
					this.returnToCanvas();
					THJava.dirty = true;
					chooser = new ListMenu(txt_menu, Strings.get(255), 0, 31);
					chooser.onEnter();
				}
			} else if (command == THJava.cmdOk) {
				this.returnToCanvas();
			} else if (command == THJava.cmdBack) {
				ReaderCanvas.showScreen(THJava.instance.getCanvas());
				if (this.state == 4) {
					THJava.refreshDisplay();
				}

				THJava.instance.getCanvas().repaint();
			} else if (command == THJava.cmdQuit) {
				this.input.setString("");
			} else {
				String fetchURL;
				if (command == THJava.cmdMore) {
					fetchURL = this.input.getString();
					if (fetchURL == null) {
						fetchURL = "";
					}

					if (this.owner != null) {
						if (!this.owner.multiline) {
							fetchURL = fetchURL.replace('\n', ' ');
						}

						this.owner.textBytes = BitmapFont.toUtf8Bytes(fetchURL);
						this.owner.owner.beginUpdate();
						this.owner.update();
						this.owner.owner.endUpdate();
						this.owner.submit(fetchURL, true);
					} else if (fetchURL.length() > 2048) {
						fetchURL.substring(0, 2048);
					}

					ReaderCanvas.showScreen(THJava.instance.getCanvas());
				} else if (command == this.cancelCommand && this.state == 11) {
					ReaderCanvas.showScreen(THJava.instance.getCanvas());
				} else if (command == this.clearCommand && this.state == 11) {
					fetchURL = this.input.getString();
					if (fetchURL.length() > 0) {
						THJava.sendKeyedInput("<PM 0 " + Integer.toHexString(fetchURL.length()) + " " + fetchURL + ">\r\n");
						ReaderCanvas.showScreen(THJava.instance.getCanvas());
					}
				}
			}
		} catch (OutOfMemoryError e) {
			THJava.reclaimMemory(THJava.memoryBudget, (Container)null);
			ReaderCanvas.showErrorAlert(0);
		}

	}
}
