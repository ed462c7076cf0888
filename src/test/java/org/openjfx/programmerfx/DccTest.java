/*
 * Drives a command station's DCC page against a test device through Harness. start opens the page
 * once, and each test changes controls on the FX thread, then waits until the device handler hw
 * records the matching command or the page reflects the device's state. The static v and hw are
 * shared by all tests, and the first two tests set the DCC toggle themselves before acting. click,
 * type, addOff and mouse wrap the common control actions, each running its work through fx,
 * because JavaFX nodes may only be touched on the FX thread.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.waitUntil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;

import standin.UConHandler;

/**
 * The DCC view of the LoDi-Rektor: on/off, booster power, locos, switches and CV writes, against
 * the stand-in device at 10.88.0.10.
 */
class DccTest {
	static UConHandler hw;
	static Node v;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("03 10.88.0.10 LoDi-Rektor");
		// hw exposes public fields showing what the program sent, and the tests read them directly
		// in their wait conditions.
		hw = (UConHandler) Harness.standIn.device("LoDi-Rektor").getHandler();
		LoDiRektor rektor = Harness.device("LoDi-Rektor");
		// Fails the setup through orElseThrow when the device has no DCC item.
		DCC dcc = fx(() -> (DCC) rektor.getItems().stream().filter(i -> i instanceof DCC).findFirst().orElseThrow());
		v = Harness.open(dcc).getContent();
		// Waits until both the last switch button and the write button exist, so every test can
		// look up its controls at once.
		waitUntil("the view shows its switches", () -> find(v, "dccswitch16r") != null && find(v, "writebutton") != null);
	}

	static void click(String id) throws Exception {
		fx(() -> {
			((ButtonBase) find(v, id)).fire();
			return null;
		});
	}

	/** Types the text into the address field, as the key released after it. */
	static String type(String text) throws Exception {
		return fx(() -> {
			TextField field = find(v, "dccaddress");
			field.setText(text);
			// setText alone does not run the page's check; the KEY_RELEASED event does. The
			// field's style afterwards shows whether the text was marked red.
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
			return field.getStyle();
		});
	}

	/** Whether both add buttons are off. */
	static boolean addOff() throws Exception {
		return fx(() -> find(v, "addlokbutton").isDisabled() && find(v, "addfuncbutton").isDisabled());
	}

	@Test
	void dccAndBoosterPowerSwitchOnAndOff() throws Exception {
		fx(() -> {
			((ToggleButton) find(v, "activatedccbutton")).setSelected(false);
			return null;
		});
		click("activatedccbutton");
		waitUntil("DCC is on", () -> hw.dccOn);
		click("activatedccbutton");
		waitUntil("DCC is off", () -> !hw.dccOn);
		// Waits for the page to show booster power first, so the next click is known to switch the
		// boosters off.
		waitUntil("the boosters show power", () -> ((ToggleButton) find(v, "powerbutton")).isSelected());
		click("powerbutton");
		// Checks three modules, on both their A and B outputs, as a sample of all boosters
		// switching.
		waitUntil("all boosters are off", () -> hw.modules[1].statusA == 0 && hw.modules[3].statusB == 0 && hw.modules[6].statusA == 0);
		click("powerbutton");
		waitUntil("all boosters are on", () -> hw.modules[1].statusA == 1 && hw.modules[3].statusB == 1 && hw.modules[6].statusA == 1);
		// a booster switched off at the hardware: the bus poll's result reaches the page on the FX thread
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		LoDiRektor rektor = Harness.device("LoDi-Rektor");
		// Records, for each change of booster power, whether the listener ran on the FX thread;
		// the final assert expects exactly two changes, off and on again, both on that thread.
		ChangeListener<Boolean> l = (o, was, now) -> onFx.add(Platform.isFxApplicationThread());
		fx(() -> {
			rektor.boosterPowerProperty().addListener(l);
			return null;
		});
		// Changing the module status in the handler acts as the hardware switching off, which the
		// program learns only from its own bus poll.
		hw.modules[1].statusA = 0;
		waitUntil("the boosters show no power", () -> !((ToggleButton) find(v, "powerbutton")).isSelected());
		hw.modules[1].statusA = 1;
		waitUntil("and power again", () -> ((ToggleButton) find(v, "powerbutton")).isSelected());
		fx(() -> {
			rektor.boosterPowerProperty().removeListener(l);
			return null;
		});
		assertEquals(List.of(true, true), onFx);
	}

	@Test
	void locoSpeedDirectionFunctionsAndEmergencyStop() throws Exception {
		fx(() -> {
			((ToggleButton) find(v, "activatedccbutton")).setSelected(true);
			return null;
		});
		waitUntil("DCC is on", () -> hw.dccOn);
		// the address field is empty as the page opens
		assertTrue(addOff());
		// Validation trace: "12" is accepted, "12a" is marked red for its letter, and "12000" is
		// red as out of range. The add buttons stay off while the text is red, and "1234" finally
		// enables both.
		assertFalse(type("12").contains("red"));
		assertTrue(type("12a").contains("red"));
		assertTrue(addOff());
		assertFalse(type("12").contains("red"));
		assertTrue(type("12000").contains("red"));
		assertTrue(addOff());
		assertFalse(type("1234").contains("red"));
		assertFalse(fx(() -> find(v, "addlokbutton").isDisabled() || find(v, "addfuncbutton").isDisabled()));
		click("addlokbutton");
		fx(() -> {
			((Slider) find(v, "speedslider")).setValue(14);
			return null;
		});
		// hw.locos maps an address to a pair whose index 1 holds the speed step that was sent.
		waitUntil("the speed is sent", () -> hw.locos.containsKey(1234) && hw.locos.get(1234)[1] == 14);
		click("directionbutton");
		waitUntil("the direction is sent", () -> hw.locos.get(1234)[0] == 0x80);
		click("f3button");
		waitUntil("F3 is sent", () -> hw.functions.containsKey(1234) && hw.functions.get(1234)[3]);
		// Column 2 of the first row is the table's text summary of the loco after the speed,
		// direction and F3 changes.
		assertEquals("<14 F3", fx(() -> ((TableView<?>) find(v, "itemtable")).getColumns().get(2).getCellObservableValue(0).getValue()));
		click("estopbutton");
		waitUntil("the emergency stop is sent", () -> hw.locos.get(1234)[0] == 0xC0 && hw.locos.get(1234)[1] == 0);
	}

	@Test
	void switchBanksAndCvWrite() throws Exception {
		fx(() -> {
			((Spinner<Integer>) find(v, "dccswitchaddr")).increment();
			return null;
		});
		assertEquals("19", fx(() -> ((Button) find(v, "dccswitch3r")).getText()));
		// the button shown as 19 sends the number less one, 18, as the code computes it
		mouse("dccswitch3r", true);
		// hw.switches maps a switch number to the last value sent for it, so the press and the
		// release each show up as a new value.
		waitUntil("switch 19 red on is sent", () -> Integer.valueOf(0x89).equals(hw.switches.get(18)));
		mouse("dccswitch3r", false);
		waitUntil("and off on release", () -> hw.switches.get(18) == 0x81);

		// Sets the kind, address, CV number and value together; the handler must then record them
		// as one four-value write.
		fx(() -> {
			((ChoiceBox<Integer>) find(v, "cvkindselect")).setValue(1);
			((Spinner<Integer>) find(v, "cvaddr")).getValueFactory().setValue(300);
			((ComboBox<Integer>) find(v, "cvnumber")).setValue(29);
			((TextField) find(v, "cvvalue")).setText("6");
			return null;
		});
		click("writebutton");
		waitUntil("the CV write is sent", () -> !hw.cvWrites.isEmpty());
		assertArrayEquals(new int[] {0xC6, 300, 29, 6}, hw.cvWrites.get(0));
	}

	/** Presses or releases the button, as the scene does for the mouse: its pressed state drives the switch. */
	static void mouse(String id, boolean press) throws Exception {
		// Node.setPressed is protected, so reflection with setAccessible reaches it; the pressed
		// state is what the switch buttons react to, and no mouse events need to be built.
		java.lang.reflect.Method pressed = Node.class.getDeclaredMethod("setPressed", boolean.class);
		pressed.setAccessible(true);
		fx(() -> pressed.invoke(find(v, id), press));
	}
}
