/*
 * Drives the S88 bus view: a table of the bus's modules with an editable name column and a status
 * column of sixteen input labels per module, plus an address combo box, a name field and an apply
 * button that sends the chosen address and name to the bus. setObject must run after initialize,
 * because it fills the combo box, wraps the bus's module list in a sorted view for the table, and
 * stores the device the apply handler reads. Apply runs on a background Task that writes to the
 * bus, waits, reads the bus and its inputs back, then refreshes the free addresses on the FX
 * thread. Status cells bind per-label boolean properties to the module's channel properties, and
 * listeners turn those values into CSS pseudo classes.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;

import org.openjfx.devices.S88.S88BusObject;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.TreeObject;

public class S88BusController implements Initializable {

    /**
     * Pseudo classes switched on a status label while its bound input is occupied or, for the
     * slots past the channel count, shorted.
     */
    PseudoClass oc = PseudoClass.getPseudoClass("OCCUPIED");
    PseudoClass sc = PseudoClass.getPseudoClass("SHORTCUT");

    @FXML
    private TextField modulename;
    @FXML
    private ComboBox addrcombo;
    @FXML
    private Button applybutton;
    @FXML
    private TableView s88bustable;
    @FXML
    private TableColumn iconcolumn;
    @FXML
    private TableColumn namecolumn;
    @FXML
    private TableColumn addrcolumn;
    @FXML
    private TableColumn statuscolumn;

    /**
     * Set only by setObject; the apply handler and its Task read it, so a click before setObject
     * has nowhere to send.
     */
    private S88BusObject device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The button stays disabled from click until the task succeeds or fails.
        applybutton.setOnAction((event) -> {
            applybutton.setDisable(true);
            // call() runs on the thread started below, while JavaFX runs succeeded() and failed()
            // on the FX application thread, which is why the button is re-enabled there.
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // Marks the bus as loading for the whole apply; it is set back to LOADED at the
                    // end, or by failed() if an exception ends the apply.
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
                    
                    // clear the name of all modules in programming mode
                    for (S88ModulObject m : device.getItems()) {
                        if (m.getProgMode()) {
                            m.setName("");
                        }
                    }
                    // The combo box value is cast to Integer, so its items must be the Integer
                    // addresses from getFreeAddresses.
                    device.setAddrAndName((Integer) addrcombo.getValue(), modulename.getText());
                    // Waits one second between sending the address and reading the bus back, so
                    // the read reflects the new assignment; as the bus's Rescan does, the input
                    // states follow, so they fill in the rebuilt modules.
                    Thread.sleep(1000);
                    device.recvS88Bus();
                    device.getDevice().recvS88Melder();
                    // These combo box calls are posted to the FX application thread.
                    Platform.runLater(() -> {
                    // After the readback, the used addresses have changed, so the list is fetched
                    // again rather than edited in place.
                    addrcombo.setItems(device.getFreeAddresses());
                    // select first free address
                    addrcombo.getSelectionModel().select(0);
                    });
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    return 0;
                }
                @Override
                protected void succeeded() {
                    super.succeeded();
                    applybutton.setDisable(false);
                }
                @Override
                protected void failed() {
                    super.failed();
                    getException().printStackTrace();
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    applybutton.setDisable(false);
                }
            };
            new Thread(task).start();
        });
        
        
        // Without an editable table, the text field cells in the name column never enter edit
        // mode.
        s88bustable.setEditable(true);
        namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // The row index is a position in the table's items, which is the sorted view, so the
        // lookup finds the module actually shown in that row even after a column sort.
        namecolumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<S88ModulObject, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<S88ModulObject, String> t) {
                t.getTableView().getItems()
                        .get(t.getTablePosition().getRow())
                        .setName(t.getNewValue());
            }
        });
        // Each status cell owns one grid of sixteen labels built once; updateItem only rebinds the
        // two property arrays to the row's module, so the grid is reused as the table recycles
        // cells.
        statuscolumn.setCellFactory(tc -> new TableCell<S88ModulObject, String>() {
            private final GridPane grid;
            // Slot i drives the label in grid column i; occupied and shortcut are kept apart so a
            // label can carry either pseudo class.
            private final BooleanProperty occupied[] = new BooleanProperty[16];
            private final BooleanProperty shortcut[] = new BooleanProperty[16];

            {
                grid = new GridPane();
                grid.setHgap(4);
                for (int i = 0; i < 16; i++) {
                    Label inputName = new Label();
                    // Dropping the default label style classes leaves only the status style, which
                    // updateItem swaps per slot.
                    inputName.getStyleClass().clear();
                    inputName.getStyleClass().add("occupieditem");
                    inputName.setPrefWidth(45);
                    inputName.setAlignment(Pos.CENTER);
                    occupied[i] = new SimpleBooleanProperty();
                    shortcut[i] = new SimpleBooleanProperty();
                    // The listener fires only on a change, so updateItem also pushes the current
                    // value directly after rebinding.
                    occupied[i].addListener((d, o, n) -> inputName.pseudoClassStateChanged(oc, n));
                    shortcut[i].addListener((d, o, n) -> inputName.pseudoClassStateChanged(sc, n));
                    grid.add(inputName, i, 0);
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    for (int i = 0; i < 16; i++) {
                        occupied[i].unbind();
                        shortcut[i].unbind();
                    }
                    // An emptied row no longer flashes for the module it showed before.
                    if (getTableRow() != null) {
                        getTableRow().getStyleClass().remove("flash-highlight");
                    }
                } else {
                    // The module is taken from the row, not from item; the String item only
                    // decides whether the cell is empty.
                    TableRow<S88ModulObject> currentRow = getTableRow();
                    S88ModulObject s88Module = currentRow.getItem();
                    // With no module on the row, the cell keeps whatever graphic it showed before.
                    if (s88Module == null) {
                        System.out.println("S88Module is null");
                        return;
                    }
                    System.out.println("Test");
                    System.out.println(s88Module.getAddr());
                    System.out.println(item);
                    // Modules at address 100 or above get no input grid. For address 3, the labels
                    // read 3.1 to 3.16.
                    if (s88Module.getAddr() < 100) {
                        int i = 0;
                        // The grid's children come back in the order they were added, so i matches
                        // the array slot of each label.
                        for (Node l: grid.getChildren()) {
                            l.setVisible(true);
                            l.getStyleClass().clear();
                            ((Label) l).setText(String.format("%d.%d", s88Module.getAddr(), i + 1));
                            // A reused cell drops the bindings to the module it showed before.
                            occupied[i].unbind();
                            shortcut[i].unbind();
                            // Resetting to false after unbinding means a slot that gets no new
                            // binding shows neither state.
                            occupied[i].set(false);
                            shortcut[i].set(false);
                            // With 8 channels, slots 0 to 7 show occupancy of channels 0 to 7, and
                            // slots 8 to 15 look at channels 0 to 7 for the shortcut state; this
                            // needs channel i - 8 to exist.
                            if (i < s88Module.getChannelCnt()) {
                                l.getStyleClass().add("occupieditem");
                                occupied[i].bind(s88Module.getChannel(i).occupiedProperty());
                            } else {
                                // inputs beyond the channel count show the shortcut state of channel i - 8
                                if (s88Module.getChannel(i-8).getClass() == S88RailComInputChannel.class) {
                                    l.getStyleClass().add("shortcutitem");
                                    shortcut[i].bind(((S88RailComInputChannel) s88Module.getChannel(i-8)).shortcutProperty());
                                }
                            }
                            // Sets the pseudo classes from the values now bound, covering the case
                            // where binding caused no change event.
                            l.pseudoClassStateChanged(oc, occupied[i].get());
                            l.pseudoClassStateChanged(sc, shortcut[i].get());
                            i++;
                        }
                        setText(null);
                        setGraphic(grid);
                    } else {
                        setGraphic(null);
                    }
                    // The contains checks keep the class from being added twice, since a style
                    // class list holds duplicates and remove takes out only one.
                    if (s88Module.getProgMode()) {
                        if (!currentRow.getStyleClass().contains("flash-highlight")) {
                            currentRow.getStyleClass().add("flash-highlight");
                        }
                    } else {
                        if (currentRow.getStyleClass().contains("flash-highlight")) {
                            currentRow.getStyleClass().remove("flash-highlight");
                        }
                    }
                }
            }
        });
    }

    public void setObject(S88BusObject device) {
        this.device = device;
        // Setting null first makes the combo box drop the old list before the fresh one is set; on
        // an empty list, select(0) leaves nothing selected.
        addrcombo.setItems(null);
        addrcombo.setItems(device.getFreeAddresses());
        addrcombo.getSelectionModel().select(0);
        modulename.setText("Module");
        // Sorting by a column sorts this view, not the bus's list, whose order status events use.
        SortedList<S88ModulObject> sorted = new SortedList<>(device.getItems());
        // Binding the comparator lets clicks on the column headers reorder the sorted view.
        sorted.comparatorProperty().bind(s88bustable.comparatorProperty());
        s88bustable.setItems(sorted);
        // Forces the cells to rerun updateItem for the newly set module list.
        s88bustable.refresh();
    }
}
