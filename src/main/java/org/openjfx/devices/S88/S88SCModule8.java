/*
 * Models an eight-channel occupancy module whose sixteen inputs split into eight occupancy bits
 * and eight shortcut bits, and which also carries RailCom and current readings. Each channel is a
 * RailCom input channel made in initChannels, and any change to a channel's occupied or shortcut
 * flag refreshes the status text. The detect, shortcut and RailCom levels of each channel are kept
 * in three local arrays. recvSettings fills these arrays from the device, the setters change them
 * locally, and sendSettings writes one channel's three levels back. Current readings and decoder
 * addresses are fetched on request and applied to the channels on the JavaFX thread.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class S88SCModule8 extends S88ModulObject {
    private ImageView icon;
    /**
     * The three level arrays share one indexing, channel 0 to 7, and mirror the device's
     * per-channel settings.
     */
    private byte[] detectLevels = new byte[8];
    private byte[] shortcutLevels = new byte[8];
    private byte[] railcomLevels = new byte[8];

    public S88SCModule8(int addr, S88Commander dev) {
        super("GBM 8", addr, dev);
        icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/GBM8.png")));
    }

    @Override
    public final ImageView getIcon() {
        return new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/GBM8.png")));
    }

    @Override
    public byte getType() {
        return 0x31;
    }

    @Override
    public String getObjectType() {
        return bundle.getString("S888GBMText");
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-8-GBM.png";
    }

    @Override
    public boolean isProgrammable() {
        return true;
    }
    @Override
    public int getNumOut() {
        // This is twice the channel count: inputs 0 to 7 are occupancy and 8 to 15 are shortcut,
        // as setInput and setInputs split them.
        return 16;
    }
    @Override
    public int getChannelCnt() {
        return 8;
    }
    @Override
    public boolean hasRailCom () {
        return true;
    }
    @Override
    public boolean hasCurrent () {
        return true;
    }

    @Override
    protected void initChannels() {
        // Every channel is made as the RailCom subtype so that the casts in setInput, setInputs
        // and the receive methods hold.
        for (int idx = 0; idx < getChannelCnt(); idx++) {
            channels[idx] = new S88RailComInputChannel(idx, this);
            channels[idx].occupiedProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
            ((S88RailComInputChannel) channels[idx]).shortcutProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
        }
    }

    @Override
    public void setInput (int channelIdx, boolean status) {
        // An index below 8 sets that channel's occupancy, while 8 to 15 map back to channel idx-8
        // as a shortcut flag, so input 11 sets shortcut on channel 3; higher indices are ignored.
        if (channelIdx < getChannelCnt()) channels[channelIdx].setOccupied(status);
        else if (channelIdx < 2*getChannelCnt()) ((S88RailComInputChannel) channels[channelIdx - getChannelCnt()]).setShortcut(status);
    }

    @Override
    public void setInputs(Integer inputs) {
        super.setInputs(inputs);
        // After the superclass has processed the word, bit i+8 becomes the shortcut flag of
        // channel i; for example, 0x0401 sets shortcut on channel 2.
        for (int i = 0; i < getChannelCnt(); i++) {
            ((S88RailComInputChannel) channels[i]).setShortcut((inputs & (1 << (i + 8))) > 0);
        }
    }

    public byte getDetectLevel(int channelNr) {
        // An index past the last channel reads as 0, and a write to it in the matching setter is
        // dropped.
        if (channelNr < detectLevels.length) return detectLevels[channelNr];
        else return 0;
    }

    public void setDetectLevel(int channelNr, byte value) {
        if (channelNr < detectLevels.length) detectLevels[channelNr] = value;
    }

    public byte getShortcutLevel(int channelNr) {
        if (channelNr < shortcutLevels.length) return shortcutLevels[channelNr];
        else return 0;
    }

    public void setShortcutLevel(int channelNr, byte value) {
        if (channelNr < shortcutLevels.length) shortcutLevels[channelNr] = value;
    }

    public byte getRailcomLevel(int channelNr) {
        if (channelNr < railcomLevels.length) return railcomLevels[channelNr];
        else return 0;
    }

    public void setRailcomLevel(int channelNr, byte value) {
        if (channelNr < railcomLevels.length) railcomLevels[channelNr] = value;
    }

    @Override
    protected boolean recvSpecial () {
        return true;
    }

    /**
     * Sends this module's address with command 0xaa. The first reply byte is a count, and only
     * when it covers all eight channels are bytes 1 to 8 applied as unsigned currents 0 to 255.
     * Returns true whether or not a reply came.
     */
    public boolean recvCurrentLevel() {
        byte[] receiveData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (getAddr() & 0xff);

        if ((receiveData = dev.sendPacket((byte) 0xaa, sendData, 0)) != null) {
            if (receiveData.length > 0 && receiveData[0] >= getChannelCnt()) {
                Platform.runLater(() -> {
                    for (int i = 0; i < getChannelCnt(); i++) {
                        ((S88RailComInputChannel) getChannel(i)).setCurrent(receiveData[1 + i] & 0xff);
                    }
                });
            }
        }
        return true;
    }

    public boolean recvLokAddrs() {
        byte[] receiveData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (getAddr() & 0xff);

        if ((receiveData = dev.sendPacket((byte) 0xa7, sendData, 0)) != null) {
            // The reply is byte 0 as the entry count, then three bytes per entry: the channel
            // index, then a 15-bit address whose high byte's top bit is passed as a separate flag.
            // For example, entry 2, 0x83, 0x10 adds address 784 with the flag set on channel 2.
            if (receiveData.length > 0) {
                Platform.runLater(() -> {
                    int cnt = receiveData[0] & 0xff;
                    for (int i = 0; i < cnt; i++) {
                        S88RailComInputChannel channel = (S88RailComInputChannel) this.getChannel(receiveData[1 + 3*i]);
                        channel.addDccAddr((receiveData[1 + 3*i+1] & 0x7f) << 8 | receiveData[1 + 3*i+2] & 0xff, (receiveData[1 + 3*i+1] & 0x80) != 0);
                    }
                });
            }
        }
        return true;
    }

    public boolean recvSettings () {
        byte[] receiveData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (getAddr() & 0xff);

        if ((receiveData = dev.sendPacket((byte) 0xa8, sendData, 0)) != null) {
            // The reply must count at least 24 bytes: bytes 1 to 8 are detect levels, 9 to 16
            // shortcut levels and 17 to 24 RailCom levels. Only the local arrays change here, so
            // no Platform.runLater is used.
            if (receiveData.length > 0 && receiveData[0] >= 3*getChannelCnt()) {
                for (int i = 0; i < this.getChannelCnt(); i++) {
                    this.detectLevels[i] = receiveData[1 + i];
                    this.shortcutLevels[i] = receiveData[1 + i + 8];
                    this.railcomLevels[i] = receiveData[1 + i + 16];
                }
            }
        }
        return true;
    }

    /**
     * Sends the address, a length byte of 4, the channel number and that channel's three levels
     * with command 0xa9. Returns false for a channel outside 0 to 7 or when no reply comes.
     */
    public boolean sendSettings(int channelNr) {
        if ((channelNr >= 0) && (channelNr < this.getChannelCnt())){
            byte[] sendData = new byte[6];
            sendData[0] = (byte) (getAddr() & 0xff);
            sendData[1] = 4; //length
            sendData[2] = (byte) channelNr; // channel

            sendData[3] = detectLevels[channelNr];
            sendData[4] = shortcutLevels[channelNr];
            sendData[5] = railcomLevels[channelNr];

            if (dev.sendPacket((byte) 0xa9, sendData, 0) != null) {
                return true;
            }
        }
        return false;
    }
}
