/*
 * Drives the programming UI against a simulated LoDi-Rektor and its µCon bus, checking both what
 * the views show and what reaches the device's handler. A single device is started once for the
 * whole class, and all tests share it and its handler `hw`. The lookups `rektor`, `bus`, `module`
 * and `at` read the live tree each time, so they still work after a rescan replaces the objects.
 * Each test changes controls, fires buttons, then polls with `waitUntil` until handler fields and
 * view texts agree. Reopening a tab or rescanning checks that a setting was stored on the device,
 * not only in the old controls.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.beans.property.IntegerPropertyBase;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.AreaChart;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.devices.UCon.UConBusObject;
import org.openjfx.devices.UCon.UConModulObject;

import standin.UConHandler;

/**
 * The LoDi-Rektor (type 0x03): its bus config, the µCon bus with its modules, and their views,
 * against the stand-in device at 10.88.0.10.
 */
class LoDiRektorTest {
	/**
	 * Handler behind the device named "LoDi-Rektor"; tests read its fields to see what the UI
	 * wrote and set fields to put a module back in its normal state.
	 */
	static UConHandler hw;

	/**
	 * Runs once, so state changed by one test is seen by the tests after it; tests that put a
	 * module into a short or unplug it set it back before ending.
	 */
	@BeforeAll
	static void start() throws Exception {
		Harness.start("03 10.88.0.10 LoDi-Rektor");
		hw = (UConHandler) Harness.standIn.device("LoDi-Rektor").getHandler();
	}

	/** The device, the bus and a module, looked up as they stand now (also from the FX thread). */
	static LoDiRektor rektor() {
		// Takes the first child of the tree root, so this assumes the LoDi-Rektor is the only or
		// first device found.
		return (LoDiRektor) Harness.tree().getRoot().getChildren().get(0).getValue();
	}

	static UConBusObject bus() {
		// `orElseThrow` throws while the bus child is not there yet, for example right after a
		// config change; `module` checks for the bus before calling `at` for this reason.
		return (UConBusObject) rektor().getItems().stream().filter(i -> i instanceof UConBusObject).findFirst().orElseThrow();
	}

	/** The module at that address, once it is loaded. */
	static UConModulObject module(int addr) throws Exception {
		// Polls until the bus exists, the address is present and that module's children are
		// loaded, so callers never get a half-loaded module.
		waitUntil("module " + addr + " loads", () -> rektor().getItems().stream().anyMatch(i -> i instanceof UConBusObject) && at(addr) != null && at(addr).getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED);
		return fx(() -> at(addr));
	}

	static UConModulObject at(int addr) {
		// Gives null when no module has that address, unlike `bus()`, which throws; tests use the
		// null to see that a module has moved or been unplugged.
		return bus().getItems().stream().filter(m -> m.getAddr() == addr).findFirst().orElse(null);
	}

	static void click(Node node) throws Exception {
		fx(() -> {
			((ButtonBase) node).fire();
			return null;
		});
	}

	/** Opens the tab and waits until its skins show the node with that id. */
	static Tab open(TreeObject<?> object, String id) throws Exception {
		Tab tab = Harness.open(object);
		// The tab exists before its skins are built, so a lookup made too early would find
		// nothing.
		waitUntil("the view shows " + id, () -> find(tab.getContent(), id) != null);
		return tab;
	}

	/** Closes the tab as its close button does, then opens it again: the view is built anew. */
	static Tab reopen(Tab tab, TreeObject<?> object, String id) throws Exception {
		Harness.close(tab);
		return open(object, id);
	}

	/** Scans the network again, as the scan button does, and waits for the bus modules. */
	static void rescan(int... addrs) throws Exception {
		Harness.rescan(1);
		// Waits for the addresses one after another; each must be present and loaded before the
		// call returns.
		for (int a : addrs)
			module(a);
	}

	@Test
	void busConfigIsWrittenAndReadBackWithTheDccChildForItsModes() throws Exception {
		Tab tab = open(rektor(), "busconfig");
		Node v = find(tab.getContent(), "settingsparent");
		fx(() -> {
			((CheckBox) find(v, "error")).setSelected(true);
			((CheckBox) find(v, "startstop")).setSelected(false);
			((ChoiceBox<Integer>) find(v, "busconfig")).setValue(0);
			return null;
		});
		click(find(v, "applybutton"));
		// The device value and the model value differ for the same choice: choice 0 arrives as raw
		// 2, and choice 3 later arrives as raw 1. A single child, the bus, is left.
		waitUntil("CDE in is applied", () -> hw.cdeRaw == 2 && rektor().getCde() == 0 && rektor().getItems().size() == 1);
		assertEquals(1, hw.errBehaviour);
		assertEquals(0, hw.shortcutShutdown);
		assertTrue(fx(() -> rektor().getItems().get(0) instanceof UConBusObject));

		// Rebuilding the view shows that the checkboxes and the choice come back from the device
		// and are not just the old controls' state.
		Node w = find(reopen(tab, rektor(), "busconfig").getContent(), "settingsparent");
		fx(() -> {
			assertTrue(((CheckBox) find(w, "error")).isSelected());
			assertFalse(((CheckBox) find(w, "startstop")).isSelected());
			assertEquals(0, ((ChoiceBox<Integer>) find(w, "busconfig")).getValue());
			((ChoiceBox<Integer>) find(w, "busconfig")).setValue(3);
			((CheckBox) find(w, "startstop")).setSelected(true);
			return null;
		});
		click(find(w, "applybutton"));
		// Choice 3 adds a DCC child beside the bus, so the item count goes from 1 to 2.
		waitUntil("CD out is applied, with DCC", () -> hw.cdeRaw == 1 && rektor().getCde() == 3
				&& rektor().getItems().stream().anyMatch(i -> i instanceof DCC) && rektor().getItems().size() == 2);
		assertTrue(fx(() -> rektor().getShortcutShutdown()));
		// The config change rebuilds the bus, so this waits until module 1 loads again before
		// later tests use the bus.
		module(1);
	}

	@Test
	void busTableListsModulesAndSwitchesChannels() throws Exception {
		module(6);
		Tab tab = open(bus(), "uconbustable");
		TableView<UConModulObject> table = find(tab.getContent(), "uconbustable");
		// At least six rows and six channel buttons must exist, and module 3 must already report
		// "On", before any cell text is read.
		waitUntil("the table lists the modules with their status", () -> table.getItems().size() >= 6
				&& table.lookupAll(".booster-button2").size() >= 6 && text(table, 3, "statuscolumn").startsWith("On"));
		fx(() -> {
			assertEquals("Booster", text(table, 3, "namecolumn"));
			assertEquals("3", text(table, 3, "addrcolumn"));
			assertEquals("Railspeed", text(table, 2, "namecolumn"));
			// currents of the LoDi-Booster: 20 and 10 of 127 for 1.5 A, shown against 2.5 A
			String[] power = text(table, 3, "powerscale").split(":");
			// 20 × 1.5 / 127 ≈ 0.2362 A, compared to within 0.001.
			assertEquals(20 * 1.5 / 127, Float.parseFloat(power[0]), 0.001);
			assertEquals(10 * 1.5 / 127, Float.parseFloat(power[1]), 0.001);
			return null;
		});
		// a channel toggle of the 10A booster switches it off, and the view shows it
		click(channelButton(table, 6, 0));
		// The device state and the button text are checked together, because the view only follows
		// the device after the toggle has been written.
		waitUntil("channel A of the 10A booster is off", () -> hw.modules[6].statusA == 0
				&& channelButton(table, 6, 0).getText().equals("Off"));
		click(channelButton(table, 6, 0));
		waitUntil("and on again", () -> hw.modules[6].statusA == 1 && channelButton(table, 6, 0).getText().equals("On"));
		// the cell, updated on each toggle, keeps one listener on its channel A state (JavaFX holds
		// a lone change listener as SingleChange, more as Generic)
		assertEquals("SingleChange", fx(() -> {
			// The button sits two levels below its table cell; `channelButton` walks up the same
			// path.
			Object cell = channelButton(table, 6, 0).getParent().getParent();
			java.lang.reflect.Field status = cell.getClass().getDeclaredField("statusa"), helper = IntegerPropertyBase.class.getDeclaredField("helper");
			status.setAccessible(true);
			helper.setAccessible(true);
			return helper.get(status.get(cell)).getClass().getSimpleName();
		}));
	}

	static String text(TableView<?> table, int addr, String column) {
		@SuppressWarnings("unchecked")
		TableColumn<UConModulObject, ?> c = (TableColumn<UConModulObject, ?>) table.getColumns().stream().filter(x -> column.equals(x.getId())).findFirst().get();
		// Reads the column's value for the module with that address, not the cell's text; a
		// missing column or module makes `get()` throw.
		Object v = c.getCellObservableValue(((TableView<UConModulObject>) table).getItems().stream().filter(m -> m.getAddr() == addr).findFirst().get()).getValue();
		return String.valueOf(v);
	}

	/** The channel button (0 = A, 1 = B) in the status cell of the module at that address. */
	@SuppressWarnings("unchecked")
	static Button channelButton(TableView<?> table, int addr, int channel) {
		// Keeps the buttons whose row holds that address. `skip(channel)` makes channel 1 the
		// second match, so A and B depend on the lookup order.
		return (Button) table.lookupAll(".booster-button2").stream()
				.filter(b -> ((TableCell<UConModulObject, ?>) b.getParent().getParent()).getTableRow().getItem().getAddr() == addr)
				.skip(channel).findFirst().get();
	}

	@Test
	void newModuleGetsAFreeAddressAndName() throws Exception {
		// The module is added at address 0 and put into programming mode; later "add 0 0" takes it
		// off the bus again.
		Harness.standIn.console("LoDi-Rektor add 0 3");
		Harness.standIn.console("LoDi-Rektor prog 0");
		waitUntil("the new module shows in programming mode", () -> at(0) != null && at(0).getProgMode());
		Tab tab = open(bus(), "uconbustable");
		ChoiceBox<Integer> choice = find(tab.getContent(), "addrchoice");
		TableView<UConModulObject> table = find(tab.getContent(), "uconbustable");
		// its row is highlighted and blinks; channel toggles update the row meanwhile
		waitUntil("the row is highlighted", () -> highlighted(table) == 1);
		PseudoClass flash = PseudoClass.getPseudoClass("flash-highlight");
		// Waiting for the pseudo-class to appear and then disappear shows that the table toggles
		// it rather than setting it once.
		waitUntil("the rows blink on", () -> table.getPseudoClassStates().contains(flash));
		waitUntil("and off", () -> !table.getPseudoClassStates().contains(flash));
		click(channelButton(table, 0, 0));
		waitUntil("channel A is off", () -> channelButton(table, 0, 0).getText().equals("Off"));
		click(channelButton(table, 0, 0));
		waitUntil("and on", () -> channelButton(table, 0, 0).getText().equals("On"));
		fx(() -> {
			List<Integer> free = choice.getItems();
			// Addresses 0, 1 and 6 are in use on the bus, so the choice must leave them out, while
			// 7 and 63 stay offered.
			assertFalse(free.contains(0) || free.contains(1) || free.contains(6));
			assertTrue(free.contains(7) && free.contains(63));
			choice.setValue(9);
			((TextField) find(tab.getContent(), "modulename")).setText("Booster Nord");
			return null;
		});
		click(find(tab.getContent(), "applybutton"));
		// The module must leave address 0 on the device and in the tree before the test moves on.
		waitUntil("the module moves to 9", () -> hw.modules[9] != null && hw.modules[0] == null && at(0) == null);
		waitUntil("no row is highlighted", () -> at(9) != null && highlighted(table) == 0);
		// a module unplugged in programming mode leaves its row, now empty, unhighlighted
		Harness.standIn.console("LoDi-Rektor add 0 1");
		Harness.standIn.console("LoDi-Rektor prog 0");
		waitUntil("its row is highlighted", () -> highlighted(table) == 1);
		// Unplugging while the module is still in programming mode must also clear the highlight
		// of its now empty row.
		Harness.standIn.console("LoDi-Rektor add 0 0");
		waitUntil("the module and the highlight are gone", () -> at(0) == null && highlighted(table) == 0);
		// A rescan builds fresh module objects, so the name and mode below come from the device.
		rescan(9);
		assertEquals("Booster Nord", fx(() -> at(9).getName()));
		assertFalse(fx(() -> at(9).getProgMode()));
	}

	static long highlighted(TableView<?> table) {
		// Counts rows that carry the `flash-highlight` style class; the blinking checked in the
		// test uses the pseudo-class of the same name on the table.
		return table.lookupAll(".table-row-cell").stream().filter(r -> r.getStyleClass().contains("flash-highlight")).count();
	}

	@Test
	void moduleRenameInTheBusTable() throws Exception {
		module(2);
		Tab tab = open(bus(), "uconbustable");
		TableView<UConModulObject> table = find(tab.getContent(), "uconbustable");
		fx(() -> {
			@SuppressWarnings("unchecked")
			TableColumn<UConModulObject, String> name = (TableColumn<UConModulObject, String>) table.getColumns().get(1);
			int row = table.getItems().indexOf(at(2));
			// Fires the commit event that a finished cell edit would send, with the new name as
			// its value, without opening an editor.
			Event.fireEvent(name, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, name), TableColumn.editCommitEvent(), "Railspeed West"));
			return null;
		});
		waitUntil("the name is stored", () -> "Railspeed West".equals(hw.names[2]));
		rescan(2);
		assertEquals("Railspeed West", fx(() -> at(2).getName()));
	}

	@Test
	void boosterViewsShowStatusChartsAndWriteSettings() throws Exception {
		// The same checks run for three modules that share this view: addresses 1, 3 and 6.
		for (int addr : new int[] {1, 3, 6}) {
			Tab tab = open(module(addr), "sensitychoice");
			Node v = tab.getContent();
			Button aon = find(v, "aon");
			waitUntil("channel A shows on", () -> aon.getText().equals("On"));
			click(aon);
			waitUntil("channel A is off", () -> hw.modules[addr].statusA == 0 && aon.getText().equals("Off"));
			click(aon);
			// A short on channel B must show as "Short" on the B button.
			Harness.standIn.console("LoDi-Rektor short " + addr + " b");
			waitUntil("channel B shows the short", () -> ((Button) find(v, "bon")).getText().equals("Short"));
			// 146 × 17 / 146.0 = 17.0, which `%2.2f` shows as "17.00 V".
			waitUntil("the charts get samples", () -> !((XYChart.Series<?, ?>) ((AreaChart<?, ?>) find(v, "currentchart")).getData().get(0)).getData().isEmpty()
					&& ((Label) find(v, "voltage")).getText().equals(String.format("%2.2f V", 146 * 17 / 146.0)));
			fx(() -> {
				Node choice = find(v, "sensitychoice");
				// The sensitivity control is a `ComboBox` in some of these views and a `ChoiceBox`
				// in others.
				if (choice instanceof ComboBox)
					((ComboBox<Integer>) choice).setValue(40);
				else
					((ChoiceBox<Integer>) choice).setValue(40);
				((Spinner<Integer>) find(v, "pausespinner")).getValueFactory().setValue(9);
				((CheckBox) find(v, "autocheckbox")).setSelected(true);
				// Only some views have the RailCom checkbox; the module at address 1 keeps railcom
				// 0.
				if (find(v, "railcomcheckbox") != null)
					((CheckBox) find(v, "railcomcheckbox")).setSelected(true);
				return null;
			});
			click(find(v, "applybutton"));
			UConHandler.Module m = hw.modules[addr];
			// Checking the auto box is expected to store start mode 0.
			waitUntil("the settings are stored", () -> m.ticks == 40 && m.offTime == 9 && m.startMode == 0);
			assertEquals(addr == 1 ? 0 : 1, m.railcom);
			// Clears the short on channel B so the next view, and later tests, see the channel as
			// on.
			hw.modules[addr].statusB = 1;
			Node w = reopen(tab, at(addr), "sensitychoice").getContent();
			fx(() -> {
				Node choice = find(w, "sensitychoice");
				assertEquals(40, choice instanceof ComboBox ? ((ComboBox<?>) choice).getValue() : ((ChoiceBox<?>) choice).getValue());
				assertEquals(9, ((Spinner<?>) find(w, "pausespinner")).getValue());
				assertTrue(((CheckBox) find(w, "autocheckbox")).isSelected());
				return null;
			});
		}
	}

	@Test
	void cdeShowsItsStatus() throws Exception {
		Tab tab = open(module(4), "cdestatus");
		Label status = find(tab.getContent(), "cdestatus");
		waitUntil("the CDE shows on", () -> status.getText().equals("On"));
		Harness.standIn.console("LoDi-Rektor short 4 a");
		waitUntil("the CDE shows the short", () -> status.getText().equals("Short"));
		// Clears the short on channel A so later tests find the module on.
		hw.modules[4].statusA = 1;
	}

	@Test
	void railspeedSettingsWithLanguageAreWrittenAndReadBack() throws Exception {
		Node v = open(module(2), "scalechoicebox").getContent();
		fx(() -> {
			((ChoiceBox<Integer>) find(v, "scalechoicebox")).setValue(1600);
			((ChoiceBox<Integer>) find(v, "languagechoicebox")).setValue(1);
			((CheckBox) find(v, "lengthcheckbox")).setSelected(true);
			((CheckBox) find(v, "tolerancecheckbox")).setSelected(true);
			return null;
		});
		click(find(v, "settingsapplybutton"));
		UConHandler.Module m = hw.modules[2];
		waitUntil("the settings are stored", () -> m.scale == 1600 && m.language == 1 && m.lenActive == 1 && m.tolActive == 1);
		// Rescans and opens the new object for address 2, so the values shown come from the
		// device.
		rescan(2);
		Node w = open(at(2), "scalechoicebox").getContent();
		fx(() -> {
			assertEquals(1600, ((ChoiceBox<?>) find(w, "scalechoicebox")).getValue());
			assertEquals(1, ((ChoiceBox<?>) find(w, "languagechoicebox")).getValue());
			assertTrue(((CheckBox) find(w, "lengthcheckbox")).isSelected() && ((CheckBox) find(w, "tolerancecheckbox")).isSelected());
			return null;
		});
	}

	@Test
	void trainspeedSettingsAndLiveMeasurement() throws Exception {
		Node v = open(module(5), "scalechoicebox").getContent();
		fx(() -> {
			((ChoiceBox<Integer>) find(v, "scalechoicebox")).setValue(225);
			((CheckBox) find(v, "lengthcheckbox")).setSelected(true);
			return null;
		});
		click(find(v, "settingsapplybutton"));
		waitUntil("the settings are stored", () -> hw.modules[5].scale == 225 && hw.modules[5].lenActive == 1);
		Harness.standIn.console("LoDi-Rektor measure 5 500 180");
		Label speed = find(v, "speedlabel"), length = find(v, "lengthlabel");
		// 500 / 10000 m/s in 1:22.5 is 40.5 km/h
		waitUntil("the measurement shows", () -> speed.isVisible() && length.isVisible());
		assertEquals(String.format("%4.1f km/h", 40.5), fx(speed::getText));
		assertEquals("180 mm", fx(length::getText));
		assertTrue(fx(() -> find(v, "lokleft").isVisible() && find(v, "lokright").isVisible()));
	}

	@Test
	void trainspeedDownloadThatFailsIsReportedAndCanBeTriedAgain() throws Exception {
		Node v = open(module(5), "firmwarebutton").getContent();
		Button button = find(v, "firmwarebutton");
		File hex = File.createTempFile("trainspeed", ".hex");
		hex.deleteOnExit();
		// One 16-byte data record followed by an end-of-file record, in Intel HEX form.
		Files.writeString(hex.toPath(), ":1000000001020304050607080910111213141516D8\n:00000001FF\n");
		SharedJobsTest.pressingOk(() -> {
			FileChooser.answers.add(hex);
			button.fire();
		});
		// A disabled button together with the first byte written means the download is still
		// running.
		waitUntil("the first block is written", () -> button.isDisabled() && hw.modules[5].firmware[0] == 1);
		// the module is unplugged during the download
		Harness.standIn.console("LoDi-Rektor add 5 0");
		waitUntil("the failure is shown", () -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane p
				&& "Download failed".equals(p.getHeaderText())));
		fx(() -> {
			// Presses OK on the first dialog window found, which is the failure dialog waited for
			// above.
			Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
					.ifPresent(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
			return null;
		});
		// Once the dialog is closed, the button must be usable again so the download can be
		// retried.
		assertFalse(fx(button::isDisabled));
		// Plugs module 5 back in and waits for it, so later tests find it on the bus.
		Harness.standIn.console("LoDi-Rektor add 5 5");
		module(5);
	}

	@Test
	void moduleFirmwareDownload() throws Exception {
		UConModulObject booster = module(3);
		File hex = File.createTempFile("booster", ".hex");
		hex.deleteOnExit();
		Files.writeString(hex.toPath(), ":1000000001020304050607080910111213141516D8\n:00000001FF\n");
		// Runs the download directly on the calling thread, with no view involved; `true` means it
		// completed.
		assertTrue(booster.downloadFirmware(hex));
		// Only the first 16 bytes are compared, which is the length of the file's one data record.
		byte[] start = java.util.Arrays.copyOf(hw.modules[3].firmware, 16);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16}, start);
		assertTrue(hw.modules[3].firmwareWritten);
	}
}
