package org.openjfx.devices.SC.ConfigFile;

import java.util.ArrayList;

/**
 * Configuration of one shift commander operator
 * with its command nodes and dimm values
 *
 */

public class ConfigScOperatorFile {
    /**
     * Null until setScOperator is called; the empty constructor sets none of the fields.
     */
    private ConfigScOperator scOperator;
    private ArrayList<ConfigCommandNode> listOfCommandNodes;
    private ArrayList<ConfigDimmValue> listOfDimmValues;
	/**
	 * Constructor for ConfigScOperatorFile.
	 */
	public ConfigScOperatorFile() {
		super();
	}

	/**
	 * Grabs the scOperator.
	 * @return ConfigScOperator
	 */
	public ConfigScOperator getScOperator() {
		return scOperator;
	}

	/**
	 * Sets the scOperator.
	 * @param scOp The scOperator to set as object
	 */
	public void setScOperator(ConfigScOperator scOp) {
		this.scOperator = scOp;
	}

	/**
	 * Returns the listOfCommandNodes.
	 * @return ArrayList<ConfigCommandNode>
	 */
	public ArrayList<ConfigCommandNode> getListOfCommandNodes() {
		// The stored list is returned and shared directly, so no copy is made on get or set.
		return listOfCommandNodes;
	}

	/**
	 * Sets the listOfCommandNodes for an Operator to save.
	 * @param listOfCommandNodes The listOfCommandNodes to set
	 */
	public void setListOfCommandNodes(ArrayList<ConfigCommandNode> listOfCommandNodes) {
		this.listOfCommandNodes = listOfCommandNodes;
	}

	/**
	 * Returns the listOfDimmValues.
	 * @return ArrayList<ConfigDimmValue>
	 */
	public ArrayList<ConfigDimmValue> getListOfDimmValues() {
		return listOfDimmValues;
	}

	/**
	 * Sets the listOfDimmValues.
	 * @param listOfDimmValues The listOfDimmValues to set
	 */
	public void setListOfDimmValues(ArrayList<ConfigDimmValue> listOfDimmValues) {
		this.listOfDimmValues = listOfDimmValues;
	}

}
