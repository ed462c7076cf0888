/*
 * Runs the bus overview table, where each row is a UConModulObject with an editable name, a status
 * column that gives booster modules two clickable channel buttons, and a column of two progress
 * bars showing the channel currents as fractions of a maximum. Status and load cells decode
 * colon-separated cell strings; a third status field of "1" gives the row the flash-highlight
 * style class, while a looping timeline switches a flash-highlight pseudo-class on the whole table
 * on and off. initialize wires the columns and starts that timeline, setObject supplies the free
 * addresses and the rows, and the apply button passes the chosen address and name to the bus
 * object. close stops the timeline.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.openjfx.devices.UCon.UConBooster;
import org.openjfx.devices.UCon.UConBusObject;
import org.openjfx.devices.UCon.UConModulObject;

public class UConBusController implements Initializable {

    @FXML
    private TableView uconbustable;
    @FXML
    private TableColumn iconcolumn;
    @FXML
    private TableColumn namecolumn;
    @FXML
    private TableColumn addrcolumn;
    @FXML
    private TableColumn statuscolumn;
    @FXML
    private TableColumn powerscale;
    
    @FXML
    private TextField modulename;
    @FXML
    private ChoiceBox addrchoice;
    @FXML
    private Button applybutton;
    
    /**
     * The bus object whose module list fills the table and which receives address and name
     * changes.
     */
    UConBusObject device;
    /**
     * Started in initialize and stopped in close.
     */
    Timeline flasher;
    PseudoClass flashHighlight;
    ResourceBundle bundle;
    
    
    /**
     * Used by applyStatus: selected for a channel with status 1, shortcut for status 2.
     */
    private static final PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");
    private static final PseudoClass SHORTCUT_CLASS = PseudoClass.getPseudoClass("shortcut");
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb;
        
        //TableView init
        uconbustable.setEditable(true);
        
        //Namecell init
        namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
        
        ((TableColumn<UConModulObject, String>) (namecolumn)).setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<UConModulObject, String>>() {
            // Writes the edited text to the module at the edited row, so the new name reaches the
            // model and not only the cell.
            @Override
            public void handle(TableColumn.CellEditEvent<UConModulObject, String> t) {
                ((UConModulObject) t.getTableView().getItems().get(t.getTablePosition().getRow())).setName(t.getNewValue());
            }
        });

        //setup Status Column
        statuscolumn.setCellFactory(tc -> {
            // Each cell owns its two buttons and two status properties; cells are reused across
            // rows, so the properties are rebound to whichever device the cell shows next.
            return new TableCell<UConModulObject, String>() {
                
                private final Button aon = new Button();
                private final Button bon = new Button();
                private final VBox vBox = new VBox();
                private final IntegerProperty statusa = new SimpleIntegerProperty();
                private final IntegerProperty statusb = new SimpleIntegerProperty();
                {
                    // Added once per cell; updates only rebind the properties they follow.
                    statusa.addListener((o,ov,nv) -> applyStatus(aon, nv.intValue()));
                    statusb.addListener((o,ov,nv) -> applyStatus(bon, nv.intValue()));
                }
                
                @Override
                protected void updateItem(String item, boolean empty) {
                    try {
                        super.updateItem(item, empty);
                        // Unbinds first, so a reused cell stops following the previous row's
                        // device before it binds the new one.
                        statusa.unbind();
                        statusb.unbind();
                        
                        TableRow<UConModulObject> currentRow = getTableRow();
                        UConModulObject device = currentRow.getItem();
                        // An empty cell, or a row without a module, clears the graphic and the
                        // row's flash style.
                        if (empty || item == null || item.isEmpty() || device == null) {
                            setText(null);
                            setGraphic(null);
                            currentRow.getStyleClass().remove("flash-highlight");
                        } else {
                            // The dispatch goes by simple class name, so only these three exact
                            // classes get the channel buttons. All are cast to UConBooster.
                            switch (device.getClass().getSimpleName()) {
                                case "UConBooster":
                                case "LoDiBooster":
                                case "LoDi10ABooster":
                                    // Binding makes the listeners from the initializer redraw the
                                    // buttons whenever the device status changes.
                                    statusa.bind(((UConBooster)device).statusAProperty());
                                    statusb.bind(((UConBooster)device).statusBProperty());
                                    
                                    aon.getStyleClass().setAll("booster-button2");
                                    bon.getStyleClass().setAll("booster-button2");
                                    aon.setMaxWidth(1000);
                                    bon.setMaxWidth(1000);
                                    aon.setAlignment(Pos.CENTER);
                                    bon.setAlignment(Pos.CENTER);
                                    
                                    vBox.getChildren().setAll(aon, bon);
                                    vBox.setSpacing(3.0);
                                    setGraphic(vBox);
                                    
                                    // A binding only fires the change listeners when the value
                                    // differs, so the buttons are drawn explicitly here for the
                                    // current status.
                                    applyStatus(aon, statusa.get());
                                    applyStatus(bon, statusb.get());
                                    // Handlers are replaced on each update, so a click toggles the
                                    // device the cell currently shows.
                                    aon.setOnAction(e -> {
                                        ((UConBooster)device).toggleChannelA();
                                    });
                                    bon.setOnAction(e -> {
                                        ((UConBooster)device).toggleChannelB();
                                    });
                                    break;
                                // Other module types show no graphic but still go through the
                                // flash check below.
                                default: 
                                    setText(null);
                                    setGraphic(null);
                            }
                            
                            // The third colon-separated field flags flashing: "x:y:1" adds the
                            // row's flash-highlight class, any other value removes it, and the
                            // contains check keeps it from being added twice. A string with fewer
                            // than three fields throws, and the catch below prints it.
                            String[] v = item.split(":");
                            if (v[2].compareTo("1") == 0) 
                            {
                                if (!currentRow.getStyleClass().contains("flash-highlight"))
                                    currentRow.getStyleClass().add("flash-highlight");
                            } else {
                                currentRow.getStyleClass().remove("flash-highlight");
                            }
                            
                        }
                    } catch (Throwable t) {
                        // Any error during the update is printed and swallowed, leaving the cell
                        // as far as the update got.
                        t.printStackTrace();
                    }
                }
            };
        });

        powerscale.setCellFactory(tc -> {
            return new TableCell<UConModulObject, String>() {
                private final ProgressBar pbA = new ProgressBar();
                private final ProgressBar pbB = new ProgressBar();
                private final VBox vBox = new VBox();

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null && !item.isEmpty()) {
                        vBox.setSpacing(4);
                        // Fixes both bars at 165 by 18, so the column width does not stretch them.
                        pbA.setMinSize(165, 18);
                        pbB.setMinSize(165, 18);
                        pbA.setPrefSize(165, 18);
                        pbB.setPrefSize(165, 18);
                        pbA.setMaxSize(165, 18);
                        pbB.setMaxSize(165, 18);
                        
                        // item format: "currentA:currentB:maximum"
                        String[] v = item.split(":");
                        // Progress is each current divided by the maximum, so "2.5:1:5" gives 0.5
                        // and 0.2; with fewer than three fields the cell keeps whatever graphic it
                        // had.
                        if (v.length >= 3) {
                            pbA.setProgress(Float.valueOf(v[0]) / Float.valueOf(v[2]));
                            pbB.setProgress(Float.valueOf(v[1]) / Float.valueOf(v[2]));
                            vBox.getChildren().setAll(pbA, pbB);
                            setGraphic(vBox);
                        }
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });

        // Sends the selected free address and the typed name to the bus object.
        applybutton.setOnAction(event -> device.setAddrAndName((Integer) addrchoice.getValue(), modulename.getText()));

        //setting flash highlight effect
        flashHighlight = PseudoClass.getPseudoClass("flash-highlight");
        // On at 0.5 s, off at 1 s: the highlighted rows blink once a second while the view is open.
        flasher = new Timeline(
            new KeyFrame(Duration.seconds(0.5), e -> uconbustable.pseudoClassStateChanged(flashHighlight, true)),
            new KeyFrame(Duration.seconds(1.0), e -> uconbustable.pseudoClassStateChanged(flashHighlight, false))
        );
        // Repeats until close stops it.
        flasher.setCycleCount(Animation.INDEFINITE);
        flasher.play();
    
    }

    public void setObject(UConBusObject d) {
        device = d;
        
        // Offers the bus's free addresses, preselects the first and proposes "Module" as the
        // default name.
        addrchoice.setItems(device.getFreeAddresses());
        addrchoice.getSelectionModel().select(0);
        modulename.setText("Module");
        
        // The table shows the bus's item list directly.
        uconbustable.setItems(d.getItems());
    }

    public void close() {
        flasher.stop();
    }
    
    /**
     * Sets a channel button's text and pseudo-classes from a status code: 0 off, 1 on, 2 shortcut;
     * other codes leave the button unchanged, and each call prints the code.
     */
    private void applyStatus(Button button, int value) {
 
        System.out.println(value);
        switch (value) {
            case 0:
                button.setText(bundle.getString("uConBoosterStatusOffText"));
                button.pseudoClassStateChanged(SELECTED_CLASS, false);
                button.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
                
            case 1:
                button.setText(bundle.getString("uConBoosterStatusOnText"));
                button.pseudoClassStateChanged(SELECTED_CLASS, true);
                button.pseudoClassStateChanged(SHORTCUT_CLASS, false);
                break;
                
            case 2:
                button.setText(bundle.getString("uConBoosterStatusShortcutText"));
                button.pseudoClassStateChanged(SELECTED_CLASS, false);
                button.pseudoClassStateChanged(SHORTCUT_CLASS, true);
                break;
                
            default:
                break;
        }
    }
}
