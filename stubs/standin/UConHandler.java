package standin;

import static standin.StandInDevice.bytes;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LoDi-Rektor's own commands (type 0x03; this is not the hardware): the bus
 * config, the µCon bus with its modules (boosters, railspeed, CDE, trainspeed) and the DCC
 * commands, all kept as state in memory, as the client code reads and writes them.
 *
 * Console actions (what a person does at the hardware):
 * <pre>
 * add ADDR KIND            plugs a module of that kind (1..6) in at that address
 * prog ADDR                presses the module's programming button (programming mode on)
 * short ADDR a|b           shorts a booster channel
 * measure ADDR SPEED [LEN] a train passes a trainspeed module (raw speed value, length in mm)
 * dcc                      prints the DCC state as the program sent it
 * </pre>
 */
public class UConHandler implements TypeHandler {
	/** Slots on the bus; the slot index is the module address. */
	public static final int SLOTS = 64;

	/** One module on the bus. */
	public static class Module {
		public int kind;
		public boolean prog, bootloader;
		public int major = 1, minor = 0;
		public int statusA = 1, statusB = 1;
		public int voltage = 146, currentA = 20, currentB = 10, temperature = 107;
		public int ticks = 30, offTime = 5, startMode = 1, railcom = 0;
		public int scale = 870, language = 0, lenActive = 0, tolActive = 0, measuring = 0;
		public byte[] firmware = new byte[0x3800];
		public boolean firmwareWritten;

		Module(int kind) {
			this.kind = kind;
			Arrays.fill(firmware, (byte) 0xFF);
		}
	}

	public int errBehaviour = 0, shortcutShutdown = 1, cdeRaw = 0x03;
	public final Module[] modules = new Module[SLOTS];
	public final String[] names = new String[SLOTS];
	public boolean dccOn;
	/** DCC state as sent: loco address to [flags, speed], loco functions, switches, CV writes. */
	public final Map<Integer, int[]> locos = new LinkedHashMap<>();
	public final Map<Integer, boolean[]> functions = new LinkedHashMap<>();
	public final Map<Integer, Integer> switches = new LinkedHashMap<>();
	public final List<int[]> cvWrites = new ArrayList<>();

	public UConHandler() {
		Arrays.fill(names, "");
		// a bus with one module of each kind
		for (int kind = 1; kind <= 6; kind++)
			modules[kind] = new Module(kind);
	}

	private static boolean booster(Module m) {
		return m != null && (m.kind == 1 || m.kind == 3 || m.kind == 6);
	}

	private Module module(byte[] p, int i) {
		return p.length > i && (p[i] & 0xFF) < SLOTS ? modules[p[i] & 0xFF] : null;
	}

	private static boolean key(byte[] p, int a, int b) {
		return p.length > 1 && (p[0] & 0xFF) == a && (p[1] & 0xFF) == b;
	}

	@Override
	public synchronized byte[] handle(StandInDevice device, InetSocketAddress from, int cmd, byte[] p) {
		Module m;
		switch (cmd) {
		case 0x99:
			if (p.length == 0)
				return new byte[] {(byte) errBehaviour, (byte) shortcutShutdown, (byte) cdeRaw};
			if (p.length < 3) return null;
			errBehaviour = p[0];
			shortcutShutdown = p[1];
			cdeRaw = p[2] & 0xFF;
			return new byte[0];
		case 0x90:
			if (p.length < 3) return null;
			for (int a = 0; a < SLOTS; a++)
				if (booster(modules[a]) && ((p[0] & 0xFF) == 0xFF || (p[0] & 0xFF) == a)) {
					// only on and off are switched; a short stays until the channel is switched off
					if (p[1] == 0 || p[1] == 1) modules[a].statusA = p[1];
					if (p[2] == 0 || p[2] == 1) modules[a].statusB = p[2];
				}
			return new byte[0];
		case 0x91:
			return list(3, x -> booster(x) || x.kind == 4, (a, x) -> new int[] {a, x.statusA, x.kind == 4 ? 0 : x.statusB});
		case 0x92:
			if (p.length < 1) return null;
			if ((p[0] & 0xFF) == 0xFF)
				return list(5, UConHandler::booster, UConHandler::measurement);
			m = module(p, 0);
			if (!booster(m)) return null;
			Module one = m;
			return list(5, x -> x == one, UConHandler::measurement);
		case 0xA0:
			byte[] r = new byte[SLOTS + 1];
			r[0] = (byte) SLOTS;
			for (int a = 0; a < SLOTS; a++)
				if (modules[a] != null)
					r[a + 1] = (byte) (modules[a].kind | (modules[a].prog ? 0x80 : 0) | (modules[a].bootloader ? 0x40 : 0));
			return r;
		case 0x95:
			if (p.length < 3 || !key(p, 0xAA, 0x55)) return null;
			int to = p[2] & 0xFF;
			if (to < 1 || to >= SLOTS || modules[to] != null) return null;
			for (int a = 0; a < SLOTS; a++)
				if (modules[a] != null && modules[a].prog) {
					modules[to] = modules[a];
					modules[a] = null;
					modules[to].prog = false;
					return new byte[0];
				}
			return null;
		case 0xA2:
			if (p.length < 2 || (p[0] & 0xFF) >= SLOTS || p.length < 2 + (p[1] & 0xFF)) return null;
			names[p[0] & 0xFF] = new String(p, 2, p[1] & 0xFF, java.nio.charset.StandardCharsets.ISO_8859_1);
			return new byte[0];
		case 0xA3:
			if (p.length < 1 || (p[0] & 0xFF) >= SLOTS) return null;
			byte[] n = names[p[0] & 0xFF].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			byte[] nr = new byte[n.length + 1];
			nr[0] = (byte) n.length;
			System.arraycopy(n, 0, nr, 1, n.length);
			return nr;
		case 0x8F:
			if ((m = module(p, 0)) == null) return null;
			return m.bootloader ? bytes(p[0] & 0xFF, 0x7F, 0x10) : bytes(p[0] & 0xFF, m.major, m.minor);
		case 0x93:
			if (!booster(m = module(p, 0))) return null;
			return bytes(p[0] & 0xFF, m.ticks, m.offTime, m.startMode, m.railcom);
		case 0x94:
			if (p.length < 7 || !key(p, 0x55, 0xAA) || !booster(m = module(p, 2))) return null;
			m.ticks = p[3] & 0xFF;
			m.offTime = p[4] & 0xFF;
			m.startMode = p[5];
			m.railcom = p[6];
			return new byte[0];
		case 0x9E:
			if ((m = module(p, 0)) == null || (m.kind != 2 && m.kind != 5)) return null;
			return bytes(p[0] & 0xFF, m.scale >> 8, m.scale & 0xFF, m.language, m.lenActive, m.tolActive);
		case 0x9B:
			if (p.length < 6 || (m = module(p, 0)) == null || (m.kind != 2 && m.kind != 5)) return null;
			m.scale = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
			m.language = p[3] & 0xFF;
			m.lenActive = p[4];
			m.tolActive = p[5];
			return new byte[0];
		case 0x9C:
			if (p.length < 2) return null;
			for (int a = 0; a < SLOTS; a++)
				if (modules[a] != null && modules[a].kind == 5 && ((p[0] & 0xFF) == 0xFF || (p[0] & 0xFF) == a))
					modules[a].measuring = p[1];
			return new byte[0];
		case 0xFC:
			if (p.length < 134 || !key(p, 0x55, 0xAA) || (m = module(p, 2)) == null || (p[3] & 0xFF) != 0x80) return null;
			int offset = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
			if (offset + 128 > m.firmware.length) return null;
			System.arraycopy(p, 6, m.firmware, offset, 128);
			return new byte[0];
		case 0xFD:
			if (p.length < 5 || !key(p, 0x55, 0xAA) || (m = module(p, 2)) == null) return null;
			if ((((p[3] & 0xFF) << 8) | (p[4] & 0xFF)) != StandInDevice.crc16(m.firmware)) return null;
			m.firmwareWritten = true;
			return new byte[0];
		case 0xCE:
			dccOn = true;
			return new byte[0];
		case 0xCF:
			dccOn = false;
			return new byte[0];
		case 0xC1:
			if (p.length < 5) return null;
			locos.put(address(p), new int[] {p[3] & 0xFF, p[4] & 0xFF});
			return new byte[0];
		case 0xC2:
			if (p.length < 5 || (p[3] & 0xFF) > 28) return null;
			functions.computeIfAbsent(address(p), k -> new boolean[29])[p[3]] = p[4] != 0;
			return new byte[0];
		case 0xC4:
			if (p.length < 4) return null;
			switches.put(address(p), p[3] & 0xFF);
			return new byte[0];
		case 0xC5:
		case 0xC6:
			if (p.length < 6) return null;
			cvWrites.add(new int[] {cmd, address(p), ((p[3] & 0x30) << 4) | (p[4] & 0xFF), p[5] & 0xFF});
			return new byte[0];
		default:
			return null;
		}
	}

	private static int address(byte[] p) {
		return (p[1] & 0xFF) | ((p[2] & 0xFF) << 8);
	}

	private static int[] measurement(int a, Module m) {
		return new int[] {a, m.voltage, m.currentA, m.currentB, m.temperature};
	}

	/** [n, n×entry] over the modules that match. */
	private byte[] list(int size, java.util.function.Predicate<Module> which, java.util.function.BiFunction<Integer, Module, int[]> entry) {
		List<int[]> entries = new ArrayList<>();
		for (int a = 0; a < SLOTS; a++)
			if (modules[a] != null && which.test(modules[a]))
				entries.add(entry.apply(a, modules[a]));
		byte[] r = new byte[1 + size * entries.size()];
		r[0] = (byte) entries.size();
		for (int i = 0; i < entries.size(); i++)
			for (int j = 0; j < size; j++)
				r[1 + size * i + j] = (byte) entries.get(i)[j];
		return r;
	}

	@Override
	public void console(StandInDevice device, String[] w) {
		if (w[0].equals("dcc")) {
			synchronized (this) {
				System.out.println("DCC " + (dccOn ? "on" : "off"));
				locos.forEach((a, v) -> System.out.printf("loco %d: flags %02X speed %d%n", a, v[0], v[1]));
				functions.forEach((a, f) -> System.out.printf("loco %d: functions %s%n", a, Arrays.toString(f)));
				switches.forEach((a, v) -> System.out.printf("switch %d: %02X%n", a, v));
				cvWrites.forEach(c -> System.out.printf("CV write %02X to %d: CV %d = %d%n", c[0], c[1], c[2], c[3]));
			}
			return;
		}
		try {
			int a = Integer.parseInt(w[1]);
			synchronized (this) {
				switch (w[0]) {
				case "add":
					modules[a] = new Module(Integer.parseInt(w[2]));
					return;
				case "prog":
					modules[a].prog = true;
					return;
				case "short":
					if (w[2].equals("a")) modules[a].statusA = 2; else modules[a].statusB = 2;
					return;
				case "measure":
					break;
				default:
					System.out.println("actions: add ADDR KIND, prog ADDR, short ADDR a|b, measure ADDR SPEED [LEN], dcc");
					return;
				}
			}
			// the train reaches the left sensor, then both: speed (and length) are measured
			int speed = Integer.parseInt(w[2]);
			device.sendEvent(0x9D, bytes(a, 0, 0, 0, 1, 0, 0, 1));
			device.sendEvent(0x9D, bytes(a, 1, speed >> 8, speed & 0xFF, 0, 1, 1, 1));
			if (w.length > 3) {
				int len = Integer.parseInt(w[3]);
				device.sendEvent(0x9D, bytes(a, 2, len >> 8, len & 0xFF, 0, 1, 1, 1));
			}
		} catch (RuntimeException e) {
			System.out.println("actions: add ADDR KIND, prog ADDR, short ADDR a|b, measure ADDR SPEED [LEN], dcc");
		}
	}
}
