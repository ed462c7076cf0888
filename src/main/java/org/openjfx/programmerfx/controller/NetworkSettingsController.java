/*
 * Edits a device's network settings (name, IPv4 address, mask, gateway, UDP port and MAC) and
 * sends them when apply is pressed. A key release in any field re-runs the checks, marks an
 * invalid field red and enables apply only when all pass. setObject fills the fields from the
 * device. For a DummyDevice it also adds an interface chooser that proposes an address, mask and
 * gateway in the chosen local network. initialize must run first, because setObject reads the
 * stored bundle.
 */
package org.openjfx.programmerfx.controller;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.DummyDevice;

/**
 * FXML Controller class
 *
 */
public class NetworkSettingsController implements Initializable {

	@FXML
	private TextField devicename;
	@FXML
	private TextField ipaddress;
	@FXML
	private TextField networkmask;
	@FXML
	private TextField gateway;
	@FXML
	private TextField udpport;
	@FXML
	private TextField macaddress;
	@FXML
	private Button applybutton;
	/**
	 * Stays null until setObject, and applyButtonPressed ignores clicks until then.
	 */
	private DeviceObject device;
	@FXML
	private ChoiceBox<String> networkinterface;
	@FXML
	private GridPane gridpane;

	ResourceBundle bundle;

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		bundle = rb;

		devicename.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		ipaddress.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		networkmask.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		gateway.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		udpport.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		macaddress.setOnKeyReleased(event -> {
			checkAllInputs();
		});
		applybutton.setOnAction(event -> {
			applyButtonPressed();
		});
	}

	/**
	 * No check runs here, so the apply button keeps its state from the FXML until the first key
	 * release.
	 */
	public void setObject(DeviceObject device) {
		this.device = device;

		// This is an exact class comparison, so a subclass of DummyDevice gets neither the chooser
		// nor the skipped address fields.
		if (device.getClass() == DummyDevice.class) {
			Label niLabel = new Label(bundle.getString("NetworkInterfaceText"));
			ChoiceBox<InterfaceAddress> niChoice = new ChoiceBox<InterfaceAddress>();
			niChoice.setMaxWidth(1000);
			ObservableList<InterfaceAddress> nwInterfaces = FXCollections.observableArrayList();
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface networkInterface = interfaces.nextElement();
					// Loopback interfaces are skipped, and so are addresses without a broadcast
					// address. Java gives no broadcast for IPv6, so the list holds only IPv4
					// addresses. A SocketException ends the scan and keeps the addresses found so
					// far.
					if (networkInterface.isLoopback())
						continue;
					System.out.printf("Interface name: %s\n", networkInterface.getDisplayName());
					for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
						InetAddress broadcast = interfaceAddress.getBroadcast();
						if (broadcast == null)
							continue;
						System.out.printf("Network: %s\n", interfaceAddress.getAddress().getHostAddress());
						nwInterfaces.add(interfaceAddress);
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
			// The listener is added before selectFirst below, so the first address fills the
			// fields at once. An empty list selects nothing and leaves the fields as they are.
			niChoice.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
				byte[] ip = nv.getAddress().getAddress().clone();
				String nm;
				// Prefix lengths not listed, such as 20 or 27, fall back to 255.255.255.0.
				switch (nv.getNetworkPrefixLength()) {
				case 8:
					nm = "255.0.0.0";
					break;
				case 16:
					nm = "255.255.0.0";
					break;
				case 22:
					nm = "255.255.252.0";
					break;
				case 23:
					nm = "255.255.254.0";
					break;
				case 24:
					nm = "255.255.255.0";
					break;
				case 25:
					nm = "255.255.255.128";
					break;
				case 26:
					nm = "255.255.255.192";
					break;
				default:
					nm = "255.255.255.0";
				}
				// Host .88 and gateway .1 of the interface's own block of the last byte, for /25 and /26.
				int m = Integer.parseInt(nm.substring(nm.lastIndexOf('.') + 1));
				// m is the last byte of the mask, which is 0 for /24 and shorter, so the host's
				// last byte becomes 88. For /25 (m 128), a last byte of 200 gives 128 | 88 = 216.
				// For /26 (m 192), 200 gives 192 | 24 = 216.
				ip[3] = (byte) ((ip[3] & m) | (88 & ~m));
				try {
					// getByAddress only fails on a wrong array length, and the IPv4-only list
					// always gives four bytes.
					ipaddress.setText(InetAddress.getByAddress(ip).getHostAddress());
				} catch (UnknownHostException ex1) {
					ex1.printStackTrace();
				}
				networkmask.setText(nm);
				// This uses the already changed byte, which still holds the same masked block. For
				// /25 that is 216 & 128 | 1 = 129, and for /24 it is 0 | 1 = 1.
				ip[3] = (byte) ((ip[3] & m) | 1);
				try {
					gateway.setText(InetAddress.getByAddress(ip).getHostAddress());
				} catch (UnknownHostException ex1) {
					ex1.printStackTrace();
				}
			});
			// The text is "address (broadcast)". Reading the broadcast address relies on the
			// filter above having kept only addresses that have one.
			niChoice.setConverter(new InterfaceAddressConverter());
			niChoice.setItems(nwInterfaces);
			niChoice.getSelectionModel().selectFirst();
			gridpane.addRow(0, niLabel, niChoice);
		}
		devicename.setText(device.getName());
		// For a DummyDevice the address, mask and gateway keep the proposed values instead of the
		// device's own.
		if (device.getClass() != DummyDevice.class) {
			ipaddress.setText(device.getIpAddress());
			networkmask.setText(device.getNetmask());
			gateway.setText(device.getGateway());
		}
		udpport.setText(device.getPort());
		macaddress.setText(device.getMAC());
	}

	class InterfaceAddressConverter extends StringConverter<InterfaceAddress> {

		@Override
		public InterfaceAddress fromString(String string) {
			return null;
		}

		@Override
		public String toString(InterfaceAddress object) {
			return String.format("%s (%s)", object.getAddress().getHostAddress(),
					object.getBroadcast().getHostAddress());
		}

	}

	private void applyButtonPressed() {
		// The texts are passed exactly as typed. The only guard is the button having been disabled
		// by checkAllInputs.
		if (device != null)
			device.setNetworkConfig(devicename.getText(), ipaddress.getText(), networkmask.getText(), gateway.getText(),
					udpport.getText(), macaddress.getText());
	}

	private void checkAllInputs() {
		// The && stops at the first failed check, so fields after it are not re-checked and keep
		// their previous colour.
		if (checkNameInput(devicename) && checkIpInput(ipaddress) && checkIpInput(networkmask) && checkIpInput(gateway)
				&& checkPortInput(udpport) && checkMacInput(macaddress)) {
			applybutton.setDisable(false);
		} else
			applybutton.setDisable(true);
	}

	private Boolean checkNameInput(TextField w) {
		// Digits, underscore, hyphen and ASCII letters are allowed, up to 16 characters. An empty
		// name passes.
		final String allowedCharacters = "0123456789_-abcdefeghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String currentText = w.getText();

		if (currentText.length() > 16) {
			setErrorIndicator(w);
			return false;
		}

		for (int i = 0; i < currentText.length(); i++) {
			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
				setErrorIndicator(w);
				return false;
			}
		}

		clearErrorIndicator(w);
		return true;
	}

	private Boolean checkIpInput(TextField w) {
		String currentText = w.getText();
		int ipNum;

		try {
			// StringTokenizer drops empty tokens and Integer.valueOf takes a sign, so the text must
			// also be four digit groups, which refuses "1..2.3.4" and "+1.2.3.4".
			StringTokenizer tok = new StringTokenizer(currentText, ".");
			if (tok.countTokens() != 4 || !currentText.matches("[0-9]+(\\.[0-9]+){3}")) {
				setErrorIndicator(w);
				return false;
			}
			while (tok.hasMoreTokens()) {
				// Each group must be 0 to 255, so "300" fails and "010" is read as 10. A group too
				// long for an int throws NumberFormatException and is refused in the catch. Empty
				// text gives zero tokens and fails above.
				ipNum = Integer.valueOf(tok.nextToken());
				if (ipNum < 0 || ipNum > 255) {
					setErrorIndicator(w);
					return false;
				}
			}
			clearErrorIndicator(w);
			return true;
		} catch (NumberFormatException ex) {
			setErrorIndicator(w);
			return false;
		}
	}

	private Boolean checkMacInput(TextField w) {
		String currentText = w.getText();
		int ipNum;

		try {
			// Each of the six parts is hexadecimal up to FF; parseUnsignedInt gives a negative value
			// for 80000000 and up, which the < 0 test refuses.
			StringTokenizer tok = new StringTokenizer(currentText, ":");
			// The tokenizer drops empty parts, so "aa::bb:cc:dd:ee" counts five and fails. Hex is
			// case-insensitive, and single digits such as "a" are accepted.
			if (tok.countTokens() != 6) {
				setErrorIndicator(w);
				return false;
			}
			while (tok.hasMoreTokens()) {
				ipNum = Integer.parseUnsignedInt(tok.nextToken(), 16);
				if (ipNum < 0 || ipNum > 255) {
					setErrorIndicator(w);
					return false;
				}
			}
			clearErrorIndicator(w);
			return true;
		} catch (NumberFormatException ex) {
			setErrorIndicator(w);
			return false;
		}
	}

	private Boolean checkPortInput(TextField w) {
		final String allowedCharacters = "0123456789";
		String currentText = w.getText();
		int portNum;

		// Only digits are allowed, so a sign is refused. Empty text or more digits than an int
		// holds end in NumberFormatException and are refused. Port 0 passes the range check.
		for (int i = 0; i < currentText.length(); i++) {
			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
				setErrorIndicator(w);
				return false;
			}
		}

		try {
			portNum = Integer.valueOf(currentText);
			if (portNum < 0 || portNum > 65535) {
				setErrorIndicator(w);
				return false;
			}
			clearErrorIndicator(w);
			return true;
		} catch (NumberFormatException ex) {
			setErrorIndicator(w);
			return false;
		}

	}

	private void setErrorIndicator(TextField w) {
		// This replaces the field's whole inline style. Clearing it with null returns the field to
		// its stylesheet look.
		w.setStyle("-fx-background-color: red;");
	}

	private void clearErrorIndicator(TextField w) {
		w.setStyle(null);
	}

}
