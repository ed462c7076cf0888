/*
 * Holds one input of an S88 module: an observable name and occupancy flag, plus the owning module
 * and channel number used to address the device. Name updates are pushed to the JavaFX thread, and
 * sendChannelName writes the name to the module before changing it locally.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class S88InputChannel {
    
    private final StringProperty channelName =  new SimpleStringProperty();
    private final BooleanProperty occupied = new SimpleBooleanProperty();
    S88ModulObject dev;
    int channelNum;

    S88InputChannel(int channelNum, S88ModulObject dev) {
        this.dev = dev;
        this.channelNum = channelNum;
    }
    
    public final StringProperty channelNameProperty() {
        return channelName;
    }
    
    public final String getChannelName() {
        return channelName.get();
    }

    /**
     * The value is set later on the JavaFX thread, so getChannelName may still return the old
     * value right after this call.
     */
    public final void setChannelName(String name) {
        Platform.runLater(() -> channelName.set(name));
    }
    
    /**
     * Only programmable modules are written. Packet 0xA4 carries the address, channel, length and
     * the low byte of each character; the local name changes only when the device replies.
     */
    public final void sendChannelName(String name) {
        if (dev.isProgrammable()) {
            byte[] sendData = new byte[3 + name.length()];
            sendData[0] = (byte)(dev.getAddr() & 0xff);
            sendData[1] = (byte)channelNum;
            sendData[2] = (byte)name.length();
            for (int i = 0; i < name.length(); i++) {
                sendData[3 + i] = (byte)(name.charAt(i) & 0xff);
            }
            if (dev.getDevice().sendPacket((byte)0xA4, sendData, 0) != null) {
                Platform.runLater(() -> setChannelName(name));
            }
        }
    }
    
    public final BooleanProperty occupiedProperty() {
        return occupied;
    }

    public final Boolean getOccupied() {
        return occupied.get();
    }

    public void setOccupied(Boolean occupied) {
        this.occupied.set(occupied);
    }
}
