/*
 * Edits an S88 commander's bus configuration: module counts for two buses, a bus speed, and
 * switch-on and switch-off delays per bus. initialize sets up the spinners and the converters that
 * translate between stored codes and the localized texts in the resource bundle. The four delay
 * combo boxes are editable, so custom text is parsed into the stored delay unit of 10 ms and
 * clamped to 0 through 255. setObject loads the device's current values into the controls and
 * binds the apply button to send them all back in one call.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

import org.openjfx.devices.S88.S88Commander;

public class S88CommanderController implements Initializable {

    @FXML
    private Spinner bus1cnt;
    @FXML
    private Spinner bus2cnt;
    @FXML
    private ChoiceBox busspeed;
    @FXML
    private ComboBox bus1switchondelay;
    @FXML
    private ComboBox bus1switchoffdelay;
    @FXML
    private ComboBox bus2switchondelay;
    @FXML
    private ComboBox bus2switchoffdelay;
    @FXML
    private Button applybutton;
    /**
     * Kept from initialize because the converters read localized texts from it later, whenever a
     * value is shown.
     */
    ResourceBundle bundle;
    S88Commander device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.bundle = rb;
        SpinnerValueFactory.IntegerSpinnerValueFactory busCntValueFactory1;
        // Both bounds are inclusive, so each bus takes 0 to 48 modules.
        busCntValueFactory1 = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48);
        bus1cnt.setValueFactory(busCntValueFactory1);

        SpinnerValueFactory.IntegerSpinnerValueFactory busCntValueFactory2;
        busCntValueFactory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48);
        bus2cnt.setValueFactory(busCntValueFactory2);

        // Speed codes 0, 1 and 2 show as fast, normal and slow texts, other codes as their number.
        // A choice box only uses toString, so fromString is never reached from it.
        busspeed.setConverter(new StringConverter<Integer>() {

            @Override
            public String toString(Integer object) {
                if (object == null) {
                    return "[none]";
                }
                switch (object) {
                    case 0:
                        return bundle.getString("s88FastText");
                    case 1:
                        return bundle.getString("s88NormalText");
                    case 2:
                        return bundle.getString("s88SlowText");
                    default:
                        return object.toString();
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

        });
        ArrayList<ComboBox> delayObjects = new ArrayList<ComboBox>();
        delayObjects.add(bus1switchondelay);
        delayObjects.add(bus1switchoffdelay);
        delayObjects.add(bus2switchondelay);
        delayObjects.add(bus2switchoffdelay);

        // Delay values are stored in units of 10 ms; these four presets are shown by name instead
        // of by time.
        ObservableList<Integer> delayOptions = FXCollections.observableArrayList(0, 10, 100, 250);

        // Each delay combo box gets its own copy of the presets, so a custom value added to one
        // does not appear in the others.
        delayObjects.forEach(o -> {
            o.getItems().addAll(delayOptions);
            o.setEditable(true);
            o.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer v) {
                    return busDelayToString(v);
                }

                @Override
                public Integer fromString(String name) {
                    System.out.printf("got: %s, %d\n", name, o.getValue());
                    return busDelayFromString(name, o);
                }

            });
            // set Action to run for custom input
            o.getEditor().setOnAction(e -> busDelayOnAction(o));

        });

    }

    /**
     * Presets map to localized names, any other value to milliseconds, e.g. 25 becomes "250 ms";
     * null gives an empty editor.
     */
    private String busDelayToString(Integer v) {
        if (v != null) {
            System.out.println(v);
            switch (v) {
                case 0:
                    return bundle.getString("s88NoneText");
                case 10:
                    return bundle.getString("s88ShortText");
                case 100:
                    return bundle.getString("s88MediumText");
                case 250:
                    return bundle.getString("s88LongText");
                default:
                    return String.format("%d ms", v * 10);
            }
        }
        else {
            return "";
        }
    }

    /**
     * Turns editor text back into the 10 ms unit; the none text is not compared by name and goes
     * through the number parsing below.
     */
    private Integer busDelayFromString(String name, ComboBox cb) {
        if (name == null) {
            return 0;
        }
        if (name.equals(bundle.getString("s88ShortText"))) {
            return 10;
        }
        else if (name.equals(bundle.getString("s88MediumText"))) { 
            return 100;
        }
        else if (name.equals(bundle.getString("s88LongText"))) {
            return 250;
        }
        String valuewithoutunits = new String();
        // Keeps only the leading digits and dots, so "250 ms" yields "250" and text that starts
        // with a letter yields nothing.
        for (int i = 0; i < name.length() && ((name.charAt(i) >= '0' && name.charAt(i) <= '9') || name.charAt(i) == '.'); i++) {
            valuewithoutunits += name.charAt(i);
        }
        if (valuewithoutunits.isEmpty()) {
            return 0;
        }
        int value;
        // "ms" is tested before "s" because it contains "s". "250 ms" gives 25, "1.5 s" gives 150,
        // and plain "300" is read as milliseconds, giving 30.
        if (name.contains("ms")) {
            value = Integer.valueOf(valuewithoutunits) / 10;
        } else if (name.contains("s")) {
            Double f = Double.valueOf(valuewithoutunits) * 100.0D;
            value = f.intValue();
        } else {
            value = Integer.valueOf(valuewithoutunits) / 10;
        }
        // Clamps to the 0 to 255 range, so "3 s", which parses to 300, is stored as 255.
        if (value > 255) {
            value = 255;
        } else if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Runs on Enter in the editor. With nothing selected, the parsed value is added if missing and
     * selected; otherwise a differing parsed value is appended to the options while the selected
     * value is set again.
     */
    private void busDelayOnAction(ComboBox cb) {
        Integer v = (Integer)cb.getSelectionModel().getSelectedItem();
        Integer nv = busDelayFromString(cb.getEditor().getText(), cb);
        System.out.format("%d, %d\n", v, nv);
        if (null == v) {
            if (cb.getItems().contains(nv)) {
                cb.setValue(nv);
            } else {
                cb.getItems().add(nv);
                cb.setValue(nv);
            }
        } else {
            if (nv == v) {
                cb.setValue(v);
            } else {
                cb.getItems().add(nv);
                cb.setValue(v);
            }
        }
        
    }

    /**
     * Maps bus configuration codes 0 to 3 to the split bus, one bus, use address and compatibility
     * texts, other codes to their number.
     */
    private StringConverter<Integer> busConfigStringConverter = new StringConverter<Integer>() {
        @Override
        public String toString(Integer object) {
            if (object == null) {
                return "[none]";
            }
            switch (object) {
                case 0:
                    return bundle.getString("s88SplitBusText");
                case 1:
                    return bundle.getString("s88OneBusText");
                case 2:
                    return bundle.getString("s88UseAddr");
                case 3:
                    return bundle.getString("s88CompatModeText");
                default:
                    return object.toString();
            }
        }

        @Override
        public Integer fromString(String string) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    };

    public void setObject(S88Commander device) {
        this.device = device;
        // A device that is not operational still gets its values shown, but every control and the
        // apply button are disabled.
        if (!device.isOperational()) {
            bus1cnt.setDisable(true);
            bus2cnt.setDisable(true);
            busspeed.setDisable(true);
            bus1switchondelay.setDisable(true);
            bus1switchoffdelay.setDisable(true);
            bus2switchondelay.setDisable(true);
            bus2switchoffdelay.setDisable(true);
            applybutton.setDisable(true);

        }
        bus1cnt.getValueFactory().setValue(device.getBus1Cnt());
        bus2cnt.getValueFactory().setValue(device.getBus2Cnt());
        // The speed code is used as an index into the choice box items.
        busspeed.getSelectionModel().select(device.getBusSpeed());
        bus1switchondelay.setValue(device.getBus1SwitchOnDelay());
        bus1switchoffdelay.setValue(device.getBus1SwitchOffDelay());
        bus2switchondelay.setValue(device.getBus2SwitchOnDelay());
        bus2switchoffdelay.setValue(device.getBus2SwitchOffDelay());
        // Sends the values shown at click time in the order bus counts, speed, then the on and off
        // delays of bus 1 and bus 2. A later setObject replaces this handler.
        applybutton
                .setOnAction(e -> device.sendS88Config((Integer) bus1cnt.getValue(), (Integer) bus2cnt.getValue(), (Integer) busspeed.getValue(), (Integer) bus1switchondelay.getValue(),
                        (Integer) bus1switchoffdelay.getValue(), (Integer) bus2switchondelay.getValue(), (Integer) bus2switchoffdelay.getValue()));

    }
}
