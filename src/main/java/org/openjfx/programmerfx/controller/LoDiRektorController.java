/*
 * Shows and edits a LoDiRektor's bus setting, error behaviour and shortcut-shutdown flag.
 * initialize stores the bundle and installs a converter that shows the bus codes 0 to 3 as
 * localized texts. setObject must come after it. setObject fills the controls from the device and
 * greys them out when the device is not operational. It also wires the apply button to send the
 * current choices on a background thread.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiRektor;

public class LoDiRektorController implements Initializable {

	LoDiRektor device;
	ResourceBundle bundle;
	
	@FXML private ChoiceBox<Integer> busconfig;
	@FXML private Button applybutton;
	@FXML private CheckBox error;
	@FXML private CheckBox startstop;
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	bundle = rb;
    	busconfig.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v!=null) {
					switch (v) {
					case 0:
						return bundle.getString("uConBusCDEInText");
					case 1:
						return bundle.getString("uConBusCDEOutText");
					case 2:
						return bundle.getString("uConBusCDEDisabledText");
					case 3:
						return bundle.getString("uConBusCDOutText");
					}
				}
				// Null and any code outside 0 to 3 show as empty text.
				return "";
			}
			@Override
			public Integer fromString(String name) {
				return 0;
			}
		});
    }	

	public void setObject (LoDiRektor device) {
		this.device = device;	
		
		// The values below are still loaded when the controls are disabled, so a non-operational
		// device still shows its settings.
		if (!device.isOperational()) {
			busconfig.setDisable(true);
			error.setDisable(true);
			startstop.setDisable(true);
			applybutton.setDisable(true);
		}
		
		busconfig.setValue(device.getCde());
		error.setSelected(device.getErrorBehaviour());
		startstop.setSelected(device.getShortcutShutdown());
		
		applybutton.setOnAction(e-> {
			// sendBusConfig runs on a new thread so the FX thread is not blocked while it waits.
			// The task's result of 0 is not read anywhere.
			Task<Integer> task = new Task<Integer>() {
                @Override protected Integer call() throws Exception {
                	device.sendBusConfig(error.isSelected(), startstop.isSelected(), busconfig.getValue());
            		return 0;
                }
            };
            new Thread(task).start();
		});
	}
	

}
