/*
 * Controller for the main view; initialize does nothing, so loading needs no set-up here.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * FXML main view controller class
 */
public class MainViewController implements Initializable {

	@Override
	public void initialize(URL url, ResourceBundle rb) {

	}
	

}
