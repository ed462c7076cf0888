/*
 * Represents one bus of a shift commander in the device tree, holding the operators found on the
 * bus as children. A second list holds the layout stored in the device's configuration.
 * Construction starts a background scan, and recvScanBus queries the device, rebuilds both lists
 * on the JavaFX thread and paints the bus red when they differ. setBusDevices writes the
 * children's signatures back. The context menu offers a forced rescan and removal of all command
 * nodes on this bus.
 */
package org.openjfx.devices.SC;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.SCBusController;

/**
 * Bus Node Data
 */
public class SCBusObject extends TreeObject<SCOperator> {

    private ImageView icon;
    /**
     * Type 1 gets the switch icon and a maximum length of 48, type 0 a maximum of 12; busNr 1 maps
     * to outputs from 0 and busNr 2 to outputs from 100.
     */
    private int type;
    private int busNr;
    private ShiftCommander data;
    private Task<Integer> task;
    /**
     * Built from the second half of the scan reply and compared position by position with the
     * children in getBusChanged.
     */
    private ObservableList<SCOperator> busStored = FXCollections.observableArrayList();
    private AnchorPane busView;
    private SCBusController bus;

    public SCBusObject(String name, int busNr, int type, ShiftCommander data) {
        super(name);
        this.busNr = busNr;
        this.type = type;
        this.data = data;

        if (type == 1) {
            icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/SCBusSwitch.png")));
        } else {
            icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/SCBusLight.png")));
        }
        // The first scan runs off the FX thread without forcing. succeeded runs on the FX thread
        // and marks the children loaded.
        task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                SCBusObject.this.getItems().clear();
                SCBusObject.this.recvScanBus(false);
                return 0;
            }
            @Override  protected void succeeded() {
                super.succeeded();
                SCBusObject.this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
            }
        };
        new Thread(task).start();
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            // The view loads SCBus.fxml with the translation bundle for the default locale, then
            // passes this bus to the controller.
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("SCBus.fxml"));
            busView = loader.load();
            busView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
            bus = loader.getController();
            view.setContent(busView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bus.setObject(this);
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        getItems().add((SCOperator) d);
    }

    @Override
    public final Node getGfx() {
        return icon;
    }

    @Override
    public String getObjectType() {
        return this.getName();
    }

    @Override
    public String getDeviceImageUrl () {
        return "/org/openjfx/gfx/Devices/LoDi-Shift-Commander.png";
    }

    @Override
    protected void createMenu () {
        MenuItem item = new MenuItem(bundle.getString("RescanBusMenu"));
        // A rescan first marks the children loading and clears them on the FX thread, then runs a
        // task that sends the force flag 1.
        item.setOnAction(e -> { setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
           getItems().clear();
           task = new Task<Integer>() {
               @Override
               protected Integer call() throws Exception {
                   SCBusObject.this.recvScanBus(true);
                   return 0;
               }
               @Override
               protected void succeeded() {
                   super.succeeded();
                   SCBusObject.this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
               }
           };
           new Thread(task).start();
        });
        MenuItem item2 = new MenuItem(bundle.getString("RemoveAllCommandNodesKey"));
        item2.setOnAction(e -> removeAllNodes(1));
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item, item2);
    }

    public ShiftCommander getDevice () { return data; }

    public int getType() { return type; }
    public ObservableList<SCOperator> getStoredDevices () { return busStored; }

    public int getMaxBusLength () {
        if (this.getType() == 0) return 12;
        else if (this.getType() == 1) return 48;
        else return 0;
    }

    public boolean getBusChanged() {
        // The layouts differ when their sizes differ or any position has another operator type;
        // scanned [A, B] against stored [A, C] gives true.
        if (getItems().size() != busStored.size()) return true;
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getOpType() != busStored.get(i).getOpType())
                return true;
        }
        return false;
    }

    public Boolean recvScanBus(boolean forceScan) {
        byte[] receiveData;
        byte[] sendData = new byte[2];
        sendData[0] = (byte) busNr;
        sendData[1] = (byte) (forceScan ? 1 : 0);

        // Sends the bus number and force flag with command 0x63 and a timeout argument of 2000.
        // Returns true once any reply comes, even though the lists are built later on the FX
        // thread.
        if ((receiveData = data.sendPacket((byte) 0x63, sendData, 0, 2000)) != null) {
                Platform.runLater(() -> {
                            getItems().clear();
                            int start = 0;
                            int cnt = 0;
                            int len = 0;
                            // Byte 0 is a count n, followed by n bytes of the actual bus and then
                            // n bytes of the stored layout. In each half, a byte with its top bit
                            // set closes an operator, which gets the low seven bits of its first
                            // byte, first output 100*(busNr-1)+start*8 and its byte count. On bus
                            // 2, bytes 0x05, 0x85, 0x83 give an operator with 5 spanning 2 bytes
                            // at output 100, then one with 3 spanning 1 byte at output 116.
                            for (int i = 0; i < receiveData[0]; i++) {
                                len++;
                                if ((receiveData[i + 1] & 0x80) != 0) {

                                    SCOperator scOp = SCOperator.getScOperator(cnt, receiveData[start + 1] & 0x7f, 100*(busNr - 1) + start * 8, len, data);
                                    scOp.setIsActualBus(true);
                                    getItems().add(scOp);
                                    start = i + 1;
                                    cnt++;
                                    len = 0;
                                }
                            }
                            busStored.clear();

                            start = 0;
                            cnt = 0;
                            len = 0;
                            for (int i = 0; i < receiveData[0]; i++) {
                                len++;
                                if ((receiveData[i + 1 + receiveData[0]] & 0x80) != 0) {
                                    SCOperator scOp = SCOperator.getScOperator(cnt, receiveData[start + 1 + receiveData[0]] & 0x7f, 100*(busNr - 1) + start * 8, len, data);
                                    scOp.setIsActualBus(false);
                                    busStored.add(scOp);
                                    start = i + 1;
                                    cnt++;
                                    len = 0;
                                }
                            }

                            // On a mismatch, every scanned operator is disabled unless bit 0x10 of
                            // the device's bus configuration is set.
                            if (getBusChanged()) { // disable operators if bus is changed
                                setStyle("-fx-background-color: red;");
                                if ((getDevice().getBusConfig() & 0x10) == 0)
                                    getItems().forEach(operator -> operator.setDisabled(true));
                            } else {
                                setStyle("");
                            }
                        }
                );
                return true;
        }
        return false;
    }

    public boolean setBusDevices () {
        int len = this.getMaxBusLength();
        // A zero-filled buffer of the maximum bus length gets the children's signatures in order,
        // and any unused tail stays 0.
        byte[] busDevs = new byte[len];
        for (int i = 0; i < len; i++) busDevs[i] = 0;

        int idx = 0;
        for (SCOperator scOp : getItems()) {
            byte[] sig = scOp.getSignature();
            for (byte b : sig) busDevs[idx++] = b;
        }
        // Same framing as in setNodeSetting: the bytes 0xaa and 0x55, then the bus number, the
        // length and the full buffer.
        byte[] sendData = new byte[4 + len];
        sendData[0] = (byte)0xaa;
        sendData[1] = (byte)0x55;
        sendData[2] = (byte)this.busNr;
        sendData[3] = (byte)(len);
        for (int i = 0; i < len; i++) sendData[4 + i] = busDevs[i];

        if (this.getDevice().sendPacket((byte)0x69, sendData, 0) != null) return true;
        return false;
    }

    public void removeAllNodes (int ask) {
        // A nonzero ask shows a yes/no confirmation, and any answer other than yes aborts.
        if (ask != 0) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(bundle.getString("CleanDialog"));
            alert.setHeaderText(String.format(bundle.getString("CleanScOpDialogText"), getDisplayName()));
            ButtonType yesButton = new ButtonType(bundle.getString("YesKey"), ButtonBar.ButtonData.YES);
            ButtonType noButton = new ButtonType(bundle.getString("NoKey"), ButtonBar.ButtonData.NO);
            alert.getButtonTypes().setAll(yesButton, noButton);

            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() != yesButton) return;
        }

        // Bus 1 passes 0 and 96, which is 12 signature bytes times 8 outputs. Bus 2 passes 100 and
        // eight times its maximum length, matching the 8 outputs per byte used in recvScanBus.
        if (this.busNr == 1) getDevice().removeNodes(getDevice().getNodes(0, 96));
        if (this.busNr == 2) getDevice().removeNodes(getDevice().getNodes(100, this.getMaxBusLength()*8));
    }
}
