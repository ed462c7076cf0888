/*
 * Shows the status of a UConCDE in a label and in its status pane header, refreshing both whenever
 * the device's status A property changes; setObject relies on initialize having stored the bundle.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import org.openjfx.devices.UCon.UConCDE;

public class UConCDEController implements Initializable {

    @FXML
    private Label cdestatus;
    @FXML
    private TitledPane statuspane;

    
    UConCDE device;
    
    ResourceBundle boundle;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        boundle = rb;
    }
    
    public void setObject(UConCDE d) {
        device = d;
        
        device.statusAProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateChannelStatus();
        }));
        updateChannelStatus();
    }
    
    private void updateChannelStatus() {
        // Codes 0, 1 and 2 use the booster status texts; any other code is shown as its number.
        switch (device.getStatusA()) {
            case 0: cdestatus.setText(boundle.getString("uConBoosterStatusOffText")); break;
            case 1: cdestatus.setText(boundle.getString("uConBoosterStatusOnText")); break;
            case 2: cdestatus.setText(boundle.getString("uConBoosterStatusShortcutText")); break;
            default: cdestatus.setText(String.valueOf(device.getStatusA()));
        }
        
        // The collapsed header repeats the label text just set.
        if(statuspane.isExpanded()) {
            statuspane.setText(boundle.getString("uConBoosterStatusText"));
        } else {
            statuspane.setText(String.format("%s (%s %s)",
                boundle.getString("uConBoosterStatusText"),
                boundle.getString("uConCDEStatusText"),
                cdestatus.getText()));
        }
    }
}
