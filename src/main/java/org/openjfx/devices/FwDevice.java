/*
 * Represents a device entry that opens a firmware-generation tab instead of talking to hardware.
 * It also fills the network settings inherited from DeviceObject with local defaults rather than
 * receiving them. populateView loads the form and hands this object to its controller.
 * recvAllInitData derives the gateway from the device address and builds a MAC address with a
 * fixed prefix and two random bytes.
 */
package org.openjfx.devices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.GenerateFWController;
import org.openjfx.programmerfx.controller.StatusBarController;

public class FwDevice extends DeviceObject {

    public FwDevice(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar) {
        super(name, ipAddress, broadcastIP, statusBar);
    }

    @Override
    public byte getTypeIdentifier() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

//<editor-fold defaultstate="collapsed" desc="Settings View and Controller">
    private AnchorPane settingsView;
    private GenerateFWController settings;

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("GenerateFW.fxml"));
            // load() must run before getController(), because the controller instance is created
            // while the FXML is loaded.
            settingsView = (AnchorPane) loader.load();
            settings = loader.getController();
            view.setContent(settingsView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Gives the form's controller this device, so the form reads and writes its settings on
        // this object.
        settings.setObject(this);
    }
//</editor-fold>

    @Override
    public boolean recvAllInitData() {

        try {
            setBroadcastOnly(true);
            // A literal dotted address needs no name lookup.
            netmask = InetAddress.getByName("255.255.255.0");
            byte[] gw = ipAddress.getAddress();
            gw[3] = 1;
            gateway = InetAddress.getByAddress(gw);
            // A first byte of 0x02 marks the MAC as locally administered and unicast.
            mac[0] = 2;
            mac[1] = (byte) 0xAF;
            mac[2] = (byte) 0xBE;
            mac[3] = (byte) 0x07;
            // Math.random() * 0x100 lies in [0, 256), so the cast yields any of the 256 byte
            // patterns for the last two bytes.
            mac[4] = (byte) (Math.random() * 0x100);
            mac[5] = (byte) (Math.random() * 0x100);
            port = 11092;
            return true;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return false;
        }

    }

    @Override
    public String getObjectType() {
        return bundle.getString("GenerateFirmware");
    }

    @Override
    public boolean recvDeviceSpecificParams() {
        return false;
    }

}
