/*
 * Tests the LED operator page and the device tab's LED settings against a test device, in a fixed
 * order because the tests share state. The static sc, op and view are set by openLed and replaced
 * whenever a test rescans or reopens the tab, and the curves, start value and effects stored in
 * the device carry over from test to test. standIn() and led() read back what the device handler
 * holds, and chart() and panes() find parts of the chart. until repeats an action until the device
 * shows it, since the program's periodic clock read can undo a change.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.Harness.find;
import static org.openjfx.programmerfx.Harness.fx;
import static org.openjfx.programmerfx.Harness.waitUntil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.LED.LEDCurve;
import org.openjfx.devices.SC.LED.LEDPoint;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.ShiftCommander;

import standin.SCHandler;
import standin.SCLedHandler;

/**
 * LED operators of the Shift-Commander: the operator tab with its curves, start value, effects,
 * name and address, and the LED settings on the device tab, against the stand-in's LED commands
 * (0x74).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LEDOperatorTest {
	/**
	 * Reassigned by openLed after each rescan or reopen, so tests read these fields again instead
	 * of keeping local copies.
	 */
	static ShiftCommander sc;
	static SCLEDOperator op;
	static Node view;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("09 10.88.0.11 SC");
		openLed();
	}

	/** Opens the tab of the first LED operator on bus 2 and waits until it is read. */
	static void openLed() throws Exception {
		sc = Harness.device("SC");
		// The device must show two items, and the second of them, bus 2, must already hold an LED
		// operator.
		waitUntil("bus 2 is scanned", () -> sc.getItems().size() == 2
				&& bus2().getItems().stream().anyMatch(o -> o instanceof SCLEDOperator));
		op = fx(() -> (SCLEDOperator) bus2().getItems().stream().filter(o -> o instanceof SCLEDOperator).findFirst().get());
		view = Harness.open(op).getContent();
		// Waits for both the operator's loaded content and an enabled curve combo before any test
		// acts.
		waitUntil("the LED operator is read", () -> op.getContentLoaded() && !find(view, "curvecombo").isDisabled());
	}

	/** Scans the network again, so every object is read anew, and opens the LED operator. */
	static void rescan() throws Exception {
		// Exactly one device is expected after the scan, the only one this class starts.
		Harness.rescan(1);
		openLed();
	}

	static SCBusObject bus2() {
		// Relies on the item order that openLed's wait checked: index 1 is bus 2.
		return (SCBusObject) sc.getItems().get(1);
	}

	static LEDCurve curve(int i) {
		return op.getCurves().get(i);
	}

	/** The stand-in Shift-Commander. */
	static SCHandler standIn() {
		return (SCHandler) Harness.standIn.device("SC").getHandler();
	}

	/** The stand-in's LED state of the operator's node. */
	static SCLedHandler.Led led() {
		// Looked up by the operator's current node index, which changes in the address test, so it
		// is read anew each time.
		return standIn().led.led(op.getNode().getNodeIdx());
	}

	/**
	 * Acts (on the FX thread) until the stand-in shows the result: the program reads the device's
	 * clock every second, and a read already under way when the test acts may still undo the change.
	 */
	static void until(String what, Runnable act, BooleanSupplier shown) throws Exception {
		// Each poll acts only while the result is missing and then checks again, so a change
		// undone by a clock read is retried every 100 ms until the 20 s limit.
		waitUntil(what, () -> {
			if (!shown.getAsBoolean())
				act.run();
			return shown.getAsBoolean();
		});
	}

	static void fire(String fxid) throws Exception {
		fx(() -> {
			((ButtonBase) find(view, fxid)).fire();
			return null;
		});
	}

	/**
	 * Sets the value factory directly, so the editor text plays no part.
	 */
	static <T> void set(String fxid, T value) {
		((Spinner<T>) find(view, fxid)).getValueFactory().setValue(value);
	}

	@SuppressWarnings("unchecked")
	static LineChart<Number, Number> chart() {
		return (LineChart<Number, Number>) ((HBox) find(view, "chartparent")).getChildren().get(0);
	}

	/** The chart's own panes with n children: the point marks (3) or the time cursor (2). */
	static List<StackPane> panes(int n) {
		// Marks and the cursor are told apart by their child count and a Rectangle as the first
		// child.
		return chart().lookupAll("StackPane").stream().filter(p -> ((StackPane) p).getChildren().size() == n
				&& ((StackPane) p).getChildren().get(0) instanceof javafx.scene.shape.Rectangle).map(p -> (StackPane) p).toList();
	}

	static void mouse(Node node, EventType<MouseEvent> type, double screenX) {
		// Only screenX is given, so a pair of events moves a mark by the difference in screen x.
		Event.fireEvent(node, new MouseEvent(type, 0, 0, screenX, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, false, false, false, null));
	}

	@Test
	@Order(1)
	void openShowsVersionStartValueEffectsAndCurves() throws Exception {
		fx(() -> {
			assertEquals("01V04.02", ((Label) find(view, "fwversionlabel")).getText());
			assertEquals("300", ((Label) find(view, "whitedefaultlabel")).getText());
			assertEquals(150, ((Spinner<?>) find(view, "lightningdurationspinner")).getValue());
			assertEquals(3000, ((Spinner<?>) find(view, "clouddurationspinner")).getValue());
			ComboBox<LEDCurve> combo = find(view, "curvecombo");
			// The third curve has an empty name.
			assertEquals(List.of("Day", "Night", ""), combo.getItems().stream().map(LEDCurve::getCurveName).toList());
			assertEquals(3, ((TableView<?>) find(view, "curvetable")).getItems().size());
			assertEquals(4, chart().getData().get(0).getData().size());
			LEDPoint p = curve(0).getPoint(1);
			assertEquals(List.of(10800, 1023, 800, 0, 300), List.of(p.getTime(), p.getRed(), p.getGreen(), p.getBlue(), p.getWhite()));
			assertEquals(1, curve(1).getPointCnt());
			// an empty curve on the device shows as one black point
			assertEquals(1, curve(2).getPointCnt());
			return null;
		});
	}

	@Test
	@Order(2)
	void curvesEditSendReadBackSaveAndLoad(@TempDir Path dir) throws Exception {
		fx(() -> {
			TableView<LEDPoint> table = find(view, "curvetable");
			@SuppressWarnings("unchecked")
			TableColumn<LEDPoint, Integer> red = (TableColumn<LEDPoint, Integer>) table.getColumns().get(1);
			// A commit event sets the red cell of row 0 to 700, as finishing a table edit does;
			// the chart's first point must follow it.
			Event.fireEvent(red, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, red), TableColumn.editCommitEvent(), 700));
			assertEquals(700, chart().getData().get(0).getData().get(0).getYValue().intValue());
			// a point is dragged in the chart while the time is stopped
			((ToggleButton) find(view, "stopbutton")).setSelected(true);
			// The second point mark is pressed at screen x 100 and dragged 50 pixels to 150.
			StackPane mark = panes(3).get(1);
			mouse(mark, MouseEvent.MOUSE_PRESSED, 100);
			mouse(mark, MouseEvent.MOUSE_DRAGGED, 150);
			return null;
		});
		int time = fx(() -> curve(0).getPoint(1).getTime());
		// Any time after its old 10800 and before 32400 is accepted, because the pixels-to-time
		// scale depends on the chart's width.
		assertTrue(time > 10800 && time < 32400, "dragged to " + time);

		fire("downloadbutton");
		waitUntil("the curve is written", () -> !find(view, "downloadbutton").isDisabled());
		SCLedHandler.Curve stored = led().curves[0];
		// Three points are stored, among them the edited red and the dragged time.
		assertEquals(3, stored.count);
		assertEquals(700, stored.points[0].red);
		assertEquals(time, stored.points[1].time);

		// The local red is spoiled to 5, so the upload shows that 700 comes back from the device.
		fx(() -> curve(0).getPoint(0).setRed(5));
		fire("uploadbutton");
		waitUntil("the curve is read back", () -> curve(0).getPointCnt() == 3 && curve(0).getPoint(0).getRed() == 700
				&& curve(0).getPoint(1).getTime() == time);

		File file = dir.resolve("day.xml").toFile();
		fx(() -> {
			// Queued before fire; the save handler takes the answer while it runs.
			FileChooser.answers.add(file);
			((ButtonBase) find(view, "savebutton")).fire();
			return null;
		});
		// closed and opened again, the tab loads into the curve it shows and writes that one
		Harness.close(fx(() -> Harness.folder().getSelectionModel().getSelectedItem()));
		// openLed reassigns view and op, so the lookups below see the new tab.
		openLed();
		fx(() -> {
			ComboBox<LEDCurve> combo = find(view, "curvecombo");
			// With Night's slot selected, loading Day's file must rename that curve, copy Day's
			// points into it and keep slot 1 selected.
			combo.getSelectionModel().select(1);
			FileChooser.answers.add(file);
			((ButtonBase) find(view, "loadbutton")).fire();
			assertEquals("Day", curve(1).getCurveName());
			assertEquals(points(curve(0)), points(curve(1)));
			assertEquals(1, combo.getSelectionModel().getSelectedIndex());
			return null;
		});
		fire("downloadbutton");
		waitUntil("the curve is written", () -> !find(view, "downloadbutton").isDisabled());
		// The device's second curve slot now holds the loaded curve, under its new name.
		assertEquals("Day", led().curves[1].name);
	}

	static List<List<Integer>> points(LEDCurve c) {
		return c.getPoints().stream().map(p -> List.of(p.getTime(), p.getRed(), p.getGreen(), p.getBlue(), p.getWhite())).toList();
	}

	@Test
	@Order(3)
	void loadAndSaveReportAFileThatFails(@TempDir Path dir) throws Exception {
		File file = dir.resolve("other.xml").toFile();
		// A well-formed XML file without curve data makes loadCurve return false and leaves the
		// curve at its single point.
		Files.writeString(file.toPath(), "<configFile><commanderVersion>1</commanderVersion></configFile>");
		fx(() -> {
			assertFalse(op.loadCurve(curve(2), file));
			assertEquals(1, curve(2).getPointCnt());
			// A parent directory that does not exist makes the save fail and return false.
			assertFalse(op.saveCurve(curve(2), dir.resolve("missing").resolve("night.xml").toFile()));
			return null;
		});
	}

	@Test
	@Order(4)
	void pointsGoInByTimeUpToWhatTheDeviceCarries() throws Exception {
		LEDCurve c = new LEDCurve("c");
		c.addPoint(new LEDPoint(600, 0, 0, 0, 0));
		c.addPoint(new LEDPoint(900, 0, 0, 0, 0));
		// addPoint returns the index where the point lands; 300 sorts ahead of 600 and 900, so it
		// returns 0.
		assertEquals(0, c.addPoint(new LEDPoint(300, 0, 0, 0, 0)));
		assertEquals(List.of(300, 600, 900), c.getPoints().stream().map(LEDPoint::getTime).toList());
		assertTrue(c.removePoint(0));
		assertEquals(List.of(600, 900), c.getPoints().stream().map(LEDPoint::getTime).toList());

		// the chart's Add menu fills a curve only up to the 15 points the device's count holds,
		// and the full curve is written
		fx(() -> {
			((ComboBox<LEDCurve>) find(view, "curvecombo")).getSelectionModel().select(2);
			LineChart<Number, Number> chart = chart();
			NumberAxis axis = (NumberAxis) chart.getXAxis();
			for (int i = 1; i <= 16; i++) {
				// Aims at times 1500, 3000 and so on up to 24000 on the x axis. The axis layout
				// offset is added to its display position, and the result is converted to scene
				// coordinates for the menu request.
				javafx.geometry.Point2D at = chart.localToScene(axis.getLayoutX() + axis.getDisplayPosition(1500 * i), 50);
				Event.fireEvent(chart, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, at.getX(), at.getY(), 0, 0, false, null));
				// The newest ContextMenu window is the one just opened, and its first item adds a
				// point.
				ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).reduce((a, b) -> b).get();
				menu.getItems().get(0).fire();
				menu.hide();
			}
			return null;
		});
		// An empty FX call lets the updates queued by the menu actions run before the count is
		// read.
		fx(() -> null);
		// Sixteen adds on a one-point curve stop at 15 points.
		assertEquals(15, fx(() -> curve(2).getPointCnt()));
		fire("downloadbutton");
		waitUntil("the curve is written", () -> !find(view, "downloadbutton").isDisabled());
		SCLedHandler.Curve stored = led().curves[2];
		assertEquals(15, stored.count);
		// The last point's time must match, showing that all 15 points were written in order.
		assertEquals(fx(() -> curve(2).getPoint(14).getTime()), stored.points[14].time);
	}

	@Test
	@Order(5)
	void lightSlidersPlayStopSpeedAndEffects() throws Exception {
		// With no table row selected, the sliders drive the live colour instead of a point.
		fx(() -> {
			((TableView<?>) find(view, "curvetable")).getSelectionModel().clearSelection();
			((Slider) find(view, "redslider")).setValue(100);
			((Slider) find(view, "greenslider")).setValue(200);
			((Slider) find(view, "blueslider")).setValue(300);
			((Slider) find(view, "whiteslider")).setValue(1000);
			return null;
		});
		waitUntil("the live colour is sent", () -> Arrays.equals(new int[] {100, 200, 300, 1000}, led().live));

		int[] states = standIn().nodeState;
		for (int i = 1; i <= 5; i++) {
			fire("effectbutton" + i);
			// Effect button i sets the node's state to 7 + i, so the five buttons give 8 to 12.
			assertEquals(7 + i, states[op.getNode().getNodeIdx()]);
		}

		until("the time stops", () -> ((ToggleButton) find(view, "stopbutton")).setSelected(true), () -> speed() == 0);
		String label = fx(() -> ((Label) find(view, "timelabel")).getText());
		// Records the label and cursor position while the time is stopped, to compare once it
		// runs.
		double cursor = fx(() -> panes(2).get(0).getLayoutX());
		// The speed is set before play is pressed, so play sends 200.
		until("the time runs at speed 200", () -> {
			set("speedspinner", 200);
			((ToggleButton) find(view, "playbutton")).setSelected(true);
		}, () -> speed() == 200);
		waitUntil("the time cursor moves", () -> !label.equals(((Label) find(view, "timelabel")).getText())
				&& panes(2).get(0).getLayoutX() != cursor);
	}

	static int speed() {
		return standIn().speed;
	}

	@Test
	@Order(6)
	void startValueAndEffectsApplyAndReadBackAfterRescan() throws Exception {
		// a start time above 255 on the device is read and goes back as it came
		led().start.time = 300;
		// Reads the start value at once through recvStartValue instead of waiting for the
		// program's own read.
		assertTrue(op.recvStartValue(0, 100));
		waitUntil("the start time is read", () -> op.getStartValue().getTime() == 300);
		fx(() -> {
			((TableView<?>) find(view, "curvetable")).getSelectionModel().clearSelection();
			((ButtonBase) find(view, "startvalueshowbutton")).fire();
			((Slider) find(view, "redslider")).setValue(1000);
			((Slider) find(view, "whiteslider")).setValue(7);
			((ButtonBase) find(view, "startvalueapplybutton")).fire();
			return null;
		});
		waitUntil("the start value is written", () -> led().start.red == 1000 && led().start.white == 7 && led().start.time == 300);
		// the spinners must still drive the operator's values after a garbage collection
		System.gc();
		fx(() -> {
			set("lightningdurationspinner", 250);
			set("cloudintensityspinner", 33);
			((ButtonBase) find(view, "lightningapplybutton")).fire();
			return null;
		});
		waitUntil("the effects are written", () -> led().lightningDuration == 250 && led().cloudIntensity == 33);

		// The labels and spinners now hold freshly read values, proving that the device kept what
		// was written.
		rescan();
		fx(() -> {
			assertEquals("1000", ((Label) find(view, "reddefaultlabel")).getText());
			assertEquals("7", ((Label) find(view, "whitedefaultlabel")).getText());
			assertEquals(250, ((Spinner<?>) find(view, "lightningdurationspinner")).getValue());
			assertEquals(33, ((Spinner<?>) find(view, "cloudintensityspinner")).getValue());
			return null;
		});
	}

	@Test
	@Order(7)
	void nameAndAddressApplyAndReadBackAfterRescan() throws Exception {
		// Takes an address from the device's list of free ones, so the move does not collide with
		// another node.
		int free = fx(() -> sc.getFreeAddresses().get(5));
		fx(() -> {
			((TextField) find(view, "nametext")).setText("Sky");
			set("adrspinner", free);
			((ButtonBase) find(view, "applybutton")).fire();
			return null;
		});
		// The handler's entry at the new address is checked right after apply, without waiting.
		assertEquals(0xFE, standIn().nodeHandler[free]);

		rescan();
		fx(() -> {
			assertEquals("Sky", ((TextField) find(view, "nametext")).getText());
			assertEquals(free, ((Spinner<?>) find(view, "adrspinner")).getValue());
			assertEquals(free, op.getNode().getNodeIdx());
			return null;
		});
	}

	@Test
	@Order(8)
	void ledSettingsOnTheDeviceTabSendColourCurveClockAndSpeed() throws Exception {
		// Opening the device itself shows its tab, whose LED controls send to the same operator.
		Node settings = Harness.open(sc).getContent();
		fx(() -> {
			((Slider) find(settings, "redslider")).setValue(40);
			((Slider) find(settings, "blueslider")).setValue(600);
			return null;
		});
		waitUntil("the colour is sent to the LED operator", () -> Arrays.equals(new int[] {40, 0, 600, 0}, led().live));
		fx(() -> {
			((ChoiceBox<Integer>) find(settings, "curvechoice")).setValue(2);
			return null;
		});
		assertEquals(2, standIn().nodeState[op.getNode().getNodeIdx()]);
		until("the clock stops", () -> ((ToggleButton) find(settings, "pausebutton")).setSelected(true), () -> speed() == 0);
		until("the clock is set to 13:20", () -> {
			// Through another value each time: a change within 100 ms of a clock read is taken as
			// its echo and not sent, and setting the value the spinner already shows sends nothing.
			for (int hour : new int[] {12, 13})
				((Spinner<Integer>) find(settings, "hours")).getValueFactory().setValue(hour);
			for (int minute : new int[] {19, 20})
				((Spinner<Integer>) find(settings, "minutes")).getValueFactory().setValue(minute);
		}, () -> standIn().time() == 13 * 1800 + 20 * 30);
		until("the clock runs at speed 7", () -> {
			((Spinner<Integer>) find(settings, "speedspinner")).getValueFactory().setValue(7);
			((ToggleButton) find(settings, "startbutton")).setSelected(true);
		}, () -> speed() == 7);
	}

	@Test
	@Order(9)
	void spinnersShowTheirValueAgainAfterTextThatIsNoNumber() throws Exception {
		Node settings = Harness.open(sc).getContent();
		// Checks one spinner on the device tab with "1.5", then one on the operator page with
		// "abc".
		typeNoNumber(find(settings, "speedspinner"), find(settings, "redslider"), "1.5");
		Harness.open(op);
		fx(() -> {
			((TabPane) find(view, "folder")).getSelectionModel().select(1);
			return null;
		});
		typeNoNumber(find(view, "lightningdurationspinner"), find(view, "lightningintensityspinner"), "abc");
	}

	/**
	 * Types the text into the spinner and moves the focus on: no error comes up, and the spinner
	 * shows its unchanged value again.
	 */
	static void typeNoNumber(Spinner<Integer> spinner, Node next, String text) throws Exception {
		List<Throwable> errors = new ArrayList<>();
		fx(() -> {
			int value = spinner.getValue();
			// Errors thrown on the FX thread during the focus change go to the uncaught handler,
			// so it is swapped for a collector and restored in finally.
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
			try {
				spinner.requestFocus();
				assertTrue(spinner.isFocused());
				// as typed: setText would commit the text through the editor's formatter at once
				spinner.getEditor().selectAll();
				spinner.getEditor().replaceSelection(text);
				assertEquals(text, spinner.getEditor().getText());
				// Moving the focus away is what makes the spinner handle the typed text.
				next.requestFocus();
			} finally {
				Thread.currentThread().setUncaughtExceptionHandler(handler);
			}
			assertEquals(List.of(), errors);
			assertEquals(value, spinner.getValue());
			// The editor must show the converted text of the unchanged value again, not the typed
			// text.
			assertEquals(spinner.getValueFactory().getConverter().toString(value), spinner.getEditor().getText());
			return null;
		});
	}
}
