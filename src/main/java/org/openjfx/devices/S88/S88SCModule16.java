/*
 * Describes a programmable sixteen-channel S88 feedback module with type 0x32. Address handling,
 * naming, channel-name reads and input decoding are left to S88ModulObject.
 */
package org.openjfx.devices.S88;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class S88SCModule16 extends S88ModulObject {
    
    private ImageView icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/RM16.png")));

    public S88SCModule16(int addr, S88Commander dev) {
        super("RM 16", addr, dev);
    }
    
    @Override
    public final ImageView getIcon() {
        return new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/RM16.png")));
    }

    @Override
    public byte getType() {
        return 0x32;
    }

    @Override
    public String getObjectType() {
        return bundle.getString("S88RM16Text");
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-RM-16+.png";
    }

    @Override
    public boolean isProgrammable() {
        // Because the module is programmable, its channel names are read from the device with
        // command 0xA5 and can be written with sendChannelName.
        return true;
    }

    @Override
    public int getNumOut() {
        return 16;
    }

    @Override
    public int getChannelCnt() {
        // With sixteen channels, the base setInputs reads bits 0 to 15 and the status text ends in
        // sixteen digits.
        return 16;
    }

    
}
