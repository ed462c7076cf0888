/*
 * Builds the commander settings screen by loading three sub-views from FXML files next to
 * MainWindow, network settings, download and S88 configuration, and placing each in its anchor
 * pane. setObject hands the same commander to all three sub-controllers, so it must follow
 * initialize. A view whose load throws IOException only prints the stack trace, leaving that view
 * and controller field null.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.S88.S88Commander;
import org.openjfx.programmerfx.MainWindow;

public class S88CommanderSettingsController implements Initializable {

    @FXML
    private AnchorPane networksettingsparent;
    @FXML
    private AnchorPane downloadparent;
    @FXML
    private AnchorPane s88parent;
    AnchorPane networkView;
    NetworkSettingsController network;
    AnchorPane downloadView;
    DownloadController download;
    AnchorPane s88View;
    S88CommanderController s88;
    S88Commander device;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            FXMLLoader loader = new FXMLLoader();
            // With the bundle set, the sub-view's %key texts resolve and its controller receives
            // the same bundle in initialize.
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
            networkView = (AnchorPane) loader.load();
            // The controller is only available after load() has run, so it is fetched after the
            // view is built.
            network = (NetworkSettingsController) loader.getController();
            networksettingsparent.getChildren().add(networkView);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("Download.fxml"));
            downloadView = (AnchorPane) loader.load();
            download = (DownloadController) loader.getController();
            downloadparent.getChildren().add(downloadView);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("S88Commander.fxml"));
            s88View = (AnchorPane) loader.load();
            s88 = (S88CommanderController) loader.getController();
            s88parent.getChildren().add(s88View);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each sub-controller fills its own controls from the device; a controller left null by a
     * failed load makes this throw.
     */
    public void setObject(S88Commander device) {
        this.device = device;
        network.setObject(device);
        download.setObject(device);
        s88.setObject(device);
    }
}
