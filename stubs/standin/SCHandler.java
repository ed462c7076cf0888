package standin;

import static standin.StandInDevice.text;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Shift-Commander's own commands (type 0x09; this is not the hardware), written
 * from the client code (devices/SC). State is kept in memory: what is written is what a later read
 * returns. The LED command 0x74 goes to SCLedHandler.
 *
 * Console actions (what a person does at the hardware): "live BUS HEX..." attaches operators to a
 * bus (their signature bytes, e.g. "live 1 00 80 90"), which the next scan reports.
 */
public class SCHandler implements TypeHandler {
	/** Node slots (index 0-254). */
	public static final int SLOTS = 255;
	/** Outputs with a dimm value. */
	public static final int OUTPUTS = 200;

	/** The command handler table: {handlerNr, aspects, numOuts, type}; type 0 switch, 1 signal, 2 lamp, 3 other. */
	public static final int[][] HANDLERS = {
			{1, 2, 2, 0}, {3, 3, 3, 0},
			{10, 2, 2, 1}, {18, 3, 2, 1},
			{184, 2, 1, 2}, {213, 2, 1, 2},
			{220, 4, 3, 3}, {0xFE, 1, 4, 3}};
	/** Name and output colours of each handler, "Name|c1|c2...", in the order of HANDLERS. */
	public static final String[] HANDLER_NAMES = {"WeicheR|gn|rt", "DWW|gn|ge|rt", "Blocksignal|rt|gn", "Schutzsignal|rt|ws",
			"Positionslicht|ws", "Kerze|ge", "Ampel|rt|ge|gn", "LED|rt|gn|bl|ws"};

	/** Node slots: handler number (0 = free), first output, delay, name and state per node index. */
	public final int[] nodeHandler = new int[SLOTS];
	public final int[] nodeOut = new int[SLOTS];
	public final int[] nodeDelay = new int[SLOTS];
	public final String[] nodeName = new String[SLOTS];
	public final int[] nodeState = new int[SLOTS];

	public int globalDelay = 5;
	public int globalDimm = 32;
	public final int[] dimm = new int[OUTPUTS];
	/** Bits 01 bus 1 light, 02 bus 2 light, 04 bus 2 switch, 10 no-scan. */
	public int busConfig = 0x05;
	public int switchConfig = 0xFE;
	public int switchInit = 0;
	/** The last 0x79 init-switches mode received (0 = none yet). */
	public int initSwitches = 0;

	/** The operators attached to each bus (live) and the layout the device stored, as signature bytes. */
	public final byte[][] live = {hex("00 80 90"), hex("C0 81")};
	public final byte[][] stored = {hex("00 80 90"), hex("C0 81")};
	/** Operator names by "bus:index". */
	public final Map<String, String> operatorNames = new HashMap<>();

	/** Simulation time in 2 s units (0-43199, 24 h), advancing by speed per 2 s from timeSetAt; resumeSpeed is kept while paused. */
	public int time = 6 * 3600 / 2, speed = 1, resumeSpeed = 1;
	public long timeSetAt = System.currentTimeMillis();

	public SCLedHandler led = new SCLedHandler();

	public SCHandler() {
		Arrays.fill(nodeName, "");
		node(0, 1, 16, 0, "Weiche 1");
		node(1, 10, 0, 0, "Block 1");
		node(2, 184, 100, 0, "");
		operatorNames.put("1:0", "Bahnhof");
	}

	private void node(int idx, int handler, int out, int delay, String name) {
		nodeHandler[idx] = handler;
		nodeOut[idx] = out;
		nodeDelay[idx] = delay;
		nodeName[idx] = name;
	}

	/** The handler table row of that handler number, or null. */
	public static int[] handler(int nr) {
		for (int[] h : HANDLERS)
			if (h[0] == nr) return h;
		return null;
	}

	@Override
	public synchronized byte[] handle(StandInDevice device, InetSocketAddress from, int cmd, byte[] p) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		switch (cmd) {
		case 0x61:
			r.write(HANDLERS.length);
			for (int[] h : HANDLERS)
				for (int v : h) r.write(v);
			return r.toByteArray();
		case 0x62: {
			if (p.length < 1) return null;
			for (int i = 0; i < HANDLERS.length; i++)
				if (HANDLERS[i][0] == (p[0] & 0xFF)) return text(HANDLER_NAMES[i]);
			return new byte[] {0};
		}
		case 0x66: {
			// Records up to the last used slot, so the reply fits the client's 1024-byte buffer.
			int n = SLOTS;
			while (n > 0 && nodeHandler[n - 1] == 0) n--;
			r.write(globalDelay);
			r.write(n);
			for (int i = 0; i < n; i++) {
				r.write(nodeOut[i] >> 8);
				r.write(nodeOut[i]);
				r.write(nodeHandler[i]);
				r.write(nodeDelay[i]);
			}
			return r.toByteArray();
		}
		case 0x67: {
			if (p.length < 8 || p[0] != (byte) 0xAA || p[1] != 0x55 || (p[7] & 0xFF) >= SLOTS) return null;
			int idx = p[7] & 0xFF, handler = p[5] & 0xFF;
			if (handler != 0 && handler(handler) == null) return null;
			node(idx, handler, ((p[3] & 0xFF) << 8) | (p[4] & 0xFF), p[6] & 0xFF, nodeName[idx]);
			if (handler == 0) nodeState[idx] = 0;
			return new byte[0];
		}
		case 0x70: {
			if (p.length < 2 || (p[0] & 0xFF) >= SLOTS || p.length < 2 + p[1]) return null;
			nodeName[p[0] & 0xFF] = new String(p, 2, p[1], StandardCharsets.ISO_8859_1);
			return new byte[0];
		}
		case 0x71:
			if (p.length < 1 || p.length < 1 + p[0]) return null;
			r.write(p[0]);
			for (int i = 0; i < p[0]; i++) {
				int idx = p[1 + i] & 0xFF;
				r.writeBytes(text(idx < SLOTS ? nodeName[idx] : ""));
			}
			return r.toByteArray();
		case 0x6A:
			r.write(SLOTS);
			for (int s : nodeState) r.write(s);
			return r.toByteArray();
		case 0x6C:
			// [k, (idx, state) x k]
			if (p.length < 1 || p.length < 1 + 2 * p[0]) return null;
			for (int i = 0; i < p[0]; i++) {
				int idx = p[1 + 2 * i] & 0xFF;
				if (idx >= SLOTS) return null;
				nodeState[idx] = p[2 + 2 * i] & 0xFF;
			}
			return new byte[0];
		case 0x6E:
			r.write(globalDimm);
			r.write(OUTPUTS);
			for (int d : dimm) r.write(d);
			return r.toByteArray();
		case 0x6F: {
			if (p.length < 4 || p[0] != (byte) 0xAA || p[1] != 0x55 || p.length < 4 + 3 * (p[3] & 0xFF)) return null;
			globalDimm = p[2] & 0xFF;
			for (int i = 0; i < (p[3] & 0xFF); i++) {
				int out = ((p[4 + 3 * i] & 0xFF) << 8) | (p[5 + 3 * i] & 0xFF);
				if (out < OUTPUTS) dimm[out] = p[6 + 3 * i] & 0xFF;
			}
			return new byte[0];
		}
		case 0x64:
			return new byte[] {(byte) busConfig, (byte) switchConfig, (byte) switchInit};
		case 0x65:
			if (p.length < 6 || p[0] != (byte) 0xAA || p[1] != 0x55) return null;
			busConfig = p[2] & 0xFF;
			switchConfig = p[3] & 0xFF;
			globalDelay = p[4] & 0xFF;
			switchInit = p[5] & 0xFF;
			return new byte[0];
		case 0x78:
			return new byte[] {(byte) (time() >> 8), (byte) time(), (byte) speed, (byte) resumeSpeed};
		case 0x77:
			if (p.length < 2) return null;
			setTime((((p[0] & 0xFF) << 8) | (p[1] & 0xFF)) % 43200, speed);
			return new byte[0];
		case 0x76:
			if (p.length < 1) return null;
			setTime(time(), p[0] & 0xFF);
			if (speed != 0) resumeSpeed = speed;
			return new byte[0];
		case 0x79:
			if (p.length < 1) return null;
			initSwitches = p[0] & 0xFF;
			return new byte[0];
		case 0x63: {
			if (p.length < 2 || p[0] < 1 || p[0] > 2) return null;
			int bus = p[0] - 1, n = busLength(bus);
			r.write(n);
			r.writeBytes(Arrays.copyOf(live[bus], n));
			r.writeBytes(Arrays.copyOf(stored[bus], n));
			return r.toByteArray();
		}
		case 0x69: {
			if (p.length < 4 || p[0] != (byte) 0xAA || p[1] != 0x55 || p[2] < 1 || p[2] > 2 || p.length < 4 + (p[3] & 0xFF)) return null;
			stored[p[2] - 1] = trim(Arrays.copyOfRange(p, 4, 4 + (p[3] & 0xFF)));
			return new byte[0];
		}
		case 0x73: {
			if (p.length < 2) return null;
			return text(operatorNames.getOrDefault(p[0] + ":" + p[1], ""));
		}
		case 0x72:
			if (p.length < 3 || p.length < 3 + p[2]) return null;
			operatorNames.put(p[0] + ":" + p[1], new String(p, 3, p[2], StandardCharsets.ISO_8859_1));
			return new byte[0];
		case 0x60: {
			if (p.length < 3) return null;
			int first = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF), n = p[2] & 0xFF;
			r.write(n >> 8);
			r.write(n);
			for (int i = 0; i < n; i++) r.write(level(first + i));
			return r.toByteArray();
		}
		case 0x74:
			return led.handle(this, device, from, p);
		default:
			return null;
		}
	}

	/** The level of one output: on (0) where a node's state lights it, else off (255). */
	public int level(int out) {
		for (int i = 0; i < SLOTS; i++) {
			int[] h = handler(nodeHandler[i]);
			if (h == null || out < nodeOut[i] || out >= nodeOut[i] + h[2]) continue;
			int pos = out - nodeOut[i];
			boolean on = h[2] == 1 ? nodeState[i] != 0 : pos == nodeState[i] % h[2];
			return on ? 0 : 255;
		}
		return 255;
	}

	/** Signature bytes of a bus: 12 for a light bus, 48 for the switch bus (bus 2 with bit 04). */
	public int busLength(int bus) {
		return bus == 1 && (busConfig & 0x04) != 0 ? 48 : 12;
	}

	public int time() {
		return (int) ((time + speed * (System.currentTimeMillis() - timeSetAt) / 2000) % 43200);
	}

	private void setTime(int t, int s) {
		time = t;
		speed = s;
		timeSetAt = System.currentTimeMillis();
	}

	@Override
	public synchronized void console(StandInDevice device, String[] words) {
		if (words[0].equals("live") && words.length > 1) {
			int bus = Integer.parseInt(words[1]) - 1;
			live[bus] = hex(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
		} else {
			System.out.println("actions: live BUS HEX...");
		}
	}

	/** Drops the zero padding after the last operator. */
	private static byte[] trim(byte[] sig) {
		int n = sig.length;
		while (n > 0 && sig[n - 1] == 0) n--;
		return Arrays.copyOf(sig, n);
	}

	public static byte[] hex(String s) {
		String[] w = s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
		byte[] b = new byte[w.length];
		for (int i = 0; i < w.length; i++) b[i] = (byte) Integer.parseInt(w[i], 16);
		return b;
	}
}
