package standin;

import static standin.StandInDevice.bytes;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LED commands of the Shift-Commander (this is not the hardware): the
 * sub-commands of 0x74 "[nodeIdx, sub, ...]" that SCLEDOperator sends, with the state of each LED
 * node kept in memory. What is written is what a later read returns. Layouts are the client's:
 * FF version; F3/88 start value; F2/87 effects; F1/84 curve header; F0/83 curve point; 81 live
 * RGBW. Colours are 10 bits; their high two bits share one byte (red 7-6, green 5-4, blue 3-2,
 * white 1-0).
 */
public class SCLedHandler {

	/** One stored curve point: time and red, green, blue, white. */
	public static class Point {
		public int time, red, green, blue, white;

		Point(int time, int red, int green, int blue, int white) {
			this.time = time;
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.white = white;
		}
	}

	/** One curve: the header (point count, name) and 16 point slots. */
	public static class Curve {
		public int count;
		public String name;
		public final Point[] points = new Point[16];

		Curve(String name, Point... initial) {
			this.name = name;
			count = initial.length;
			for (int i = 0; i < points.length; i++)
				points[i] = i < initial.length ? initial[i] : new Point(0, 0, 0, 0, 0);
		}
	}

	/** The state of one LED node. */
	public static class Led {
		public int major = 1, minor = 4, patch = 2;
		public Point start = new Point(0, 0, 0, 0, 300);
		public int lightningDuration = 150, lightningIntensity = 80, lightningProbability = 10;
		public int cloudDuration = 3000, cloudIntensity = 50, fireDuration = 500, fireIntensity = 60;
		public final Curve[] curves = {
				new Curve("Day", new Point(0, 0, 0, 200, 0), new Point(10800, 1023, 800, 0, 300),
						new Point(32400, 600, 0, 400, 0)),
				new Curve("Night", new Point(0, 0, 0, 100, 0)),
				new Curve("") };
		/** The live channels last sent with 81: red, green, blue, white. */
		public final int[] live = new int[4];
	}

	private final Map<Integer, Led> leds = new HashMap<>();

	/** The LED state of a node index. */
	public synchronized Led led(int nodeIdx) {
		return leds.computeIfAbsent(nodeIdx, i -> new Led());
	}

	/**
	 * @param p the payload [nodeIdx, sub, ...]
	 * @return the ack payload, or null for a nack
	 */
	public byte[] handle(SCHandler sc, StandInDevice device, InetSocketAddress from, byte[] p) {
		if (p.length < 2)
			return null;
		Led led = led(p[0] & 0xFF);
		int sub = p[1] & 0xFF;
		switch (sub) {
		case 0xFF:
			return bytes(sub, led.major, led.minor, led.patch);
		case 0xF3: // time low byte first
			return bytes(sub, led.start.time, led.start.time >> 8, high(led.start), led.start.red, led.start.green,
					led.start.blue, led.start.white);
		case 0x88: // [88, timeLo, timeHi, high bits, r, g, b, w], the time as F3 returns it
			if (p.length < 9)
				return null;
			led.start = point(((p[3] & 0xFF) << 8) | (p[2] & 0xFF), p, 4);
			return bytes(sub);
		case 0xF2: // durations low byte first
			return bytes(sub, led.lightningDuration, led.lightningDuration >> 8, led.lightningIntensity,
					led.lightningProbability, led.cloudDuration, led.cloudDuration >> 8, led.cloudIntensity, 0,
					led.fireDuration, led.fireDuration >> 8, led.fireIntensity);
		case 0x87: // [87, 0, the block F2 returns]
			if (p.length < 14)
				return null;
			led.lightningDuration = (p[3] & 0xFF) | (p[4] & 0xFF) << 8;
			led.lightningIntensity = p[5] & 0xFF;
			led.lightningProbability = p[6] & 0xFF;
			led.cloudDuration = (p[7] & 0xFF) | (p[8] & 0xFF) << 8;
			led.cloudIntensity = p[9] & 0xFF;
			led.fireDuration = (p[11] & 0xFF) | (p[12] & 0xFF) << 8;
			led.fireIntensity = p[13] & 0xFF;
			return bytes(sub);
		case 0xF1: { // [F1, curve] -> [F1, count<<4|curve, 0, len, name]
			Curve c = curve(led, p, 2);
			if (c == null)
				return null;
			byte[] name = c.name.getBytes(StandardCharsets.ISO_8859_1);
			byte[] r = new byte[4 + name.length];
			r[0] = (byte) sub;
			r[1] = (byte) (c.count << 4 | (p[2] & 0x0F));
			r[3] = (byte) name.length;
			System.arraycopy(name, 0, r, 4, name.length);
			return r;
		}
		case 0x84: { // [84, count<<4|curve, 0, len, name]
			Curve c = curve(led, p, 2);
			if (c == null || p.length < 5 || p.length < 5 + (p[4] & 0xFF))
				return null;
			c.count = (p[2] & 0xFF) >> 4;
			c.name = new String(p, 5, p[4] & 0xFF, StandardCharsets.ISO_8859_1);
			return bytes(sub);
		}
		case 0xF0: { // [F0, point<<4|curve] -> [F0, point<<4|curve, timeHi, timeLo, high bits, r, g, b, w]
			Curve c = curve(led, p, 2);
			if (c == null)
				return null;
			Point pt = c.points[(p[2] & 0xFF) >> 4];
			return bytes(sub, p[2], pt.time >> 8, pt.time, high(pt), pt.red, pt.green, pt.blue, pt.white);
		}
		case 0x83: { // [83, point<<4|curve, high bits, r, g, b, w, timeHi, timeLo]
			Curve c = curve(led, p, 2);
			if (c == null || p.length < 10)
				return null;
			c.points[(p[2] & 0xFF) >> 4] = point(((p[8] & 0xFF) << 8) | (p[9] & 0xFF), p, 3);
			return bytes(sub);
		}
		case 0x81: // [81, high bits, r, g, b, w]
			if (p.length < 7)
				return null;
			Point l = point(0, p, 2);
			led.live[0] = l.red;
			led.live[1] = l.green;
			led.live[2] = l.blue;
			led.live[3] = l.white;
			return bytes(sub);
		default:
			return null;
		}
	}

	private static Curve curve(Led led, byte[] p, int at) {
		if (p.length <= at)
			return null;
		int nr = p[at] & 0x0F;
		return nr >= 1 && nr <= 3 ? led.curves[nr - 1] : null;
	}

	/** Reads "high bits, r, g, b, w" at p[at]. */
	private static Point point(int time, byte[] p, int at) {
		int h = p[at] & 0xFF;
		return new Point(time, (h << 2) & 0x300 | (p[at + 1] & 0xFF), (h << 4) & 0x300 | (p[at + 2] & 0xFF),
				(h << 6) & 0x300 | (p[at + 3] & 0xFF), (h << 8) & 0x300 | (p[at + 4] & 0xFF));
	}

	private static int high(Point pt) {
		return (pt.red & 0x300) >> 2 | (pt.green & 0x300) >> 4 | (pt.blue & 0x300) >> 6 | (pt.white & 0x300) >> 8;
	}
}
