package standin;

/**
 * Stand-in for the Shift-Commander's LED command 0x74 (this is not the hardware); a placeholder
 * that the LED work replaces.
 */
public class SCLedHandler {

	public byte[] handle(SCHandler sc, StandInDevice device, java.net.InetSocketAddress from, byte[] payload) {
		return null;
	}
}
