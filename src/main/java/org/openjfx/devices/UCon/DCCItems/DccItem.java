/*
 * Base type for one DCC-addressed item of a DCC device, holding its address, owning device and
 * resource bundle, plus an observable info text that subclasses keep current.
 */
package org.openjfx.devices.UCon.DCCItems;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.devices.UCon.DCC;

public abstract class DccItem {

	protected int dccAddr;
	protected DCC device;
	protected ResourceBundle bundle;
	
	/**
	 * Subclasses bind this, so callers should only observe it and not set it.
	 */
	protected StringProperty dccInfo = new SimpleStringProperty();
	
	public DccItem(int dccAddr, DCC device, ResourceBundle bundle) {
		this.dccAddr = dccAddr;
		this.device = device;
		this.bundle = bundle;
	}
	
	public abstract String getType();
	
	public int getAddr() {
		return dccAddr;
	}
	
	public StringProperty infoProperty() {
		return dccInfo;
	}
	
}
