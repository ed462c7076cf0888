package standin;

import static standin.StandInDevice.bytes;
import static standin.StandInDevice.text;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the S88-Commander's own commands (type 0x0A; this is not the hardware): the bus
 * config, the modules on the bus with their inputs, names, levels, currents and locos, all held
 * in memory, and the events of the 0x01 subscription.
 *
 * Console actions, MODULE being the module's position on the bus counted from 0:
 * occupy MODULE INPUT, free MODULE INPUT (INPUT from 1); prog MODULE (programming mode);
 * power MODULE on|off (track power at the module); loco MODULE CHANNEL DCC [R] (a loco reported
 * on the channel, counted from 0; R for reverse); current MODULE CHANNEL VALUE.
 */
public class S88Handler implements TypeHandler {

	/** A module on the bus; kind 0 is a generic module, else 0x31 GBM8, 0x32 RM16, 0x33 Infra8. */
	static class Module {
		final int kind, slots;
		int addr;
		String name = "";
		String[] channelNames;
		int inputs;
		boolean prog, power, railcom;
		int[] detect = new int[8], shortcut = new int[8], railcomLevel = new int[8], current = new int[8];
		List<int[]> locos = new ArrayList<>();

		Module(int kind, int slots, int addr) {
			this.kind = kind;
			this.slots = slots;
			this.addr = addr;
			channelNames = new String[kind == 0x31 || kind == 0x33 ? 8 : 16];
			Arrays.fill(channelNames, "");
			Arrays.fill(detect, kind == 0x31 ? 80 : 40);
			Arrays.fill(shortcut, 140);
			Arrays.fill(railcomLevel, 50);
			railcom = kind == 0x31 || kind == 0x33;
		}

		/** The address byte of the bus scan: a generic module is named by its position, bit 7 set. */
		int addrByte() {
			return kind == 0 ? 0x80 | addr : addr;
		}
	}

	/** The config; 0x37's last three bytes are taken as the flags split, compat and useAddr. */
	int bus1Cnt = 6, bus2Cnt = 0, speed = 1, on1 = 10, on2 = 10, off1 = 100, off2 = 100;
	public int split = 0, compat = 0, useAddr = 1;
	/** On the bus: generic 16 and 8, GBM8 10, RM16 11, Infra8 12, generic 8, unprogrammed GBM8. */
	final List<Module> modules = new ArrayList<>(List.of(new Module(0, 2, 0), new Module(0, 1, 1),
			new Module(0x31, 2, 10), new Module(0x32, 2, 11), new Module(0x33, 2, 12), new Module(0, 1, 5),
			new Module(0x31, 2, 255)));
	public InetSocketAddress subscriber;

	/** The modules the configured bus counts cover; a longer bus gets generic 16-input modules. */
	List<Module> bus() {
		int n = (bus1Cnt + bus2Cnt) * 2, used = 0;
		List<Module> bus = new ArrayList<>();
		for (int i = 0; used < n; i++) {
			if (i == modules.size()) modules.add(new Module(0, 2, i));
			Module m = modules.get(i);
			if (used + m.slots > n) break;
			bus.add(m);
			used += m.slots;
		}
		return bus;
	}

	Module module(int addr) {
		return bus().stream().filter(m -> m.addr == addr).findFirst().orElse(null);
	}

	@Override
	public byte[] handle(StandInDevice device, InetSocketAddress from, int cmd, byte[] p) {
		Module m = p.length > 0 ? module(p[0] & 0xFF) : null;
		switch (cmd) {
		case 0x01:
			subscriber = p.length > 0 && p[0] == 1 ? from : null;
			return new byte[0];
		case 0x35:
			return bytes(bus1Cnt, bus2Cnt, speed, 0, on1, on2, off1, off2, split, compat, useAddr);
		case 0x37:
			if (p.length < 10) return null;
			bus1Cnt = p[0] & 0xFF; bus2Cnt = p[1] & 0xFF;
			on1 = p[2] & 0xFF; on2 = p[3] & 0xFF; off1 = p[4] & 0xFF; off2 = p[5] & 0xFF;
			speed = p[6] & 0xFF; split = p[7]; compat = p[8]; useAddr = p[9];
			return new byte[0];
		case 0x30: {
			List<Module> bus = bus();
			byte[] r = new byte[1 + 3 * bus.size()];
			r[0] = (byte) bus.size();
			for (int i = 0; i < bus.size(); i++) {
				r[1 + 3 * i] = (byte) bus.get(i).addrByte();
				r[2 + 3 * i] = (byte) (bus.get(i).inputs >> 8);
				r[3 + 3 * i] = (byte) bus.get(i).inputs;
			}
			return r;
		}
		case 0xA0: {
			int n = (bus1Cnt + bus2Cnt) * 2, s = 0;
			byte[] r = new byte[1 + 2 * n];
			r[0] = (byte) n;
			for (Module b : bus()) {
				for (int k = 0; k < b.slots; k++)
					r[1 + n + s + k] = (byte) b.addrByte();
				if (b.kind != 0) {
					r[1 + s] = (byte) b.addr;
					r[2 + s] = (byte) b.kind;
				}
				s += b.slots;
			}
			return r;
		}
		case 0xA1:
			m = bus().stream().filter(b -> b.prog).findFirst().orElse(null);
			if (m == null || p.length < 1) return null;
			m.addr = p[0] & 0xFF;
			m.prog = false;
			return new byte[0];
		case 0xA2:
			if (m == null || p.length < 2 + (p[1] & 0xFF)) return null;
			m.name = new String(p, 2, p[1] & 0xFF, StandardCharsets.ISO_8859_1);
			return new byte[0];
		case 0xA3:
			return m == null ? null : text(m.name);
		case 0xA4:
			if (m == null || p.length < 3 + (p[2] & 0xFF) || (p[1] & 0xFF) >= m.channelNames.length) return null;
			m.channelNames[p[1]] = new String(p, 3, p[2] & 0xFF, StandardCharsets.ISO_8859_1);
			return new byte[0];
		case 0xA5: {
			if (m == null) return null;
			if (Arrays.stream(m.channelNames).allMatch(String::isEmpty)) return new byte[0];
			byte[] r = new byte[0];
			for (String name : m.channelNames) {
				byte[] t = text(name);
				r = Arrays.copyOf(r, r.length + t.length);
				System.arraycopy(t, 0, r, r.length - t.length, t.length);
			}
			return r;
		}
		case 0xA7: {
			if (m == null) return null;
			byte[] r = new byte[1 + 3 * m.locos.size()];
			r[0] = (byte) m.locos.size();
			for (int i = 0; i < m.locos.size(); i++) {
				int[] l = m.locos.get(i);
				r[1 + 3 * i] = (byte) l[0];
				r[2 + 3 * i] = (byte) (l[1] >> 8 | l[2] << 7);
				r[3 + 3 * i] = (byte) l[1];
			}
			return r;
		}
		case 0xA8: {
			if (m == null) return null;
			byte[] r = new byte[25];
			r[0] = 24;
			for (int i = 0; i < 8; i++) {
				r[1 + i] = (byte) m.detect[i];
				r[9 + i] = (byte) m.shortcut[i];
				r[17 + i] = (byte) m.railcomLevel[i];
			}
			return r;
		}
		case 0xA9:
			if (m == null || p.length < 6 || p[1] != 4 || p[2] < 0 || p[2] >= 8) return null;
			m.detect[p[2]] = p[3] & 0xFF;
			m.shortcut[p[2]] = p[4] & 0xFF;
			m.railcomLevel[p[2]] = p[5] & 0xFF;
			return new byte[0];
		case 0xAA: {
			if (m == null) return null;
			byte[] r = new byte[9];
			r[0] = 8;
			for (int i = 0; i < 8; i++)
				r[1 + i] = (byte) m.current[i];
			return r;
		}
		default:
			return null;
		}
	}

	@Override
	public void console(StandInDevice device, String[] w) {
		try {
			synchronized (device) {
				act(device, w);
			}
		} catch (RuntimeException e) {
			System.out.println("usage: occupy|free MODULE INPUT, prog MODULE, power MODULE on|off, loco MODULE CHANNEL DCC [R], current MODULE CHANNEL VALUE");
		}
	}

	private void act(StandInDevice device, String[] w) {
		int pos = Integer.parseInt(w[1]);
		Module m = bus().get(pos);
		switch (w[0]) {
		case "occupy":
		case "free": {
			int input = Integer.parseInt(w[2]);
			boolean on = w[0].equals("occupy");
			m.inputs = on ? m.inputs | 1 << (input - 1) : m.inputs & ~(1 << (input - 1));
			event(device, 0x31, m.addrByte(), input, on ? 1 : 0);
			break;
		}
		case "prog":
			m.prog = true;
			status(device, pos, m);
			break;
		case "power":
			m.power = w[2].equals("on");
			status(device, pos, m);
			break;
		case "loco": {
			int ch = Integer.parseInt(w[2]), dcc = Integer.parseInt(w[3]), dir = w.length > 4 && w[4].equals("R") ? 1 : 0;
			m.locos.add(new int[] {ch, dcc, dir});
			event(device, 0x3C, m.addr, ch, dcc >> 8 | dir << 7, dcc & 0xFF, 1);
			break;
		}
		case "current": {
			int ch = Integer.parseInt(w[2]);
			m.current[ch] = Integer.parseInt(w[3]);
			event(device, 0x3A, m.addr, 0x20 | ch, m.current[ch]);
			break;
		}
		default:
			throw new IllegalArgumentException(w[0]);
		}
	}

	/** The 0x3A status of a module, named by its position on the bus. */
	private void status(StandInDevice device, int pos, Module m) {
		event(device, 0x3A, 0x80 | pos, 0x10, (m.prog ? 0x01 : 0) | (m.power ? 0x10 : 0) | (m.railcom ? 0x20 : 0));
	}

	/** An event with one entry, to the subscriber of 0x01. */
	private void event(StandInDevice device, int cmd, int... entry) {
		byte[] p = new byte[1 + entry.length];
		p[0] = 1;
		for (int i = 0; i < entry.length; i++)
			p[1 + i] = (byte) entry[i];
		device.sendEvent(subscriber, cmd, p);
	}
}
