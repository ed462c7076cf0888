/*
 * Represents a networked device in the device tree. It reads and writes a three-value bus
 * configuration through request packets, rebuilds its child nodes from that configuration, and
 * routes incoming events to matching modules. recvDeviceSpecificParams queries the configuration
 * and, on success, adds a DCC child when cde is 1 to 3, plus a µCon-Bus child. sendBusConfig
 * writes new values and then re-reads them through the same path. Events with command 0x9D pass
 * from eventReceived through the first UConBusObject child to the LoDiTrainspeed modules whose
 * address matches the event's first byte.
 */
package org.openjfx.devices.UCon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoDiRektorSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;

public class LoDiRektor extends DeviceObject {
	private ImageView icon;
	private AnchorPane settingsView;
	private LoDiRektorSettingsController settings;
	/**
	 * Holds the decoded value 0 to 3 from the last successful read; the wire byte is XORed with
	 * 0x02 in both directions.
	 */
	private int cde;
	private boolean errorBehaviour;
	private boolean shortcutShutdown;
	private BooleanProperty boosterPower = new SimpleBooleanProperty();

	Task<Integer> inputTask;
	private DatagramSocket inputSocket;

	public LoDiRektor(String name, InetAddress ip_address, InetAddress broadcast_ip, StatusBarController statusBar) {
		super(name, ip_address, broadcast_ip, statusBar);
		this.icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiRektor.png")));
		// Starts as LOADING; children are created only by recvDeviceSpecificParams.
		this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
	}
	
	@Override
	public void stop() {
		// The task is cancelled and dropped first, so a second stop call finds nothing to cancel.
		if(inputTask!=null) inputTask.cancel();
		inputTask = null;
		// When a socket is open, this four-byte packet is sent before the socket closes. A send
		// failure is only printed, and the close still happens. Nulling the field keeps a repeated
		// stop from sending again.
		if(inputSocket != null) {
			byte[] sendData = new byte[4];
			sendData[0] = 0x20;
			sendData[1] = (byte) 0x9C;
			sendData[2] = (byte) 0xFF;
			sendData[3] = 0x00;
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
			try {
				inputSocket.send(sendPacket);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			System.out.println(">> Activate 0");
			inputSocket.close();
			inputSocket = null;
		}
		super.stop();
	}

	@Override
	public ObservableList<TreeObject<?>> getItems() {
		return super.getItems();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		getItems().add((UConBusObject) d);
	}

	@Override
	public ImageView getIcon() {
		return this.icon;
	}


	@Override
	public byte getTypeIdentifier() {
		return 3;
	}
	
	@Override
	public String getObjectType() {
		return "LoDi-Rektor";
	}

	@Override
	public String getDeviceImageUrl() {
		return "/org/openjfx/gfx/Devices/LoDi-Rektor.png";
	}
	
	@Override
	public void populateView(Tab view) {
        try {
                Locale locale = Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation(MainWindow.class.getResource("LoDiRektorSettings.fxml"));
                // The controller receives this device only after the loaded view has been placed
                // in the tab.
                this.settingsView = (AnchorPane) loader.load();

                // get a reference to the settings controller
                this.settings = loader.<LoDiRektorSettingsController>getController();

                // show the settings in the tab
                view.setContent(this.settingsView);
                view.setClosable(true);

    } catch (IOException e) {
        e.printStackTrace();
    }
	// pass this device to the settings controller
	this.settings.setObject(this);
}
	 
	public int getCde() {
		return cde;
	}
	
	public boolean getErrorBehaviour () {
		return errorBehaviour;
	}
	
	public boolean getShortcutShutdown () {
		return shortcutShutdown;
	}
	
	public boolean getBoosterPower() {
		return this.boosterPower.get();
	}
	public void setBoosterPower(boolean v) {
		boosterPower.set(v);
	}
	public BooleanProperty boosterPowerProperty() {
		return boosterPower;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void eventReceived(byte cmd, byte[] event) {
		try {
			System.out.printf("<< EVT %02X:", cmd);
			for (int i=0;i<event.length;i++)
				System.out.printf(" %02X", event[i]);
			System.out.println();
			// Masking with 0xFF turns the signed byte into 0 to 255, so 0x9D matches even though
			// the raw byte is negative.
			switch (cmd & 0xFF) {
				// forwarded to the bus module with the given address
				case 0x9D:
					// The lookup throws if no UConBusObject child exists; the outer catch prints
					// the error and drops the event. Only LoDiTrainspeed modules at this address
					// get the event, and they receive the whole array, address byte included.
					int addr = event[0] & 0xFF;
					System.out.println("cmd=0x9D " + addr);
					((TreeObject)this.getItems().filtered((b)->b.getClass()==UConBusObject.class).get(0)).
						getItems().filtered((d)->((UConModulObject)d).getAddr()==addr).forEach((trainspeed)->{
							System.out.println("found "+((UConModulObject)trainspeed).getAddr());
							if (trainspeed.getClass()==LoDiTrainspeed.class)
								((LoDiTrainspeed)trainspeed).handleEvent(event);
						});
					break;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public boolean recvDeviceSpecificParams() {
		// Old children are stopped and removed before the query, so a failed query leaves no
		// children and returns false.
		this.getItems().forEach(d->d.stop());
		this.getItems().clear();
		if (recvBusConfig()) {
			// A cde of 0 yields only the bus child; 1, 2 and 3 also add a DCC child.
			if (cde==1 || cde==2 || cde==3) {
				DCC dcc = new DCC("DCC", this);
				this.getItems().add(dcc);
			}
			UConBusObject uConBus = new UConBusObject("µCon-Bus", this);
			this.getItems().add(uConBus);
			return true;
		}
		return false;
	}
	
	private boolean recvBusConfig() {
		byte[] res;
		if ((res = sendPacket((byte) 0x99, null, 0)) != null) {
			errorBehaviour = res[0] != 0; 
			shortcutShutdown = res[1] != 0; 
			// Example: a raw byte of 0 decodes to cde 2, and a raw byte of 2 decodes to cde 0,
			// matching the encoding in sendBusConfig.
			cde = (res[2] ^ 0x02) & 0xFF;
			return true;
		}
		return false;
	}
	
	public boolean sendBusConfig(boolean errorBehaviour, boolean shortcutShutdown, int cde) {
		byte[] buf = {	0,						// Errorbehaviour
									0, 						// Shortcutshutdown
									0};						// CDE/RDS
		// An out-of-range cde falls back to 2, which goes out as byte 0.
		if (cde<0 || cde>3)
			cde = 2;
		this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
		buf[0] = (byte) (errorBehaviour?1:0);
		buf[1] = (byte) (shortcutShutdown?1:0);
		buf[2] = (byte) (cde ^ 0x02);
		// On a reply, the configuration is read back and children rebuilt. The result of that
		// re-read is ignored, so the status becomes LOADED either way.
		if (sendPacket((byte) 0x99, buf, 0) != null) {
			this.recvDeviceSpecificParams();
			this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
			return true;
		} else {
			// The children were not touched, so they are loaded as before.
			this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
			return false;
		}
	}

	public boolean sendAllBoosterPower (boolean power) {
		// The first byte is 0xFF; the second and third both carry the power flag. True means any
		// reply arrived.
		byte[] buf = {	-1,
						0,
						0};
		buf[1] = (byte) (power?1:0);
		buf[2] = (byte) (power?1:0);
		if (sendPacket((byte) 0x90, buf, 0) != null) {
			return true;
		} else
			return false;
	}
}
