package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the model-railway devices on the network (this is not the hardware): serves
 * several stand-in devices at once, each from its own address, and answers the scan's
 * broadcasts on port 11090. Run it inside the project's network namespace (stubs/netns.sh).
 *
 * <pre>java standin.StandIn DEVICES-FILE</pre>
 * Each line of the file: type (03, 09, 0A), address, name, and "unconfigured" for a device that
 * waits for "set IP". Lines read from standard input act at the hardware: "NAME ACTION ARGS",
 * with the actions of the device's type.
 */
public class StandIn {
	private final List<StandInDevice> devices = new ArrayList<>();
	private DatagramSocket shared;

	/** Adds a device from a line "type address name [unconfigured]". */
	public StandInDevice add(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		StandInDevice device = new StandInDevice(Integer.parseInt(w[0], 16), InetAddress.getByName(w[1]), w[2],
				!(w.length > 3 && w[3].equals("unconfigured")));
		devices.add(device);
		device.start();
		return device;
	}

	public List<StandInDevice> getDevices() {
		return devices;
	}

	public StandInDevice device(String label) {
		return devices.stream().filter(d -> d.getLabel().equals(label)).findFirst().orElse(null);
	}

	/** Listens for broadcasts on port 11090 of every address. */
	public void listen() throws IOException {
		shared = new DatagramSocket(null);
		shared.setReuseAddress(true);
		shared.bind(new InetSocketAddress(StandInDevice.BASE_PORT));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (!shared.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					shared.receive(packet);
				} catch (IOException e) {
					return;
				}
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				for (StandInDevice d : devices)
					d.broadcast(shared, (InetSocketAddress) packet.getSocketAddress(), data);
			}
		}, "standin broadcast");
		t.setDaemon(true);
		t.start();
	}

	/** A console line "NAME ACTION ARGS" for the device started with that name. */
	public void console(String line) {
		String[] w = line.trim().split("\\s+");
		StandInDevice d = device(w[0]);
		if (d == null || w.length < 2) {
			System.out.println("usage: NAME ACTION ARGS, NAME one of " + devices.stream().map(StandInDevice::getLabel).toList());
			return;
		}
		d.getHandler().console(d, Arrays.copyOfRange(w, 1, w.length));
	}

	public void stop() {
		if (shared != null) shared.close();
		devices.forEach(StandInDevice::stop);
	}

	public static void main(String[] args) throws IOException {
		StandIn standIn = new StandIn();
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			StandInDevice d = standIn.add(line);
			System.out.printf("stand-in %s type %02X at %s%n", d.getLabel(), d.getType(), d.getAddress().getHostAddress());
		}
		standIn.listen();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) standIn.console(line);
		}
		// With no console left, it serves until it is stopped.
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			standIn.stop();
		}
	}
}
