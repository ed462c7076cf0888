/*
 * Binds a JavaFX settings form to a ShiftCommander device. initialize runs first, when the FXML is
 * loaded. It pairs each spinner with its slider through change listeners, and it gives the delay
 * spinner a converter that shows 20 ms steps. It also installs display converters for the choice
 * boxes, which take their labels from the resource bundle. setObject then stores the device,
 * disables the controls if the device isn't operational, and loads the device's current values
 * into the controls. It also wires the apply button to write those values back through
 * setBusConfig and setGlobalDimmValue.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.ShiftCommander;

/**
 * FXML Controller class
 *
 */
public class ShiftCommanderController implements Initializable {

    /**
     * Its action handler is only set in setObject, so before that call clicking it does nothing.
     * setObject disables it when the device isn't operational.
     */
    @FXML
    private Button applybutton;
    /**
     * Holds the global dimm value in the range 0..64 and is kept in step with globaldimmscale.
     */
    @FXML
    private Spinner<Integer> globaldimmspinner;
    /**
     * Counts 20 ms steps in the range 0..250, so its text runs from "0 ms" to "5000 ms". It is
     * kept in step with globaldelayscale, which works in steps, not milliseconds.
     */
    @FXML
    private Spinner<Integer> globaldelayspinner;
    @FXML
    private Slider globaldimmscale;
    @FXML
    private Slider globaldelayscale;
    @FXML
    private ChoiceBox<Integer> bus1combo;
    @FXML
    private ChoiceBox<Integer> bus2combo;
    @FXML
    private ChoiceBox<Integer> initswitchescombo;
    /**
     * On apply, the selection index rather than the item decides the switch count: index 0 means
     * 254 and index 6 means 10.
     */
    @FXML
    private ChoiceBox<Integer> switchcombo;
    @FXML
    private GridPane settingsgrid;

    /*
     The checkbox inside the Out of Range Scan cell
     */
    @FXML 
    private CheckBox noscanwarning;
    
    /**
     * Null until initialize runs. The converters and the checkbox handler read it later, whenever
     * they render labels.
     */
    ResourceBundle boundle;
    
    /**
     * Set by setObject. The apply handler writes the form's values to this device.
     */
    ShiftCommander device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // The converters below run long after initialize returns, so they read the bundle from
        // this field.
        boundle = rb; // Save this for use later
        
        StringConverter<Integer> busconverter;
        StringConverter<Integer> switchconverter;
        StringConverter<Integer> initswitchesconverter;
        
        SpinnerValueFactory<Integer> dimmfactory;
        SpinnerValueFactory<Integer> delayfactory;
        
        TextFormatter<Integer> tmpformatter;

        /*
         Configure the global dimm spinner, add the hooks
         between the spinner and slider
         */
        dimmfactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 64);
        // The formatter parses editor text with the factory's own converter. The two-way binding
        // below makes typed text commit to the spinner value and makes arrow steps update the
        // text.
        tmpformatter = new TextFormatter<>(dimmfactory.getConverter(), dimmfactory.getValue());
        globaldimmspinner.setValueFactory(dimmfactory);
        globaldimmspinner.setEditable(true);
        globaldimmspinner.getEditor().setTextFormatter(tmpformatter);
        //Connect the two one-way bindings
        dimmfactory.valueProperty().bindBidirectional(tmpformatter.valueProperty());
        
        // Slider to spinner: intValue truncates the slider's double, so 12.7 becomes 12.
        globaldimmscale.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldvalue, Number newvalue)
                -> dimmfactory.valueProperty().setValue(newvalue.intValue()));
        // Spinner to slider: the two listeners feed each other, but setting an equal value fires
        // no change, so the loop stops after one round trip. A blank editor text reads as no
        // value, which puts the previous value back.
        dimmfactory.valueProperty().addListener((ObservableValue<? extends Integer> observable, Integer oldvalue, Integer newvalue)
                -> { if (newvalue == null) dimmfactory.setValue(oldvalue); else globaldimmscale.setValue(Double.valueOf(newvalue.toString())); });
        
        /*
         Configure the global delay spinner, add the hooks
         between the spinner and slider
         */
        delayfactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 250);
        // Replaces the default converter so the editor shows milliseconds while the factory value
        // stays in steps.
        delayfactory.setConverter(new StringConverter<Integer>() {

            @Override
            public String toString(Integer value) {
                // Reassigning the boxed parameter only changes this local copy, not the factory
                // value. For example, 13 is shown as "260 ms".
                value *= 20; // Each step is 20 ms
                return value.toString() + " ms";
            }

            @Override
            public Integer fromString(String string) {
                // replaceAll removes every "ms" in the text, so "260 ms" becomes "260".
                String valuewithoutunits = string.replaceAll("ms", "").trim();
                // A blank editor reads as step 0 ("0 ms"). The dimm spinner instead puts back its
                // previous value.
                if (valuewithoutunits.isEmpty()) {
                    return 0;
                }
                // Integer division rounds down to a whole step: "275" gives 13, which redisplays
                // as "260 ms". Text that isn't a number makes Integer.valueOf throw
                // NumberFormatException.
                return Integer.valueOf(valuewithoutunits) / 20;
            }
        });
        // Built after setConverter, so the formatter uses the millisecond converter.
        tmpformatter = new TextFormatter<>(delayfactory.getConverter(), delayfactory.getValue());
        globaldelayspinner.setValueFactory(delayfactory);
        globaldelayspinner.setEditable(true);
        globaldelayspinner.getEditor().setTextFormatter(tmpformatter);
        //Connect the two one-way bindings
        delayfactory.valueProperty().bindBidirectional(tmpformatter.valueProperty());
        
        globaldelayscale.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldvalue, Number newvalue)
                -> delayfactory.valueProperty().setValue(newvalue.intValue()));

        // Spinner to slider for the delay, in step units. As with dimm, setting an equal value
        // fires no change, so the loop between the two listeners ends.
        delayfactory.valueProperty().addListener((ObservableValue<? extends Integer> observable, Integer oldvalue, Integer newvalue)
                -> globaldelayscale.setValue(Double.valueOf(newvalue.toString())));
        
        // The x2 combo converter
        busconverter = new StringConverter<Integer>() {

            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                switch (object) {
                    case 0:
                        return boundle.getString("SCBusDisabledText");
                    case 1:
                        return boundle.getString("SCBusFastText");
                    case 2:
                        return boundle.getString("SCBusSwitchText");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                // ChoiceBox uses toString to label its items. This method throws if anything calls
                // it.
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // One converter serves both bus boxes because they share the same codes.
        bus1combo.setConverter(busconverter);
        bus2combo.setConverter(busconverter);
        
        // The init switch combo converters
        initswitchesconverter = new StringConverter<Integer>() {

            // Codes 0, 1 and 2 get localized labels, other codes show as digits, and null shows as
            // "[none]".
            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                switch (object) {
                    case 0:
                        return boundle.getString("SCInitSwitchesNo");
                    case 1:
                        return boundle.getString("SCInitSwitchesLast");
                    case 2:
                        return boundle.getString("SCInitSwitchesSwitch");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        initswitchescombo.setConverter(initswitchesconverter);
        

        // The switch combo converters
        switchconverter = new StringConverter<Integer>() {

            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                // 254 is labelled unlimited, matching the apply handler, which sends 254 for index
                // 0.
                switch (object) {
                    case 254:
                        return boundle.getString("SCUnlimited");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        switchcombo.setConverter(switchconverter);
        
        // The label shows the warning text only while the box is ticked and is empty otherwise.
        noscanwarning.setOnAction(e -> noscanwarning.setText(noscanwarning.isSelected() ? boundle.getString("SCNoScanWarning") : ""));
        
    }

    /**
     * Call only after the FXML load, because it uses the injected controls and the saved bundle.
     * Controls disabled here are never re-enabled by a later call. The firmware check below
     * enables the checkbox from version 1.4 on: 1.3 stays disabled and 2.0 is enabled.
     */
    public void setObject(ShiftCommander device) {
        this.device = device;

        // If the device isn't operational, disable the contents
        if (!device.isOperational()) {
            // The checkbox is not in this list, because the firmware check decides it separately.
            bus1combo.setDisable(true);
            bus2combo.setDisable(true);
            switchcombo.setDisable(true);
            initswitchescombo.setDisable(true);
            globaldimmspinner.setDisable(true);
            globaldelayspinner.setDisable(true);
            globaldimmscale.setDisable(true);
            globaldelayscale.setDisable(true);
            applybutton.setDisable(true);
        }
        
        // If the device firmware is too old don't enable the Out Of Range Scan cell
        noscanwarning.setDisable(device.getMajor() < 1
                || device.getMajor() == 1 && device.getMinor() < 4);

        // Set the values of the controls
        bus1combo.getSelectionModel().select(device.getBus1Config());
        bus2combo.getSelectionModel().select(device.getBus2Config());
        
        // Bit 4 (0b00010000) of the bus config drives the checkbox. For example, 0x13 has that bit
        // set, so the box is ticked.
        noscanwarning.setSelected((device.getBusConfig() & 0b00010000) > 0);
        // Set the text based on whether the checkbox is checked
        noscanwarning.setText((device.getBusConfig() & 0b00010000) > 0 ? boundle.getString("SCNoScanWarning") : "");

        // Maps the device's switch count to a choice index. Counts 1..5 select the same index, 10
        // selects index 6, and any other value, including 254, selects index 0.
        switch (device.getSwitchConfig()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                switchcombo.getSelectionModel().select(device.getSwitchConfig());
                break;
            case 10:
                switchcombo.getSelectionModel().select(6);
                break;
            default:
                switchcombo.getSelectionModel().select(0);
                break;

        }

        // Selects the stored init-switches setting, whose codes the init converter labels.
        initswitchescombo.getSelectionModel().select(device.getSwitchInit());

        // Setting the spinner value also moves its slider through the listeners installed in
        // initialize.
        globaldimmspinner.getValueFactory().setValue(device.getGlobalDimmValue());
        // The delay goes in, and comes back out on apply, in the spinner's step units with no
        // conversion.
        globaldelayspinner.getValueFactory().setValue(device.getGlobalDelay());

        // Each call to setObject replaces this handler. It reads the controls' values at the
        // moment of the click.
        applybutton.setOnAction(e -> {
            
            // Map the selected entry back to the switch count
            int switchCnt;
            // Inverse of the mapping above: index 6 gives 10. With no selection getSelectedIndex
            // returns -1, which falls to the default of 254.
            switch (switchcombo.getSelectionModel().getSelectedIndex()) {
                case 0:
                    switchCnt = 254; // Unlimited
                    break;
                case 1:
                    switchCnt = 1;
                    break;
                case 2:
                    switchCnt = 2;
                    break;
                case 3:
                    switchCnt = 3;
                    break;
                case 4:
                    switchCnt = 4;
                    break;
                case 5:
                    switchCnt = 5;
                    break;
                case 6:
                    switchCnt = 10;
                    break;
                default:
                    switchCnt = 254;
                    break;
            }

            // Bus modes, switch count, delay steps, init mode and the scan flag go to the device
            // in one call. The dimm value follows in a separate call.
            device.setBusConfig(bus1combo.getValue(), bus2combo.getValue(), switchCnt,
                    globaldelayspinner.getValue(), initswitchescombo.getValue(), noscanwarning.isSelected());
            device.setGlobalDimmValue(globaldimmspinner.getValue());
        });

    }

}
