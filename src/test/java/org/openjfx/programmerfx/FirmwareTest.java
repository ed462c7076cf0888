/*
 * Exercises the firmware tools against a device on the test network, in a fixed order. Test 1 uses
 * the generator page to build an .lsd from a generated .hex, reopens it and keeps it in the static
 * lsd. Test 2 feeds that file and other .hex files to the download dialog. Both tests answer file
 * dialogs by queuing files in FileChooser.answers before pressing a button. hex writes small Intel
 * HEX files with correct checksums, and cut makes one that stops mid-record, so the tests can
 * check that a broken file changes nothing.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.FwDevice;
import org.openjfx.programmerfx.controller.DownloadController;

/**
 * Firmware: the generator makes an .lsd from a .hex and reads it back; the download sends a .hex
 * and that .lsd to a stand-in device and refuses a file cut short or an .lsd of another type. The
 * file dialogs are answered through the test stand-in javafx.stage.FileChooser.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirmwareTest {
	@TempDir
	static File dir;
	static File lsd;

	@BeforeAll
	static void start() throws Exception {
		Harness.start("09 10.88.0.11 Shift");
	}

	@Test
	@Order(1)
	void generatorWritesLsdAndReadsItBack() throws Exception {
		Harness.fx(() -> {
			// A primary press on the tree with control held. The lines below expect the selected
			// tab to be the firmware tool, with an FwDevice as its user data.
			Harness.tree().fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, true, false, false, true, false, false, false, false, false, null));
			return null;
		});
		Node view = Harness.fx(() -> Harness.folder().getSelectionModel().getSelectedItem().getContent());
		assertTrue(Harness.folder().getSelectionModel().getSelectedItem().getUserData() instanceof FwDevice);
		ComboBox<Integer> hw = Harness.find(view, "hwcombo");
		Spinner<Integer> major = Harness.find(view, "majorspinner"), minor = Harness.find(view, "minorspinner"), patch = Harness.find(view, "patchspinner");
		DatePicker date = Harness.find(view, "datepicker");
		Button save = Harness.find(view, "savebutton");
		LocalDate day = LocalDate.of(2024, 5, 1);
		lsd = new File(dir, "fw.lsd");
		Harness.fx(() -> {
			// The info label reports the name and byte count; two 16-byte records give "a.hex: 32
			// bytes".
			click(view, "openbutton", hex("a.hex", 0xA0));
			assertEquals("a.hex: 32 bytes", ((Label) Harness.find(view, "infolabel")).getText());
			assertTrue(save.isDisabled(), "Save is off while no hardware is chosen");
			// Opening the cut file must fail without replacing the loaded firmware, so the label
			// still names a.hex.
			click(view, "openbutton", cut());
			assertEquals("a.hex: 32 bytes", ((Label) Harness.find(view, "infolabel")).getText());
			hw.setValue(9);
			major.getValueFactory().setValue(2);
			minor.getValueFactory().setValue(3);
			patch.getValueFactory().setValue(4);
			date.setValue(day);
			click(view, "savebutton", lsd);
			// The proposed file name is built from the hardware type, the three version parts and
			// the picked date.
			assertEquals("LoDi-Shift-Commander_v2_3_4_2024-05-01.lsd", FileChooser.last.getInitialFileName());
			// a.hex's first record starts with bytes A0 A1 A2 A3, so finding it shows the .lsd
			// holds a.hex and not the cut file's D0 bytes.
			assertTrue(Files.readString(lsd.toPath()).contains(":10000000A0A1A2A3"), "the file cut short left the firmware loaded before");
			// The fields are moved away from the saved values before reopening, so the asserts
			// below prove the values come from the file.
			hw.setValue(0);
			major.getValueFactory().setValue(1);
			date.setValue(LocalDate.now());
			click(view, "openbutton", lsd);
			assertEquals(9, hw.getValue());
			assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(major.getValue(), minor.getValue(), patch.getValue()));
			assertEquals(day, date.getValue());
			return null;
		});
	}

	@Test
	@Order(2)
	void downloadSendsHexAndLsdAndRefusesAnotherTypeOrACutFile() throws Exception {
		DeviceObject device = Harness.device("Shift");
		Map<String, Object> view = SharedJobsTest.load("Download.fxml", c -> ((DownloadController) c).setObject(device));
		assertEquals("v01.04.00", ((Label) view.get("currentfirmware")).getText());
		File b = hex("b.hex", 0xB0);
		// its last record ends right at the top of the 0xE000 image
		Files.writeString(b.toPath(), ":10DFF000" + "B0".repeat(16) + "21\n" + Files.readString(b.toPath()));
		assertTrue(download(view, b).startsWith("Write the firmware into Shift (now v01.04.00)?"));
		// Both ends of the image hold 0xB0, showing that the first and the last records were
		// written.
		assertEquals(0xB0, Harness.standIn.device("Shift").getFirmware()[0] & 0xFF);
		assertEquals(0xB0, Harness.standIn.device("Shift").getFirmware()[0xDFFF] & 0xFF);
		byte[] flashed = Harness.standIn.device("Shift").getFirmware();
		// A cut file brings up no dialog, so the text is null, and the flash must stay byte for
		// byte as it was.
		assertNull(download(view, cut()), "a file cut short is not offered for download");
		assertArrayEquals(flashed, Harness.standIn.device("Shift").getFirmware());
		assertTrue(download(view, lsd).endsWith("New version v02.03.04 of 2024-05-01"));
		assertEquals(0xA0, Harness.standIn.device("Shift").getFirmware()[0] & 0xFF);
		File other = new File(dir, "other.lsd");
		// Swapping one header record yields an .lsd the program must refuse as being for another
		// device, again leaving the flash unchanged.
		Files.writeString(other.toPath(), Files.readString(lsd.toPath()).replaceFirst(":1000000609", ":1000000603"));
		byte[] before = Harness.standIn.device("Shift").getFirmware();
		assertEquals("The firmware file is not for this device.", download(view, other));
		assertArrayEquals(before, Harness.standIn.device("Shift").getFirmware());
		// After a refused file the button is enabled again, so the page stays usable.
		assertFalse(((Button) view.get("downloadbutton")).isDisabled());
	}

	/** Answers the next file dialog with the file and presses the button with that fx:id. */
	static void click(Node view, String button, File answer) {
		// The answer is queued before fire, because the handler opens the dialog during fire and
		// takes the next queued file at once.
		FileChooser.answers.add(answer);
		((Button) Harness.find(view, button)).fire();
	}

	/** Presses Download with the file, answers the dialog with OK and waits until the job ends; returns the dialog's text. */
	static String download(Map<String, Object> view, File file) throws Exception {
		Button button = (Button) view.get("downloadbutton");
		String text = SharedJobsTest.pressingOk(() -> {
			FileChooser.answers.add(file);
			button.fire();
		});
		// The button stays disabled while the job runs; waiting for it makes each download finish
		// before the next one starts or the flash is read.
		Harness.waitUntil("the download ends", () -> !button.isDisabled());
		return text;
	}

	/** A .hex file that ends inside its second record. */
	static File cut() throws Exception {
		File f = new File(dir, "cut.hex");
		// The first 60 characters hold record one (43 characters plus its line end) and the start
		// of record two, so the file ends inside a record.
		Files.writeString(f.toPath(), Files.readString(hex("d.hex", 0xD0).toPath()).substring(0, 60));
		return f;
	}

	/** A .hex file with 32 bytes counting up from first, at address 0. */
	static File hex(String name, int first) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int a = 0; a < 32; a += 16) {
			// The checksum starts from the length byte 0x10 plus the address low byte a; the
			// address high byte and the record type are 0.
			int sum = 16 + a;
			s.append(String.format(":10%04X00", a));
			for (int i = 0; i < 16; i++) {
				s.append(String.format("%02X", first + a + i));
				sum += first + a + i;
			}
			// -sum & 0xFF makes all bytes of the record add to 0 modulo 256. For a = 0 and first =
			// 0xA0, sum = 16 + 16 × 160 + 120 = 2696, whose low byte 0x88 gives 0x78.
			s.append(String.format("%02X%n", -sum & 0xFF));
		}
		File f = new File(dir, name);
		// :00000001FF is the Intel HEX end-of-file record.
		Files.writeString(f.toPath(), s + ":00000001FF\n");
		return f;
	}
}
