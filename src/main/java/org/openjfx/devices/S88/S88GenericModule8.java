/*
 * Describes a fixed eight-channel S88 feedback module that cannot be programmed. S88ModulObject
 * handles its address, naming and input decoding.
 */
package org.openjfx.devices.S88;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class S88GenericModule8 extends S88ModulObject {
    
    private ImageView icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/S88_8.png")));

    public S88GenericModule8(int addr, S88Commander dev) {
        super("Generic 8", addr, dev);
    }
    
    @Override
    public final ImageView getIcon() {
        return new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/S88_8.png")));
    }

    @Override
    public byte getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getObjectType() {
        return bundle.getString("S88Generic8Text");
    }

    /**
     * Returning false makes recvChannelNames give every channel a default numbered label instead
     * of querying the device.
     */
    @Override
    public boolean isProgrammable() {
        return false;
    }

    @Override
    public int getNumOut() {
        return 8;
    }

    @Override
    public int getChannelCnt() {
        // With eight channels, the base setInputs reads bits 0 to 7 and the status text ends in
        // eight digits.
        return 8;
    }

    
}
