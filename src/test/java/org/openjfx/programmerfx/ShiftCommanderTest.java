package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.waitUntil;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.SC.ShiftCommander;

import standin.SCHandler;

/**
 * The Shift-Commander's own jobs, against the stand-in device at 10.88.0.11.
 */
class ShiftCommanderTest {
	static ShiftCommander sc;
	static SCHandler stand;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("09 10.88.0.11 SC");
		sc = Harness.device("SC");
		stand = (SCHandler) Harness.standIn.device("SC").getHandler();
	}

	static <T extends Node> T control(Tab tab, String id) throws Exception {
		waitUntil(id + " shows", () -> find(tab.getContent(), id) != null);
		return fx(() -> find(tab.getContent(), id));
	}

	/** Renames the device as the tree does, which makes the program read everything again. */
	static void reRead(String name) throws Exception {
		fx(() -> {
			sc.setName(name);
			return null;
		});
		waitUntil("the re-read ends", () -> sc.getChildrenLoadedStatus() == org.openjfx.devices.TreeObject.ChildrenLoadedStatus.LOADED);
	}

	@Test
	void settingsApplyIsReadBackAndBusesFollow() throws Exception {
		Tab tab = Harness.open(sc);
		Node view = control(tab, "busparent");
		control(tab, "bus2combo");
		fx(() -> {
			((ChoiceBox<?>) find(view, "bus2combo")).getSelectionModel().select(1);
			((ChoiceBox<?>) find(view, "switchcombo")).getSelectionModel().select(3);
			((ChoiceBox<?>) find(view, "initswitchescombo")).getSelectionModel().select(2);
			((Spinner<Integer>) find(view, "globaldelayspinner")).getValueFactory().setValue(7);
			((Spinner<Integer>) find(view, "globaldimmspinner")).getValueFactory().setValue(40);
			((CheckBox) find(view, "noscanwarning")).setSelected(true);
			((Button) find(view, "applybutton")).fire();
			return null;
		});
		assertEquals(0x13, stand.busConfig);
		int commands = fx(() -> sc.getCommands().size()), nodes = fx(() -> sc.getNodes().size());
		reRead("SC-1");
		waitUntil("bus 2 is a light bus", () -> sc.getItems().size() == 2 && sc.getItems().get(1).getName().equals(sc.getBundle().getString("Bus2LightItem")));
		assertEquals(commands, (int) fx(() -> sc.getCommands().size()));
		assertEquals(nodes, (int) fx(() -> sc.getNodes().size()));
		fx(() -> {
			assertEquals(3, sc.getSwitchConfig());
			assertEquals(2, sc.getSwitchInit());
			assertEquals(7, sc.getGlobalDelay());
			assertEquals(40, sc.getGlobalDimmValue());
			assertEquals(0x13, sc.getBusConfig());
			return null;
		});
	}
}
