/*
 * Runs a DCC control panel. It keeps a table of locomotives, binds the speed slider, direction
 * button and F0–F12 toggles to the selected one, drives 16 green/red switch-button pairs whose
 * addresses come from a bank spinner, and validates and sends CV writes. FXML calls initialize
 * first; it stores the bundle, fills the CV name map and installs the converters. setObject must
 * follow with the device, because every device-facing handler is installed there and reads the
 * device field. The lists dccItems, cvs and switchbuttons are shared between the table, the CV
 * combo box and the switch handlers.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.DCCItems.DccItem;
import org.openjfx.devices.UCon.DCCItems.DccLok;

public class DCCController implements Initializable {
	
	/**
	 * Set only by setObject; the table, switch, estop and CV write handlers all send through it.
	 */
	DCC device;
	ResourceBundle bundle;
	/**
	 * Backing list of itemtable; the add button appends to it, so anything added here appears as a
	 * row.
	 */
	ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
	/**
	 * Filled in setObject in the order 1g, 1r, 2g, 2r … 16g, 16r, so even indexes are green and
	 * odd ones red. setSwitchButtonText and the pressed listener rely on exactly this order and on
	 * 32 entries.
	 */
	ArrayList<Button> switchbuttons = new ArrayList<>();
	/**
	 * Maps a CV number to its localized name for the CV combo box labels; numbers not in the map
	 * are shown bare.
	 */
	ObservableMap<Integer, String> cvStrings = FXCollections.observableHashMap();
	/**
	 * Items list of cvnumber; the kind listener replaces its contents, which updates the combo box
	 * in place.
	 */
	ObservableList<Integer> cvs = FXCollections.observableArrayList();

	
    @FXML
    private ToggleButton activatedccbutton;

    @FXML
    private ToggleButton powerbutton;

    @FXML
    private TextField dccaddress;

    @FXML
    private Label speedlabel;

    @FXML
    private Slider speedslider;

    @FXML
    private Button stopbutton;

    @FXML
    private Button directionbutton;

    @FXML
    private Button addlokbutton;
    
    @FXML
    private Button addfuncbutton;

    @FXML
    private Label dcclabel;

    @FXML
    private TableView<DccItem> itemtable; 
    
    @FXML
    private Button estopbutton;

    @FXML
    private ToggleButton f0button;

    @FXML
    private ToggleButton f1button;

    @FXML
    private ToggleButton f2button;

    @FXML
    private ToggleButton f3button;

    @FXML
    private ToggleButton f4button;

    @FXML
    private ToggleButton f5button;

    @FXML
    private ToggleButton f6button;

    @FXML
    private ToggleButton f7button;

    @FXML
    private ToggleButton f8button;

    @FXML
    private ToggleButton f9button;

    @FXML
    private ToggleButton f10button;

    @FXML
    private ToggleButton f11button;

    @FXML
    private ToggleButton f12button;

    @FXML
    private Button dccswitch1g;

    @FXML
    private Button dccswitch1r;

    @FXML
    private Button dccswitch2g;

    @FXML
    private Button dccswitch2r;

    @FXML
    private Button dccswitch3g;

    @FXML
    private Button dccswitch3r;

    @FXML
    private Button dccswitch4g;

    @FXML
    private Button dccswitch4r;

    @FXML
    private Button dccswitch5g;

    @FXML
    private Button dccswitch5r;

    @FXML
    private Button dccswitch6g;

    @FXML
    private Button dccswitch6r;

    @FXML
    private Button dccswitch7g;

    @FXML
    private Button dccswitch7r;

    @FXML
    private Button dccswitch8g;

    @FXML
    private Button dccswitch8r;

    @FXML
    private Button dccswitch9g;

    @FXML
    private Button dccswitch9r;

    @FXML
    private Button dccswitch10g;

    @FXML
    private Button dccswitch10r;

    @FXML
    private Button dccswitch11g;

    @FXML
    private Button dccswitch11r;

    @FXML
    private Button dccswitch12g;

    @FXML
    private Button dccswitch12r;

    @FXML
    private Button dccswitch13g;

    @FXML
    private Button dccswitch13r;

    @FXML
    private Button dccswitch14g;

    @FXML
    private Button dccswitch14r;

    @FXML
    private Button dccswitch15g;

    @FXML
    private Button dccswitch15r;

    @FXML
    private Button dccswitch16g;

    @FXML
    private Button dccswitch16r;
    
    @FXML
    private Spinner<Integer> dccswitchaddr;

    @FXML
    private ChoiceBox<Integer> cvkindselect;

    @FXML
    private Spinner<Integer> cvaddr;

    @FXML
    private ComboBox<Integer> cvnumber;

    @FXML
    private TextField cvvalue;

    @FXML
    private Button readbutton;

    @FXML
    private Button writebutton;
    
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	
    	bundle = rb;

    	// Once a locomotive is selected the slider is bound bidirectionally to its speed, so
    	// resetting the slider also sets that locomotive's speed to 0.
    	stopbutton.setOnAction(e -> speedslider.setValue(0));
    	
    	cvStrings.put(1, bundle.getString("CV_Addr"));
    	cvStrings.put(2, bundle.getString("CV_MinSpeed"));
    	cvStrings.put(3, bundle.getString("CV_AccTime"));
    	cvStrings.put(4, bundle.getString("CV_DecTime"));
    	cvStrings.put(5, bundle.getString("CV_MaxSpeed"));
    	cvStrings.put(6, bundle.getString("CV_MidSpeed"));
    	cvStrings.put(7, bundle.getString("CV_Version"));
    	cvStrings.put(8, bundle.getString("CV_Manufacturer"));
    	cvStrings.put(29, bundle.getString("CV_Config"));

    	// Kind 0 is shown with the locomotive label and 1 with the switch label; fromString maps
    	// any text other than the locomotive label to 1.
    	cvkindselect.getItems().addAll(0,1);
    	cvkindselect.setConverter(new StringConverter<Integer>() {
			
			@Override
			public String toString(Integer value) {
				if (value == 0) {
					return bundle.getString("DccLokKind");
				}
				else {
					return bundle.getString("DccSwitchKind");
				}
			}
			
			@Override
			public Integer fromString(String string) {
				if (string.equals(bundle.getString("DccLokKind"))) return 0;
				else return 1;
			}
		});
    	
    	// Changing the kind replaces the address spinner and the offered CVs: locomotive 1–9999
    	// starting at 3 with nine CVs, switch 1–2048 starting at 1 with CVs 1, 7, 8 and 29. It
    	// first fires when setObject sets kind 0.
    	cvkindselect.valueProperty().addListener((observable, oldValue, newValue) -> {
    		if (newValue == 0) {
    			cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9999, 3));
    			cvs.setAll(1,2,3,4,5,6,7,8,29);
    		}
    		else {
    			cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048, 1));
    			cvs.setAll(1,7,8,29);
    		}
    	});
    	
    	cvaddr.setEditable(true);
    	// Each keystroke rechecks the typed address. Non-numeric text disables writing and marks
    	// the editor red. Otherwise writing is enabled only if checkCV passes, and checkCV reads
    	// the spinner's value rather than this editor text.
    	cvaddr.getEditor().setOnKeyTyped(event -> {
			try {
				Integer.parseInt(cvaddr.getEditor().getText());
				clearErrorIndicator(cvaddr.getEditor());
				writebutton.setDisable(!checkCV());
			} catch(NumberFormatException e) {
				writebutton.setDisable(true);
				setErrorIndicator(cvaddr.getEditor());
			}
		});
    	
    	cvnumber.setConverter(new StringConverter<Integer>() {
			
			@Override
			public String toString(Integer value) {
				// A null value (nothing chosen) shows as empty text; named CVs show as, for
				// example, "29 - " followed by the config name.
				if (value == null) return "";
				else {
					if (cvStrings.containsKey(value)) return value.toString()+" - "+cvStrings.get(value);
					else return value.toString();
				}
			}
			
			@Override
			public Integer fromString(String string) {
				// Keeps only the leading run of digits, so a chosen label such as "29 - name"
				// converts back to 29. Text starting with a non-digit, or empty text, yields CV 1.
				String allowedCharacters = "0123456789";
	        	String currentText = string;	        	
	    		for (int i = 0; i < currentText.length(); i++) {
	    			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
	    				currentText = currentText.substring(0, i);
	    				break;
	    			}
	    		}
	    		if (currentText.length() > 0) {
	    			return Integer.parseInt(currentText);
	    		}
	    		else {
	    			return 1;
	    		}
			}
		});
    	
    	cvnumber.setEditable(true);
    	cvnumber.setItems(cvs);

    	// Starts on CV 1, which is offered for both kinds.
    	cvnumber.setValue(1);

    	
    }
    
    public void setObject(DCC device) {
    	this.device = device;
        // The activate toggle and the power toggle mirror device properties both ways, so changes
        // made on the device side also move the buttons.
        activatedccbutton.selectedProperty().bindBidirectional(device.dccActiveProperty());
        powerbutton.selectedProperty().bindBidirectional(device.getDevice().boosterPowerProperty());
		// A ToggleButton flips its selection before firing its action, so the bound booster power
		// already holds the new state when it is sent to all boosters.
		powerbutton.setOnAction(event -> {
			device.getDevice().sendAllBoosterPower(device.getDevice().getBoosterPower());
		});
		
		// Acts only when the selected row is exactly a DccLok; with no selection or any other item
		// type the button does nothing.
		estopbutton.setOnAction(event -> {
			DccItem item = itemtable.getSelectionModel().getSelectedItem();
			if (item == null) return;
			else if (item.getClass() == DccLok.class) {
				((DccLok) item).stop();
			}
		});
		
		itemtable.setItems(dccItems);

		// Revalidates on every key release, so the add buttons and the red marker always follow
		// the current text.
		dccaddress.setOnKeyReleased(event -> {
			checkDccInput(dccaddress);
		});
		
		// Selecting the new row fires the selection listener below, which binds all drive controls
		// to this locomotive.
		addlokbutton.setOnAction(event -> {
			DccLok lok = new DccLok(Integer.valueOf(dccaddress.getText()), device, bundle);
			dccItems.add(lok);
			itemtable.getSelectionModel().select(lok);
		});
		
		// The old locomotive must be unbound first. If it stayed bound, the slider and toggles
		// would link the old and new locomotives' properties through themselves and keep driving
		// both.
		itemtable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			DccLok oldLok = (DccLok) oldValue;
			if (oldLok != null) {
				directionbutton.setOnAction(null);
				directionbutton.textProperty().unbind();
				speedslider.valueProperty().unbindBidirectional(oldLok.speedProperty());
				f0button.selectedProperty().unbindBidirectional(oldLok.f0Property());
				f1button.selectedProperty().unbindBidirectional(oldLok.f1Property());
				f2button.selectedProperty().unbindBidirectional(oldLok.f2Property());
				f3button.selectedProperty().unbindBidirectional(oldLok.f3Property());
				f4button.selectedProperty().unbindBidirectional(oldLok.f4Property());
				f5button.selectedProperty().unbindBidirectional(oldLok.f5Property());
				f6button.selectedProperty().unbindBidirectional(oldLok.f6Property());
				f7button.selectedProperty().unbindBidirectional(oldLok.f7Property());
				f8button.selectedProperty().unbindBidirectional(oldLok.f8Property());
				f9button.selectedProperty().unbindBidirectional(oldLok.f9Property());
				f10button.selectedProperty().unbindBidirectional(oldLok.f10Property());
				f11button.selectedProperty().unbindBidirectional(oldLok.f11Property());
				f12button.selectedProperty().unbindBidirectional(oldLok.f12Property());
			}
			// With no selection the address label is cleared and the speed and direction controls
			// are greyed out.
			if (newValue == null) {
				dcclabel.setText("");
				dcclabel.setDisable(true);
				speedlabel.setDisable(true);
				directionbutton.setDisable(true);
				speedslider.setDisable(true);

			}
			else {
				DccLok lok = (DccLok) newValue;
				dcclabel.setText(String.valueOf(lok.getAddr()));
				// Direction true shows "<" and false ">"; clicking inverts the locomotive's
				// direction property, and the text follows through the binding.
				directionbutton.textProperty().bind(new When(lok.directionProperty()).then("<").otherwise(">"));
				directionbutton.setOnAction(event -> lok.directionProperty().set(!lok.directionProperty().get()));
				speedslider.valueProperty().bindBidirectional(lok.speedProperty());
				f0button.selectedProperty().bindBidirectional(lok.f0Property());
				f1button.selectedProperty().bindBidirectional(lok.f1Property());
				f2button.selectedProperty().bindBidirectional(lok.f2Property());
				f3button.selectedProperty().bindBidirectional(lok.f3Property());
				f4button.selectedProperty().bindBidirectional(lok.f4Property());
				f5button.selectedProperty().bindBidirectional(lok.f5Property());
				f6button.selectedProperty().bindBidirectional(lok.f6Property());
				f7button.selectedProperty().bindBidirectional(lok.f7Property());
				f8button.selectedProperty().bindBidirectional(lok.f8Property());
				f9button.selectedProperty().bindBidirectional(lok.f9Property());
				f10button.selectedProperty().bindBidirectional(lok.f10Property());
				f11button.selectedProperty().bindBidirectional(lok.f11Property());
				f12button.selectedProperty().bindBidirectional(lok.f12Property());
				
				// Text is the slider value with a "-" in front when direction is true, for example
				// 12 shows as "-12". The "%2.0f" format pads to two characters, so 5 shows as "
				// 5". Calling bind again on the next selection replaces this binding.
				speedlabel.textProperty().bind(Bindings.concat(
					    new When(lok.directionProperty()).then("-").otherwise(""), speedslider.valueProperty().asString("%2.0f")));

				dcclabel.setDisable(false);
				speedlabel.setDisable(false);
				directionbutton.setDisable(false);
				speedslider.setDisable(false);
			}
		});
		
		// Bank start from 1 to 2033 in steps of 16; the last bank, 2033, covers 2033–2048, the
		// same top address as the switch CV spinner.
		SpinnerValueFactory<Integer> factory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2033, 1, 16);
		
		switchbuttons.add(dccswitch1g);
		switchbuttons.add(dccswitch1r);
		switchbuttons.add(dccswitch2g);
		switchbuttons.add(dccswitch2r);
		switchbuttons.add(dccswitch3g);
		switchbuttons.add(dccswitch3r);
		switchbuttons.add(dccswitch4g);
		switchbuttons.add(dccswitch4r);
		switchbuttons.add(dccswitch5g);
		switchbuttons.add(dccswitch5r);
		switchbuttons.add(dccswitch6g);
		switchbuttons.add(dccswitch6r);
		switchbuttons.add(dccswitch7g);
		switchbuttons.add(dccswitch7r);
		switchbuttons.add(dccswitch8g);
		switchbuttons.add(dccswitch8r);
		switchbuttons.add(dccswitch9g);
		switchbuttons.add(dccswitch9r);
		switchbuttons.add(dccswitch10g);
		switchbuttons.add(dccswitch10r);
		switchbuttons.add(dccswitch11g);
		switchbuttons.add(dccswitch11r);
		switchbuttons.add(dccswitch12g);
		switchbuttons.add(dccswitch12r);
		switchbuttons.add(dccswitch13g);
		switchbuttons.add(dccswitch13r);
		switchbuttons.add(dccswitch14g);
		switchbuttons.add(dccswitch14r);
		switchbuttons.add(dccswitch15g);
		switchbuttons.add(dccswitch15r);
		switchbuttons.add(dccswitch16g);
		switchbuttons.add(dccswitch16r);
		
		// Each listener finds its own button by scanning for the list entry whose pressed property
		// fired, so the button's position in switchbuttons decides the address and colour it
		// sends.
		switchbuttons.forEach(button -> {
			int i = 0;
			button.setUserData(i++);
			button.pressedProperty().addListener((observable, oldValue, newValue) -> {
				int idx = 0;
				for (idx = 0; idx < switchbuttons.size(); idx++) {
					if (switchbuttons.get(idx).pressedProperty() == observable) {
						System.out.println(idx);
						// idx/2 is the slot within the bank and idx%2 picks green (0) or red (1);
						// e.g. bank 17, index 5 (red, labelled 19) sends switch address 18. Press sends 1,
						// release sends 0.
						device.sendDccSwitch(idx/2+dccswitchaddr.getValue()-1, idx%2, newValue ? 1 : 0);
						return;
					}
				}
			});
		});
		
		// Relabels the 32 buttons whenever the bank changes.
		factory2.valueProperty().addListener((observable, oldValue, newValue) -> {
			setSwitchButtonText(newValue);
		});
		
		factory2.setConverter(new StringConverter<Integer>() {
			
			@Override
			public String toString(Integer value) {
				// Shows the 16-address span, for example 17 becomes "17 - 32".
				Integer to = value + 15;
				return value.toString()+ " - "+to.toString();
			}
			
			@Override
			public Integer fromString(String string) {
				// Takes the leading digits and rounds them down to the start of their bank. For
				// example "20" becomes 19/16 = 1, then 16, then 17, and "17 - 32" becomes 17.
				String allowedCharacters = "0123456789";
	        	String currentText = string;
	    		
	    		for (int i = 0; i < currentText.length(); i++) {
	    			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
	    				currentText = currentText.substring(0, i);
	    				break;
	    			}
	    		}
	    		int bank = Integer.parseInt(currentText)-1;
	    		bank /= 16;
	    		bank *= 16;
	    		return bank + 1;
			}
		});
		
		// The editor's formatter uses the same converter, and its value is tied both ways to the
		// factory value, so committed editor text moves the bank and relabels the buttons.
		TextFormatter<Integer> formatter = new TextFormatter<Integer>(factory2.getConverter(), factory2.getValue());
		dccswitchaddr.setValueFactory(factory2);
		dccswitchaddr.setEditable(true);
		dccswitchaddr.getEditor().setTextFormatter(formatter);
		factory2.valueProperty().bindBidirectional(formatter.valueProperty());
		
		// The factory starts at 1, so no change event fires for it; the initial labels have to be
		// set explicitly.
		setSwitchButtonText(1);
		// Setting kind 0 fires the kind listener, which installs the locomotive address range and
		// CV list.
		cvkindselect.setValue(0);
    }
    
    /**
     * Gives both buttons of slot i the address bank+i; for bank 17, buttons 0 and 1 read 17 and
     * buttons 30 and 31 read 32.
     */
    private void setSwitchButtonText(int bank) {
    	for (int i = 0; i < 16; i++) {
    		switchbuttons.get(i*2).setText(Integer.valueOf(bank+i).toString());
    		switchbuttons.get(i*2+1).setText(Integer.valueOf(bank+i).toString());
    	}
    }
    
    /**
     * Returns true only for all-digit text whose value lies in 1..0x27FF (10239), so "10239"
     * passes and "10240" or "12a" fails. The same result enables or disables both add buttons and
     * sets or clears the red marker.
     */
    private Boolean checkDccInput(TextField textField) {
		String allowedCharacters = "0123456789";
    	String currentText = textField.getText();
    	
		for (int i = 0; i < currentText.length(); i++) {
			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
				addlokbutton.setDisable(true);
				addfuncbutton.setDisable(true);
				setErrorIndicator(textField);
				return false;
			}
		}
		
		// empty or too long input counts as an invalid address
		int dccAddr;
		try {
			dccAddr = Integer.valueOf(currentText);
		} catch (NumberFormatException e) {
			dccAddr = 0;
		}

		if (dccAddr > 0 && dccAddr <= 0x27FF) {
			addlokbutton.setDisable(false);
			addfuncbutton.setDisable(false);
			clearErrorIndicator(textField);
			return true;
		}
		else {
			addlokbutton.setDisable(true);	
			addfuncbutton.setDisable(true);	
			setErrorIndicator(textField);
			return false;
		}
	}
	
	private void setErrorIndicator(TextField textField) {
		textField.setStyle("-fx-background-color: red;");
	}
	
	private void clearErrorIndicator(TextField textField) {
		// A null style removes the inline red background and restores the normal skin look.
		textField.setStyle(null);
	}
	
	/**
	 * Valid when the address is positive, the CV number is 1..1023 and the value text parses to
	 * 0..255; empty or non-numeric value text gives false.
	 */
	boolean checkCV() {
    	int dccAddr = cvaddr.getValue();
    	int cvAddr = cvnumber.getValue();
    	int cvValue = -1; 
    	
    	try {
    		cvValue = Integer.parseInt(cvvalue.getText());
    	}
    	catch (NumberFormatException e) {
    		return false;
    	}
    	
    	if (dccAddr <= 0 || cvAddr <= 0 || cvAddr >= 1024 || cvValue < 0 || cvValue > 0xFF) {
    		return false;
    	}
    	
    	return true;
    }
    
    @FXML
    private void CvRead(ActionEvent event) {
    }

    @FXML
    private void CvWrite(ActionEvent event) {
    	// Once checkCV has passed, the value text is known to parse, so the parse below cannot
    	// fail.
    	if (!checkCV()) return;
    	
    	int dccAddr = cvaddr.getValue();
    	int cvAddr = cvnumber.getValue();
    	int cvValue = -1; 
    	
    	if (cvvalue.getText().length() > 0) {
    		cvValue = Integer.parseInt(cvvalue.getText());
    	}
    	
    	// Kind 0 sends a locomotive CV write and kind 1 a switch (accessory) CV write, both with
    	// the same address, CV and value.
    	if (cvkindselect.getValue() == 0) {
    		device.sendCVLok(dccAddr,  cvAddr,  cvValue);
    	}
    	else {
    		device.sendCVSwitch(dccAddr,  cvAddr,  cvValue);
    	}
    }

}
