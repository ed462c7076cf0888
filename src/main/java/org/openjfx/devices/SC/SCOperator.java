/*
 * Models one operator module on a shift-command bus as a leaf in the device tree, owning a window
 * of `numOut` consecutive outputs that starts at `firstOut` on its parent `ShiftCommander`. The
 * constructor fixes type, size and images from `OpType`, then reads the operator's name from the
 * device on a background task; after that, renames in the tree are pushed back to the device.
 * `getNodes` filters the device's command nodes to those overlapping this window, and save, load,
 * remove and live output polling all work through that filtered view. Polling runs on a timer
 * thread, and UI updates are posted to the FX thread.
 */
package org.openjfx.devices.SC;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperatorFile;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.SCOperatorController;
import org.openjfx.xml.LodiXStream;

public class SCOperator extends TreeObject<TreeObject<?>> {
    /**
     * Index of this operator on its bus; `recvName` and `sendName` send it as the second packet
     * byte to address the operator.
     */
    protected int idx = 0;
    private int numOut = 0;
    /**
     * Device-wide number of the first output; values of 100 and above are treated as the second
     * bus by `recvName`, `sendName` and `getFirstOutDisplay`.
     */
    private int firstOut = 0;
    /**
     * Only stored and returned by its getter and setter here; nothing in this class reads it.
     */
    private boolean isActualBus = false;
    private OpType opType = OpType.UNKNOWN;

    protected ShiftCommander device = null;

    private AnchorPane operatorView;
    private SCOperatorController operator;
    private ImageView icon = null;
    private String deviceImageUrl = "/org/openjfx/gfx/Devices/Unknown.png";
    private Timer updateTimer = null;

    /**
     * One raw byte per output, filled by `recvOutputs` on the timer thread and read by
     * `updateOutputs` on the FX thread; its length is fixed to `numOut` in the constructor.
     */
    private byte[] outputs;
    /**
     * Counts 100 ms ticks on the FX thread so that node state is requested only on every fifth
     * tick.
     */
    private int updateCnt = 0;
    private String typeName = "";

    public enum OpType {SC16SDFL, SC32SDFL150, SD32SDFL50, SC4SCLED, SC2SDFSM, SC4WDFW, SC2WDFS, SC4WDFG, SC4WDFWP, UNKNOWN};


    /**
     * Most fields are set before the task starts because `recvName` reads `firstOut`, `idx` and
     * `device` on the background thread.
     */
    public SCOperator(int idx, OpType opType, int firstOut, ShiftCommander device) {
        super("SC-Operator");

        this.idx = idx;
        this.opType = opType;
        this.firstOut = firstOut;
        this.device = device;

        // Types without an `icon` assignment (2-SD-FSM, 2-WD-FS, Unknown) return a null icon, and
        // those without a `deviceImageUrl` assignment keep the Unknown.png default.
        switch (opType) {
            case SC16SDFL:
                typeName = "16-SD-FL";
                setTooltip(bundle.getString("16-SD-FL_Hint"));
                numOut = 16;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_16-SD-FL.png")));
                deviceImageUrl = "/org/openjfx/gfx/Devices/LoDi-Operator_16-SD-FL.png";
                break;
            case SC32SDFL150:
                typeName = "32-SD-FL150";
                setTooltip(bundle.getString("32-SD-FL150_Hint"));
                numOut = 32;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_32-SD-FL150.png")));
                break;
            case SC4SCLED:
                typeName = "4-C-LED";
                setTooltip(bundle.getString("4-SC-LED_Hint"));
                numOut = 8;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_4-SC-LED.png")));
                deviceImageUrl = "/org/openjfx/gfx/Devices/LoDi-Light-Operator.png";
                break;
            case SC2SDFSM:
                typeName = "2-SD-FSM";
                setTooltip(bundle.getString("2-SD-FSM_Hint"));
                numOut = 8;
                break;
            case SD32SDFL50:
                typeName = "32-SD-FL50";
                setTooltip(bundle.getString("32-SD-FL50_Hint"));
                numOut = 32;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_32-SD-FL150.png")));
                break;
            case SC4WDFW:
                typeName = "4-WD-AC";
                setTooltip(bundle.getString("4-WD-FW_Hint"));
                numOut = 8;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_4-WD-AC.png")));
                deviceImageUrl = "/org/openjfx/gfx/Devices/LoDi-Operator_4-WD-AC.png";
                break;
            case SC2WDFS:
                typeName = "2-WD-FS";
                setTooltip(bundle.getString("2-WD-FS_Hint"));
                numOut = 8;
                break;
            case SC4WDFG:
                typeName = "4-WD-DC";
                setTooltip(bundle.getString("4-WD-FG_Hint"));
                numOut = 8;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_4-WD-DC.png")));
                deviceImageUrl = "/org/openjfx/gfx/Devices/LoDi-Operator_4-WD-DC.png";
                break;
            case SC4WDFWP:
                typeName = "4-WD-ACP";
                setTooltip(bundle.getString("4-WD-FWP_Hint"));
                numOut = 8;
                icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/SCOp_4-WD-AC.png")));
                break;
            case UNKNOWN:
            default:
                typeName = "Unknown";
                setTooltip(bundle.getString("Unknown_Hint"));
                numOut = 8;
                break;
        }
        setName(typeName);
        // Sized here, after the switch, so that `recvOutputs` and `updateOutputs` can index it
        // with 0 to `numOut-1`.
        outputs = new byte[numOut];
        // Marks the item as loading until the background name read finishes.
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

        // create a separate new task, which will not block the GUI
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // read the operator name from the device
                    recvName();
                    // Set even when `recvName` gets no reply, so the tree never stays in the
                    // loading state after the call returns.
                    setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                return 0;
            }

            @Override
            protected void succeeded() {
                // `recvName` queues its `setName` on the FX thread before `call` returns, and
                // `succeeded` is run on that thread afterwards, so the listener is added after the
                // device name is applied and that name is not sent back to the device.
                super.succeeded();
                // We transmit a change of the Name property back to the device
                nameProperty().addListener((obs, oldStatus, newStatus) -> sendName(newStatus));
            }
        };

        // if the task fails, print the exception
        task.setOnFailed(evt -> {
            System.err.println("The task failed with the following exception:");
            task.getException().printStackTrace(System.err);
        });

        // Runs the task on its own thread so the device round trip does not block the FX thread.
        new Thread(task).start();
    }


    @Override
    public void stop() {
        // Polling is stopped first so the timer does not keep sending packets for an operator that
        // is being torn down.
        stopProcessUpdate();
        super.stop();
    }

    @Override
    public ImageView getIcon() {
        return icon;
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() {
        // Operators are leaves; command nodes are reached through `getNodes`, not as tree
        // children.
        return FXCollections.emptyObservableList() ;
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        // Any attempt to add a child fails, matching the empty item list above.
        throw new IllegalStateException("Information has no child items");
    }

    // Create the edit view when the tree wiget item is clicked.
    @Override
    public void populateView(Tab view) {
        // Load the edit view for the SC operator
        try {
            // Load root layout from fxml file.
            Locale locale = Locale.getDefault();
            // The view is built from `SCOperator.fxml` with the translation bundle for the default
            // locale and the bus stylesheet, and the controller is then bound to this object.
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("SCOperator.fxml"));
            operatorView = (AnchorPane) loader.load();
            operatorView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");

            operator = loader.getController();
           view.setContent(operatorView);
           view.setClosable(true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // set the connection for the view to the object
        operator.setObject(this);
    }

    @Override
    public boolean isEditable() {
        return  true;
    }

    @Override
    public String getObjectType() {
        return typeName;
    }

    @Override
    protected void createMenu() {
        // The context menu has a single entry, which leads to the confirmation dialog in
        // `removeAllNodes`.
        MenuItem item = new MenuItem(bundle.getString("RemoveAllCommandNodesKey"));
        item.setOnAction(e -> removeAllNodes());
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }


    /**
     * This method is used to construct an SC Operator depending on the value of the type
     * @param idx
     * @param device
     * @return
     */
    public static SCOperator getScOperator(int idx, int type, int firstOut, int len, ShiftCommander device){
        // Maps the type code read from the bus to an `OpType`. Code 1 builds the `SCLEDOperator`
        // subclass, and any code not listed becomes UNKNOWN with 8 outputs.
        switch (type) {
            case 0:
                // Type 0 is split by `len`: 2 gives the 16-output operator and 4 gives the
                // 32-output FL150. These lengths match the signature lengths returned by
                // `getSignature`, and any other length becomes UNKNOWN.
                if (len == 2) // use the known 16 SD-FL address
                    return new SCOperator(idx, OpType.SC16SDFL, firstOut, device);
                else if (len == 4)  // use the known 32 SD-FL150 address
                    return new SCOperator(idx, OpType.SC32SDFL150, firstOut, device);
                else
                    return new SCOperator(idx, OpType.UNKNOWN, firstOut, device);
            case 1:
                return new SCLEDOperator(idx, OpType.SC4SCLED, firstOut, device);
            case 2:
                return new SCOperator(idx, OpType.SC2SDFSM, firstOut, device);
            case 4:
                return new SCOperator(idx, OpType.SD32SDFL50, firstOut, device);
            case 16:
                return new SCOperator(idx, OpType.SC4WDFW, firstOut, device);
            case 32:
                return new SCOperator(idx, OpType.SC2WDFS, firstOut, device);
            case 64:
                return new SCOperator(idx, OpType.SC4WDFG, firstOut, device);
            case 96:
                return new SCOperator(idx, OpType.SC4WDFWP, firstOut, device);
            default:
                return new SCOperator(idx, OpType.UNKNOWN, firstOut, device);
        }
    }


    /**
     * Returns the display name of the given SC Operator type
     * @param type
     * @return
     */
    public static String getScTypeName(OpType type) {
        // Returns the same display strings that the constructor stores in `typeName` for each
        // type.
        switch (type) {
            case SC16SDFL:
                return "16-SD-FL";
            case SC32SDFL150:
                return "32-SD-FL150";
            case SC4SCLED:
                return "4-C-LED";
            case SC2SDFSM:
              return "2-SD-FSM";
            case SD32SDFL50:
                return "32-SD-FL50";
            case SC4WDFW:
                return "4-WD-AC";
            case SC2WDFS:
                return "2-WD-FS";
            case SC4WDFG:
                return "4-WD-DC";
            case SC4WDFWP:
                return "4-WD-ACP";
            default:
                return "Unknown";
        }
    }

    public static boolean isSpecialScOperator(OpType t) {
        // True for exactly two types, UNKNOWN and SC4SCLED.
        return (t == OpType.UNKNOWN) || (t == OpType.SC4SCLED);
    }

    public byte[] getSignature() {
        // Returns a new array on each call; its length is 2 for SC16SDFL, 4 for both 32-output
        // types and 1 for every other type.
        switch(opType) {
            case SC16SDFL:
            {
                byte[] sig = new byte[2];
                sig[0] = (byte)0x00;
                sig[1] = (byte)0x80;
                return sig;
            }

            case SC32SDFL150:
            {
                byte[] sig = new byte[4];
                sig[0] = (byte)0x00;
                sig[1] = (byte)0x00;
                sig[2] = (byte)0x00;
                sig[3] = (byte)0x80;
                return sig;
            }

            case SC4SCLED:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0x81;
                return sig;
            }
            case SC2SDFSM:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0x82;
                return sig;
            }
 
            case SD32SDFL50:
            {
                byte[] sig = new byte[4];
                sig[0] = (byte)0x04;
                sig[1] = (byte)0x00;
                sig[2] = (byte)0x00;
                sig[3] = (byte)0x80;
                return sig;
            }
            case SC4WDFW:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0x90;
                return sig;
            }
              
            case SC2WDFS:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0xA0;
                return sig;
            }
            case SC4WDFG:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0xC0;
                return sig;
            }
 
            case SC4WDFWP:
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0xE0;
                return sig;
            }
 
            case UNKNOWN:
            default: 
            {
                byte[] sig = new byte[1];
                sig[0] = (byte)0x80;
                return sig;
            }
        }
    }
    
    public boolean getIsActualBus() {
        return this.isActualBus;
    }

    public void setIsActualBus(boolean isActualBus) {
        this.isActualBus = isActualBus;
    }
    
    public int getFirstOut() {
        return this.firstOut;
    }
    
    /**
     * For display purpose only we return the 1-based output number on its bus
     * @return
     */
    public int getFirstOutDisplay() {
        // Both buses count from 1 for display, for example `firstOut` 5 gives 6 and `firstOut` 105
        // gives 6.
        return this.firstOut>=100? this.firstOut-100+1 : this.firstOut+1;
    }
 
    public int getNumOut() {
        return this.numOut;
    }

    public int getIdx() { return this.idx;}

    public OpType getOpType() {return this.opType;}

    public FilteredList<CommandNode> getNodes() {
        // Returns a fresh live view over the device's node list on each call, so later changes to
        // the device nodes show through. Nodes without a command are always excluded.
        return new FilteredList<>(getDevice().getNodes(),
                n -> {
                    // A node matches if its first output lies in [firstOut, firstOut+numOut), or
                    // its end (outPos+numOuts) lies strictly between firstOut and firstOut+numOut.
                    // For example, with firstOut 16 and numOut 8, a node at 14 with 4 outputs ends
                    // at 18 and matches.
                    if (n.getCmd() != null)
                        return ((n.getOutPos() >= firstOut) && (n.getOutPos() < firstOut + numOut))
                                || ((n.getOutPos() + n.getCmd().getNumOuts()) > firstOut) && (n.getOutPos() + n.getCmd().getNumOuts() < firstOut + numOut);
                    else
                        return false;
                });
    }

    public ShiftCommander getDevice() {
        return device;
    }


    @Override
    public String getDeviceImageUrl() {
        return deviceImageUrl;
    }

    private void updateOutputs() {
        // The inner loop maps node output i to `outputs[outPos-firstOut+i]`. For example, with
        // firstOut 16 and a node at 14 with 4 outputs, i runs over 2 and 3, which reads
        // `outputs[0]` and `outputs[1]`. Each byte is masked with 0xff so values arrive as 0 to
        // 255.
        for (CommandNode node: getNodes()) {
            // A node may reach in from the operator before or out past the last output; only its
            // outputs on this operator are updated.
            for (int i=Math.max(0, getFirstOut()-node.getOutPos()); i<node.getCmd().getNumOuts() && node.getOutPos()-getFirstOut()+i < getNumOut(); i++)
                node.updateOutput(i, outputs[node.getOutPos() -getFirstOut() +i]&0xff);
        }
    }
    
    /**
     * Removes all command nodes of this SC Operator.
     */
    public void removeAllNodes() {
        // show the dialog
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // The header text is filled in with the operator's display name through `String.format`.
        alert.setTitle(bundle.getString("CleanDialog"));
        alert.setHeaderText(String.format(bundle.getString("CleanScOpDialogText"), getDisplayName()));
        ButtonType yesButton = new ButtonType(bundle.getString("YesKey"), ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType(bundle.getString("NoKey"), ButtonBar.ButtonData.NO);

        alert.getButtonTypes().setAll(yesButton, noButton);
        Optional<ButtonType> result = alert.showAndWait();
        // Removes nodes only when the Yes button is chosen; No leaves the device unchanged.
        if (result.get() == yesButton){
            // Passes the current filtered view, so exactly the nodes overlapping this operator's
            // window are removed.
            getDevice().removeNodes(getNodes());
        }
    }


    /**
     * Saves the actual SC Operator settings to the XML File
     * @param XMLfile
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean saveConfig(File XMLfile) {
        try {
            // Builds a file object in memory first, so nothing is written if collecting the data
            // throws.
            ConfigScOperatorFile configFile = new ConfigScOperatorFile();
            // The operator is stored with first output 0, so positions in the file are relative to
            // the operator and not to its place on the bus.
            configFile.setScOperator(new ConfigScOperator(getName(), getOpType(), 0, getNumOut()));
            ArrayList<ConfigCommandNode> commandNodeList = new ArrayList<>();
            getNodes().forEach((CommandNode node) -> {
                // Each node position is stored as an offset from `firstOut`. For example, a node
                // at 20 on an operator at 16 is saved as 4, and `loadConfig` adds the target
                // operator's `firstOut` back.
                commandNodeList.add(new ConfigCommandNode(node.getName(), node.getNodeIdx(), node.getOutPos() - getFirstOut(), node.getCmd().getHandlerNr(), node.getDelay()));
            });
            configFile.setListOfCommandNodes(commandNodeList);
            ArrayList<ConfigDimmValue> dimmValueList = new ArrayList<>();
            // One dimmer value is saved per output of this operator, cast to a byte.
            for (int i = getFirstOut(); i < getFirstOut() + getNumOut(); i++)
                dimmValueList.add(new ConfigDimmValue((byte) device.getDimmValue(i)));
            configFile.setListOfDimmValues(dimmValueList);

            // Restricts parsing to the config package and uses the same aliases as `loadConfig`,
            // so a saved file reads back with the same element names.
            LodiXStream xstream = new LodiXStream(new String[]{ "org.openjfx.devices.SC.ConfigFile.**"});
            // tell the XML parser to know that classes in the ConfigFile package are subject to be parsed
            xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
            xstream.alias("dimmValue", ConfigDimmValue.class);
            xstream.alias("command", ConfigCommandNode.class);
            xstream.alias("scOperator", ConfigScOperator.class);
            xstream.aliasField("network", ConfigFile.class, "configNetwork");
            xstream.aliasField("bus", ConfigFile.class, "configBus");
            xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
            xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
            xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
            xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
            xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
            xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");

            // Writes an explicit UTF-8 XML declaration, then the pretty-printed body, both encoded
            // as UTF-8; try-with-resources closes the stream on error.
            try (FileOutputStream fos = new FileOutputStream(XMLfile)) {
                StringWriter stringWriter = new StringWriter();
                xstream.marshal(configFile, new PrettyPrintWriter(stringWriter));
                fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes("UTF-8"));
                fos.write(stringWriter.toString().getBytes("UTF-8"));
            }

            // Marshals the same object a second time to standard output.
            System.out.print(xstream.toXML(configFile));                // this line is to see the output in the terminal

        } catch (Throwable e) {
            // Any error, including I/O and XStream failures, is printed and reported as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads the actual SC Operator settings from the XML File
     */
    public boolean loadConfig(File XMLfile){
        try {
            // Reading a whole `ConfigFile` is also aliased, but the cast below requires the root
            // to be a `ConfigScOperatorFile`, and any other root throws into the catch.
            LodiXStream xstream = new LodiXStream(new String[]{ "org.openjfx.devices.SC.ConfigFile.**"});
            // tell the XML parser to know that classes in the ConfigFile package are subject to be parsed
            xstream.alias("configFile", ConfigFile.class);
            xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
            xstream.alias("dimmValue", ConfigDimmValue.class);
            xstream.alias("command", ConfigCommandNode.class);
            xstream.alias("scOperator", ConfigScOperator.class);
            xstream.aliasField("network", ConfigFile.class, "configNetwork");
            xstream.aliasField("bus", ConfigFile.class, "configBus");
            xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
            xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
            xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
            xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
            xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
            xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");


            // XStream reads the file directly, so the root element must match one of the aliases
            // above.
            ConfigScOperatorFile configFile = (ConfigScOperatorFile) xstream.fromXML(XMLfile);

            // A file written for more outputs than this operator has is rejected before anything
            // is changed. A file for fewer outputs is accepted and fills only the leading outputs.
            if (getNumOut() < configFile.getScOperator().getNumOut()) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(bundle.getString("ConfigFileLoadDialog"));
                alert.setHeaderText(bundle.getString("ErrorDialogHeader"));
                alert.setContentText(bundle.getString("ConfigFileLoadDialogErrorText"));
                alert.showAndWait();
                return false;
            }

            // Existing nodes in this window must be confirmed for overwrite; Cancel aborts the
            // load with nothing changed.
            if (getNodes().size() > 0) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(bundle.getString("ConfigFileLoadDialog"));
                alert.setHeaderText(String.format(bundle.getString("ConfigFileLoadDialogHeader"), XMLfile.getName()));
                alert.setContentText(bundle.getString("ConfigFileLoadDialogText"));
                Optional<ButtonType> result = alert.showAndWait();
                // remove existing command nodes if they user wants to overwrite the bus
                if (result.get() == ButtonType.OK) {
                    // `removeAllNodes` shows its own Yes/No dialog before it removes anything.
                    removeAllNodes();
                } else
                    return false;
            }

            // Renaming fires the name listener added in the constructor, so the loaded name is
            // also sent to the device.
            setName(configFile.getScOperator().getName());
            configFile.getListOfCommandNodes().forEach((ConfigCommandNode cn) -> {

                // Keeps the saved node address when the device has no node there; otherwise the
                // address is taken from `getFreeNodeIdx`.
                int nodeIdx = getDevice().getNode(cn.getAddress())==null? cn.getAddress() : getDevice().getFreeNodeIdx();

                // A negative index means no address could be obtained, and that node is skipped
                // without an error.
                if (nodeIdx >= 0) {
                    CommandNode node = new CommandNode(getDevice().getCommand(cn.getCommandHandler()), nodeIdx, getFirstOut() + cn.getFirstOut(), cn.getDelay());
                    getDevice().addNode(node);
                    node.setNodeSetting();
                    node.setNodeName(cn.getCommandName());
                }
            });

            // restore the dimmer values stored in the config file
            int[] dimmValues = new int[configFile.getScOperator().getNumOut()];
            // Reads as many dimmer entries as the file's operator has outputs, in order.
            for(int i =0; i <dimmValues.length; i++)
                dimmValues[i] = configFile.getListOfDimmValues().get(i).getDimmValue();
            // Writes the values to the device starting at this operator's first output, so offset
            // 0 in the file lands on `firstOut`.
            getDevice().setDimmValues(getFirstOut(), dimmValues.length, dimmValues);

            return true;
        } catch (Throwable e) {
           e.printStackTrace();
        }

        // A rejected file, a declined overwrite or an error returns false.
        return false;
    }

    @Override
    public void startProcessUpdate() {
        // Creates a new timer that fires every 100 ms after a 100 ms delay. `stopProcessUpdate`
        // cancels it.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the blocking device exchange stays off the FX
                // thread.
                recvOutputs();

                // UI work and `updateCnt` are handled only on the FX thread, which keeps the
                // counter single-threaded.
                Platform.runLater(() -> {    // this runs many times with only 100ms
                    updateOutputs();
                    updateCnt++;
                    if (updateCnt >= 5) { // every 500ms one time
                        // Node state is refreshed at one fifth of the output rate to limit bus
                        // traffic.
                        device.recvNodeState();
                        updateCnt = 0;      // reset
                    }
                });
            }
        },100, 100);
    }

    @Override
    public void stopProcessUpdate() {
        // Can be called when no timer is running, and it always clears the reference afterwards.
        if (updateTimer!=null)
            updateTimer.cancel();
        updateTimer = null;
    }

    private boolean recvName() {
        // Packet 115 carries the bus (1 below output 100, else 2) and the operator index, which
        // addresses the operator whose name is requested.
        byte[] sendData = new byte[2];
        sendData[0] = (byte) (getFirstOut()<100?1:2);  // select bus
        sendData[1] = (byte) getIdx();                    // the SC-Operator index on the actual shift command bus
        byte[] receiveData;
        // A null reply means the exchange failed and the name is left as it was.
        if ((receiveData = this.device.sendPacket((byte) 115, sendData, 0)) != null) {
            String name = "";
            // The reply's first byte gives the name length, and the characters follow one byte
            // each.
            for (int i = 0; i < receiveData[0]; i++)
                name += (char) (receiveData[1 + i]);

            // An empty name from the device keeps the type name set in the constructor.
            if (!name.isEmpty()) {
                // for nodes, we are allowed to change the name within the
                // tree View, because the naming process will be initiated
                String n = name;
                // This runs on the background task, so the property change is posted to the FX
                // thread.
                Platform.runLater(() -> setName(n));
            }

            return true;
        }

        return false;
    }

    private boolean sendName(String name) {
        // Packet 114 carries the bus, operator index, name length and then one byte per character,
        // keeping only the low byte of each char.
        int len = name.length();
        byte[] sendData = new byte[3+len];
        sendData[0] = (byte) (getFirstOut()<100? 1 : 2);  // select bus
        sendData[1] = (byte) getIdx();                     // the SC-Operator index on the actual shift command bus
        sendData[2] = (byte) len;
        for (int i=0; i<len; i++)
            sendData[3+i] = (byte) name.charAt(i);
        // Returns true only when the device answers; the result is not used by the name listener.
        if (this.device.sendPacket((byte) 114, sendData, 0) != null) {
            return true;
        }
        return false;
    }

    private boolean recvOutputs() {
        // Packet 96 requests `numOut` outputs starting at `firstOut`, with `firstOut` split into
        // high and low bytes. For example, 260 is sent as 1 and 4.
        byte[] sendData = new byte[3];
        sendData[0] = (byte) (getFirstOut()>>8);    // FirstOut high byte
        sendData[1] = (byte) (getFirstOut()&0xFF);  // FirstOut low byte
        sendData[2] = (byte) (getNumOut());         // Number of outputs
        byte[] recvData;
        if ((recvData = this.device.sendPacket((byte) 96, sendData, 0)) != null) {
            // The first two reply bytes form a big-endian count, and the output bytes start at
            // index 2.
            int outCount = ((recvData[0]&0xFF) << 8 | (recvData[1]&0xFF));

            // When the count matches, the reply holds only this operator's outputs, which are
            // copied from byte 2 on.
            if (outCount == getNumOut()) {
                for (int i = 0; i < getNumOut(); i++)
                    outputs[i] = recvData[i + 2];
            }
            else {
                // Otherwise the reply is read as a table that starts at output 0, so this
                // operator's bytes are taken from `firstOut+2`. For example, with firstOut 16 and
                // 8 outputs, bytes 18 to 25 are used.
                for (int i = 0; i < getNumOut(); i++)
                    outputs[i] = recvData[getFirstOut()+i + 2];
            }
            return true;
        }
        return false;
    }
}
