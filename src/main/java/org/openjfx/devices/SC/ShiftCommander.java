/*
 * Represents one shift commander device in the device tree. It keeps a local copy of the device's
 * command handlers, its command nodes addressed 0..254, 200 per-output dimm values, the bus and
 * switch configuration and a simulation clock, and it exchanges these with the device through
 * request codes passed to sendPacket. recvDeviceSpecificParams reads everything in a fixed order
 * and then rebuilds the bus children on the FX thread. Setters change the local state and push it
 * to the device, and the dimm and config writes start their payload with the bytes 0xAA 0x55. The
 * speed and pause properties have listeners that send the combined speed on a background thread,
 * while a one-second timer polls the clock back from the device. Configurations can be saved to
 * and loaded from XML through XStream.
 */
package org.openjfx.devices.SC;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.ConfigFile.ConfigBus;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigNetwork;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoadSCConfigDialogController;
import org.openjfx.programmerfx.controller.SCBusListController;
import org.openjfx.programmerfx.controller.ShiftCommanderSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.xml.LodiXStream;

public class ShiftCommander extends DeviceObject {

    /**
     * Loaded once in the constructor and returned by getIcon for the tree.
     */
    private ImageView icon;
    /**
     * Root of the settings tab, filled by populateView.
     */
    private AnchorPane settingsView;
    // The settings controller for the corresponding shift commander
    private ShiftCommanderSettingsController settings;
    // List of all command hander, see command pipeline for original data
    private ObservableList<CommandHandler> commands = FXCollections.observableArrayList();
    // command nodes of the shift commander list of all command nodes in a 255 address scope
    // part of the pipeline
    private ObservableList<CommandNode> nodes = FXCollections.observableArrayList();
    // dimm values to be displayed
    private byte[] dimmValues = new byte[200];
    // global delay for the shift commander
    int globalDelay = 0;
    // global dimm value for the shift commander
    byte globalDimm = 0;

    // configuration of the buses on this shift commander
    private byte busConfig = 0;
    // configuration of the switches on this shift commander
    private byte switchConfig = (byte)0xFE;
    // initial values of the switches on this shift commander
    private byte switchInit = 0;

    // simulation time
    private IntegerProperty simuTime = new SimpleIntegerProperty(0);
    // simulation speed, a speed of 0 means the simulation is paused
    private ObjectProperty<Integer> simuSpeedObjectProp = new SimpleObjectProperty<>(1);
    // integer view of simuSpeedObjectProp
    private IntegerProperty simuSpeed = IntegerProperty.integerProperty(simuSpeedObjectProp);
    // True if the simulation is paused, false otherwise
    // if True the simulation speed is 0
    private BooleanProperty simuTimeStopped = new SimpleBooleanProperty();

    // Tab of the command nodes
    private Tab commandNodesView;
    // Tab folder for all command nodes
    private TabPane folder;
    // Anchor pane of the command node list
    private AnchorPane commandListView;
    // Controller of the command node list
    private SCBusListController commandList;

    // Timer which periodically fetches the simulation time
    private Timer updateTimer = null;

    /**
     * The folder is kept so that the command list tab can be opened later from the context menu.
     * The device starts in LOADING state until its children are built.
     */
    public ShiftCommander(String name, InetAddress ipAddress, InetAddress broadCastIP, StatusBarController statusBar, TabPane folder) {
        super(name, ipAddress, broadCastIP, statusBar);
        this.folder = folder;
        icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/LoDiShift.png")));
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        // Both listeners call updateSimuSpeed, so changing either the speed or the pause flag
        // sends the combined value. Because recvSimuTime also writes these properties, a changed
        // value polled from the device is sent back to it as well.
        simuSpeed.addListener((o, ov, nv) -> this.updateSimuSpeed());
        simuTimeStopped.addListener((o, ov, nv) -> this.updateSimuSpeed());
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void startProcessUpdate() {
        // Polling starts only for an operational device. Each call makes a new Timer and
        // overwrites the field, so stopProcessUpdate can cancel only the most recent one.
        if (this.isOperational()) {
            updateTimer = new Timer();
            // Fetch the simulation time of the server/shift commander every second
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; recvSimuTime hands its property writes to
                    // the FX thread.
                    recvSimuTime();
                }
            }, 1000, 1000);
        }
    }

    @Override
    public void stopProcessUpdate() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        // Clearing the field lets the next startProcessUpdate create a new Timer, because a
        // cancelled java.util.Timer cannot schedule again.
        this.updateTimer = null;
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        // The cast assumes every child is an SCBusObject; any other TreeObject throws
        // ClassCastException.
        this.getItems().add((SCBusObject)d);
    }

    @Override
    public ImageView getIcon() {
        return icon;
    }

    @Override
    public byte getTypeIdentifier() {
        return (byte) 0x09;
    }

    @Override
    public void populateView(Tab view)  {
        try {
            // Load the settings fxml file
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle( "org.openjfx.translation.Translation", locale));
            loader.setLocation( MainWindow.class.getResource("ShiftCommanderSettings.fxml"));
            settingsView = loader.load();
            settings = loader.getController();
            view.setContent(settingsView);
            view.setClosable(true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        settings.setObject(this);
    }

    @Override
    protected void createMenu() {
        // The switches submenu sends init-switch mode 1 for the entry keyed as last position and
        // mode 2 for the entry keyed as switch all, both through sendInitSwitches.
        MenuItem removeAllItem = new MenuItem(bundle.getString("RemoveAllCommandNodesKey"));
        removeAllItem.setOnAction(e -> removeAllNodes());
        MenuItem showCommandsItem = new MenuItem(bundle.getString("ShowCommandsMenu"));
        showCommandsItem.setOnAction(e -> showCommands(folder));
        MenuItem lastPositionItem = new MenuItem(bundle.getString("SCInitSwitchesLast"));
        lastPositionItem.setOnAction(e -> sendInitSwitches(1));
        MenuItem switchAllItem = new MenuItem(bundle.getString("SCInitSwitchesSwitch"));
        switchAllItem.setOnAction(e -> sendInitSwitches(2));
        Menu switchMenu = new Menu(bundle.getString("SwitchesText"));
        switchMenu.getItems().addAll(lastPositionItem, switchAllItem);
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(showCommandsItem, removeAllItem, switchMenu);

    }

    @Override
    public String getObjectType() {
        return "LoDi-Shift-Commander";
    }

    @Override
    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/LoDi-Shift-Commander.png";
    }

    public byte getBusConfig() {
        return busConfig;
    }
    // Query if first bus is configured to be an outside bus
    public Integer getBus1Config() {
        // Reads bit 0 of busConfig and returns 1 or 0.
        return (busConfig & 0x01) > 0 ? 1 : 0;
    }
    // Queries if the second bus is configured to be an outside or a switch bus
    public Integer getBus2Config() {
        // Bit 1 is checked before bit 2, so a value with both bits set reports 1. For example,
        // busConfig 0x06 gives 1, 0x04 gives 2 and 0x00 gives 0.
        if ((busConfig & 0x02) > 0) {
            return 1;
        }
        if ((busConfig & 0x04) > 0) {
            return 2;
        }
        return 0;
    }
    // Returns the configuration of the switches
    public int getSwitchConfig() {
        // Masks to 0..255, so the stored default (byte)0xFE reads back as 254 rather than -2.
        return (int)switchConfig & 0xFF;
    }
    // Returns the initial values to be set on the switches
    public int getSwitchInit() {
        return (int)switchInit & 0xFF;
    }

    public int getGlobalDelay() {
        return globalDelay;
    }

    public int getGlobalDimmValue() {
        // Masked the same way, so a stored byte of -1 reads as 255.
        return (int)globalDimm & 0xFF;
    }

    public ObservableList<CommandNode> getNodes() {
        return nodes;
    }

    public FilteredList<CommandNode> getNodes(int startOut, int length) {
        // Keeps a node whose first output lies in [startOut, startOut+length), or whose end
        // (outPos plus the handler's output count) lies above startOut and below the window's end.
        // For example, with startOut 10 and length 8, a node at 6 with 6 outputs ends at 12 and
        // passes the second test. The result is a live view over nodes.
        return new FilteredList<>(nodes, n -> (n.getCmd() != null && n.getOutPos() >= startOut && n.getOutPos() < startOut + length)
                || (n.getOutPos() + n.getCmd().getNumOuts() > startOut && n.getOutPos() + n.getCmd().getNumOuts() < startOut + length));
    }

    public CommandNode getNode(int nodeIdx) {
        // Linear search that returns the first node with a matching index, or null.
        for (int i = 0; i < nodes.size(); i++) {
            CommandNode node = nodes.get(i);
            if (node.getNodeIdx() == nodeIdx) {
                return node;
            }
        }
        return null;
    }

    public CommandHandler getCommand(int idx) {
        // Matches by handler number and returns the first hit or null. recvNodeList relies on this
        // to resolve the handler byte of each node.
        for (CommandHandler cmd: commands) {
            if (cmd.getHandlerNr() == idx) {
                return cmd;
            }
        }
        return null;
    }

    public FilteredList<CommandHandler> getCommands(int type) {
        // A live view filtered by handler type, so it follows recvCommandList clearing and
        // refilling commands.
        return new FilteredList<>(commands, p -> p.getType() == type);
    }

    public ObservableList<CommandHandler> getCommands() {
        return commands;
    }

    public SCOperator getOperator(CommandNode node) {
        // Answers only when exactly two bus children exist. It searches the operators of the first
        // bus, then of the second, for one whose range [firstOut, firstOut+numOut] fully contains
        // the node's outputs. For example, an operator with firstOut 8 and numOut 8 covers a node
        // at 10 with 4 outputs, since 8<=10 and 16>=14.
        if (this.getItems().size() == 2) {
            FilteredList<SCOperator> ops = new FilteredList<SCOperator>(((TreeObject) getItems().get(0)).getItems(), o -> o.getFirstOut() <= node.getOutPos() && o.getFirstOut() + o.getNumOut() >= node.getOutPos() + node.getCmd().getNumOuts());
            if (ops.size() > 0) {
                return ops.get(0);
            } else {
                ops = new FilteredList<SCOperator>(((TreeObject) getItems().get(1)).getItems(), o -> o.getFirstOut() <= node.getOutPos() && o.getFirstOut() + o.getNumOut() >= node.getOutPos() + node.getCmd().getNumOuts());
                if (ops.size() > 0) {
                    return ops.get(0);
                }
            }
        }
        return null;
    }

    public ObservableList<Integer> getFreeAddresses() {
        ObservableList<Integer> addrs = FXCollections.observableArrayList();
        // Starts from all 255 addresses 0..254 and removes those already used by nodes, so the
        // result stays in ascending order.
        addrs.addAll(IntStream.rangeClosed(0, 254).boxed().collect(Collectors.toList()));
        addrs.removeAll(nodes.stream().mapToInt(n -> n.getNodeIdx()).boxed().collect(Collectors.toList()));
        return addrs;
    }

    public int getFreeNodeIdx() {
        // Sorts the observable nodes list in place by index, which reorders it for every observer.
        Collections.sort(nodes, (o1, o2) -> o1.getNodeIdx() - o2.getNodeIdx());
        int idx = 0;
        // Walks the sorted indices and moves idx up each time the current index is taken, which
        // finds the smallest gap. For example, indices 0, 1, 3 leave idx at 2, and duplicates such
        // as 0, 0, 1 still give 2.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getNodeIdx() == idx) {
                idx++;
            }
        }
        // Returns -1 when all of 0..254 are used.
        if (idx < 255) {
            return idx;
        }
        return -1;
    }

    public void addNode(CommandNode node) {
        // Skips a node the list already contains, as judged by the node's equals.
        if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    public TabPane getFolder() {
        return folder;
    }

    // simulation time is kept in the range of 0 to 43200
    // values outside of this range are set to 0
    public IntegerProperty simuTimeProperty() {
        return simuTime;
    }

    public Integer getSimuTime() {
        return simuTime.getValue();
    }

    public void setSimuTime(Integer value) {
        // Out-of-range values reset to 0 instead of being clamped, while 43200 itself is kept; for
        // example, 50000 becomes 0.
        if (value < 0) value = 0;
        if (value > 43200) value = 0;
        this.simuTime.setValue(value);
        // Each set is sent to the device at once on the calling thread.
        sendSimuTime();
    }

    public BooleanProperty simuTimeStoppedProperty() {
        return simuTimeStopped;
    }

    public Boolean getSimuTimeStopped() {
        return simuTimeStopped.getValue();
    }

    void setSimuTimeStopped(boolean value) {
        this.simuTimeStopped.set(value);
    }

    public ObjectProperty<Integer> simuSpeedProperty() {
        return simuSpeedObjectProp;
    }

    public Integer getSimuSpeed() {
        return simuSpeed.getValue();
    }

    public void setSimuSpeed(Integer value) {
        // Writes through the IntegerProperty view, so simuSpeedObjectProp and the listener
        // registered in the constructor both see the change.
        this.simuSpeed.setValue(value);
    }

    public void updateSimuSpeed() {
        // This is a task to minimise the delays which can occur while communication with the shift commander
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                sendSimuSpeed();
                return 0;
            }
        };
        new Thread(task).start();
    }

    public void removeAllNodes() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("CleanDialog"));
        alert.setHeaderText(String.format(bundle.getString("CleanScOpDialogText"), getDisplayName()));
        ButtonType yesButton = new ButtonType(bundle.getString("YesKey"), ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType(bundle.getString("NoKey"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(yesButton, noButton);
        Optional<ButtonType> result = alert.showAndWait();
        // Only the yes button removes anything.
        if (result.get() == yesButton) {
            // Passes the live nodes list itself; removeNodes keeps taking element 0 until the list
            // is empty.
            removeNodes(nodes);
        }
    }

    public void showCommands(TabPane folder) {
        // The tab is built once and then reused; later calls only select it.
        if (commandNodesView == null) {
            commandNodesView = new Tab(bundle.getString("CommandNodeList").replace("_", ""));
            folder.getTabs().add(commandNodesView);
            // After the tab closes, this runnable removes it from its pane if it is still there
            // and clears the field, so the next call builds a fresh tab.
            commandNodesView.setOnClosed( e1-> Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (commandNodesView != null) {
                        if (commandNodesView.getTabPane() != null
                                && commandNodesView.getTabPane().getTabs() != null
                                && commandNodesView.getTabPane().getTabs().contains(commandNodesView)) {
                            commandNodesView.getTabPane().getTabs().remove(commandNodesView);
                        }
                        commandNodesView = null;
                    }
                }
            }));

            try {
                // Load the command list fxml file
                Locale locale = Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation( MainWindow.class.getResource("SCBusList.fxml"));
                commandListView = loader.load();
                commandList = loader.getController();
                commandNodesView.setContent(commandListView);
                commandNodesView.setClosable(true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            commandList.setObject(this);
            // The user data links the tab back to this device.
            commandNodesView.setUserData(this);
        }
        folder.getSelectionModel().select(commandNodesView);
    }

    /**
     * Reads the XML file into a ConfigFile with LodiXStream and shows a window-modal dialog owned
     * by w, whose controller receives this device and the parsed file. Errors from parsing or from
     * the dialog are printed, and false is returned in every path.
     */
    public boolean loadConfig(File XMLfile, Window w) {
        try {
            LodiXStream xstream = new LodiXStream(new String[]{"org.openjfx.devices.SC.ConfigFile.**"});
            ConfigFile configFile = (ConfigFile) xstream.fromXML(XMLfile);
            try {
                FXMLLoader loader = new FXMLLoader();
                Locale locale = Locale.getDefault();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation( MainWindow.class.getResource("LoadSCConfigDialog.fxml"));
                AnchorPane view = loader.load();
                LoadSCConfigDialogController controller = loader.getController();

                controller.setConfigFile(this, configFile);
                Scene scene = new Scene(view);
                scene.getStylesheets().add("root.css");
                scene.getStylesheets().add("style.css");
                Stage stage = new Stage();
                stage.setScene(scene);
                stage.setTitle(bundle.getString("CheckLoadedDataText"));
                stage.initModality(Modality.WINDOW_MODAL);
                stage.initOwner(w);
                // Blocks until the dialog is closed.
                stage.showAndWait();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    // Saves the data of an shift commander in a xml file
    public boolean saveConfig(File XMLfile) {
        try {
            ConfigFile configFile = new ConfigFile();
            // Builds a colon-separated, six-part uppercase hex MAC string.
            String macString  = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
            configFile.setConfigNetwork(new ConfigNetwork(this.getName(), ipAddress.getHostAddress(), netmask.getHostAddress(), gateway.getHostAddress(), port, macString, false));
            // switchConfig is widened to 0..255, while globalDimm and switchInit are passed as raw
            // bytes.
            configFile.setConfigBus(new ConfigBus(busConfig, (int)switchConfig & 0xFF, globalDelay, globalDimm, switchInit));
            configFile.setCommanderVersion(this.getVersion());
            ArrayList<ConfigCommandNode> commandNodeList = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                CommandNode node = nodes.get(i);
                commandNodeList.add(new ConfigCommandNode(node.getName(), node.getNodeIdx(), node.getOutPos(), node.getCmd().getHandlerNr(), node.getDelay()));
            }
            configFile.setListOfCommandNodes(commandNodeList);
            ArrayList<ConfigScOperator> scOperatorList = new ArrayList<>();
            // Expects two bus children. With fewer, get(1) throws, the outer catch prints the
            // error and the method returns false.
            ObservableList<SCOperator> bus1 = ((TreeObject) this.getItems().get(0)).getItems();
            for (int i = 0; i < ((TreeObject) this.getItems().get(0)).getItems().size(); i++) {
                scOperatorList.add(new ConfigScOperator(bus1.get(i).getName(), bus1.get(i).getOpType(), bus1.get(i).getFirstOut(), bus1.get(i).getNumOut()));
            }
            configFile.setListOfScOperators1(scOperatorList);
            scOperatorList = new ArrayList<>();
            ObservableList<SCOperator> bus2 = ((TreeObject) this.getItems().get(1)).getItems();
            for (int i = 0; i < bus2.size(); i++) {
                scOperatorList.add(new ConfigScOperator(bus2.get(i).getName(), bus2.get(i).getOpType(), bus2.get(i).getFirstOut(), bus2.get(i).getNumOut()));
            }
            configFile.setListOfScOperators2(scOperatorList);
            ArrayList<ConfigDimmValue> dimmValueList = new ArrayList<>();
            // All 200 entries are written, including outputs that were never set.
            for (int i = 0; i < dimmValues.length; i++) {
                dimmValueList.add(new ConfigDimmValue(dimmValues[i]));
            }
            configFile.setListOfDimmValues(dimmValueList);

            LodiXStream xstream = new LodiXStream(new String[]{"org.openjfx.devices.SC.ConfigFile.**"});
            // Maps the classes and fields to short XML element names such as configFile, command,
            // bus1 and dimmValues.
            xstream.alias("configFile", ConfigFile.class);
            xstream.alias("dimmValue", ConfigDimmValue.class);
            xstream.alias("command", ConfigCommandNode.class);
            xstream.alias("scOperator", ConfigScOperator.class);
            xstream.aliasField("network", ConfigFile.class, "configNetwork");
            xstream.aliasField("bus", ConfigFile.class, "configBus");
            xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
            xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
            xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
            xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
            try (FileOutputStream fos = new FileOutputStream(XMLfile)) {
                StringWriter stringWriter = new StringWriter();
                // The XML is marshalled into memory first and written after the declaration line,
                // both encoded as UTF-8.
                xstream.marshal(configFile, new PrettyPrintWriter(stringWriter));
                fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes("UTF-8"));
                fos.write(stringWriter.toString().getBytes("UTF-8"));
            }
            // Also prints the same XML to standard output.
            System.out.print(xstream.toXML(configFile));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean recvDeviceSpecificParams() {
        // Order matters. Commands load first because recvNodeList drops any node whose handler
        // number getCommand cannot find, and nodes must exist before names and states are fetched
        // by node index. The results of these earlier reads are ignored; only the bus config read
        // below decides the return value.
        recvCommandList();
        recvNodeList();
        recvNodeNames();
        recvNodeState();
        recvDimmValues();
        recvBusConfig();
        recvSimuTime();

        // The bus children are rebuilt on the FX thread from the busConfig bits: bit 0 adds light
        // bus 1, bit 1 adds light bus 2 and bit 2 adds switch bus 2. For example, 0x05 yields bus
        // 1 and a switch bus 2.
        if (recvBusConfig()) {
            Platform.runLater(() -> {
                this.getItems().clear();
                if ((busConfig & 0x01) != 0) {
                    SCBusObject bus1 = new SCBusObject(bundle.getString("Bus1LightItem"), 1, 0, this);
                    this.getItems().add(bus1);
                }
                if ((busConfig & 0x02) != 0) {
                    SCBusObject bus2 = new SCBusObject(bundle.getString("Bus2LightItem"), 2, 0, this);
                    this.getItems().add(bus2);
                }
                if ((busConfig & 0x04) != 0) {
                    SCBusObject bus2 = new SCBusObject(bundle.getString("Bus2SwitchItem"), 2, 1, this);
                    this.getItems().add(bus2);
                }
            });
            return true;
        }
        return false;
    }

    public Boolean recvBusConfig() {
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x64, null, 0)) != null) {
            // The reply is the bus config byte, the switch config byte and an optional switch init
            // byte. A reply shorter than two bytes is rejected before any field changes.
            if (receiveData.length < 2) {
                return false;
            }
            busConfig = receiveData[0];
            switchConfig = receiveData[1];
            if (receiveData.length > 2) {
                switchInit = receiveData[2];
            }
            return true;
        }
        return false;
    }

    public Boolean recvNodeList() {
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x66, null, 0)) != null) {
            if (receiveData.length < 2) {
                return false;
            }
            // The reply is the global delay, the node count, then four bytes per node: output
            // position high and low, handler number, and a fourth byte passed as the last
            // constructor argument.
            int nodeCount = receiveData[1] & 0xFF;
            // The length is checked before the list is cleared, so a short reply leaves the old
            // nodes in place.
            if (receiveData.length < 2 + 4 * nodeCount) {
                return false;
            }
            globalDelay = receiveData[0] & 0xFF;
            nodes.clear();
            for (int i = 0; i < nodeCount; i++) {
                // Nodes with an unknown handler are skipped, but the loop counter still becomes
                // the index of the following nodes, so indices follow the reply position. For
                // example, with three entries and the second unknown, the nodes get indices 0 and
                // 2.
                CommandHandler cmd = this.getCommand(receiveData[2 + 4 * i + 2] & 0xFF);
                if (cmd != null) {
                    // The output position is high byte times 256 plus low byte; for example, 0x01
                    // 0x02 gives 258.
                    nodes.add(new CommandNode(cmd, i, ((receiveData[2 + 4 * i] & 0xFF) << 8) | (receiveData[2 + 4 * i + 1] & 0xFF), receiveData[2 + 4 * i + 3] & 0xFF));
                }
            }
            return true;
        }
        return false;
    }

    public boolean recvNodeNames() {
        // Requests names in batches of up to 32 node indices, each request being a count byte
        // followed by the indices. For example, 40 nodes give two requests, with 32 and 8 indices.
        // A failed or malformed reply returns false, with names from earlier batches already
        // applied.
        int i = 0;
        int idx, lastPos = 0;
        while (i < nodes.size()) {
            idx = 1;
            byte[] sendData = new byte[1 + Math.min(32, nodes.size() - lastPos)];
            while (i < nodes.size() && (i - lastPos) < 32) {
                sendData[idx++] = (byte) nodes.get(i).getNodeIdx();
                i++;
            }
            sendData[0] = (byte) (i - lastPos);
            byte[] receiveData;
            if ((receiveData = sendPacket((byte) 0x71, sendData, 0)) != null) {
                if (receiveData.length < 1) {
                    return false;
                }
                int recIdx = 1;
                // Each reply holds a count and then length-prefixed strings, mapped back by
                // position to nodes[lastPos + j]. Every length is checked against the reply before
                // it is read.
                for (int j = 0; j < receiveData[0]; j++) {
                    String newName = "";
                    if (recIdx >= receiveData.length) {
                        return false;
                    }
                    int charCnt = receiveData[recIdx++];
                    if (recIdx + charCnt > receiveData.length) {
                        return false;
                    }
                    for (int k = 0; k < charCnt; k++) {
                        newName += (char) receiveData[recIdx++];
                    }
                    if (lastPos + j < nodes.size()) {
                        String nName = newName;
                        int pos = lastPos + j;
                        // pos and nName are copied into effectively final locals so that the
                        // lambda can run later on the FX thread.
                        Platform.runLater(() -> nodes.get(pos).setName(nName));
                    }
                }
            } else {
                return false;
            }
            lastPos = i;
        }
        return true;
    }

    public boolean recvNodeName(CommandNode node) {
        // Uses the same request as recvNodeNames with a single index; the reply is a count byte, a
        // length byte and then the name bytes.
        byte[] sendData = new byte[2];
        sendData[0] = 1;
        sendData[1] = (byte) node.getNodeIdx();
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x71, sendData, 0)) != null) {
            if (receiveData.length < 2 || 2 + receiveData[1] > receiveData.length) {
                return false;
            }
            String newName = "";
            for (int i = 0; i < receiveData[1]; i++) {
                newName += (char)receiveData[2 + i];
            }
            String nName = newName;
            Platform.runLater(() -> node.setName(nName));
            return true;
        }
        return false;
    }

    public Boolean recvNodeState() {
        byte[] receiveData;
        // The reply is a count followed by one state byte per node index. A node takes the byte at
        // 1 + its index only when that index is below the count and inside the reply; other nodes
        // keep their previous state. Unlike names, states are set on the calling thread.
        if ((receiveData = sendPacket((byte) 0x6A, null, 0)) != null) {
            if (receiveData.length < 1) {
                return false;
            }
            int nodeCount = receiveData[0] & 0xFF;
            for (CommandNode node: nodes) {
                if (node.getNodeIdx() >= 0 && node.getNodeIdx() < nodeCount && 1 + node.getNodeIdx() < receiveData.length) {
                    node.setState(receiveData[1 + node.getNodeIdx()]);
                }
            }
            return true;
        }
        return false;
    }

    public boolean recvDimmValues() {
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x6E, null, 0)) != null) {
            if (receiveData.length < 2) {
                return false;
            }
            // globalDimm is taken before the count checks, so it is updated even when the rest of
            // the reply is rejected.
            globalDimm = receiveData[0];
            int dimmCount = receiveData[1] & 0xFF;
            // A count above 200 or longer than the reply is rejected. Values are stored from
            // output 0 upward, and entries beyond the count keep their old values.
            if (dimmCount > 200 || 2 + dimmCount > receiveData.length) {
                return false;
            }
            for (int i = 0; i < dimmCount; i++) {
                dimmValues[i] = receiveData[2 + i];
            }
            return true;
        }
        return false;
    }

    public Boolean recvCommandList() {
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x61, null, 0)) != null) {
            if (receiveData.length < 1) {
                return false;
            }
            // The reply is a count and then four bytes per handler, passed in order to the
            // CommandHandler constructor.
            int commandCount = receiveData[0];
            if (1 + 4 * commandCount > receiveData.length) {
                return false;
            }
            commands.clear();
            for (int i = 0; i < commandCount; i++) {
                commands.add(new CommandHandler(this, receiveData[1 + 4 * i] & 0xFF, receiveData[1 + 4 * i + 1] & 0xFF, receiveData[1 + 4 * i + 2] & 0xFF, receiveData[1 + 4 * i + 3] & 0xFF));
            }
            // Images load on a separate thread after the list is built, so the caller does not
            // wait for them.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    commands.forEach(command -> command.loadImage());
                    return 0;
                }
            };
            new Thread(task).start();
            return true;
        }
        return false;
    }

    public String recvCommandName(int handlerNr) {
        String cName = "";
        byte[] sendData = new byte[1];
        byte[] receiveData;
        sendData[0] = (byte)handlerNr;
        if ((receiveData = sendPacket((byte) 0x62, sendData, 0)) != null) {
            // The reply is a length byte and that many name bytes. A negative length, a short
            // reply or no reply yields an empty string.
            if (receiveData.length < 1 || receiveData[0] < 0 || receiveData[0] + 1 > receiveData.length) {
                return "";
            }
            byte[] byteName = new byte[receiveData[0]];
            for (int i = 0; i < receiveData[0]; i++) {
                byteName[i] = receiveData[i + 1];
            }
            try {
                cName = new String(byteName, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return cName;
        }
        return "";
    }

    public boolean recvSimuTime() {
        byte[] receiveData;
        if ((receiveData = sendPacket((byte) 0x78, null, 0)) != null) {
            // The reply is time high, time low, then a speed byte where 0 means paused. When
            // paused, an optional fourth byte holds the speed to keep, defaulting to 1. For
            // example, 0x01 0x2C 0x00 0x04 gives time 300, paused, speed 4.
            if (receiveData.length < 3) {
                return false;
            }
            // The property writes are posted to the FX thread because the caller may be the Timer
            // thread.
            Platform.runLater(() -> {
                simuTime.set(((receiveData[0] & 0xFF) << 8) | (receiveData[1] & 0xFF));
                if (receiveData[2] == 0) {
                    simuTimeStopped.set(true);
                    if (receiveData.length > 3) {
                        simuSpeed.set(receiveData[3] & 0xFF);
                    } else {
                        simuSpeed.set(1);
                    }
                } else {
                    simuTimeStopped.set(false);
                    simuSpeed.set(receiveData[2] & 0xFF);
                }
            });
            return true;
        }
        return false;
    }

    public boolean setBusConfig(int bus1Config, int bus2Config, int switchConfig, int globalDelay, int switchInit, boolean noScan) {
        // Encodes the choices as bits: bus1Config 1 sets 0x01, bus2Config 1 sets 0x02, bus2Config
        // 2 sets 0x04 and noScan sets 0x10. For example, (1, 2, …, noScan true) gives 0x15.
        busConfig = 0x00;
        busConfig |= bus1Config == 1 ? 0x01 : 0;
        busConfig |= bus2Config == 1 ? 0x02 : 0;
        busConfig |= bus2Config == 2 ? 0x04 : 0;
        busConfig |= noScan ? 0x10 : 0;
        this.switchConfig = (byte)(switchConfig & 0xFF);
        // The local fields change before the packet is sent, so they hold the new values even if
        // sending fails.
        this.globalDelay = globalDelay;
        this.switchInit = (byte)(switchInit);

        byte[] sendData = new byte[6];
        sendData[0] = (byte) 0xAA;
        sendData[1] = (byte) 0x55;
        sendData[2] = busConfig;
        sendData[3] = this.switchConfig;
        // Only the low 8 bits of globalDelay are sent.
        sendData[4] = (byte) this.globalDelay;
        sendData[5] = this.switchInit;
        if (sendPacket((byte) 0x65, sendData,0) != null) {
            return true;
        }
        return false;
    }

    public boolean setGlobalDimmValue(int globalDimmValue) {
        int i = 0;
        byte[] sendData = new byte[4];
        sendData[i++] = (byte) 0xAA;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = (byte) globalDimmValue;
        // A count of 0 entries in the layout shared with setDimmValues, so only the global value
        // changes. The local field is updated only after the device answers.
        sendData[i++] = 0x00;
        if (sendPacket((byte) 0x6F, sendData,0) != null) {
            globalDimm = (byte)(globalDimmValue & 0xFF);
            return true;
        }
        return false;
    }

    public int getDimmValue(int out) {
        // Outputs 200 and above read as 0.
        if (out >= 200) return 0;
        return dimmValues[out];
    }

    public boolean setDimmValues(int firstOut, int numOut, int[] values) {
        int i = 0, idx = 0;
        // firstOut + numOut must be below 200.
        if (firstOut + numOut >= 200) return false;
        byte[] sendData = new byte[4 + 3 * numOut];
        sendData[i++] = (byte)0xAA;
        sendData[i++] = (byte)0x55;
        sendData[i++] = globalDimm;
        sendData[i++] = (byte)(numOut & 0xFF);
        // Each entry is a 16-bit output number followed by its value, and the local array is
        // updated before sending. For example, firstOut 10 and numOut 2 give the entries 00 0A v0
        // and 00 0B v1.
        while (idx < numOut) {
            dimmValues[firstOut + idx] = (byte)(values[idx] & 0xFF);
            sendData[i++] = (byte) ((firstOut + idx) >> 8 & 0xFF);
            sendData[i++] = (byte) ((firstOut + idx) & 0xFF);
            sendData[i++] = (byte)values[idx++];
        }
        if (sendPacket((byte) 0x6F, sendData,0) != null) {
            return true;
        }
        return false;
    }

    public boolean setDimmValues(byte[] dimmValues) {
        int i = 0, idx = 0;
        // At most 200 values, written from output 0 upward.
        if (dimmValues.length > 200) return false;
        byte[] sendData = new byte[4 + 3 * dimmValues.length];
        sendData[i++] = (byte) 0xAA;
        sendData[i++] = (byte) 0x55;
        sendData[i++] = globalDimm;
        sendData[i++] = (byte) (dimmValues.length & 0xFF);
        while (idx < dimmValues.length) {
            this.dimmValues[idx] = (byte) (dimmValues[idx] & 0xFF);
            // The high byte of the output number is 0 here because indices stay below 200.
            sendData[i++] = (byte) 0;
            sendData[i++] = (byte) (idx & 0xFF);
            sendData[i++] = dimmValues[idx++];
        }
        if (sendPacket((byte) 0x6F, sendData,0) != null) {
            return true;
        }
        return false;
    }

    public boolean copyDimmValues(int dst, int src, int len) {
        // Returns true without sending when source and destination match or when the source range
        // reaches 200. Otherwise the copied values go through setDimmValues, which rejects dst +
        // len of 200 or more.
        if (src == dst || (src + len) >= 200) return true;
        int[] newDimmValues = new int[len];
        for (int i = 0; i < len; i++) {
            newDimmValues[i] = dimmValues[src + i];
        }
        return setDimmValues(dst, len, newDimmValues);
    }

    public void removeNode(CommandNode node) {
        // Nodes without a handler are ignored here.
        if (node == null || node.getCmd() == null) {
            return;
        }
        nodes.remove(node);
        int [] dimmValues = new int[node.getCmd().getNumOuts()];
        for (int i = 0; i < dimmValues.length; i++) {
            dimmValues[i] = 0;
        }
        // Sends 0 for each of the node's outputs, then calls setNodeName and setNodeSetting with
        // empty values.
        setDimmValues(node.getOutPos(), node.getCmd().getNumOuts(), dimmValues);
        node.setNodeName("");
        node.setNodeSetting(null, 0, 0);
    }

    public void removeNodes(List<CommandNode> nodes) {
        while (!nodes.isEmpty()) {
            CommandNode node = nodes.get(0);
            removeNode(node);
            // The second remove lets this work on lists other than nodes. It also ends the loop
            // when removeNode returned early for a node without a handler; when the list is nodes
            // itself, it removes nothing more.
            nodes.remove(node);
        }
    }

    public boolean sendSimuTime() {
        byte[] sendData = new byte[2];
        System.out.printf("SendSimuTime: %d\n", simuTime.get());
        // Sent as two bytes, high then low; the maximum 43200 fits as 0xA8C0.
        sendData[0] = (byte)(simuTime.get() >> 8);
        sendData[1] = (byte)(simuTime.get() & 0xFF);
        if (sendPacket((byte) 0x77, sendData, 0) != null) {
            return true;
        }
        return false;
    }

    public boolean sendSimuSpeed() {
        byte[] sendData = new byte[1];
        // Speed 0 signals a pause, so a stopped clock sends 0 whatever simuSpeed holds; otherwise
        // the low 8 bits of simuSpeed are sent.
        byte speed = (byte) ((simuTimeStopped.get() ? 0 : simuSpeed.get()) & 0xFF);
        System.out.printf("SendSimuSpeed: %02X\n", speed);
        sendData[0] = speed;
        if (sendPacket((byte) 0x76, sendData, 0) != null) {
            return true;
        }
        return false;
    }

    public boolean sendInitSwitches(int mode) {
        byte[] sendData = new byte[1];
        // The mode is sent as one byte unchanged; the context menu uses 1 and 2.
        sendData[0] = (byte)mode;
        if (sendPacket((byte) 0x79, sendData, 0) != null) {
            return true;
        }
        return false;
    }

}
