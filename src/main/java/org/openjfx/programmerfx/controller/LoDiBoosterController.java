/*
 * Drives a JavaFX view for one LoDiBooster device. initialize builds three rolling area charts and
 * the pane-title listeners from the resource bundle. setObject then binds the view to a device: it
 * picks a sensitivity converter from the parsed firmware version, wires device property listeners
 * and the settings controls, and starts a frame timer. Property changes call the update methods,
 * which refresh labels, button pseudo-classes and collapsed pane titles, while the timer samples
 * readings into series capped at fifty points. The firmware button checks a chosen file, asks for
 * confirmation, and downloads it on a background Task; close stops the timer.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiBooster;

/**
 * FXML Controller class
 *
 */
public class LoDiBoosterController implements Initializable {

    @FXML
    private AreaChart currentchart;
    @FXML
    private AreaChart voltagechart;
    @FXML
    private AreaChart temperaturechart;
    @FXML
    private Label channela;
    @FXML
    private Label channelb;
    @FXML
    private Label voltage;
    @FXML
    private Label temperature;
    @FXML
    private ComboBox<Integer> sensitychoice;
    @FXML
    private Spinner pausespinner;
    @FXML
    private CheckBox autocheckbox;
    @FXML
    private CheckBox railcomcheckbox;
    @FXML
    private Button applybutton;
    @FXML
    private TitledPane statuspane;
    @FXML
    private TitledPane currentpane;
    @FXML
    private TitledPane voltagepane;
    @FXML
    private TitledPane temperaturepane;
    @FXML
    private Button aon;
    @FXML
    private Button bon;
    @FXML
    private TitledPane firmwarepane;
    @FXML
    private Label firmwarelabel;
    @FXML
    private Button firmwarebutton;

    /**
     * Set only by setObject; every update method and handler reads it, so they rely on setObject
     * having run first.
     */
    LoDiBooster device;

    /**
     * Kept from initialize because the converters, dialogs and pane titles built later all look up
     * text in it, so initialize must precede setObject.
     */
    ResourceBundle bundle;

    /**
     * The four series share one x counter (xSeriesData), so points added in the same tick line up
     * across all three charts.
     */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();
    private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();

    /**
     * Counts timer frames; addCurrentData runs when it reaches 50, then it is reset to zero.
     */
    int animationCounter = 0;
    /**
     * CSS pseudo-classes toggled on the channel buttons by updateChannelStatus, so a stylesheet
     * can style the on and shortcut states separately.
     */
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    /**
     * Created and started in setObject; null until then, which is why close checks it.
     */
    private AnimationTimer animTimer;

    /**
     * Firmware version packed as major<<8 | minor; stays 0 when the version string does not start
     * with "v".
     */
    int versionNumber;

    /**
     * Names the series and attaches them to the charts. It turns off x-axis auto-ranging because
     * addCurrentData sets the x bounds itself on every sample.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb;
        channelA.setName(rb.getString("uConChannelALabel"));
        channelB.setName(rb.getString("uConChannelBLabel"));
        channelVoltage.setName(rb.getString("uConVoltageLabel"));
        boosterTemperature.setName(rb.getString("uConTemperatureLabel"));
        // setAll replaces any data the FXML may have given the chart, so each chart shows only
        // these series.
        currentchart.getData().setAll(channelA, channelB);
        currentchart.getXAxis().setAutoRanging(false);
        currentchart.getXAxis().setTickLabelsVisible(false);
        currentchart.getXAxis().setTickMarkVisible(false);
        currentchart.getYAxis().setAutoRanging(false);
        currentchart.setVerticalGridLinesVisible(false);
        currentchart.setHorizontalGridLinesVisible(true);
        ((NumberAxis)currentchart.getYAxis()).setTickUnit(1.0);
        voltagechart.getData().setAll(channelVoltage);
        voltagechart.getXAxis().setAutoRanging(false);
        voltagechart.getXAxis().setTickLabelsVisible(false);
        voltagechart.getXAxis().setTickMarkVisible(false);
        voltagechart.getYAxis().setAutoRanging(false);
        voltagechart.setVerticalGridLinesVisible(false);
        voltagechart.setHorizontalGridLinesVisible(true);
        ((NumberAxis)voltagechart.getYAxis()).setTickUnit(5.0);
        temperaturechart.getData().setAll(boosterTemperature);
        temperaturechart.getXAxis().setAutoRanging(false);
        temperaturechart.getXAxis().setTickLabelsVisible(false);
        temperaturechart.getXAxis().setTickMarkVisible(false);
        temperaturechart.getYAxis().setAutoRanging(false);
        temperaturechart.setVerticalGridLinesVisible(false);
        temperaturechart.setHorizontalGridLinesVisible(true);
        ((NumberAxis)temperaturechart.getYAxis()).setTickUnit(5.0);
        // Expanding or collapsing a pane re-runs its update method, because each title shows a
        // summary only while the pane is collapsed.
        currentpane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> updateCurrent());
        voltagepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> updateVoltage());
        temperaturepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> updateTemperature());
        statuspane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> updateChannelStatus());
    }

    /**
     * Must run on the FX thread after initialize; it reads the device once to fill every control
     * and then keeps the view in step through listeners.
     */
    public void setObject(LoDiBooster device) {
        this.device = device;
        firmwarelabel.setText(device.getVersion());
        String version = device.getVersion(); // in the format v00.00
        // Slices fixed positions of the "vMM.mm" text: "v02.05" gives major 2, minor 5, so
        // versionNumber = 2<<8 | 5 = 0x205 = 517.
        if (version.startsWith("v")) {
            int major = Integer.parseInt(version.substring(1, 3));
            int minor = Integer.parseInt(version.substring(4, 6));
            versionNumber = (major<<8) | minor;
            System.out.printf("Version: %s, Version Number: %x, %d, %d\n", version, versionNumber, major, minor);
        }
        /*
        Conditional transform
        older firmware : int of ticks, 1 tick = 10ms
        newer firmware : editable time with units
        Add convert function for out/in parsing
         */
        if (versionNumber <= 516) {
            // Chosen when versionNumber <= 516, which is v02.04 (2*256+4) or older, or when no
            // version was parsed. Here the list offers fixed tick counts of 10 to 50 shown as
            // named speeds, and the box stays non-editable.
            sensitychoice.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer object) {
                    // Debug trace on standard output for each conversion; a null value is shown as
                    // "[none]".
                    System.out.print("converting object: ");
                    if (object == null) {
                        System.out.println("null");
                        return "[none]";
                    }
                    switch (object) {
                        case 10: return bundle.getString("uConTimeVeryFastText");
                        case 20: return bundle.getString("uConTimeFastText");
                        case 30: return bundle.getString("uConTimeNormalText");
                        case 40: return bundle.getString("uConTimeSlowText");
                        case 50: return bundle.getString("uConTimeVerySlowText");
                        // Any tick count outside the five preset values, such as one the device
                        // already holds, is shown as its bare number.
                        default: return object.toString();
                    }
                }

                @Override
                public Integer fromString(String string) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
            sensitychoice.getItems().addAll(10,20,30,40,50);
        } else {
            // Newer firmware: presets 5, 10, 30, 50 and 70 ticks carry names, and the box is
            // editable so the user can type a time with units.
            sensitychoice.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer object) {
                    System.out.print("converting object: ");
                    if (object == null) {
                        System.out.println("null");
                        return "[none]";
                    }
                    switch (object) {
                        case 5: return bundle.getString("uConTimeVeryFastText");
                        case 10: return bundle.getString("uConTimeFastText");
                        case 30: return bundle.getString("uConTimeNormalText");
                        case 50: return bundle.getString("uConTimeSlowText");
                        case 70: return bundle.getString("uConTimeVerySlowText");
                        // A value is in 10 ms ticks, so 25 is shown as "250 ms".
                        default: return String.format("%d ms", object*10);
                    }
                }

                @Override
                public Integer fromString(String name) {
                    // Maps a typed or selected entry back to ticks. Preset names are matched
                    // first, then a number is pulled out and scaled by its unit; text with no
                    // digits yields 0.
                    if (name == null) return 0;
                    if (name.equals(bundle.getString("uConTimeVeryFastText"))) return 5;
                    if (name.equals(bundle.getString("uConTimeFastText"))) return 10;
                    if (name.equals(bundle.getString("uConTimeNormalText"))) return 30;
                    if (name.equals(bundle.getString("uConTimeSlowText"))) return 50;
                    if (name.equals(bundle.getString("uConTimeVerySlowText"))) return 70;
                    String valuewithoutunits = new String();
                    // removing words before num
                    while(!name.isEmpty() && (name.charAt(0) < '0' || name.charAt(0) > '9')) {
                        name = name.substring(1);
                    }
                    // Collects the first run of digits and dots, so "1.5 s" yields "1.5" and "250
                    // ms" yields "250".
                    for(int i = 0; i < name.length()
                            && (name.charAt(i) >= '0' && name.charAt(i) <= '9' || name.charAt(i) == '.'); i++) {
                        valuewithoutunits += name.charAt(i);
                    }
                    if (valuewithoutunits.isEmpty()) return 0; // convert failed
                    int value;
                    // The "ms" test must come first, since any text with "ms" also contains "s".
                    // "250 ms" gives 250/10 = 25 ticks, "1.5 s" gives 1.5*100 = 150, and a bare
                    // "300" is read as milliseconds, giving 30.
                    if (name.contains("ms")) {
                        value = Integer.valueOf(valuewithoutunits)/10;
                    } else if (name.contains("s")) {
                        Double f = Double.valueOf(valuewithoutunits)*100;
                        value = f.intValue();
                    } else {
                        value = Integer.valueOf(valuewithoutunits)/10;
                    }
                    // min, max
                    if (value>255) value=255;
                    else if (value < 0) value = 0;
                    // Already clamped to 0..255 just above, so "3 s" gives 300 and returns 255.
                    return value;
                }
            });
            sensitychoice.getItems().addAll(5,10,30,50,70);
            sensitychoice.setEditable(true);
        }

        // Sets pane expansion for the current bootloader state once; the listener below handles
        // later changes.
        if (device.getBootLoader()) {
            setBootloaderActive();
        } else {
            setBootloaderInactive();
        }
        device.bootLoaderProperty().addListener((o, ov, nv) -> {
            if (nv) {
                setBootloaderActive();
            } else {
                setBootloaderInactive();
            }
        });

        // While the bootloader is active, the status and measurement panes are disabled, leaving
        // the firmware pane usable.
        statuspane.disableProperty().bind(device.bootLoaderProperty());
        currentpane.disableProperty().bind(device.bootLoaderProperty());
        voltagepane.disableProperty().bind(device.bootLoaderProperty());
        temperaturepane.disableProperty().bind(device.bootLoaderProperty());
        firmwarebutton.setOnAction(e -> downloadClicked());
        // Registered after device is assigned, so each callback reads the new device. The direct
        // calls that follow fill the labels before any property changes.
        device.statusAProperty().addListener((obs, oldStatus, newStatus) -> updateChannelStatus());
        device.statusBProperty().addListener((obs, oldStatus, newStatus) -> updateChannelStatus());
        updateChannelStatus();
        device.currentAProperty().addListener((obs, oldStatus, newStatus) -> updateCurrent());
        device.currentBProperty().addListener((obs, oldStatus, newStatus) -> updateCurrent());
        device.voltageProperty().addListener((obs, oldStatus, newStatus) -> updateVoltage());
        device.temperatureProperty().addListener((obs, oldStatus, newStatus) -> updateTemperature());
        updateCurrent();
        updateVoltage();
        updateTemperature();
        // The buttons only ask the device to toggle; their text and style change when the status
        // property listeners fire.
        aon.setOnAction(event -> device.toggleChannelA());
        bon.setOnAction(event -> device.toggleChannelB());
        // Off time in whole seconds from 3 to 15, shown with an " s" suffix.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory
                = new SpinnerValueFactory.IntegerSpinnerValueFactory(3, 15);
        valueFactory.setConverter(new StringConverter<Integer>() {
            public String toString(Integer object) {
                return object.toString() + " s";
            }
            public Integer fromString(String string) {
                // Removes every "s" and trims, so "7 s" parses as 7; empty text returns 0.
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
        });
        pausespinner.setValueFactory(valueFactory);
        // Filled from the device's stored values; the auto checkbox shows the inverse of the start
        // mode.
        sensitychoice.setValue(device.getTicks());
        pausespinner.getValueFactory().setValue(device.getOffTime());
        autocheckbox.setSelected(!device.getStartMode());
        railcomcheckbox.setSelected(device.getRailcom());
        // Sends all four settings in one call when Apply is pressed. The start mode is negated
        // back from the auto checkbox, matching how it was read in.
        applybutton.setOnAction(event -> device.sendUConBoosterSettings(sensitychoice.getValue(),
                ((SpinnerValueFactory.IntegerSpinnerValueFactory) pausespinner.getValueFactory()).getValue(),
                !autocheckbox.isSelected(), railcomcheckbox.isSelected()));
        // Runs on every JavaFX pulse; only every 50th frame samples data, so the sampling rate
        // follows the frame rate. Throwables are printed so one failed sample does not end the
        // timer callback.
        animTimer = new AnimationTimer() {
            public void handle(long now) {
                try {
                    if (++animationCounter >= 50) {
                        animationCounter = 0;
                        addCurrentData();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        animTimer.start();
    }

    /**
     * Stops chart sampling; safe to call before setObject because of the null check.
     */
    public void close() {
        if (animTimer != null) {
            animTimer.stop();
        }
    }

    /**
     * Collapses all measurement panes and opens the firmware pane.
     */
    void setBootloaderActive() {
        statuspane.setExpanded(false);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(true);
    }

    /**
     * Opens only the status pane and collapses the rest, including the firmware pane.
     */
    void setBootloaderInactive() {
        statuspane.setExpanded(true);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(false);
    }

    /**
     * Prepares erased buffers, lets device.parse fill them from the chosen file, and checks the
     * result. It then asks for confirmation based on the embedded info block. The parsed arrays
     * serve only these checks; downloadFirmware is given the File itself.
     */
    private void downloadClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(bundle.getString("SelectFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter(bundle.getString("FileFilterLsd"), "*.lsd"),
                new ExtensionFilter(bundle.getString("FileFilterHex"), "*.hex"),
                new ExtensionFilter(bundle.getString("FileFilterAll"), "*.*"));

        // No owner window is passed; a cancelled dialog returns null and the method ends.
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null) {
            return;
        }
        // Filled with 0xff so that, after parsing, a first byte still equal to 0xff means no
        // firmware data landed at address 0.
        byte[] fwArray = new byte[0x10000]; // erased firmware flash array
        for (int i=0; i<fwArray.length; i++) fwArray[i] = (byte)0xff;

        // Zeroed so that a first byte still 0 afterwards means the file held no info block.
        byte[] infoArray = new byte[16]; // erased firmware info
        for (int i=0; i<infoArray.length; i++) infoArray[i] = (byte)0x00;

        try (FileInputStream in = new FileInputStream(selectedFile)) {
            device.parse(in, fwArray, infoArray);
        } catch (Exception e) {
            return;
        }
        if (fwArray[0] == (byte)0xff) {
            // file has maybe no useable firmware
            return;
        }
        // No info block: the user sees only the current name and version and must press OK to
        // continue.
        if (infoArray[0] == (byte)0x00) {
            // firmware has no information included, probably a hex file
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
            alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
            alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogHexText"), device.getName(), device.getVersion()));
            alert.setResizable(true);

            // get the users decision to bypass the information show
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() != ButtonType.OK) {
                return;
            }

        } else if (infoArray[0] == (byte) 0x31) {
            // hopefully a lsd file

            String newVersion = String.format("v%02d.%02d", infoArray[1] & 0xff, infoArray[2] & 0xff);
            // The year is big-endian in bytes 4 and 5, the month is byte 6 and the day is byte 7.
            // The version comes from bytes 1 and 2, so bytes 3 and 1 give "v03.01".
            String newDate = LocalDate.of(((infoArray[4]&0xff)<<8) + (infoArray[5]&0xff),
                    infoArray[6]&0xff,
                    infoArray[7]&0xff).toString();

            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
            alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
            alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogLsdText"),
                    device.getName(), device.getVersion(), newVersion, newDate));
            alert.setResizable(true);

            // get the users decision to bypass the information show
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() != ButtonType.OK) {
                return;
            }

        } else { // found information, but not our's?

            // An info block whose first byte is neither 0 nor 0x31 is rejected with an error
            // dialog, and nothing is downloaded.
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
            alert.setHeaderText(bundle.getString("FirmwareAlertHeader"));
            alert.setContentText(bundle.getString("FirmwareAlertText"));
            alert.setResizable(true);

            alert.showAndWait();
            return;

        }

        // gui settings
        firmwarebutton.setDisable(true);

        // The firmware button was disabled just above so that a second download cannot start. Both
        // succeeded and failed enable it again, and Task runs those callbacks on the FX thread.
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // The boolean result becomes 1 or 0; succeeded does not inspect it and only
                // re-enables the button.
                return device.downloadFirmware(selectedFile) ? 1 : 0;
            }

            protected void succeeded() {
                super.succeeded();

                firmwarebutton.setDisable(false);
            }

            // Reached when downloadFirmware throws; the exception's string form becomes the dialog
            // text.
            @Override
            protected void failed() {
                super.failed();

                firmwarebutton.setDisable(false);
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
                alert.setHeaderText(bundle.getString("DownloadFailedStatus"));
                alert.setContentText(String.valueOf(getException()));
                alert.setResizable(true);
                alert.showAndWait();
            }
        };

        // A plain new thread runs the download, keeping the FX thread free for the progress of the
        // bootloader property.
        new Thread(task).start();
    }

    /**
     * Status codes map 0 to off, 1 to on and 2 to shortcut, each with a matching pseudo-class
     * pair. Other codes show the raw number and leave the pseudo-classes as they were. Channel B
     * repeats the same mapping.
     */
    private void updateChannelStatus() {
        String channelAStatus;
        switch (device.getStatusA()) {
            case 0:
                channelAStatus = bundle.getString("uConBoosterStatusOffText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, false);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 1:
                channelAStatus = bundle.getString("uConBoosterStatusOnText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, true);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 2:
                channelAStatus = bundle.getString("uConBoosterStatusShortcutText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, false);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, true);
                break;
            default:
                channelAStatus = String.valueOf(device.getStatusA());
                break;
        }
        aon.setText(channelAStatus);
        String channelBStatus;
        switch (device.getStatusB()) {
            case 0:
                channelBStatus = bundle.getString("uConBoosterStatusOffText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, false);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 1:
                channelBStatus = bundle.getString("uConBoosterStatusOnText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, true);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 2:
                channelBStatus = bundle.getString("uConBoosterStatusShortcutText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, false);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, true);
                break;
            default:
                channelBStatus = String.valueOf(device.getStatusB());
                break;
        }
        bon.setText(channelBStatus);
        // An expanded pane shows the plain title. A collapsed one appends both channel states,
        // e.g. "Status (A On, B Off)".
        if (statuspane.isExpanded()) {
            statuspane.setText(bundle.getString("uConBoosterStatusText"));
        } else {
            statuspane.setText(String.format("%s (%s %s, %s %s)", bundle.getString("uConBoosterStatusText"),
                    bundle.getString("uConChannelAText"), channelAStatus, bundle.getString("uConChannelBText"), channelBStatus));
        }
    }

    /**
     * Formats both currents with two decimals. The collapsed title repeats them so the values stay
     * visible without expanding.
     */
    private void updateCurrent() {
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        if (currentpane.isExpanded()) {
            currentpane.setText(bundle.getString("UConBoosterChannelABMeasurementText"));
        } else {
            currentpane.setText(String.format("%s (%s %2.2f A, %s %2.2f A)", bundle.getString("UConBoosterChannelABMeasurementText"),
                    bundle.getString("uConChannelAText"), device.getCurrentA(), bundle.getString("uConChannelBText"), device.getCurrentB()));
        }
    }

    /**
     * Same pattern as updateCurrent, for the single voltage reading.
     */
    private void updateVoltage() {
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if (voltagepane.isExpanded()) {
            voltagepane.setText(bundle.getString("UConBoosterVoltageMeasurementText"));
        } else {
            voltagepane.setText(String.format("%s (%s %2.2f V)", bundle.getString("UConBoosterVoltageMeasurementText"),
                    bundle.getString("uConVoltageText"), device.getVoltage()));
        }
    }
    /**
     * A reading below -50 hides the whole temperature pane; any other reading shows it. The text
     * still updates either way.
     */
    private void updateTemperature() {
        if(device.getTemperature() < -50) {
            temperaturepane.setVisible(false);
        } else {
            temperaturepane.setVisible(true);
        }

        // Printed with no decimals, e.g. 41.7 shows as " 42 °C".
        temperature.setText(String.format("%3.0f °C", device.getTemperature()));
        if (temperaturepane.isExpanded()) {
            temperaturepane.setText(bundle.getString("UConBoosterTempMeasurementText"));
        } else {
            temperaturepane.setText(String.format("%s (%s %3.0f °C)", bundle.getString("UConBoosterTempMeasurementText"),
                    bundle.getString("uConTemperatureText"), device.getTemperature()));
        }
    }

    /**
     * Next x position for all series; it grows by one per sample and is never reset.
     */
    private int xSeriesData = 0;
    private static final int MAX_DATA_POINTS = 50;
    /**
     * Appends one sample to every series at the same x, trims each to the last 50 points, and
     * slides the x axes. After 10 samples xSeriesData is 10 and the axis spans 0..50; after 60
     * samples it spans 10..59, matching the 50 points kept.
     */
    private void addCurrentData() {
        channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
        channelB.getData().add(new XYChart.Data(xSeriesData, device.getCurrentB()));
        channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
        // The post-increment sits on the last add, so all four points share the old x value.
        boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));
        // Removes the oldest points from the front; since one point is added per call, at most one
        // is removed each time.
        if (channelA.getData().size() > MAX_DATA_POINTS) {
            channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
        }
        if (channelB.getData().size() > MAX_DATA_POINTS) {
            channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
        }
        if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
            channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
        }
        if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
            boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
        }
        ((NumberAxis)currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
        ((NumberAxis)currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        ((NumberAxis)voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
        ((NumberAxis)voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        ((NumberAxis)temperaturechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
        ((NumberAxis)temperaturechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
    }
}
