/*
 * Shows settings for a dummy device by embedding the shared network settings view. initialize
 * loads NetworkSettings.fxml with the same resource bundle, keeps its controller and adds the view
 * to the placeholder pane. setObject then hands the device to that controller, so it must come
 * after initialize.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DummyDevice;
import org.openjfx.programmerfx.MainWindow;

public class DummyDeviceSettingsController implements Initializable {
	
    @FXML
    private AnchorPane networksettingsparent;

	AnchorPane networkView;
	NetworkSettingsController network;
	
	DummyDevice device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			// The FXML path is resolved relative to the MainWindow class's package.
			loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml")); //$NON-NLS-1$
			networkView = (AnchorPane) loader.load();
			network = (NetworkSettingsController) loader.getController();
			
			networksettingsparent.getChildren().add(networkView);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }
    
    public void setObject(DummyDevice device) {
    	this.device = device;
    	network.setObject(device);
    }

}
