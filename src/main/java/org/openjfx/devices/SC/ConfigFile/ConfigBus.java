package org.openjfx.devices.SC.ConfigFile;

/**
 * Shift commander bus - port
 * Communication port and main bus configuration
 *
 */
public class ConfigBus {

    /**
     * Bus configuration kept as a single byte, unlike the other int fields.
     */
    private byte busConfig;
    private int switchConfig;
    private int globalDelay;
    private int globalDimm;
    /**
     * Only stored and returned here; no check limits the range of any value in this class.
     */
    private int switchInit;

	/**
	 * Constructor for ConfigBus.
	 */
	public ConfigBus() {
		super();
	}

    public ConfigBus(byte busConfig, int switchConfig, int globalDelay, int globalDimm, int switchInit) {
        this.busConfig = busConfig;
        this.switchConfig = switchConfig;
        this.globalDelay = globalDelay;
        this.globalDimm = globalDimm;
        this.switchInit = switchInit;
    }
 
	/**
		Returns the busConfig.
		@return byte
		*/
	public byte getBusConfig() {
		return busConfig;
	}

	/**
	 * Sets the busConfig.
	 * @param busConfig The busConfig to set
	 */
	public void setBusConfig(byte busConfig) {
		this.busConfig = busConfig;
	}

	/**
	 * Returns the switchConfig.
	 * @return int
	 */
	public int getSwitchConfig() {
		return switchConfig;
	}

	/**
	 * Sets the switchConfig.
	 * @param switchConfig The switchConfig to set
	 */
	public void setSwitchConfig(int switchConfig) {
		this.switchConfig = switchConfig;
	}
	/**
	 * Gets the globalDimm.
	 * @return int
	 */
	public int getGlobalDimm() {
		return globalDimm;
	}

	/**
	 * Sets the globalDimm.
	 * @param defaultDimm The defaultDimm to set
	 */
	public void setGlobalDimm(int defaultDimm) {
		this.globalDimm = defaultDimm;
	}

	/**
	 * Gets the globalDelay.
	 * @return int
	 */
	public int getGlobalDelay() {
		return globalDelay;
	}

	/**
	 * Sets the globalDelay.
	 * @param defaultDelay The defaultDelay to set
	 */
	public void setGlobalDelay(int defaultDelay) {
		this.globalDelay = defaultDelay;
	}

	/**
		Returns the switchInit.
		@return int
		*/
	public int getSwitchInit() {
		return switchInit;
	}

	/**
	 * Sets the switchInit.
	 * @param switchInit The switchInit to set
	 */
	public void setSwitchInit(int switchInit) {
		this.switchInit = switchInit;
	}

}
