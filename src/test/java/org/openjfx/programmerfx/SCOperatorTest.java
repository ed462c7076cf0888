/*
 * Drives the Shift-Commander bus and operator tabs through the real window and checks the results
 * in two places: the model objects (SCBusObject, SCOperator, CommandNode) and the fields of the
 * device handler `stand` (nodeHandler, nodeOut, nodeState, nodeName, stored, operatorNames).
 * `start` opens the application against one SC device and pins the window before any test runs.
 * Each test first calls `seed`, then changes things in the UI with `act`/`fx` on the FX thread and
 * polls with `waitUntil` until the handler or the model shows the change. Helpers find node views
 * by their layout position, open context menus by firing events, and drag with a shared `Robot`,
 * so screen positions must stay fixed across tests.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.waitUntil;
import static org.openjfx.programmerfx.ShiftCommanderTest.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.controller.SCBusNodeController;

import standin.SCHandler;

/**
 * The Shift-Commander's bus and operator tabs, against the stand-in device at 10.88.0.11.
 */
class SCOperatorTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the application against a single device of type SC; every test reads that device
		// through `sc` and its handler through `stand`.
		Harness.start("09 10.88.0.11 SC");
		sc = Harness.device("SC");
		stand = (SCHandler) Harness.standIn.device("SC").getHandler();
		// The window is placed at 0,0 at 1280x800 so that the screen points worked out for Robot
		// drags stay valid and the layout is the same in every run.
		act(() -> {
			Harness.stage.setX(0);
			Harness.stage.setY(0);
			Harness.stage.setWidth(1280);
			Harness.stage.setHeight(800);
		});
	}

	/**
	 * The cast assumes every child of the device is an SCBusObject; `bus(1)` is the second bus.
	 */
	static SCBusObject bus(int i) {
		return (SCBusObject) sc.getItems().get(i);
	}

	/**
	 * `op(0, 1)` is the second operator on the first bus.
	 */
	static SCOperator op(int bus, int i) {
		return bus(bus).getItems().get(i);
	}

	/** The node view of a node in the tab of an operator whose first output is 0. */
	static Node nodeView(Tab tab, CommandNode node) throws Exception {
		// The view is matched only by its layoutX, which is 1 + outPos * 26 in absolute output
		// numbers; a node at output 3 sits at x 79, so on an operator whose outputs start
		// elsewhere no view would match.
		Pane parent = control(tab, "nodeparent");
		// Node views may appear after the tab opens, so the lookup waits until one sits at the
		// node's x before fetching it.
		waitUntil("the node shows", () -> parent.getChildren().stream().anyMatch(v -> v.getLayoutX() == 1 + node.getOutPos() * 26));
		return fx(() -> parent.getChildren().stream().filter(v -> v.getLayoutX() == 1 + node.getOutPos() * 26).findFirst().orElseThrow());
	}

	/** Right-clicks the operator's node area at an output and picks a command from a submenu of the menu. */
	static void placeByMenu(Tab tab, int out, String menuKey, String command) throws Exception {
		Pane parent = control(tab, "nodeparent");
		act(() -> {
			// The point is one pixel inside the left edge of the view for that output: output 4
			// gives x 2 + 104 = 106 in the pane, y 10.
			Point2D at = parent.localToScene(2 + out * 26, 10);
			// The menu request is fired as an event instead of a real right-click, and the menu
			// that opens is then found among all windows by its owner node.
			parent.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, at.getX(), at.getY(), 0, 0, false, null));
			ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu c && c.isShowing() && c.getOwnerNode() == parent).findFirst().orElseThrow();
			Menu sub = (Menu) menu.getItems().stream().filter(i -> text(menuKey).equals(i.getText())).findFirst().orElseThrow();
			MenuItem item = sub.getItems().stream().filter(i -> command.equals(i.getText())).findFirst().orElseThrow();
			// `fire()` runs the item's action directly, so it still takes effect after the menu
			// has been hidden.
			menu.hide();
			item.fire();
		});
	}

	/**
	 * Created lazily inside `act`, because a JavaFX Robot has to be constructed on the FX thread;
	 * it is then reused by every later drag.
	 */
	static Robot robot;

	/** Drags with the mouse from one node to another, each point given in that node's own coordinates. */
	static void drag(Node from, Point2D a, Node to, Point2D b) throws Exception {
		Point2D start = fx(() -> from.localToScreen(a)), end = fx(() -> to.localToScreen(b));
		// The steps move to the start, press, move 8 and then 20 pixels away so the press turns
		// into a drag, stop 4 pixels left of the target, land on it and release.
		for (Object step : new Object[] {start, "press", start.add(8, 8), start.add(20, 20), end.add(-4, 0), end, "release"}) {
			act(() -> {
				if (robot == null) robot = new Robot();
				if (step instanceof Point2D p) robot.mouseMove(p);
				else if (step.equals("press")) robot.mousePress(MouseButton.PRIMARY);
				else robot.mouseRelease(MouseButton.PRIMARY);
			});
			// The pause after each step gives the FX thread time to handle one mouse event before
			// the next one is sent.
			Thread.sleep(150);
		}
	}

	/**
	 * Scans the handler's slots for an occupied one (handler not 0) whose output equals `out` and
	 * returns that handler number. The first such slot wins, and 0 means no node starts at that
	 * output.
	 */
	static int nodeAt(int out) {
		for (int i = 0; i < stand.nodeHandler.length; i++)
			if (stand.nodeHandler[i] != 0 && stand.nodeOut[i] == out) return stand.nodeHandler[i];
		return 0;
	}

	@Test
	void busScanMappingApplyAndRescan(@TempDir Path dir) throws Exception {
		seed("SC-B");
		File file = dir.resolve("sc.xml").toFile();
		// The configuration is saved before the bus changes; later loads use this file as the
		// device file of the old layout.
		file(sc, "saveconfigmenu", file);
		// Changes the live bus so the rescan finds three operators while only two are stored.
		Harness.standIn.console("SC live 1 00 80 C0 90");
		MenuItem rescan = item(bus(0), "RescanBusMenu");
		act(() -> rescan.fire());
		waitUntil("the rescan shows the new operator", () -> bus(0).getItems().size() == 3 && bus(0).getStoredDevices().size() == 2);
		Tab tab = Harness.open(bus(0));
		FlowPane actual = control(tab, "actualbusparent"), stored = control(tab, "storedbusparent");
		Button apply = control(tab, "applybutton");
		waitUntil("both buses show", () -> actual.getChildren().size() == 3 && stored.getChildren().size() == 2);
		// Before mapping, both the apply button and the second operator must be disabled.
		assertTrue(fx(() -> apply.isDisabled() && op(0, 1).disabledProperty().get()), "an unmapped bus can't be applied");
		// a stored operator dropped on an actual one marked new is linked on both sides
		SCBusNodeController actual0 = fx(() -> (SCBusNodeController) actual.getChildren().get(0).getUserData());
		SCBusNodeController stored0 = fx(() -> (SCBusNodeController) stored.getChildren().get(0).getUserData());
		act(() -> actual0.setIsNew(true));
		// Both points (20, 10) are in the local coordinates of the first stored view and the first
		// actual view.
		drag(fx(() -> stored.getChildren().get(0)), new Point2D(20, 10), fx(() -> actual.getChildren().get(0)), new Point2D(20, 10));
		waitUntil("the operators are linked both ways", () -> actual0.getMappedTo() == stored0 && stored0.getMappedTo() == actual0);
		// a device file of the old layout meets the code's dialog for an inconsistent bus
		CompletableFuture<String> inconsistent = answer(text("CancelKey"));
		CompletableFuture<List<String>> review = review("cancelbutton", t -> assertTrue(t.getRoot().getChildren().get(2).getChildren().isEmpty(), "Cancel leaves bus 1 out"));
		file(sc, "loadconfigmenu", file);
		assertEquals(text("InconsitentBusConfigExplainText"), inconsistent.get(20, TimeUnit.SECONDS));
		review.get(20, TimeUnit.SECONDS);
		// After the auto button the apply button has to be enabled, which the next line asserts.
		act(() -> ((Button) find(tab.getContent(), "autobutton")).fire());
		assertTrue(fx(() -> !apply.isDisabled()));
		act(() -> apply.fire());
		// Apply has worked once the handler's stored layout for the first bus equals the live
		// layout sent from the console.
		waitUntil("the layout is stored", () -> Arrays.equals(SCHandler.hex("00 80 C0 90"), stand.stored[0]));
		assertEquals(1, nodeAt(24), "the node of the moved operator moves with it");
		act(() -> rescan.fire());
		// After apply and a rescan, the stored count matches the live count of 3 and the bus no
		// longer reports a change.
		waitUntil("the rescan shows a consistent bus", () -> bus(0).getItems().size() == 3 && bus(0).getStoredDevices().size() == 3 && !bus(0).getBusChanged());
		// the old file meets a bus with one operator more: Read only leaves the bus alone; Assign renames its second
		// operator by position, passes the one the file lacks, and closes
		String name = stand.operatorNames.get("1:1");
		for (String choice : new String[] {"InconsistentBusOptionReadOnly", "InconsistentBusOptionAssign"}) {
			CompletableFuture<String> chosen = answer(text(choice));
			review = review("applybutton");
			file(sc, "loadconfigmenu", file);
			chosen.get(20, TimeUnit.SECONDS);
			review.get(20, TimeUnit.SECONDS);
			// The loop waits for both the review window to close and the device to finish loading;
			// otherwise the next pass's load could meet the previous review.
			waitUntil("the review closes and the device is read again", () -> Window.getWindows().stream().noneMatch(w -> w instanceof Stage st && text("CheckLoadedDataText").equals(st.getTitle()))
					&& sc.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED);
			// After Assign the name stored under "1:1" must be "4-WD-AC"; after Read only it must
			// still be the name saved before the loop.
			assertEquals(choice.endsWith("Assign") ? "4-WD-AC" : name, stand.operatorNames.get("1:1"));
		}
		Harness.standIn.console("SC live 1 00 80 90");
		// The handler's fields are written while holding its lock. The test ends by setting the
		// live and stored bus back to the same layout and dropping the name given by Assign.
		synchronized (stand) {
			stand.stored[0] = SCHandler.hex("00 80 90");
			stand.operatorNames.remove("1:1");
		}
	}

	@Test
	void operatorTabOutputsPlacingSettingsAndRename() throws Exception {
		seed("SC-O");
		SCOperator op = op(0, 0);
		Tab tab = Harness.open(op);
		// Node 1 is the block signal whose outputs are checked next.
		CommandNode signal = fx(() -> sc.getNode(1));
		// live output colours: state 0 lights the first (red) output of the block signal
		waitUntil("the outputs show", () -> Color.rgb(255, 0, 0).equals(signal.getBackgroundPaintProperty(0).get())
				&& Color.rgb(0, 128, 0).equals(signal.getBackgroundPaintProperty(1).get()));
		Node view = nodeView(tab, signal);
		act(() -> ((Button) find(view, "aspect")).fire());
		// Pressing the aspect button moves the node on the handler from state 0 to state 1.
		assertEquals(1, stand.nodeState[1]);
		waitUntil("the outputs follow the state", () -> Color.rgb(0, 255, 0).equals(signal.getBackgroundPaintProperty(1).get()));

		// place a command of each type from the menu: each goes to the start of the free gap
		placeByMenu(tab, 4, "SwitchesText", "WeicheR");
		// A right-click at output 4 places the switch at output 2, the start of the free gap, with
		// handler 1. In the same way, 6 gives 4 (handler 18), 8 gives 6 (213) and 10 gives 7
		// (220).
		waitUntil("the switch is placed", () -> nodeAt(2) == 1);
		placeByMenu(tab, 6, "SignalsText", "Schutzsignal");
		waitUntil("the signal is placed", () -> nodeAt(4) == 18);
		placeByMenu(tab, 8, "LampsText", "Kerze");
		waitUntil("the lamp is placed", () -> nodeAt(6) == 213);
		placeByMenu(tab, 10, "OthersText", "Ampel");
		waitUntil("the other is placed", () -> nodeAt(7) == 220);

		// drag a switch from its table onto output 12, move it to 14, then drop it on the trash
		TableView<?> switches = control(tab, "switchtable");
		// The table also contains empty rows, so the wait and the drag source use the first
		// non-empty row.
		waitUntil("the switch rows show", () -> switches.lookupAll(".table-row-cell").stream().anyMatch(r -> !((TableRow<?>) r).isEmpty()));
		Node row = fx(() -> switches.lookupAll(".table-row-cell").stream().filter(r -> !((TableRow<?>) r).isEmpty()).findFirst().orElseThrow());
		Pane nodes = control(tab, "nodeparent");
		// The drop point is x 2 + 312 + 5 = 319 in the node pane, which lies within output 12.
		drag(row, new Point2D(30, 8), nodes, new Point2D(2 + 12 * 26 + 5, 60));
		waitUntil("the dragged switch is placed", () -> nodeAt(12) == 1);
		CommandNode dragged = fx(() -> sc.getNodes().stream().filter(n -> n.getOutPos() == 12).findFirst().orElseThrow());
		// The node view is grabbed at (10, 100) in its own coordinates for both the move and the
		// drop on the trash.
		drag(nodeView(tab, dragged), new Point2D(10, 100), nodes, new Point2D(2 + 14 * 26 + 5, 60));
		waitUntil("the switch is moved", () -> nodeAt(14) == 1 && nodeAt(12) == 0);
		drag(nodeView(tab, dragged), new Point2D(10, 100), control(tab, "trashbin"), new Point2D(5, 5));
		waitUntil("the switch is deleted", () -> nodeAt(14) == 0);

		// node settings: name, address, delay and dimm
		Node lamp = nodeView(tab, fx(() -> sc.getNodes().stream().filter(n -> n.getOutPos() == 6).findFirst().orElseThrow()));
		// The click handler of the view's first child is called directly with a null event instead
		// of a real click; it opens the node settings.
		act(() -> ((AnchorPane) lamp).getChildren().get(0).getOnMouseClicked().handle(null));
		Node settings = control(tab, "scnodesettingspane");
		waitUntil("the node settings show", () -> find(settings, "dimmpane") != null);
		// Sets name, address 40, clears the default check, sets delay 9 and applies, all before
		// the dimm pane is touched.
		act(() -> {
			((TextField) find(settings, "nodename")).setText("Kerze 1");
			((Spinner<Integer>) find(settings, "nodeaddress")).getValueFactory().setValue(40);
			((CheckBox) find(settings, "nodeusedefault")).setSelected(false);
			((Spinner<Integer>) find(settings, "nodedelayspinner")).getValueFactory().setValue(9);
			((Button) find(settings, "nodeapply")).fire();
			// The dimm controls are picked by their position in the grid: child 0 is the check
			// box, child 2 the slider, and the last child the apply button.
			GridPane dimm = (GridPane) find(settings, "dimmpane");
			((CheckBox) dimm.getChildren().get(0)).setSelected(false);
			((Slider) dimm.getChildren().get(2)).setValue(17);
			((Button) dimm.getChildren().get(dimm.getChildren().size() - 1)).fire();
		});
		reRead("SC-O2");
		// The node is looked up again under its new address 40, read back from the device.
		waitUntil("the node is read back", () -> sc.getNode(40) != null && "Kerze 1".equals(sc.getNode(40).getName()));
		act(() -> {
			assertEquals(9, sc.getNode(40).getDelay());
			// The address change must leave the node at output 6.
			assertEquals(6, sc.getNode(40).getOutPos());
			assertEquals(17, sc.getDimmValue(6));
		});

		// operator rename
		SCOperator op2 = op(0, 0);
		Tab tab2 = Harness.open(op2);
		TextField name = control(tab2, "modulnametext");
		act(() -> {
			name.setText("Gleis 3");
			((Button) find(tab2.getContent(), "scoperatorapply")).fire();
		});
		waitUntil("the name is sent", () -> "Gleis 3".equals(stand.operatorNames.get("1:0")));
		reRead("SC-O3");
		waitUntil("the name is read back", () -> bus(0).getItems().size() > 0 && "Gleis 3".equals(bus(0).getItems().get(0).getName()));
	}

	@Test
	void nodeReachingInFromThePreviousOperator() throws Exception {
		seed("SC-S");
		// a DWW on outputs 15-17, two on the first operator and one on the second, in state 2, which lights its third
		synchronized (stand) {
			stand.nodeOut[0] = 18;
			stand.nodeHandler[3] = 3;
			stand.nodeOut[3] = 14;
			stand.nodeState[3] = 2;
			stand.nodeName[3] = "DWW 1";
		}
		reRead("SC-S2");
		// Waits until both buses are read, the first bus has two operators and every bus reports
		// LOADED.
		waitUntil("the node is read", () -> sc.getNode(3) != null && sc.getItems().size() == 2 && bus(0).getItems().size() == 2
				&& sc.getItems().stream().allMatch(b -> b.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED));
		CommandNode dww = fx(() -> sc.getNode(3));
		Tab tab = Harness.open(op(0, 1));
		// The expected paint is the command's own `getColor(2, 0)`, so the check does not depend
		// on a fixed colour.
		waitUntil("the second operator's poll lights the node's third output", () -> dww.getCmd().getColor(2, 0).equals(dww.getBackgroundPaintProperty(2).get()));
		// the second operator's menu offers no command on its first output, which the node takes
		Pane parent = control(tab, "nodeparent");
		List<String> offered = fx(() -> {
			// x 2 is output 0 of the second operator; only submenus are collected, and plain menu
			// items are ignored.
			Point2D at = parent.localToScene(2, 10);
			parent.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, at.getX(), at.getY(), 0, 0, false, null));
			ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu c && c.isShowing() && c.getOwnerNode() == parent).findFirst().orElseThrow();
			menu.hide();
			return menu.getItems().stream().filter(i -> i instanceof Menu).map(MenuItem::getText).toList();
		});
		assertTrue(offered.isEmpty(), offered.toString());
		// the node as a drag puts it on the dragboard reads back with its name and state
		CommandNode back = fx(() -> {
			// A Java serialization round trip run on the FX thread; the name, state and output
			// must survive it.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(dww);
			}
			return (CommandNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		});
		assertEquals("DWW 1", back.getName());
		assertEquals(2, back.getState());
		assertEquals(14, back.getOutPos());
	}

	@Test
	void operatorXmlSaveLoadAndRefuseLarger(@TempDir Path dir) throws Exception {
		seed("SC-X");
		File file = dir.resolve("op.xml").toFile();
		SCOperator op = op(0, 0);
		// The nodes are saved, all are removed after confirming, and then loaded back; handler 10
		// at output 0 and the name N1 in slot 1 show that the load worked.
		file(op, "saveconfigmenu", file);
		confirmed(op::removeAllNodes);
		assertEquals(0, nodeAt(0));
		file(op, "loadconfigmenu", file);
		assertEquals(10, nodeAt(0));
		assertEquals("N1", stand.nodeName[1]);
		// The answer is registered before the load so it can capture the error dialog's header and
		// close it with OK.
		CompletableFuture<String> error = answer("OK");
		SCOperator small = op(0, 1);
		file(small, "loadconfigmenu", file);
		assertEquals(text("ErrorDialogHeader"), error.get(20, TimeUnit.SECONDS));
	}
}
