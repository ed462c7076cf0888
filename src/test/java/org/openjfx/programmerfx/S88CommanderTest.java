package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.waitUntil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.S88.S88BusObject;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;

import standin.S88Handler;
import standin.StandInDevice;

/**
 * S88-Commander: bus view, programming, names, the module view with its levels, the config, and
 * events on split buses, against the stand-in's bus (positions 0-6: generic 16 and 8, GBM8 10,
 * RM16 11, Infra8 12, generic 8, unprogrammed GBM8).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class S88CommanderTest {
	/**
	 * The pseudo class name is case-sensitive and must match the one the views set.
	 */
	static final PseudoClass OCCUPIED = PseudoClass.getPseudoClass("OCCUPIED");
	static S88Commander dev;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("0A 10.88.0.12 S88");
		dev = Harness.device("S88");
	}

	static S88BusObject bus() {
		// The first bus. With split buses, the device has a second bus at index 1.
		return (S88BusObject) dev.getItems().get(0);
	}

	/** The module at that address, on the FX thread. */
	static S88ModulObject module(int addr) {
		return bus().getItems().stream().filter(m -> m.getAddr() == addr).findFirst().orElse(null);
	}

	static void console(String line) {
		Harness.standIn.console("S88 " + line);
	}

	static void click(Node node) throws Exception {
		fx(() -> {
			// Calls the click handler directly with a null event. It fails if the node has no
			// handler or if the handler reads the event.
			node.getOnMouseClicked().handle(null);
			return null;
		});
	}

	/** What column c of the table shows, row by row. */
	static List<Object> column(TableView<?> table, int c) throws Exception {
		// Reads each row's value with getCellData, independent of which cells are rendered.
		return fx(() -> java.util.stream.IntStream.range(0, table.getItems().size()).mapToObj(i -> (Object) table.getColumns().get(c).getCellData(i)).toList());
	}

	/** Rescans the bus from its menu and waits for the new modules. */
	static void rescan() throws Exception {
		S88BusObject bus = bus();
		List<S88ModulObject> old = fx(() -> {
			bus.getMenu(null).getItems().get(0).fire();
			// Copied in the same FX call as the rescan, so it holds the modules from before the
			// rescan.
			return List.copyOf(bus.getItems());
		});
		waitUntil("the rescan", () -> bus.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED && !bus.getItems().isEmpty()
				&& bus.getItems().stream().allMatch(m -> !old.contains(m) && m.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED));
	}

	static Tab reopen(TreeObject<?> o) throws Exception {
		// Copied because closing tabs changes the list. Every tab showing o is closed, so open
		// builds a new view.
		for (Tab t : fx(() -> List.copyOf(Harness.folder().getTabs())))
			if (t.getUserData() == o)
				Harness.close(t);
		Tab tab = Harness.open(o);
		waitUntil("the view loads", () -> o.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED);
		return tab;
	}

	/** Whether the label with that text below root shows occupied. */
	static boolean occupied(Node root, String text) {
		// Input labels read "address.input". For example, input 3 of the module at address 10 is
		// "10.3".
		return root.lookupAll("*").stream().filter(l -> l instanceof Label).anyMatch(l -> text.equals(((Label) l).getText()) && l.getPseudoClassStates().contains(OCCUPIED));
	}

	@Test
	@Order(1)
	void busViewListsModulesShowsEventsAndRescans() throws Exception {
		Tab tab = Harness.open(bus());
		TableView<?> table = find(tab.getContent(), "s88bustable");
		waitUntil("the modules", () -> table.getItems().size() == 7);
		assertTrue(column(table, 0).stream().allMatch(icon -> icon instanceof ImageView));
		assertEquals(List.of("Generic 16", "Generic 8", "GBM 8", "RM 16", "DC-Car-8Com", "Generic 8", "Unprogrammed module"), column(table, 1));
		assertEquals(List.of(0, 1, 10, 11, 12, 5, 255), column(table, 2));
		// Positions 2 and 3 hold addresses 10 and 11, so these show as "10.3" and "11.9".
		console("occupy 2 3");
		console("occupy 3 9");
		waitUntil("the input event shows", () -> occupied(table, "10.3") && occupied(table, "11.9"));
		// Sorted by address, a row's cell shows another module than before: GBM 8 where RM 16 was,
		// then the unprogrammed module where Generic 16 was; a status event still finds its module.
		sort(table, TableColumn.SortType.ASCENDING);
		assertEquals(List.of(0, 1, 5, 10, 11, 12, 255), column(table, 2));
		// If the cell had kept the earlier module's state, the "9" occupied on RM 16 would show as
		// "10.9".
		assertFalse(fx(() -> occupied(table, "10.9")), "an input keeps no state of the module shown before");
		sort(table, TableColumn.SortType.DESCENDING);
		assertEquals(List.of(255, 12, 11, 10, 5, 1, 0), column(table, 2));
		// Only Generic 16 at address 0 shows a "0.1"; the unprogrammed module shows none.
		assertEquals(1L, fx(() -> table.lookupAll("*").stream().filter(l -> l instanceof Label && "0.1".equals(((Label) l).getText())).count()), "no inputs shown for the unprogrammed module");
		console("power 2 on");
		waitUntil("the power of the module at position 2", () -> module(10).getPower());
		rescan();
		// Input 3 is read from the device again after the rescan; input 2 was never occupied.
		waitUntil("the input read after the rescan", () -> occupied(table, "10.3") && !occupied(table, "10.2"));
	}

	@Test
	@Order(2)
	void programsTheModuleInProgrammingMode() throws Exception {
		Node v = Harness.open(bus()).getContent();
		ComboBox<Integer> addr = find(v, "addrcombo");
		console("occupy 3 5");
		waitUntil("the input event shows", () -> occupied(v, "11.5"));
		console("prog 6");
		// Position 6 is the unprogrammed module, listed at 255.
		waitUntil("programming mode", () -> module(255) != null && module(255).getProgMode());
		// Offered addresses leave out those in use. After programming to 1, the next offer is 2.
		assertEquals(1, fx(() -> addr.getValue()));
		assertFalse(fx(() -> addr.getItems().contains(10) || addr.getItems().contains(12)));
		fx(() -> {
			((TextField) find(v, "modulename")).setText("Block A");
			((Button) find(v, "applybutton")).fire();
			return null;
		});
		waitUntil("the programmed module after the rescan", () -> !find(v, "applybutton").isDisabled()
				&& bus().getItems().stream().anyMatch(m -> m.getAddr() == 1 && "Block A".equals(m.getName())));
		assertEquals(2, fx(() -> addr.getValue()));
		assertFalse(fx(() -> addr.getItems().contains(1)));
		assertTrue(fx(() -> occupied(v, "11.5")), "an occupied input still shows occupied");
		assertFalse(fx(() -> v.lookupAll("*").stream().anyMatch(r -> r instanceof TableRow && ((TableRow<?>) r).isEmpty() && r.getStyleClass().contains("flash-highlight"))),
				"no empty row flashes");
		// With no address chosen, as when the view opened before the bus was read, Apply fails and is offered again.
		fx(() -> {
			// Leaves the address choice with no value.
			addr.getSelectionModel().clearSelection();
			((Button) find(v, "applybutton")).fire();
			return null;
		});
		waitUntil("Apply offered again", () -> !find(v, "applybutton").isDisabled() && bus().getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED);
	}

	@Test
	@Order(3)
	void renamesModuleAndChannel() throws Exception {
		Node v = reopen(fx(() -> module(10))).getContent();
		click(input(v, 1));
		fx(() -> {
			((TextField) find(v, "channelnameedit")).setText("Track 2");
			((Button) find(v, "channelnameapplybutton")).fire();
			((TextField) find(v, "modulenameedit")).setText("Entry");
			((Button) find(v, "modulnameapplybutton")).fire();
			return null;
		});
		waitUntil("both written", () -> !find(v, "channelnameapplybutton").isDisabled() && !find(v, "modulnameapplybutton").isDisabled());
		rescan();
		Node w = reopen(fx(() -> module(10))).getContent();
		waitUntil("the names read back", () -> "[10] Entry".equals(((Label) find(w, "modulename")).getText())
				&& "Track 2".equals(((Label) find(input(w, 1), "inputname")).getText())
				&& (dev.getBundle().getString("s88ChannelLabelText") + "1").equals(((Label) find(input(w, 0), "inputname")).getText()));
	}

	@Test
	@Order(4)
	void moduleViewShowsInputsCurrentsLocosAndAppliesLevels() throws Exception {
		rescan();
		console("occupy 2 1");
		console("loco 2 0 1234 R");
		console("current 2 0 51");
		console("power 2 on");
		waitUntil("the events", () -> module(10).getPower() && !((S88RailComInputChannel) module(10).getChannel(0)).getDccAddrs().isEmpty());
		Node v = reopen(fx(() -> module(10))).getContent();
		waitUntil("input, current and loco", () -> occupied(v, "10.1")
				&& ((ProgressBar) find(input(v, 0), "current")).getProgress() == 51 / 255.0
				&& ((HBox) find(input(v, 0), "lokparent")).getChildren().stream().anyMatch(l -> "1234".equals(((Label) l).getText())));
		levels(v, 0, 70, 130, 40, "levelsapplyallbutton");
		levels(v, 1, 60, 120, 30, "levelsapplybutton");
		// Input 4 clicked right after Apply for input 3: the levels still go to input 3. The
		// task is held at its start until the click is done.
		CountDownLatch clicked = new CountDownLatch(1);
		// Holds the apply task at its first status change until the click on input 4 is done. The
		// FX thread is never blocked, so the click can still run.
		ChangeListener<Object> hold = (o, a, b) -> {
			if (!Platform.isFxApplicationThread())
				try {
					clicked.await();
				} catch (InterruptedException e) {
				}
		};
		S88ModulObject gbm = fx(() -> module(10));
		fx(() -> {
			gbm.childrenLoadedStatusProperty().addListener(hold);
			input(v, 2).getOnMouseClicked().handle(null);
			((Slider) find(v, "detectlevel")).setValue(65);
			((Button) find(v, "levelsapplybutton")).fire();
			// Clicked while the task for input 3 is held.
			input(v, 3).getOnMouseClicked().handle(null);
			return null;
		});
		clicked.countDown();
		waitUntil("Apply done", () -> !find(v, "levelsapplybutton").isDisabled());
		fx(() -> {
			gbm.childrenLoadedStatusProperty().removeListener(hold);
			return null;
		});
		Node i = reopen(fx(() -> module(12))).getContent();
		levels(i, 0, 50, 0, 0, "levelsapplyallbutton");
		levels(i, 2, 90, 0, 0, "levelsapplybutton");
		rescan();
		Node w = reopen(fx(() -> module(10))).getContent();
		// Input 2 keeps 65 from the held apply. Inputs 3 and 5 keep the apply-all levels from
		// input 0, and input 1 keeps its own.
		assertEquals(List.of(60.0, 120.0, 30.0, 70.0, 130.0, 40.0, 65.0, 70.0), fx(() -> List.of(level(w, 1, "detectlevel"), level(w, 1, "shortcutlevel"),
				level(w, 1, "railcomlevel"), level(w, 5, "detectlevel"), level(w, 5, "shortcutlevel"), level(w, 5, "railcomlevel"),
				level(w, 2, "detectlevel"), level(w, 3, "detectlevel"))));
		Node j = reopen(fx(() -> module(12))).getContent();
		// Apply-all sets 50 on every input. Input 2 then gets 90.
		assertEquals(List.of(90.0, 50.0), fx(() -> List.of(level(j, 2, "detectlevel"), level(j, 5, "detectlevel"))));
	}

	@Test
	@Order(5)
	void appliesConfig() throws Exception {
		Node v = reopen(dev).getContent();
		fx(() -> {
			((Spinner<Integer>) find(v, "bus1cnt")).getValueFactory().setValue(7);
			((Spinner<Integer>) find(v, "bus2cnt")).getValueFactory().setValue(1);
			((ChoiceBox<Integer>) find(v, "busspeed")).setValue(2);
			((ComboBox<Integer>) find(v, "bus1switchondelay")).setValue(250);
			ComboBox<?> typed = find(v, "bus2switchoffdelay");
			typed.getEditor().setText("300 ms");
			// Pressing and releasing Enter commits the typed text. "300 ms" reads back as 30.
			typed.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			typed.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
			((Button) find(find(v, "s88parent"), "applybutton")).fire();
			return null;
		});
		waitUntil("the bus follows the counts", () -> bus().getItems().size() == 9);
		// The listener of the old setup must end once the new one starts, leaving exactly one.
		waitUntil("one event listener, the new setup's", () -> listeners() == 1);
		Node w = reopen(dev).getContent();
		// The two delays left untouched keep 100 and 10.
		assertEquals(List.of(7, 1, 2, 250, 100, 10, 30), fx(() -> List.of(((Spinner<?>) find(w, "bus1cnt")).getValue(), ((Spinner<?>) find(w, "bus2cnt")).getValue(),
				((ChoiceBox<?>) find(w, "busspeed")).getValue(), ((ComboBox<?>) find(w, "bus1switchondelay")).getValue(),
				((ComboBox<?>) find(w, "bus1switchoffdelay")).getValue(), ((ComboBox<?>) find(w, "bus2switchondelay")).getValue(),
				((ComboBox<?>) find(w, "bus2switchoffdelay")).getValue())));
	}

	/**
	 * Split buses (bus 1: 7, bus 2: 1 module of 16 inputs, Generic 16 at address 8): an input event
	 * of the module on bus 2 by its address; then, with modules named by position, a current for
	 * the first module on bus 2 (position 128) and one for GBM 8 (position 2) in one event.
	 */
	@Test
	@Order(6)
	void eventsReachModulesOnBothBuses() throws Exception {
		S88Handler hw = (S88Handler) Harness.standIn.device("S88").getHandler();
		hw.split = 1;
		splitRescan();
		// The first module on the second bus.
		S88ModulObject second = fx(() -> (S88ModulObject) dev.getItems().get(1).getItems().get(0));
		console("occupy 8 3");
		// Input 3 in the event is channel index 2, because channels count from 0.
		waitUntil("the input of the module on bus 2", () -> second.getChannel(2).occupiedProperty().get());
		hw.useAddr = 0;
		splitRescan();
		// Position 0x80 is 128, the first module on bus 2. Only GBM 8's value, 77, is checked.
		Harness.standIn.device("S88").sendEvent(hw.subscriber, 0x3A, StandInDevice.bytes(2, 0x80, 0x20, 99, 2, 0x20, 77));
		waitUntil("the current of GBM 8", () -> ((S88RailComInputChannel) module(10).getChannel(0)).currentProperty().get() == 77);
	}

	/** Scans the network again and waits for both buses of the new device. */
	static void splitRescan() throws Exception {
		Harness.rescan(1);
		// The rescan replaces the device object, so dev is fetched again.
		dev = Harness.device("S88");
		waitUntil("both buses", () -> dev.getItems().size() == 2 && dev.getItems().stream().allMatch(b -> b.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED && !b.getItems().isEmpty()));
	}

	/** Sorts the table by its address column, as a click on the column's header does, and lays out its rows. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void sort(TableView<?> table, TableColumn.SortType type) throws Exception {
		fx(() -> {
			TableColumn column = table.getColumns().get(2);
			column.setSortType(type);
			((TableView) table).getSortOrder().setAll(column);
			// Lays out the table, so the cells show the sorted rows before the checks.
			table.layout();
			return null;
		});
	}

	/** The threads that listen for the S88-Commander's events. */
	static long listeners() {
		// Counts threads whose stack is in call() of a nested class of S88Commander.
		return Thread.getAllStackTraces().values().stream().filter(s -> java.util.Arrays.stream(s)
				.anyMatch(f -> f.getClassName().startsWith(S88Commander.class.getName() + "$") && f.getMethodName().equals("call"))).count();
	}

	/** The view of input ch in a module view. */
	static Node input(Node v, int ch) {
		return ((HBox) find(v, "inputparent")).getChildren().get(ch);
	}

	/**
	 * Selects input ch, drags its level sliders to the levels and a little on within the same whole
	 * value, presses the button, then waits until it is done.
	 */
	static void levels(Node v, int ch, int detect, int shortcut, int railcom, String button) throws Exception {
		click(input(v, ch));
		fx(() -> {
			drag(find(v, "detectlevel"), detect);
			drag(find(v, "shortcutlevel"), shortcut);
			drag(find(v, "railcomlevel"), railcom);
			((Button) find(v, button)).fire();
			return null;
		});
		waitUntil(button + " done", () -> !find(v, button).isDisabled());
	}

	/** Sets the slider to the value and then a little on, within the same whole value. */
	static void drag(Slider slider, int value) {
		slider.setValue(value);
		// 70 then 70.4 must still store 70, as the whole value is what reads back.
		slider.setValue(value + 0.4);
	}

	/** The level slider's value after selecting input ch. */
	static double level(Node v, int ch, String slider) {
		// Selecting an input loads its levels into the shared sliders.
		input(v, ch).getOnMouseClicked().handle(null);
		return ((Slider) find(v, slider)).getValue();
	}
}
