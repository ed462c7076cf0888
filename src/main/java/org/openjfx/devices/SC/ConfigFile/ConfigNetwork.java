/*
 * Holds one device's network settings: name, address, netmask, gateway, command port, MAC and a
 * DHCP flag. Values are set only through the full constructor and read back through getters. An
 * instance made with the no-argument constructor keeps null strings, port 0 and dhcp false.
 */
package org.openjfx.devices.SC.ConfigFile;

/**
 * Shift commander network settings:
 * name, addresses, command port and MAC of the device
 *
 */
public class ConfigNetwork {

    private String deviceName;
    private String ipAddress;
    private String netmask;
    private String gateway;
    private int commandPort;
    private String mac;
    private boolean dhcp;

	/**
	 * Constructor for ConfigNetwork.
	 */
	public ConfigNetwork() {
		super();
	}

    /**
     * Stores each argument as given, with no check of format or port range, so callers must pass
     * values that are already valid.
     */
    public ConfigNetwork(String deviceName, String ipAddress, String netmask, String gateway, int commandPort, String mac, boolean dhcp) {
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gateway = gateway;
        this.commandPort = commandPort;
        this.mac = mac;
        this.dhcp = dhcp;
    }

	public String getDeviceName() {
		return deviceName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getNetmask() {
		return netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public int getCommandPort() {
		return commandPort;
	}

	public String getMac() {
		return mac;
	}

}
