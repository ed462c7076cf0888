/*
 * Loads new firmware onto a device. setObject must be called first; it stores the device and shows
 * its current version. Clicking the button lets the user pick a file, which the device parses into
 * a 64 KiB image and a 16-byte info block. The first info byte selects a plain confirmation, a
 * type-mismatch error or a version-and-date confirmation. After confirmation the download runs on
 * a background thread, and the button and version label are refreshed when it succeeds.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.openjfx.devices.DeviceObject;

public class DownloadController implements Initializable {
	
    @FXML
    private Label currentfirmware;

    @FXML
    private Button downloadbutton;

    @FXML
    private TitledPane fwpane;

    private DeviceObject device;
    
    private ResourceBundle bundle;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	bundle = rb;
    	
    	downloadbutton.setOnAction(e -> downloadClicked());
    }
    
    public void setObject(DeviceObject device) {
    	this.device = device;
    	// Requires a non-null device; its version string is shown as is.
    	currentfirmware.setText(device.getVersion());
    }
    
    private void downloadClicked() {
    	FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("SelectFirmwareDialog")); //$NON-NLS-1$
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(bundle.getString("FileFilterLsd"), "*.lsd"), //$NON-NLS-1$ //$NON-NLS-2$
				new ExtensionFilter(bundle.getString("FileFilterHex"), "*.hex"), //$NON-NLS-1$ //$NON-NLS-2$
				new ExtensionFilter(bundle.getString("FileFilterAll"), "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
		// Passing null opens the dialog without an owner window; cancelling returns null and ends
		// the method.
		final File selectedFile = fileChooser.showOpenDialog(null);

		if (selectedFile == null)
			return;
		
		// Unfilled image bytes stay 0xFF and unfilled info bytes stay 0x00, so the checks below
		// can tell what parse wrote.
		byte[] fwArray = new byte[65536];
		for (int i=0; i<fwArray.length; i++) fwArray[i] = (byte) 0xFF;
		
		byte[] infoArray = new byte[16];
		for (int i=0; i<infoArray.length; i++) infoArray[i] = 0x00;
		
		// try-with-resources closes the stream even if parse throws; any exception ends the method
		// without a message.
		try (FileInputStream fstream = new FileInputStream(selectedFile)) {
			device.parse(fstream, fwArray, infoArray);
		}
		catch (Exception e) {
			return;
		}

		if (infoArray[0] == (byte) 0xFF) return; // something went wrong
		
		// Info byte 0 set to 0x00 gets a confirmation showing only the device name and current
		// version. Any other value must match the device's type identifier.
		if (infoArray[0] == 0x00) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle")); //$NON-NLS-1$
			alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader")); //$NON-NLS-1$
			alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogHexText"), this.device.getName(), this.device.getVersion())); //$NON-NLS-1$
			alert.setResizable(true);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() != ButtonType.OK) return;
		}
		else if (infoArray[0] != this.device.getTypeIdentifier()) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle")); //$NON-NLS-1$
			alert.setHeaderText(bundle.getString("FirmwareAlertHeader")); //$NON-NLS-1$
			alert.setContentText(bundle.getString("FirmwareAlertText")); //$NON-NLS-1$
			alert.setResizable(true);
			alert.showAndWait();
			return; // wrong firmware type
		}
		else {
			// Masking with 0xFF reads bytes as unsigned, so 0xC8 gives 200 rather than -56; bytes
			// 1–3 become two-digit fields, for example 1, 2, 10 gives "v01.02.10".
			String newVersion = String.format("v%02d.%02d.%02d", //$NON-NLS-1$
					infoArray[1] & 0xFF,
					infoArray[2] & 0xFF,
					infoArray[3] & 0xFF);
			
			// The year is byte 4 times 256 plus byte 5, and bytes 6 and 7 are month and day;
			// out-of-range values make LocalDate.of throw.
			String newDate = LocalDate.of(((infoArray[4] & 0xFF) << 8) + (infoArray[5] & 0xFF),
					infoArray[6] & 0xFF,
					infoArray[7] & 0xFF).toString();
			
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle")); //$NON-NLS-1$
			alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader")); //$NON-NLS-1$
			alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogLsdText"), this.device.getName(), this.device.getVersion(), newVersion, newDate)); //$NON-NLS-1$
			alert.setResizable(true);
			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() != ButtonType.OK) return;
		}
		
		// Disabled so no second download can start while one runs; it is re-enabled in succeeded.
		downloadbutton.setDisable(true);

		// call runs on the background thread; succeeded runs on the JavaFX application thread,
		// where the label and button may be changed.
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				return device.downloadFirmware(selectedFile) ? 1 : 0;
			}
			@Override
			protected void succeeded() {
				super.succeeded();
				currentfirmware.setText(device.getVersion());
				downloadbutton.setDisable(false);
			}
		};
		
		new Thread(task).start();
    }
    
}
