/*
 * Drives the Shift-Commander's views, tree menus and dialogs through the running program, then
 * checks the result both in the program's model (sc) and in the handler stand that answers its
 * commands. UI work runs on the FX thread through act or fx, while waitUntil polls from the test
 * thread. reRead renames the device so the program reads it again, and seed writes three nodes
 * into the handler's arrays before such a reload. Dialogs are answered by daemon threads (answer,
 * review) that must be started before the action that opens the dialog, so they are already
 * polling when it shows.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.waitUntil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.programmerfx.controller.LoadSCConfigDialogController.TitleRow;

import standin.SCHandler;

/**
 * The Shift-Commander's own jobs, against the stand-in device at 10.88.0.11.
 */
class ShiftCommanderTest {
	/**
	 * Static and set once in start, so every test acts on the same device model; tests that need
	 * known nodes reseed them through seed.
	 */
	static ShiftCommander sc;
	/**
	 * The handler behind the device: tests read from its fields what the program sent and write
	 * its node arrays directly, locking on it in seed.
	 */
	static SCHandler stand;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("09 10.88.0.11 SC");
		sc = Harness.device("SC");
		// Cast to SCHandler to reach its fields; it is looked up under the same name "SC" as the
		// device.
		stand = (SCHandler) Harness.standIn.device("SC").getHandler();
	}

	/**
	 * Lets act take UI steps that throw checked exceptions, which a Runnable can't.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Runs a step on the FX thread. */
	static void act(Step step) throws Exception {
		// fx needs a result, so the step is wrapped to return null.
		fx(() -> {
			step.run();
			return null;
		});
	}

	/**
	 * Polls until the id is found under the tab's content, then fetches it again on the FX thread;
	 * T is unchecked, so a wrong type fails only as a ClassCastException at the caller.
	 */
	static <T extends Node> T control(Tab tab, String id) throws Exception {
		waitUntil(id + " shows", () -> find(tab.getContent(), id) != null);
		return fx(() -> find(tab.getContent(), id));
	}

	/** Renames the device as the tree does, which makes the program read everything again, and waits until it is loaded again. */
	static void reRead(String name) throws Exception {
		CompletableFuture<Void> read = new CompletableFuture<>();
		// Completes only on LOADED and ignores the other statuses the reload passes through.
		javafx.beans.value.ChangeListener<TreeObject.ChildrenLoadedStatus> loaded = (o, ov, nv) -> {
			if (nv == TreeObject.ChildrenLoadedStatus.LOADED)
				read.complete(null);
		};
		// The listener is added in the same FX step as the rename and before it, so the switch to
		// LOADED can't go unobserved.
		act(() -> {
			sc.childrenLoadedStatusProperty().addListener(loaded);
			sc.setName(name);
		});
		// Throws a TimeoutException if the reload doesn't finish within 20 seconds.
		read.get(20, TimeUnit.SECONDS);
		// Removed so later reloads don't reach this listener and listeners don't pile up.
		act(() -> sc.childrenLoadedStatusProperty().removeListener(loaded));
	}

	@Test
	void settingsApplyIsReadBackAndBusesFollow() throws Exception {
		Tab tab = Harness.open(sc);
		Node view = control(tab, "busparent");
		// Both are awaited before the FX step, which looks up the other controls under view with
		// no wait.
		control(tab, "bus2combo");
		act(() -> {
			((ChoiceBox<?>) find(view, "bus2combo")).getSelectionModel().select(1);
			((ChoiceBox<?>) find(view, "switchcombo")).getSelectionModel().select(3);
			((ChoiceBox<?>) find(view, "initswitchescombo")).getSelectionModel().select(2);
			((Spinner<Integer>) find(view, "globaldelayspinner")).getValueFactory().setValue(7);
			Spinner<Integer> dimm = find(view, "globaldimmspinner");
			dimm.getValueFactory().setValue(40);
			// a cleared editor committed keeps the value and the slider
			dimm.getEditor().setText("");
			dimm.getEditor().commitValue();
			dimm.commitValue();
			assertEquals(40, dimm.getValue());
			assertEquals("40", dimm.getEditor().getText());
			assertEquals(40, ((javafx.scene.control.Slider) find(view, "globaldimmscale")).getValue());
			assertFalse(find(view, "noscanwarning").isDisabled());
			((CheckBox) find(view, "noscanwarning")).setSelected(true);
			((Button) find(view, "applybutton")).fire();
		});
		// Asserted with no wait, right after the apply step returns.
		assertEquals(0x13, stand.busConfig);
		// Counted before the reload so the next asserts show that reading everything again neither
		// duplicates nor drops commands or nodes.
		int commands = fx(() -> sc.getCommands().size()), nodes = fx(() -> sc.getNodes().size());
		reRead("SC-1");
		// Choice 1 of bus2combo must make the second bus item the light bus once the device is
		// read again.
		waitUntil("bus 2 is a light bus", () -> sc.getItems().size() == 2 && sc.getItems().get(1).getName().equals(sc.getBundle().getString("Bus2LightItem")));
		assertEquals(commands, (int) fx(() -> sc.getCommands().size()));
		assertEquals(nodes, (int) fx(() -> sc.getNodes().size()));
		// The values must come back from the device read, not from the controls: switch 3, init 2,
		// delay 7, dimm 40.
		act(() -> {
			assertEquals(3, sc.getSwitchConfig());
			assertEquals(2, sc.getSwitchInit());
			assertEquals(7, sc.getGlobalDelay());
			assertEquals(40, sc.getGlobalDimmValue());
			assertEquals(0x13, sc.getBusConfig());
		});
	}

	static String text(String key) {
		return sc.getBundle().getString(key);
	}

	/** The item of an object's tree menu (or of a submenu in it) with that text. */
	static MenuItem item(TreeObject<?> object, String key) throws Exception {
		return fx(() -> {
			// Copied because the items of submenus are appended to it while it is walked.
			List<MenuItem> items = new ArrayList<>(object.getMenu(null).getItems());
			// Appending while walking searches nested menus at any depth; the first item whose
			// text equals the bundle text wins, and orElseThrow fails when none does.
			for (int i = 0; i < items.size(); i++)
				if (items.get(i) instanceof Menu m) items.addAll(m.getItems());
			return items.stream().filter(i -> text(key).equals(i.getText())).findFirst().orElseThrow();
		});
	}

	/** Opens the object's tab and clicks its row in the tree, which makes it the object the main menu acts on. */
	static void click(TreeObject<?> object) throws Exception {
		Harness.open(object);
		// Waits until a tree cell shows this exact object, since the click is fired on that cell.
		waitUntil("its row shows", () -> Harness.tree().lookupAll(".tree-cell").stream().anyMatch(c -> ((TreeCell<?>) c).getItem() == object));
		// A synthesized single click with the primary button down, no modifier keys, at point
		// (1,1).
		act(() -> SharedJobsTest.cell(object).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** Picks the object in the tree, then saves or loads it through the File menu with that file chosen. */
	static void file(TreeObject<?> object, String menuId, File file) throws Exception {
		click(object);
		// Queued before the menu fires, since firing it opens the chooser that takes this file.
		FileChooser.answers.add(file);
		SharedJobsTest.menu(menuId);
	}

	/** Presses the button with that text in the next dialog that shows; completes with the dialog's header. */
	static CompletableFuture<String> answer(String button) {
		CompletableFuture<String> header = new CompletableFuture<>();
		Thread t = new Thread(() -> {
			// Every 100 ms, scans the windows on the FX thread for a showing dialog with a button
			// of that text; the loop ends once the header is set or a step throws.
			while (!header.isDone()) {
				try {
					act(() -> {
						for (Window w : Window.getWindows()) {
							// Hidden windows and windows without a dialog pane are skipped.
							DialogPane p = w.isShowing() ? (DialogPane) w.getScene().getRoot().lookup(".dialog-pane") : null;
							if (p == null) continue;
							// complete returns true only the first time, so the button is fired
							// once even if it matches in several windows or rounds.
							for (ButtonType b : p.getButtonTypes())
								if (b.getText().equals(button) && header.complete(p.getHeaderText())) ((Button) p.lookupButton(b)).fire();
						}
					});
					Thread.sleep(100);
				} catch (Exception e) {
					// Any failure, including an interrupt during sleep, ends the thread and leaves
					// the future open, so the caller's get times out.
					return;
				}
			}
		});
		// Daemon, so a dialog that never shows can't keep the JVM running.
		t.setDaemon(true);
		t.start();
		return header;
	}

	/** Runs the action, which opens a confirmation, and answers it with yes. */
	static void confirmed(Runnable action) throws Exception {
		// Started before the action because the action opens the dialog; text("YesKey") is the
		// label of the button pressed.
		CompletableFuture<String> asked = answer(text("YesKey"));
		act(() -> action.run());
		// Waits up to 20 seconds for the answer; the header itself is not used.
		asked.get(20, TimeUnit.SECONDS);
	}

	/** Puts nodes 0 (out 16), 1 (out 0) and 2 (out 100) on the stand-in, then lets the program read them. */
	static void seed(String name) throws Exception {
		synchronized (stand) {
			// Handlers and states of all nodes are cleared, while outputs and names are set only
			// for nodes 0 to 2.
			java.util.Arrays.fill(stand.nodeHandler, 0);
			java.util.Arrays.fill(stand.nodeState, 0);
			// Each pair is {handler, output}: node 0 gets handler 1 and output 16, node 1 handler
			// 10 and output 0, node 2 handler 184 and output 100.
			int[][] n = {{1, 16}, {10, 0}, {184, 100}};
			for (int i = 0; i < 3; i++) {
				stand.nodeHandler[i] = n[i][0];
				stand.nodeOut[i] = n[i][1];
				stand.nodeName[i] = "N" + i;
			}
		}
		reRead(name);
		// Both bus items must be loaded as well, not only the three nodes, before menus on them
		// are used.
		waitUntil("the nodes are read", () -> sc.getNodes().size() == 3 && sc.getItems().size() == 2
				&& sc.getItems().stream().allMatch(b -> b.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED));
	}

	@Test
	void commandListRenamesSetsStateDeletesAndRemovesAll() throws Exception {
		seed("SC-2");
		MenuItem show = item(sc, "ShowCommandsMenu");
		act(() -> show.fire());
		// The command list opens as the selected tab.
		Tab tab = fx(() -> Harness.folder().getSelectionModel().getSelectedItem());
		TableView<CommandNode> table = control(tab, "commandtable");
		// Node 1 is the one seeded with handler 10.
		CommandNode node = fx(() -> sc.getNode(1));
		act(() -> {
			// Column 1 is taken as the name column; firing the commit event on it runs its commit
			// handler without opening a cell editor.
			TableColumn<CommandNode, String> name = (TableColumn<CommandNode, String>) table.getColumns().get(1);
			Event.fireEvent(name, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, table.getItems().indexOf(node), name),
					TableColumn.editCommitEvent(), "Signal A"));
		});
		assertEquals("Signal A", stand.nodeName[1]);
		waitUntil("the row shows", () -> table.lookupAll(".table-row-cell").stream().anyMatch(r -> ((TableRow<?>) r).getItem() == node));
		ContextMenu menu = fx(() -> table.lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
				.filter(r -> r.getItem() == node).findFirst().orElseThrow().getContextMenu());
		act(() -> {
			// Item 0 of the row menu is a submenu whose item 1 sets state 1, as the wait below
			// checks.
			menu.show(Harness.stage);
			((Menu) menu.getItems().get(0)).getItems().get(1).fire();
			menu.hide();
		});
		waitUntil("state 1 is sent", () -> stand.nodeState[1] == 1);
		// Item 1 of the row menu deletes the node: its handler drops to 0, its name is cleared and
		// it leaves the table.
		act(() -> menu.getItems().get(1).fire());
		waitUntil("the node is deleted", () -> stand.nodeHandler[1] == 0 && !table.getItems().contains(node));
		assertEquals("", stand.nodeName[1]);
		// the row's State menu now acts on the node the row shows
		TableRow<CommandNode> row = fx(() -> table.lookupAll(".table-row-cell").stream().map(r -> (TableRow<CommandNode>) r)
				.filter(r -> r.getContextMenu() == menu).findFirst().orElseThrow());
		// The row keeps the same context menu after the delete and shows another node; the state
		// must then go to that node's index, not to the deleted one.
		waitUntil("the row shows another node", () -> row.getItem() != null && row.getItem() != node);
		CommandNode shown = fx(() -> row.getItem());
		act(() -> {
			menu.show(Harness.stage);
			((Menu) menu.getItems().get(0)).getItems().get(1).fire();
			menu.hide();
		});
		waitUntil("state 1 is sent to the node shown", () -> stand.nodeState[shown.getNodeIdx()] == 1);

		// Remove all: operator (node 0 on the second operator of bus 1), bus 1, the Clean button on bus 2, the device.
		SCOperator op = fx(() -> ((SCBusObject) sc.getItems().get(0)).getItems().get(1));
		MenuItem opRemove = item(op, "RemoveAllCommandNodesKey");
		confirmed(opRemove::fire);
		// Only node 0 is removed; node 2 keeps handler 184.
		assertEquals(0, stand.nodeHandler[0]);
		assertEquals(184, stand.nodeHandler[2]);
		// Seeded again under a new name, so bus 1 again has nodes 0 and 1 to remove.
		seed("SC-3");
		MenuItem busRemove = item(sc.getItems().get(0), "RemoveAllCommandNodesKey");
		confirmed(busRemove::fire);
		// Removing on bus 1 clears nodes 0 and 1, while node 2 on bus 2 stays.
		assertEquals(0, stand.nodeHandler[0] + stand.nodeHandler[1]);
		assertEquals(184, stand.nodeHandler[2]);
		// Clicking bus 2 shows its view, whose cleanbutton is looked up in the main stage's scene.
		click(sc.getItems().get(1));
		confirmed(() -> ((Button) Harness.stage.getScene().lookup("#cleanbutton")).fire());
		assertEquals(0, stand.nodeHandler[2]);
		seed("SC-4");
		// After a new seed, the device-wide removal must clear all three nodes and empty the
		// command list.
		MenuItem devRemove = item(sc, "RemoveAllCommandNodesKey");
		confirmed(devRemove::fire);
		assertEquals(0, stand.nodeHandler[0] + stand.nodeHandler[1] + stand.nodeHandler[2]);
		waitUntil("the list is empty", () -> table.getItems().isEmpty());

		MenuItem init = item(sc, "SCInitSwitchesSwitch");
		act(() -> init.fire());
		// Asserted with no wait after the item fires.
		assertEquals(2, stand.initSwitches);
	}

	@Test
	void simulationTimeShowsAdvancesAndSendsSpeedAndPause() throws Exception {
		// the view takes the LED operators it finds when it is built
		Harness.close(Harness.open(sc));
		// Waits for an SCLEDOperator under bus 2, then opens the tab again so the view is built
		// with it.
		waitUntil("bus 2 has its LED operator", () -> sc.getItems().size() == 2 && sc.getItems().get(1).getItems().stream().anyMatch(o -> o instanceof SCLEDOperator));
		Tab tab = Harness.open(sc);
		Spinner<Integer> speed = control(tab, "speedspinner");
		// Changing the spinner sends the speed at once, with no apply button.
		act(() -> speed.getValueFactory().setValue(60));
		waitUntil("speed 60 is sent", () -> stand.speed == 60);
		int start = fx(() -> sc.getSimuTime());
		Spinner<Integer> minutes = control(tab, "minutes");
		// The time must pass start + 30 and the minutes spinner must follow it: with simuTime
		// 1865, 1865 % 1800 = 65 and 65 / 30 = 2.
		waitUntil("the time advances in the view", () -> sc.getSimuTime() > start + 30 && minutes.getValue() == (sc.getSimuTime() % 1800) / 30);
		ToggleButton pause = control(tab, "pausebutton");
		act(() -> pause.fire());
		// Pausing sends speed 0 while the handler keeps 60 as the resume speed; the second press
		// sends 60 again.
		waitUntil("pause is sent", () -> stand.speed == 0 && stand.resumeSpeed == 60);
		act(() -> pause.fire());
		waitUntil("the run is sent", () -> stand.speed == 60);
	}

	@Test
	void deviceXmlSaveChangeLoadReviewApply(@TempDir Path dir) throws Exception {
		File file = dir.resolve("sc.xml").toFile();
		seed("SC-5");
		// Saving into a directory that doesn't exist must return false.
		assertFalse(fx(() -> sc.saveConfig(dir.resolve("missing/sc.xml").toFile())), "a file that can't be written is no success");
		// Read before the change so the load can be checked to restore it.
		int delay = stand.globalDelay;
		file(sc, "saveconfigmenu", file);
		// Three changes after the save (node 0's name, its setting and a global delay raised by
		// 3), each sent to the handler at once, as the next assert shows.
		act(() -> {
			sc.getNode(0).setNodeName("Changed");
			sc.getNode(0).setNodeSetting(sc.getCommand(10), 16, 0);
			sc.setBusConfig(sc.getBus1Config(), sc.getBus2Config(), sc.getSwitchConfig(), delay + 3, sc.getSwitchInit(), true);
		});
		assertEquals(delay + 3, stand.globalDelay);
		// Started before the load so the review thread is already polling when the dialog shows.
		CompletableFuture<List<String>> diffs = review("applybutton");
		file(sc, "loadconfigmenu", file);
		List<String> found = diffs.get(20, TimeUnit.SECONDS);
		// Each change must show as a differing row: the delay, the node name and node 0's outputs
		// row.
		assertTrue(found.contains(text("SCGlobalSwitchTimeLabel")), found.toString());
		assertTrue(found.contains(text("NameText")), found.toString());
		assertTrue(found.contains("Outputs 1 - 2"), found.toString());
		// Applying restores the file's values on the handler, including node 0's name and handler
		// 1.
		assertEquals(delay, stand.globalDelay);
		assertEquals(0x10, stand.busConfig & 0x10);
		assertEquals("N0", stand.nodeName[0]);
		assertEquals(1, stand.nodeHandler[0]);
	}

	@Test
	void deviceXmlReviewTicksStayWithTheirRowsAndNodesMoveWithNames(@TempDir Path dir) throws Exception {
		File file = dir.resolve("sc.xml").toFile();
		seed("SC-6");
		file(sc, "saveconfigmenu", file);
		// Node 1 is removed so the file holds a node the device lacks.
		act(() -> sc.removeNode(sc.getNode(1)));
		assertEquals(0, stand.nodeHandler[1]);
		// a node moved to another address takes its name along, and the file's address row moves it back
		act(() -> sc.getNode(2).setNodeIdx(5));
		assertEquals("N2", stand.nodeName[5]);
		List<Boolean> others = new ArrayList<>();
		CompletableFuture<List<String>> diffs = review("applybutton", table -> {
			// operator 1 of bus 1 holds the node only the file has; its rows are shown, then folded, so their cells show other rows
			TreeItem<TitleRow> bus1 = table.getRoot().getChildren().get(2), op1 = bus1.getChildren().get(0);
			// Rows that differ start expanded, down to the node under operator 1.
			assertTrue(op1.isExpanded() && op1.getChildren().get(0).isExpanded());
			op1.setExpanded(false);
			// Laid out so the folded rows' cells show other rows before the checkbox is fired.
			table.layout();
			// unticking operator 1 unticks its rows and no others
			((CheckBox) table.lookupAll(".tree-table-row-cell").stream().map(r -> (javafx.scene.control.TreeTableRow<?>) r)
					.filter(r -> r.getTreeItem() == op1).findFirst().orElseThrow().lookup(".check-box")).fire();
			assertFalse(op1.getChildren().get(0).getValue().checkedProperty().get());
			// Every row outside operator 1, with all its children, is recorded for the check after
			// the apply.
			for (TreeItem<TitleRow> group : table.getRoot().getChildren())
				for (TreeItem<TitleRow> row : group.getChildren())
					if (row != op1) ticks(row, others);
		});
		file(sc, "loadconfigmenu", file);
		diffs.get(20, TimeUnit.SECONDS);
		// A reused cell must not have unticked any other row.
		assertFalse(others.contains(false), "a row outside operator 1 was unticked");
		assertEquals(0, stand.nodeHandler[1], "the unticked node of the file is not made");
		// Node 2 is back at index 2 with its name, as the file's address row has it.
		assertEquals("N2", stand.nodeName[2]);
		assertEquals(184, stand.nodeHandler[2]);
		// Waits until the device is loaded again after the apply.
		waitUntil("the device is read again", () -> sc.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED);
	}

	/**
	 * Records the item's tick and, depth first, that of every descendant.
	 */
	static void ticks(TreeItem<TitleRow> item, List<Boolean> found) {
		found.add(item.getValue().checkedProperty().get());
		item.getChildren().forEach(c -> ticks(c, found));
	}

	/** Waits for the review dialog of a loaded device file, presses its button, and gives the rows that differ. */
	static CompletableFuture<List<String>> review(String button) {
		// Same as the two-argument form with a step that does nothing.
		return review(button, t -> {
		});
	}

	/** As review(button), with a step on the dialog's table (on the FX thread, laid out) before the button. */
	static CompletableFuture<List<String>> review(String button, java.util.function.Consumer<TreeTableView<TitleRow>> step) {
		CompletableFuture<List<String>> diffs = new CompletableFuture<>();
		Thread t = new Thread(() -> {
			try {
				// The dialog is found by its title, then read, stepped on and answered in a single
				// FX step.
				waitUntil("the review dialog shows", () -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && text("CheckLoadedDataText").equals(s.getTitle())));
				diffs.complete(fx(() -> {
					Stage s = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage st && text("CheckLoadedDataText").equals(st.getTitle())).findFirst().orElseThrow();
					List<String> found = new ArrayList<>();
					TreeTableView<TitleRow> table = (TreeTableView<TitleRow>) s.getScene().lookup("#settingstable");
					// Differences are collected before the step and the button, so they reflect
					// the dialog as it opened.
					collect(table.getRoot(), found);
					table.layout();
					step.accept(table);
					((Button) s.getScene().lookup("#" + button)).fire();
					return found;
				}));
			} catch (Exception e) {
				// Any failure, a waitUntil timeout included, completes the future exceptionally,
				// so the caller's get rethrows it.
				diffs.completeExceptionally(e);
			}
		});
		// Daemon, so a dialog that never shows can't keep the JVM running.
		t.setDaemon(true);
		t.start();
		return diffs;
	}

	/** The names of the rows with a difference. */
	static void collect(TreeItem<TitleRow> item, List<String> found) {
		// Walks every row depth first; a row is counted when its diff flag is set, whatever its
		// tick.
		if (item.getValue().diffProperty().get()) found.add(item.getValue().nameTextProperty().get());
		item.getChildren().forEach(c -> collect(c, found));
	}

	@Test
	void testTabShowsAspectsOfCommand18AndReopens() throws Exception {
		// The manual tab is opened first so the test can check that it stays open after the test
		// tab is closed.
		SharedJobsTest.menu("manualmenu");
		click(sc);
		SharedJobsTest.menu("testmenu");
		Tab test = fx(() -> Harness.folder().getSelectionModel().getSelectedItem());
		// The test tab's content is a grid with three children.
		assertEquals(3, (int) fx(() -> ((GridPane) test.getContent()).getChildren().size()));
		Harness.close(test);
		// The bundle text holds '_' as a mnemonic mark, which the tab title doesn't carry.
		assertTrue(fx(() -> Harness.folder().getTabs().stream().anyMatch(t -> t.getText().equals(text("ManualMenu").replace("_", "")))));
		click(sc);
		SharedJobsTest.menu("testmenu");
		Tab again = fx(() -> Harness.folder().getSelectionModel().getSelectedItem());
		// Opening it again must give a new tab, again with a three-child grid.
		assertTrue(again != test && fx(() -> again.getContent() instanceof GridPane g && g.getChildren().size() == 3));
	}
}
