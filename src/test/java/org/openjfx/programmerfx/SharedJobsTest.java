/*
 * Tests the jobs every device has in common: scan, rename, network settings, set IP, stopping
 * while a request waits, about, manual and quit. Four devices are started once, and the tests run
 * in a fixed order because each one builds on names and states left by the earlier ones. Rektor
 * becomes Rektor2 in test 2, S88 becomes S88b in test 3, and Fresh is named in test 4 and stopped
 * in tests 5 and 6. The static helpers load FXML views, find tree cells and menu items, press
 * Enter, and answer dialogs, always on the FX thread through `Harness.fx`.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.DummyDevice;
import org.openjfx.programmerfx.controller.NetworkSettingsController;

import standin.StandInDevice;

/**
 * The jobs every device shares: scan, rename, network settings, set IP, about, manual and quit,
 * against stand-in devices of each type.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SharedJobsTest {

	@BeforeAll
	static void start() throws Exception {
		// The fourth device, named Fresh unconfigured, is the one the set-IP test gives a name.
		Harness.start("03 10.88.0.10 Rektor", "09 10.88.0.11 Shift", "0A 10.88.0.12 S88", "09 10.88.0.88 Fresh unconfigured");
	}

	@Test
	@Order(1)
	void scanFindsEveryDeviceWithNameVersionAndTooltip() throws Exception {
		// Each row pairs a device name with the last part of its address; the expected tooltip has
		// three lines: type, IP and NW.
		for (String[] d : new String[][] {{"Rektor", "10"}, {"Shift", "11"}, {"S88", "12"}}) {
			DeviceObject device = Harness.device(d[0]);
			assertEquals("v01.04.00", device.getVersion());
			assertEquals(device.getObjectType() + "\nIP: 10.88.0." + d[1] + "\nNW: 10.88.0.255", device.getTooltip());
			assertEquals(d[0], device.getDisplayName());
		}
	}

	@Test
	@Order(2)
	void renameInTreeWritesNameAndRescanShowsIt() throws Exception {
		DeviceObject device = Harness.device("Rektor"), s88 = Harness.device("S88");
		Harness.fx(() -> {
			// The tree reuses a cell for other rows as they move: this one edits S88, goes to an
			// empty row while editing, then shows the Rektor row and renames it.
			TreeCell<?> reused = cell(s88);
			// The first context-menu item starts editing. Setting the index to the expanded item
			// count moves the cell one past the last row, and that must end the edit.
			reused.getContextMenu().getItems().get(0).fire();
			reused.updateIndex(Harness.tree().getExpandedItemCount());
			assertFalse(reused.isEditing());
			reused.updateIndex(Harness.tree().getRow(Harness.tree().getRoot().getChildren().stream().filter(i -> i.getValue() == device)
					.findFirst().orElseThrow()));
			// The second edit, now on the Rektor row, must show "Rektor" and not the S88 text left
			// from the first edit.
			reused.getContextMenu().getItems().get(0).fire();
			TextField field = (TextField) reused.getGraphic();
			assertEquals("Rektor", field.getText());
			field.setText("Rektor2");
			enter(field);
			return null;
		});
		Harness.waitUntil("the device takes the name", () -> "Rektor2".equals(Harness.standIn.device("Rektor").getName()));
		List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
		// Records for each change to the root's device list whether it arrived on the FX thread; a
		// single false fails the next assert.
		Harness.tree().getRoot().getValue().getItems().addListener((ListChangeListener<Object>) c -> onFxThread.add(Platform.isFxApplicationThread()));
		Harness.rescan(3);
		assertFalse(onFxThread.contains(false), "the scan adds the devices on the FX thread");
		assertEquals("10.88.0.10", Harness.<DeviceObject>device("Rektor2").getIpAddress());
	}

	@Test
	@Order(3)
	void networkSettingsApplyAndRefuseABadMac() throws Exception {
		// The view is loaded on its own, outside any tab, and its controls are reached by fx:id.
		Map<String, Object> view = networkSettings(Harness.device("S88"));
		Harness.fx(() -> {
			((TextField) view.get("devicename")).setText("S88b");
			((TextField) view.get("ipaddress")).setText("10.88.0.13");
			((Button) view.get("applybutton")).fire();
			return null;
		});
		StandInDevice standIn = Harness.standIn.device("S88");
		assertEquals("S88b", standIn.getName());
		assertEquals(InetAddress.getByName("10.88.0.13"), standIn.getAddress());
		Harness.rescan(3);
		DeviceObject device = Harness.device("S88b");
		Map<String, Object> reread = networkSettings(device);
		assertEquals("10.88.0.13", ((TextField) reread.get("ipaddress")).getText());
		// The second apply uses a MAC with only five groups, so the device name must stay S88b.
		Harness.fx(() -> {
			((TextField) reread.get("devicename")).setText("S88c");
			((TextField) reread.get("macaddress")).setText("02:4C:44:0A:00");
			((Button) reread.get("applybutton")).fire();
			return null;
		});
		assertEquals("S88b", standIn.getName());
	}

	@Test
	@Order(4)
	void setIpOfAnUnconfiguredDeviceMakesItFound() throws Exception {
		menu("setipmenu");
		// Waits for the selected tab to belong to a DummyDevice and for its apply button to exist.
		Harness.waitUntil("the set-IP tab", () -> Harness.folder().getSelectionModel().getSelectedItem().getUserData() instanceof DummyDevice
				&& Harness.folder().getSelectionModel().getSelectedItem().getContent().lookup("#applybutton") != null);
		Harness.fx(() -> {
			Tab tab = Harness.folder().getSelectionModel().getSelectedItem();
			// The address field must already hold the unconfigured device's address.
			assertEquals("10.88.0.88", ((TextField) Harness.find(tab.getContent(), "ipaddress")).getText());
			((TextField) Harness.find(tab.getContent(), "devicename")).setText("Fresh");
			((Button) Harness.find(tab.getContent(), "applybutton")).fire();
			return null;
		});
		Harness.rescan(4);
		assertEquals("10.88.0.88", Harness.<DeviceObject>device("Fresh").getIpAddress());
	}

	@Test
	@Order(5)
	void aDeviceStoppedWhileWaitingForTheLineLeavesTheOthersWorking() throws Exception {
		DeviceObject silent = Harness.device("Fresh"), waiting = Harness.device("Shift"), other = Harness.device("Rektor2");
		// Fresh is stopped so its request never gets an answer; 300 ms later a request to Shift is
		// sent while the first one still waits.
		Harness.standIn.device("Fresh").stop();
		ExecutorService pool = Executors.newCachedThreadPool();
		Future<byte[]> unanswered = pool.submit(() -> silent.sendPacket((byte) 0x0F, null, 11090));
		Thread.sleep(300);
		Future<byte[]> stopped = pool.submit(() -> waiting.sendPacket((byte) 0x0F, null, 11090));
		Thread.sleep(300);
		// A rescan stops the old devices on the FX thread while their requests may still wait.
		Harness.fx(() -> {
			// Stopping Shift on the FX thread must end both waiting requests with null within 10
			// s, while Rektor2 still answers.
			waiting.stop();
			return null;
		});
		assertNull(unanswered.get(10, TimeUnit.SECONDS));
		assertNull(stopped.get(10, TimeUnit.SECONDS));
		assertNotNull(pool.submit(() -> other.sendPacket((byte) 0x0F, null, 11090)).get(10, TimeUnit.SECONDS));
	}

	@Test
	@Order(6)
	void renamingADeviceThatDoesNotAnswerLeavesTheWindowFree() throws Exception {
		DeviceObject silent = Harness.device("Fresh");
		Harness.standIn.device("Fresh").stop();
		// The time is taken around the FX call only; the limit of 1200 ms is half of the 2.4 s the
		// three unanswered tries take.
		long start = System.currentTimeMillis();
		Harness.fx(() -> {
			TreeCell<?> cell = cell(silent);
			cell.startEdit();
			((TextField) cell.getGraphic()).setText("Fresh2");
			enter((TextField) cell.getGraphic());
			return null;
		});
		// Three unanswered tries take 2.4 s; the window does not wait for them.
		long took = System.currentTimeMillis() - start;
		assertTrue(took < 1200, "the window waited " + took + " ms");
		// A non-null style is the mark the unanswered rename leaves on the row.
		Harness.waitUntil("the unanswered rename marks the row", () -> silent.styleProperty().get() != null);
	}

	@Test
	@Order(7)
	void aboutShowsVersionAndJava() throws Exception {
		String text = pressingOk(() -> menuItem("aboutmenu").fire());
		assertTrue(text.startsWith("Version 2.4\n"), text);
		assertTrue(text.endsWith("Java " + System.getProperty("java.version")), text);
	}

	@Test
	@Order(8)
	void manualTabShowsTheManualPage() throws Exception {
		menu("manualmenu");
		Harness.waitUntil("the manual page loads", () -> Harness.folder().getSelectionModel().getSelectedItem().getContent() instanceof WebView web
				&& "Manual (stand-in)".equals(web.getEngine().getTitle()));
	}

	@Test
	@Order(9)
	void quitSavesWindowPlaceAndNextStartRestoresIt() throws Exception {
		// x varies from 20 to 69 with the clock, so a value left in the preferences by an earlier
		// run is unlikely to pass by chance.
		double x = 20 + System.currentTimeMillis() % 50, y = 30, w = 700, h = 500;
		// The place and size are set again on every poll until the window actually takes them.
		Harness.waitUntil("the window moves", () -> {
			Harness.stage.setX(x);
			Harness.stage.setY(y);
			Harness.stage.setWidth(w);
			Harness.stage.setHeight(h);
			return Harness.stage.getX() == x && Harness.stage.getWidth() == w;
		});
		// Keeps the FX runtime alive after the close menu shuts the last window, so that a second
		// MainWindow can still be started.
		Platform.setImplicitExit(false);
		menu("closemenu");
		// The saved place is read straight from the user preferences node.
		Preferences pref = Preferences.userRoot().node("LoDi_Programmer");
		assertEquals(x, pref.getDouble("Window_Position_X", 0));
		assertEquals(h, pref.getDouble("Window_Height", 0));
		Stage next = Harness.fx(() -> {
			Stage s = new Stage();
			// A new MainWindow on a fresh stage must restore the place and size saved by the close
			// menu.
			new MainWindow().start(s);
			return s;
		});
		Harness.waitUntil("the window place is restored", () -> next.getX() == x && next.getY() == y
				&& next.getWidth() == w && next.getHeight() == h);
	}

	/** Loads a view as the device settings views embed it and sets up its controller; returns its nodes by fx:id. */
	static Map<String, Object> load(String fxml, Consumer<Object> setup) throws Exception {
		return Harness.fx(() -> {
			// The loader gets the translation bundle so that the FXML's resource keys resolve.
			FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource(fxml),
					ResourceBundle.getBundle("org.openjfx.translation.Translation"));
			loader.load();
			setup.accept(loader.getController());
			// The namespace maps each fx:id to its node.
			return loader.getNamespace();
		});
	}

	static Map<String, Object> networkSettings(DeviceObject device) throws Exception {
		return load("NetworkSettings.fxml", c -> ((NetworkSettingsController) c).setObject(device));
	}

	static void enter(TextField field) {
		// Enter is sent only as KEY_RELEASED; no KEY_PRESSED event is fired.
		field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
	}

	static TreeCell<?> cell(Object item) {
		// Cells are matched by item identity and only among cells that exist; it throws if the
		// item has no cell.
		return (TreeCell<?>) Harness.tree().lookupAll(".tree-cell").stream().filter(c -> ((TreeCell<?>) c).getItem() == item)
				.findFirst().orElseThrow();
	}

	/** Runs the action on the FX thread and presses OK in the dialog it shows; returns the dialog's text. */
	static String pressingOk(Runnable action) throws Exception {
		// A one-element array lets the queued lambda hand the text back.
		String[] text = new String[1];
		Harness.fx(() -> {
			// Queued before the action runs: if the action blocks in showAndWait, the nested event
			// loop still runs this task, which reads the text and presses OK so the action can
			// return.
			Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().ifPresent(p -> {
						text[0] = p.getContentText();
						((Button) p.lookupButton(ButtonType.OK)).fire();
					}));
			action.run();
			return null;
		});
		return text[0];
	}

	static MenuItem menuItem(String id) {
		// Searches only the direct items of each top-level menu, not items inside submenus.
		return ((MenuBar) Harness.stage.getScene().lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
				.filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
	}

	/** Fires the menu item with that fx:id on the FX thread. */
	static void menu(String id) throws Exception {
		Harness.fx(() -> {
			menuItem(id).fire();
			return null;
		});
	}
}
