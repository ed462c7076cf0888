/*
 * Controller for a view whose initialize does nothing, so it adds no behaviour.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * FXML Controller class
 *
 */
public class TestFXMLController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
}
