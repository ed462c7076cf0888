/*
 * Represents one addressed module reached through a LoDiRektor device, and shows it as a leaf in
 * the device tree. The constructor sets the address, which through a listener refreshes the
 * display name, and starts a background task that reads the module's version and name. When that
 * task succeeds, later name edits are written back to the module. Every exchange is a
 * `dev.sendPacket` call whose first data byte is the module address. `downloadFirmware` parses a
 * firmware file, sends it in 128-byte blocks and then sends a CRC built from the table that
 * `initCRC` fills.
 */
package org.openjfx.devices.UCon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.openjfx.devices.TreeObject;

public abstract class UConModulObject extends TreeObject<TreeObject<?>> {
	private final IntegerProperty addr = new SimpleIntegerProperty();

	protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();

	protected ReadOnlyStringWrapper powerText = new ReadOnlyStringWrapper(this, "powerText", "");

	private final BooleanProperty progMode = new SimpleBooleanProperty();
	private final BooleanProperty bootLoader = new SimpleBooleanProperty();

	protected int type;

	protected LoDiRektor dev;

	protected String version = "";

	protected Locale locale;

	public UConModulObject(String name, int addr, LoDiRektor dev) {
		super(name);

		this.dev = dev;

		// The bundle is loaded here because `downloadFirmware` later looks up its status strings
		// in it.
		locale = Locale.getDefault();
		bundle = ResourceBundle.getBundle("org.openjfx.translation.Translation", locale);

		// The table has to be filled before any `downloadFirmware` call computes its checksum.
		initCRC();

		// The listener is added before `setAddr`, so the first address already produces a display
		// name.
		addrProperty().addListener(
		    (obs, oldValue, newValue) -> { updateDisplayName(); });
		setAddr(addr);

		// `recvVersion` and `recvName` wait on device replies, so they run on a separate thread.
		// The node stays LOADING until both return.
		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				recvVersion();
				recvName();
				setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
				return 0;
			}

			@Override
			protected void succeeded() {
				// `succeeded` runs only after `call` returns normally. Adding the listener this
				// late keeps the name read by `recvName` from being sent straight back to the
				// module. If `call` throws, no write-back listener is ever added.
				nameProperty().addListener((obs, oldName, newName) -> sendName(newName));
			}
		};
		new Thread(task).start();
	}

	@Override
	public void stop() {
		// With `dev` cleared, `recvVersion`, `recvName` and `sendName` return early without
		// sending.
		dev = null;
		super.stop();
	}

	@Override
	public ObservableList<TreeObject<?>> getItems() {
		return FXCollections.emptyObservableList();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		throw new IllegalStateException("Information has no child items");
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	protected void updateDisplayName() {
		// `setName` can be called from the background task, so the bound text is updated on the FX
		// thread. For example, address 5 with name "Foo" gives "[05] Foo".
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				displayName.set(String.format("[%02d] %s", getAddr(), getName()));
			}
		});
	}

	// Address -------------------------------------
	public final IntegerProperty addrProperty() {
		return addr;
	}
	public final Integer getAddr() {
		if (addrProperty() != null) {
			return addrProperty().get();
		} else {
			return 0;
		}
	}
	public final void setAddr(Integer addr) {
		addrProperty().set(addr);
	}

	public final String getStatusText() {
		return statusText.get();
	}

	public final ReadOnlyStringProperty statusTextProperty() {
		return statusText.getReadOnlyProperty();
	}

	protected void updateStatusText() {
		statusText.set("");
	}

	public final String getPowerText() {
		return powerText.get();
	}

	public final ReadOnlyStringProperty powerTextProperty() {
		return powerText.getReadOnlyProperty();
	}

	public void setProgMode(boolean progModeOn) {
		progMode.set(progModeOn);
		updateStatusText();
	}
	public Boolean getProgMode() {
		return progMode.get();
	}
	public final BooleanProperty progModeProperty() {
		return progMode;
	}

	public void setBootLoader(boolean bootLoaderOn) {
		bootLoader.set(bootLoaderOn);
		updateStatusText();
	}

	public String getVersion() {
		return this.version;
	}
	public Boolean getBootLoader() {
		return bootLoader.get();
	}
	public final BooleanProperty bootLoaderProperty() {
		return bootLoader;
	}

	public abstract int getType();

	public UConModulObject getObject() {
		return this;
	}

	/**
	 * Command 0x8F is accepted only if reply byte 0 echoes this address. If byte 1 is 0x7f or
	 * more, byte 2 holds two nibbles, so 0x23 gives "Bootloader v2.3". Otherwise bytes 1 and 2 are
	 * major and minor, so 1 and 5 give "v01.05". It returns false on no reply or a mismatched
	 * address, and `version` stays unchanged.
	 */
	public boolean recvVersion() {
		if (dev == null) {
			return false;
		}

		byte[] receiveData;
		byte[] sendData = new byte[1];
		sendData[0] = (byte)addr.get();
		if (null != (receiveData = dev.sendPacket((byte)0x8F, sendData, 0))) {
			if ((0xff & (int)receiveData[0]) == getAddr()) {
				if ((0xff & (int)receiveData[1]) >= 0x7f) { // bootloader is running
					version = String.format("Bootloader v%d.%d", receiveData[2] >> 4, receiveData[2] & 0xf);
				} else { // user program is running
					version = String.format("v%02d.%02d", receiveData[1], receiveData[2]);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * For command 0xA3, reply byte 0 is the character count and each following byte becomes one
	 * char from 0 to 255. A count of zero, or no reply, leaves the current name as it is.
	 */
	public void recvName() {
		if (dev == null) {
			return;
		}

		byte[] receiveData;
		byte[] sendData = new byte[1];
		sendData[0] = (byte)addr.get();

		if (null != (receiveData = dev.sendPacket((byte)0xA3, sendData, 0))) {
			int cnt = 0xff & (int)receiveData[0];
			if (cnt > 0) {
				String s = new String();
				for (int i = 0; i < cnt; i++) {
					s += (char)(0xff & (int)receiveData[i+1]);
				}
				setName(s);
			}
		}
	}

	/**
	 * The packet holds the address, then the length in one byte, then one byte per character. Only
	 * the low 8 bits of each char are kept.
	 */
	public void sendName(String s) {
		if (dev == null) {
			return;
		}

		int len = s.length();
		byte[] sendData = new byte[2 + len];
		sendData[0] = (byte)addr.get();
		sendData[1] = (byte)len;
		for (int i = 0; i < len; i++) {
			sendData[i + 2] = (byte)(0xff & (int)s.charAt(i));
		}
		if (dev != null) {
			dev.sendPacket((byte)0xA2, sendData, 0);
		}
	}

	public int parse(FileInputStream fstream, byte[] arr, byte[] deviceinfo) {
		return dev.parse(fstream, arr, deviceinfo);
	}

	public boolean downloadFirmware(File fwFile) {
		// allocate memory for hex array
		byte[] hex_array = new byte[MAX_FW_SIZE - 2 * 1024];
		byte[] info_array = new byte[16];
		// fill all elements with 0xff, default for empty hex memory
		for (int i = 0; i < hex_array.length; i++) hex_array[i] = (byte)0xff;
		for (int i = 0; i < info_array.length; i++) info_array[i] = (byte)0x00;

		// parse hex file to array
		try (FileInputStream in = new FileInputStream(fwFile)) {
			parse(in, hex_array, info_array);

		} catch (Exception e) {
			return false;
		}

		// reject images without data at the start
		if (hex_array[0] == (byte)0xff) {
			return false;
		}

		byte[] sendData;
		// Each block starts with 0x55 0xaa, the address and 0x80, followed by the offset in
		// big-endian order. For example, offset 14208 is sent as 0x37 0x80. Progress runs up to 89
		// for the last block and is set to 90 after the loop. If any block gets no reply, the
		// whole download stops.
		for (int offset = 0; offset < hex_array.length; ) {
			sendData = new byte[6 + 128];
			sendData[0] = (byte)0x55;
			sendData[1] = (byte)0xaa;
			sendData[2] = (byte)(getAddr() & 0xff);
			sendData[3] = (byte)0x80;
			sendData[4] = (byte)(offset >> 8);
			sendData[5] = (byte)(offset & 0xff);
			for (int i = 0; i < 128; i++) { sendData[6 + i] = hex_array[offset + i]; }
			dev.getStatusBar().setStatus(String.format(this.bundle.getString("SendingBlockStatus"), offset));
			dev.getStatusBar().setProgress((90 * offset) / hex_array.length);
			if (null == dev.sendPacket((byte)0xFC, sendData, 11090)) {
				dev.getStatusBar().setStatus(this.bundle.getString("DownloadFailedStatus"));
				dev.getStatusBar().setProgress(100);
				return false; // error in recv packet
			} else {
				offset += 128;
			}
			try { Thread.sleep(100); } catch (InterruptedException ex) { ex.printStackTrace(); }
		}
		dev.getStatusBar().setProgress(90);

		// This is a table-driven CRC-16 with polynomial 0x1021, run over the whole padded image,
		// filler included. The int keeps collecting high bits, but only bits 8 to 15 feed the
		// index and only the low 16 bits are sent.
		int crc = 0;
		for (int i = 0 ; i < hex_array.length; i++) {
			crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ hex_array[i]) & 0xff];
		}

		sendData = new byte[5];
		sendData[0] = (byte)0x55;
		sendData[1] = (byte)0xaa;
		sendData[2] = (byte)(getAddr() & 0xff);
		sendData[3] = (byte)(crc >>> 8);
		sendData[4] = (byte)(crc & 0xff);
		if (null == dev.sendPacket((byte)0xFD, sendData, 11090)) {
				dev.getStatusBar().setStatus(bundle.getString("DownloadFailedStatus"));
				dev.getStatusBar().setProgress(100);
				return false; //error in receive package
			}

		dev.getStatusBar().setStatus(bundle.getString("DownloadFinishedStatus"));
		dev.getStatusBar().setProgress(100);
		return true; // Done recieved
	}

	private short[] crcTable = new short[256];
	private short POLYNOMIAL = 0x1021;

	/**
	 * Each entry is the byte shifted into the top of 16 bits and then put through eight
	 * shift-and-xor steps. The short goes negative from 128 upward, but the test against 0x8000
	 * still checks bit 15.
	 */
	private void initCRC() {
		for (short b = 0 ; b <= 255 ; b++) {
			short v = (short)(b << 8);
			for (int i = 8 ; i != 0 ; i--) {
				if ((v & 0x8000) != 0) {
					v = (short)((v << 1) ^ POLYNOMIAL);
				} else {
					v <<= 1;
				}
			}
			crcTable[b] = v;
		}
	}

    /**
     * Converts one ASCII hex digit, either upper or lower case, to its value 0 to 15. Any other
     * character gives a value that has no meaning.
     */
    private int lookup(final int val) throws IOException {
	if (val < 'A') {
	    return val - '0';
	} else if (val < 'a') {
	    return val - 'A' + 10;
	}
	return val - 'a' + 10;
    }

    /**
     * Reads `nibs` hex digits, most significant first, so "1A" with nibs 2 gives 26. It throws if
     * fewer bytes are reported as available.
     */
    private int readInt(final InputStream fstream, final int nibs)
	    throws IOException {
	int result = 0;

	if (fstream.available() >= nibs) {
	    for (int x = 1; x <= nibs; x++) {
		result |= (lookup(fstream.read()) << ((nibs - x) * 4));
	    }
	} else {
            throw new IOException();
	}

	return result;
    }
    private static final int MAX_FW_SIZE = 16 * 1024;
}
