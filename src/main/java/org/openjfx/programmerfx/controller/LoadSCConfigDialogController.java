/*
 * Shows a tree that sets a ShiftCommander's current values beside those of a loaded config file,
 * marks each differing row and writes the checked differences to the device on Apply. FXML loading
 * first runs initialize, which keeps the resource bundle; then one of the setConfigFile overloads
 * builds the tree. Each row keeps its display texts plus the device object and the config object
 * it came from. Listeners added by addDiffCheck push a difference found in a child up to every
 * ancestor. Apply walks the root's children, dispatches on the stored object types, then calls
 * recvAllInitData and requests the window to close.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.stage.WindowEvent;

import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigBus;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigNetwork;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;

/**
 * Controller state shared by the builders and the apply step: device and configFile are set by
 * setConfigFile and read again by the helpers and apply methods, so setConfigFile must run before
 * Apply is pressed.
 */
public class LoadSCConfigDialogController implements Initializable {
    ResourceBundle bundle;
    ShiftCommander device;
    ConfigFile configFile;
    /**
     * Set to true only by the Apply handler, before any change is written; Cancel leaves it false.
     */
    boolean applybuttonpressed = false;

    ObservableList settingsConfig = FXCollections.observableArrayList();    

    @FXML
    private TreeTableView<TitleRow> settingstable;
    @FXML
    private TreeTableColumn<TitleRow, String> settingsloadcolumn;
    @FXML
    private TreeTableColumn<TitleRow, String> diffcolumn;
    @FXML
    private Button applybutton;
    @FXML
    private Button cancelbutton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept for the builder methods, which look up every label and alert text in it, so
        // setConfigFile needs initialize to have run first.
        bundle = rb;

        // Each cell draws a check box bound both ways to its row's checked property, so the box
        // and the row value stay in step. The cell's String item only decides whether anything is
        // drawn; the label comes from the row's nameText.
        settingsloadcolumn.setCellFactory(tc -> {
            return new TreeTableCell<TitleRow, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    try {
                        super.updateItem(item, empty);

                        TreeTableRow<TitleRow> currentRow = getTreeTableRow();
                        TitleRow config = currentRow.getItem();
                        
                        if (!empty && item != null && config != null) {
                            CheckBox cb = new CheckBox();
                            cb.selectedProperty().bindBidirectional(config.checkedProperty());
                            // Checking or unchecking a row passes the same state down to its
                            // direct children. Their own listeners then carry it further down
                            // while their cells are shown. The tree item is taken now, since the
                            // row may show another item once the cell is reused.
                            TreeItem<TitleRow> treeItem = currentRow.getTreeItem();
                            cb.selectedProperty().addListener((o, ov, nv) -> {
                                if (nv != null 
                                    && treeItem != null 
                                    && treeItem.getChildren() != null) {
                                    treeItem.getChildren().forEach(c -> {
                                        c.getValue().checkedProperty().setValue(nv);
                                    });
                                }
                            });
                            setGraphic(cb);
                            setText(config.nameTextProperty().get());
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            };
        });

        // Shows the row's ≠ or = marker, on red when diff is true and on green when it is false.
        // Empty cells clear text, graphic and style, since a reused cell would otherwise keep the
        // colour of the row it showed before.
        diffcolumn.setCellFactory(tc -> {
            return new TreeTableCell<TitleRow, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    TreeTableRow<TitleRow> currentRow = getTreeTableRow();
                    TitleRow config = currentRow.getItem();

                    if (!empty && item != null && config != null) {
                        setText(config.diffText.get());
                        if (config.diffProperty().get()) {
                            setStyle("-fx-background-color: red;");
                        } else {
                            setStyle("-fx-background-color: green;");
                        }
                        setAlignment(Pos.CENTER);
                    } else {
                        setText(null);
                        setGraphic(null);
                        setStyle(null);
                    }
                }
            };
        });

        // Order of steps: the flag is set, the checked changes are written, recvAllInitData is
        // called on the device, and only then is a close request fired, so the window closes
        // through its normal close-request handling.
        applybutton.setOnAction((e) -> {
            applybuttonpressed = true;
            applyChanges();
            device.recvAllInitData();
            applybutton.getScene().getWindow().fireEvent(new WindowEvent(applybutton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        });

        // Cancel closes the same way but writes nothing and leaves applybuttonpressed false.
        cancelbutton.setOnAction((e) -> {
            cancelbutton.getScene().getWindow().fireEvent(new WindowEvent(cancelbutton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        });
    }

    /**
     * Builds the comparison tree for a whole device: a network section, a settings section and one
     * section per bus. Device items 0 and 1 are used as bus 1 and bus 2, matched with the config
     * file's first and second operator lists.
     */
    public void setConfigFile(ShiftCommander device, ConfigFile configFile) {
        this.device = device;
        this.configFile = configFile;

        // The root is a blank ConfigRow, so its own diff starts false and becomes true only when a
        // child difference is pushed up; it is hidden below.
        TreeItem<TitleRow> root = new CheckBoxTreeItem<TitleRow>(new ConfigRow("", "", ""));
        CheckBoxTreeItem<TitleRow> networkitem = new CheckBoxTreeItem<TitleRow>(new TitleRow(bundle.getString("NetworkSettingsText")));
        CheckBoxTreeItem<TitleRow> settingsitem = new CheckBoxTreeItem<TitleRow>(new TitleRow(bundle.getString("SCSettingsText")));

        CheckBoxTreeItem<TitleRow> bus1item = new CheckBoxTreeItem<TitleRow>(new TitleRow(bundle.getString("Bus1SettingsText")));
        CheckBoxTreeItem<TitleRow> bus2item = new CheckBoxTreeItem<TitleRow>(new TitleRow(bundle.getString("Bus2SettingsText")));

        // Each section row keeps the device object and the config object. The network and settings
        // sections both hold the device as currentObj, so applyChanges tells them apart only by
        // the class of newObj.
        networkitem.getValue().setCurrentObj(device);
        networkitem.getValue().setNewObj(configFile.getConfigNetwork());
        settingsitem.getValue().setCurrentObj(device);
        settingsitem.getValue().setNewObj(configFile.getConfigBus());
        bus1item.getValue().setCurrentObj(device.getItems().get(0));
        bus1item.getValue().setNewObj(configFile.getListOfScOperators1());
        bus2item.getValue().setCurrentObj(device.getItems().get(1));
        bus2item.getValue().setNewObj(configFile.getListOfScOperators2());

        // The diff listeners go on before any child is added, because addDiffCheck reacts only to
        // additions; children added earlier would never mark their section.
        addDiffCheck(networkitem);
        addDiffCheck(settingsitem);
        addDiffCheck(bus1item);
        addDiffCheck(bus2item);

        // Sections are attached to the root before they get children, so the upward walk in
        // addDiffCheck reaches the root each time a child row is added.
        root.getChildren().addAll(networkitem, settingsitem, bus1item, bus2item);
        // The six network rows must keep this order (name, IP, mask, gateway, port, MAC), since
        // applyNetwork reads them by index 0 to 5 and skips the section unless it has exactly six
        // children.
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("DeviceNameText"),
                    device.getName(), 
                    configFile.getConfigNetwork().getDeviceName()
                )
            )
        );
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("IpAddressText"),
                    device.getIpAddress(),
                    configFile.getConfigNetwork().getIpAddress()
                )
            )
        );
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("NetworkMaskText"),
                    device.getNetmask(),
                    configFile.getConfigNetwork().getNetmask()
                )
            )
        );
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("GatewayText"),
                    device.getGateway(),
                    configFile.getConfigNetwork().getGateway()
                )
            )
        );
        // The port is compared as text, so the numeric config port is turned into a string to
        // match the device value.
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("UdpPortText"),
                    device.getPort(),
                    String.valueOf(configFile.getConfigNetwork().getCommandPort())
                )
            )
        );
        networkitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("MacAddressText"),
                    device.getMAC(),
                    configFile.getConfigNetwork().getMac()
                )
            )
        );

        // Bit 0 of the config bus word holds the bus 1 mode and bits 1 and 2 the bus 2 mode; for
        // example 0x05 gives bus1Config 1 and bus2Config (0x04 >> 1) = 2.
        int bus1Config = configFile.getConfigBus().getBusConfig() & 0x01;
        int bus2Config = configFile.getConfigBus().getBusConfig() & 0x06;
        bus2Config = bus2Config >> 1;

        // The settings rows follow the order applyBusConfig reads by index: bus 1, bus 2, switch
        // init, max active, global dimm, global delay.
        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCBus1Label"),
                    getBusConfigText(device.getBus1Config()),
                    getBusConfigText(bus1Config)
                )
            )
        );
        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCBus2Label"),
                    getBusConfigText(device.getBus2Config()),
                    getBusConfigText(bus2Config)
                )
            )
        );
        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCInitSwitchesLabel"),
                    getSwitchInitConfig(device.getSwitchInit()),
                    getSwitchInitConfig(configFile.getConfigBus().getSwitchInit())
                )
            )
        );
        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCMaxActiveLabel"),
                    String.valueOf(device.getSwitchConfig()),
                    String.valueOf(configFile.getConfigBus().getSwitchConfig())
                )
            )
        );

        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCGlobalDimmLabel"),
                    String.valueOf(device.getGlobalDimmValue()),
                    String.valueOf(configFile.getConfigBus().getGlobalDimm())
                )
            )
        );
        // Delays are stored in 20 ms steps, so a stored 5 is shown as 100 ms; both sides are
        // formatted the same way, so equal raw values compare equal.
        settingsitem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("SCGlobalSwitchTimeLabel"),
                    String.valueOf(device.getGlobalDelay()*20) + " ms",
                    String.valueOf(configFile.getConfigBus().getGlobalDelay()*20) + " ms"
                )
            )
        );

        // The tree is installed before the bus sections are filled, so the network and settings
        // rows are already in the table while addBus may block on its mismatch alert.
        settingstable.setShowRoot(false);
        settingstable.setRoot(root);
        
        // Bus 2 is built only after any alert for bus 1 has been answered; a Cancel there leaves
        // that bus section with no children.
        addBus(bus1item, ((TreeObject)device.getItems().get(0)).getItems(), configFile.getListOfScOperators1());
        addBus(bus2item, ((TreeObject)device.getItems().get(1)).getItems(), configFile.getListOfScOperators2());
    }

    /**
     * Builds the tree for a single operator. Every operator of both config bus lists gets a row
     * that compares this operator's display name with the config operator's name, or with its type
     * name when the name is empty. The commands under each row compare this operator's nodes with
     * the config nodes inside that config operator's output range.
     */
    public void setConfigFile(SCOperator device, ConfigFile configFile) {
        // The owning device is stored rather than the operator, since command lookups and
        // applyChanges go through the ShiftCommander.
        this.device = device.getDevice();
        this.configFile = configFile;

        TreeItem<TitleRow> root = new CheckBoxTreeItem<TitleRow>(new ConfigRow("", "", ""));
        int bus1Len = configFile.getListOfScOperators1().size();
        int bus2Len = configFile.getListOfScOperators2().size();
        ArrayList<ConfigScOperator> configBus = configFile.getListOfScOperators1();
        CheckBoxTreeItem<TitleRow> item;
        
        for (int i = 0; i < bus1Len; i++) {
            String deviceText = "";
            String configText = "";

            deviceText = device.getDisplayName();
            configText = configBus.get(i).getName().isEmpty() ? SCOperator.getScTypeName(configBus.get(i).getType()) : configBus.get(i).getName();

            item = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format("SC-Operator %d", i+1),
                    deviceText,
                    configText
                )
            );
            // The row holds the operator itself as currentObj, so applyChanges has to search both
            // device buses for it before applying.
            item.getValue().setCurrentObj(device);
            item.getValue().setNewObj(configBus.get(i));
            root.getChildren().add(item);
            addDiffCheck(item);
            
            // getNodes() is called without a range, so the same device nodes are compared against
            // each config operator's nodes in turn.
            addCommands(item, device.getFirstOut(), device.getNodes(), getNodesOfConfigScOp(configBus.get(i)));
        }
        
        configBus = configFile.getListOfScOperators2();
        // The index starts again at 0 for the second list, so bus 2 rows repeat the labels used
        // for bus 1.
        for (int i = 0; i < bus2Len; i++) {
            String deviceText = "";
            String configText = "";

            deviceText = device.getDisplayName();
            configText = configBus.get(i).getName().isEmpty() ? SCOperator.getScTypeName(configBus.get(i).getType()) : configBus.get(i).getName();

            item = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format("SC-Operator %d", i+1),
                    deviceText,
                    configText
                )
            );
            item.getValue().setCurrentObj(device);
            item.getValue().setNewObj(configBus.get(i));
            root.getChildren().add(item);
            addDiffCheck(item);

            addCommands(item, device.getFirstOut(), device.getNodes(), getNodesOfConfigScOp(configBus.get(i)));
        }

        settingstable.setShowRoot(false);
        settingstable.setRoot(root);
    }

    /**
     * Adds one row per operator slot, up to the longer of the two lists; a slot present on only
     * one side shows empty text for the other. For example 3 device operators and 2 config
     * operators give 3 rows, the third with no config text.
     */
    private void addBus(CheckBoxTreeItem<TitleRow> parentItem, ObservableList<SCOperator> deviceBus, ArrayList<ConfigScOperator> configBus) {
        int busLen = Math.max(deviceBus.size(), configBus.size());
        int deviceBusLen = deviceBus.size();
        int configBusLen = configBus.size();

        //Check if device and configFile Bus Configs match
        // Cancel leaves the bus out of the dialog; Read only shows its rows without their device
        // operators, so Apply changes nothing on it.
        boolean readOnly = false;
        if (!checkBus(deviceBus, configBus)) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(String.format(bundle.getString("InconsistenBusConfigText"), parentItem.getValue().nameTextProperty().get()));
            alert.setHeaderText(bundle.getString("InconsitentBusConfigExplainText"));
            alert.setContentText(bundle.getString("InconsistentBusOptionsText"));

            ButtonType buttonTypeAssign = new ButtonType(bundle.getString("InconsistentBusOptionAssign"));
            ButtonType buttonTypeReadOnly = new ButtonType(bundle.getString("InconsistentBusOptionReadOnly"));
            ButtonType buttonTypeCancel = new ButtonType(bundle.getString("CancelKey"), ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeAssign, buttonTypeReadOnly, buttonTypeCancel);

            // Closing the alert without a choice gives an empty result, which is handled the same
            // as Cancel.
            ButtonType choice = alert.showAndWait().orElse(buttonTypeCancel);
            if (choice == buttonTypeCancel) {
                return;
            }
            readOnly = choice == buttonTypeReadOnly;
        }

        CheckBoxTreeItem<TitleRow> item;
        for (int i = 0; i < busLen; i++) {
            String deviceText = "";
            String configText = "";

            deviceText = deviceBusLen > i ? deviceBus.get(i).getName() : "";
            configText = configBusLen > i ? configBus.get(i).getName() : "";
            
            item = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format("SC-Operator %d", i+1),
                    deviceText,
                    configText
                )
            );
            // Read-only rows keep no device operator, and applyChanges only applies bus children
            // whose currentObj is an SCOperator, so it skips them.
            item.getValue().setCurrentObj(deviceBusLen > i && !readOnly ? deviceBus.get(i) : null);
            item.getValue().setNewObj(configBusLen > i ? configBus.get(i) : null);

            // The row joins its parent before its own listener and command children are added: the
            // parent's listener sees the name difference at once, and command differences reach it
            // later through this row's listener.
            parentItem.getChildren().add(item);
            addDiffCheck(item);

            // Commands are matched only when both sides exist; otherwise the missing side gets an
            // empty list, so every node shows as device-only or config-only. Config-only slots use
            // the config operator's first output as their base.
            if (deviceBusLen > i && configBusLen > i) {
                addCommands(item, deviceBus.get(i).getFirstOut(), device.getNodes(deviceBus.get(i).getFirstOut(), deviceBus.get(i).getNumOut()), getNodesOfConfigScOp(configBus.get(i)));
            } else if (deviceBusLen > i) {
                addCommands(item, deviceBus.get(i).getFirstOut(), device.getNodes(deviceBus.get(i).getFirstOut(), deviceBus.get(i).getNumOut()), new ArrayList<ConfigCommandNode>());
            } else {
                addCommands(item, configBus.get(i).getFirstOut(), FXCollections.emptyObservableList(), getNodesOfConfigScOp(configBus.get(i)));
            }
        }
    }

    /**
     * Merges device and config command nodes by output position into one child row each, so nodes
     * at the same position share a row.
     */
    private void addCommands(CheckBoxTreeItem<TitleRow> item, int firstOut, ObservableList<CommandNode> deviceNodes, ArrayList<ConfigCommandNode> configNodes) {
        // A first output of 100 or more is reduced by 100 before it becomes the base for the shown
        // output numbers; 103 becomes 3.
        if (firstOut >= 100) {
            firstOut -= 100;
        }

        // Sort the nodes by their output position to be able to easily compare them
        deviceNodes = deviceNodes.sorted((CommandNode i1, CommandNode i2) -> i1.getOutPos() - i2.getOutPos());
        // deviceNodes.sorted gives a sorted view and leaves the device's list in its order.
        // configNodes is sorted in place, but every caller passes a list built fresh, so the
        // config file's own list keeps its order.
        configNodes.sort((ConfigCommandNode i1, ConfigCommandNode i2) -> i1.getFirstOut() - i2.getFirstOut());
        
        deviceNodes.forEach((i) -> {System.out.println(i.getOutPos());});
        configNodes.forEach((i) -> {System.out.println(i.getFirstOut());});
        
        int deviceNodesLen = deviceNodes.size();
        int configNodesLen = configNodes.size();
        int deviceNodeIdx = 0;
        int configNodeIdx = 0;

        // This alogithm iterates synchronised through the nodes of the config file and the device.
        // For every pair of corresponding nodes needed to be checked for differences a 
        // check box tree item is inserted into the TreeView.
        while(true) {
            // The loop ends only when both lists are used up; each pass moves at least one index
            // forward, since the three comparisons cover every pair of positions.
            if (!(deviceNodeIdx < deviceNodesLen) && !(configNodeIdx < configNodesLen)) {
                break;
            }

            if (deviceNodeIdx < deviceNodesLen 
                && configNodeIdx < configNodesLen) {
                // Example: device positions 0, 2, 5 and config positions 2, 3 give rows for 0
                // (device only), 2 (both), 3 (config only) and 5 (device only).
                if (deviceNodes.get(deviceNodeIdx).getOutPos() == configNodes.get(configNodeIdx).getFirstOut()) {
                    addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), configNodes.get(configNodeIdx));
                    deviceNodeIdx++;
                    configNodeIdx++;
                } else if (deviceNodes.get(deviceNodeIdx).getOutPos() < configNodes.get(configNodeIdx).getFirstOut()) {
                    addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), null);
                    deviceNodeIdx++;
                } else if (deviceNodes.get(deviceNodeIdx).getOutPos() > configNodes.get(configNodeIdx).getFirstOut()) {
                    addCommandNode(item, firstOut, null, configNodes.get(configNodeIdx));
                    configNodeIdx++;
                }
            } else if (deviceNodeIdx < deviceNodesLen) {
                addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), null);
                deviceNodeIdx++;
            } else if (configNodeIdx < configNodesLen) {
                addCommandNode(item, firstOut, null, configNodes.get(configNodeIdx));
                configNodeIdx++;
            }
        }
    }

    /**
     * Builds one command row plus four detail rows (command type, name, address, delay), in the
     * order applyNode reads by index 0 to 3. The callers here always pass at least one non-null
     * node.
     */
    private void addCommandNode(CheckBoxTreeItem<TitleRow> item, int firstOut, CommandNode deviceNode, ConfigCommandNode configNode) {
        CheckBoxTreeItem<TitleRow> commandItem = null;

        if (deviceNode != null && configNode != null) { // Node Both in Config and Device
            // The label gives the first and last output relative to the operator's base; for
            // example a display position of 7, a base of 3 and a two-output command give 4 and 5
            // to the FirstOutputText pattern.
            commandItem = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format(
                        bundle.getString("FirstOutputText"), 
                        deviceNode.getOutPosDisplay()-firstOut, 
                        deviceNode.getOutPosDisplay()-firstOut+deviceNode.getCmd().getNumOuts()-1
                        ),
                    deviceNode.getCmd().getName(),
                    device.getCommand(configNode.getCommandHandler()).getName()
                )
            );
            commandItem.getValue().setCurrentObj(deviceNode);
            commandItem.getValue().setNewObj(configNode);
        } else if (deviceNode != null) { // Node only in Device
            commandItem = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format(
                        bundle.getString("FirstOutputText"), 
                        deviceNode.getOutPosDisplay()-firstOut, 
                        deviceNode.getOutPosDisplay()-firstOut+deviceNode.getCmd().getNumOuts()-1
                        ),
                    deviceNode.getCmd().getName(),
                    ""
                )
            );
            commandItem.getValue().setCurrentObj(deviceNode);
        } else if (configNode != null) { // Node only in ConfigFile
            // Config-only rows take their range from the config first output and the output count
            // of the device command that matches the config handler.
            commandItem = new CheckBoxTreeItem<TitleRow>(
                new ConfigRow(
                    String.format(
                        bundle.getString("FirstOutputText"), 
                        configNode.getFirstOut()-firstOut,
                        configNode.getFirstOut()-firstOut+device.getCommand(configNode.getCommandHandler()).getNumOuts()-1
                    ),
                    "",
                    device.getCommand(configNode.getCommandHandler()).getName()
                )
            );
            commandItem.getValue().setNewObj(configNode);
        }

        // Attached before its own listener and children, so the operator's listener sees this
        // row's name difference, and the detail rows added below report through commandItem's own
        // listener.
        item.getChildren().add(commandItem);
        addDiffCheck(commandItem);
        
        // A delay of 0 or less is shown with the UseDefaultText label; positive delays are in 20
        // ms steps, so 3 shows as 60 ms. A missing side shows empty text.
        String deviceDelay = deviceNode == null ? "" : (deviceNode.getDelay() > 0 ? String.valueOf(deviceNode.getDelay()*20) + " ms" : bundle.getString("UseDefaultText"));
        String configDelay = configNode == null ? "" : (configNode.getDelay() > 0 ? String.valueOf(configNode.getDelay()*20) + " ms" : bundle.getString("UseDefaultText"));

        commandItem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("CommandTypeText"),
                    deviceNode == null ? "" : deviceNode.getCmd().getName(),
                    configNode == null ? "" : device.getCommand(configNode.getCommandHandler()).getName()
                )
            )
        );
        commandItem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("NameText"),
                    deviceNode == null ? "" : deviceNode.getName(),
                    configNode == null ? "" : configNode.getCommandName()
                )
            )
        );
        // Addresses are stored from 0 and shown from 1, so a stored 0 appears as 1 on both sides.
        commandItem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("AddressNrText"),
                    deviceNode == null ? "" : String.valueOf(deviceNode.getNodeIdx()+1),
                    configNode == null ? "" : String.valueOf(configNode.getAddress()+1)
                )
            )
        );
        commandItem.getChildren().add(
            new CheckBoxTreeItem(
                new ConfigRow(
                    bundle.getString("DelayText"),
                    deviceDelay,
                    configDelay
                )
            )
        );
    }
    
    /**
     * Maps a bus mode to its label; values other than 1 and 2 fall back to the disabled label used
     * for 0.
     */
    private String getBusConfigText(int i) {
        switch (i) {
            case 0:
                return bundle.getString("SCBusDisabledText");
            case 1:
                return bundle.getString("SCBusFastText");
            case 2:
                return bundle.getString("SCBusSwitchText");
            default:
                return bundle.getString("SCBusDisabledText");
        }
    }
    
    /**
     * Maps the switch init setting to its label; values other than 1 and 2 fall back to the label
     * used for 0.
     */
    private String getSwitchInitConfig(int i) {
        switch (i) {
            case 0:
                return bundle.getString("SCInitSwitchesNo");
            case 1:
                return bundle.getString("SCInitSwitchesLast");
            case 2:
                return bundle.getString("SCInitSwitchesSwitch");
            default:
                return bundle.getString("SCInitSwitchesNo");
        }
    }

    /**
     * Watches item's children. When an added child has diff set, item and every ancestor up to the
     * hidden root are expanded and their diff is forced to true. The binding set by ConfigRow is
     * removed first, since a bound property cannot be set. Only additions count and a flag is
     * never cleared here, so a later change in a child's own diff does not reach the parents.
     */
    private void addDiffCheck(CheckBoxTreeItem<TitleRow> item) {
        item.getChildren().addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    boolean diff = false;
                    for (CheckBoxTreeItem<TitleRow> i : (List<CheckBoxTreeItem<TitleRow>>) c.getAddedSubList()) {
                        if (i.getValue().diffProperty().get()) {
                            diff = true;
                        }
                    }
                    if (diff) {
                        CheckBoxTreeItem<TitleRow> parent = item;
                        do {
                            parent.setExpanded(true);
                            parent.getValue().diffProperty().unbind();
                            parent.getValue().diffProperty().set(true);

                            // The walk stops after the root, whose parent is null; every item in
                            // these trees is built as a CheckBoxTreeItem, so the cast holds.
                            parent = (CheckBoxTreeItem)parent.getParent();
                        } while (parent != null);
                    }
                }
            }
        });
    }
    
    /**
     * Collects the config nodes whose whole output range fits inside the operator's outputs,
     * measured with the device command's output count. With first output 8 and 8 outputs the end
     * is 16: a two-output node at 14 is kept, while one at 15 reaches 17 and is left out. A new
     * list is built on each call.
     */
    private ArrayList<ConfigCommandNode> getNodesOfConfigScOp(ConfigScOperator op) {
        // get nodes from ConfigFile that belong to a suboperator
        int startPos = op.getFirstOut();
        int endPos = startPos + op.getNumOut();
        ArrayList<ConfigCommandNode> list = new ArrayList<>();
        configFile.getListOfCommandNodes().forEach((node) -> {
            if (node.getFirstOut() >= startPos 
                && (node.getFirstOut() + device.getCommand(node.getCommandHandler()).getNumOuts()) <= endPos) {
                list.add(node);
            }
        });
        
        System.out.printf("%s\n", op.getName());        
        list.forEach((i) -> {
            System.out.printf("Out: %d Cmd: %s\n", i.getFirstOut(), device.getCommand(i.getCommandHandler()).getName());
        });
        
        return list;
    }

    /**
     * Treats the buses as consistent only when they have the same length and each pair either has
     * the same type or, with different types, the same output count and neither type special.
     * Equal types with different output counts still pass.
     */
    private boolean checkBus(ObservableList<SCOperator> deviceBus, ArrayList<ConfigScOperator> configBus) {
        if (deviceBus.size() != configBus.size()) {
            return false;
        }

        int busLen = deviceBus.size();
        for (int i = 0; i < busLen; i++) {
            SCOperator deviceOp = deviceBus.get(i);
            ConfigScOperator configOp = configBus.get(i);

            if (deviceOp.getOpType() != configOp.getType()) {
                if (deviceOp.getNumOut() != configOp.getNumOut()
                    || SCOperator.isSpecialScOperator(deviceOp.getOpType())
                    || SCOperator.isSpecialScOperator(configOp.getType())) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Applies each top-level row by the simple class name of its device object: the ShiftCommander
     * means a network or settings section, an SCBusObject means a whole bus, and an SCOperator
     * means the single-operator tree.
     */
    private void applyChanges() {
        TreeItem<TitleRow> root = settingstable.getRoot();
        
        root.getChildren().forEach((item) -> {
            SCBusObject bus = null;
            TitleRow row = item.getValue();

            switch (row.getCurrentObj().getClass().getSimpleName()) {
                case "ShiftCommander":
                    if (row.getNewObj().getClass().getSimpleName().compareTo("ConfigNetwork") == 0) {
                        applyNetwork(item);
                    } else if (row.getNewObj().getClass().getSimpleName().compareTo("ConfigBus") == 0) {
                        applyBusConfig(item);
                    } else {
                        System.out.printf("Unknown Config: %s\n", row.getNewObj().getClass().getSimpleName());
                    }
                    break;
                // Only children still holding an SCOperator are applied, which leaves out
                // read-only rows and rows for config operators with no device slot.
                case "SCBusObject":
                    item.getChildren().forEach((op) -> {
                        if (op.getValue() != null && op.getValue().getCurrentObj() != null
                            && op.getValue().getCurrentObj().getClass().getSimpleName().compareTo("SCOperator") == 0) {
                            applyOperator((SCBusObject)row.getCurrentObj(), op);
                        }
                    });
                    break;
                case "SCOperator":
                    // The operator's bus is found by membership in bus 1, then bus 2; an operator
                    // found in neither is not applied.
                    if (((TreeObject)device.getItems().get(0)).getItems().contains(row.getCurrentObj())) {
                        bus = (SCBusObject)device.getItems().get(0);
                    } else if (((TreeObject)device.getItems().get(1)).getItems().contains(row.getCurrentObj())) {
                        bus = (SCBusObject)device.getItems().get(1);
                    }
                    if (bus != null) 
                        applyOperator(bus, item);
                    break;
                default:
                    System.out.printf("Unknown Config: %s\n", row.getCurrentObj().getClass().getSimpleName());
                    break;
            }
        });
    }

    /**
     * Writes the checked network differences in one setNetworkConfig call. Each value starts as
     * the device's current one, so unchecked or equal fields are sent as they are; if only the IP
     * row is checked and differs, only the IP changes. Nothing is sent when the section shows no
     * difference or no checked field differs.
     */
    private void applyNetwork(TreeItem<TitleRow> nw) {
        if (nw.getChildren().size() != 6) {
            return;
        }

        if (!nw.getValue().diffProperty().get()) {
            return;
        }

        boolean changed = false;

        String name = device.getName();
        String ip = device.getIpAddress();
        String netmask = device.getNetmask();
        String gateway = device.getGateway();
        String port = device.getPort();
        String mac = device.getMAC();
        ConfigNetwork configNetwork = (ConfigNetwork) nw.getValue().getNewObj();

        if (nw.getChildren().get(0).getValue().checkedProperty().get()
            && device.getName().compareTo(configNetwork.getDeviceName()) != 0) {
            name = configNetwork.getDeviceName();
            changed = true;
        }

        if (nw.getChildren().get(1).getValue().checkedProperty().get()
            && device.getIpAddress().compareTo(configNetwork.getIpAddress()) != 0) {
            ip = configNetwork.getIpAddress();
            changed = true;
        }

        if (nw.getChildren().get(2).getValue().checkedProperty().get()
            && device.getNetmask().compareTo(configNetwork.getNetmask()) != 0) {
            netmask = configNetwork.getNetmask();
            changed = true;
        }

        if (nw.getChildren().get(3).getValue().checkedProperty().get()
            && device.getGateway().compareTo(configNetwork.getGateway()) != 0) {
            gateway = configNetwork.getGateway();
            changed = true;
        }

        if (nw.getChildren().get(4).getValue().checkedProperty().get()
            && device.getPort().compareTo(String.valueOf(configNetwork.getCommandPort())) != 0) {
            port = String.valueOf(configNetwork.getCommandPort());
            changed = true;
        }

        if (nw.getChildren().get(5).getValue().checkedProperty().get()
            && device.getMAC().compareTo(configNetwork.getMac()) != 0) {
            mac = configNetwork.getMac();
            changed = true;
        }

        if (changed) {
            device.setNetworkConfig(name, ip, netmask, gateway, port, mac);
        }
    }

    /**
     * Gathers the checked settings differences into one setBusConfig call, starting from the
     * device's current values in the same way as applyNetwork.
     */
    private void applyBusConfig(TreeItem<TitleRow> bc) {
        if (bc.getChildren().size() != 6) {
            return;
        }

        if (!bc.getValue().diffProperty().get()) {
            return;
        }

        boolean changed = false;

        int bus1Config = device.getBus1Config();
        int bus2Config = device.getBus2Config();
        int switchInit = device.getSwitchInit();
        int switchConfig = device.getSwitchConfig();
        int globalDimm = device.getGlobalDimmValue();
        int globalDelay = device.getGlobalDelay();
        ConfigBus configBus = (ConfigBus) bc.getValue().getNewObj();

        // The config word is split the same way as when the rows were built: bit 0 for bus 1, and
        // bits 1 and 2 shifted down by one for bus 2.
        if (bc.getChildren().get(0).getValue().checkedProperty().get() 
            && bus1Config != (configBus.getBusConfig() & 0x01)) {
            bus1Config = (configBus.getBusConfig() & 0x01);
            changed = true;
        }

        if (bc.getChildren().get(1).getValue().checkedProperty().get() 
            && bus2Config != (configFile.getConfigBus().getBusConfig() & 0x06) >> 1) {
            bus2Config = (configFile.getConfigBus().getBusConfig() & 0x06) >> 1;
            changed = true;
        }

        if (bc.getChildren().get(2).getValue().checkedProperty().get() 
            && switchInit != configBus.getSwitchInit()) {
            switchInit = (configBus.getSwitchInit());
            changed = true;
        }

        if (bc.getChildren().get(3).getValue().checkedProperty().get() 
            && switchConfig != configBus.getSwitchConfig()) {
            switchConfig = (configBus.getSwitchConfig());
            changed = true;
        }

        // Global dimm is sent at once through its own setter and does not set changed, so on its
        // own it causes no setBusConfig call.
        if (bc.getChildren().get(4).getValue().checkedProperty().get() 
            && globalDimm != configBus.getGlobalDimm()) {
            globalDimm = (configBus.getGlobalDimm());
            device.setGlobalDimmValue(globalDimm);
        }

        if (bc.getChildren().get(5).getValue().checkedProperty().get() 
            && globalDelay != configBus.getGlobalDelay()) {
            globalDelay = (configBus.getGlobalDelay());
            changed = true;
        }

        // The last argument passes on whether bit 0x10 of the device's current bus word is set.
        if (changed) {
            device.setBusConfig(
                bus1Config,
                bus2Config,
                switchConfig,
                globalDelay,
                switchInit,
                (device.getBusConfig() & 0x10) > 0
            );
        }
    }

    /**
     * Renames the operator from the config when its row is checked and a config operator exists,
     * then hands every command child to applyNode, which tests each child's own diff flag.
     */
    private void applyOperator(SCBusObject bus, TreeItem<TitleRow> op) {
        if (!op.getValue().diffProperty().get()) {
            return;
        }

        TitleRow row = op.getValue();
        SCOperator scOp = (SCOperator) row.getCurrentObj();
        ConfigScOperator configOp = (ConfigScOperator) row.getNewObj();

        if (row.checkedProperty().get() && configOp != null
            && scOp.getName() != configOp.getName()) {
            scOp.setName(configOp.getName());
        }

        op.getChildren().forEach((node) -> {
            applyNode(node);
        });
    }

    /**
     * Handles the three row kinds from addCommandNode: a config-only row builds a node from config
     * values, a device-only row removes the device node, and a shared row copies the checked
     * fields. Detail rows are read by index: 0 command type, 1 name, 2 address, 3 delay.
     */
    private void applyNode(TreeItem<TitleRow> node) {
        if (!node.getValue().diffProperty().get()) {
            return;
        }

        boolean changed = false;

        TitleRow row = node.getValue();
        CommandNode commandNode = (CommandNode) row.getCurrentObj();
        ConfigCommandNode configNode = (ConfigCommandNode) row.getNewObj();
        
        // The address stays -1 unless the address row is checked and getNode returns null for the
        // config address.
        int addressIdx = -1;
        if (commandNode == null) {
            if (!node.getValue().checkedProperty().get()) {
                return;
            }
            if (node.getChildren().get(2).getValue().checkedProperty().get()
                && device.getNode(configNode.getAddress()) == null) {
                addressIdx = configNode.getAddress();
            }

            commandNode = new CommandNode(
                device.getCommand(configNode.getCommandHandler()),
                addressIdx,
                configNode.getFirstOut(),
                configNode.getDelay()
            );
            // A node that exists only in the config file is built from the config values when its
            // row is checked. A node that exists only on the device is removed when its row is
            // checked.
            commandNode.updateNode(commandNode.getOutPos());
            commandNode.setNodeName(configNode.getCommandName());
        } else if (configNode == null) {
            if (node.getValue().checkedProperty().get()) {
                device.removeNode(commandNode);
            }
        } else {
            if (node.getChildren().get(2).getValue().checkedProperty().get()
                && commandNode.getNodeIdx() != configNode.getAddress()) {
                commandNode.setNodeIdx(configNode.getAddress());
            }

            // Command handler and delay start from the node's current values and are written
            // together by one setNodeSetting call that keeps the output position; address and name
            // are set directly.
            CommandHandler cmdHandler = commandNode.getCmd();
            int outPos = commandNode.getOutPos();
            int delay = commandNode.getDelay();

            if (node.getChildren().get(0).getValue().checkedProperty().get() 
                && commandNode.getCmd().getHandlerNr() != configNode.getCommandHandler()) {
                cmdHandler = device.getCommand(configNode.getCommandHandler());
                changed = true;
            }
            
            if (node.getChildren().get(1).getValue().checkedProperty().get()
                && commandNode.getName() != configNode.getCommandName()) {
                commandNode.setNodeName(configNode.getCommandName());
            }
    
            if (node.getChildren().get(3).getValue().checkedProperty().get() 
                && commandNode.getDelay() != configNode.getDelay()) {
                delay = configNode.getDelay();
                changed = true;
            }

            if (changed) {
                commandNode.setNodeSetting(
                    cmdHandler,
                    outPos,
                    delay
                );
            }
        }
    }

    /**
     * Data behind one tree row: texts for the name, current and new columns, a checked flag and a
     * diff flag. currentObj and newObj hold the device and config objects that applyChanges reads;
     * either may be null for one-sided rows.
     */
    public class TitleRow {
        private BooleanProperty checked = new SimpleBooleanProperty();
        private StringProperty nameText = new SimpleStringProperty();

        private StringProperty currentText = new SimpleStringProperty();
        private StringProperty newText = new SimpleStringProperty();

        /**
         * For a plain TitleRow, diff is not bound and stays false until addDiffCheck sets it from
         * a child.
         */
        private BooleanProperty diff = new SimpleBooleanProperty();
        private StringProperty diffText = new SimpleStringProperty();

        private Object currentObj = null;
        private Object newObj = null;

        public TitleRow(String name) {
            this.nameText.setValue(name);

            this.currentText.setValue(""); 
            this.newText.setValue("");

            // The marker follows diff by binding, so the diff column only reads diffText when a
            // cell updates.
            diffText.bind(
                new When(diff).then("≠").otherwise("=")
            );

            // Every row starts checked, so Apply takes every difference unless the user unchecks
            // it.
            this.checked.set(true);
        }

        public BooleanProperty checkedProperty() {
            return checked;
        }
        public StringProperty nameTextProperty() {
            return nameText;
        }
        public StringProperty currentTextProperty() {
            return currentText;
        }
        public StringProperty newTextProperty() {
            return newText;
        }
        public BooleanProperty diffProperty() {
            return diff;
        }
        public StringProperty diffTextProperty() {
            return diffText;
        }

        @Override
        public String toString() {
            return nameText.get();
        }

        public void setCurrentObj(Object o) {
            this.currentObj = o;
        }

        public Object getCurrentObj() {
            return this.currentObj;
        }

        public void setNewObj(Object o) {
            this.newObj = o;
        }

        public Object getNewObj() {
            return this.newObj;
        }
    }

    /**
     * Row for a compared value: diff is bound to whether the current and new texts differ, so "5"
     * against "6" gives true and "5" against "5" gives false.
     */
    public class ConfigRow extends TitleRow {
        public ConfigRow(String name, String currentText, String newText) {
            super(name);

            this.currentTextProperty().setValue(currentText);
            this.newTextProperty().setValue(newText);
            this.diffProperty().bind(
                this.currentTextProperty().isEqualTo(this.newTextProperty()).not()
            );
        }

    }
}
