/*
 * Models an eight-channel module whose channels are RailCom channels that carry occupancy,
 * shortcut, current and locomotive addresses. It also keeps detect, shortcut and RailCom levels
 * for each channel. Input words and input indices are split so the low half sets occupancy and the
 * high half sets the shortcut flags. Each recv method sends the module address to the device with
 * a command byte and decodes the reply, pushing channel changes onto the JavaFX thread. The levels
 * read by recvSettings are kept in local arrays that the accessors edit and sendSettings writes
 * back one channel at a time.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class S88Infra8 extends S88ModulObject {
    
    private ImageView icon;
    
    /**
     * One byte per channel, indexed by channel number; filled by recvSettings and written back by
     * sendSettings.
     */
    private byte[] detectLevels = new byte[8];
    private byte[] shortcutLevels = new byte[8];
    private byte[] railcomLevels = new byte[8];

    /**
     * By the time this body runs, the base constructor has already built the channels through
     * initChannels and started the background name read; only then are the icon and power set.
     */
    public S88Infra8(int addr, S88Commander dev) {
        super("DC-Car-8Com", addr, dev);
        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/Infra8.png")));
        setPower(true);
    }
    
    @Override
    public final ImageView getIcon() {
        return new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/Infra8.png")));
    }

    @Override
    public byte getType() {
        return 0x33;
    }

    @Override
    public String getObjectType() {
        return bundle.getString("S88INFRA8Text");
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-DC-Car-8COM.png";
    }

    @Override
    public boolean isProgrammable() {
        return true;
    }

    @Override
    public int getNumOut() {
        return 16;
    }

    @Override
    public int getChannelCnt() {
        return 8;
    }

    @Override
    public boolean hasRailCom() {
        return true;
    }

    @Override
    public boolean hasCurrent() {
        return true;
    }
    
    /**
     * Called from the base constructor before this class's field initializers run, so it must not
     * touch the level arrays. Each channel's occupancy and shortcut changes rebuild the status
     * text.
     */
    @Override
    protected void initChannels() {
        for (int idx = 0; idx < getChannelCnt(); idx++) {
            channels[idx] = new S88RailComInputChannel(idx, this);
            channels[idx].occupiedProperty().addListener(
                    (obs, oldStatus, newStatus) -> updateStatusText()
            );
            ((S88RailComInputChannel)channels[idx]).shortcutProperty().addListener(
                    (obs, oldStatus, newStatus) -> updateStatusText()
            );
        }
    }
    
    /**
     * Indices 0 to 7 set occupancy, and 8 to 15 set the shortcut of channel index minus 8; for
     * example, 11 sets the shortcut of channel 3. Larger indices are ignored.
     */
    @Override
    public void setInput(int channelIdx, boolean status) {
        if (channelIdx < getChannelCnt()) {
            channels[channelIdx].setOccupied(status);
        }
        else if (channelIdx < 2 * getChannelCnt()) {
            ((S88RailComInputChannel)channels[channelIdx - getChannelCnt()]).setShortcut(status);
        }
    }

    /**
     * Example: 0x0201 marks channel 0 occupied and puts channel 1 in shortcut.
     */
    @Override
    public void setInputs(Integer inputs) {
        super.setInputs(inputs);
        // the upper byte carries the shortcut flags of the channels
        for (int i = 0; i < getChannelCnt(); i++) {
            ((S88RailComInputChannel)channels[i]).setShortcut((inputs & (1 << (i + 8))) > 0);
        }
    }
    
    /**
     * Channel numbers from 8 up read as 0 here, and the matching setters ignore them.
     */
    public byte getDetectLevel(int channelNr) {
        if (channelNr < detectLevels.length) {
            return detectLevels[channelNr];
        }
        return 0;
    }
    public void setDetectLevel(int channelNr, byte value) {
        if (channelNr < detectLevels.length) {
            detectLevels[channelNr] = value;
        }
    }

    public byte getShortcutLevel(int channelNr) {
        if (channelNr < shortcutLevels.length) {
            return shortcutLevels[channelNr];
        }
        return 0;
    }
    public void setShortcutLevel(int channelNr, byte value) {
        if (channelNr < shortcutLevels.length) {
            shortcutLevels[channelNr] = value;
        }
    }

    public byte getRailcomLevel(int channelNr) {
        if (channelNr < railcomLevels.length) {
            return railcomLevels[channelNr];
        }
        return 0;
    }
    public void setRailcomLevel(int channelNr, byte value) {
        if (channelNr < railcomLevels.length) {
            railcomLevels[channelNr] = value;
        }
    }
    
    @Override
    protected boolean recvSpecial() {
        return true;
    }
    
    /**
     * Sends command 0xAA with the address. If the reply's first byte is at least 8 and the reply
     * holds at least 9 bytes, channel i gets its current from byte 1+i as an unsigned value.
     * Returns true whether or not a reply arrived.
     */
    public boolean recvCurrentLevel() {
        byte[] receiveData, sendData;
        sendData = new byte[1];
        sendData[0] = (byte)(getAddr() & 0xff);
        if ((receiveData = getDevice().sendPacket((byte)0xAA, sendData, 0)) != null) {
            if (receiveData.length > getChannelCnt() && receiveData[0] >= getChannelCnt()) {
                // Channel properties are updated on the JavaFX application thread.
                Platform.runLater(() -> {
                    for (int i = 0; i < getChannelCnt(); i++) {
                        ((S88RailComInputChannel)getChannel(i)).setCurrent(receiveData[1 + i] & 0xff);
                    }
                });
            }
        }
        return true;
    }
    
    public boolean recvLokAddrs() {
        byte[] receiveData, sendData;
        sendData = new byte[1];
        sendData[0] = (byte)(getAddr() & 0xff);
        if ((receiveData = getDevice().sendPacket((byte)0xA7, sendData, 0)) != null) {
            if (receiveData.length > 0) {
                Platform.runLater(() -> {
                    // each entry: channel, address high byte (bit 7 = direction), address low byte
                    int cnt = receiveData[0] & 0xff;
                    // Stops at the count byte or at the first entry that does not fit wholly in
                    // the reply, and skips channel numbers of 8 and above. For example, entry
                    // 0x02, 0x8C, 0x34 adds address 0x0C34 = 3124 with direction true to channel
                    // 2.
                    for (int i = 0; i < cnt && 1 + (3 * i) + 2 < receiveData.length; i++) {
                        int channelIdx = receiveData[1 + (3 * i)] & 0xff;
                        if (channelIdx >= getChannelCnt()) {
                            continue;
                        }
                        S88RailComInputChannel channel = (S88RailComInputChannel)getChannel(channelIdx);
                        channel.addDccAddr(((receiveData[1 + (3 * i) + 1] & 0x7f) << 8) | (receiveData[1 + (3 * i) + 2] & 0xff),
                                (receiveData[1 + (3 * i) + 1] & 0x80) != 0);
                    }
                });
            }
        }
        return true;
    }
    
    /**
     * Sends 0xA8; the reply must hold a count of at least 24 and at least 25 bytes. After the
     * count byte come eight detect, eight shortcut and eight RailCom levels. The arrays are
     * written on the calling thread and nothing is notified. Returns true in all cases.
     */
    public boolean recvSettings() {
        byte[] receiveData, sendData;
        sendData = new byte[1];
        sendData[0] = (byte)(getAddr() & 0xff);
        if ((receiveData = getDevice().sendPacket((byte)0xA8, sendData, 0)) != null) {
            if (receiveData.length >= 1 + 2 * 8 + getChannelCnt() && receiveData[0] >= (3 * getChannelCnt())) {
                for (int i = 0; i < getChannelCnt(); i++) {
                    detectLevels[i] = receiveData[1 + i];
                    shortcutLevels[i] = receiveData[1 + i + 8];
                    railcomLevels[i] = receiveData[1 + i + 2 * 8];
                }                
            }
        }
        return true;
    }
    
    /**
     * Sends 0xA9 with the address, sub-command 0x04, the channel and its three stored levels.
     * Returns true only when the device gives a reply, and returns false without sending for
     * channels outside 0 to 7.
     */
    public boolean sendSettings(int channelNr) {
        if (channelNr < 0 || channelNr >= getChannelCnt()) return false;
        byte[] sendData = new byte[6];
        sendData[0] = (byte)(getAddr() & 0xff);
        sendData[1] = 0x04;
        sendData[2] = (byte)channelNr;
        sendData[3] = detectLevels[channelNr];
        sendData[4] = shortcutLevels[channelNr];
        sendData[5] = railcomLevels[channelNr];
        if (getDevice().sendPacket((byte)0xA9, sendData, 0) != null) {
            return true;
        }
        return false;
    }
}
