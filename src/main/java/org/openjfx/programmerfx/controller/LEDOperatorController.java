/*
 * Drives a JavaFX editor for an LED operator device. A combo box picks one of the device's curves,
 * a table and a line chart show that curve's points (a time plus red, green, blue and white
 * levels), and sliders edit the selected point. initialize builds the table cells, the chart with
 * its draggable point markers, gradient background and time cursor, and the spinners; setObject
 * must follow it, because most handlers read the device it stores. The active curve and active
 * point properties link combo, table, chart and sliders: choosing a curve rebinds the chart series
 * to its points, and selecting a row binds the sliders to that point. Device reads and writes run
 * on worker threads while a shared set of controls is disabled, and results come back on the
 * JavaFX thread.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.openjfx.devices.SC.LED.LEDCurve;
import org.openjfx.devices.SC.LED.LEDPoint;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.TreeObject;

/**
 * FXML Controller class
 *
 */
public class LEDOperatorController implements Initializable {

    /**
     * Resource bundle from initialize; it supplies every localised text, menu label, unit and file
     * filter used here.
     */
    private ResourceBundle bundle;
    /**
     * Set by setObject and null until then; the combo converter, the table selection listener and
     * the marker mouse handlers all dereference it.
     */
    private SCLEDOperator device;
    /**
     * Curve currently shown, set from the combo selection; its listener rebuilds the table items
     * and the four chart series.
     */
    private ObjectProperty<LEDCurve> activeCurve = new SimpleObjectProperty<>();
    /**
     * Point selected in the table, or null; the chart layout and the marker drag handlers read it
     * to know which marker to fill and which point to move.
     */
    private ObjectProperty<LEDPoint> activePoint = new SimpleObjectProperty<>();
    
    /**
     * One series per colour channel. They are added to the chart in the order red, green, blue,
     * white, and layoutPlotChildren and the point-list listener address them by that index (0 to
     * 3). Each holds one item per curve point plus a final copy of the first point at time 43200.
     */
    private XYChart.Series reddata = new XYChart.Series();
    private XYChart.Series greendata  = new XYChart.Series();
    private XYChart.Series bluedata   = new XYChart.Series();
    private XYChart.Series whitedata  = new XYChart.Series();
    /**
     * Built in initialize with the overridden layout below; the FXML only supplies the box it is
     * placed in.
     */
    private LineChart<Number, Number> chart;

    @FXML
    private ComboBox<LEDCurve> curvecombo;
    @FXML
    private TableView<LEDPoint> curvetable;
    @FXML
    private TableColumn<LEDPoint, Integer> timecolumn;
    @FXML
    private TableColumn<LEDPoint, Integer> redcolumn;
    @FXML
    private TableColumn<LEDPoint, Integer> greencolumn;
    @FXML
    private TableColumn<LEDPoint, Integer> bluecolumn;
    @FXML
    private TableColumn<LEDPoint, Integer> whitecolumn;
    @FXML
    private Slider redslider;
    @FXML
    private Slider greenslider;
    @FXML
    private Slider blueslider;
    @FXML
    private Slider whiteslider;
    @FXML
    private HBox chartparent;
    @FXML
    private Spinner<Integer> speedspinner;
    @FXML
    private Label timelabel;
    @FXML
    private ToggleButton playbutton;
    @FXML
    private ToggleButton lightbutton;
    @FXML
    private Button effectbutton1;
    @FXML
    private Button effectbutton2;
    @FXML
    private Button effectbutton3;
    @FXML
    private Button effectbutton4;
    @FXML
    private Button effectbutton5;
    @FXML
    private Button loadbutton;
    @FXML
    private Button savebutton;
    @FXML
    private Button uploadbutton;
    @FXML
    private Button downloadbutton;
    @FXML
    private Button applybutton;
    @FXML
    private Label fwversionlabel;
    @FXML
    private TextField nametext;
    @FXML
    private Spinner<Integer> adrspinner;
    @FXML
    private Region defaultcolorregion;
    @FXML
    private Label reddefaultlabel;
    @FXML
    private Label greendefaultlabel;
    @FXML
    private Label bluedefaultlabel;
    @FXML
    private Label whitedefaultlabel;
    @FXML
    private Spinner<Integer> lightningdurationspinner;
    @FXML
    private Spinner<Integer> lightningintensityspinner;
    @FXML
    private Spinner<Integer> lightningprobabilityspinner;
    @FXML
    private Spinner<Integer> clouddurationspinner;
    @FXML
    private Spinner<Integer> cloudintensityspinner;
    @FXML
    private Spinner<Integer> firedurationspinner;
    @FXML
    private Spinner<Integer> fireintensityspinner;
    @FXML
    private Button lightningapplybutton;
    @FXML
    private Button cloudapplybutton;
    @FXML
    private Button fireapplybutton;
    @FXML
    private Button startvalueshowbutton;
    @FXML
    private Button startvalueapplybutton;
    @FXML
    private Tab firetab;
    @FXML
    private TabPane folder;
    @FXML
    private ToggleButton stopbutton;
    @FXML
    private Tab startvaluetab;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Kept in the field because the handlers below look texts up only when they fire.
        bundle = rb;

        // The fire tab is taken out of the pane at start, so it is not shown.
        folder.getTabs().remove(firetab);
        
        // initialize speed spinner
        setupSpinner(speedspinner, 1, 250, 0, bundle.getString("TimesText"));
        
        // initialize curve combo box
        curvecombo.setConverter(new StringConverter<LEDCurve>() {

            // Shows the curve's name, or an empty string when nothing is selected.
            @Override
            public String toString(LEDCurve v) {
                if (v != null)
                    return v.getCurveName();
                else
                    return "";
            }

            // Typed text is matched against the device's curve names. With no match it becomes the
            // new name of the active curve, so editing the combo text renames that curve rather
            // than adding one. Returns null only when no curve is active.
            @Override
            public LEDCurve fromString(String name) {
                for (LEDCurve curve: device.getCurves()) {
                    if (name.contentEquals(curve.getCurveName()))
                        return curve;
                }
                if (activeCurve.getValue() != null) {
                    activeCurve.getValue().setCurveName(name);
                    return activeCurve.getValue();
                }
                return null;
            }
        });
        // Only a non-null selection is forwarded, so clearing the combo (as setItems(null) does
        // after loading) leaves the active curve as it was.
        curvecombo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                activeCurve.setValue(nv);
            }
        });
        
        // curve changed event
        activeCurve.addListener((o, ov, nv) -> {
            // Old chart items are unbound before the clear so the previous curve's point
            // properties stop writing into items being thrown away. Animation is off while
            // clearing so the old lines vanish at once, and back on before the new items are
            // added.
            if (nv != null) {
                // selected curve in table view
                curvetable.getSelectionModel().clearSelection();
                // The table shows the curve's own point list, so table edits, marker drags and the
                // add and remove menus all change the same list that the point listener in
                // setObject watches.
                curvetable.setItems(nv.getPoints());
                // clear chart
                chart.setAnimated(false);
                // Unbind all data
                reddata.getData().forEach(d -> {
                    if (((XYChart.Data)d).XValueProperty().isBound()) ((XYChart.Data)d).XValueProperty().unbind();
                    if (((XYChart.Data)d).YValueProperty().isBound()) ((XYChart.Data)d).YValueProperty().unbind();
                });
                greendata.getData().forEach(d -> {
                    if (((XYChart.Data)d).XValueProperty().isBound()) ((XYChart.Data)d).XValueProperty().unbind();
                    if (((XYChart.Data)d).YValueProperty().isBound()) ((XYChart.Data)d).YValueProperty().unbind();
                });
                bluedata.getData().forEach(d -> {
                    if (((XYChart.Data)d).XValueProperty().isBound()) ((XYChart.Data)d).XValueProperty().unbind();
                    if (((XYChart.Data)d).YValueProperty().isBound()) ((XYChart.Data)d).YValueProperty().unbind();
                });
                whitedata.getData().forEach(d -> {
                    if (((XYChart.Data)d).XValueProperty().isBound()) ((XYChart.Data)d).XValueProperty().unbind();
                    if (((XYChart.Data)d).YValueProperty().isBound()) ((XYChart.Data)d).YValueProperty().unbind();
                });
                // Clear old curve
                reddata.getData().clear();
                greendata.getData().clear();
                bluedata.getData().clear();
                whitedata.getData().clear();
                chart.setAnimated(true);
                // fill chart with curve values
                for (LEDPoint point: nv.getPoints()) {
                    // Each point gets four items whose X and Y follow its time and channel
                    // properties through bindings, so later edits move the chart without a
                    // rebuild.
                    XYChart.Data<Integer, Integer> redChart = new XYChart.Data<Integer, Integer>();
                    redChart.XValueProperty().bind(point.timeProperty().asObject());
                    redChart.YValueProperty().bind(point.redProperty().asObject());
                    reddata.getData().add(redChart);
                    XYChart.Data<Integer, Integer> greenChart = new XYChart.Data<Integer, Integer>();
                    greenChart.XValueProperty().bind(point.timeProperty().asObject());
                    greenChart.YValueProperty().bind(point.greenProperty().asObject());
                    greendata.getData().add(greenChart);
                    XYChart.Data<Integer, Integer> blueChart = new XYChart.Data<Integer, Integer>();
                    blueChart.XValueProperty().bind(point.timeProperty().asObject());
                    blueChart.YValueProperty().bind(point.blueProperty().asObject());
                    bluedata.getData().add(blueChart);
                    XYChart.Data<Integer, Integer> whiteChart = new XYChart.Data<Integer, Integer>();
                    whiteChart.XValueProperty().bind(point.timeProperty().asObject());
                    whiteChart.YValueProperty().bind(point.whiteProperty().asObject());
                    whitedata.getData().add(whiteChart);
                }
                // repeat the first point at the end of the day
                LEDPoint point = nv.getPoint(0);
                // The extra item at 43200, the end of the 24 hour axis in 2 second steps, has a
                // fixed X and takes its Y from the first point, so each line closes the day back
                // at the first point's levels. The point listener in setObject removes this copy
                // with a time-0 point and appends a new one when a time-0 point is added.
                XYChart.Data<Integer, Integer> redChart = new XYChart.Data<Integer, Integer>();
                redChart.setXValue(43200);
                redChart.YValueProperty().bind(point.redProperty().asObject());
                reddata.getData().add(redChart);
                XYChart.Data<Integer, Integer> greenChart = new XYChart.Data<Integer, Integer>();
                greenChart.setXValue(43200);
                greenChart.YValueProperty().bind(point.greenProperty().asObject());
                greendata.getData().add(greenChart);
                XYChart.Data<Integer, Integer> blueChart = new XYChart.Data<Integer, Integer>();
                blueChart.setXValue(43200);
                blueChart.YValueProperty().bind(point.blueProperty().asObject());
                bluedata.getData().add(blueChart);
                XYChart.Data<Integer, Integer> whiteChart = new XYChart.Data<Integer, Integer>();
                whiteChart.setXValue(43200);
                whiteChart.YValueProperty().bind(point.whiteProperty().asObject());
                whitedata.getData().add(whiteChart);
            }
        });

        // setup curve table
        timecolumn.setCellFactory((TableColumn<LEDPoint, Integer> column) -> {
           // Step counts are shown as hh:mm:ss: 30 steps make a minute and 1800 an hour, and the
           // remainder modulo 30, doubled, gives seconds. Example: 3690 gives 3690/30/60 = 2
           // hours, (3690 % 1800)/30 = 3 minutes, (3690 % 30)*2 = 0 seconds, shown as 02:03:00; 45
           // gives 00:01:30.
           return new TableCell<LEDPoint, Integer>() {

               @Override
               protected void updateItem(Integer item, boolean empty) {
                   super.updateItem(item, empty); 
                   if (item != null && !empty) {
                       setText(String.format("%02d:%02d:%02d",
                               item/30/60,
                              (item % 1800)/30,
                              (item % 30)*2
                       ));
                       setStyle("-fx-alignment: CENTER;");
                   } else {
                       // Cells are reused for other rows, so empty ones drop both the text and the
                       // centring style of a previous row.
                       setText(null);
                       setStyle("");
                   }
               }
           };
        });
        // Colour cells edit through a text field and parse the text as an Integer.
        redcolumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        redcolumn.setOnEditCommit((t) ->{
            // The setter reports whether the value was taken. When it is refused, the point keeps
            // its old value while the cell still shows the typed text, so hiding and showing the
            // column makes the table draw it again from the point. The positions used rely on the
            // column order time, red, green, blue, white.
            if (!t.getRowValue().setRed(t.getNewValue())) {
                // Hack to force update of table
                curvetable.getColumns().get(1).setVisible(false);
                curvetable.getColumns().get(1).setVisible(true);
            }
        });
        greencolumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        greencolumn.setOnEditCommit((t) ->{
            if (!t.getRowValue().setGreen(t.getNewValue())) {
                // Hack to force update of table
                curvetable.getColumns().get(2).setVisible(false);
                curvetable.getColumns().get(2).setVisible(true);
            }
        });
        bluecolumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        bluecolumn.setOnEditCommit((t) ->{
            if (!t.getRowValue().setBlue(t.getNewValue())) {
                // Hack to force update of table
                curvetable.getColumns().get(3).setVisible(false);
                curvetable.getColumns().get(3).setVisible(true);
            }
        });
        whitecolumn.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
        whitecolumn.setOnEditCommit((t) ->{
            if (!t.getRowValue().setWhite(t.getNewValue())) {
                // Hack to force update of table
                curvetable.getColumns().get(4).setVisible(false);
                curvetable.getColumns().get(4).setVisible(true);
            }
        });
        // Row selection drives sliders and markers. The sliders are first released from the start
        // value (which the start value show button binds), then from the old point, and last bound
        // to the new one, so only one source feeds them. bindBidirectional copies the point's
        // level into the slider, and the slider listeners then send the levels to the device when
        // the light toggle is on.
        curvetable.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            activePoint.setValue(nv);
            redslider.valueProperty().unbindBidirectional(device.getStartValue().redProperty());
            greenslider.valueProperty().unbindBidirectional(device.getStartValue().greenProperty());
            blueslider.valueProperty().unbindBidirectional(device.getStartValue().blueProperty());
            whiteslider.valueProperty().unbindBidirectional(device.getStartValue().whiteProperty());
            if (ov != null) {
                if (activeCurve.getValue() != null) {
                    // Marker lists are indexed like the curve's points, so the point's index picks
                    // the triangles to empty.
                    int idx = activeCurve.getValue().getPoints().indexOf(ov);
                    // the old point may already have been removed from the curve
                    if (idx >= 0) {
                        topChartMarks.get(idx).setFill(null);
                        buttomChartMarks.get(idx).setFill(null);
                    }
                }
                redslider.valueProperty().unbindBidirectional(ov.redProperty());
                greenslider.valueProperty().unbindBidirectional(ov.greenProperty());
                blueslider.valueProperty().unbindBidirectional(ov.blueProperty());
                whiteslider.valueProperty().unbindBidirectional(ov.whiteProperty());
            }
            if (nv != null) {
                if (activeCurve.getValue() != null) {
                    int idx = activeCurve.getValue().getPoints().indexOf(nv);
                    // There are 16 markers, one more than a curve's 15 points.
                    topChartMarks.get(idx).setFill(Color.BLACK);
                    buttomChartMarks.get(idx).setFill(Color.BLACK);
                }
                // A null new selection leaves the sliders unbound, keeping their last positions.
                redslider.valueProperty().bindBidirectional(nv.redProperty());
                greenslider.valueProperty().bindBidirectional(nv.greenProperty());
                blueslider.valueProperty().bindBidirectional(nv.blueProperty());
                whiteslider.valueProperty().bindBidirectional(nv.whiteProperty());
            }
        });
        
        // setup chart markers and time cursor
        for (int i = 0; i < 16; ++i) {
            Polygon poly = new Polygon();
            // The triangle spans x -5 to 5 around its layout position and points down to y -2, so
            // it sits just above the y its layout gives; the bottom one mirrors it below.
            poly.getPoints().addAll(new Double[]{
                -5.0, -7.0,
                 5.0, -7.0,
                 0.0, -2.0 
            });
            poly.setFill(null);
            poly.setStroke(Color.BLACK);
            topChartMarks.add(poly);
            poly = new Polygon();
            poly.getPoints().addAll(new Double[]{
                -5.0, 7.0,
                 5.0, 7.0,
                 0.0, 2.0 
            });
            poly.setFill(null);
            poly.setStroke(Color.BLACK);
            buttomChartMarks.add(poly);

            // The strip stacks a nearly transparent filled backing rectangle over its full size, a
            // white outline shown on hover, and a black line shown for the selected point.
            StackPane parent = new StackPane();
            Rectangle backrect = new Rectangle();
            backrect.setX(0);
            backrect.setY(0);
            backrect.setWidth(20);
            backrect.setHeight(100);
            backrect.setFill(Color.rgb(255, 255, 255, 0.01));
            Rectangle rect = new Rectangle();
            rect.setX(5);
            rect.setY(0);
            rect.setWidth(10);
            rect.setHeight(100);
            rect.setFill(null);
            rect.setStroke(Color.WHITE);
            rect.setVisible(false);
            Line line = new Line();
            line.setStartX(10);
            line.setStartY(0);
            line.setEndX(10);
            line.setEndY(100);
            line.setStroke(Color.BLACK);
            line.setVisible(false);
            parent.getChildren().setAll(new Node[]{backrect, rect, line});
            parent.setMinWidth(20);
            parent.setMaxWidth(20);
            parent.setPrefWidth(20);
            parent.setAlignment(Pos.TOP_CENTER);
            // The resize cursor shows only while simulated time is stopped, the same condition
            // under which the handlers below let the point be edited.
            parent.cursorProperty().bind(Bindings.when(stopbutton.selectedProperty()).then(Cursor.H_RESIZE).otherwise(Cursor.DEFAULT));
            parent.setOnMouseEntered(e -> {
                if (device.getDevice().getSimuTimeStopped())
                    rect.setVisible(true);
            });
            parent.setOnMouseExited(e -> rect.setVisible(false));
            // Pressing records the screen x and selects the matching row. The selection listener
            // runs at once and sets the active point, so its time can be read right after as the
            // drag origin.
            parent.setOnMousePressed((t) -> {
                if (device.getDevice().getSimuTimeStopped()) {
                    orgScreenX = t.getScreenX();
                    int idx = chartMarks.indexOf(parent);
                    curvetable.getSelectionModel().select(idx);
                    orgTime = activePoint.getValue().getTime();
                }
            });
            // The new x is the display position of the starting time plus how far the mouse has
            // moved on screen, turned back into a time. The time then keeps at least 300 steps (10
            // minutes) from both neighbours and the first point is held at 0. Example: with
            // neighbours at 1000 and 2000, dragging to 1900 gives 2000 - 300 = 1700.
            parent.setOnMouseDragged(e -> {
                if (device.getDevice().getSimuTimeStopped()) {
                    // Animation stays off so moved data is redrawn in place while the mouse moves.
                    chart.setAnimated(false);
                    LEDPoint point  = activePoint.getValue();
                    if (point != null) {
                        double x = xAxis.getDisplayPosition(orgTime) + e.getScreenX() - orgScreenX;
                        int idx = chartMarks.indexOf(parent);
                        int time = xAxis.getValueForDisplay(x).intValue();
                        if (idx > 0) {
                            if (activeCurve.getValue().getPoint(idx-1).getTime() + 300 > time)
                                time = activeCurve.getValue().getPoint(idx-1).getTime() + 300;
                        } else {
                            time = 0;
                        }
                        if (idx < activeCurve.getValue().getPointCnt() - 1) {
                            if (activeCurve.getValue().getPoint(idx+1).getTime() - 300 < time)
                                time = activeCurve.getValue().getPoint(idx+1).getTime() - 300;
                        }
                        // A result still below 0 becomes 300, and one above 42900 becomes 42900,
                        // keeping the point 300 steps before the wrap copy at 43200.
                        if (time < 0) time = 300;
                        if (time > (43200 - 300)) time = 43200 - 300;
                        point.setTime(time);
                    }
                }
            });
            // Right-click on a strip offers to remove the active point, which is the row last
            // selected and not necessarily this strip's point. The event is consumed so the
            // chart's own add menu does not also open, and the menu is shown later through
            // runLater.
            parent.setOnContextMenuRequested((ContextMenuEvent t) -> {
                Platform.runLater(() -> {
                    MenuItem item1 = new MenuItem(bundle.getString("RemoveMenu"));
                    item1.setOnAction((ActionEvent t1) -> {
                        // Removing from the list triggers the point listener in setObject, which
                        // takes the matching items out of the chart.
                        if (activeCurve.getValue() != null &&
                                activePoint.getValue() != null)
                            activeCurve.getValue().getPoints().remove(activePoint.getValue());
                    });
                    ContextMenu contextMenu = new ContextMenu(item1);

                    contextMenu.show(parent, t.getScreenX(), t.getScreenY());
                });
                t.consume();
            });
            // Added last in each pass, so chartMarks index i holds the strip built in pass i,
            // matching topChartMarks and buttomChartMarks.
            chartMarks.add(parent);

            // The time cursor, a dashed white vertical line on a 20 pixel strip, is set up inside
            // the loop; each pass rebuilds the same single pane, and setAll leaves only the last
            // pass's shapes.
            backrect = new Rectangle();
            backrect.setX(0);
            backrect.setY(0);
            backrect.setWidth(20);
            backrect.setHeight(100);
            backrect.setFill(Color.rgb(255, 255, 255, 0.01));
            line = new Line();
            line.setStartX(10);
            line.setStartY(0);
            line.setEndX(10);
            line.setEndY(100);
            line.setStroke(Color.WHITE);
            line.getStrokeDashArray().addAll(new Double[]{15.0,5.0});
            chartCursor.getChildren().setAll(new Node[]{backrect, line});
            chartCursor.setMinWidth(20);
            chartCursor.setMaxWidth(20);
            chartCursor.setPrefWidth(20);
            chartCursor.setAlignment(Pos.TOP_CENTER);
            chartCursor.setCursor(Cursor.H_RESIZE);
            // Hover raises the backing rectangle's opacity from 0.01 to 0.1 to show the grab area.
            chartCursor.setOnMouseEntered(e -> ((Rectangle)chartCursor.getChildren().get(0)).setFill(Color.rgb(255, 255, 255, 0.1)));
            chartCursor.setOnMouseExited(e -> ((Rectangle)chartCursor.getChildren().get(0)).setFill(Color.rgb(255, 255, 255, 0.01)));
            // Pressing takes the current simulated time as the drag origin, using the same origin
            // fields as the marker drag.
            chartCursor.setOnMousePressed(e -> {
                orgScreenX = e.getScreenX();
                orgTime = device.getDevice().getSimuTime();
            });
            // The computed time goes to setSimuTime as it is, with no clamping here; the time
            // listener in setObject then moves the cursor and label.
            chartCursor.setOnMouseDragged(e -> {
                double x = xAxis.getDisplayPosition(orgTime) + e.getScreenX() - orgScreenX;
                int time = xAxis.getValueForDisplay(x).intValue();
                device.getDevice().setSimuTime(time);
            });
        }
        
        // setup chart (time in 2 second steps, 43200 steps = 24 hours)
        xAxis = new NumberAxis();
        // Fixed range of 0 to 43200 steps, with a tick every 5400 steps (3 hours) and 3 minor
        // ticks between.
        xAxis.setAutoRanging(false);
        xAxis.setLowerBound(0);
        xAxis.setUpperBound(43200);
        xAxis.setTickUnit(5400);
        xAxis.setMinorTickCount(3);
        xAxis.setLabel(rb.getString("TimeText"));
        // Tick labels show whole hours: 5400/30/60 = 3.
        xAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxis) {

            @Override
            public String toString(Number object) {
                return String.format("%d", object.intValue()/30/60); 
            }
        });
        
        // Levels run from 0 to 1024, the same scale the gradient below divides by.
        yAxis = new NumberAxis();
        yAxis.setAutoRanging(false);
        yAxis.setLowerBound(0);
        yAxis.setUpperBound(1024);
        yAxis.setTickUnit(0);
        
        // After the default layout places the lines, this override sizes the background rectangle
        // to the whole plot, fills it with a colour gradient built from the curve, keeps the time
        // cursor on top and positions all markers. It runs on each chart layout, so it follows
        // point edits, drags and resizing.
        chart = new LineChart<Number, Number>(xAxis, yAxis, FXCollections.observableArrayList()) {
            @Override
            protected  void layoutPlotChildren() {
                super.layoutPlotChildren();
                
                // set color rect
                XYChart.Series series = getData().get(0);
                // The red series sets how many stops and markers there are; the other three are
                // read at the same index, which relies on all four series having the same length
                // and order.
                ObservableList<XYChart.Data<Number, Number>> listOfData = series.getData();
                // determine hstart/hend
                double xpos1 = this.getXAxis().getDisplayPosition(0);
                double ypos1 = this.getYAxis().getDisplayPosition(0);
                double xpos2 = this.getXAxis().getDisplayPosition(43200);
                double ypos2 = this.getYAxis().getDisplayPosition(1024);
                chartRect.setX(xpos1);
                chartRect.setY(ypos2);
                chartRect.setWidth(xpos2-xpos1);
                chartRect.setHeight(ypos1-ypos2);
                
                // One stop per item, at offset time/43200. Red is halved, green and blue are
                // divided by three, and white adds two thirds of its level to all three channels,
                // each clamped to 0..1. Example: red 1024, green 0, blue 0, white 512 give r = 0.5
                // + 0.333 = 0.833 and g = b = 0.333.
                List<Stop> stops = FXCollections.observableArrayList();
                for (int i = 0; i < listOfData.size(); ++i) {
                    double x = listOfData.get(i).getXValue().doubleValue()/43200.0;
                    double r = listOfData.get(i).getYValue().doubleValue()/1024.0/2.0;
                    double g = getData().get(1).getData().get(i).getYValue().doubleValue()/1024.0/3.0;
                    double b = getData().get(2).getData().get(i).getYValue().doubleValue()/1024.0/3.0;
                    double w = getData().get(3).getData().get(i).getYValue().doubleValue()/1024.0/3.0*2.0;
                    stops.add(new Stop(x, Color.color(Math.min(1, Math.max(0, r+w)), Math.min(1, Math.max(0, g+w)), Math.min(1, Math.max(0, b+w)), 1)));
                }
                // Proportional, left to right across the rectangle, so stop offsets line up with
                // the time axis.
                LinearGradient linearGrad = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);
                // Added once, then pushed behind the lines on every layout.
                if (!this.getPlotChildren().contains(chartRect)) this.getPlotChildren().add(chartRect);
                // bring to back
                chartRect.toBack();
                // update fill
                chartRect.setFill(linearGrad);

                // Added once and raised each time, so the cursor stays above the lines and strips
                // added earlier.
                if (!this.getPlotChildren().contains(chartCursor)) this.getPlotChildren().add(chartCursor);
                // bring to front
                chartCursor.toFront();
                
                // set top marker
                int i = 0;
                // Only the first size - 1 markers are shown, because the last item is the wrap
                // copy at 43200, which has none. Fill is set by comparing the active point's time
                // with the item's X.
                for (Polygon e: topChartMarks) {
                    if (i < listOfData.size() - 1) {
                        // Triangles live in the chart's children, whose origin is the chart, so
                        // the y axis's x and width are added to the plot position; the strips are
                        // plot children and use the display position alone.
                        e.setLayoutX(
                                this.getYAxis().getLayoutX() + this.getYAxis().getWidth() +
                                this.getXAxis().getDisplayPosition(listOfData.get(i).getXValue()));
                        e.setVisible(true);
                        if (activePoint.getValue() != null && activePoint.getValue().getTime() == listOfData.get(i).getXValue().intValue())
                            e.setFill(Color.BLACK);
                        else
                            e.setFill(null);
                    } else {
                        e.setVisible(false);
                    }
                    // The x axis's top minus the plot height is the plot's top edge, where the
                    // downward triangle sits.
                    e.setLayoutY(this.getXAxis().getLayoutY()- ypos1 + ypos2);
                    if (!this.getChartChildren().contains(e)) this.getChartChildren().add(e);
                    i++;
                }
                // set buttom marker
                i = 0;
                for (Polygon e: buttomChartMarks) {
                    if (i < listOfData.size() - 1) {
                        e.setLayoutX(
                                this.getYAxis().getLayoutX() + this.getYAxis().getWidth() +
                                this.getXAxis().getDisplayPosition(listOfData.get(i).getXValue()));
                        e.setVisible(true);
                        if (activePoint.getValue() != null && activePoint.getValue().getTime() == listOfData.get(i).getXValue().intValue())
                            e.setFill(Color.BLACK);
                        else
                            e.setFill(null);
                    } else {
                        e.setVisible(false);
                    }
                    // The upward triangle sits at the x axis's top, just below the plot.
                    e.setLayoutY(this.getXAxis().getLayoutY());
                    if (!this.getChartChildren().contains(e)) this.getChartChildren().add(e);
                    i++;
                }
                // set middle markers
                i = 0;
                // Strips span the full plot height; their line is shown only for the item whose
                // time equals the active point's.
                for (StackPane parent: chartMarks) {
                    if (i < listOfData.size() - 1) {
                        parent.setLayoutX(this.getXAxis().getDisplayPosition(listOfData.get(i).getXValue()));
                        ((Rectangle)parent.getChildren().get(0)).setHeight(ypos1 - ypos2);
                        ((Rectangle)parent.getChildren().get(1)).setHeight(ypos1 - ypos2);
                        ((Line)parent.getChildren().get(2)).setEndY(ypos1);
                        parent.setPrefHeight(ypos1 - ypos2);
                        parent.setMaxHeight(ypos1 - ypos2);
                        parent.setVisible(true);
                        if (activePoint.getValue() != null && activePoint.getValue().getTime() == listOfData.get(i).getXValue().intValue()) {
                            parent.getChildren().get(2).setVisible(true);
                        } else
                            parent.getChildren().get(2).setVisible(false);
                    } else {
                        parent.setVisible(false);
                    }
                    // Raised on each layout so they stay above the lines and receive the mouse
                    // events.
                    if (!this.getPlotChildren().contains(parent)) this.getPlotChildren().add(parent);
                    parent.toFront();
                    i++;
                }
                // set cursor
                ((Rectangle)chartCursor.getChildren().get(0)).setHeight(ypos1 - ypos2);
                ((Line)chartCursor.getChildren().get(1)).setEndY(ypos1);
            }
        };
        // This order makes index 0 red, 1 green, 2 blue and 3 white for all code that reads the
        // series by index.
        chart.setLegendVisible(false);
        chart.getData().setAll(new XYChart.Series[] {
            reddata,
            greendata,
            bluedata,
            whitedata
        });
        // Right-click on the chart turns the click's x, less the axis's layout x, into a time
        // stored in markX, which the Add item reads when chosen.
        chart.setOnContextMenuRequested((ContextMenuEvent t) -> {
            markX = xAxis.getValueForDisplay(t.getX() - xAxis.getLayoutX()).intValue();
            MenuItem item1 = new MenuItem(bundle.getString("AddMenu"));
            item1.setOnAction((ActionEvent t1) -> {
                if (activeCurve.getValue() != null) {
                    int idx = 0;
                    LEDPoint refPoint = null;
                    // Finds the first point later than markX. The new point goes in front of it
                    // and takes its colours; if there is none, it goes at the end with the last
                    // point's colours. A full curve (15 points, see LEDCurve.addPoint) takes none.
                    for (LEDPoint point: activeCurve.getValue().getPoints()) {
                        refPoint = point;
                        if (point.getTime() > markX) break;
                        idx++;
                    }
                    if (refPoint != null && activeCurve.getValue().getPointCnt() < 15) {
                        // Example: with points at 0, 3000 and 6000 and markX 4000, the loop stops
                        // at 6000 with idx 2 and the new point is inserted there with 6000's
                        // colours; markX 7000 ends the loop with idx 3 and appends it with 6000's
                        // colours.
                        final LEDPoint newPoint = new LEDPoint(markX, refPoint.getRed(), refPoint.getGreen(), refPoint.getBlue(), refPoint.getWhite());
                        activeCurve.getValue().getPoints().add(idx, newPoint);
                        // Selection is deferred through runLater, after the point listener has
                        // added the new chart items.
                        Platform.runLater(() -> curvetable.getSelectionModel().select(newPoint));
                    }
                }
                t1.consume();
            });
            ContextMenu contextMenu = new ContextMenu(item1);

            contextMenu.show(chart, t.getScreenX(), t.getScreenY());
        });
        // A large maximum together with the grow priority lets the chart fill the box.
        chart.setMaxSize(4000, 4000);
        chartparent.getChildren().add(chart);
        HBox.setHgrow(chart, Priority.ALWAYS);

        // setup light spinner
        setupSpinner(lightningprobabilityspinner, 1, 100, 0, "%");
        // Durations keep 2 decimal places, so 1 to 6000 shows as 0.01 s to 60.00 s; the percent
        // spinners take whole numbers 1 to 100.
        setupSpinner(lightningdurationspinner, 1, 6000, 2, "s");
        setupSpinner(lightningintensityspinner, 1, 100, 0, "%");
        setupSpinner(clouddurationspinner, 1, 6000, 2, "s");
        setupSpinner(cloudintensityspinner, 1, 100, 0, "%");
        setupSpinner(firedurationspinner, 1, 6000, 2, "s");
        setupSpinner(fireintensityspinner, 1, 100, 0, "%");
    }

    /**
     * Binds the view to a device and must run after initialize. It fills the combo, hooks rename
     * and point-list listeners on each of the device's curves, wires the simulation, light,
     * effect, file, transfer, config and start value controls, and last starts a worker that reads
     * the device contents once while the buttons are disabled.
     */
    public void setObject(SCLEDOperator device) {
        // store device
        this.device = device;
        // add presets to combo box
        curvecombo.setItems(device.getCurves());
        // Selecting the first curve passes through the combo listener to activeCurve, which fills
        // the table and the chart.
        curvecombo.getSelectionModel().select(0);
        // on name change => update curve combo box
        for (LEDCurve curve: device.getCurves())
            curve.nameProperty().addListener((o, ov, nv) -> {
                // Removing and reinserting the curve at the same index makes the combo list redraw
                // the new name. This is skipped during the device load, when names change in bulk,
                // and once this tab is closed (the curves outlive it); the active curve's
                // selection is put back afterwards.
                if (!loading && curvecombo.getScene() != null) {
                    // Both indexes are read before the removal, which would shift the list.
                    int activeCurveIdx = device.getCurves().indexOf(activeCurve.getValue());
                    int curveIdx = device.getCurves().indexOf(curve);
                    device.getCurves().remove(curve);
                    device.getCurves().add(curveIdx, curve);
                    curvecombo.getSelectionModel().select(activeCurveIdx);
                }
            });
        // curve points changed => update chart
        for (LEDCurve curve: device.getCurves()) {
            // Keeps the chart series in step with additions and removals in the shown curve's
            // point list.
            curve.getPoints().addListener((ListChangeListener<Object>) c -> {
                while (c.next()) {
                    // Only changes to the shown curve touch the chart; edits to other curves are
                    // picked up when they become active, and a closed tab's chart is left alone.
                    // This throws if no curve is active yet.
                    if (curvecombo.getScene() != null && c.getList() == activeCurve.getValue().getPoints()) {
                        // Removed points are found in each series by an X equal to the point's
                        // time, and their bindings are dropped before removal. Removing the point
                        // at time 0 also drops the wrap copy at 43200.
                        for (LEDPoint remPoint: (List<LEDPoint>)c.getRemoved()) {
                            chart.getData().forEach((series) -> {
                                series.getData().forEach(data -> {
                                    if (data.getXValue().intValue() == remPoint.getTime()) {
                                        if (data.XValueProperty().isBound()) data.XValueProperty().unbind();
                                        if (data.YValueProperty().isBound()) data.YValueProperty().unbind();
                                    }
                                });
                                series.getData().removeAll(series.getData().filtered(d -> d.getXValue().intValue() == remPoint.getTime()));
                                if (remPoint.getTime() == 0) {
                                    series.getData().forEach(data -> {
                                        if (data.getXValue().intValue() == 43200) {
                                            if (data.XValueProperty().isBound()) data.XValueProperty().unbind();
                                            if (data.YValueProperty().isBound()) data.YValueProperty().unbind();
                                        }
                                    });
                                    series.getData().removeAll(series.getData().filtered(d -> d.getXValue().intValue() == 43200));
                                }
                            });
                        }
                        // The insert index is the number of red items with X not above the new
                        // time, and the same index is used in all four series. Example: X values
                        // 0, 1000, 2000, 43200 and a new time 1500 give index 2.
                        for (LEDPoint addPoint: (List<LEDPoint>)c.getAddedSubList()) {
                            int idx = 0;
                            for (XYChart.Data<Number, Number> data: chart.getData().get(0).getData()) {
                                if (data.getXValue().intValue() > addPoint.getTime())
                                    break;
                                idx++;
                            }
                            XYChart.Data newData = new XYChart.Data();
                            newData.XValueProperty().bind(addPoint.timeProperty());
                            newData.YValueProperty().bind(addPoint.redProperty());
                            ((XYChart.Series)chart.getData().get(0)).getData().add(idx, newData);
                            newData = new XYChart.Data();
                            newData.XValueProperty().bind(addPoint.timeProperty());
                            newData.YValueProperty().bind(addPoint.greenProperty());
                            ((XYChart.Series)chart.getData().get(1)).getData().add(idx, newData);
                            newData = new XYChart.Data();
                            newData.XValueProperty().bind(addPoint.timeProperty());
                            newData.YValueProperty().bind(addPoint.blueProperty());
                            ((XYChart.Series)chart.getData().get(2)).getData().add(idx, newData);
                            newData = new XYChart.Data();
                            newData.XValueProperty().bind(addPoint.timeProperty());
                            newData.YValueProperty().bind(addPoint.whiteProperty());
                            ((XYChart.Series)chart.getData().get(3)).getData().add(idx, newData);

                            // A new point at time 0 also gets a wrap copy appended at the end of
                            // each series.
                            if (addPoint.getTime() == 0) {
                                newData = new XYChart.Data();
                                newData.setXValue(43200);
                                newData.YValueProperty().bind(addPoint.redProperty());
                                ((XYChart.Series)chart.getData().get(0)).getData().add(newData);
                                newData = new XYChart.Data();
                                newData.setXValue(43200);
                                newData.YValueProperty().bind(addPoint.greenProperty());
                                ((XYChart.Series)chart.getData().get(1)).getData().add(newData);
                                newData = new XYChart.Data();
                                newData.setXValue(43200);
                                newData.YValueProperty().bind(addPoint.blueProperty());
                                ((XYChart.Series)chart.getData().get(2)).getData().add(newData);
                                newData = new XYChart.Data();
                                newData.setXValue(43200);
                                newData.YValueProperty().bind(addPoint.whiteProperty());
                                ((XYChart.Series)chart.getData().get(3)).getData().add(newData);
                            }
                        }
                    }
                }
            });
        }

        // bind speed spinner
        speedspinner.getValueFactory().valueProperty().bindBidirectional(device.getDevice().simuSpeedProperty());

        // bind time stuff
        device.getDevice().simuTimeProperty().addListener((o, ov, nv) -> {
            // Updates are posted through runLater before touching the label and cursor; the label
            // uses the same hh:mm:ss format as the time column, and the cursor's layoutX is the
            // axis display position of the time.
            if (nv != null) {
                Platform.runLater(() -> {
                    timelabel.setText(String.format("%02d:%02d:%02d",
                            nv.intValue()/30/60,
                            (nv.intValue() % 1800)/30,
                            (nv.intValue() % 30)*2
                    ));
                    chartCursor.setLayoutX(xAxis.getDisplayPosition(nv));
                });
            }
        });
        // Starts the simulation at time 0 each time the device is shown.
        device.getDevice().simuTimeProperty().set(0);
        
        // play button
        playbutton.selectedProperty().addListener((o, ov, nv) -> {
            // Play selected means simulated time runs. Turning play off sets the node state to the
            // active curve's index plus one, e.g. the third curve gives state 3.
            device.getDevice().simuTimeStoppedProperty().set(!nv);
            if (!nv) {
                // set running curve (only add 1 because 0 is for light button)
                device.getNode().setState(device.getCurves().indexOf(activeCurve.getValue())+1);
            }
        });
        // The initial play state comes from the device.
        playbutton.setSelected(!device.getDevice().getSimuTimeStopped());

        // stop button
        stopbutton.setSelected(device.getDevice().getSimuTimeStopped());
        // The stop toggle mirrors simuTimeStopped both ways, and the listener on that property
        // sets play to its opposite, keeping the two toggles apart.
        stopbutton.selectedProperty().bindBidirectional(device.getDevice().simuTimeStoppedProperty());
        device.getDevice().simuTimeStoppedProperty().addListener((o, ov, nv) ->  playbutton.setSelected(!nv));
        
        // light button
        lightbutton.setSelected(true);
        // On sets the node state to the active curve's index plus one, off sets 0, and the state
        // is sent either way. The toggle also decides whether slider moves reach the device.
        lightbutton.selectedProperty().addListener((o, ov, nv) -> {
            if (nv) {
                device.getNode().setState(device.getCurves().indexOf(activeCurve.getValue())+1);
            } else {
                device.getNode().setState(0);
            }
            device.getNode().sendNodeState();
        });
        
        // redslider
        redslider.valueProperty().addListener((o, ov, nv) -> setLEDChannels());
        // greenslider
        greenslider.valueProperty().addListener((o, ov, nv) -> setLEDChannels());
        // blueslider
        blueslider.valueProperty().addListener((o, ov, nv) -> setLEDChannels());
        // whiteslider
        whiteslider.valueProperty().addListener((o, ov, nv) -> setLEDChannels());

        // effect buttons
        effectbutton1.setOnAction(e -> { device.getNode().setState(8); device.getNode().sendNodeState(); });
        // Effect buttons 1 to 5 set node states 8 to 12 in turn and send them at once.
        effectbutton2.setOnAction(e -> { device.getNode().setState(9); device.getNode().sendNodeState(); });
        effectbutton3.setOnAction(e -> { device.getNode().setState(10); device.getNode().sendNodeState(); });
        effectbutton4.setOnAction(e -> { device.getNode().setState(11); device.getNode().sendNodeState(); });
        effectbutton5.setOnAction(e -> { device.getNode().setState(12); device.getNode().sendNodeState(); });

        // load button
        loadbutton.setOnAction(e -> {
            // Load runs on the JavaFX thread, with the buttons disabled around loadCurve. On
            // success the table selection is cleared, which through the selection listener unbinds
            // the sliders from the previously selected point.
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showOpenDialog(loadbutton.getScene().getWindow());
            if (file != null) {
                disableAllButtons();
                if (device.loadCurve(activeCurve.getValue(), file)) {
                    curvetable.getSelectionModel().clearSelection();
                }
                // The device's curve list is set as combo items again, whatever loadCurve
                // returned.
                curvecombo.setItems(device.getCurves());
                enableAllButtons();
            }
        });

        // save button
        savebutton.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(bundle.getString("FileFilterXML"), "*.xml");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(savebutton.getScene().getWindow());
            if (file != null) {
                // Adds the extension when the chosen name lacks it: "day" becomes "day.xml".
                if (!file.getPath().endsWith(".xml"))
                    file = new File(file.getPath()+".xml");
                disableAllButtons();
                device.saveCurve(activeCurve.getValue(), file);
                enableAllButtons();
            }
        });

        // upload button
        uploadbutton.setOnAction(e -> {
            disableAllButtons();
            // The curve is read from the device on a worker thread; UI updates and enabling the
            // buttons go back through Platform.runLater. If recvCurve throws, the buttons come
            // back and the error is shown.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    device.recvCurve(activeCurve.getValue(),0,100);
                    Platform.runLater(() -> {
                        curvecombo.setItems(device.getCurves());
                        enableAllButtons();
                    });
                    return 0;
                }
                @Override
                protected void failed() {
                    enableAllButtons();
                    showError(getException());
                }
            };
            new Thread(task).start();
        });

        // download button
        downloadbutton.setOnAction(e -> {
            // Mirrors upload, but writes the active curve to the device with sendCurve and
            // afterwards only brings the buttons back.
            disableAllButtons();
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    device.sendCurve(activeCurve.getValue(),0,100);
                    Platform.runLater(() -> enableAllButtons());
                    return 0;
                }
                @Override
                protected void failed() {
                    enableAllButtons();
                    showError(getException());
                }
            };
            new Thread(task).start();
        });

        // Config Tab
        // init name
        nametext.setText(device.getName());
        // init address spinner
        ObservableList<Integer> freeAddresses = device.getDevice().getFreeAddresses();
        // The node's own index is added to the free addresses so the spinner can hold the current
        // address; the spinner gets a sorted view of the list.
        freeAddresses.add(0, device.getNode().getNodeIdx());
        SpinnerValueFactory<Integer> adrFactory = new SpinnerValueFactory.ListSpinnerValueFactory<>(freeAddresses.sorted());
        // Indexes show one-based, so index 4 shows as 5, and the node's own index gets the
        // bundle's own-text suffix. Parsing keeps only the leading digits and subtracts 1, so "5
        // (own)" gives 4; text without a leading digit gives 0.
        adrFactory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                if (value == device.getNode().getNodeIdx())
                    return String.valueOf(value+1)+" ("+bundle.getString("OwnText")+")";
                else
                    return String.valueOf(value+1);
            }

            @Override
            public Integer fromString(String string) {
                String valuewithoutunits = new String();
                for (int i = 0; i < string.length() && string.charAt(i) >= '0' && string.charAt(i) <= '9'; ++i)
                    valuewithoutunits += string.charAt(i);
                if (valuewithoutunits.isEmpty()) {
                    return 0;
                } else
                    return Integer.valueOf(valuewithoutunits) - 1;
            }
        });
        // Typed text reaches the factory value through the same converter, and the bidirectional
        // binding keeps the two in step.
        TextFormatter<Integer> formatter = new TextFormatter<Integer>(adrFactory.getConverter(), adrFactory.getValue());
        adrspinner.setValueFactory(adrFactory);
        adrspinner.setEditable(true);
        adrspinner.getEditor().setTextFormatter(formatter);
        adrFactory.valueProperty().bindBidirectional(formatter.valueProperty());
        // Starts on the node's current index.
        adrFactory.valueProperty().setValue(device.getNode().getNodeIdx());
        // apply button
        applybutton.setOnAction(e -> {
            // The name goes to both device and node; the node index is changed only when the
            // chosen one differs.
            int newNodeIdx = adrspinner.getValueFactory().getValue();

            device.setName(nametext.getText());
            device.getNode().setName(nametext.getText());
            if (device.getNode().getNodeIdx() != newNodeIdx)
                device.getNode().setNodeIdx(newNodeIdx);
        });
        
        // StartValue Tab
        // disable Start value apply button when the tab selection changes
        startvaluetab.setOnSelectionChanged(e -> {
            // Any change of this tab's selection disables apply again, so apply is enabled only by
            // the show button after the last tab change.
            startvalueapplybutton.setDisable(true);
        });
        // Start value show button
        startvalueshowbutton.setOnAction(e -> {
            // Clearing the selection first unbinds the sliders from the selected point through the
            // selection listener; binding then copies the start value's levels into the sliders,
            // and slider moves edit the start value and, with the light toggle on, go to the
            // device.
            curvetable.getSelectionModel().clearSelection();
            redslider.valueProperty().bindBidirectional(device.getStartValue().redProperty());
            greenslider.valueProperty().bindBidirectional(device.getStartValue().greenProperty());
            blueslider.valueProperty().bindBidirectional(device.getStartValue().blueProperty());
            whiteslider.valueProperty().bindBidirectional(device.getStartValue().whiteProperty());
            startvalueapplybutton.setDisable(false);
        });
        // Start value apply button
        startvalueapplybutton.setOnAction(e -> {
            // Sending runs on its own thread and leaves the buttons enabled; its outcome is not
            // reported to the view.
            Thread send = new Thread() {
                @Override
                public void run() {
                    device.sendStartValue(0, 100);
                }
            };
            send.start();
        });
        
        // Start FX Tab
        // Lightning apply button
        lightningapplybutton.setOnAction(e -> {
            // All three effect apply buttons send the whole effect set with the same call; the
            // spinners are bound to the device's effect values only after loading succeeds.
            Thread send = new Thread() {
                @Override
                public void run() {
                    device.sendEffects(0, 100);
                }
            };
            send.start();
        });
        // Cloud apply button
        cloudapplybutton.setOnAction(e -> {
            Thread send = new Thread() {
                @Override
                public void run() {
                    device.sendEffects(0, 100);
                }
            };
            send.start();
        });
        // Fire apply button
        fireapplybutton.setOnAction(e -> {
            Thread send = new Thread() {
                @Override
                public void run() {
                    device.sendEffects(0, 100);
                }
            };
            send.start();
        });
        // The default labels follow the start value's levels as text.
        reddefaultlabel.textProperty().bind(device.getStartValue().redProperty().asString());
        greendefaultlabel.textProperty().bind(device.getStartValue().greenProperty().asString());
        bluedefaultlabel.textProperty().bind(device.getStartValue().blueProperty().asString());
        whitedefaultlabel.textProperty().bind(device.getStartValue().whiteProperty().asString());
        
        // load device content
        disableAllButtons();
        // Runs on a worker thread and reads firmware version, start value, effects and the first
        // three curves, but only when the device has not been loaded before. The number pairs
        // passed are consecutive spans from 0 to 100. succeeded and failed run on the JavaFX
        // thread.
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // Set on the worker; while it is true the rename listener skips reinserting curves
                // whose names arrive from the device.
                loading = true;
                if (!device.getContentLoaded()) {
                    device.recvFwVersion(0, 7);
                    device.recvStartValue(7, 14);
                    device.recvEffects(14, 25);
                    device.recvCurve(device.getCurves().get(0), 25, 50);
                    device.recvCurve(device.getCurves().get(1), 50, 75);
                    device.recvCurve(device.getCurves().get(2), 75, 100);
                }
                return 0;
            }
            @Override
            protected void succeeded() {
                super.succeeded();
                // Marks the device as loaded so a later setObject skips the reads.
                device.setContentLoaded(true);
                fwversionlabel.setText(device.getFWVersion());
                effectValues = List.of(device.lightningDuration.asObject(), device.lightningIntensity.asObject(), device.lightningProbability.asObject(),
                        device.cloudDuration.asObject(), device.cloudIntensity.asObject(), device.fireDuration.asObject(), device.fireIntensity.asObject());
                // bindBidirectional copies each device value into its spinner, then keeps both in
                // step.
                lightningdurationspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(0));
                lightningintensityspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(1));
                lightningprobabilityspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(2));
                clouddurationspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(3));
                cloudintensityspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(4));
                firedurationspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(5));
                fireintensityspinner.getValueFactory().valueProperty().bindBidirectional(effectValues.get(6));
                loading = false;
                // Clearing and setting the items again makes the combo redraw names that changed
                // during the load; selecting index 0 then rebuilds the table and chart through
                // activeCurve.
                curvecombo.setItems(null);
                curvecombo.setItems(device.getCurves());
                curvecombo.getSelectionModel().select(0);

                // Tells the tree the device's children are loaded.
                device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                
                // allow access again
                enableAllButtons();
            }
            @Override
            protected void failed() {
                // Curve renames are followed again and the buttons come back.
                loading = false;
                enableAllButtons();
                showError(getException());
            }
        };
        new Thread(task).start();
    }

    /**
     * Shows the exception of a device task that failed.
     */
    private void showError(Throwable e) {
        // The content is the exception's string form; showAndWait blocks until the dialog is
        // closed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(bundle.getString("ErrorDialogHeader"));
        alert.setContentText(String.valueOf(e));
        alert.showAndWait();
    }
    
    /**
     * Spinner values are integers holding digits decimal places: with digits 2, the value 150
     * shows as "1.50 s". Parsing drops the unit text, accepts a comma as decimal point, scales
     * back, rounds and clamps to minVal..maxVal. Empty text gives 0, which is not clamped; other
     * text that is no number keeps the current value.
     */
    private void setupSpinner(Spinner spinner, int minVal, int maxVal, int digits, String addText) {
        // The factory clamps arrow steps to minVal..maxVal in raw units, before scaling.
        SpinnerValueFactory<Integer> factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(minVal,maxVal);
        factory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                if (value == null) {
                    return  "";
                }
                double factor = Math.pow(10, digits);
                // Builds the format from digits: 0 gives "%.0f %s", so 42 with "%" shows "42 %".
                String format = String.format("%%.%df %%s", digits);
                return String.format(format, (double) value / factor, addText);
            }

            @Override
            public Integer fromString(String string) {
                // addText is passed to replaceAll as a regular expression, and commas become
                // points: "1,5 s" gives "1.5", which times 100 rounds to 150.
                String valuewithoutunits = string.replaceAll(addText, "").replaceAll(",", ".").trim();
                if (valuewithoutunits.isEmpty()) {
                    return 0;
                } else {
                    double factor = Math.pow(10, digits);
                    int value;
                    try {
                        value = Math.round(Float.valueOf(valuewithoutunits) * (float) factor);
                    } catch (NumberFormatException e) {
                        // Text that is no number keeps the current value.
                        return factory.getValue();
                    }
                    // Clamping applies after scaling, so with digits 2 and maxVal 6000, "75" gives
                    // 7500 and then 6000.
                    if (value > maxVal) {
                        value = maxVal;
                    }
                    if (value < minVal) {
                        value = minVal;
                    }
                    return value;
                }
            }
        });
        // The formatter starts from the factory's value and parses typed text with the same
        // converter.
        TextFormatter<Integer> formatter = new TextFormatter<Integer>(factory.getConverter(), factory.getValue());
        spinner.setValueFactory(factory);
        spinner.setEditable(true);
        spinner.getEditor().setTextFormatter(formatter);
        // On focus loss the editor text is parsed and stored, so typed values are taken without
        // Enter; gaining focus does nothing.
        spinner.focusedProperty().addListener((s, ov, nv) -> {
            if (nv) {
                return;
            }
            String text = spinner.getEditor().getText();
            factory.setValue(factory.getConverter().fromString(text));
            // Shows the value taken, also when the text was no number and the value stayed.
            spinner.cancelEdit();
        });
    }

    /**
     * Sends the four slider levels, cut to int, only while the light toggle is on. Each slider
     * listener calls it, so a drag sends once for every value change, and the same four numbers
     * are printed to standard output.
     */
    private void setLEDChannels() {
        if (lightbutton.isSelected()) {
            System.out.printf("%d,%d,%d,%d\n",
                    (int)redslider.getValue(),(int)greenslider.getValue(),(int)blueslider.getValue(),(int)whiteslider.getValue());
            device.setLEDChannels((int)redslider.getValue(),(int)greenslider.getValue(),(int)blueslider.getValue(),(int)whiteslider.getValue());
        }
    }

    /**
     * Disables the controls that start simulation, file and device transfers, and effects; the
     * name, address, config apply, light, start value and effect apply controls are left as they
     * are.
     */
    private void disableAllButtons() {
        curvecombo.setDisable(true);
        speedspinner.setDisable(true);
        playbutton.setDisable(true);
        stopbutton.setDisable(true);
        loadbutton.setDisable(true);
        savebutton.setDisable(true);
        downloadbutton.setDisable(true);
        uploadbutton.setDisable(true);
        effectbutton1.setDisable(true);
        effectbutton2.setDisable(true);
        effectbutton3.setDisable(true);
        effectbutton4.setDisable(true);
        effectbutton5.setDisable(true);
    }
    
    /**
     * Re-enables exactly the controls disableAllButtons turns off; the two lists need to stay
     * matched.
     */
    private void enableAllButtons() {
        curvecombo.setDisable(false);
        speedspinner.setDisable(false);
        playbutton.setDisable(false);
        stopbutton.setDisable(false);
        loadbutton.setDisable(false);
        savebutton.setDisable(false);
        downloadbutton.setDisable(false);
        uploadbutton.setDisable(false);
        effectbutton1.setDisable(false);
        effectbutton2.setDisable(false);
        effectbutton3.setDisable(false);
        effectbutton4.setDisable(false);
        effectbutton5.setDisable(false);
    }

    /**
     * Both axes are created in initialize and read by the layout override and the drag and context
     * menu handlers.
     */
    private NumberAxis xAxis;
    private NumberAxis yAxis;
    /**
     * Background rectangle, sized and filled with the curve's gradient on each chart layout.
     */
    private Rectangle chartRect = new Rectangle();
    /**
     * Single time cursor pane, moved by the simulated time listener and dragged to set the time.
     */
    private StackPane chartCursor = new StackPane();
    /**
     * 16 entries each; entry i belongs to the curve's point i.
     */
    private ObservableList<Polygon> topChartMarks = FXCollections.observableArrayList();
    private ObservableList<Polygon> buttomChartMarks = FXCollections.observableArrayList();
    private ObservableList<StackPane> chartMarks = FXCollections.observableArrayList();
    /**
     * Drag origin shared by the marker and cursor handlers: set on mouse press, read on each drag
     * event.
     */
    double orgScreenX;
    int orgTime;
    /**
     * Time at the last chart right-click, read by the Add menu item.
     */
    int markX;
    /**
     * True while the load worker reads the device; read on the JavaFX thread by the rename
     * listener.
     */
    boolean loading = false;
    // A bidirectional binding holds its properties only weakly, so the asObject() wrappers of the
    // effect values are kept here; otherwise a garbage collection unbinds the effect spinners.
    private List<ObjectProperty<Integer>> effectValues;
}
