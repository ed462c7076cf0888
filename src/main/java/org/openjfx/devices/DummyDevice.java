/*
 * A device whose network setup is filled in locally instead of being asked for. The base
 * constructor's task still opens a socket but calls the recvAllInitData override below, which
 * sends nothing and marks the device broadcast-only, so isOperational is false. populateView shows
 * a settings pane loaded from FXML and hands this object to its controller.
 */
package org.openjfx.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DummyDeviceSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;

public class DummyDevice extends DeviceObject {
	private AnchorPane settingsView;
	private DummyDeviceSettingsController settings;

	public DummyDevice(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar) {
		super(name, ipAddress, broadcastIP, statusBar);
	}

	@Override
	public byte getTypeIdentifier() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void populateView(Tab view) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("DummyDeviceSettings.fxml"));
			settingsView = loader.<AnchorPane>load();
			settings = loader.<DummyDeviceSettingsController>getController();
			view.setContent(settingsView);
			view.setClosable(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		settings.setObject(this);
	}
	
	@Override
	public boolean recvAllInitData() {
		try {
			setBroadcastOnly(true);
			netmask = InetAddress.getByName("255.255.255.0");
			byte[] gw = ipAddress.getAddress();
			gw[3] = 1;
			gateway = InetAddress.getByAddress(gw);
			mac[0] = 2;
			mac[1] = -81;
			mac[2] = -66;
			mac[3] = 7;
			mac[4] = (byte)(Math.random() * 256);
			mac[5] = (byte)(Math.random() * 256);
			port = 11092;
			return true;
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public String getObjectType() {
		return bundle.getString("UnknownDeviceText");
	}
	
	@Override
	public boolean recvDeviceSpecificParams() {
		return false;
	}
}
