/*
 * Models a networked S88 commander and owns the S88 bus nodes under it. recvDeviceSpecificParams
 * starts a UDP listener thread, reads the bus configuration into the count, speed, delay and mode
 * fields, rebuilds one or two S88BusObject children on the JavaFX thread, then requests the
 * current input states. The listener decodes unsolicited events for input changes, module status,
 * RailCom current and locomotive addresses, and applies them to modules found through getS88Modul,
 * whose address mapping depends on the mode fields. stop undoes the listener registration and
 * closes the socket before the base stop runs.
 */
package org.openjfx.devices.S88;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.S88CommanderSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;

/**
 * LoDi-S88-Commander Object
 */
public class S88Commander extends DeviceObject {

    private ImageView icon;
    private AnchorPane settingsView;
    private S88CommanderSettingsController settings;

    /**
     * Listener task and its socket; startInputTask replaces both together and stop clears both.
     */
    Task<Integer> inputTask;
    private DatagramSocket inputSocket;

    /**
     * Filled by recvS88Config; S88BusObject gives bus 1 the first bus1Cnt * 2 scan slots.
     */
    int bus1Cnt = 0;
    int bus2Cnt = 0;
    int busSpeed = 0;
    int bus1SwitchOnDelay = 0;
    int bus2SwitchOnDelay = 0;
    int bus1SwitchOffDelay = 0;
    int bus2SwitchOffDelay = 0;
    /**
     * Mode flags from the config reply; they decide which bus children are built and how
     * getS88Modul maps an address.
     */
    boolean splitBusses = false;
    boolean compatMode = false;
    boolean useAddresses = false;

    public S88Commander(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar) {
        super(name, ipAddress, broadcastIP, statusBar);
        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiS88.png")));
    }

    @Override
    public void stop() {
        // Cancelling only sets a flag; the listener loop sees it on its next check, at most one
        // socket timeout later.
        if (inputTask != null) {
            inputTask.cancel();
        }
        inputTask = null;
        if (inputSocket != null) {
            // Same 4-byte message the listener sends on start, with the last byte 0 instead of 1;
            // logged as Activate 0.
            byte[] sendData = new byte[4];
            sendData[0] = 0x20;
            sendData[1] = 1;
            sendData[2] = 0;
            sendData[3] = 0;
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
            try {
                inputSocket.send(sendPacket);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            System.out.println(">> Activate 0");

            inputSocket.close();
            inputSocket = null;
        }

        byte[] sendData = new byte[1];
        sendData[0] = 0;
        // Command 0x01 with a 0 byte goes through the base sendPacket, whether or not a listener
        // socket existed.
        sendPacket((byte) 0x01, sendData, 0);

        super.stop();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        getItems().add((S88BusObject) d);
    }

    @Override
    public ImageView getIcon() {
        return icon;
    }

    @Override
    public byte getTypeIdentifier() {
        return 10;
    }

    @Override
    public String getObjectType() {
        return "LoDi-S88-Commander";
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-S88-Commander.png";
    }

    public int getBusConfig() {
        // Compat mode gives 3; every other combination of flags gives 2.
        if (compatMode) {
            return 3;
        } else if (splitBusses) {
            return 2;
        } else if (useAddresses) {
            return 2;
        } else {
            return 2;
        }
    }

    public int getBus1Cnt() {
        return bus1Cnt;
    }

    public int getBus2Cnt() {
        return bus2Cnt;
    }

    public int getBusSpeed() {
        return busSpeed;
    }

    public int getBus1SwitchOnDelay() {
        return bus1SwitchOnDelay;
    }

    public int getBus1SwitchOffDelay() {
        return bus1SwitchOffDelay;
    }

    public int getBus2SwitchOnDelay() {
        return bus2SwitchOnDelay;
    }

    public int getBus2SwitchOffDelay() {
        return bus2SwitchOffDelay;
    }

    /**
     * Looks up a module by address. With useAddresses it checks module addresses on every bus.
     * Otherwise the address is the module's list index, and with split buses 128 and up index the
     * second bus.
     */
    public S88ModulObject getS88Modul(int addr) {
        // Also returns null when no module matches or the index is past the list.
        if (getItems().isEmpty()) {
            return null;
        }
        if (useAddresses) {
            // The first module with a matching address wins, searching bus by bus.
            for (TreeObject<?> bus : getItems()) {
                for (TreeObject<?> m : bus.getItems()) {
                    if (((S88ModulObject) m).getAddr() == addr) {
                        return (S88ModulObject) m;
                    }
                }
            }
        } else if (splitBusses) {
            // E.g. 130 gives index 2 on the second bus; this branch reads two bus children, as
            // built when splitBusses is set.
            if (addr < 128) {
                if (addr < getItems().get(0).getItems().size()) {
                    return (S88ModulObject) getItems().get(0).getItems().get(addr);
                }
            } else if (addr - 128 < getItems().get(1).getItems().size()) {
                return (S88ModulObject) getItems().get(1).getItems().get(addr - 128);
            }

        } else {
            if (addr < getItems().get(0).getItems().size()) {
                return (S88ModulObject) getItems().get(0).getItems().get(addr);
            }
        }
        return null;
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("S88CommanderSettings.fxml"));
            settingsView = (AnchorPane) loader.load();
            settings = loader.getController();

            view.setContent(settingsView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        settings.setObject(this);
    }

    @Override
    protected void eventReceived(byte cmd, byte[] eventData) {
        // Only logs the command and the first data byte.
        System.out.printf(">> Event %02X, %02X\n", cmd, eventData[0]);
    }

    private void startInputTask() {
        // A setup run again ends the listener it started before, so no two tasks share the socket.
        if (inputTask != null) {
            inputTask.cancel();
        }
        if (inputSocket != null) {
            inputSocket.close();
        }
        inputTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    // The socket is created on the listener thread; the one-second timeout makes
                    // receive return, so isCancelled is checked at least once a second.
                    inputSocket = new DatagramSocket();
                    inputSocket.setSoTimeout(1000);
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                byte[] sendData = new byte[4];
                // One 1500-byte buffer is reused for every datagram, so bytes past getLength may
                // still hold an earlier packet.
                byte[] recvData = new byte[1500];

                // Registration message; stop sends the same bytes with the last one set to 0.
                sendData[0] = 0x20;
                sendData[1] = 1;
                sendData[2] = 0;
                sendData[3] = 1;

                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                        ipAddress, port);
                inputSocket.send(sendPacket);

                while (!isCancelled()) {
                    DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);

                    try {
                        inputSocket.receive(recvPacket);
                        // Datagrams from any other host are dropped; timeouts and other receive
                        // errors just restart the loop.
                        if (!recvPacket.getAddress().equals(ipAddress)) {
                            continue;
                        }
                    } catch (IOException e) {
                        continue;
                    }

                    try {
                        // Only 0x22 messages are decoded; byte 1 selects the event kind and byte 3
                        // holds the record count.
                        if (recvData[0] == 0x21) {
                            // DO NOTHING
                        } else if (recvData[0] == 0x22) {
                            if (recvData[1] == 0x31) {
                                System.out.print("<< EVT Melder: ");
                                for (int i = 0; i < recvPacket.getLength(); ++i) {
                                    System.out.printf("%02X ", recvData[i]);
                                }
                                System.out.println();
                                int cnt = recvData[3] & 0xFF;
                                for (int i = 0; i < cnt; ++i) {

                                    // Input records are 3 bytes from offset 4: module address in
                                    // the low 7 bits, 1-based input number, status; e.g. 05 03 01
                                    // turns on input index 2 of module 5.
                                    int addr = recvData[4 + 3 * i] & 0x7F;
                                    int input = recvData[4 + 3 * i + 1] & 0xFF;
                                    int status = recvData[4 + 3 * i + 2] & 0xFF;
                                    System.out.printf("Addr: %d, In %d: %d\n", addr, input, status);

                                    // Falls Adresse außerhalb des gültigen Bereichs ist: Fehler, also weiter
                                    // The module is looked up on the FX thread, which rebuilds the bus lists.
                                    Platform.runLater(() -> {
                                        S88ModulObject m = getS88Modul(addr);
                                        if (m != null) {
                                            m.setInput(input - 1, status > 0);
                                        }
                                    });
                                }
                            } else if (recvData[1] == 0x3A) {
                                System.out.print("<< EVT Special: ");
                                for (int i = 0; i < recvPacket.getLength(); ++i) {
                                    System.out.printf("%02X ", recvData[i]);
                                }
                                System.out.println();
                                int cnt = recvData[3] & 0xFF;
                                for (int i = 0; i < cnt; ++i) {

                                    int addr = recvData[4 + 3 * i] & 0xFF;

                                    // Records are 3 bytes; the high nibble of the second byte
                                    // picks the kind, and kinds other than 0x10 and 0x20 are
                                    // ignored.
                                    switch (recvData[4 + 3 * i + 1] & 0xF0) {
                                        case 0x10:
                                            S88ModulObject m;
                                            // With bit 7 set, the low 7 bits are a position across
                                            // both buses: with 3 modules on bus 1, 0x84 gives
                                            // position 4, index 1 on bus 2; positions past both
                                            // lists skip the record.
                                            if ((addr & 0x80) != 0) {
                                                addr &= 0x7F;
                                                if (getItems().isEmpty()) {
                                                    break;
                                                }
                                                if (addr < getItems().get(0).getItems().size()) {
                                                    m = (S88ModulObject) getItems().get(0).getItems().get(addr);
                                                } else {
                                                    addr -= getItems().get(0).getItems().size();
                                                    if (getItems().size() > 1 && addr < getItems().get(1).getItems().size()) {
                                                        m = (S88ModulObject) getItems().get(1).getItems().get(addr);
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // Without bit 7 the byte is an ordinary address for
                                                // getS88Modul.
                                                m = getS88Modul(addr);
                                            }

                                            if (m != null) {
                                                byte v = recvData[4 + 3 * i + 2];
                                                // Status bits: 0x01 prog mode, 0x10 power, 0x20
                                                // RailCom.
                                                Platform.runLater(() -> {
                                                    m.setProgMode((v & 0x01) != 0);
                                                    m.setPower((v & 0x10) != 0);
                                                    m.setRailcom((v & 0x20) != 0);
                                                });

                                            }
                                            break;
                                        case 0x20:
                                            // Low nibble is the channel and the third byte the
                                            // current; only a channel whose class is exactly
                                            // S88RailComInputChannel is updated.
                                            int channel = recvData[4 + 3 * i + 1] & 0x0F;
                                            S88ModulObject m1 = getS88Modul(addr);
                                            int current = recvData[4 + 3 * i + 2] & 0xFF;

                                            if (m1 != null) {
                                                Platform.runLater(() -> {
                                                    S88InputChannel c = m1.getChannel(channel);
                                                    if ((c != null) && (c.getClass() == S88RailComInputChannel.class)) {
                                                        ((S88RailComInputChannel) c).setCurrent(current);
                                                    }
                                                });
                                            }
                                            break;
                                    }
                                }
                            } else if (recvData[1] == 0x3B) {
                                System.out.print("<< EVT Railcom: ");
                                for (int i = 0; i < recvPacket.getLength(); ++i) {
                                    System.out.printf("%02X ", recvData[i]);
                                }
                                System.out.println();
                            } else if (recvData[1] == 0x3C) {
                                System.out.print("<< EVT Lok-ID: ");
                                for (int i = 0; i < recvPacket.getLength(); ++i) {
                                    System.out.printf("%02X ", recvData[i]);
                                }
                                System.out.println();
                                int cnt = recvData[3] & 0xFF;
                                for (int i = 0; i < cnt; ++i) {

                                    // Lok-ID records are 5 bytes: address, channel in the low
                                    // nibble, DCC address high and low byte, presence flag.
                                    int addr = recvData[4 + 5 * i] & 0x7F;
                                    final S88ModulObject m = getS88Modul(addr);

                                    // The top bit of the high byte is the direction and the rest
                                    // forms a 15-bit DCC address: bytes 81 2C give address 300
                                    // with direction true.
                                    int dccAddr = ((recvData[4 + 5 * i + 2] & 0xFF) << 8 | (recvData[4 + 5 * i + 3] & 0xFF)) & 0x7FFF;
                                    final boolean direction = (recvData[4 + 5 * i + 2] & 0x80) > 0;
                                    // The flag byte is signed, so only 1 to 127 count as arriving;
                                    // 0 and 128 to 255 remove the address and clear the direction.
                                    final boolean comming = recvData[4 + 5 * i + 4] > 0;
                                    final int channel = recvData[4 + 5 * i + 1] & 0x0F;

                                    // Falls Adresse außerhalb des gültigen Bereichs ist: Fehler, also weiter
                                    if (m != null) {
                                        Platform.runLater(() -> {
                                            S88InputChannel c = m.getChannel(channel);
                                            if ((c != null) && (c.getClass() == S88RailComInputChannel.class)) {
                                                if (comming) {
                                                    S88RailComInputChannel rc = (S88RailComInputChannel) c;
                                                    rc.addDccAddr(dccAddr, direction);
                                                } else {
                                                    ((S88RailComInputChannel) c).setDirection(false);
                                                    ((S88RailComInputChannel) c).removeDccAddr(dccAddr);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while decoding one datagram, such as a short packet
                        // indexing past its data, is printed and the loop goes on.
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        };
        new Thread(inputTask).start();
    }

    @Override
    public boolean recvDeviceSpecificParams() {
        // The listener starts first, so events sent during the rest of the setup are already
        // received.
        startInputTask();
        if (!recvS88Config()) {
            return false;
        }
        Platform.runLater(() -> {
            // Old buses are stopped so their loading tasks are cancelled before new buses replace
            // them.
            getItems().forEach(oldBus -> oldBus.stop());
            getItems().clear();
            if (splitBusses) {
                S88BusObject s88Bus1 = new S88BusObject("S88-Bus 1", 1, this);
                getItems().add(s88Bus1);
                S88BusObject s88Bus2 = new S88BusObject("S88-Bus 2", 2, this);
                getItems().add(s88Bus2);
            } else {
                // Bus number 3 matches neither split branch in S88BusObject.recvS88Bus, so the
                // single bus reads every slot.
                S88BusObject s88Bus = new S88BusObject("S88-Bus", 3, this);
                getItems().add(s88Bus);
            }
        });
        try {
            // Input states reach only modules that the buses' background scans have added by the
            // time the queued update runs; the pause gives those scans a second and blocks the
            // calling thread for that long.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (!recvS88Melder()) {
            return false;
        }
        return true;
    }

    // Anfragen und Empfangen der Drehgeber/ Reedkontaktbelegungen des S88-Bus
    public boolean recvS88Melder() {

        byte[] recvData;
        if ((recvData = sendPacket((byte) 0x30, null, 0)) != null) {
            Platform.runLater(() -> {
                // Reply: count, then 3-byte records of address in the low 7 bits and a 16-bit
                // input mask, high byte first; e.g. 02 01 80 gives module 2 the mask 0x0180.
                int cnt = recvData[0] & 0xFF;

                for (int i = 0; i < cnt; ++i) {

                    int addr = recvData[1 + 3 * i] & 0x7F;

                    S88ModulObject m = getS88Modul(addr);
                    if (m != null) {
                        m.setInputs(((recvData[1 + 3 * i + 1] & 0xFF) << 8) | (recvData[1 + 3 * i + 2] & 0xFF));
                    } else {
                        System.out.printf("Modul not found addr: %d\n", addr);
                    }
                }
            });

            return true;
        }
        return false;
    }

    // Anfragen der S88-Konfiguration
    private boolean recvS88Config() {
        byte[] recvData;
        if ((recvData = sendPacket((byte) 0x35, null, 0)) != null) {
            // Byte 3 is not read; bytes 4 to 7 are the on and off delays of bus 1 then bus 2, and
            // bytes 8 to 10 the mode flags, where any non-zero value is true.
            bus1Cnt = recvData[0] & 0xFF;
            bus2Cnt = recvData[1] & 0xFF;
            busSpeed = recvData[2] & 0xFF;
            bus1SwitchOnDelay = recvData[4] & 0xFF;
            bus2SwitchOnDelay = recvData[5] & 0xFF;
            bus1SwitchOffDelay = recvData[6] & 0xFF;
            bus2SwitchOffDelay = recvData[7] & 0xFF;
            splitBusses = recvData[8] != 0;
            compatMode = recvData[9] != 0;
            useAddresses = recvData[10] != 0;
            return true;
        }
        return false;
    }

    public boolean sendS88Config(int bus1Cnt, int bus2Cnt, int busSpeed, int bus1SwitchOnDelay, int bus1SwitchOffDelay,
            int bus2SwitchOnDelay, int bus2SwitchOffDelay) {
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

        // The send layout differs from the reply: delays sit at bytes 2 to 5 and the speed at byte
        // 6, followed by the constant bytes 0, 0, 1.
        byte[] sendData = new byte[10];

        sendData[0] = (byte) bus1Cnt;
        sendData[1] = (byte) bus2Cnt;
        sendData[2] = (byte) bus1SwitchOnDelay;
        sendData[3] = (byte) bus2SwitchOnDelay;
        sendData[4] = (byte) bus1SwitchOffDelay;
        sendData[5] = (byte) bus2SwitchOffDelay;
        sendData[6] = (byte) busSpeed;
        sendData[7] = 0;
        sendData[8] = 0;
        sendData[9] = 1;

        if (sendPacket((byte) 0x37, sendData, 0) != null) {
            // On success the device is read again and the bus tree rebuilt, including the
            // one-second pause, so this call blocks at least that long.
            recvDeviceSpecificParams();
            setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
            return true;
        }
        return false;
    }
}
