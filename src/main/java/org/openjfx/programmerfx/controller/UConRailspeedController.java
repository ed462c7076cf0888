/*
 * Edits the settings of a UConRailspeed. initialize installs converters that turn the stored
 * integer codes into readable text, setObject copies the device's scale, language, length flag and
 * tolerance flag into the controls, and the apply button sends the current control values back in
 * one call.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.UConRailspeed;

public class UConRailspeedController implements Initializable {

    UConRailspeed device;
    
    ResourceBundle bundle;
    
    
    @FXML
    private ChoiceBox<Integer> scalechoicebox;
    @FXML
    private ChoiceBox<Integer> languagechoicebox;
    @FXML
    private CheckBox lengthcheckbox;
    @FXML
    private CheckBox tolerancecheckbox;
    @FXML
    private Button settingsapplybutton;
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb;
        
        // Scale codes are the ratio times ten: 870 shows "1:87 H0", 225 "1:22.5 II" and 10 "1:1";
        // unknown codes and null show an empty string.
        scalechoicebox.setConverter(new StringConverter<Integer>(){

            @Override
            public String toString(Integer v) {
                if (v != null) {
                    switch (v){
                        case 10: return "1:1";
                        case 225: return "1:22.5 II";
                        case 320: return "1:32 I";
                        case 450: return "1:45 0";
                        case 640: return "1:64 S";
                        case 870: return "1:87 H0";
                        case 1040: return "1:104";
                        case 1200: return "1:120 TT";
                        case 1600: return "1:160 N";
                        case 2200: return "1:220 Z";
                    }
                }
                return "";
            }

            @Override
            public Integer fromString(String name) {
                return 0;
            }
        });
        
        // Language code 0 shows the bundle's German entry and 1 its English entry; anything else
        // shows an empty string.
        languagechoicebox.setConverter(new StringConverter<Integer>() {

            @Override
            public String toString(Integer v) {
                if(v!=null) {
                    switch (v) {
                        case 0: return bundle.getString(("GermanKey"));
                        case 1: return bundle.getString("EnglishKey");
                    }
                }
                return "";
            }

            @Override
            public Integer fromString(String name) {
                return 0;
            }
        });
    }
    
    public void setObject(UConRailspeed device) {
        this.device = device;
        
        // Copies the device's current settings into the controls; nothing is sent until the apply
        // button is pressed.
        scalechoicebox.setValue(device.getScale());
        languagechoicebox.setValue(device.getLanguage());
        lengthcheckbox.setSelected(device.getLenActive());
        tolerancecheckbox.setSelected(device.getTolActive());
        
        // Sends all four settings together from the controls' current values, so unchanged ones
        // are sent again as they are.
        settingsapplybutton.setOnAction(e -> {
           device.sendUConRailspeedSettings(scalechoicebox.getValue(), languagechoicebox.getValue(), lengthcheckbox.isSelected(), tolerancecheckbox.isSelected());
        });
    }
}
