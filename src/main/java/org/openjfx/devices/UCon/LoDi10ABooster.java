package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoDi10ABoosterController;

public class LoDi10ABooster extends UConBooster {
    private ImageView lodiIcon;								//Icon for TreeTableView
    private AnchorPane boosterView;							//Anchor Pane of the MainWindow (loaded with XML-File)
    private LoDi10ABoosterController booster;						//Controller for Booster settings and errors
    boolean railcom;                                        //Current railcom state of the booster
    private final FloatProperty temperature = new SimpleFloatProperty(); // Property for temperature value in °C
    
	/**
	 * Constructor
	 * @param name
	 */
	public LoDi10ABooster(String name, int addr, LoDiRektor dev) {
		super(name, addr, dev);

	    lodiIcon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiBooster.png")));
	}

	@Override
	public final Node getGfx() {
		return lodiIcon;
	}

	@Override
	public final ImageView getIcon() {
		// Builds a new ImageView on every call, because one node can be shown in only one place of
		// the scene graph. getGfx returns the shared one instead.
		return new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiBooster.png")));
	}

	@Override
	public String getObjectType() {
		return "LoDi-Booster 10A"; 				//The Name of this device type
	}
	
	@Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-Booster.png";
    }
	
	public boolean getRailcom() {
	    return railcom;
	}
	
	@Override
	public void populateView(Tab view) {
		try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LoDi10ABooster.fxml"));			//fxml with the Layout of the Anchor Pane
            boosterView = (AnchorPane) loader.load();
            booster = (LoDi10ABoosterController) loader.getController();
			 
			//TODO Combine css files!!!
			boosterView.getStylesheets().add("org/openjfx/programmerfx/uconbus.css"); //Add css file to the stylesheets of the anchor pane
							
			view.setContent(boosterView);								//Set the root of the tab to the content
			view.setClosable(true);										//TODO: close detailview and free listener
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when loading failed, and then booster.setObject fails with a
		// NullPointerException on a first call.
		activateLogging(true); //TODO Is this the correct place to enable logging by default?
		booster.setObject(this);
	}
	
	@Override
	protected void closeTab() {
	    // The controller is null if the view was never populated.
	    if (booster != null) {
	        booster.close();
	    }
	    super.closeTab();
	}
	
    /*final mean this property can not be overridden*/
    public final FloatProperty temperatureProperty() {
    return temperature;
    }
    
/**
    * @return Temperature of the booster in Celsius
    */
    public final Float getTemperature () {
    return temperatureProperty().get();
    };
    
    /**
    * @param value, Temperature in Celsius
    */
    public final void setTemperature(Float value) {
    // The update is queued on the FX thread, so getTemperature may still return the old value
    // right after this call. This lets polling threads set the value.
    Platform.runLater(new Runnable() {
        @Override
        public void run() {
        temperatureProperty().set(value);
        }
        });
    };
	
	
    /**
     * Get command to read current settings from the Booster
     * @return
     */
    @Override
    protected boolean recvUConBoosterConfig() {
        byte recvData[];
        
        if(dev == null)
            return false;
        
        byte sendData[] = new byte[1];        //Length of the command without type and length
        sendData[0] = (byte) (getAddr().intValue() & 0xFF);
        
        // Reply byte 0 is not read here; settings come from bytes 1 to 4, with ticks and offTime
        // taken as unsigned 0 to 255.
        if((recvData=dev.sendPacket((byte) 0x93, sendData, 0)) != null){
            ticks       = ((int) recvData[1]) & 0xff;
            offTime     = ((int) recvData[2]) & 0xff;
            startMode   = recvData[3] != 0;
            railcom     = recvData[4] != 0;
            return true;
        }
        return false;
    }
    
    /**
     * Get command to read current values from the Booster
     */
    @Override
    protected boolean recvUConPollCurrent() {
        byte recvData[];
        
        if(dev == null)
            return false;
        
        byte sendData[] = new byte[1];        //Length of the command without type and length
        
        sendData[0] = (byte) (getAddr().intValue() & 0xFF);

        if((recvData = dev.sendPacket((byte) 0x92, sendData, 0)) != null) {
            // Byte 0 is the valid flag. When it is not 1 the values stay unchanged, but the method
            // still returns true because the device answered.
            if(recvData[0] == 1) {
                // The raw byte is scaled by 17/146. Example: 146 gives 17.0 V and 255 gives about
                // 29.7 V.
                this.setVoltage((float) ( ( (recvData[2] & 0xFF) * 17) / 146.0));								//Voltage in Volts
                // 127 maps to 1.5 A, so 255 reads about 3.0 A.
                this.setCurrentA((float) (((recvData[3] & 0xFF) * 1.5) / 127.0));								//Current in Ampere for the V+ output (LoASt)
                this.setCurrentB((float) (((recvData[4] & 0xFF) * 1.5) / 127.0));										//Current in Ampere for the G- output (loCo)
                
                // The raw value is offset by 82. Example: 107 gives 25 °C, and values below 82
                // give negative temperatures.
                this.setTemperature((float) ((recvData[5] & 0xFF) - 82.0)); 	// Temperature of the booster

            } // else valid flag not true so data hasn't been set get out of here.

            return true;
        }
        return false;
    }
    

    /**
     * Send command to set data on the Booster.
     * @return
     */
    @Override
    public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom) {

        if(dev == null)
            return false;
        byte sendData[] = new byte[7];        //Length of the command without type and length

        // The 0x55 0xAA pair precedes the address in every settings write.
        sendData[0] = 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr().intValue() & 0xFF);        //2. position of data is addr
        // ticks and offTime are cut to their low 8 bits. Example: 300 is sent as 44, while the
        // field below still stores 300.
        sendData[3] = (byte) ticks;            //3. position of data is the count of ticks
        sendData[4] = (byte) offTime;    //4. position of data is the off time after shortcut detection
        sendData[5] = (byte) (startMode ? 1 : 0);
        sendData[6] = (byte) (railcom ? 1 : 0);

        // The local fields are updated only after the device answered, so a failed send keeps the
        // old cached settings.
        if(dev.sendPacket((byte) 0x94, sendData, 0) != null){
            this.offTime = offTime;
            this.ticks = ticks;
            this.startMode = startMode;
            this.railcom = railcom;
            return true;
        }
        return false;
    }
}
