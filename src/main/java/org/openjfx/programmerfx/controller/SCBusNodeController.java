package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;

/**
 * Diese Klasse dient der Darstellung der tatsächlichen oder gespeichertenn
 * Ausgänge innerhalb der Element-Boxen eines virtuellen Gerätes. Sie übernimmt
 * das Anzeigen des Namens, ggf. die Verknüpfung von tatsächlichem und gespeichertenm Ausgang und das
 * erstellen und entnehmen von Drag&Drop-Objekten.
 * 
 */
public class SCBusNodeController implements Initializable {

	private SCOperator device;
	private ArrayList<CommandNode> nodes = new ArrayList<>();
	private BooleanProperty isNew = null;
	private BooleanProperty isDeleted = null;
	private ObjectProperty<SCBusNodeController> mappedTo = new SimpleObjectProperty<>();
	private BooleanProperty isOk = new SimpleBooleanProperty(false);
	private PseudoClass newClass;
	private PseudoClass delClass;
	private PseudoClass mappedClass;
	private PseudoClass hoverClass;
	private CheckMenuItem newItem;
	private CheckMenuItem deleteItem;
	private ContextMenu contextMenu;

	/**
	 * Two formats let a drop target tell whether the dragged row is an actual or a stored output;
	 * only the opposite kind is accepted.
	 */
	private static final DataFormat DRAGGABLE_ACTUALBUS_TYPE = new DataFormat("draggable-actual-bus");
	private static final DataFormat DRAGGABLE_STOREDBUS_TYPE = new DataFormat("draggable-stored-bus");

	@FXML
	private ImageView image;
	@FXML
	private Label typelabel;
	@FXML
	private Label namelabel;
	@FXML
	private HBox parent;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Kontext-Menu zur Definition der Verknüpfung von Ausgängen und von
		// eventuellen Ausgangsgelöschtmarkierungen
		newItem = new CheckMenuItem(rb.getString("AddMenu"));
		// The menu item's selected state is used directly as the isNew flag, so ticking the item
		// and calling setIsNew change the same property.
		isNew = newItem.selectedProperty();
		// setIsNew writes isNew again with the same value, which fires no second change, so this
		// listener does not loop.
		isNew.addListener((o, ov, nv) -> setIsNew(nv));
		deleteItem = new CheckMenuItem(rb.getString("RemoveMenu"));
		isDeleted = deleteItem.selectedProperty();
		isDeleted.addListener((o, ov, nv) -> setIsDeleted(nv));
		contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(newItem, deleteItem);
		parent.setOnContextMenuRequested(e -> contextMenu.show(parent, e.getScreenX(), e.getScreenY()));
		parent.setOnMouseClicked((MouseEvent e) -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				contextMenu.hide();
			}
		});

		// Definition der visuellen Repräsentation des neuen, des gelöscht-
		// markierten, des verknüpften und des hover-Zustands
		newClass = PseudoClass.getPseudoClass("new");
		delClass = PseudoClass.getPseudoClass("delete");
		mappedClass = PseudoClass.getPseudoClass("mapped");
		hoverClass = PseudoClass.getPseudoClass("hover");
		isNew.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(newClass, nv));
		isDeleted.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(delClass, nv));
		// Any non-null mapping turns on the mapped style; clearing to null turns it off.
		mappedTo.addListener((o, ov, nv) -> parent.pseudoClassStateChanged(mappedClass, nv != null));

		// Eine Verbindung liegt vor, wenn ein neuer Ausgang definiert wurde,
		// ein alter gelöscht wurde oder ein Verknüpfung vorgenommen wurde
		isOk.bind((isNew.or(isDeleted)).or(mappedTo.isNotNull()));

		// Hovering a mapped row also highlights its partner, so a pair can be seen together.
		parent.hoverProperty().addListener((o, ov, nv) -> {
			if (mappedTo.getValue() != null) {
				mappedTo.getValue().setHover(nv);
			}
		});

		// Drag&Drop-Start-Verarbeitung eines Objektes.
		// Stellt ein ClipboardContent mit den entsprechenden details zur
		// Verfügung
		parent.setOnDragDetected((MouseEvent e) -> {
			Dragboard db = parent.startDragAndDrop(TransferMode.LINK);
			// The drag image is a snapshot of the whole row taken at drag start.
			db.setDragView(parent.snapshot(null, null));
			ClipboardContent content = new ClipboardContent();
			if (getDevice().getIsActualBus()) {
				// The payload is only the device index; drop handlers find the source controller
				// through the gesture source instead.
				content.put(DRAGGABLE_ACTUALBUS_TYPE, getDevice().getIdx());
			} else {
				content.put(DRAGGABLE_STOREDBUS_TYPE, getDevice().getIdx());
			}
			db.setContent(content);
			e.consume();
		});

		// Drag&Drop-Enter-Verarbeitung des Objektes.
		// Lässt nur den Typ des daruf gezogenen Objektes zu, den das Objekt
		// selbst nicht darstellt.
		parent.setOnDragEntered((DragEvent e) -> {
			if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
					|| (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
				// Assumes the gesture source is this row's HBox and that its parent carries the
				// source controller as user data; any other drag source here would throw a
				// ClassCastException.
				SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
				// Only outputs of the same operator type may be linked to each other.
				if (source.getDevice().getOpType() == getDevice().getOpType()) {
					source.setHover(true);
					setHover(true);
				}
			}
		});

		// Drag&Drop-Exit-Verarbeitung des Objektes.
		// Lässt nur den Typ des daruf gezogenen Objektes zu, den das Objekt
		// selbst nicht darstellt.
		parent.setOnDragExited((DragEvent e) -> {
			if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
					|| (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
				SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
				if (source.getDevice().getOpType() == getDevice().getOpType()) {
					source.setHover(false);
					setHover(false);
				}
			}
		});

		// Drag&Drop-Over-Verarbeitung des Objektes.
		// Lässt nur den Typ des daruf gezogenen Objektes zu, den das Objekt
		// selbst nicht darstellt.
		parent.setOnDragOver((DragEvent e) -> {
			if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
					|| (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
				SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
				if (source.getDevice().getOpType() == getDevice().getOpType()) {
					// Without accepting LINK here, the drop handler is never called for this
					// target.
					e.acceptTransferModes(TransferMode.LINK);
				}
			}
		});

		// Drag&Drop-Drop-Verarbeitung des Objektes.
		// Nimmt, entsprechend Art des daruf gezogenen Objektes eine Verknüpfung
		// vor
		parent.setOnDragDropped((DragEvent e) -> {
			if ((getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_STOREDBUS_TYPE))
					|| (!getDevice().getIsActualBus() && e.getDragboard().hasContent(DRAGGABLE_ACTUALBUS_TYPE))) {
				SCBusNodeController source = (SCBusNodeController) ((HBox) e.getGestureSource()).getParent().getUserData();
				if (source.getDevice().getOpType() == getDevice().getOpType()) {
					// Both sides are linked so the mapping is symmetric; each call also clears the
					// other side's new/delete marks.
					setIsMapped(source);
					source.setIsMapped(this);
					e.setDropCompleted(true);
				} else {
					// The drop is reported as failed, so the source sees no completed transfer.
					e.setDropCompleted(false);
				}
			} else {
				e.setDropCompleted(false);
			}
			e.consume();
		});
	}

	/**
	 * Ereugt die grafische Darstellung des Objektes, übernimmt die entsprechenden
	 * Knoden-Nummern-Werte und den Namen des daraf zu grammierenden virtuellen 
	 * Gerätes.
	 * @param device der Datensatz des zu programmierenden virtuellen Gerätes
	 * @see CommandNode
	 */
	public void setDevice(SCOperator device) {
		// Setzt das zu verwendende Gerät
		this.device = device;
		// Speichert die Nodes für spätere Verwendung
		device.getNodes().forEach(n -> nodes.add(n));
		typelabel.setText(device.getObjectType());
		if (device.getIsActualBus()) {
			// Actual outputs show a name only once mapped to a stored one, in setIsMapped.
			namelabel.setText(null);
		} else {
			namelabel.setText(device.getDisplayName());
		}
		// Höhe: je 8 Ausgänge eine Zeile von 40 Pixeln
		parent.setPrefHeight(device.getNumOut() / 8 * 40 - 4);
		parent.setMaxHeight(device.getNumOut() / 8 * 40 - 4);
		// Only actual outputs can be marked new and only stored ones can be marked deleted.
		newItem.setVisible(device.getIsActualBus());
		deleteItem.setVisible(!device.getIsActualBus());
	}

	/**
	 * 
	 * @return Liste der CommandNode-Objekte
	 * @see CommandNode
	 */
	public ArrayList<CommandNode> getNodes() {
		return nodes;
	}

	/**
	 * 
	 * @return Der Datensatz des virtuellen Gerätes
	 * @see SCOperator
	 */
	public SCOperator getDevice() {
		return device;
	}

	/**
	 * 
	 * @return Informiert über den Status der Neu-Option des Objektes
	 */
	public boolean getIsNew() {
		return isNew.getValue();
	}

	/**
	 * 
	 * @return Informiert über den Status der Löschoption des Objektes
	 */
	public boolean getIsDeleted() {
		return isDeleted.getValue();
	}

	/**
	 * 
	 * @return gibt das aktuell damit verknüpfte Objekt zurück, oder null.
	 */
	public SCBusNodeController getMappedTo() {
		return mappedTo.getValue();
	}

	/**
	 * Setzt den Status hover (über dem Cursor) des Objektes
	 * @param h wenn true, ist das Objekt im hover-Status
	 */
	public void setHover(boolean h) {
		parent.pseudoClassStateChanged(hoverClass, h);
	}
	
	/**
	 * Setzt den Status der "ist zu neu"-markierung und entfernt ggf. 
	 * existierende Verknüpfungen oder die "ist zu löschen"-markierung
	 * @param choice zu neues Objekt wenn true
	 */
	public void setIsNew(boolean choice) {
		// Clears the partner first so the link is removed on both sides and no stale
		// back-reference remains.
		if (mappedTo.getValue() != null) {
			mappedTo.getValue().setIsMapped(null);
			mappedTo.setValue(null);
		}
		isDeleted.setValue(false);
		isNew.setValue(choice);
	}

	/**
	 * Setzt den Status der "ist zu löschen"-markierung und entfernt ggf. 
	 * existierende Verknüpfungen oder die "ist zu neu"-markierung
	 * @param choice wenn true "gelöscht"-markiert
	 */	
	public void setIsDeleted(boolean choice) {
		if (mappedTo.getValue() != null) {
			mappedTo.getValue().setIsMapped(null);
			mappedTo.setValue(null);
		}
		isNew.setValue(false);
		isDeleted.setValue(choice);
	}

	/**
	 * Setzt eine Verknüpfung zu einem anderen SCBusNodeController-Objekt, entfernt ggf. eine
	 * andere vorhandene Verknüpfung oder eine der markierungen "zu neu" oder
	 * "zu löschen".
	 * @param w Damit zu verknüpfendes Objekt, oder null
	 */
	public void setIsMapped(SCBusNodeController w) {
		// The own link is cleared before calling old.setIsMapped(null), so that call finds no
		// mapping and does not call back here, which would recurse without end.
		if (mappedTo.getValue() != null) {
			SCBusNodeController old = mappedTo.getValue();
			mappedTo.setValue(null);
			old.setIsMapped(null);
			old.setHover(false);
			if (old.getDevice().getIsActualBus()) {
				// The old partner's name label is cleared only when it is an actual output,
				// because only those show the mapped name.
				old.namelabel.setText(null);
			}
		}
		// The marks are cleared before the link is set, since their listeners clear any link.
		isNew.setValue(false);
		isDeleted.setValue(false);
		mappedTo.setValue(w);
		// Only the actual side shows the name of the stored output it is mapped to.
		if (w != null && device.getIsActualBus()) {
			namelabel.setText(w.getDevice().getName());
		}
	}
	/**
	 * Setzt die Verknüpfung des Objektes allgemein zurück
	 */	
	public void resetChoice() {
		// Unlike setIsMapped(null), this does not unlink the partner, which still points at this
		// row.
		isNew.setValue(false);
		isDeleted.setValue(false);
		mappedTo.setValue(null);
		if (device.getIsActualBus()) {
			namelabel.setText(null);
		}
	}

	/**
	 * Informiert darüber, ob der Ausgang verknüpft, zu löschen oder neu
	 * zu definieren ist.
	 * @return Einen Boolean-Property-Wert
	 */	
	public BooleanProperty isOkProperty() {
		return isOk;
	}
}
