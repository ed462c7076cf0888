/*
 * Represents one networked device as a tree item and talks to it over UDP with a small request and
 * acknowledge protocol. Construction starts a background task that builds the CRC table, opens a
 * socket and reads the network setup, the firmware version and, for operational devices, the
 * subclass's own parameters. When that task succeeds, the FX thread applies the name the device
 * reported and attaches a listener that sends renames back to the device. Every exchange goes
 * through sendPacket, which holds a semaphore shared by all instances, so only one request is in
 * flight at a time. Firmware is read from hex-record files by parse, sent in 256-byte blocks and
 * confirmed with a CRC.
 */
package org.openjfx.devices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

import org.openjfx.programmerfx.controller.StatusBarController;

/**
 * Subclasses supply the type byte the device must report in its version reply, and load their own
 * parameters once the common setup has succeeded.
 */
public abstract class DeviceObject extends TreeObject<TreeObject<?>> {
	protected InetAddress ipAddress, broadcastIP, netmask, gateway;
	protected int port;
	/**
	 * Six MAC bytes as reported by the device; getMAC prints them as unsigned hex, so a stored -81
	 * shows as AF.
	 */
	protected byte[] mac = new byte[6];
	protected String deviceName = null;
	private String version = "";
	private boolean bootLoader = false;
	private int major = 0, minor = 0, patch = 0;	
	private boolean broadcastOnly = false;
	/**
	 * Set when the unicast config request goes unanswered; it picks the tooltip text shown after
	 * the setup task succeeds.
	 */
	private boolean possibleDoubleIpAddr = false;
	/**
	 * Static, so one permit covers every device: a request to one device blocks until any other
	 * device's exchange has returned.
	 */
	static Semaphore mutex = new Semaphore(1);
	private DatagramSocket serverSocket;
	/**
	 * Sequence number put in byte 2 of each request and expected back in byte 2 of the answer; as
	 * a byte it wraps from 127 to -128, and both sides of the comparison stay bytes.
	 */
	private byte cnt = 0;
	/**
	 * Reused for every reply and cleared before each request; it is only touched while the mutex
	 * is held.
	 */
	private byte[] receiveData = new byte[1024];
	private StatusBarController statusBar;

	public DeviceObject(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar) {
		super(name);
		this.ipAddress = ipAddress;
		this.broadcastIP = broadcastIP;
		this.statusBar = statusBar;
		// Marked as loading before the task starts; recvAllInitData sets it to loaded when it
		// ends.
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
		// The exchange blocks for seconds, so it runs off the FX thread. openSocket must come
		// before recvAllInitData, since sendPacket returns null without a socket, and initCRC
		// fills the table that downloadFirmware needs.
		Task<Integer> task = new Task<Integer>(){
			@Override
			protected Integer call() throws Exception {
				initCRC();
				openSocket(ipAddress);
				recvAllInitData();
				return 0;
			}
			
			@Override
			protected void succeeded() {
				super.succeeded();
				if (deviceName != null) {
					setName(deviceName);
					updateDisplayName();
				}
				// The listener is added only after the device's own name has been applied, so that
				// first setName does not send the config back to the device.
				nameProperty().addListener((d, o, n) -> {
					// Reference comparison: any new String instance counts as a change, even with
					// equal text. The exchange runs on its own thread, so the window stays free.
					if (o != n)
						new Thread(() -> setNetworkConfig(n, getIpAddress(), getNetmask(), getGateway(), getPort(), getMAC())).start();
				});
				if (possibleDoubleIpAddr)
					setTooltip(getObjectType()+"\n"
							+"IP: "+getIpAddress()+"\n"
									+"NW: "+getBroadcastIp()+"\n"
									+bundle.getString("DuplicateIpAddressText"));
				else
					setTooltip(getObjectType()+"\n"
							+"IP: "+getIpAddress()+"\n"
							+"NW: "+getBroadcastIp());
			}
		};
		(new Thread(task)).start();
	}
	
	@Override
	public void stop() {
		// Closing wakes a request blocked in receive with an exception, and the cleared field
		// makes later sendPacket calls return null at once.
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
		super.stop();
	}
	
	@Override 
	public void createAndAddChild(TreeObject<?> d) {
		getItems().add(d);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public Node getGfx() {
		return null;
	}

	public StatusBarController getStatusBar() {
		return statusBar;
	}

	public abstract byte getTypeIdentifier();

	/**
	 * True only when the device runs normal firmware and answered by unicast; recvAllInitData uses
	 * the same two flags to skip the subclass parameters.
	 */
	public boolean isOperational() {
		return (!bootLoader && !broadcastOnly);
	}

	public void setBroadcastOnly(boolean b) {
		broadcastOnly = b;
	}

	public String getIpAddress() {
		if (ipAddress != null)
			return ipAddress.toString().replace("/", "");
		return "";
	}
	public String getBroadcastIp() {
		if (broadcastIP != null)
			return broadcastIP.toString().replace("/", "");
		return "";
	}
	public String getNetmask() {
		if (netmask != null)
			return netmask.toString().replace("/", "");
		return "";
	}
	public String getGateway() {
		if (gateway != null)
			return gateway.toString().replace("/", "");
		return "";
	}
	public String getPort() {
		return String.format("%d", port);
	}
	public String getMAC() {
		// Formatter treats a negative Byte as unsigned for %X, so each byte prints as two digits,
		// for example 02:AF:BE:07:1C:9E.
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0] ,mac[1], mac[2], mac[3], mac[4], mac[5]);
	}
	
	public String getVersion() {
		return version;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}
	
	public int getPatch() {
		return patch;
	}

	@Override
	protected void createMenu() {
		final MenuItem item = new MenuItem(bundle.getString("RenameMenu"));
		// The only menu entry starts in-place editing of this item's tree cell.
		item.setOnAction((e) -> {treeCell.startEdit();});
		contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(item);
	}

	private void openSocket(InetAddress ip) {
		ipAddress = ip;
		try {
			// Bound to any free local port; replies are told apart by sender address in
			// sendPacket. If creation fails, the field stays null and every request returns null.
			serverSocket = new DatagramSocket();
			serverSocket.setSoTimeout(800);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public byte[] sendPacket(byte command, byte[] packetData, int port) {
		return sendPacket(command, packetData, port, 800);
	}
	/**
	 * Sends one request and returns the answer's payload, the bytes after its three-byte header,
	 * on Ack. It returns null on Nack, with no socket, or when no matching answer arrives after
	 * three sends. A request is ' ', command, counter, then packetData. An answer counts only if
	 * it comes from ipAddress, is at least three bytes long, and carries the same counter and
	 * command. Port 0 selects the port the device reported.
	 */
	public byte[] sendPacket(byte command, byte[] packetData, int port, int timeout) {
		if (port == 0)
			port = this.port;
		if (serverSocket == null)
			return null;
		mutex.acquireUninterruptibly();
		// stop() may clear the field while this request waits or runs; the request keeps its own
		// socket, so a stop ends it in caught IOExceptions and the mutex is still released.
		DatagramSocket serverSocket = this.serverSocket;
		if (serverSocket == null) {
			mutex.release();
			return null;
		}
		int i;
		byte[] sendData = new byte[3+(packetData == null ? 0 : packetData.length)];
		sendData[0] = ' ';
		sendData[1] = command;
		// Each request gets a fresh counter, so a late answer to an earlier request is logged as
		// not matching and ignored.
		sendData[2] = ++cnt;
		if (packetData != null) {
			for (i = 0; i < packetData.length; i++)
				sendData[3+i] = packetData[i];
		}
		try {
			serverSocket.setSoTimeout(timeout);
			// Broadcast-only devices are reached through the broadcast address, yet their reply
			// must still come from ipAddress to be accepted.
			if (broadcastOnly) {
				serverSocket.setBroadcast(true);
			}
			else {
				serverSocket.setBroadcast(false);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// Cleared so bytes from a longer earlier reply cannot show through; every read below is
		// also bounded by getLength.
		for (i = 0; i < receiveData.length; i++)
			receiveData[i] = 0;
		DatagramPacket sendPacket = new DatagramPacket(sendData
				, sendData.length, broadcastOnly ? broadcastIP : ipAddress, port);
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		// Each attempt ends when receive times out with an IOException, so a silent device costs
		// three timeouts, for example 3 × 1800 ms for recvNetConfig's first call. Every packet
		// received restarts the wait.
		for (int loopCnt = 0; loopCnt < 3; loopCnt++) {
			try  {
				System.out.print(">> ");
				statusBar.setComm();
				for (i = 0; i < sendPacket.getLength(); i++)
					System.out.printf("%02X ", sendPacket.getData()[i]);
				System.out.println();
				// Catches a stop that happened while this request waited for the mutex or between
				// attempts.
				if (this.serverSocket == null)
					break;
				serverSocket.send(sendPacket);
				// keep receiving until the matching answer arrives or the socket times out
				while (true) {
					serverSocket.receive(receivePacket);
	    				if (receivePacket.getAddress().equals(ipAddress) && (receivePacket.getLength() >= 3)) {
						System.out.print("<< ");
						for (i = 0; i < receivePacket.getLength(); i++)
							System.out.printf("%02X ", receivePacket.getData()[i]);
						System.out.println();
						if (receivePacket.getData()[0] == '?')
							System.out.print("   Nack");
						if (receivePacket.getData()[0] == '!')
							System.out.print("   Ack");
						// Events are handed to eventReceived with their payload and do not end the
						// wait for the real answer.
						if (receivePacket.getData()[0] == '"') {
							System.out.println("   Evt");
							byte[] evt = new byte[receivePacket.getLength()-3];
							for (i = 0; i < receivePacket.getLength()-3; i++)
								evt[i] = receivePacket.getData()[i+3];
							eventReceived(receivePacket.getData()[1], evt);
						}
						if (receivePacket.getData()[0] == '#')
							System.out.print("   Busy");
						if (receivePacket.getData()[2] == cnt) {
							System.out.println(", Cnt match");
							if ((receivePacket.getData()[0] == '!') && (command == receivePacket.getData()[1])) {
								byte[] ret = new byte[receivePacket.getLength()-3];
								for (i = 0; i < receivePacket.getLength()-3; i++)
									ret[i] = receivePacket.getData()[i+3];
								mutex.release();
								return ret;
							}
							else if ((receivePacket.getData()[0] == '?') && (command == receivePacket.getData()[1])) {
								mutex.release();
								return null;
							}
							else if ((receivePacket.getData()[0] == '#') && (command == receivePacket.getData()[1])) {
								Thread.sleep(50);
								serverSocket.send(sendPacket);
							}
						}
						else {
							System.out.println(", Cnt does not match");
						}
    					}
				}
			} catch (IOException e) {
				System.out.println("no response");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// All three attempts are used up.
		mutex.release();
		return null;
	}
	
	/**
	 * Hook for event packets. It is called on the thread running sendPacket while the mutex is
	 * held, and the semaphore is not reentrant, so an override that sends a request from here
	 * blocks for good.
	 */
	protected void eventReceived(byte cmd, byte[] eventData) {
		
	}

	/**
	 * Returns true only when the device answered, runs normal firmware and its specific parameters
	 * were requested. The first config request waits 1800 ms per try by unicast. If it fails, the
	 * device is flagged as a possible duplicate IP, painted red and from then on reached by
	 * broadcast only, which leaves it non-operational.
	 */
	public boolean recvAllInitData() {
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
		statusBar.setStatus(bundle.getString("RetrievingNetworkConfigStatus"));
		broadcastOnly = false;
		if (false == recvNetConfig(1800)) {
			possibleDoubleIpAddr = true;
			Platform.runLater(() -> setStyle("-fx-background-color:red;"));
			broadcastOnly = true;
			recvNetConfig(800); //change broadcast ip
		}
		recvVersion();
		// Bootloader and broadcast-only devices stop here without reading their specific
		// parameters.
		if (bootLoader || broadcastOnly) {
			setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
			return false;
		}
		System.out.println("recvDeviceSpecParams1");
		recvDeviceSpecificParams();
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
		return true;
	}

	public abstract boolean recvDeviceSpecificParams();

	/**
	 * Sends command 0x0F to port 11090; the answer must start with this class's type byte. If byte
	 * 1 is 0xFF the bootloader is running and bytes 2 and 3 are its version; otherwise bytes 1 to
	 * 3 are major, minor and patch, so {type, 1, 2, 3} gives "v01.02.03". With no answer or
	 * another type byte, the stored version is left as it was.
	 */
	public Boolean recvVersion() {
		byte[] receiveData;
		if (((receiveData = sendPacket((byte)0x0F, null, 11090)) != null)
			&& (receiveData.length >= 4)
			&& (receiveData[0] == getTypeIdentifier())) {
			if ((receiveData[1] & 0xFF) == 0xFF) {
				version = String.format("Bootloader %02d.%02d", receiveData[2], receiveData[3]);
				bootLoader = true;
				major = 0;
				minor = receiveData[2];
				patch = receiveData[3];
			}
			else {
				version = String.format("v%02d.%02d.%02d", receiveData[1], receiveData[2], receiveData[3]);
				bootLoader = false;
				major = receiveData[1];
				minor = receiveData[2];
				patch = receiveData[3];
			}
			return true;
		}
		return false;
	}

	/**
	 * Asks for the network setup with command 0xF9. The answer layout read here is: netmask in
	 * bytes 4 to 7, gateway 8 to 11, MAC 12 to 17, big-endian port in 18 and 19, name length in 21
	 * and the name from 22 on. An answer shorter than 22 bytes returns false and changes nothing.
	 */
	public Boolean recvNetConfig(int timeout) {
		byte[] receiveData;
		if (((receiveData = sendPacket((byte)0xF9, null, 11090, timeout)) != null)
			&& (receiveData.length >= 22)) {
			byte[] addr = new byte[4];
			addr[0] = receiveData[4]; addr[1] = receiveData[5]; addr[2] = receiveData[6]; addr[3] = receiveData[7];
			try {
				netmask = InetAddress.getByAddress(addr);
			} catch (IOException e) {}
			addr[0] = receiveData[8]; addr[1] = receiveData[9]; addr[2] = receiveData[10]; addr[3] = receiveData[11];
			try {
				gateway = InetAddress.getByAddress(addr);
			} catch (IOException e) {}
			// Big-endian: bytes 0x2B and 0x52 give 0x2B52 = 11090.
			port = (((receiveData[18] & 0xFF) << 8) | (receiveData[19] & 0xFF));
			mac[0] = receiveData[12]; mac[1] = receiveData[13]; mac[2] = receiveData[14]; mac[3] = receiveData[15];
			mac[4] = receiveData[16]; mac[5] = receiveData[17]; 
			if (receiveData[21] > 0) {
				// Capped at the bytes actually received, so a length of 10 with only 5 name bytes
				// yields 5 characters.
				int nameLength = Math.min(receiveData[21]&0xFF, receiveData.length - 22);
				deviceName = new String();
				for (int cnt = 0; cnt < nameLength; cnt++) {
					deviceName += (char)receiveData[22+cnt];
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Parses the strings and, if all are valid, sends the full setup with command 0xF8. Returns
	 * false for a MAC that is not six hex fields below 256, or for an address that cannot be
	 * resolved. A non-numeric port or MAC field throws NumberFormatException out of the method.
	 */
	public Boolean setNetworkConfig(String name, String ip, String netmask, String gateway, String port,
			String mac) {
		try {
			InetAddress newIP = InetAddress.getByName(ip);
			InetAddress newNetmask = InetAddress.getByName(netmask);
			InetAddress newGateway = InetAddress.getByName(gateway);
			int newPort = Integer.parseUnsignedInt(port);
			byte[] newMac = new byte[6];
			int i = 0, m;
			StringTokenizer tok = new StringTokenizer(mac, ":");
			if (tok.countTokens() != 6)
				return false;
			while (tok.hasMoreTokens()) {
				m = Integer.parseUnsignedInt(tok.nextToken(), 16);
				if (m >= 256)
					return false;
				newMac[i++] = (byte)m;
			}
			// 24 = 2 marker bytes + 3 × 4 address bytes + 6 MAC + 2 port + 1 zero + 1 length byte;
			// each name character follows as its low 8 bits.
			byte[] sendData = new byte[24+name.length()];
			i = 0;
			sendData[i++] = 0x55;
			sendData[i++] = (byte)0xAA;
			sendData[i++] = newIP.getAddress()[0];
			sendData[i++] = newIP.getAddress()[1];
			sendData[i++] = newIP.getAddress()[2];
			sendData[i++] = newIP.getAddress()[3];
			sendData[i++] = newNetmask.getAddress()[0];
			sendData[i++] = newNetmask.getAddress()[1];
			sendData[i++] = newNetmask.getAddress()[2];
			sendData[i++] = newNetmask.getAddress()[3];
			sendData[i++] = newGateway.getAddress()[0];
			sendData[i++] = newGateway.getAddress()[1];
			sendData[i++] = newGateway.getAddress()[2];
			sendData[i++] = newGateway.getAddress()[3];
			sendData[i++] = newMac[0];
			sendData[i++] = newMac[1];
			sendData[i++] = newMac[2];
			sendData[i++] = newMac[3];
			sendData[i++] = newMac[4];
			sendData[i++] = newMac[5];
			sendData[i++] = (byte)(newPort >>> 8);
			sendData[i++] = (byte)(newPort & 0xFF);
			sendData[i++] = 0;
			sendData[i++] = (byte)(name.length()&0xFF);
			for (int idx = 0; idx < name.length(); idx++)
				sendData[i++] = (byte)(name.charAt(idx)&0xFF);
			// On Ack the new addresses are stored first, so that recvAllInitData talks to the new
			// IP; the port field is then read back from the device instead of taken from the
			// argument.
			if (sendPacket((byte)0xF8, sendData, 11090) != null) {
				ipAddress = newIP;
				this.netmask = newNetmask;
				this.gateway = newGateway;
				recvAllInitData();
				deviceName = name;
				// Setting the name fires the listener from the constructor again; with a different
				// String instance this can send the config a second time. The tree shows these, so
				// they are set on the FX thread.
				Platform.runLater(() -> {
					nameProperty().set(name);
					updateDisplayName();
					setStyle(null);
				});
				return true;
			}
			else
				Platform.runLater(() -> setStyle("-fx-background-color:red;"));
			return false;
		} catch (UnknownHostException e) {
			return false;
		}
	}
	
	/**
	 * Loads a hex file into a 0xE000-byte image in which bytes not in the file stay 0xFF. The
	 * image goes out as 224 blocks of 256 bytes, then its CRC follows; after five one-second
	 * pauses the setup is read again. Returns false on a parse error, when nothing was loaded at
	 * address 0, or when any block or CRC request gets no Ack.
	 */
	public boolean downloadFirmware(File fwFile) {
		byte[] hex_array = new byte[0xE000];
		byte[] info_array = new byte[16];
		int i, offset;
		for (i = 0; i < hex_array.length; i++)
			hex_array[i] = (byte)0xFF;
		for (i = 0; i < info_array.length; i++)
			info_array[i] = (byte)0x00;
		try (FileInputStream fstream = new FileInputStream(fwFile)) {
			parse(fstream, hex_array, info_array);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// nothing was loaded at address 0
		if (hex_array[0] == (byte)0xFF) {
			return false;
		}
		int crc;
		// Block packet: 0x55 0xAA, offset high and low byte, then 256 data bytes, 260 in all; the
		// block at 0x1200 starts 55 AA 12 00.
		for (offset = 0; offset < hex_array.length; offset += 256) {
			byte[] sendData = new byte[260];
			sendData[0] = 0x55;
			sendData[1] = (byte)0xAA;
			sendData[2] = (byte)(offset>>8);
			sendData[3] = (byte)(offset&0xFF);
			for (i = 0; i < 256; i++)
				sendData[4+i] = hex_array[offset+i];
			statusBar.setStatus(String.format(bundle.getString("SendingBlockStatus"),offset));
			// The send phase fills the first half of the bar: offset 0x7000 of 0xE000 shows 25.
			statusBar.setProgress(50*offset/hex_array.length);
			if (sendPacket((byte)0xFA, sendData, 11090) == null) {
				statusBar.setStatus(bundle.getString("DownloadFailedStatus"));
				statusBar.setProgress(100);
				return false;
			}
		}
		statusBar.setProgress(50);
		crc = 0;
		// The CRC runs over the whole image, untouched 0xFF bytes included. crc is never masked,
		// because the table index uses only bits 8 to 15, only the low 16 bits are sent, and
		// neither depends on the higher bits.
		for (i = 0; i < hex_array.length; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 8) ^ (hex_array[i] & 0xFF)) & 0xFF];
		byte[] sendData = new byte[4];
		sendData[0] = 0x55;
		sendData[1] = (byte)0xAA;
		sendData[2] = (byte)(crc>>>8);
		sendData[3] = (byte)(crc&0xFF);
		if (sendPacket((byte)0xFB, sendData, 11090) == null) {
			statusBar.setStatus(bundle.getString("DownloadFailedStatus"));
			statusBar.setProgress(100);
			return false;
		}
		statusBar.setStatus(bundle.getString("DownloadFinishedStatus"));
		try {
			// The bar steps through 50, 60, 70, 80 and 90 before the device is queried again.
			for (i = 0; i < 5; i++) {
				statusBar.setProgress(50+i*10);
				statusBar.setStatus(bundle.getString("DownloadFinishedStatus"));
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recvAllInitData();
		statusBar.setProgress(100);
		return true;
	}
	
	/**
	 * Filled by initCRC in the constructor's task.
	 */
	private short[] crcTable = new short[256];
	private short POLYNOMIAL = (short)0x1021;

	/**
	 * Builds the 256 entries most significant bit first: b is placed in the high byte and shifted
	 * eight times, XORing POLYNOMIAL whenever the top bit leaves. For b = 1 the bit reaches 0x8000
	 * after seven shifts, and the eighth gives 0x1021.
	 */
	private void initCRC() {
		int i;
		short v;
		for (short b = 0; b <= 255; b++) {
			v = (short)(b << 8);
			for (i = 8; i != 0; i--)
				if ((v & 0x8000) != 0)
					v = (short)((v << 1) ^ POLYNOMIAL);
				else
					v <<= 1;
			crcTable[b] = v;
		}
	}
	
	/**
	 * Reads Intel-HEX-style records into arr at their load offset, and type-6 records into
	 * deviceinfo. Extended-address records are skipped, so only 16-bit offsets are used. Checksums
	 * are read but not checked. Returns the count of data bytes taken; a file that ends inside a
	 * record throws IllegalArgumentException.
	 */
	public int parse(FileInputStream fstream, byte[] arr, byte[] deviceinfo) {
		//initialize variables
		int current = 1;
		// Starting at 0 makes the first pass look for ':'; it is reset after each record for the
		// same reason.
		int thisbyte = 0x00;
		boolean parsing = true;
		int rec_len = 0, load_offset = 0, rec_type = 0, checksum = 0, total_len = 0, arr_pos=0;
		// record types
		int DATA_RECORD = 0, END_OF_FILE = 1, EXTENDED_REC = 2,
		    START_SEG = 3, EXTENDED_LIN = 4, START_LINEAR = 5,
		    DEVICE_INFO = 6;

		try {
			//do it as long as there is more information in the file
			while (fstream.available() > 0) {
			    //look for start of line
			    while (thisbyte != ':') {
			        //read next one if we have not found the start of a line yet
			        if (fstream.available() > 0) {
			            // Anything before the next ':', such as line ends or stray text, is read
			            // and dropped.
			            thisbyte = fstream.read();
			        } else {
			            //stop if no more information in the file
			        	return total_len;
			        }
			    }
			    // Fields are pairs of hex digits: ":10010000…" gives length 0x10, offset 0x0100
			    // and type 0, so 16 bytes go to arr[256..271].
			    rec_len 		= readInt(fstream, 2); //first, find the length of the record
			    load_offset 	= readInt(fstream, 4); //then, read the offset in memory of the rec
			    rec_type 		= readInt(fstream, 2); //read the type byte

			    // A data record that reaches past the end of arr is skipped whole, its bytes read and
			    // dropped.
			    if ((rec_type == DATA_RECORD) && ((load_offset + rec_len) <= arr.length)) {
			        //if it is a data record, loop through the entire thing
			    	total_len += rec_len; //update total length
			        for (int x = 0; x < rec_len; x++) {
			        	//read the byte
			            thisbyte 			= readInt(fstream, 2);
			            //set address of the array to thisbyte
			            if (arr != null)
			            	arr[load_offset++] = (byte)thisbyte;
			        }
			    } else if (rec_type == DEVICE_INFO) {
			    	// Only the first deviceinfo.length bytes are kept; the rest of a longer info
			    	// record is read through.
			    	for (int x = 0; x < rec_len; x++) {
			        	//read the byte
			            thisbyte 			= readInt(fstream, 2);
			            //set address of the array to thisbyte
			            if ((deviceinfo != null) && (x < deviceinfo.length))
			            	deviceinfo[x] = (byte)thisbyte;
			        }
			    } else {
			    	//otherwise, just parse through the line
			        for (int x = 0; x < rec_len; x++) {
			            thisbyte = readInt(fstream, 2);
			        }
			    }
			    checksum = readInt(fstream, 2); //read the checksum

			    thisbyte = 0x00; //reset byte
			    current++;		 //increase line count
			}
		} catch (Exception e) {
			e.printStackTrace();
			// downloadFirmware catches this and returns false.
			throw new IllegalArgumentException(e);
		}
		return total_len;
	}
	
	/**
	 * Writes deviceinfo as one type-6 record at offset 0, then arr as type-0 records of up to 16
	 * bytes, then the end record ":00000001FF". Data records get 00 as their checksum field, which
	 * parse reads past without checking. For 20 bytes the data records are ":10000000" with 16
	 * bytes and "00", then ":04001000" with 4 bytes and "00".
	 */
	public boolean encode(FileOutputStream fstream, byte[] arr, byte[] deviceinfo) {
		try {
			int pos = 0;
			//device info record
			fstream.write(58);
		    writeInt(fstream, 2, deviceinfo.length);
		    writeInt(fstream, 4, 0);
		    writeInt(fstream, 2, 6);
		    for (int x = 0; x < deviceinfo.length; x++) {
		    	//write the byte
		        writeInt(fstream, 2, deviceinfo[x] & 0xFF);
		    }
			fstream.write(0);
			fstream.write(10);
			//data records
			while (pos < arr.length) {
				fstream.write(58);
		        writeInt(fstream, 2, Math.min(arr.length-pos,16));
		        writeInt(fstream, 4, pos);
		        writeInt(fstream, 2, 0);
			    for (int x = 0; x < 16 && pos < arr.length; x++) {
					writeInt(fstream, 2, (arr[pos++] & 0xFF));
				}
			    writeInt(fstream, 2, 0);
				fstream.write(10);
			}
			//end of file record
			fstream.write(58);
	        writeInt(fstream, 2, 0);
	        writeInt(fstream, 4, 0);
	        writeInt(fstream, 2, 1);
	        writeInt(fstream, 2, 255);
			fstream.write(10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	//function to convert ascii code to hex numbers
	private int lookup(int val) throws IOException {
	    // Maps '0' to '9' to 0 to 9, and 'A' to 'F' and 'a' to 'f' to 10 to 15; 'C' (67) gives 67
	    // - 65 + 10 = 12. No other characters are checked for.
	    if (val < 'A') {
	        return val-48;
	    } else if (val < 'a') {
	        return (val - 65) + 10;
	    }
	    return (val - 97) + 10;
	}

	//reads in a certain number of nibbles (4 bit) and returns the integer value of them
	private int readInt(InputStream fstream, int nibs) throws IOException {
	    // Reads nibs hex digits, most significant first, so "1A" gives 1 << 4 | 10 = 26. With
	    // fewer than nibs bytes available it throws IOException, which parse turns into
	    // IllegalArgumentException.
	    int result = 0;

	    if (fstream.available() >= nibs) {
	        for (int x = 1; x <= nibs; x++) {
	            result |= (lookup(fstream.read())<<(4*(nibs-x)));
	        }
	        return result;
	    }

	    throw new IOException();
	}
	
	private boolean writeInt(OutputStream fstream, int nibs, int value) throws IOException {
		// Zero-padded uppercase hex of width nibs; nibs 4 and value 256 give "0100".
		fstream.write(String.format("%0"+String.valueOf(nibs)+"X", value).getBytes());
		return true;
	}
}
