package org.openjfx.devices.SC.ConfigFile;

/**
 * Handling of one Shift Commander link:
 * contains segment and out management 
 *
 */
public class ConfigCommandNode {

    // address of node on shift bus
    private int address;
    // Name of the available command
    private String commandName;
    // first out on the node
    private int firstOut;
    // internal handler number (rt, signal handler)
    private int commandHandler;
    // delay time for outputs on the same shift command
    private int delay;

 	/**
	 * Constructor for ConfigCommandNode.
	 */
	public ConfigCommandNode() {
		super();
	}

    /**
     * Argument order differs from field order: name comes first, then address, firstOut, handler
     * and delay.
     */
    public ConfigCommandNode(String commandName, int address, int firstOut, int commandHandler, int delay) {
        this.commandName = commandName;
        this.address = address;
        this.firstOut = firstOut;
        this.commandHandler = commandHandler;
        this.delay = delay;
    }
 
	/**
		Returns the commandName.
		@return String
		*/
	public String getCommandName() {
		return commandName;
	}

	/**
	 * Sets the commandName.
	 * @param commandName The commandName to set
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * Returns the firstOut.
	 * @return int
	 */
	public int getFirstOut() {
		return firstOut;
	}

	/**
	 * Sets the firstOut.
	 * @param firstOut The firstOut to set
	 */
	public void setFirstOut(int firstOut) {
		this.firstOut = firstOut;
	}
	/**
		Returns the commandHandler.
		@return int
		*/
	public int getCommandHandler() {
		return commandHandler;
	}

	/**
	 * Sets the commandHandler.
	 * @param commandHandler The commandHandler to set
	 */
	public void setCommandHandler(int commandHandler) {
		this.commandHandler = commandHandler;
	}

	/**
		Returns the delay.
		@return int
		*/
	public int getDelay() {
		return delay;
	}

	/**
	 * Sets the delay.
	 * @param delay The delay to set
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
		Returns the address.
		@return int
		*/
	public int getAddress() {
		return address;
	}

	/**
	 * Sets the address.
	 * @param address The address to set
	 */
	public void setAddress(int address) {
		this.address = address;
	}

}
