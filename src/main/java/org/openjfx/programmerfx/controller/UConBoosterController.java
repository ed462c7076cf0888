/*
 * Drives a booster panel: it mirrors the channel A and B status, the two currents and the voltage
 * of a UConBooster into buttons, labels, titled-pane headers and two rolling area charts, and
 * sends edited settings back to the device. initialize runs first, storing the resource bundle and
 * setting up the charts and converters. setObject then attaches the device, registers property
 * listeners, fills the settings controls and starts a frame timer that samples the device into the
 * charts. The update methods all read the shared device field, and close stops the sampling timer.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.UConBooster;

public class UConBoosterController implements Initializable {

    @FXML
    private AreaChart currentchart;
    @FXML
    private AreaChart voltagechart;

    @FXML
    private Label channela;
    @FXML
    private Label channelb;
    @FXML
    private Label voltage;
    @FXML
    private ChoiceBox sensitychoice;
    @FXML
    private Spinner pausespinner;
    @FXML
    private CheckBox autocheckbox;
    @FXML
    private Button applybutton;
    
    @FXML
    private TitledPane statuspane;
    @FXML
    private TitledPane currentpane;
    @FXML
    private TitledPane voltagepane;
    @FXML
    private Button aon;
    @FXML
    private Button bon;
    
    
    /**
     * Set by setObject and read by every update method and by the chart sampler.
     */
    UConBooster device;
    ResourceBundle boundle;

    /**
     * One series per measured value: the current chart shows the first two, the voltage chart the
     * third, and addCurrentData appends to all three with the same x value.
     */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();

    /**
     * Counts frame pulses between chart samples; the timer resets it to 0 each time it reaches 50.
     */
    int animationCounter = 0;
    
    /**
     * CSS pseudo-classes toggled on the channel buttons: selected marks a channel with status 1
     * and shortcut one with status 2.
     */
    private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");
    
   
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        boundle = rb;
        
        
        channelA.setName(rb.getString("uConChannelALabel"));
        channelB.setName(rb.getString("uConChannelBLabel"));
        channelVoltage.setName(rb.getString("uConVoltageLabel"));
        
        currentchart.getData().setAll(channelA, channelB);
        // The x range is set by hand in addCurrentData to make a sliding window, so autoranging is
        // off; the sample indices mean nothing to the user, so their labels and tick marks are
        // hidden.
        currentchart.getXAxis().setAutoRanging(false);
        currentchart.getXAxis().setTickLabelsVisible(false);
        currentchart.getXAxis().setTickMarkVisible(false);
        // The y range is fixed as well, so the scale does not jump as values change, with a grid
        // line at every whole unit.
        currentchart.getYAxis().setAutoRanging(false);
        currentchart.setVerticalGridLinesVisible(false);
        currentchart.setHorizontalGridLinesVisible(true);
        ((NumberAxis)currentchart.getYAxis()).setTickUnit(1.0);
        
        voltagechart.getData().setAll(channelVoltage);
        voltagechart.getXAxis().setAutoRanging(false);
        voltagechart.getXAxis().setTickLabelsVisible(false);
        voltagechart.getXAxis().setTickMarkVisible(false);
        // Same layout as the current chart, but with y grid steps of 5 units.
        voltagechart.getYAxis().setAutoRanging(false);
        voltagechart.setVerticalGridLinesVisible(false);
        voltagechart.setHorizontalGridLinesVisible(true);
        ((NumberAxis)voltagechart.getYAxis()).setTickUnit(5.0);
        
        // Shows the stored tick values 10 to 50 as localized speed names, any other integer as
        // "<n> s" and null as "[none]"; every call also logs to standard output.
        sensitychoice.setConverter(new StringConverter<Integer>(){

            @Override
            public String toString(Integer object) {
                System.out.print("converting object: ");
                if (object == null) {
                    System.out.println("null");
                    return "[none]";
                }
                System.out.println(object);
                switch(object) {
                    case 10: return boundle.getString("uConTimeVeryFastText");
                    case 20: return boundle.getString("uConTimeFastText");
                    case 30: return boundle.getString("uConTimeNormalText");
                    case 40: return boundle.getString("uConTimeSlowText");
                    case 50: return boundle.getString("uConTimeVerySlowText");
                    default:
                        System.out.println(String.format("%d s",object));
                        return String.format("%d s",object);
                }
            }

            @Override
            public Integer fromString(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        
        // Pane headers carry a summary only while collapsed, so each expand or collapse rebuilds
        // the matching header text.
        currentpane.expandedProperty().addListener(((obs, wasExpanded, isNowExpanded) -> {
            updateCurrent();
        }));
        voltagepane.expandedProperty().addListener(((obs, wasExpanded, isNowExpanded) -> {
            updateVoltage();
        }));
        statuspane.expandedProperty().addListener(((obs, wasExpanded, isNowExpanded) -> {
            updateChannelStatus();
        }));
    }
    
    /**
     * Relies on initialize having run, since the listeners and updates below use the bundle and
     * the FXML controls.
     */
    public void setObject(UConBooster d) {
        device = d;
        
        // A change to either channel's status redraws both buttons and the status header.
        device.statusAProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateChannelStatus();
        }));
        device.statusBProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateChannelStatus();
        }));
        // Fills the view once now, because the listeners only fire on later changes.
        updateChannelStatus();

        device.currentAProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateCurrent();
        }));
        device.currentBProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateCurrent();
        }));
        device.voltageProperty().addListener(((obs, oldStatus, newStatus) -> {
           updateVoltage();
        }));
        updateCurrent();
        updateVoltage();
        // The buttons only ask the device to toggle; their text and style change when the device's
        // status properties fire.
        aon.setOnAction(event -> {
            device.toggleChannelA();
        });
        bon.setOnAction(event -> {
            device.toggleChannelB();
        });

        // Allows a pause from 3 to 15 s inclusive.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(3,15);
        valueFactory.setConverter(new StringConverter<Integer>() {

            @Override
            public String toString(Integer value) {
                return value.toString() + " s";
            }

            @Override
            public Integer fromString(String string) {
                // Strips every "s" and the surrounding blanks, so "7 s" parses as 7; an empty
                // remainder yields 0.
                String valueWithoutUnits = string.replaceAll("s", "").trim();
                if (valueWithoutUnits.isEmpty()) {
                    return 0;
                } else {
                    return Integer.valueOf(valueWithoutUnits);
                }
            }

        });

        pausespinner.setValueFactory(valueFactory);

        // Ticks map to a choice index as ticks/10 - 1, so 30 ticks selects index 2; the apply
        // handler inverts this with (index + 1) * 10.
        sensitychoice.getSelectionModel().select(device.getTicks()/10 - 1);
        pausespinner.getValueFactory().setValue(device.getOffTime());
        // The check box shows the opposite of the device's start mode, and the apply handler
        // negates it again before sending.
        autocheckbox.setSelected(!device.getStartMode());

        // Sends the chosen ticks, the pause in seconds, the inverted auto flag and a fixed false
        // as the fourth argument.
        applybutton.setOnAction(event -> {
            device.sendUConBoosterSettings(
                    (sensitychoice.getSelectionModel().getSelectedIndex() + 1)*10,
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory)pausespinner.getValueFactory()).getValue(),
                    !autocheckbox.isSelected(), false);
        });
        
        
         // Samples the device into the charts on every 50th frame pulse rather than on each
         // property change, so the x axis counts samples, not measured time.
         animTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (++animationCounter >= 50) {
                    animationCounter = 0;
                    addCurrentData();
                }
            }
        };
        
        animTimer.start();
    }
    
    /**
     * Stops chart sampling; animTimer is only created in setObject, so this depends on setObject
     * having run.
     */
    public void close() {
        animTimer.stop();
    }
    
    /**
     * Maps each channel status code to text and pseudo-classes: 0 off, 1 on, 2 shortcut; any other
     * code shows the raw number and leaves that button's pseudo-classes as they were.
     */
    private void updateChannelStatus() {
        String channelAStatus,channelBStatus;
        switch (device.getStatusA()) {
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
        
        switch (device.getStatusB()) {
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
        // A collapsed pane shows the bundle's status label followed by both channel texts in
        // parentheses.
        if(statuspane.isExpanded()) {
            statuspane.setText(boundle.getString("uConBoosterStatusText"));
        } else {
            statuspane.setText(String.format("%s (%s %s, %s %s)",
                boundle.getString("uConBoosterStatusText"),
                boundle.getString("uConChannelAText"),
                channelAStatus,
                boundle.getString("uConChannelBText"),
                channelBStatus));
        }
    }
    
    private void updateCurrent() {
        // "%2.2f" prints two decimals, so a current of 1.5 becomes "1.50 A".
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        // Only a collapsed pane repeats both currents in its header.
        if(currentpane.isExpanded()) {
            currentpane.setText(boundle.getString("UConBoosterChannelABMeasurementText"));
        } else {
            currentpane.setText(String.format("%s (%s %2.2f A, %s %2.2f A)",
                boundle.getString("UConBoosterChannelABMeasurementText"),
                boundle.getString("uConChannelAText"),
                device.getCurrentA(),
                boundle.getString("uConChannelBText"),
                device.getCurrentB()));
        }
             
    }
    
    private void updateVoltage() {
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        // Only a collapsed pane repeats the voltage in its header.
        if(voltagepane.isExpanded()) {
            voltagepane.setText(boundle.getString("UConBoosterVoltageMeasurementText"));
        } else {
            voltagepane.setText(String.format("%s (%s %2.2f V)",
                boundle.getString("UConBoosterVoltageMeasurementText"),
                boundle.getString("uConVoltageText"),
                device.getVoltage()));
        }
    }
    
    /**
     * Next x value; it grows by one per sample and is never reset while the view is open.
     */
    private int xSeriesData = 0;
    /**
     * Window length: each series keeps at most this many points, and the x axis spans about this
     * many values.
     */
    private static final int MAX_DATA_POINTS = 50;
    private AnimationTimer animTimer;
    
    /**
     * Appends one sample of both currents and the voltage, trims the series to the window and
     * moves both x axes along with it.
     */
    private void addCurrentData() {
        channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
        channelB.getData().add(new XYChart.Data(xSeriesData, device.getCurrentB()));
        // The counter advances only with the voltage point, so all three points of a sample share
        // one x.
        channelVoltage.getData().add(new XYChart.Data(xSeriesData++, device.getVoltage()));
        // Drops the oldest points beyond the window; since each call adds one point, this removes
        // at most one.
        if(channelA.getData().size() > MAX_DATA_POINTS) {
            channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
        }
        if(channelB.getData().size() > MAX_DATA_POINTS) {
            channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
        }
        if(channelVoltage.getData().size() > MAX_DATA_POINTS) {
            channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
        }
        ((NumberAxis)currentchart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData-MAX_DATA_POINTS);
        ((NumberAxis)currentchart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData-1);
        ((NumberAxis)voltagechart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData-MAX_DATA_POINTS);
        ((NumberAxis)voltagechart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData-1);
    }
    
}
