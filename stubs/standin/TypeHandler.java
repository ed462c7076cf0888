package standin;

import java.net.InetSocketAddress;

/**
 * The commands of one device type in the stand-in device (not the hardware), with the state
 * they read and write.
 */
public interface TypeHandler {

	/**
	 * @param device the device that got the request
	 * @param from the sender of the request
	 * @param cmd the command byte
	 * @param payload the bytes after the 3-byte header
	 * @return the payload of the ack, or null for a nack
	 */
	byte[] handle(StandInDevice device, InetSocketAddress from, int cmd, byte[] payload);

	/**
	 * A line typed at the stand-in's console for this device: what a person would do at the
	 * hardware. words[0] is the action.
	 */
	default void console(StandInDevice device, String[] words) {
	}
}
