package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Stand-in for one networked device (this is not the hardware): it answers the client's UDP
 * protocol from its own address, with the commands every device shares (version, network
 * config, firmware download) and its type's own commands through a TypeHandler. All state lives
 * in memory: what is written is what a later read returns.
 */
public class StandInDevice {
	public static final int BASE_PORT = 11090;

	final int type;
	final String label;
	String name;
	InetAddress address;
	byte[] netmask = {(byte) 255, (byte) 255, (byte) 255, 0};
	byte[] gateway;
	byte[] mac;
	int port = BASE_PORT;
	boolean configured;
	int major = 1, minor = 4, patch = 0;
	byte[] firmware = new byte[0xE000];
	boolean firmwareWritten;

	private final TypeHandler handler;
	private DatagramSocket baseSocket, portSocket;
	private volatile InetSocketAddress lastClient;

	/**
	 * @param type 0x03, 0x09 or 0x0A
	 * @param address its address, or for an unconfigured device the address it listens on for
	 * broadcasts only, until a 0xF8 gives it one
	 * @param name the device name
	 * @param configured false for a device that answers only a broadcast 0xF8
	 */
	public StandInDevice(int type, InetAddress address, String name, boolean configured) {
		this.type = type;
		this.label = name;
		this.name = name;
		this.address = address;
		this.configured = configured;
		byte[] a = address.getAddress();
		gateway = new byte[] {a[0], a[1], a[2], 1};
		mac = new byte[] {2, 0x4C, 0x44, (byte) type, a[2], a[3]};
		Arrays.fill(firmware, (byte) 0xFF);
		switch (type) {
		case 0x03: handler = new UConHandler(); break;
		case 0x09: handler = new SCHandler(); break;
		case 0x0A: handler = new S88Handler(); break;
		default: throw new IllegalArgumentException("unknown type " + type);
		}
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public TypeHandler getHandler() {
		return handler;
	}

	/** The label it was started with, which the console uses to address it. */
	public String getLabel() {
		return label;
	}

	/** The firmware image once a download ended with a matching CRC, else null. */
	public synchronized byte[] getFirmware() {
		return firmwareWritten ? firmware.clone() : null;
	}

	/** The sender of the last request: where events go. */
	public InetSocketAddress getLastClient() {
		return lastClient;
	}

	public synchronized void start() throws SocketException {
		if (!configured) return;
		baseSocket = open(BASE_PORT);
		if (port != BASE_PORT) portSocket = open(port);
	}

	public synchronized void stop() {
		if (baseSocket != null) baseSocket.close();
		if (portSocket != null) portSocket.close();
		baseSocket = portSocket = null;
	}

	private DatagramSocket open(int p) throws SocketException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, p));
		Thread t = new Thread(() -> serve(socket), "standin " + label + ":" + p);
		t.setDaemon(true);
		t.start();
		return socket;
	}

	private void serve(DatagramSocket socket) {
		byte[] buf = new byte[1500];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
			byte[] reply = request(from, data);
			if (reply != null) send(socket, from, reply);
			// A 0xF8 takes effect once its ack is out.
			InetAddress newAddress = takePendingAddress();
			if (newAddress != null) rebind(newAddress, pendingPort);
		}
	}

	/** Frames the answer to one request: 21 ack or 3F nack, with the request's cmd and cnt. */
	byte[] request(InetSocketAddress from, byte[] data) {
		if (data.length < 3 || data[0] != 0x20) return null;
		int cmd = data[1] & 0xFF;
		byte[] payload = Arrays.copyOfRange(data, 3, data.length);
		byte[] answer;
		synchronized (this) {
			lastClient = from;
			answer = common(cmd, payload);
			if (answer == NOT_COMMON) answer = handler.handle(this, from, cmd, payload);
		}
		byte[] reply = new byte[3 + (answer == null ? 0 : answer.length)];
		reply[0] = (byte) (answer == null ? 0x3F : 0x21);
		reply[1] = data[1];
		reply[2] = data[2];
		if (answer != null) System.arraycopy(answer, 0, reply, 3, answer.length);
		return reply;
	}

	private static final byte[] NOT_COMMON = new byte[0];

	private byte[] common(int cmd, byte[] p) {
		switch (cmd) {
		case 0x0F:
			return new byte[] {(byte) type, (byte) major, (byte) minor, (byte) patch};
		case 0xF9:
			return netConfig();
		case 0xF8:
			return setNetConfig(p) ? new byte[0] : null;
		case 0xFA:
			if (p.length < 260 || p[0] != 0x55 || p[1] != (byte) 0xAA) return null;
			int offset = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
			if (offset + 256 > firmware.length) return null;
			if (offset == 0) firmwareWritten = false;
			System.arraycopy(p, 4, firmware, offset, 256);
			return new byte[0];
		case 0xFB:
			if (p.length < 4 || p[0] != 0x55 || p[1] != (byte) 0xAA) return null;
			int crc = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
			if (crc != crc16(firmware)) return null;
			firmwareWritten = true;
			return new byte[0];
		default:
			return NOT_COMMON;
		}
	}

	private byte[] netConfig() {
		byte[] n = name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte[] r = new byte[22 + n.length];
		System.arraycopy(address.getAddress(), 0, r, 0, 4);
		System.arraycopy(netmask, 0, r, 4, 4);
		System.arraycopy(gateway, 0, r, 8, 4);
		System.arraycopy(mac, 0, r, 12, 6);
		r[18] = (byte) (port >> 8);
		r[19] = (byte) port;
		r[21] = (byte) n.length;
		System.arraycopy(n, 0, r, 22, n.length);
		return r;
	}

	/** Takes the config; the new address and port are used once the ack is out. */
	private boolean setNetConfig(byte[] p) {
		if (p.length < 24 || p[0] != 0x55 || p[1] != (byte) 0xAA) return false;
		int len = p[23] & 0xFF;
		if (p.length < 24 + len) return false;
		try {
			pendingAddress = InetAddress.getByAddress(Arrays.copyOfRange(p, 2, 6));
		} catch (IOException e) {
			return false;
		}
		netmask = Arrays.copyOfRange(p, 6, 10);
		gateway = Arrays.copyOfRange(p, 10, 14);
		mac = Arrays.copyOfRange(p, 14, 20);
		pendingPort = ((p[20] & 0xFF) << 8) | (p[21] & 0xFF);
		name = new String(p, 24, len, java.nio.charset.StandardCharsets.ISO_8859_1);
		return true;
	}

	private InetAddress pendingAddress;
	private int pendingPort;

	private void send(DatagramSocket socket, InetSocketAddress to, byte[] reply) {
		try {
			socket.send(new DatagramPacket(reply, reply.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized InetAddress takePendingAddress() {
		InetAddress newAddress = pendingAddress;
		pendingAddress = null;
		return newAddress;
	}

	private synchronized void rebind(InetAddress newAddress, int newPort) {
		stop();
		address = newAddress;
		port = newPort;
		configured = true;
		try {
			start();
		} catch (SocketException e) {
			System.err.println(label + ": can't listen on " + newAddress.getHostAddress() + ": " + e.getMessage());
		}
	}

	/**
	 * A broadcast that reached the stand-in's shared socket: the scan's 0x0F is answered by every
	 * configured device with "21 0F tag type major minor patch"; a 0xF8 is taken by an
	 * unconfigured device, which answers from the address it gets.
	 */
	void broadcast(DatagramSocket shared, InetSocketAddress from, byte[] data) {
		if (data.length < 3 || data[0] != 0x20) return;
		int cmd = data[1] & 0xFF;
		if (cmd == 0x0F && configured && baseSocket != null) {
			byte[] reply = {0x21, 0x0F, data[2], (byte) type, (byte) major, (byte) minor, (byte) patch};
			send(baseSocket, from, reply);
		} else if (cmd == 0xF8 && !configured) {
			byte[] reply = request(from, data);
			InetAddress newAddress = takePendingAddress();
			if (newAddress == null) return;
			rebind(newAddress, pendingPort);
			if (baseSocket != null) send(baseSocket, from, reply);
		}
	}

	/** Sends an event "22 cmd 00 payload" from this device to the given address. */
	public void sendEvent(InetSocketAddress to, int cmd, byte[] payload) {
		DatagramSocket socket = baseSocket;
		if (to == null || socket == null) return;
		byte[] data = new byte[3 + payload.length];
		data[0] = 0x22;
		data[1] = (byte) cmd;
		System.arraycopy(payload, 0, data, 3, payload.length);
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends an event to the sender of the last request. */
	public void sendEvent(int cmd, byte[] payload) {
		sendEvent(lastClient, cmd, payload);
	}

	/** CRC-16, polynomial 0x1021, initial value 0, as the client computes it over the image. */
	public static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	/** The values as bytes, each cut to its low 8 bits. */
	public static byte[] bytes(int... values) {
		byte[] r = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			r[i] = (byte) values[i];
		return r;
	}

	/** A text as the protocol carries it: its length, then its characters. */
	public static byte[] text(String s) {
		byte[] t = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte[] r = new byte[1 + t.length];
		r[0] = (byte) t.length;
		System.arraycopy(t, 0, r, 1, t.length);
		return r;
	}
}
