/*
 * Shows a bus device's stored operators and its actual operators in two panes, one loaded node
 * view per operator, and lets the user map, delete or add operators before applying. setObject
 * sizes both panes and hooks both operator lists so that any change rebuilds every view. Each
 * view's controller is kept in its node's user data, and the check, resolve, reset and save steps
 * all read it back from there. checkBusConfig enables the apply button only while every view
 * reports ok. saveConfig carries commands, names and dimm values from stored to actual operators,
 * then writes and rescans the bus on a background task and rebuilds the views when that ends.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;

public class SCBusController implements Initializable {

    /**
     * Set by setObject; rebuilding, auto resolving and saving all read it, so they need setObject
     * to have run first.
     */
    SCBusObject device;

    @FXML
    private TitledPane storedbuspane;

    @FXML
    private TitledPane actualbuspane;

    @FXML
    private FlowPane storedbusparent;

    @FXML
    private FlowPane actualbusparent;

    @FXML
    private Button applybutton;

    @FXML
    private Button autobutton;

    @FXML
    private Button resetbutton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        autobutton.setOnAction(e -> autoResolve());
        resetbutton.setOnAction(e -> reset());
        applybutton.setOnAction(e -> saveConfig());
    }

    public void setObject(SCBusObject device) {
        this.device = device;
        // Each pane gets 40 pixels per possible bus position, so a max bus length of 8 gives both
        // panes a max and preferred height of 320.
        int maxSize = device.getMaxBusLength();
        storedbusparent.setMaxHeight(maxSize * 40);
        actualbusparent.setMaxHeight(maxSize * 40);
        storedbusparent.setPrefHeight(maxSize * 40);
        actualbusparent.setPrefHeight(maxSize * 40);
        // Both listeners rebuild both panes whatever changed, which replaces every view together
        // with its controller.
        device.getItems().addListener((ListChangeListener<Object>) c -> {
            rebuildOperators();
        });
        device.getStoredDevices().addListener((ListChangeListener<Object>) c -> {
            rebuildOperators();
        });
        rebuildOperators();

    }

    private void rebuildOperators() {
        // Both panes are emptied first, so a rebuild never keeps views of operators that left the
        // lists.
        storedbusparent.getChildren().clear();
        actualbusparent.getChildren().clear();
        for (SCOperator operator : device.getItems()) {
            try {
                Locale locale = Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));
                AnchorPane nodeView = loader.load();
                nodeView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
                SCBusNodeController node = (SCBusNodeController) loader.getController();
                // The controller rides along as user data so the other steps can reach it from the
                // pane's children; they cast it back without checks, so every child of the two
                // panes must carry one.
                nodeView.setUserData(node);
                actualbusparent.getChildren().add(nodeView);
                node.setDevice(operator);
                // Any change of a view's ok flag rechecks the whole bus, so the apply button
                // follows every single choice.
                node.isOkProperty().addListener((o, ov, nv) -> {
                    checkBusConfig();
                });
            } catch (IOException e) {
                // A view that fails to load is left out, so its operator has no view and is not
                // counted by the checks.
                e.printStackTrace();
            }
        }
        for (SCOperator operator : device.getStoredDevices()) {
            try {
                Locale locale = Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));
                AnchorPane nodeView = loader.load();
                nodeView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
                SCBusNodeController node = (SCBusNodeController) loader.getController();
                nodeView.setUserData(node);
                storedbusparent.getChildren().add(nodeView);
                node.setDevice(operator);
                node.isOkProperty().addListener((o, ov, nv) -> {
                    checkBusConfig();
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This final check also covers empty lists, where no view listener exists: with no
        // operators the check passes and apply is enabled.
        checkBusConfig();
    }

    /**
     * Returns true only if every view in both panes reports ok; a single view that is not ok
     * disables apply.
     */
    boolean checkBusConfig() {
        boolean isOk = true;
        for (Node node : actualbusparent.getChildren()) {
            if (!((SCBusNodeController) node.getUserData()).isOkProperty().getValue()) {
                isOk = false;
            }
        }
        for (Node node : storedbusparent.getChildren()) {
            if (!((SCBusNodeController) node.getUserData()).isOkProperty().getValue()) {
                isOk = false;
            }
        }
        applybutton.setDisable(!isOk);
        return isOk;
    }

    void autoResolve() {
        ArrayList<SCBusNodeController> storedControls = new ArrayList<>();
        ArrayList<SCBusNodeController> actualControls = new ArrayList<>();
        for (Node node : actualbusparent.getChildren()) {
            actualControls.add((SCBusNodeController) node.getUserData());
        }
        for (Node node : storedbusparent.getChildren()) {
            storedControls.add((SCBusNodeController) node.getUserData());
        }
        // Match operators from the start of both buses until the types differ
        int actualIdx = 0;
        int storedIdx = 0;
        // Each round skips views already ok, marks leftovers once one side is used up, or maps the
        // next pair of equal type; the rounds are capped at the max bus length. With actual A,B,C
        // and stored A,B the rounds map A to A and B to B, then mark C as new because the stored
        // side is used up.
        for (int i = 0; i < device.getMaxBusLength(); i++) {
            while (actualIdx < actualControls.size() && actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualIdx++;
            }
            while (storedIdx < storedControls.size() && storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedIdx++;
            }
            if (actualIdx >= actualControls.size() && storedIdx < storedControls.size()) {
                storedControls.get(storedIdx++).setIsDeleted(true);
            }
            if (storedIdx >= storedControls.size() && actualIdx < actualControls.size()) {
                actualControls.get(actualIdx++).setIsNew(true);
            }
            if (actualIdx < actualControls.size() && storedIdx < storedControls.size()) {
                // Two operators of different type end the forward pass, leaving the rest for the
                // backward pass.
                if (actualControls.get(actualIdx).getDevice().getOpType() != storedControls.get(storedIdx).getDevice().getOpType()) {
                    break;
                }
                actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
                storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
                actualIdx++;
                storedIdx++;
            }
            if (actualIdx >= actualControls.size() && storedIdx >= storedControls.size()) {
                break;
            }
        }
        // Then match the remaining operators from the end of both buses
        actualIdx = actualControls.size() - 1;
        storedIdx = storedControls.size() - 1;
        for (int i = 0; i < device.getMaxBusLength(); i++) {
            while (actualIdx >= 0 && actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualIdx--;
            }
            while (storedIdx >= 0 && storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedIdx--;
            }
            if (actualIdx < 0 && storedIdx >= 0 && !storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedControls.get(storedIdx--).setIsDeleted(true);
            }
            if (storedIdx < 0 && actualIdx >= 0 && !actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualControls.get(actualIdx--).setIsNew(true);
            }
            if (actualIdx >= 0 && storedIdx >= 0) {
                if (actualControls.get(actualIdx).getDevice().getOpType() != storedControls.get(storedIdx).getDevice().getOpType()) {
                    break;
                }
                actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
                storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
                actualIdx--;
                storedIdx--;
            }
            if (actualIdx < 0 && storedIdx < 0) {
                break;
            }
        }
        // Rechecks so apply becomes enabled if the resolve left every view ok.
        checkBusConfig();
    }

    void reset() {
        // Clears the choice of every view in both panes and rechecks the bus, which updates the
        // apply button.
        for (Node node : actualbusparent.getChildren()) {
            ((SCBusNodeController) node.getUserData()).resetChoice();
        }
        for (Node node : storedbusparent.getChildren()) {
            ((SCBusNodeController) node.getUserData()).resetChoice();
        }
        checkBusConfig();
    }

    void saveConfig() {
        System.out.println("Test 1");
        // Nothing is written unless every view is ok.
        if (!checkBusConfig()) {
            return;
        }
        // All 200 dimm values are copied before anything changes, so each move below reads the old
        // layout even after earlier operators have written to new positions.
        int[] dimmValues = new int[200];
        System.out.println("Test 2");
        for (int i = 0; i < dimmValues.length; i++) {
            dimmValues[i] = device.getDevice().getDimmValue(i);
        }
        System.out.println("Test 3");
        for (Node gfxNode : storedbusparent.getChildren()) {
            SCBusNodeController scBusWidget = (SCBusNodeController) gfxNode.getUserData();
            if (scBusWidget.getIsDeleted() == true) {
                System.out.println("Test 4");
                // The command nodes of a stored operator marked deleted are removed from the
                // device.
                device.getDevice().removeNodes(scBusWidget.getNodes());
                System.out.println("Test 4.1");
            } else {
                if (scBusWidget.getMappedTo() != null) {
                    System.out.println("Test 5");
                    SCBusNodeController mappedTo = scBusWidget.getMappedTo();
                    int oldFirstOut = scBusWidget.getDevice().getFirstOut();
                    int newFirstOut = mappedTo.getDevice().getFirstOut();
                    if (oldFirstOut != newFirstOut) {
                        for (CommandNode node : scBusWidget.getNodes()) {
                            // Shifts each command's output by the distance between old and new
                            // first output: old first 10 and new first 16 move a command at 12 to
                            // 18.
                            node.setNodeSetting(node.getCmd(), node.getOutPos() - oldFirstOut + newFirstOut, node.getDelay());
                        }
                        System.out.println("Test 5.1");
                    }

                    System.out.println("Test 6");
                    // The stored operator's name passes to the actual operator it is mapped to.
                    mappedTo.getDevice().setName(scBusWidget.getDevice().getName());
                    System.out.println("Test 7");

                    int numOut = scBusWidget.getDevice().getNumOut();
                    // Dimm values move only when oldFirstOut + numOut is below 200: old first 190
                    // with 10 outputs gives 200, so that block is not copied.
                    if ((oldFirstOut + numOut) < 200) {
                        System.out.println("Test 8");
                        int[] dimm = new int[numOut];
                        for (int i = 0; i < dimm.length; i++) {
                            dimm[i] = dimmValues[oldFirstOut + i];
                        }
                        // Writes the snapshot values at the new first output, for as many outputs
                        // as the operator has.
                        device.getDevice().setDimmValues(newFirstOut, numOut, dimm);
                        System.out.println("Test 8.1");
                    }
                }
            }
            System.out.println("Test 9");
        }
        System.out.println("Test 10");
        ArrayList<SCBusNodeController> storedControls = new ArrayList<>();
        ArrayList<SCBusNodeController> actualControls = new ArrayList<>();
        for (Node node : actualbusparent.getChildren()) {
            actualControls.add((SCBusNodeController) node.getUserData());
        }
        System.out.println("Test 11");
        for (Node node : storedbusparent.getChildren()) {
            storedControls.add((SCBusNodeController) node.getUserData());
        }
        System.out.println("Test 12");
        // Each actual operator marked new gets an empty name and zero dimm values across its
        // outputs.
        for (SCBusNodeController scBusWidget : actualControls) {
            if (scBusWidget.getIsNew() == true) {
                scBusWidget.getDevice().setName("");
                int[] dimm = new int[scBusWidget.getDevice().getNumOut()];
                device.getDevice().setDimmValues(scBusWidget.getDevice().getFirstOut(), scBusWidget.getDevice().getNumOut(), dimm);
            }
        }
        System.out.println("Test 13");
        // The device stays marked loading until the task ends; both succeeded and failed set it
        // loaded again.
        device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);

        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                System.out.println("bus rescan start");
                // Runs off the FX thread: writes the bus devices, then rescans the bus.
                device.setBusDevices();
                device.recvScanBus(false);
                return 0;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                System.out.println("bus rescan success");
                // succeeded runs on the FX thread, so rebuilding the views here is allowed; the
                // list listeners of setObject stay as they are.
                rebuildOperators();
                device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            }

            @Override
            protected void failed() {
                super.failed();
                // A failed write or rescan ends the loading too, and the views show the bus as it
                // is now.
                getException().printStackTrace();
                rebuildOperators();
                device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            }
        };
        (new Thread(task)).start();
    }

    /**
     * Returns the nodes with a command whose range touches firstOut up to firstOut + numOut - 1:
     * either the node's output lies inside, or its end (output plus the command's output count)
     * lies after firstOut and before firstOut + numOut. With firstOut 8 and numOut 4, a node at 6
     * with 3 outputs ends at 9 and is kept, while a node at 12 is dropped; nodes without a command
     * are skipped.
     */
    public ArrayList<CommandNode> getNodes(ArrayList<CommandNode> nodes, int firstOut, int numOut) {
        ArrayList<CommandNode> filtered = new ArrayList<>();
        nodes.forEach((n)
                -> {
            if (n.getCmd() != null && ((n.getOutPos() >= firstOut && n.getOutPos() < firstOut + numOut)
                    || (n.getOutPos() + n.getCmd().getNumOuts() > firstOut && n.getOutPos() + n.getCmd().getNumOuts() < firstOut + numOut))) {
                filtered.add(n);
            }
        }
        );
        return filtered;
    }
}
