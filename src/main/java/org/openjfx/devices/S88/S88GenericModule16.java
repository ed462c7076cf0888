/*
 * A generic S88 module with 16 inputs, built for two adjacent generic slots or for an unknown type
 * code; it reports no programming support.
 */
package org.openjfx.devices.S88;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.openjfx.devices.TreeObject;

public class S88GenericModule16 extends S88ModulObject {

    private ImageView icon;

    public S88GenericModule16(int addr, S88Commander dev) {
        super("Generic 16", addr, dev);
        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/S88_16.png")));
    }

    @Override
    public final ImageView getIcon() {
        return new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/S88_16.png")));
    }

    @Override
    public byte getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getObjectType() {
        return bundle.getString("S88Generic16Text");
    }

    @Override
    public boolean isProgrammable() {
        return false;
    }

    @Override
    public int getNumOut() {
        // The programming status poll in S88BusObject advances its reply index by getNumOut()/8,
        // so this module takes two bytes there.
        return 16;
    }

    @Override
    public int getChannelCnt() {
        return 16;
    }

}
