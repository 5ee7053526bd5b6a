/*
 * Keeps the program's settings in static fields and persists them as a single record in an RMS
 * record store. load reads record 1 once and maps older format versions onto the current layout.
 * save deletes the store and writes a fresh format-7 record. Field order is the same in both:
 * version int, mode byte, four booleans, four bytes, three longs, six hash-prefixed strings, a
 * status byte, an optional traffic count, a bit byte, the extra string, and a length-prefixed
 * blob. chooseStore decides which store name later loads and saves use. Most setters save only
 * when the value actually changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
	/**
	 * chooseStore switches this to the "propertiesdev" store when a store with that name exists.
	 */
	private static String storeName = "propertiesus";
	public static byte secureConnectionMode = 1;
	public static byte vibrateMode = 0;
	public static boolean fontSizeChosen = false;
	public static boolean favoritesReceived = false;
	private static boolean storedFlag = false;
	private static boolean storedToggle = true;
	public static byte upgradeFlags = 0;
	public static byte statusFlags = 0;
	private static byte storedIndex = 0;
	private static byte storedLevel = 3;
	public static byte selectedMode = 2;
	public static byte secondaryMode = 2;
	public static byte auxiliaryMode = 1;
	public static byte sizeLevel = 1;
	private static long storedValue = 0L;
	private static long storedTotal = 0L;
	public static long currentValue = 0L;
	public static String primaryText = "";
	public static String secondaryText = "";
	public static String extraText = "";
	public static String userAgent = Strings.get(104);
	public static String gatewayHost;
	public static String auxiliaryText;
	public static String lastGatewayHost;
	private static byte storedBit = 0;
	public static boolean loaded = false;
	public static byte[] blob = null;
	// picture scaling variant, 0 until settings are loaded
	public static byte imageQuality = 0;
	/**
	 * Format version of the last record loaded. readSettingString and save both depend on it.
	 */
	static int version = 0;

	// From format 2 on, each string is preceded by its hash code; a mismatch keeps the current value
	private static String readSettingString(DataInputStream is, String current) throws IOException {
		// Format 1 reads no hash and takes the string as read. Version 0, which is also what
		// too-new versions become, reads no hash either and compares against 0, so most stored
		// strings are rejected there.
		int storedHash = version > 1 ? is.readInt() : 0;
		String val = is.readUTF();
		return version != 1 && (val == null || val.hashCode() != storedHash) ? current : val;
	}

	static void chooseStore() {
		String[] stores = RecordStore.listRecordStores();

		for (int i = 0; stores != null && i < stores.length; ++i) {
			if (stores[i].equals("propertiesdev")) {
				storeName = "propertiesdev";
				break;
			}
		}

	}

	static final void load() {
		if (loaded) {
			return;
		}

		// Canvases wider than 176 pixels default to size level 3. A stored record overrides this
		// when one is read.
		if (THJava.instance.getCanvas().canvasWidth > 176) {
			sizeLevel = 3;
			fontSizeChosen = true;
		}

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream dis = null;
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				int version = dis.readInt();
				// A version above 7 is unknown and is treated as 0, which the check below then
				// reads with the format-7 layout.
				if (version > 7) {
					version = 0;
				}

				SettingsStore.version = version;
				int format = version;
				// Versions 1 to 3 also mark history, favourites and feeds dirty, so that data is
				// rewritten on the next save.
				if (version == 1 || version == 2 || version == 3) {
					format = 7;
					BrowserDataStore.historyDirty = true;
					BrowserDataStore.favoritesDirty = true;
					BrowserDataStore.feedsDirty = true;
				}

				// Every version up to 5 is read as format 7 and raises upgrade bit 1. For example,
				// version 3 gets format 7, the dirty flags and the bit; version 7 gets format 7
				// with neither. Only version 6 ends in the else branch, which turns persistence
				// off and skips the settings block.
				if (version <= 5) {
					format = 7;
					upgradeFlags |= 1;
				}

				if (format == 7) {
					if (version == 1) {
						// Version 1 stored a boolean here: true maps to mode 0 and false to mode
						// 1.
						if (dis.readBoolean()) {
							secureConnectionMode = 0;
						} else {
							secureConnectionMode = 1;
						}
					} else {
						secureConnectionMode = dis.readByte();
					}

					fontSizeChosen = dis.readBoolean();
					favoritesReceived = dis.readBoolean();
					storedFlag = dis.readBoolean();
					storedToggle = dis.readBoolean();
					storedIndex = dis.readByte();
					storedLevel = dis.readByte();
					selectedMode = dis.readByte();
					sizeLevel = dis.readByte();
					storedValue = dis.readLong();
					storedTotal = dis.readLong();
					currentValue = dis.readLong();
					primaryText = readSettingString(dis, primaryText);
					secondaryText = readSettingString(dis, secondaryText);
					userAgent = readSettingString(dis, userAgent);
					gatewayHost = readSettingString(dis, gatewayHost);
					auxiliaryText = readSettingString(dis, auxiliaryText);
					// lastGatewayHost and the status byte exist only from version 2 on.
					if (version > 1) {
						lastGatewayHost = readSettingString(dis, lastGatewayHost);
					}

					statusFlags = version > 1 ? dis.readByte() : 0;
				} else {
					BrowserDataStore.persistenceEnabled = false;
				}

				// The traffic count exists only when counting is on and the version is above 2,
				// matching the condition under which save writes it.
				if (THJava.trafficCounting && version > 2) {
					HttpSession.sessionBytes = dis.readLong();
				}

				// The bit is ORed in, so a load never clears a bit that is already set in memory.
				storedBit |= dis.readByte() & 1;
				extraText = readSettingString(dis, extraText);
				int prefsLen;
				if ((prefsLen = dis.readInt()) > 0) {
					blob = new byte[prefsLen];
					dis.read(blob);
				}

				dis.close();
				// loaded becomes true only after a complete read. A failed or empty read leaves it
				// false, so a later call tries again.
				loaded = true;
			}
		} catch (Exception e) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	static final void save() {
		try {
			// Deleting the whole store makes the new record the store's first, so it gets ID 1,
			// which is the record load reads.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}

		RecordStore rs = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeInt(7);
			dos.writeByte(secureConnectionMode);
			dos.writeBoolean(fontSizeChosen);
			dos.writeBoolean(favoritesReceived);
			dos.writeBoolean(storedFlag);
			dos.writeBoolean(storedToggle);
			dos.writeByte(storedIndex);
			dos.writeByte(storedLevel);
			dos.writeByte(selectedMode);
			dos.writeByte(sizeLevel);
			dos.writeLong(storedValue);
			dos.writeLong(storedTotal);
			dos.writeLong(currentValue);
			// Null strings become empty strings because hashCode and writeUTF need an object.
			if (primaryText == null) {
				primaryText = "";
			}

			if (secondaryText == null) {
				secondaryText = "";
			}

			if (userAgent == null) {
				userAgent = "";
			}

			if (gatewayHost == null) {
				gatewayHost = "";
			}

			if (auxiliaryText == null) {
				auxiliaryText = "";
			}

			if (lastGatewayHost == null) {
				lastGatewayHost = "";
			}

			dos.writeInt(primaryText.hashCode());
			dos.writeUTF(primaryText);
			dos.writeInt(secondaryText.hashCode());
			dos.writeUTF(secondaryText);
			dos.writeInt(userAgent.hashCode());
			dos.writeUTF(userAgent);
			dos.writeInt(gatewayHost.hashCode());
			dos.writeUTF(gatewayHost);
			dos.writeInt(auxiliaryText.hashCode());
			dos.writeUTF(auxiliaryText);
			// The last gateway host follows the current one only once the HTTP session has loaded;
			// before that, the previous value is written.
			if (HttpSession.loaded) {
				lastGatewayHost = gatewayHost;
			}

			dos.writeInt(lastGatewayHost.hashCode());
			dos.writeUTF(lastGatewayHost);
			dos.writeByte(statusFlags);
			if (THJava.trafficCounting) {
				dos.writeLong(HttpSession.sessionBytes);
			}

			dos.writeByte(storedBit & 1);
			dos.writeInt(extraText.hashCode());
			dos.writeUTF(extraText);
			if (blob != null) {
				dos.writeInt(blob.length);
				dos.write(blob);
			} else {
				dos.writeInt(0);
			}

			dos.flush();
			byte[] data = baos.toByteArray();
			dos.close();
			rs = RecordStore.openRecordStore(storeName, true);
			rs.addRecord(data, 0, data.length);
			// The first save after loading a pre-7 record marks all browser data dirty and saves
			// it. Setting version to 7 afterwards makes this happen only once.
			if (version < 7 && PageLoader.cache != null) {
				BrowserDataStore.favoritesDirty = true;
				BrowserDataStore.feedsDirty = true;
				BrowserDataStore.historyDirty = true;
				THJava.saveData();
				version = 7;
			}

			// Bit value 8 is set in memory only after a record has been added, so the next save
			// writes it.
			if ((statusFlags & 8) != 8) {
				statusFlags = (byte) (statusFlags | 8);
			}
		} catch (Exception e) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * An unchanged agent skips the store rewrite.
	 */
	static final void setUserAgent(String agent) {
		if (userAgent.equals(agent)) {
			return;
		}
		userAgent = agent;
		save();
	}

	static final void setSecondaryText(String text) {
		if (secondaryText.equals(text)) {
			return;
		}
		secondaryText = text;
		save();
	}

	/**
	 * Unlike the other setters, this one always saves, even when the mode is unchanged.
	 */
	public static final void setSecureConnectionMode(byte mode) {
		secureConnectionMode = mode;
		save();
	}

	public static final void setSelectedMode(byte m) {
		if (selectedMode == m) {
			return;
		}
		selectedMode = m;
		save();
	}
}
