package standin;

import java.net.InetSocketAddress;

/**
 * Stand-in for the type's own commands (see StandInDevice).
 */
public class SCHandler implements TypeHandler {

	@Override
	public byte[] handle(StandInDevice device, InetSocketAddress from, int cmd, byte[] payload) {
		return null;
	}
}
