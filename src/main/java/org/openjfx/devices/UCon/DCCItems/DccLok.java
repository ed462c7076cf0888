/*
 * Models one DCC locomotive whose speed, direction and functions F0 to F12 are JavaFX properties.
 * Changing a property makes its listener send a speed or function command through the device, and
 * a binding keeps the inherited info text in step with the same properties. Commands go out only
 * while the device is present and DCC is active; otherwise changes stay local and nothing is sent.
 */
package org.openjfx.devices.UCon.DCCItems;

import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.openjfx.devices.UCon.DCC;

public class DccLok extends DccItem {

	enum SpeedSteps {step14,step28, step128};
	
	SpeedSteps speedSteps = SpeedSteps.step28;
	
	IntegerProperty speed = new SimpleIntegerProperty();
	BooleanProperty direction = new SimpleBooleanProperty();
	BooleanProperty f0 = new SimpleBooleanProperty();
	BooleanProperty f1 = new SimpleBooleanProperty();
	BooleanProperty f2 = new SimpleBooleanProperty();
	BooleanProperty f3 = new SimpleBooleanProperty();
	BooleanProperty f4 = new SimpleBooleanProperty();
	BooleanProperty f5 = new SimpleBooleanProperty();
	BooleanProperty f6 = new SimpleBooleanProperty();
	BooleanProperty f7 = new SimpleBooleanProperty();
	BooleanProperty f8 = new SimpleBooleanProperty();
	BooleanProperty f9 = new SimpleBooleanProperty();
	BooleanProperty f10 = new SimpleBooleanProperty();
	BooleanProperty f11 = new SimpleBooleanProperty();
	BooleanProperty f12 = new SimpleBooleanProperty();
	
	public DccLok(int dccAddr, DCC device, ResourceBundle bundle ) {
		super(dccAddr, device, bundle);
		// Builds the info text from direction, speed and each active function; for example
		// direction true, speed 12, F0 and F3 on gives "<12 F0 F3", and with direction false and
		// nothing on, ">0".
		dccInfo.bind(Bindings.when(direction).then("<").otherwise(">").concat(speed.asString()).concat(
				Bindings.when(f0).then(" F0").otherwise(""))
				.concat(Bindings.when(f1).then(" F1").otherwise(""))
				.concat(Bindings.when(f2).then(" F2").otherwise(""))
				.concat(Bindings.when(f3).then(" F3").otherwise(""))
				.concat(Bindings.when(f4).then(" F4").otherwise(""))
				.concat(Bindings.when(f5).then(" F5").otherwise(""))
				.concat(Bindings.when(f6).then(" F6").otherwise(""))
				.concat(Bindings.when(f7).then(" F7").otherwise(""))
				.concat(Bindings.when(f8).then(" F8").otherwise(""))
				.concat(Bindings.when(f9).then(" F9").otherwise(""))
				.concat(Bindings.when(f10).then(" F10").otherwise(""))
				.concat(Bindings.when(f11).then(" F11").otherwise(""))
				.concat(Bindings.when(f12).then(" F12").otherwise("")));
		// JavaFX change listeners fire only when the value really differs, so setting the same
		// speed or direction again sends nothing; both paths resend the full speed/direction pair
		// with the stop flag cleared.
		speed.addListener((obj,o,n) -> {sendSpeed(n.intValue(), direction.get(), false);});
		direction.addListener((obj,o,n) -> {sendSpeed(speed.get(), n, false);});
		// Each function property maps to its own number, so F0 to F12 each send one function
		// command carrying just their new state.
		f0.addListener((obj,o,n) -> {sendFunction(0,n);});
		f1.addListener((obj,o,n) -> {sendFunction(1,n);});
		f2.addListener((obj,o,n) -> {sendFunction(2,n);});
		f3.addListener((obj,o,n) -> {sendFunction(3,n);});
		f4.addListener((obj,o,n) -> {sendFunction(4,n);});
		f5.addListener((obj,o,n) -> {sendFunction(5,n);});
		f6.addListener((obj,o,n) -> {sendFunction(6,n);});
		f7.addListener((obj,o,n) -> {sendFunction(7,n);});
		f8.addListener((obj,o,n) -> {sendFunction(8,n);});
		f9.addListener((obj,o,n) -> {sendFunction(9,n);});
		f10.addListener((obj,o,n) -> {sendFunction(10,n);});
		f11.addListener((obj,o,n) -> {sendFunction(11,n);});
		f12.addListener((obj,o,n) -> {sendFunction(12,n);});
	}

	@Override
	public String getType() {
		return bundle.getString("DccLocomotive");
	}
	
	public IntegerProperty speedProperty() {
		return speed;
	}
	
	public BooleanProperty directionProperty() {
		return direction;
	}
	
	public BooleanProperty f0Property() {
		return f0;
	}
	
	public BooleanProperty f1Property() {
		return f1;
	}
	
	public BooleanProperty f2Property() {
		return f2;
	}
	
	public BooleanProperty f3Property() {
		return f3;
	}
	
	public BooleanProperty f4Property() {
		return f4;
	}
	
	public BooleanProperty f5Property() {
		return f5;
	}
	
	public BooleanProperty f6Property() {
		return f6;
	}
	
	public BooleanProperty f7Property() {
		return f7;
	}
	
	public BooleanProperty f8Property() {
		return f8;
	}
	
	public BooleanProperty f9Property() {
		return f9;
	}
	
	public BooleanProperty f10Property() {
		return f10;
	}
	
	public BooleanProperty f11Property() {
		return f11;
	}
	
	public BooleanProperty f12Property() {
		return f12;
	}
	
	/**
	 * Sends speed 0 with the stop flag set and the current direction, without touching the speed
	 * property, so the property and info text keep the old speed.
	 */
	public void stop() {
		sendSpeed(0,direction.get(), true);
	}
	
	/**
	 * Builds a five-byte payload (0x31, address low, address high, flags, speed) and sends it as
	 * packet 0xC1; returns true only when sendPacket returns a non-null result.
	 */
	private boolean sendSpeed(int speed, boolean direction, boolean stop) {
		byte[] sendData = new byte[5];
        
        // Without a device or with DCC inactive the command is dropped and false is returned; the
        // listeners ignore the result.
        if (device.getDevice() != null && device.getDccActive()) {
        	sendData[0] = 0x31;
        	sendData[1] = (byte) (dccAddr & 0xff);	//low
        	// Address 1234 (0x04D2) gives low byte 0xD2 and high byte 0x04; bits above 16 are cut
        	// off by the byte cast.
        	sendData[2] = (byte) (dccAddr >> 8);	//high
            // Bit 7 carries the direction and bit 6 the stop flag, so direction true with stop
            // gives 0xC0.
            sendData[3] = (byte)((direction?0x80:0)|(stop?0x40:0));
            // Only the low eight bits are sent: speed 300 becomes 44.
            sendData[4] = (byte)(speed & 0xFF);
            if (device.getDevice().sendPacket((byte)0xC1, sendData, 0) != null) {
                return true;
            } else {
            	return false;
            } 
        } else {
            return false;
        }
	}
	
	/**
	 * Same five-byte layout as sendSpeed but as packet 0xC2, with the function number in byte 3
	 * and 1 or 0 for on or off in byte 4.
	 */
	private boolean sendFunction(int function, boolean state) {
		byte[] sendData = new byte[5];
        
        if (device.getDevice() != null && device.getDccActive()) {
        	sendData[0] = 0x31;
        	sendData[1] = (byte) (dccAddr & 0xff);	//low
        	sendData[2] = (byte) (dccAddr >> 8);	//high
            sendData[3] = (byte)(function & 0xFF);
            sendData[4] = (byte)(state?1:0);
            if (device.getDevice().sendPacket((byte)0xC2, sendData, 0) != null) {
                return true;
            } else {
            	return false;
            } 
        } else {
            return false;
        }
	}
	
}
