package org.openjfx.devices.SC.ConfigFile;

import java.util.ArrayList;

/**
 * Holds the complete saved configuration, with separate operator lists for bus 1 and bus 2.
 */
public class ConfigFile {
	/**
	 * Every field starts as null until its setter is called, so readers must handle null lists.
	 */
	private String commanderVersion;
	private ConfigNetwork configNetwork;
	private ConfigBus configBus;
	private ArrayList<ConfigCommandNode> listOfCommandNodes;
	private ArrayList<ConfigScOperator> listOfScOperators1;
	private ArrayList<ConfigScOperator> listOfScOperators2;
	private ArrayList<ConfigDimmValue> listOfDimmValues;

/**
	Returns the configNetwork.
	@return ConfigNetwork
	*/
	public ConfigNetwork getConfigNetwork() {
		return configNetwork;
	}

	/**
	 * Sets the configNetwork.
	 * @param configNetwork The configNetwork to set
	 */
	public void setConfigNetwork(ConfigNetwork configNetwork) {
		this.configNetwork = configNetwork;
	}

	/**
	 * Returns the configBus.
	 * @return ConfigBus
	 */
	public ConfigBus getConfigBus() {
		return configBus;
	}

	/**
	 * Sets the configBus.
	 * @param configBus The configBus to set
	 */
	public void setConfigBus(ConfigBus configBus) {
		this.configBus = configBus;
	}

	/**
	 * Returns the commanderVersion.
	 * @return String
	 */
	public String getCommanderVersion() {
		return commanderVersion;
	}

	/**
	 * Sets the commanderVersion.
	 * @param commanderVersion The commanderVersion to set
	 */
	public void setCommanderVersion(String commanderVersion) {
		this.commanderVersion = commanderVersion;
	}

	/**
	 * Returns the listOfCommandNodes.
	 * @return ArrayList<ConfigCommandNode>
	 */
	public ArrayList<ConfigCommandNode> getListOfCommandNodes() {
		// Returns the stored list itself, so changes made by the caller change this configuration.
		return listOfCommandNodes;
	}

	/**
	 * Sets the listOfCommandNodes.
	 * @param listOfCommandNodes The listOfCommandNodes to set
	 */
	public void setListOfCommandNodes(ArrayList<ConfigCommandNode> listOfCommandNodes) {
		this.listOfCommandNodes = listOfCommandNodes;
	}

	/**
	 * Returns the operators for bus 1.
	 * @return ArrayList<ConfigScOperator>
	 */
	public ArrayList<ConfigScOperator> getListOfScOperators1() {
		return listOfScOperators1;
	}

	/**
	 * Sets the operators for bus 1.
	 * @param listOfScOperators The listOfScOperators to set
	 */
	public void setListOfScOperators1(ArrayList<ConfigScOperator> listOfScOperators) {
		// Keeps the list passed in, without copying it.
		this.listOfScOperators1 = listOfScOperators;
	}

	/**
	 * Returns the operators for bus 2.
	 * @return ArrayList<ConfigScOperator>
	 */
	public ArrayList<ConfigScOperator> getListOfScOperators2() {
		return listOfScOperators2;
	}

	/**
	 * Sets the operators for bus 2.
	 * @param listOfScOperators
	 */
	public void setListOfScOperators2(ArrayList<ConfigScOperator> listOfScOperators) {
		this.listOfScOperators2 = listOfScOperators;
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
