/*
 * Represents one command node on the device: a handler bound to an output position, with a delay,
 * a current state and a name, plus one colour property per handler output for the UI. The methods
 * that talk to the device (sendNodeState, setNodeSetting and setNodeName) send packets through the
 * handler's device. setNodeSetting and setNodeName change local fields only once a reply arrives.
 * Serialization writes the plain fields plus the handler number, state and name. On reading, the
 * handler stays null, so a restored node needs a handler before any method that uses cmd.
 */
package org.openjfx.devices.SC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;

import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.TreeObject;

public class CommandNode implements Serializable {

    private int outPos;
    /**
     * The node's slot index on the device; a negative value means the node is not yet placed,
     * which updateNode checks.
     */
    private transient IntegerProperty nodeIdx = new SimpleIntegerProperty();
    private int delay;
    private transient CommandHandler cmd;
    private transient IntegerProperty state = new SimpleIntegerProperty();
    private transient StringProperty name = new SimpleStringProperty();
    private transient StringProperty displayName = new SimpleStringProperty();
    /**
     * Static so that every node is put on the clipboard or drag board under one identifier; JavaFX
     * refuses a second DataFormat with the same identifier.
     */
    private static DataFormat dataformat = new DataFormat("com.lokstoredigital.sc.node");
    /**
     * One entry per handler output, indexed by output number. Both lists start coloured at level
     * 0xa0 in the constructor and are recoloured by updateOutput.
     */
    private transient ArrayList<ObjectProperty<Background>> bgColors = new ArrayList<>();
    private transient ArrayList<ObjectProperty<Paint>> bgPaintColors = new ArrayList<>();

    public static DataFormat getNodeDataFormat () {
        return dataformat;
    }

    public CommandNode(CommandHandler cmd, int nodeIdx, int outPos, int delay) {
        this.cmd = cmd;
        this.outPos = outPos;
        this.nodeIdx.set(nodeIdx);
        this.delay = delay;

        for (int i = 0; i < cmd.getNumOuts(); i++) {
            ObjectProperty<Background> prop = new SimpleObjectProperty<>();
            bgColors.add(prop);
            prop.set(new Background(new BackgroundFill(this.getCmd().getColor(i, 0xa0), CornerRadii.EMPTY, Insets.EMPTY)));
            ObjectProperty<Paint> paintProp = new SimpleObjectProperty<>();
            bgPaintColors.add(paintProp);
            paintProp.set(Paint.valueOf(this.getCmd().getColor(i, 0xa0).toString()));
        }
        // The listener keeps displayName in step with later renames, and the direct call sets it
        // for the initial empty name.
        name.addListener((observable, oldValue, newValue) -> updateDisplayName());
        updateDisplayName();
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // The handler number, state and name follow the default fields in this order, and
        // readObject must read them in the same order.
        s.defaultWriteObject();
        s.writeInt(cmd.getHandlerNr());
        s.writeInt(state.getValue());
        s.writeUTF(name.getValueSafe());
    }

    /**
     * Transient fields are not restored by default deserialization, so their properties are made
     * anew here; cmd stays null, so the handler number is read and discarded.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        nodeIdx = new SimpleIntegerProperty();
        state = new SimpleIntegerProperty();
        name = new SimpleStringProperty();
        displayName = new SimpleStringProperty();
        bgColors = new ArrayList<>();
        bgPaintColors = new ArrayList<>();
        s.readInt(); // ignore
        state.setValue(s.readInt());
        name.setValue(s.readUTF());
    }


    public int incNodeState () {
        // The state cycles through 0 to aspects-1; with 3 aspects, state 2 wraps to 0. The new
        // state is returned even if sending it fails.
        setState(state.getValue() + 1 >= cmd.getAspects() ? 0 : state.getValue() + 1);
        sendNodeState();
        return state.getValue();
    }

    public IntegerProperty stateProperty() { return state; }
    public void setState(int newState) { state.setValue(newState);}
    public int getState() { return state.getValue(); }

    public void setName (String newName) { name.setValue(newName); }
    public String getName () {
        if (name != null) {
            return name.getValueSafe();
        } else return "";
    }

    public void updateDisplayName() {
        // There are three forms: empty with no handler, the handler name alone for an unnamed
        // node, and otherwise "name (handler)", such as "Gate (Signal)".
        if (cmd == null) displayName.set("");
        else if (name.isEmpty().getValue()) displayName.set(cmd.getName());
        else displayName.set(name.getValue() + " (" + cmd.getName() + ")");
    }

    public StringProperty displayNameProperty() {
        return displayName;
    }
    public String getDisplayName () { return displayName.getValue(); }

    public int getOutPos() {
        return outPos;
    }
    public int getNodeIdx() {
        return nodeIdx.get();
    }
    public IntegerProperty nodeIdxProperty() { return nodeIdx; }
    public int getDelay() {
        return delay;
    }
    public CommandHandler getCmd() {
        return cmd;
    }
    public int getOutPosDisplay() {
        // Positions from 100 up belong to the second bus, so the display is 1-based within its
        // bus: 105 and 5 both show as 6.
        return (outPos >= 100 ? (outPos - 100 + 1) : (outPos + 1));
    }

    public int getDimmValue(int pos) {
        // pos counts from the node's first output.
        return cmd.getDevice().getDimmValue(this.getOutPos() + pos);
    }

    public ObjectProperty<Background> getBackgroundProperty (int outNum) {
        if (outNum < bgColors.size()) {
            return bgColors.get(outNum);
        } else return null;
    }

    public ObjectProperty<Paint> getBackgroundPaintProperty(int outNum) {
        if (outNum < bgPaintColors.size()) {
            return bgPaintColors.get(outNum);
        } else return null;
    }
    public SCOperator getOperator () {
        return cmd.getDevice().getOperator(this);
    }

    public String getBusPos() {
        SCOperator op = getOperator();
        if (op == null) return "";

        // Operators whose first output is below 100 are looked up in the device's first child
        // list, and others in the second. The result is the bus number and the 1-based index, so
        // the third operator on bus 2 gives "2 - 03".
        if (op.getFirstOut() < 100)
            return String.format("1 - %02d", (((TreeObject)op.getDevice().getItems().get(0)).getItems().indexOf(op) + 1));
        else
            return String.format("2 - %02d", (((TreeObject)op.getDevice().getItems().get(1)).getItems().indexOf(op) + 1));
    }

    public String getOperatorName () {
        SCOperator op = getOperator();
        if (op != null)
            return op.getDisplayName();
        else
            return "";
    }
    public int getOutOnOperator () {
        SCOperator op = getOperator();
        if (op != null)
            return outPos - op.getFirstOut() + 1;
        else
            return 0;
    }

    public String getOutsOnOperator () {
        SCOperator op = getOperator();
        if (op != null) {
            // This is the 1-based span the handler covers on its operator. With outPos 10, a first
            // output of 8 and 3 outputs, the result is "3 - 5".
            if (cmd.getNumOuts() == 1)
                return String.valueOf(outPos - op.getFirstOut() + 1);
            else return String.format("%d - %d", (outPos -  op.getFirstOut() + 1), (outPos -  op.getFirstOut() + cmd.getNumOuts()));
        } else return "";
    }


    public int getNodeIdxDisplay() {
        return nodeIdx.get() + 1;
    }

    public Node getIcon() {
        return cmd.getGfx();
    }

    public String getDelayDisplay() {
        // The local variable shadows the field, and 0 falls back to the device's globalDelay. The
        // unit is 20 ms, so 5 shows as "100 ms".
        int delay = this.delay==0?cmd.getDevice().globalDelay:this.delay;
        delay = delay * 20;
        return String.format("%d ms", delay);
    }

    public void updateOutput (int pos, int level) {
        bgColors.get(pos).set(new Background(new BackgroundFill(this.getCmd().getColor(pos, level), CornerRadii.EMPTY, Insets.EMPTY)));
        bgPaintColors.get(pos).set(this.getCmd().getColor(pos, level));
    }

    public boolean sendNodeState () {
        // The packet is a count of 1, then the node index and the state, each cut to one byte.
        byte[] sendData = new byte[3];
        sendData[0] = 1;
        sendData[1] = (byte) nodeIdx.get();
        sendData[2] = (byte) (state.getValue() & 0xff);
        if (cmd.getDevice().sendPacket((byte) 0x6c, sendData, 0) != null) return true;
        else return false;
    }


    public boolean setNodeSetting () {
        return this.setNodeSetting (cmd, outPos, delay);
    }

    public boolean setNodeSetting (CommandHandler newCmd, int newOutPos, int newDelay) {
        // The packet is the fixed bytes 0xaa and 0x55, a count of 1, the output position high byte
        // first, the handler number (0 for null), the delay and the node index. Local fields
        // change only after a reply, so a failed send leaves the node as it was.
        byte[] sendData = new byte[8];
        sendData[0] = (byte)0xaa;
        sendData[1] = (byte)0x55;
        sendData[2] = 1;
        sendData[3] = (byte) (newOutPos >> 8);
        sendData[4] = (byte) (newOutPos & 0xff);
        sendData[5] = (byte) (newCmd == null ? 0 : newCmd.getHandlerNr());
        sendData[6] = (byte) newDelay;
        sendData[7] = (byte) nodeIdx.get();
        if (cmd.getDevice().sendPacket((byte) 0x67, sendData, 0) != null) {
            cmd = newCmd;
            delay = newDelay;
            outPos = newOutPos;
            this.updateDisplayName();
            return true;
        } else return false;
    }

    public boolean setNodeName (String newName) {
        // The device gets at most 16 characters, each cast to a byte so that only the low 8 bits
        // remain, but the local name takes the full string once the device replies.
        int len = Math.min(16, newName.length());
        byte[] sendData = new byte[2 + len];
        sendData[0] = (byte) nodeIdx.get();
        sendData[1] = (byte) len;
        for (int i = 0; i < len; i++) {
            sendData[2 + i] = (byte) newName.charAt(i);
        }
        if (cmd.getDevice().sendPacket((byte) 0x70, sendData, 0) != null) {
            name.setValue(newName);
            return true;
        }
        return false;
    }

    public void updateNode (int newPos) {
        if (cmd == null) return;

        // An unplaced node first takes a free slot from the device and returns silently when none
        // is free. It is then registered with the device and its settings are sent; a placed node
        // just moves to newPos.
        if (nodeIdx.get() < 0) {
            int idx = this.getCmd().getDevice().getFreeNodeIdx();
            if (idx < 0) return;
            nodeIdx.set(idx);
            outPos = newPos;

            this.getCmd().getDevice().addNode(this);
            this.setNodeSetting();
        } else {
            outPos = newPos;
            this.setNodeSetting();
        }
    }

    public void setNodeIdx(int nodeIdx) {
        // The old values are saved first because clearing overwrites them. Clearing the old slot
        // with a blank name and a null handler sets cmd to null on success, so the saved handler
        // is put back before the settings and name are written to the new slot.
        String nodeName = this.getName();
        CommandHandler cmd = this.getCmd();
        int delay = this.getDelay();
        int outPos = this.getOutPos();

        this.setNodeName("");
        this.setNodeSetting(null, 0, 0);

        this.nodeIdx.set(nodeIdx);
        this.cmd = cmd;
        this.setNodeSetting(cmd, outPos, delay);

        this.setNodeName(nodeName);
    }

    public byte[] recvScSpecial(byte[] data) {
        byte[] sendData = new byte[1 + data.length];
        sendData[0] = (byte) this.getNodeIdx();
        for (int i = 0; i < data.length; i++) sendData[1 + i] = data[i];
        // The node index is put in front of the data, and the raw reply is returned, which is null
        // when none came.
        return this.getCmd().getDevice().sendPacket((byte) 0x74, sendData, 0);
    }
}
