/*
 * Shows one input channel of an S88 module: its name, an occupancy label styled by a pseudo class,
 * and for RailCom modules the detected locomotive addresses, a current bar and a shortcut label.
 * initialize only creates the pseudo classes, and setObject, which must follow it, binds the
 * labels to the channel and adds listeners that keep the pseudo classes in step. For RailCom
 * channels the locomotive labels are rebuilt from the channel's address list whenever that list
 * changes.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.openjfx.devices.S88.S88Infra8;
import org.openjfx.devices.S88.S88InputChannel;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.S88.S88SCModule8;

/**
 * FXML Controller class
 *
 */
public class S88InputController implements Initializable {

    S88ModulObject device;
    S88InputChannel channel;
    Integer inputIdx;
    /**
     * Used only for modules without RailCom, bound to a quarter of the parent's width, so a 200 px
     * wide parent gives a 10 px name font.
     */
    private DoubleProperty fontSize = new SimpleDoubleProperty(10);
    private DoubleProperty radius = new SimpleDoubleProperty(10);
    private PseudoClass occupiedPS;
    private PseudoClass shortcutPS;
    @FXML
    private AnchorPane parent;
    @FXML
    private Label inputname;
    @FXML
    private Label lok;
    @FXML
    private Label occupied;
    @FXML
    private ProgressBar current;
    @FXML
    private Group group;
    @FXML
    private VBox vbox;
    @FXML
    private Label shortcut;
    @FXML
    private FlowPane lokpane;
    @FXML
    private HBox lokparent;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        occupiedPS = PseudoClass.getPseudoClass("OCCUPIED");
        shortcutPS = PseudoClass.getPseudoClass("SHORTCUT");
    }

    /**
     * inputIdx is zero-based. Each call adds further listeners to the channel, so the controller
     * is meant for one channel.
     */
    public void setObject(S88ModulObject device, int inputIdx) {
        this.device = device;
        this.channel = device.getChannel(inputIdx);
        if (device.hasRailCom()) {
            // The cast relies on a RailCom module returning RailCom channels.
            S88RailComInputChannel rcChannel = (S88RailComInputChannel) channel;
            // The locomotive labels are rebuilt from the full address list on every change rather
            // than patched, and once for the starting state.
            Runnable showLocos = () -> {
                    lokparent.getChildren().clear();
                    rcChannel.dccAddrs.forEach(dccAddr -> {
                        // Each label shows one DCC address taken from the channel's list.
                        Label l = new Label(dccAddr.addrProperty().getValue().toString());
                        l.setPrefSize(55, 22);
                        l.setTextFill(Color.WHITE);
                        l.setTextAlignment(TextAlignment.CENTER);
                        l.setAlignment(Pos.CENTER);
                        // The class must match exactly: SC modules choose one of two images by
                        // direction, Infra8 modules use a single image, and other classes get a
                        // label without background.
                        if (device.getClass() == S88SCModule8.class) {
                            if (dccAddr.directionProperty().get() == true) {
                                l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lok2.png);-fx-font-size: 12px;");
                            } else {
                                l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lok.png);-fx-font-size: 12px;");
                            }
                        } else if (device.getClass() == S88Infra8.class) {
                            l.setStyle("-fx-background-image: url(/org/openjfx/gfx/lkw.png);-fx-font-size: 12px;");
                        }
                        lokparent.getChildren().add(l);
                    });
            };
            // Each change step reported by next() triggers a full rebuild, so a change with
            // several steps rebuilds once per step.
            rcChannel.dccAddrs.addListener((ListChangeListener<Object>) c -> {
                while (c.next()) {
                    showLocos.run();
                }
            });
            showLocos.run();
            if (device.hasCurrent()) {
                // The 0 to 255 current reading becomes 0 to 1 progress, e.g. 128 shows about half
                // full.
                current.progressProperty().bind(rcChannel.currentProperty().divide(255.0));
            } else {
                current.setVisible(false);
            }
            // Shortcut inputs are numbered 8 above the occupancy inputs, so input index 0 on
            // address 5 reads "5.9".
            shortcut.setText(String.format("%d.%d", device.getAddr(), inputIdx + 9));
        } else {
            fontSize.bind(parent.widthProperty().divide(4));
            inputname.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));
            current.setVisible(false);
            shortcut.setVisible(false);
            // A zero preferred height collapses the unused locomotive row.
            lokparent.setPrefHeight(0);
        }
        inputname.textProperty().bind(this.channel.channelNameProperty());
        // Numbers the input from 1, so input index 2 on address 5 reads "5.3".
        occupied.setText(String.format("%d.%d", device.getAddr(), inputIdx + 1));
        channel.occupiedProperty().addListener((observable, oldValue, newValue) -> occupied.pseudoClassStateChanged(occupiedPS, newValue));
        // The listener only reacts to later changes, so the current occupancy is applied once
        // here.
        occupied.pseudoClassStateChanged(occupiedPS, channel.getOccupied());
        if (this.channel.getClass() == S88RailComInputChannel.class) {
            S88RailComInputChannel rc = (S88RailComInputChannel) this.channel;
            // As with occupancy, the listener tracks changes and the next line applies the
            // starting state.
            rc.shortcutProperty().addListener((observable, oldValue, newValue) -> shortcut.pseudoClassStateChanged(shortcutPS, newValue));
            shortcut.pseudoClassStateChanged(shortcutPS, rc.getShortcut());
        }
    }
}
