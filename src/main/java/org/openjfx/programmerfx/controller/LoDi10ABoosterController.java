/*
 * Shows the live state of a LoDi10ABooster in a JavaFX panel and sends its settings back to it.
 * initialize runs first and only prepares the charts, the sensitivity converter and the
 * pane-expansion listeners. setObject must then be called with the device: it fills every label,
 * keeps them current through listeners on the device properties, loads the setting controls and
 * starts an AnimationTimer that appends a sample to the charts every 50th pulse. Each collapsed
 * pane shows a summary in its title, and bootloader mode swaps the measurement panes for the
 * firmware pane. close stops the timer.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.net.URL;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDi10ABooster;

/**
 * FXML Controller class for display of Booster data.
 */
public class LoDi10ABoosterController implements Initializable {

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
    private ChoiceBox sensitychoice;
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
     * Null until setObject runs; every update method and every pane listener reads it, so no pane
     * should be expanded or collapsed before then.
     */
    LoDi10ABooster device; // device object associated with this display
    
    /**
     * Set in initialize and read later by the sensitivity converter and the update methods for all
     * visible texts.
     */
    ResourceBundle boundle; // resource containing localized i'fc strings
    
    /**
     * The four series share one x index, xSeriesData, so matching points line up across the three
     * charts; the current chart holds both channel series.
     */
    private XYChart.Series<Number,Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number,Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number,Number> channelVoltage = new XYChart.Series<>();
    private XYChart.Series<Number,Number> boosterTemperature = new XYChart.Series<>();
    
    // parameter controlling how long to wait before plotting data
    // update speed according to plot
    int animationCounter = 0;
    
    // attributes used to locate items for style classes:
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    /**
     * updateChannelStatus toggles these pseudo-classes on the channel buttons so CSS can style the
     * on and shortcut states; codes 0 to 2 never leave both set.
     */
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");

    /**
     * Created and started in setObject, so it stays null if setObject never ran.
     */
    private AnimationTimer animTimer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept because the anonymous converter and the update methods read the bundle after
        // initialize returns.
        boundle = rb;
        channelA.setName(rb.getString("uConChannelALabel"));
        channelB.setName(rb.getString("uConChannelBLabel"));
        channelVoltage.setName(rb.getString("uConVoltageLabel"));
        boosterTemperature.setName(rb.getString("uConTemperatureLabel"));
        // Ampere chart
        currentchart.getData().setAll(channelA, channelB);
        // X bounds are moved by hand in addCurrentData to make a scrolling window, and tick labels
        // are hidden because x is only a sample counter.
        currentchart.getXAxis().setAutoRanging(false);
        currentchart.getXAxis().setTickLabelsVisible(false);
        currentchart.getXAxis().setTickMarkVisible(false);
        // Y autoranging is off and no bounds are set here, so each chart keeps whatever Y range
        // its axis was given outside this method.
        currentchart.getYAxis().setAutoRanging(false);
        currentchart.setVerticalGridLinesVisible(false);
        currentchart.setHorizontalGridLinesVisible(true);
        ((NumberAxis) currentchart.getYAxis()).setTickUnit(1.);
        // Voltage chart
        voltagechart.getData().setAll(channelVoltage);
        voltagechart.getXAxis().setAutoRanging(false);
        voltagechart.getXAxis().setTickLabelsVisible(false);
        voltagechart.getXAxis().setTickMarkVisible(false);
        voltagechart.getYAxis().setAutoRanging(false);
        voltagechart.setVerticalGridLinesVisible(false);
        voltagechart.setHorizontalGridLinesVisible(true);
        ((NumberAxis) voltagechart.getYAxis()).setTickUnit(5.);
        // Temperature chart
        temperaturechart.getData().setAll(boosterTemperature);
        temperaturechart.getXAxis().setAutoRanging(false);
        temperaturechart.getXAxis().setTickLabelsVisible(false);
        temperaturechart.getXAxis().setTickMarkVisible(false);
        temperaturechart.getYAxis().setAutoRanging(false);
        temperaturechart.setVerticalGridLinesVisible(false);
        temperaturechart.setHorizontalGridLinesVisible(true);
        ((NumberAxis) temperaturechart.getYAxis()).setTickUnit(5.);
        // Sensitivity converter
        sensitychoice.setConverter(new StringConverter<Integer>(){
            @Override
            public String toString(Integer object) {
                System.out.print("converting object: ");
                if(object == null){
                    System.out.println("null");
                    return "[none]";
                }
                // Maps tick counts 10 to 50 to localized speed names, for example 30 to
                // uConTimeNormalText; any other value is shown as its number. The choice items
                // themselves are not added here.
                switch(object){
                    case 10: return boundle.getString("uConTimeVeryFastText");
                    case 20: return boundle.getString("uConTimeFastText");
                    case 30: return boundle.getString("uConTimeNormalText");
                    case 40: return boundle.getString("uConTimeSlowText");
                    case 50: return boundle.getString("uConTimeVerySlowText");
                }
                return object.toString();
            }

            @Override
            public Integer fromString(String string) {
                // Only toString is implemented, so the converter serves for display only.
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        // Subpanes listeners
        currentpane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> 
                this.updateCurrent()
        );
        // Like the current pane above, each expand or collapse reruns the matching update so the
        // title switches between the plain text and the collapsed summary.
        voltagepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> 
                this.updateVoltage()
        );
        temperaturepane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> 
                this.updateTemperature()
        );
        statuspane.expandedProperty().addListener((obs, wasExpanded, isNowExpanded) -> 
                this.updateChannelStatus()
        );
    }
    
    /** 
     * Set device project as object of this panel.
     * @param device The device of this panel.
     */
    public void setObject(LoDi10ABooster device) {
        // forward object reference
        this.device = device;
        
        // update firmware
        firmwarelabel.setText(device.getVersion());
        // Sets the first view from the current bootloader flag; the listener below keeps it in
        // step afterwards.
        if(device.getBootLoader()){
            setBootloaderActive();
        }else{
            setBootloaderInactive();
        }
        // add listener to bootloader property
        device.bootLoaderProperty().addListener((o, ov, nv) -> {
            // nv is the new bootloader flag; true switches to the firmware view.
            if(nv){
                setBootloaderActive();
            }else{
                setBootloaderInactive();
            }
        });
        
        // disable panels due to bootloader mode
        statuspane.disableProperty().bind(device.bootLoaderProperty());
        // Bound, so these panes are disabled exactly while the bootloader is active and their
        // disable state can no longer be set directly.
        currentpane.disableProperty().bind(device.bootLoaderProperty());
        voltagepane.disableProperty().bind(device.bootLoaderProperty());
        temperaturepane.disableProperty().bind(device.bootLoaderProperty());
        
        // Opens the file chooser and runs the download off the FX thread.
        firmwarebutton.setOnAction((e) -> downloadClicked());

        // update status
        device.statusAProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateChannelStatus()
        );
        device.statusBProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateChannelStatus()
        );
        // Called once now so the buttons show the state before any status change arrives.
        updateChannelStatus();
        
        // update currents
        device.currentAProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateCurrent()
        );
        device.currentBProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateCurrent()
        );
        
        // update voltage
        device.voltageProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateVoltage()
        );
        
        // update temperature
        device.temperatureProperty().addListener((obs, oldStatus, newStatus) ->
                this.updateTemperature()
        );
        
        // first populate mesurements
        updateCurrent();
        // Initial fill, since the listeners above fire only on later changes.
        updateVoltage();
        updateTemperature();
        
        // add channel A button listener
        aon.setOnAction((event) -> {
            // Only asks the device to toggle; the button text and style change when
            // statusAProperty changes and updateChannelStatus runs.
            device.toggleChannelA();
        });
        // add channel B button listener
        bon.setOnAction((event) -> {
            device.toggleChannelB();
        });
        
        // add spinner pause time during overcurrent
        IntegerSpinnerValueFactory valueFactory = new IntegerSpinnerValueFactory(3, 15);
        // Shows values as "7 s". fromString strips every 's' and trims, so "7 s" gives 7, an empty
        // text gives 0 (below the factory minimum of 3), and other non-numeric text throws
        // NumberFormatException.
        valueFactory.setConverter(new StringConverter<Integer>(){

            @Override
            public String toString(Integer value) {
                return value.toString() + " s";
            }

            @Override
            public Integer fromString(String string) {
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if(valueWithoutUnits.isEmpty()){
                    return 0;
                }else{
                    return Integer.valueOf(valueWithoutUnits);
                }
            }
            
        });
        // The spinner allows pause times from 3 to 15.
        pausespinner.setValueFactory(valueFactory);
        
        // initialize value listed
        sensitychoice.getSelectionModel().select(device.getTicks()/10 - 1);
        // The line above turns ticks into a choice index, so 30 ticks gives index 2. This is the
        // inverse of the apply handler's (index+1)*10 and relies on the items being ordered 10,
        // 20, 30 and so on. The auto checkbox is the negated start mode, and apply negates it
        // again, so a setting that is loaded and then applied unchanged is sent back as it was.
        pausespinner.getValueFactory().setValue(device.getOffTime());
        autocheckbox.setSelected(!device.getStartMode());
        railcomcheckbox.setSelected(device.getRailcom());
        
        // add apply button
        applybutton.setOnAction((event) -> {
            // send value 10 for 10 ticks etc.
            device.sendUConBoosterSettings(
                    // ticks setting
                    (sensitychoice.getSelectionModel().getSelectedIndex()+1)*10,
                    // pause time
                    ((IntegerSpinnerValueFactory) pausespinner.getValueFactory()).getValue(),
                    // short powering
                    !autocheckbox.isSelected(),
                    // railcom enabled
                    railcomcheckbox.isSelected()
            );
        });
        
        // add timer based timer 
        animTimer = new AnimationTimer(){
            // Runs on the FX thread once per pulse. The counter wraps at 50, so addCurrentData
            // runs on every 50th pulse.
            @Override
            public void handle(long now) {
            // Any error while sampling is printed and does not leave handle.
            try{
                if(++animationCounter >= 50){
                   animationCounter = 0;
                   addCurrentData();
                }
            }catch(Throwable t){t.printStackTrace();}
            }};
        // Started once per setObject call; close stops it.
        animTimer.start();
    }
    
    /**
     * Method to gracefully close this view.
     */
    public void close(){
        // The null check covers close being called without setObject.
        if(animTimer != null){
            animTimer.stop();
        }
    }
    
    /**
     * Place panel into bootloader view.
     */
    void setBootloaderActive() {
        // Collapsing these panes also fires their listeners, which refresh the titles to their
        // summary form; the panes are disabled through the binding in setObject.
        statuspane.setExpanded(false);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(true);
    }
    
    /**
     * Place panel into normal view.
     */
    void setBootloaderInactive() {
        // Normal view expands only the status pane.
        statuspane.setExpanded(true);
        currentpane.setExpanded(false);
        voltagepane.setExpanded(false);
        temperaturepane.setExpanded(false);
        firmwarepane.setExpanded(false);
    }

    /**
      * Requests the user to select a Hex file and then initiates the
      * download process.
      */
     private void downloadClicked(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(boundle.getString("SelectFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter(boundle.getString("FileFilterHex"), "*.hex"),
                new ExtensionFilter(boundle.getString("FileFilterAll"), "*.*")
        );
        
        // A null owner leaves the dialog without a parent window. It returns null when the user
        // cancels, and then nothing happens.
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile != null){
            // The button stays disabled while the download runs so only one download is started at
            // a time; a failed download is reported and enables it again.
            firmwarebutton.setDisable(true);
            // call runs downloadFirmware on the worker thread, while succeeded and failed run on
            // the FX thread, so they may touch the button and show the alert. The 1 or 0 result is
            // not read: a false return still ends in succeeded, and only a thrown exception shows
            // the alert.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    return (device.downloadFirmware(selectedFile))?1:0;
                }
                @Override
                protected void succeeded() {
                    super.succeeded();
                    firmwarebutton.setDisable(false);
                };
                @Override
                protected void failed() {
                    super.failed();
                    firmwarebutton.setDisable(false);
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle(boundle.getString("ConfirmFirmwareDialogTitle"));
                    alert.setHeaderText(boundle.getString("DownloadFailedStatus"));
                    // The exception's string form becomes the alert body; the dialog is resizable
                    // to fit long messages.
                    alert.setContentText(String.valueOf(getException()));
                    alert.setResizable(true);
                    alert.showAndWait();
                };
            };
            // A plain thread with default settings.
            new Thread(task).start();
        }
    }
     
    /**
     * Method to update channel status label.
     * Status codes: 0 = off, 1 = on, 2 = shortcut.
     */
    private void updateChannelStatus() {
        // Code 0 is off, 1 is on and 2 is shortcut. An unknown code is shown as its number and
        // leaves both pseudo-classes as they were.
        String channelAStatus = null;
        switch ( device.getStatusA() ){
            case 0:
                channelAStatus = boundle.getString("uConBoosterStatusOffText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, false);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 1: 
                channelAStatus = boundle.getString("uConBoosterStatusOnText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, true);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 2:
                channelAStatus = boundle.getString("uConBoosterStatusShortcutText");
                aon.pseudoClassStateChanged(SELECTED_CLASS, false);
                aon.pseudoClassStateChanged(SHORTCUT_CLASS, true);
                break;
            default:
                channelAStatus = String.valueOf(device.getStatusA());
                break;
        }
        aon.setText(channelAStatus);
        String channelBStatus = null;
        // Same mapping for channel B, applied to the bon button.
        switch ( device.getStatusB() ){
            case 0:
                channelBStatus = boundle.getString("uConBoosterStatusOffText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, false);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 1:
                channelBStatus = boundle.getString("uConBoosterStatusOnText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, true);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
            case 2:
                channelBStatus = boundle.getString("uConBoosterStatusShortcutText");
                bon.pseudoClassStateChanged(SELECTED_CLASS, false);
                bon.pseudoClassStateChanged(SHORTCUT_CLASS, true);
                break;
            default:
                channelBStatus = String.valueOf(device.getStatusB());
                break;
        }
        bon.setText(channelBStatus);
        // A collapsed pane puts both channel states in its title in the form "%s (%s %s, %s %s)",
        // so they stay visible; an expanded pane shows the plain title.
        if(statuspane.isExpanded()){
            statuspane.setText(boundle.getString("uConBoosterStatusText"));
        }else{
            statuspane.setText(String.format("%s (%s %s, %s %s)",
                boundle.getString("uConBoosterStatusText"),
                boundle.getString("uConChannelAText"), channelAStatus,
                boundle.getString("uConChannelBText"), channelBStatus
            ));
        }
    }
    
    /**
     * "%2.2f" gives two decimals, so 1.5 prints as "1.50 A". The width of 2 is only a minimum, so
     * larger values print in full.
     */
    private void updateCurrent() {
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        if(currentpane.isExpanded()){
            currentpane.setText(boundle.getString("UConBoosterChannelABMeasurementText"));
        }else{
            currentpane.setText(String.format("%s (%s %2.2f A, %s %2.2f A)",
                boundle.getString("UConBoosterChannelABMeasurementText"),
                boundle.getString("uConChannelAText"), device.getCurrentA(),
                boundle.getString("uConChannelBText"), device.getCurrentB()
            ));
        }
    }
    
    /**
     * Follows the same title rule as the status pane: the plain title when expanded, the title
     * plus the formatted voltage when collapsed.
     */
    private void updateVoltage() {
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        if(voltagepane.isExpanded()){
            voltagepane.setText(boundle.getString("UConBoosterVoltageMeasurementText"));
        }else{
            voltagepane.setText(String.format("%s (%s %2.2f V)",
                boundle.getString("UConBoosterVoltageMeasurementText"),
                boundle.getString("uConVoltageText"), device.getVoltage()
            ));
        }
    }
    
    private void updateTemperature() {
        // values below -50 indicate that no temperature sensor is present
        if(device.getTemperature().floatValue() < -50.0){
            temperaturepane.setVisible(false);
        }else{
            temperaturepane.setVisible(true);
        }
        // "%3.0f" rounds to whole degrees, so 23.6 prints as " 24 °C".
        temperature.setText(String.format("%3.0f °C", device.getTemperature()));
        if(temperaturepane.isExpanded()){
            temperaturepane.setText(boundle.getString("UConBoosterTempMeasurementText"));
        }else{
            temperaturepane.setText(String.format("%s (%s %3.0f °C)",
                boundle.getString("UConBoosterTempMeasurementText"),
                boundle.getString("uConTemperatureText"), device.getTemperature()
            ));
        }
    }

    /**
     * Increases by one for each addCurrentData call and is shared by all four series as their x
     * value.
     */
    private int xSeriesData = 0;
    /**
     * Sets both the number of points kept in each series and the width of the x window.
     */
    private static final int MAX_DATA_POINTS = 50;
    
    /**
     * Appends one point to each series, trims each series to the last MAX_DATA_POINTS and slides
     * the x axes. For the first 49 calls the axis shows 0 to 50; from the 50th call it spans
     * xSeriesData-50 to xSeriesData-1. After 60 calls the points are x=10..59 and the axis shows
     * 10 to 59.
     */
    private void addCurrentData() {
        channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
        channelB.getData().add(new XYChart.Data(xSeriesData, device.getCurrentB()));
        channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
        // The post-increment sits on the last add so all four points share the same x.
        boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));
        // remove points to keep us at no more than MAX_DATA_POINTS
        if (channelA.getData().size() > MAX_DATA_POINTS) {
            // One point is added per call, so each trim removes at most the single oldest point;
            // the size check allows any excess.
            channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
        }
        if (channelB.getData().size() > MAX_DATA_POINTS) {
            channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
        }
        if (channelVoltage.getData().size() > MAX_DATA_POINTS) {
            channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
        }
        if (boosterTemperature.getData().size() > MAX_DATA_POINTS) {
            // Each series is trimmed on its own, but all four grow together and so stay the same
            // length.
            boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
        }
        // update
        ((NumberAxis) currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData-MAX_DATA_POINTS);
        ((NumberAxis) currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData-1);
        ((NumberAxis) voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData-MAX_DATA_POINTS);
        ((NumberAxis) voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData-1);
        ((NumberAxis) temperaturechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData-MAX_DATA_POINTS);
        ((NumberAxis) temperaturechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData-1);
    }
}
