/*
 * Lists a ShiftCommander's command nodes in an editable table. Each row gets a double click that
 * opens the tab of its command device's folder on the node's operator, and a context menu with a
 * state submenu plus an item that removes the node from its command's device. The state submenu is
 * filled at each showing from the row's current node, one item per aspect with its graphic. Name
 * edits are written back to the node, and setObject binds the table to the device's node list.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

import org.openjfx.devices.SC.CommandHandler.CommandGfxFactory;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

public class SCBusListController implements Initializable {

    @FXML
    private TableView<CommandNode> commandtable;

    private ResourceBundle bundle;
    private ShiftCommander device;

    @FXML
    private TableColumn<CommandNode, String> namecolumn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb;
        commandtable.setRowFactory(tv -> {

            TableRow<CommandNode> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                // Only double clicks on rows that show a node open the tab.
                if (e.getClickCount() == 2 && (!row.isEmpty())) {
                    CommandNode node = row.getItem();
                    if (node != null) {
                        node.getOperator().showTab(node.getCmd().getDevice().getFolder());
                    }

                }
            });

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.setAutoHide(true);
            // One aspects submenu per row, filled anew at each showing from the node the row shows
            // then.
            Menu aspectsMenu = new Menu(rb.getString("StateMenu"));
            contextMenu.setOnShowing(e -> {
                CommandNode node = row.getItem();
                if (node == null) {
                    return;
                }
                aspectsMenu.getItems().clear();
                // One item per aspect labelled by its index, so a command with 3 aspects gives
                // items 0, 1 and 2.
                for (int i = 0; i < node.getCmd().getAspects(); i++) {
                    MenuItem aspectItem = new MenuItem(String.valueOf(i));
                    // A per-round copy of i, since the lambda can capture only an effectively
                    // final variable.
                    int aspect = i;
                    aspectItem.setOnAction(event -> {
                        // The state is set before it is sent, so the node sends the chosen aspect.
                        Platform.runLater(() -> {
                            node.setState(aspect);
                            node.sendNodeState();
                        });
                    });
                    // The graphic path is chosen by the command's handler number and the aspect
                    // index.
                    String path = CommandGfxFactory.getCommandGfx(node.getCmd().getHandlerNr(), i);
                    // Each aspect item shows its command graphic scaled to 64 by 64.
                    SVGContent content = SVGLoader.load(this.getClass().getResource(path).toExternalForm());
                    content.setMouseTransparent(true);
                    content.scaleTo(64.0, 64.0);
                    Group group = new Group();
                    group.getChildren().add(content);
                    aspectItem.setGraphic(group);
                    aspectsMenu.getItems().add(aspectItem);
                }
            });
            MenuItem removeItem = new MenuItem(rb.getString("DeleteKey"));
            removeItem.setOnAction(e -> {
                Platform.runLater(() -> {
                    // The row's item is read when the action runs, so the node removed is the one
                    // the row shows at that moment.
                    CommandNode node = row.getItem();
                    if (node == null) {
                        return;
                    }
                    node.getCmd().getDevice().removeNode(node);
                });
            });

            contextMenu.getItems().addAll(aspectsMenu, removeItem);
            row.setContextMenu(contextMenu);
            return row;
        });

        namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
        namecolumn.setEditable(true);
        commandtable.setEditable(true);
        namecolumn.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<CommandNode, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<CommandNode, String> t) {
                        // The edited row index picks the node in the table's items, which is the
                        // device's node list bound in setObject.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setNodeName(t.getNewValue());
                    }
                }
        );

    }

    public void setObject(ShiftCommander device) {
        this.device = device;
        // The table shows the device's own list, so nodes added to or removed from it show up in
        // the table.
        commandtable.setItems(device.getNodes());
    }

}
