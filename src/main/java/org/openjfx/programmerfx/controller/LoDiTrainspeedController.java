/*
 * Shows live measurements from a LoDiTrainspeed device and lets the user change its scale settings
 * and install new firmware. initialize stores the bundle and a converter for scale codes, and
 * setObject must follow it. setObject reads the current values, binds labels and images to the
 * device's properties, and wires the apply and firmware buttons. The firmware pane is expanded
 * while the device's bootloader flag is set and follows that flag through a listener.
 * downloadClicked parses the chosen file to pick a confirmation dialog, then downloads it on a
 * worker thread.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiTrainspeed;

public class LoDiTrainspeedController implements Initializable {

	LoDiTrainspeed device;
	ResourceBundle bundle;

	private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");

	@FXML private ChoiceBox<Integer> scalechoicebox;
	@FXML private CheckBox lengthcheckbox;
	@FXML private CheckBox tolerancecheckbox;
	@FXML private Button settingsapplybutton;
	@FXML private Label speedlabel;
	@FXML private Label lengthlabel;
	@FXML private Label differencelabel;
	@FXML private TitledPane firmwarepane;
	@FXML private Label firmwarelabel;
	@FXML private Button firmwarebutton;
	@FXML private ImageView lokleft;
	@FXML private ImageView lokright;
	@FXML private Label arrowleft;
	@FXML private Label arrowright;
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	bundle = rb;
    	scalechoicebox.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v!=null) {
					// Listed codes get fixed names with their gauge letters. Other codes use the
					// default branch, so 1500 becomes "1:150.0", with the decimal sign of the
					// default locale.
					switch (v) {
					case 10:
						return "1:1";
					case 640:
						return "1:64 S";
					case 225:
						return "1:22.5 II";
					case 320:
						return "1:32 I";
					case 450:
						return "1:45 0";
					case 870:
						return "1:87 H0";
					case 1040:
						return "1:104";
					case 1600:
						return "1:160 N";
					case 1200:
						return "1:120 TT";
					case 2200:
						return "1:220 Z";
					default:
						// value is the scale ratio times ten
						return String.format("1:%.1f", (double)v/10);
					}
				}
				// A null value shows as empty text.
				return "";
			}
			@Override
			public Integer fromString(String name) {
				return 0;
			}
		});
    }
    

	public void setObject (LoDiTrainspeed device) {
		this.device = device;
		
		// The version text is set once here and is not bound like the measurements below.
		firmwarelabel.setText(device.getVersion());
		
		// The current bootloader state is applied first, because the listener only fires on later
		// changes.
		if (device.getBootLoader()) setBootloaderActive(); else setBootloaderInactive();
		device.bootLoaderProperty().addListener((o, ov, nv) -> {
			if (nv) setBootloaderActive(); else setBootloaderInactive();
		});
		firmwarebutton.setOnAction(e-> {
			downloadClicked();
		});

		scalechoicebox.setValue(device.getScale());
		lengthcheckbox.setSelected(device.getLenActive());
		tolerancecheckbox.setSelected(device.getTolActive());
		settingsapplybutton.setOnAction(e-> {
			// The second argument is always passed as 0.
			device.sendUConRailspeedSettings(scalechoicebox.getValue(), 0, lengthcheckbox.isSelected(), tolerancecheckbox.isSelected());
		});

		// The format gives one decimal in a width of four, so 12.345 shows as "12.3 km/h" and 5 as
		// " 5.0 km/h".
		speedlabel.textProperty().bind(device.speedProperty().asString("%4.1f km/h"));
		lengthlabel.textProperty().bind(device.lengthProperty().asString("%d mm"));
		differencelabel.textProperty().bind(device.lengthToleranceProperty().asString());
		// A direction of 1 shows the images and arrows left to right, and any other value mirrors
		// them.
		lokleft.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
		lokright.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
		arrowleft.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
		arrowright.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
		// Each image is visible only while its sensor property is true. Each measurement label is
		// hidden while its valid flag is false.
		lokleft.visibleProperty().bind(device.senserLeftProperty());
		lokright.visibleProperty().bind(device.senserRightProperty());
		speedlabel.visibleProperty().bind(device.validSpeedProperty());
		lengthlabel.visibleProperty().bind(device.validLengthProperty());
		differencelabel.visibleProperty().bind(device.validToleranceProperty());
		
	}

	void setBootloaderActive() {
		firmwarepane.setExpanded(true);
	}

	void setBootloaderInactive() {
		firmwarepane.setExpanded(false);
	}

	
	/**
	 * Goes through file choice, parsing, a confirmation chosen by the parsed info block, and then
	 * the download. Cancelling at any step, or a parse error, ends the method without touching the
	 * device.
	 */
	private void downloadClicked() {
	    FileChooser fileChooser = new FileChooser();
	    fileChooser.setTitle(bundle.getString("SelectFirmwareDialog"));
	    fileChooser.getExtensionFilters().addAll(
	    		new ExtensionFilter(bundle.getString("FileFilterLsd"), "*.lsd"), 
	            new ExtensionFilter(bundle.getString("FileFilterHex"), "*.hex"), 
	            new ExtensionFilter(bundle.getString("FileFilterAll"), "*.*") 
	    );
	    // There is no owner window. A null result means the dialog was cancelled.
	    File selectedFile = fileChooser.showOpenDialog(null);
	    if (selectedFile == null) return;
	    
		Optional<ButtonType> result;
	    // The 64 KiB image (65536 bytes) is pre-filled with 0xFF so the check below can tell
	    // whether parsing wrote the first byte.
	    byte[] fwArray = new byte[64*1024];
	    for (int i = 0; i < fwArray.length; i++) fwArray[i] = (byte) 0xFF;
	    byte[] infoArray = new byte[16];
	    // The info block is zeroed, so a file that carries no info leaves byte 0 at 0 and takes
	    // the first dialog branch.
	    for (int i = 0; i < infoArray.length; i++) infoArray[i] = 0;
		try (FileInputStream in = new FileInputStream(selectedFile)) {
			device.parse(in, fwArray, infoArray);
		} catch (Exception e1) {
			// Any parse exception ends the action silently, without an alert.
			return;
		}
		// nothing was parsed into the firmware image
		if (fwArray[0] == (byte) 0xFF) return;
		
		// The first info byte chooses the dialog. 0 asks with the device's name and current
		// version, 51 adds the new version and date taken from the info block, and any other value
		// shows an error and stops.
		if (infoArray[0] == 0) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
			alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
			alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogHexText"), device.getName(), device.getVersion()));
			alert.setResizable(true);
			result = alert.showAndWait();
			if (result.get() != ButtonType.OK) return;
		} else if (infoArray[0] == 51) {
			// Bytes 1 and 2 are masked with 0xFF so values above 127 are not negative. For
			// example, 1 and 5 give "v01.05".
			String newVersion = String.format("v%02d.%02d", infoArray[1]&0xFF, infoArray[2]&0xFF);
			// The year is byte 4 shifted up eight bits, ORed with byte 5, so 0x01 and 0x02 give
			// 258. Bytes 6 and 7 are month and day. LocalDate.of throws for an out-of-range month
			// or day, and nothing here catches that.
			String newDate = LocalDate.of((infoArray[4]&0xFF)<<8|(infoArray[5]&0xFF), infoArray[6]&0xFF, infoArray[7]&0xFF).toString();
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
			alert.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
			alert.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogLsdText"), device.getName(), 
					device.getVersion(), newVersion, newDate));
			alert.setResizable(true);
			result = alert.showAndWait();
			if (result.get() != ButtonType.OK) return;
		} else {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
			alert.setHeaderText(bundle.getString("FirmwareAlertHeader"));
			alert.setContentText(bundle.getString("FirmwareAlertText"));
			alert.setResizable(true);
			result = alert.showAndWait();
			return;
		}
		
		// The button stays disabled while the task runs; a failed task is reported.
		firmwarebutton.setDisable(true);
		Task<Integer> task = new Task<Integer>() {
            @Override protected Integer call() throws Exception {
            	// A false result still ends in succeeded, so only a thrown exception leads to the
            	// error alert.
            	return device.downloadFirmware(selectedFile) ? 1 : 0;
            }
            // Task calls succeeded and failed on the FX application thread, so they may re-enable
            // the button and show an alert.
            @Override protected void succeeded() {
            	super.succeeded();
            	firmwarebutton.setDisable(false);
            }
            @Override protected void failed() {
            	super.failed();
            	firmwarebutton.setDisable(false);
            	Alert alert = new Alert(AlertType.ERROR);
            	alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
            	alert.setHeaderText(bundle.getString("DownloadFailedStatus"));
            	// The alert body is the exception's toString text.
            	alert.setContentText(String.valueOf(getException()));
            	alert.setResizable(true);
            	alert.showAndWait();
            }
        };
        new Thread(task).start();
	}

}
