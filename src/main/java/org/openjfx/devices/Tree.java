/*
 * Builds a JavaFX TreeView that mirrors a hierarchy of TreeObjects under a hidden root whose
 * children are the given device list. Each TreeItem listens to its object's items list and adds or
 * removes child TreeItems as that list changes, so the view follows the model without being
 * rebuilt. Cells bind text, graphic, tooltip, style and disabled state to the shown object's
 * properties. They switch on one CSS pseudo class per known item type and allow in-place renaming
 * of editable objects. A mouse click on a cell records its object in selectedObject.
 */
package org.openjfx.devices;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.UCon.LoDiRektor;

public class Tree {

    private final TreeView<TreeObject<?>> treeView;
    /**
     * Holds the object under the last clicked cell, or null after a click on an empty row; it is
     * set only by mouse clicks, not by the TreeView selection model.
     */
    private ObjectProperty<TreeObject> selectedObject = new SimpleObjectProperty<>();
    // item classes that each get their own CSS pseudo class on the cell
    private final List<Class<? extends TreeObject<?>>> itemTypes = Arrays.asList(DeviceObject.class, SCBusObject.class, SCOperator.class, LoDiRektor.class);

    public Tree(ObservableList<DeviceObject> devices) {
        treeView = new TreeView<>();

        // The root's items are the devices list itself, so changes to that list reach the tree
        // through the root's listener; its name never shows because the root is hidden.
        TreeObject<?> root = new TreeObject<DeviceObject>("test") {
            @Override
            public ObservableList<DeviceObject> getItems() {
                return devices;
            }

            @Override
            public void createAndAddChild(TreeObject<?> d) {
                getItems().add((DeviceObject) d);
            }

            @Override
            public String getObjectType() {
                return "root";
            }
        };

        // createItem adds no children for objects already in the list, so only devices added after
        // this point get TreeItems.
        TreeItem<TreeObject<?>> treeRoot = createItem(root);


        treeView.setRoot(treeRoot);
        treeView.setShowRoot(false);
        treeView.setEditable(true);

        treeView.setCellFactory(tv -> {
            // Each cell gets one Tooltip and reuses it for every item the cell shows later.
            Tooltip tooltip = new Tooltip();
            TreeCell<TreeObject<?>> cell = new TreeCell<TreeObject<?>>() {
                private TextField textField;

                @Override
                public void startEdit() {
                    // Objects whose isEditable() is false (the TreeObject default) keep the cell
                    // in view mode.
                    if (!(getItem()).isEditable()) {
                        return;
                    }
                    super.startEdit();

                    if (textField == null) {
                        createTextField();
                    }
                    // The cell may have edited another item before, so the field takes this
                    // item's name.
                    textField.setText(getString());
                    // Bound properties throw when set directly, so the bindings from updateItem
                    // must be released before the text field replaces them.
                    textProperty().unbind();
                    graphicProperty().unbind();
                    setText(null);
                    setGraphic(textField);
                    textField.selectAll();
                    textField.requestFocus();
                }

                @Override
                public void cancelEdit() {
                    super.cancelEdit();
                    // Restores the view-mode bindings that startEdit released; a cell reused for an
                    // empty row keeps none.
                    if (getItem() == null)
                        return;
                    // Rebinds to the current item what startEdit unbound.
                    textProperty().bind(getItem().displayNameProperty());
                    graphicProperty().bind(getItem().gfxProperty());
                }

                @Override
                protected void updateItem(TreeObject<?> item, boolean empty) {
                    try {
                        super.updateItem(item, empty);
                        // Cells are reused for other items, so the previous item's text binding is
                        // dropped before anything else is set.
                        textProperty().unbind();
                        if (empty || item == null) {
                            // Clears all type pseudo classes so an empty row keeps no styling from
                            // its former item.
                            itemTypes.stream().map(Tree.this::asPseudoClass).forEach(pc -> pseudoClassStateChanged(pc, false));
                            textProperty().unbind();
                            graphicProperty().unbind();
                            disableProperty().unbind();
                            styleProperty().unbind();
                            setStyle(null);
                            setText(null);
                            setGraphic(null);
                            setTooltip(null);
                            setContextMenu(null);
                        } else {
                            // While editing, the cell keeps showing the text field and does not
                            // bind to the item.
                            if (isEditing()) {
                                if (textField != null) {
                                    textField.setText(getString());
                                }
                                setText(null);
                                setGraphic(textField);
                                setTooltip(null);
                            } else {

                                textProperty().bind(item.displayNameProperty());
                                graphicProperty().bind(item.gfxProperty());
                                // The image is scaled to 160x140 and only placed on the tooltip
                                // when it is about to show; each update replaces the handler, so
                                // it shows the current item's image.
                                ImageView iView = new ImageView(item.getDeviceImageUrl());
                                iView.setFitWidth(160);
                                iView.setFitHeight(140);
                                tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-text-fill:black;");
                                tooltip.setOnShowing((e) -> {
                                    tooltip.setGraphic(iView);
                                });
                                tooltip.textProperty().bind(item.tooltipProperty());
                                setTooltip(tooltip);
                                setContextMenu(item.getMenu(this));
                                // The row is disabled while the object is disabled or while its
                                // children have LOADING status.
                                disableProperty().bind(
                                        item.disabledProperty()
                                                .or(item.childrenLoadedStatusProperty()
                                                        .isEqualTo(TreeObject.ChildrenLoadedStatus.LOADING)));
                                // The pseudo class is the runtime class's simple name in lower
                                // case, e.g. SCOperator gives "scoperator". Only a class listed in
                                // itemTypes matches, so a DeviceObject subclass such as FwDevice
                                // ("fwdevice") switches all four off.
                                PseudoClass itemPC = asPseudoClass(item.getClass());
                                itemTypes.stream().map(Tree.this::asPseudoClass).forEach(pc -> pseudoClassStateChanged(pc, itemPC.equals(pc)));
                                styleProperty().bind(item.styleProperty());
                            }
                        }
                    } catch (Throwable t) {
                        // Failures are printed and swallowed, so one failing item leaves the rest
                        // of the tree rendering.
                        t.printStackTrace();
                    }
                }

                private void createTextField() {
                    textField = new TextField(getString());
                    textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent t) {
                            if (t.getCode() == KeyCode.ENTER) {
                                // Enter writes the typed name into the object first, then commits
                                // the same object, so the rename is already applied when the
                                // commit event fires.
                                getItem().setName(textField.getText());
                                commitEdit(getItem());
                            } else if (t.getCode() == KeyCode.ESCAPE) {
                                cancelEdit();
                            }
                        }
                    });
                }

                private String getString() {
                    return getItem() == null ? "" : getItem().getName();
                }
            };

            cell.setOnMouseClicked(e -> {
                // Records the clicked object; a click on an empty row clears selectedObject.
                if (cell != null && cell.getItem() != null) {
                    selectedObject.setValue(cell.getItem());
                } else {
                    selectedObject.setValue(null);
                }
            });

            return cell;
        });

    }

    public TreeView<TreeObject<?>> getTreeView() {
        return treeView;
    }

    private TreeItem<TreeObject<?>> createItem(TreeObject<?> object) {
        TreeItem<TreeObject<?>> item = new TreeItem<>(object);
        item.setExpanded(true);
        // The raw listener cast bridges the wildcard item type; the listener stays attached for
        // the object's lifetime.
        object.getItems().addListener((ListChangeListener) change -> onItemsChanged(item, change));
        return item;
    }

    private PseudoClass asPseudoClass(Class<?> clz) {
        return PseudoClass.getPseudoClass(clz.getSimpleName().toLowerCase());
    }

    public ObjectProperty<TreeObject> selectedObjectProperty() {
        return selectedObject;
    }

    private void onItemsChanged(TreeItem item, ListChangeListener.Change c) {
        try {
            // A change can hold several steps; within each step additions are handled before
            // removals.
            while (c.next()) {
                if (c.wasAdded()) {
                    List<? extends TreeObject<?>> addedItems = c.getAddedSubList();
                    // Each added object goes through createItem, so its own children are tracked
                    // too; new items are appended at the end whatever their index in the list.
                    item.getChildren().addAll(addedItems.stream().map(this::createItem).collect(Collectors.toList()));
                }
                if (c.wasRemoved()) {
                    List<? extends TreeObject<?>> removedItems = c.getRemoved();
                    // Removed TreeItems are found by their value using contains, i.e. equals on
                    // the removed objects.
                    item.getChildren().removeIf((treeItem) -> removedItems.contains(((TreeItem<?>) treeItem).getValue()));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
