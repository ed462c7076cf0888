/*
 * Represents one S88 bus of the commander as a tree node whose children are module objects built
 * from the device's bus scan. A background task started by the constructor, and again by the
 * rescan menu item, calls recvS88Bus, which queries the device and rebuilds the child list on the
 * JavaFX thread while collecting the addresses from 1 to 96 that no typed module uses. busNum
 * selects the slice of the scan reply that this bus reads. setAddrAndName writes a module address
 * and name back to the device.
 */
package org.openjfx.devices.S88;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.S88BusController;

public class S88BusObject extends TreeObject<S88ModulObject> {

    private ImageView icon;
    private S88Commander dev;

    private AnchorPane busView;
    private S88BusController bus;

    /**
     * Loading task started by the constructor; stop cancels it and drops the reference.
     */
    private Task<Integer> task;
    private final ObservableList<Integer> freeAddresses = FXCollections.observableArrayList();

    /**
     * 1 or 2 picks one half of a split scan; any other value, such as the 3 used for a single bus,
     * covers the whole reply.
     */
    int busNum = 0;

    public S88BusObject(String name, int busNum, S88Commander dev) {
        super(name);
        this.busNum = busNum;
        this.dev = dev;

        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/S88.png")));

        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

        // The scan runs on its own thread; recvS88Bus itself posts the list rebuild to the JavaFX
        // thread.
        task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                getItems().clear();
                recvS88Bus();
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                return 0;
            }
        };
        new Thread(task).start();
    }

    @Override
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        super.stop();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        getItems().add((S88ModulObject) d);
    }

    @Override
    public final ImageView getIcon() {
        return icon;
    }

    @Override
    public String getObjectType() {
        return getName();
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-S88-Commander.png";
    }

    @Override
    public void populateView(Tab view) {
        // Loads the bus FXML with the translated bundle for the default locale and hands this node
        // to its controller.
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("S88Bus.fxml"));
            busView = (AnchorPane) loader.load();
            bus = loader.getController();

            busView.getStylesheets().add("org/openjfx/programmerfx/s88bus.css");

            view.setContent(busView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bus.setObject(this);
    }

    @Override
    protected void createMenu() {
        MenuItem item = new MenuItem(bundle.getString("RescanBusMenu"));
        item.setOnAction(e -> {
            setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // The input request runs after recvS88Bus has queued the rebuild; runLater
                    // keeps submission order, so the new input states are applied to the freshly
                    // created modules.
                    recvS88Bus();
                    dev.recvS88Melder();
                    setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                    return 0;
                }
            };
            new Thread(task).start();
        });
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    public S88Commander getDevice() {
        return dev;
    }

    public ObservableList<Integer> getFreeAddresses() {
        return freeAddresses;
    }

    public boolean recvS88Bus() {
        // Starts with every address from 1 to 96 free; each typed module found removes its
        // address, generic modules do not.
        List<Integer> free = new ArrayList<>();
        for (int i = 1; i <= 96; ++i) {
            free.add(i);
        }

        byte[] recvData;
        // Command 0xA0 asks for the bus layout; on a null reply nothing changes and false is
        // returned.
        if ((recvData = dev.sendPacket((byte) 0xA0, null, 0)) != null) {

            Platform.runLater(() -> {
                // Old modules are stopped before they are dropped from the list.
                for (S88ModulObject s88Module : getItems()) {
                    s88Module.stop();
                }
                getItems().clear();
                // Byte 0 is the slot count len; bytes 1 to len describe the slots, a zero marking
                // a generic slot and a non-zero pair holding address then type; generic slots take
                // their address from the second block, which starts at 1 + len.
                int len = recvData[0] & 0xFF;

                int cnt = recvData[0] & 0xFF;
                int start = 0;
                // With len 6 and bus1Cnt 2, bus 1 reads slots 0 to 3 and bus 2 slots 4 and 5;
                // capping bus 1 at the reply count keeps it inside the reply.
                if (busNum == 1) {
                    cnt = Math.min(cnt, dev.getBus1Cnt() * 2);
                } else if (busNum == 2) {
                    start = dev.getBus1Cnt() * 2;
                }

                for (int i = start; i < cnt; ++i) {
                    if (recvData[1 + i] == 0) {
                        int addr = recvData[1 + i + len] & 0xFF;
                        // 255 is kept whole; any other address keeps only its low 7 bits.
                        if (addr != 255) {
                            addr &= 0x7f;
                        }
                        // Two adjacent zero slots form one 16-input generic module and i skips the
                        // second; a zero slot at the end, or one followed by a typed slot, becomes
                        // an 8-input module.
                        if (i + 1 < cnt) {
                            if (recvData[2 + i] == 0) {
                                getItems().add(s88ModuleFactory(addr, (byte) 0, 2));
                                i++;
                            } else {
                                getItems().add(s88ModuleFactory(addr, (byte) 0, 1));
                            }
                        } else {
                            getItems().add(s88ModuleFactory(addr, (byte) 0, 1));
                        }
                    } else {
                        // A typed module always takes two slots, address at i and type at i + 1,
                        // hence the extra i++.
                        int addr = recvData[1 + i] & 0xFF;
                        getItems().add(s88ModuleFactory(addr, recvData[2 + i], 2));
                        free.removeIf((m) -> (m == addr));
                        i++;
                    }
                }
                // Replaces the whole list at once, so listeners of getFreeAddresses see a single
                // change.
                freeAddresses.setAll(free);
            });
            return true;
        }
        return false;
    }

    private S88ModulObject s88ModuleFactory(int addr, byte type, int len) {
        // Type 0 yields a generic module sized by slot count; the codes 49, 50 and 51 map to their
        // own classes, and any other code falls back to a 16-input generic module.
        if (type == 0) {
            if (len == 1) {
                return new S88GenericModule8(addr, dev);
            } else {
                return new S88GenericModule16(addr, dev);
            }
        } else {
            switch (type) {
                case 49:
                    return new S88SCModule8(addr, dev);
                case 50:
                    return new S88SCModule16(addr, dev);
                case 51:
                    return new S88Infra8(addr, dev);
                default:
                    return new S88GenericModule16(addr, dev);
            }
        }
    }

    // Anfragen des Programmierzustandes auf dem S88-Bus
    private boolean s88PollProgStatus() {
        byte[] sendData = new byte[1];
        sendData[0] = (byte) 0xFF;

        byte[] recvData;

        // Command 0xA6 with the byte 0xFF; the reply is walked in child order, idx advancing by
        // getNumOut()/8 bytes per module, so by 1 for 8 inputs and by 2 for 16.
        if ((recvData = dev.sendPacket((byte) 0xA6, sendData, 0)) != null) {
            int idx = 1;
            for (S88ModulObject s88Module : getItems()) {
                if (s88Module.isProgrammable()) {
                    // A programmable module only changes mode when the byte after its position
                    // equals its type; non-programmable modules are always set out of prog mode.
                    if (recvData[idx + 1] == s88Module.getType()) {
                        s88Module.setProgMode(recvData[idx] == 1);
                    }
                } else {
                    s88Module.setProgMode(false);
                }
                idx += s88Module.getNumOut() / 8;
            }
            return true;
        }
        return false;
    }

    //Setzen der S88-Adresse für einen Modul und Zuweisen eines Namens 
    public void setAddrAndName(int addr, String name) {
        // Addresses outside 1 to 99 are ignored without sending anything.
        if (addr < 1 || addr > 99) {
            return;
        }
        byte[] sendData2 = new byte[1];
        sendData2[0] = (byte) addr;

        // The address goes out with command 0xA1 even when the name is empty; the name packet
        // follows only for a non-empty name.
        dev.sendPacket((byte) 0xA1, sendData2, 0);

        int len = name.length();
        if (len == 0) {
            return;
        }

        // Name packet: address, length, then one byte per char keeping its low 8 bits, so "Ab" at
        // address 5 becomes 05 02 41 62; the length byte also keeps only its low 8 bits.
        byte[] sendData = new byte[len + 2];
        sendData[0] = (byte) addr;
        sendData[1] = (byte) len;
        for (int i = 0; i < len; ++i) {
            sendData[2 + i] = (byte) (name.charAt(i) & 0xFF);
        }

        dev.sendPacket((byte) 0xA2, sendData, 0);
    }

}
