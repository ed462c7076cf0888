/*
 * Base for an S88 feedback module shown in the device tree. It keeps the module address, the
 * programming, power and RailCom flags, an array of input channels and a status string, and talks
 * to the S88Commander through sendPacket with a command byte and the address. The constructor
 * builds the channels and ties address and programming changes to the display name and status
 * text. It then reads the module name on a background thread, and only afterwards forwards local
 * renames to the device. populateView loads the module tab and fetches channel names and subclass
 * data in another background task.
 */
package org.openjfx.devices.S88;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.S88ModuleController;

public abstract class S88ModulObject extends TreeObject<TreeObject<?>> {
    
    private final IntegerProperty addr = new SimpleIntegerProperty();
    private final BooleanProperty progMode = new SimpleBooleanProperty();
    private final BooleanProperty power = new SimpleBooleanProperty();
    private final BooleanProperty railcom = new SimpleBooleanProperty();
    protected ReadOnlyStringWrapper statusText = new ReadOnlyStringWrapper();

    /**
     * Sized during construction by calling the subclass's getChannelCnt before the subclass's
     * fields exist, so that method has to return a value that needs no instance state.
     */
    protected S88InputChannel[] channels = new S88InputChannel[this.getChannelCnt()];
    
    AnchorPane moduleView;
    S88ModuleController module;

    protected int       type;
    protected S88Commander  dev;

    public S88ModulObject(String name, int addr, S88Commander dev) {
        super(name);
        this.dev = dev;

        // Channels must exist before the listeners below fire updateStatusText, which reads every
        // channel.
        initChannels();

        addrProperty().addListener(
            (obs, oldStatus, newStatus) -> {
                updateDisplayName();
                updateStatusText();
            }
        );
        // The address listener is registered first, so this call builds the display name and
        // status text as long as the value differs from the property's initial 0.
        setAddr(addr);
        progModeProperty().addListener(
                (obs, oldStatus, newStatus) -> updateStatusText()
        );
        
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception { 
                recvName();
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                return 0;
            }
            // succeeded runs on the JavaFX thread. Attaching the name listener only here keeps the
            // name read by recvName from being sent straight back to the device.
            protected void succeeded() {
                super.succeeded();
                // only send name changes after the initial name has been read
                nameProperty().addListener((obs, oldStatus, newStatus) -> sendName(newStatus));
            }
        };
        new Thread(task).start();

    }
    
    @Override
    public void stop() {
        // Releases the device; getDevice returns null afterwards.
        dev = null;
        super.stop();
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() {
        return FXCollections.emptyObservableList();
    }
    
    @Override
    public void populateView(Tab view) {
        // Address 255, the unprogrammed address produced by setAddr, gets no view.
        if (getAddr() == 255) return;
        
        try {
            Locale     locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("S88Module.fxml"));
            moduleView = (AnchorPane)loader.load();
            moduleView.getStylesheets().add("org/openjfx/programmerfx/s88bus.css");
            module = loader.getController();
            view.setContent(moduleView);
            view.setClosable(true);
            setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
            // Device reads run off the JavaFX thread. Channel names are read before recvSpecial,
            // and the loaded status is set only after both finish.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception { 
                    recvChannelNames();
                    recvSpecial();
                    setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                    return 0;
                }
            };
            new Thread(task).start();
                    
        } catch (IOException e) {
            e.printStackTrace();
        }
        module.setObject(this);
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        throw new IllegalStateException("Information has no child items");
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected void createMenu() {
        MenuItem item = new MenuItem(bundle.getString("RenameMenu"));
        item.setOnAction(e -> treeCell.startEdit());
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    protected void initChannels() {
        for (int idx = 0; idx < getChannelCnt(); idx++) {
            channels[idx] = new S88InputChannel(idx, this);
            channels[idx].occupiedProperty().addListener(
                    (obs, oldStatus, newStatus) -> updateStatusText()
            );
        }
        updateStatusText();
    }
    
    @Override
    protected void updateDisplayName() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                displayName.set(String.format("[%d] %s", getAddr(), getName()));
            }
        });
    }
    
    public final String getStatusText() {
        return statusText.get();
    }
    public final ReadOnlyStringProperty statusTextProperty() {
       return statusText.getReadOnlyProperty();
    }
    /**
     * Builds the address, the programming flag and one digit per channel, joined with colons. For
     * example, 5:0:01000000 means address 5, programming off and only channel 1 occupied. RailCom
     * channels show 2 for a shortcut, which wins over occupancy.
     */
    protected void updateStatusText() {
        String  status = new String();
        
        status += getAddr();
        status += ":";
        status += (getProgMode()) ? 1 : 0;
        status += ":";
        for (int i = 0; i < getChannelCnt(); i++) {
            // This is an exact class match, so only S88RailComInputChannel itself gets the
            // shortcut digit, not any subclass of it.
            if (channels[i].getClass() == S88RailComInputChannel.class) {
                status += ((S88RailComInputChannel)channels[i]).getShortcut() ? "2" : channels[i].getOccupied() ? "1" : "0";
            } else {
                status += channels[i].getOccupied() ? "1" : "0";
            }
        }
        statusText.set(status);
    }

    public final IntegerProperty addrProperty() {
        return addr;
    }

    public final Integer getAddr() {
        if (addrProperty() != null)
            return addrProperty().get();
        return 0;
    }

    /**
     * Values above 99 other than 255 keep only their low 7 bits, then become 255 if still above
     * 99. For example, 130 becomes 2, while 228 becomes 100 and then 255.
     */
    public final void setAddr(Integer addr) {
        if (addr > 99 && addr != 255) addr &= 0x7f;
        if (addr > 99 && addr != 255) addr = 255;
        addrProperty().set(addr);
    }
    
    public abstract byte getType();
    public abstract int getNumOut();
    
    public abstract int getChannelCnt();

    /**
     * Returns null for numbers at or above the channel count.
     */
    public final S88InputChannel getChannel(int channelNum) {
        if (channelNum < getChannelCnt())
            return channels[channelNum];
        else
            return null;
    }
    
    public S88ModulObject getObject() {
        return this;
    }
    
    public S88Commander getDevice() {
        return dev;
    }
    
    public void setInput(int channelIdx, boolean status) {
        if (channelIdx < getChannelCnt()) {
            channels[channelIdx].setOccupied(status);
        }
    }

    /**
     * Bit i of inputs sets the occupancy of channel i; for example, 5 marks channels 0 and 2
     * occupied.
     */
    public void setInputs(Integer inputs) {
        System.out.printf("setInputs Addr: %d, Value: %d", getAddr(), inputs);
        for (int i = 0; i < getChannelCnt(); i++) {
            channels[i].setOccupied((inputs & (1 << i)) > 0);
        }
    }
    
    public void setProgMode(boolean pm) {
        progMode.set(pm);
        updateStatusText();
    }
    
    public Boolean getProgMode() {
        return progMode.get();
    }

    public abstract boolean isProgrammable();

    public BooleanProperty powerProperty() {
        return power;
    }
    public void setPower(boolean pw) {
        power.set(pw);
    }
    public Boolean getPower() {
        return power.get();
    }

    public BooleanProperty railcomProperty() {
        return railcom;
    }
    public void setRailcom(boolean rc) {
        railcom.set(rc);
    }
    public Boolean getRailcom() {
        return railcom.get();
    }

    public boolean hasRailCom() {
        return false;
    }
    public boolean hasCurrent() {
        return false;
    }

    @Override
    public ResourceBundle getBundle() {
        return dev.getBundle();
    }
    
    public final BooleanProperty progModeProperty() {
        return progMode;
    }

    /**
     * Addresses of 255, or above 99, get the unprogrammed label without asking the device.
     * Otherwise command 0xA3 returns a length byte followed by characters; the length is capped at
     * the bytes received, and each byte becomes one char. No reply, or a zero length, leaves the
     * name unchanged.
     */
    public void recvName() {
        
        if (getAddr() == 255) {
            setName(bundle.getString("S88UnprogrammedText"));
            return;
        }
        if (getAddr() > 99) {
            setName(bundle.getString("S88UnprogrammedText"));
            return;
        }
        
        byte[] receiveData, sendData;
        sendData = new byte[1];
        sendData[0] = (byte)(addr.get() & 0xff);
        if ((receiveData = dev.sendPacket((byte)0xA3, sendData, 0)) != null && receiveData.length > 0) {
            int cnt = Math.min(receiveData[0] & 0xff, receiveData.length - 1);
            if (cnt > 0) {
                String  s = new String();
                for (int i = 0; i < cnt; i++) {
                    s += (char)(receiveData[i + 1] & 0xff);
                }
                setName(s);
            }
        }
    }
    
    /**
     * Address 0 is never written. Packet 0xA2 holds the address, the length and the low byte of
     * each character.
     */
    private void sendName(String s) {
        if (0 == getAddr()) return;
        
        final int   len = s.length();
        final byte[] sendData = new byte[len + 2];
        sendData[0] = (byte)(addr.get() & 0xff);
        sendData[1] = (byte)len;
        for (int i = 0; i  < len; i++) {
            sendData[2 + i] = (byte)(s.charAt(i) & 0xff);
        }
        dev.sendPacket((byte)0xA2, sendData, 0);
    }

    /**
     * Non-programmable modules with an address other than 255 get numbered default labels without
     * a device query.
     */
    private boolean recvChannelNames() {        
        if (!isProgrammable() && (getAddr() != 255)) {
            for (int channelIdx = 0; channelIdx < getChannelCnt(); channelIdx++) {
                getChannel(channelIdx).setChannelName(dev.getBundle().getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
            }
            return true;
        }
        byte[] receiveData, sendData;
        sendData = new byte[1];
        sendData[0] = (byte)(addr.get() & 0xff);
        // Command 0xA5; false is returned only when the device gives no reply.
        if ((receiveData = dev.sendPacket((byte)0xA5, sendData, 0)) != null) {
            if (receiveData.length == 0) {
                for (int channelIdx = 0; channelIdx < getChannelCnt(); channelIdx++) {
                    getChannel(channelIdx).setChannelName(dev.getBundle().getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
                }
                return true;
            }
            // names are stored length-prefixed one after another
            int idx = 0;
            // For example, bytes 3,'A','B','C',0 name channel 0 ABC and give channel 1 the default
            // label ending in 2. Channels past the end of the data keep their current names.
            for (int channelIdx = 0; channelIdx < getChannelCnt() && idx < receiveData.length; channelIdx++) {
                int cnt = receiveData[idx++] & 0xff;
                cnt = Math.min(cnt, receiveData.length - idx);
                String  s = new String();
                for (int i = 0; i < cnt; i++) {
                    s += (char)(receiveData[idx++] & 0xff);
                }
                if (s.isEmpty()) {
                    getChannel(channelIdx).setChannelName(dev.getBundle().getString("s88ChannelLabelText") + String.valueOf(channelIdx + 1));
                } else {
                    getChannel(channelIdx).setChannelName(s);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Hook run after the channel names in populateView's background task; the base version reads
     * nothing.
     */
    protected boolean recvSpecial() {
        return true;
    }
    
}
