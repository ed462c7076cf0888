package org.openjfx.devices.SC.ConfigFile;

/**
 * Holds one dimm value as a signed byte; the class does no conversion or range check.
 */
public class ConfigDimmValue {
	private byte dimmValue;

	public ConfigDimmValue() {
		super();
	}

	/**
	 * Constructor for ConfigDimmValue.
	 * @param dimmValue
	 */
	public ConfigDimmValue(byte dimmValue) {
		super();
		this.dimmValue = dimmValue;
	}

	/**
	 * Returns the dimmValue.
	 * @return byte
	 */
	public byte getDimmValue() {
		return dimmValue;
	}

	/**
	 * Sets the dimmValue.
	 * @param dimmValue The dimmValue to set
	 */
	public void setDimmValue(byte dimmValue) {
		this.dimmValue = dimmValue;
	}

}
