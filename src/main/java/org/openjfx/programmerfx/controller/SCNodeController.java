/*
 * Builds the view of one command node and keeps it in step with the node's state. After FXML
 * loading calls initialize, setNode must be called: it fills the output labels, sizes the pane,
 * binds the name and the state button and draws the aspect graphic through setGfx. A weakly held
 * listener re-runs setGfx on every later state change. initialize wires a context menu for picking
 * an aspect or removing the node, and a drag gesture that carries the node while a
 * semi-transparent copy, loaded from the same FXML, follows the cursor.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Shape;
import javafx.stage.WindowEvent;

import org.openjfx.devices.SC.CommandHandler.CommandGfxFactory;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

/**
 * Controller-Klasse für die Visualisierung eines Command-Nodes.
 * 
 */
public class SCNodeController implements Initializable {

    /**
     * Null until setNode runs; every handler set up in initialize reads it only when it fires.
     */
    private CommandNode node;
    private ResourceBundle bundle;
    private ContextMenu contextMenu;
    private AnchorPane anchorpane;
    /**
     * Both are assigned inside the deferred part of drag detection and used by the drag-done
     * handler to take the copy away again.
     */
    private AnchorPane dragView;
    /**
     * Held as a field so the WeakChangeListener registered in setNode stays reachable exactly as
     * long as this controller is.
     */
    private ChangeListener<Number> stateListener = (o, ov, nv) -> {
        setGfx(nv.intValue());
    };
    @FXML
    private HBox outsparent;
    @FXML
    private Label nodename;
    @FXML
    private Button aspect;
    @FXML
    private AnchorPane nodeparent;
    @FXML
    private Group txt;
    @FXML
    private Pane gfx;
    @FXML
    private Pane parent;

    /**
     * Richtet das Kontextmenü und die Drag&Drop-Verarbeitung des Nodes ein.
     * 
     * @param url Wird nicht verwendet!
     * @param rb Beherbergt die Ressourcendatei für die Sprachressourcen.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Initialisierung. Speichert die Ressourcen-Datei für den Zugriff auf
        // die Sprachressourcen
        bundle = rb;
        contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);

        // Menu zur Auswahl des Zustands des Befehls
        Menu aspectsMenu = new Menu(rb.getString("StateMenu"));
        // The aspect entries are built on the first showing, not in initialize, because the node
        // is unknown until setNode. With three aspects the items are "0", "1" and "2", each with
        // its own 64x64 graphic.
        contextMenu.setOnShowing((WindowEvent e) -> {
            if (aspectsMenu.getItems().isEmpty()) {
                for (int i = 0; i < node.getCmd().getAspects(); i++) {
                    MenuItem aspectItem = new MenuItem(String.valueOf(i));
                    // The loop variable is copied so the action lambda captures a fixed value.
                    int aspect = i;
                    aspectItem.setOnAction((event) -> {
                        // Sets the chosen state first and then sends it; both run later on the FX
                        // thread, after the menu action has returned.
                        Platform.runLater(() -> {
                            node.setState(aspect);
                            node.sendNodeState();
                        });
                    });
                    SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfx(node.getCmd().getHandlerNr(), i));
                    content.setMouseTransparent(true);
                    content.scaleTo(64, 64);
                    Group group = new Group();
                    group.getChildren().add(content);
                    aspectItem.setGraphic(group);
                    aspectsMenu.getItems().add(aspectItem);
                }
            }
        });
        MenuItem removeItem = new MenuItem(rb.getString("DeleteKey"));
        removeItem.setOnAction((e) -> {
            Platform.runLater(() -> {
                node.getCmd().getDevice().removeNode(node);
            });
        });
        contextMenu.getItems().addAll(aspectsMenu, removeItem);

        // Drag&Drop-Start-Verarbeitung
        nodeparent.setOnDragDetected((MouseEvent e) -> {
            // The node goes on the dragboard under its own data format. A text form is added too:
            // handler 5 at output position 3 gives "CommandNode:5:3".
            Dragboard db = nodeparent.startDragAndDrop(TransferMode.MOVE);
            // Fügt das Programmier-Element "node" als Content in das
            // ClipBoardContent
            ClipboardContent content = new ClipboardContent();
            content.put(CommandNode.getNodeDataFormat(), node);
            content.putString("CommandNode:" + node.getCmd().getHandlerNr() + ":" + node.getOutPos());
            db.setContent(content);

            // The cursor-following copy is built later on the FX thread. It gets a fresh
            // controller bound to the same node and uses the parent's X scale for both axes.
            Platform.runLater(() -> {
                AnchorPane nodeView = null;
                try {
                    Locale locale = Locale.getDefault();
                    FXMLLoader loader = new FXMLLoader();
                    loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                    loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
                    nodeView = (AnchorPane) loader.load();
                    SCNodeController nodeController = (SCNodeController) loader.getController();
                    nodeView.setLayoutX(1);
                    nodeView.setLayoutY(1);
                    nodeView.setScaleX(nodeparent.getParent().getScaleX());
                    nodeView.setScaleY(nodeparent.getParent().getScaleX());
                    nodeController.setNode(node);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Climbs seven levels up to the pane that hosts the copy. This relies on the fixed
                // nesting of the surrounding views, and a different nesting breaks the cast.
                anchorpane = (AnchorPane) nodeparent.getParent().getParent().getParent().getParent().getParent().getParent().getParent();
                anchorpane.getChildren().add(nodeView);

                // Halbtransparente Kopie des Nodes folgt dem Cursor
                Point2D point = anchorpane.screenToLocal(e.getScreenX(), e.getScreenY());
                dragView = nodeView;
                // Unmanaged so layout leaves its position alone, and mouse transparent so drag
                // events reach the real targets underneath it.
                dragView.setManaged(false);
                dragView.setMouseTransparent(true);
                dragView.setOpacity(0.65);
                dragView.relocate(point.getX(), point.getY());

                // Takes over the host pane's drag-over handler to move the copy with the cursor;
                // the drag-done handler sets it back to null.
                anchorpane.setOnDragOver((DragEvent f) -> {
                    Point2D p = anchorpane.screenToLocal(f.getScreenX(), f.getScreenY());
                    dragView.setLayoutX(p.getX());
                    dragView.setLayoutY(p.getY());
                });
            });
            e.consume();
        });

        // Removes the copy and the temporary handler once the gesture ends, whether or not a drop
        // happened.
        nodeparent.setOnDragDone((DragEvent e) -> {
            anchorpane.getChildren().remove(dragView);
            anchorpane.setOnDragOver(null);
            e.consume();
        });

        // Bei einem Rechtsklick wird das Kontextmenü aufgerufen
        nodeparent.setOnContextMenuRequested((ContextMenuEvent e) -> {
            contextMenu.show(nodeparent, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        // Any mouse press on the node closes an open context menu.
        nodeparent.setOnMousePressed((MouseEvent e) -> {
            contextMenu.hide();
        });
    }

    /**
     * Setzt das aktuelle Objekt auf den vorgesehenen Knotenwert und ordnet
     * automatisch die richtige Anzahl von bunten Feldern zu.
     * 
     * @param node Knotendaten, wie Kommando-Objekt, nummer usw.
     */
    public void setNode(CommandNode node) {
        this.node = node;

        // Ordnet die grafischen Teile an und setzt Nummern und Hintergundfarbe.
        int numOuts = node.getCmd().getNumOuts();
        // Takes the label at index i for each output, so the FXML row must hold at least as many
        // labels as outputs. Labels from numOuts up to index 10 are removed after the loop.
        // Numbers are 1-based. Without an operator, output position 8 shows 9, 10 and so on. With
        // an operator whose first output is 8, they start at 1.
        for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
            Label l = (Label) outsparent.getChildren().get(i);
            SCOperator scOp = node.getCmd().getDevice().getOperator(node);
            if (scOp == null) {
                l.setText(String.valueOf(node.getOutPos() + i + 1));
            } else {
                l.setText(String.valueOf(node.getOutPos() - scOp.getFirstOut() + i + 1));
            }
            l.setStyle("-fx-border-color:black;");
            l.backgroundProperty().bind(node.getBackgroundProperty(i));
        }
        // Entfernt alle nicht mehr benötigten Labels aus dem HBox-Pane
        outsparent.getChildren().remove(node.getCmd().getNumOuts(), 10);
        // Passt die Breite entsprechend der Anzahl an
        parent.setMinWidth(numOuts * 26 - 2);
        // Each output takes 26 pixels, minus 2 for the last gap; 4 outputs give 102.
        parent.setPrefWidth(numOuts * 26 - 2);
        parent.setMaxWidth(numOuts * 26 - 2);
        // Display natürlich dann auch wie nötig verschieben
        txt.setLayoutX(-49 + 26 * numOuts);

        String style = "-fx-border-color: black;";
        // The background image style is added only when the command names a non-empty image.
        style += node.getCmd().getBkgImage().length() > 0 ?
                String.format("-fx-background-image: url(%s);"
                        + "-fx-background-position: center, center;"
                        + "-fx-background-size: cover;", node.getCmd().getBkgImage()) : "";
        parent.setStyle(style);

        // A negative index shows the bare display name. Otherwise the resource pattern formats the
        // name with the 1-based index, so index 0 shows as 1.
        if (node.getNodeIdx() < 0) {
            nodename.textProperty().bind(node.displayNameProperty());
        } else {
            nodename.textProperty().bind(Bindings.format(bundle.getString("CommandNodeText"), node.displayNameProperty(), node.nodeIdxProperty().add(1)));
        }
        gfx.setMouseTransparent(true);
        setGfx(node.getState());
        aspect.setPrefWidth(numOuts * 26 - 2);
        // The button shows the current state, and each click advances it through incNodeState.
        aspect.textProperty().bind(node.stateProperty().asString());
        aspect.setOnAction((e) -> {
            node.incNodeState();
        });
        // Each state change reloads the graphic and rebinds its colours. The node holds the
        // listener weakly, so a view dropped with its controller, like a drag's copy, stops
        // following it.
        node.stateProperty().addListener(new WeakChangeListener<>(stateListener));
    }

    /**
     * Loads the SVG for the handler and the given aspect, scales it to the node width and 64
     * pixels high, and replaces whatever graphic was shown before.
     */
    private void setGfx(int aspect) {
        String url = CommandGfxFactory.getCommandGfx(node.getCmd().getHandlerNr(), aspect);
        SVGContent content = SVGLoader.load(url);
        content.scaleTo(node.getCmd().getNumOuts() * 26 - 2, 64);
        Group group = new Group();
        group.getChildren().add(content);
        group.setMouseTransparent(true);

        gfx.getChildren().setAll(group);

        // Bindet die Füllfarbe der Grafikelemente "A<n>" bzw. "A<n>_<x>" an
        // die Farbe des jeweiligen Ausgangs
        for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
            // Output i binds element "A<i+1>" if it exists, otherwise each existing "A<i+1>_1" to
            // "A<i+1>_10". Output 0 therefore binds "A1", or "A1_1" and the others, to its colour.
            if (content.nodeExists(String.format("A%d", i + 1))) {
                Node nd = content.getNode(String.format("A%d", i + 1));
                try {
                    // An element that is not a Shape fails the cast. The failure is printed, and
                    // the remaining elements are still bound.
                    Shape shape = (Shape) nd;
                    shape.fillProperty().bind(node.getBackgroundPaintProperty(i));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                for (int x = 1; x <= 10; x++) {
                    if (content.nodeExists(String.format("A%d_%d", i + 1, x))) {
                        Node nd = content.getNode(String.format("A%d_%d", i + 1, x));
                        try {
                            Shape shape = (Shape) nd;
                            shape.fillProperty().bind(node.getBackgroundPaintProperty(i));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
