/*
 * Extends an input channel with RailCom data: an observable list of detected locomotive addresses
 * with their direction, a read-only current value, and shortcut and direction flags. The list is
 * cleared whenever the channel goes free, and an address is added only if it is not already
 * present.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class S88RailComInputChannel extends S88InputChannel {
    public final ObservableList<DccAddr>    dccAddrs = FXCollections.observableArrayList();
    private final ReadOnlyIntegerWrapper current = new ReadOnlyIntegerWrapper();
    private final BooleanProperty shortcut = new SimpleBooleanProperty();
    private final BooleanProperty direction = new SimpleBooleanProperty();
    private int     dccLow;

    @Override
    public void setOccupied(Boolean occupied) {
        super.setOccupied(occupied);
    }

    /**
     * Immutable pair of address and direction, exposed through read-only properties.
     */
    public class DccAddr {
        private final ReadOnlyIntegerWrapper addr = new ReadOnlyIntegerWrapper();
        private final ReadOnlyBooleanWrapper direction = new ReadOnlyBooleanWrapper();
        public DccAddr(int dccAddr, boolean direction) {
            addr.set(dccAddr);
            this.direction.set(direction);
        }
        public ReadOnlyIntegerProperty addrProperty() {
            return addr.getReadOnlyProperty();
        }
        public ReadOnlyBooleanProperty directionProperty() {
            return direction.getReadOnlyProperty();
        }
    }
    
    public S88RailComInputChannel(int channelNum, S88ModulObject dev) {
        super(channelNum, dev);
        // a free channel has no locomotive addresses
        occupiedProperty().addListener(
                (obs, oldStatus, newStatus) -> {
                    // The listener runs synchronously on whichever thread changes occupancy, for
                    // example the caller of S88Infra8.setInput or setInputs.
                    if (!newStatus) {
                        dccAddrs.clear();
                    }
                }
        );
    }

    public ObservableList<DccAddr> getDccAddrs() {
        return dccAddrs;
    }
    /**
     * Duplicates are judged by address alone, so an existing entry keeps its first direction. The
     * add is not posted to the JavaFX thread; recvLokAddrs calls this from inside
     * Platform.runLater.
     */
    public void addDccAddr(Integer dcc, boolean direction) {
        if (dccAddrs.filtered(item -> (item.addrProperty().get() == dcc)).isEmpty()) {
            dccAddrs.add(new DccAddr(dcc, direction));
        }
    }
    /**
     * Removes every entry with that address later, on the JavaFX thread.
     */
    public final void removeDccAddr(Integer dcc) {
        Platform.runLater(() -> dccAddrs.removeIf(item -> (item.addrProperty().get() == dcc)));
    }

    public ReadOnlyIntegerProperty currentProperty() {
        return current.getReadOnlyProperty();
    }
    public Integer getCurrent() {
        return current.get();
    }
    /**
     * S88Infra8.recvCurrentLevel fills this from an unsigned reply byte, so its values range from
     * 0 to 255.
     */
    public void setCurrent(Integer current) {
        this.current.set(current);
    }
    
    public final BooleanProperty shortcutProperty() {
        return shortcut;
    }
    public final Boolean getShortcut() {
        return shortcut.get();
    }
    public final void setShortcut(Boolean shortcut) {
        this.shortcut.set(shortcut);
    }
    public final BooleanProperty directionProperty() {
        return direction;
    }
    public final Boolean getDirection() {
        return direction.get();
    }
    public final void setDirection(Boolean direction) {
        this.direction.set(direction);
    }
    
}
