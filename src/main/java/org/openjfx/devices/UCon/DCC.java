package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DCCController;

/**
 * Class to store DCC node
 *
 */
public class DCC extends TreeObject<TreeObject<?>> {
	private ImageView icon;									//Icon for TreeTableView
	protected LoDiRektor dev;

    private AnchorPane dccView;								//Anchor Pane for the layout of the Configuration	
    private DCCController dcc;								//Controller of the DCC view
    private Timeline timer = null;                          //Timer to generate timed events
    private BooleanProperty dccActive = new SimpleBooleanProperty();
    
    

	/**
	 * Constructor
	 * @param name
	 */
	public DCC(String name, LoDiRektor dev) {
		super(name);
		this.dev = dev;
		displayName.set("DCC");					//The name displayed on-screen
	    // The icon is loaded once and the same node is returned on every call to getIcon.
	    icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/DCC.png")));

        // The timeline has no key frames at this point, so playing it only produces events once
        // other code adds frames to it.
        timer = new Timeline();
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
        
        // Every change of the property sends a command to the device, including changes that came
        // from reading the device state.
        dccActive.addListener((o, oldVal, newVal)->{                                        // Send the new activation state to the device
        	sendDccActivate(newVal);
        });
        
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);								//Set the children loaded status to loaded
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {				//Defined in superclass
		throw new UnsupportedOperationException("Not supported yet.");
		
	}

	@Override
	public final ImageView getIcon() {
		return icon;
	}

	@Override
	public String getObjectType() {
		return "DCC"; 				//The Name of this device type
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
			loader.setLocation(MainWindow.class.getResource("DCC.fxml"));		//fxml with the Layout of the Anchor Pane
			dccView = (AnchorPane) loader.load();
 
			//TODO Combine css files!!!
			 dccView.getStylesheets().add("org/openjfx/programmerfx/dcc.css");
			 dcc = (DCCController) loader.getController();

			
			view.setContent(dccView);								//Set the root of the tab to the content
			view.setClosable(true);										//TODO: close detailview and free listener
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This runs even after an IOException, and then dcc is null unless an earlier call had
		// loaded the view.
		dcc.setObject(this);
	}

	public LoDiRektor getDevice() {
		return dev;
	}

	public BooleanProperty dccActiveProperty() {
		return dccActive;
	}
	
	public boolean getDccActive() {
		return dccActive.getValue();
	}
	
	public void setDccActive(boolean value) {
		dccActive.setValue(value);
	}
	
	/**
	 * Returns the timer object for timed events.
	 * @return timer
	 */
	public Timeline getTimer() {
	    return timer;
	}
	
	/**
	 * Activates or deactivates DCC on the device
	 * @param activate
	 * @return true if the device answered
	 */
	public boolean sendDccActivate(boolean activate) {
		byte[] sendData = new byte[1];
		
		if (dev == null)
			return false;
		
		if(activate) {
			// Activation sends command 0xCE with one data byte; deactivation sends 0xCF with no
			// data.
			sendData[0] = 0x01;
			
			//TODO Handle received data?
			
			if(dev.sendPacket((byte) 0xCE, sendData, 0) != null)
	            return true;			
		} else {
			//TODO Handle received data?
			
			if(dev.sendPacket((byte) 0xCF, null, 0) != null)
	            return true;
		}		
		
		return false;
	}
	
	/**
	 * Function to send dcc packet to a switch
	 * @param addr		10 Bit DCC Address
	 * @param direction	0 is direction left and 1 is direction right
	 * @param on		0: off, 1: on
	 * @return
	 */
	public boolean sendDccSwitch(int addr, int direction, int on) {
		byte sendData[] = new byte[4];
		
		if(dev == null)
			return false;
		
		// The format has no line break, so repeated calls print on one line.
		System.out.printf("dccAddr: %d, direction: %d, on: %d", addr, direction, on);
		
		sendData[0] = 1;
		sendData[1] = (byte) (addr & 0xFF);
		// Only bits 8 and up of the address go into the high byte. Example: addr 300 (0x12C) gives
		// the bytes 0x2C and 0x01.
		sendData[2] = (byte) (addr >> 8);
		// Bit 7 is always set, on goes in bit 3 and direction in bit 0. This layout assumes on and
		// direction are 0 or 1, since larger values spill into other bits.
		sendData[3] = (byte) (0x80 | (on<<3) | direction);
		
		if(dev.sendPacket((byte) 0xC4, sendData, 0) != null)
			return true;
		return false;
	}
	
	/**
	 * 
	 * @param dccAddr	2 Byte DCC Address
	 * @param cv		0 ... 1023 according to standard
	 * @param value
	 * @return
	 */
	public boolean sendCVLok(int dccAddr, int cv, int value) {
		byte sendData[] = new byte[6];
		
		if(dev == null)
			return false;
		
		sendData[0] = 1; //Type
		sendData[1] = (byte) (dccAddr & 0xFF); //Address L
		sendData[2] = (byte) (dccAddr >> 8); //Address H
		
		// Keeps bits 8 and 9 of the CV, moved to bits 4 and 5. Example: cv 1023 (0x3FF) gives 0x30
		// here and 0xFF in the low byte.
		sendData[3] = (byte) ((cv >> 4) & 0x30); //CV H
		sendData[4] = (byte) (cv & 0xFF);	//CV L
		sendData[5] = (byte) ((value) & 0xFF);	//Value

		if(dev.sendPacket((byte) 0xC5, sendData, 0) != null)
			return true;
		return false;
	}
	
	/**
	 * 
	 * @param dccAddr 2 Byte DCC Address
	 * @param cv	  0 ... 1023 according to standard
	 * @param value	
	 * @return
	 */
	public boolean sendCVSwitch(int dccAddr, int cv, int value) { 
		byte sendData[] = new byte[6];
		
		if(dev == null)
			return false;
		
		sendData[0] = 1; //Type
		sendData[1] = (byte) (dccAddr & 0xFF); //Address L
		sendData[2] = (byte) (dccAddr >> 8); 	//Address H
		
		sendData[3] = (byte) ((cv >> 4) & 0x30); //CV H
		sendData[4] = (byte) (cv & 0xFF);	//CV L
		sendData[5] = (byte) ((value) & 0xFF);	//Value

		// Same payload layout as sendCVLok; only the command byte 0xC6 differs.
		if(dev.sendPacket((byte) 0xC6, sendData, 0) != null)
			return true;
		
		return false;
	}
}
