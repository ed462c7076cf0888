package org.openjfx.devices.SC.ConfigFile;

import org.openjfx.devices.SC.SCOperator;

/**
 * Handling of one Shift Commander Operator:
 * contains Type and out management 
 *
 */
public class ConfigScOperator {

	/**
	 * Constructor for ConfigScOperator.
	 */
	public ConfigScOperator() {
		super();
	}

	/**
	 * Constructor for ConfigScOperator.
	 * @param name name of operator
	 * @param type type of operator
	 * @param firstOut first output of operator
	 * @param numOut number of outputs
	 */
	public ConfigScOperator(String name, SCOperator.OpType type, int firstOut, int numOut) {
		// The constructor sets numOut before firstOut; the order does not matter because the
		// fields are independent.
		this.name = name;
		this.type = type;
		this.numOut = numOut;
		this.firstOut = firstOut;
	}
	
	// First output of operator
    private int firstOut = 0;
    // Name of operator
    private String name = "";
    // Number of outputs
    private int numOut = 0;
    // type of operator
    private SCOperator.OpType type = SCOperator.OpType.UNKNOWN;

	/**
		Returns the name.
		@return String
		*/
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the operator type.
	 * @return SCOperator.OpType
	 */
	public SCOperator.OpType getType() {
		return type;
	}

	/**
	 * Sets the operator type.
	 * @param type The type to set
	 */
	public void setType(SCOperator.OpType type) {
		this.type = type;
	}

	/**
		Returns the numOut.
		@return int
		*/
	public int getNumOut() {
		return numOut;
	}

	/**
	 * Sets the numOut.
	 * @param numOut The numOut to set
	 */
	public void setNumOut(int numOut) {
		this.numOut = numOut;
	}

	/**
		Returns the firstOut.
		@return int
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

}
