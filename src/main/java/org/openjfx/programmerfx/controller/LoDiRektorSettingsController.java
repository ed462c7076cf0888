/*
 * Builds the LoDiRektor settings page from three nested FXML views: network settings, download and
 * device settings. Each view is loaded with the same resource bundle and placed in its own parent
 * pane. initialize keeps each nested controller. setObject then hands one device to all three, so
 * it must run after initialize. When a view fails to load, the stack trace is printed, its pane
 * stays empty and its controller field stays null.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;

/**
 * FXML device settings controller class
 */
public class LoDiRektorSettingsController implements Initializable {
	
	@FXML private AnchorPane networksettingsparent;
	@FXML private AnchorPane downloadparent;
	@FXML private AnchorPane settingsparent;

    AnchorPane networkView;
    NetworkSettingsController network;
    
    AnchorPane downloadView;
    DownloadController download;
    
    AnchorPane settingsView;
    LoDiRektorController settings;

    LoDiRektor device;
    
    
    /**
     * Initialize the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	// A new FXMLLoader is created for each view, so getController returns that view's own
    	// controller.
    	FXMLLoader loader;

    	try {
 			loader = new FXMLLoader();
 			// Resources are set before load, so the nested FXML and its controller's initialize
 			// receive the same bundle.
 			loader.setResources(rb);
 			loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
 			networkView = loader.load();
 			// The cast depends on the controller class declared in NetworkSettings.fxml.
 			network = (NetworkSettingsController) loader.getController();
 			networksettingsparent.getChildren().add(networkView);
 		} catch (IOException e) {
 			// Loading continues with the next view, and network stays null.
 			e.printStackTrace();
 		}

    	try {
 			loader = new FXMLLoader();
 			loader.setResources(rb);
 			loader.setLocation(MainWindow.class.getResource("Download.fxml"));
 			downloadView = loader.load();
 			download = (DownloadController) loader.getController();
 			downloadparent.getChildren().add(downloadView);
 		} catch (IOException e) {
 			e.printStackTrace();
 		}

    	try {
 			loader = new FXMLLoader();
 			loader.setResources(rb);
 			loader.setLocation(MainWindow.class.getResource("LoDiRektor.fxml"));
 			settingsView = loader.load();
 			settings = (LoDiRektorController) loader.getController();
 			settingsparent.getChildren().add(settingsView);
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
    }
    
	/**
	 * The same device goes to the network, download and settings controllers in that order. A view
	 * that failed to load leaves a null controller that is called here.
	 */
	public void setObject (LoDiRektor device) {
		this.device = device;
		network.setObject(device);
		download.setObject(device);
		settings.setObject(device);
	}
	
}
