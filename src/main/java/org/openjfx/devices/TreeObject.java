/*
 * Base model for every node in the device tree. It holds the name and display name, icon, tooltip,
 * style, disabled flag, child list, child-loading status and an optional detail tab, and Tree
 * binds its cells to these properties. The constructor links name changes to displayName and
 * status changes to the icon. It defers tooltip and menu creation to the JavaFX thread so that
 * subclass overrides see a fully constructed object. Subclasses supply getObjectType and
 * createAndAddChild, and may override populateView, createMenu, getIcon and updateDisplayName.
 */
package org.openjfx.devices;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

public abstract class TreeObject<T extends TreeObject<?>> {

    public TreeObject(String name) {

        locale = Locale.getDefault();
        bundle = ResourceBundle
                .getBundle("org.openjfx.translation.Translation", locale);
        // Registered before setName so the initial name already reaches displayName.
        nameProperty().addListener((obs, oldStatus, newStatus) -> {
            updateDisplayName();
        });
        // The status starts as NOT_LOADED and this listener fires only on change, so gfx stays
        // null until the status first changes.
        childrenLoadedStatusProperty().addListener((obs, oldStatus, newStatus) -> {
            updateGfx(newStatus);
        });
        setName(name);

        // Runs after the subclass constructor has finished, so overridden getObjectType and
        // createMenu see initialized subclass fields.
        Platform.runLater(() -> {
            setTooltip(getObjectType());
            createMenu();
            // A cell may already have fetched a null menu through getMenu; it gets the new menu
            // only if it still shows this object.
            if (treeCell != null && treeCell.getItem() == this) treeCell.setContextMenu(contextMenu);
        });

    }

    public void stop() {
        // Stops children depth-first before closing this object's own tab.
        getItems().forEach(d -> d.stop());
        closeTab();
    }

    public abstract String getObjectType();

    public ResourceBundle getBundle() {
        return bundle;
    }

    public boolean isEditable() {
        return false;
    }

    private final StringProperty name = new SimpleStringProperty();

    public final StringProperty nameProperty() {
        return name;
    }

    public final String getName() {
        return nameProperty().get();
    }

    public final void setName(String name) {
        nameProperty().set(name);
    }

    private final ObjectProperty<Node> gfx = new SimpleObjectProperty<>();

    protected ReadOnlyStringWrapper displayName = new ReadOnlyStringWrapper();

    public final String getDisplayName() {
        return displayName.get();
    }

    public final ReadOnlyStringProperty displayNameProperty() {
        return displayName.getReadOnlyProperty();
    }

    /**
     * Called on every name change; subclasses may override it to derive a different display text.
     */
    protected void updateDisplayName() {
        displayName.set(name.get());
    }

    public final ObjectProperty<Node> gfxProperty() {
        return gfx;
    }

    public Node getGfx() {
        return gfx.get();
    }

    protected void setGfx(Node gfx) {
        this.gfx.set(gfx);
    }

    private void updateGfx(ChildrenLoadedStatus status) {
        // Deferred to the JavaFX thread so the status may be changed from any thread; LOADING
        // shows a spinner, any other status shows getIcon(), which is null by default.
        Platform.runLater(() -> {
            if (status == ChildrenLoadedStatus.LOADING) {
                setGfx(getLoading());
            } else {
                setGfx(getIcon());
            }
        });
    }

    public Node getLoading() {
        // A new 16x16 spinner is built on each call, so one node is never shared between two
        // parents.
        ProgressIndicator progressIcon = new ProgressIndicator();
        progressIcon.setPrefSize(16, 16);
        return progressIcon;
    }

    public String getDeviceImageUrl() {
        return "/org/openjfx/gfx/Devices/" + "Unknown.png";
    }

    private final BooleanProperty disabled = new SimpleBooleanProperty(false);

    public BooleanProperty disabledProperty() {
        return disabled;
    }

    public void setDisabled(boolean d) {
        disabled.setValue(d);
    }

    private final StringProperty style = new SimpleStringProperty();

    public StringProperty styleProperty() {
        return this.style;
    }
    
    public void setStyle(String s) {
        style.setValue(s);
    }

    public ImageView getIcon() {
        return null;
    }

    private final StringProperty tooltip = new SimpleStringProperty();

    public final StringProperty tooltipProperty() {
        return tooltip;
    }

    public final String getTooltip() {
        return tooltipProperty().get();
    }

    public final void setTooltip(String tooltip) {
        tooltipProperty().set(tooltip);
    }

    protected Tab view = null;
    protected ContextMenu contextMenu = null;
    protected TreeCell<TreeObject<?>> treeCell = null;

    /**
     * Remembers the asking cell so the menu built later in the deferred constructor step can be
     * attached; returns null until createMenu assigns contextMenu.
     */
    public final ContextMenu getMenu(TreeCell<TreeObject<?>> tc) {
        treeCell = tc;
        return contextMenu;
    }

    protected void createMenu() {
    }
    
    protected Locale locale;
    protected ResourceBundle bundle;

    

    private final ObservableList<T> items
            = FXCollections.observableArrayList();

    public ObservableList<T> getItems() {
        return items;
    }

    public abstract void createAndAddChild(TreeObject<?> child);

    //Methode zum Füllen des neu zu erstellenden Tabs, muss von der jeweiligen Klasse überschrieben werden
    public void populateView(Tab view) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final void showTab(TabPane folder) {
        // The tab is created and populated once; later calls only select the existing tab.
        if (view == null) {
            //Callback zurrh jeweiligen Klasse um das Tab zu füllen 
            view = new Tab();
            view.setUserData(this);
            // The tab title follows displayName.
            view.textProperty().bind(displayName);
            folder.getTabs().add(view);
            // After the user closes the tab, view is reset so the next showTab builds a new one.
            view.setOnClosed((e) -> {
                closeTab();
            });
            populateView(view);
        }
        folder.getSelectionModel().select(view);
    }

    protected void closeTab() {

        // Deferred to the JavaFX thread so stop() can be called from other threads.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    if (view != null) {
                        // A tab the user closed is already gone from its pane, so removal happens
                        // only if the tab is still listed.
                        if (view.getTabPane() != null && view.getTabPane().getTabs() != null && view.getTabPane().getTabs().contains(view)) {
                            view.getTabPane().getTabs().remove(view);
                        }
                        view = null;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

    }

    public void startProcessUpdate() {
    }

    public void stopProcessUpdate() {
    }

    public enum ChildrenLoadedStatus {
        NOT_LOADED,
        LOADING,
        LOADED;
    }

    /**
     * Tree disables a row while this is LOADING and shows the spinner in its graphic.
     */
    private final ObjectProperty<ChildrenLoadedStatus> childrenLoadedStatus = new SimpleObjectProperty<>(ChildrenLoadedStatus.NOT_LOADED);

    public final ObjectProperty<ChildrenLoadedStatus> childrenLoadedStatusProperty() {
        return childrenLoadedStatus;
    }

    public final ChildrenLoadedStatus getChildrenLoadedStatus() {
        return childrenLoadedStatusProperty().get();
    }

    public final void setChildrenLoadedStatus(ChildrenLoadedStatus childrenLoadedStatus) {
        childrenLoadedStatusProperty().set(childrenLoadedStatus);
    }

}
