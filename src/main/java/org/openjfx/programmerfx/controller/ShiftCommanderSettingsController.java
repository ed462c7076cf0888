package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.programmerfx.MainWindow;

/**
 * FXML Controller class
 *
 */
public class ShiftCommanderSettingsController implements Initializable {
    
    @FXML
    private AnchorPane networksettingsparent;
    @FXML
    private AnchorPane downloadparent;
    @FXML
    private AnchorPane busparent;
    @FXML
    private AnchorPane ledparent;
    
    AnchorPane networkView; // Reference to the imported layout
    NetworkSettingsController network; // Reference to the imported controller
    
    AnchorPane downloadView; // Reference to the imported layout
    DownloadController download; // Reference to the imported controller
    
    AnchorPane busView; // Reference to the imported layout
    ShiftCommanderController bus; // Reference to the imported controller
    
    AnchorPane ledView; // Reference to the imported layout
    LEDSettingsController led; // Reference to the imported controller
    
    ShiftCommander device;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each sub-view loads in its own try block, so one missing layout leaves the others
        // working; its controller field then stays null.
        FXMLLoader loader;
        try {
            // Load the Network template
            loader = new FXMLLoader();
            // Set the resources to allow content translation
            loader.setResources(rb);
            // Set the path to the Network .fxml file
            loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
            // Load the item
            networkView = (AnchorPane) loader.load();
            network = loader.getController();
            networksettingsparent.getChildren().add(networkView);
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        try {
            // Load the Download template
            loader = new FXMLLoader();
            // Set the resources to allow content translation
            loader.setResources(rb);
            // Set the path to the Download .fxml file
            loader.setLocation(MainWindow.class.getResource("Download.fxml"));
            // Load the item
            downloadView = (AnchorPane) loader.load();
            download = loader.getController();
            downloadparent.getChildren().add(downloadView);
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        try {
            // Load the ShiftCommander template
            loader = new FXMLLoader();
            // Set the resources to allow content translation
            loader.setResources(rb);
            // Set the path to the ShiftCommander .fxml file
            loader.setLocation(MainWindow.class.getResource("ShiftCommander.fxml"));
            // Load the item
            busView = (AnchorPane) loader.load();
            bus = loader.getController();
            busparent.getChildren().add(busView);
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        try {
            // Load the LED Settings template
            loader = new FXMLLoader();
            // Set the resources to allow content translation
            loader.setResources(rb);
            // Set the path to the LED Settings .fxml file
            loader.setLocation(MainWindow.class.getResource("LEDSettings.fxml"));
            // Load the item
            ledView = (AnchorPane) loader.load();
            led = loader.getController();
            ledparent.getChildren().add(ledView);
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }    
    
    /**
     * initialize must have run first, since the sub-controllers are created there.
     */
    public void setObject(ShiftCommander device) {
        this.device = device;
        
        // Pass the necessary data down to the subcontrollers
        network.setObject(device);
        // The same device object is shared by all four sub-controllers.
        download.setObject(device);
        bus.setObject(device);
        led.setObject(device);
    }
    
}
