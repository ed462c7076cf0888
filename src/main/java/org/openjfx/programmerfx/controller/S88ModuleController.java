/*
 * Drives the JavaFX panel for one S88 feedback module: a name label, a device image, one
 * FXML-loaded input view per channel, and editors for the module name, the channel names and the
 * detect, shortcut and RailCom levels. FXML calls initialize first to tie each level slider to its
 * spinner, and setObject must come after it to bind everything to the device. setObject also
 * starts background tasks that read the current level, the loco addresses and the settings.
 * Clicking a view calls selectObject, which sets the shared selectedObject and channelNum that the
 * apply handlers read. Each device exchange is wrapped in LOADING and LOADED on the device's
 * ChildrenLoadedStatus.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.openjfx.devices.S88.S88Infra8;
import org.openjfx.devices.S88.S88InputChannel;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.S88.S88SCModule16;
import org.openjfx.devices.S88.S88SCModule8;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;

public class S88ModuleController implements Initializable {

	// <Labels>
	@FXML
	private Label modulename;
	// </Labels>
	// <S88Input>
	@FXML
	private HBox inputparent;
	// </S88Input>
	S88ModulObject device;
	/**
	 * The pane whose first child carries the "selected" pseudo-class; it stays null until the
	 * first selectObject call.
	 */
	Pane selectedObject = null;
	PseudoClass selClass = PseudoClass.getPseudoClass("selected");
	/**
	 * Uniform scale for the row of channel views, bound in setObject so that all channels fit the
	 * row's width and height.
	 */
	FloatProperty factor = new SimpleFloatProperty();
	/**
	 * -1 while the module is selected, otherwise the index of the clicked channel; the
	 * channel-name task reads it when the task runs.
	 */
	int channelNum = 0;

	@FXML
	private StackPane editpane;
	@FXML
	private AnchorPane moduleditpane;
	@FXML
	private AnchorPane channeleditpane;
	@FXML
	private Button modulnameapplybutton;
	@FXML
	private TextField modulenameedit;
	@FXML
	private TextField channelnameedit;
	@FXML
	private Button channelnameapplybutton;
	@FXML
	private ProgressBar current;

	// Level editor
	@FXML
	private Slider detectlevel;
	@FXML
	private Slider shortcutlevel;
	@FXML
	private Button levelsapplybutton;
	@FXML
	private Label currentvalue;
	@FXML
	private Spinner<?> detectlevelspinner;
	@FXML
	private Spinner<?> shortcutlevelspinner;
	@FXML
	private Button levelsapplyallbutton;
	@FXML
	private Spinner<?> railcomlevelspinner;
	@FXML
	private Slider railcomlevel;

	@FXML
	private ImageView imageview;
	@FXML
	private GridPane channellevelpane;
	@FXML
	private Label rclabel;
	@FXML
	private Label dcclabel;
	@FXML
	private ProgressBar progressbar;

	public S88ModuleController() {

	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Detect and shortcut spinners take 0 to 210 and the RailCom spinner 0 to 100. Each editor
		// gets a TextFormatter bound both ways to the factory value, so committed text becomes the
		// spinner value.
		SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 210);
		TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
		detectlevelspinner.setValueFactory(factory);
		detectlevelspinner.setEditable(true);
		detectlevelspinner.getEditor().setTextFormatter(formatter);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());
		factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 210);
		formatter = new TextFormatter(factory.getConverter(), factory.getValue());
		shortcutlevelspinner.setValueFactory(factory);
		shortcutlevelspinner.setEditable(true);
		shortcutlevelspinner.getEditor().setTextFormatter(formatter);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());
		factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100);
		formatter = new TextFormatter(factory.getConverter(), factory.getValue());
		railcomlevelspinner.setValueFactory(factory);
		railcomlevelspinner.setEditable(true);
		railcomlevelspinner.getEditor().setTextFormatter(formatter);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());

		// Each slider and its spinner update each other. The loop ends because a property fires
		// only on a real change. Slider 12.7 gives spinner 12, which sets the slider to 12.0; that
		// fires the slider again with 12, the spinner already holds 12, and nothing more fires. So
		// the slider settles on whole numbers.
		detectlevel.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			((SpinnerValueFactory.IntegerSpinnerValueFactory)detectlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue());
		});
		detectlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
			detectlevel.setValue(Double.valueOf(newvalue.toString()));
			});
		shortcutlevel.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			((SpinnerValueFactory.IntegerSpinnerValueFactory)shortcutlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue());
		});
		shortcutlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
			shortcutlevel.setValue(Double.valueOf(newvalue.toString()));
			});
		railcomlevel.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			((SpinnerValueFactory.IntegerSpinnerValueFactory)railcomlevelspinner.getValueFactory()).valueProperty().setValue(newvalue.intValue());
		});
		railcomlevelspinner.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
			railcomlevel.setValue(Double.valueOf(newvalue.toString()));
			});
	}

	/**
	 * Binds the panel to one device. It loads the channel views, scales them, starts the initial
	 * reads for S88SCModule8 and S88Infra8, selects the module, and installs the apply handlers.
	 */
	public void setObject(S88ModulObject _device) {

		device = _device;

		// <Labels>
		modulename.textProperty().bind(_device.displayNameProperty());
		// Clicking the name selects the module's pane (index -1), which shows the module editor
		// and reloads the current name into the edit field.
		modulename.setOnMouseClicked(e -> {
			selectObject((Pane) modulename.getParent(), -1);
			modulenameedit.setText(_device.getName());
		});
		// The visibility starts from the current value, then follows later changes. runLater moves
		// each update onto the FX application thread, so the listener may fire on any thread.
		rclabel.setVisible(device.railcomProperty().get());
		device.railcomProperty().addListener((o, ov, nv) -> Platform.runLater(() -> {
			rclabel.setVisible(nv);
		}));
		dcclabel.setVisible(device.powerProperty().get());
		device.powerProperty().addListener((o, ov, nv) -> Platform.runLater(() -> {
			dcclabel.setVisible(nv);
		}));
		// The checks compare exact classes, so a subclass of these types falls to the else branch
		// and hides the image. Only the 16-channel module hides the level pane.
		if (device.getClass() == S88SCModule8.class) {
			imageview.setImage(
					new Image(getClass().getResourceAsStream("/org/openjfx/gfx/Devices/LoDi-8-GBM.png")));
		} else if (device.getClass() == S88SCModule16.class) {
			imageview.setImage(
					new Image(getClass().getResourceAsStream("/org/openjfx/gfx/Devices/LoDi-RM-16+.png")));
			channellevelpane.setVisible(false);
		} else if (device.getClass() == S88Infra8.class) {
			imageview.setImage(
					new Image(getClass().getResourceAsStream("/org/openjfx/gfx/Devices/LoDi-DC-Car-8COM.png")));
		} else {
			imageview.setVisible(false);
		}
        // </Labels>
		// <S88Input>
		for (int i = 0; i < device.getChannelCnt(); i++) {
			try {
				Locale locale = Locale.getDefault();
				// Each channel gets its own loader and controller, with the translation bundle for
				// the default locale. Views are appended in channel order, so child i of
				// inputparent is channel i.
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
				loader.setLocation(MainWindow.class.getResource("S88Input.fxml"));
				AnchorPane inputView = (AnchorPane) loader.load();
				inputView.getStylesheets().add("org/openjfx/programmerfx/s88bus.css");
				S88InputController input = (S88InputController) loader.getController();
				inputparent.getChildren().add(inputView);
				input.setObject(device, i);
				// Only programmable devices get click handlers. finalI holds a fixed copy of the
				// loop index for the lambda.
				if (device.isProgrammable()) {
					int finalI = i;
					inputView.setOnMouseClicked(e -> {
						selectObject(inputView, finalI);
						S88InputChannel channel = device.getChannel(finalI);
						channelnameedit.setText(channel.getChannelName());
						if (channel.getClass() == S88RailComInputChannel.class) {
							S88RailComInputChannel rc = (S88RailComInputChannel) channel;
							if (device.hasCurrent()) {
								// Maps the current onto the bar's 0 to 1 range, e.g. 128 gives
								// about 0.502. Binding again on a later click replaces the binding
								// to the previous channel.
								current.progressProperty().bind(rc.currentProperty().divide(255.0));
								current.setVisible(true);
								currentvalue.textProperty().bind(rc.currentProperty().asString("%d"));
							} else {
								current.setVisible(false);
							}
						}
						if (device.getClass() == S88SCModule8.class) {
							// S88SCModule8 stores detect and shortcut offset by 40, so 40 is taken
							// off for the slider. & 0xFF reads the byte as unsigned, so stored
							// 0xC8 (200) shows as 160. RailCom has no offset.
							detectlevel.setValue(
									(((S88SCModule8) device).getDetectLevel(finalI) & 0xFF) - 40);
							shortcutlevel.setValue(
									(((S88SCModule8) device).getShortcutLevel(finalI) & 0xFF) - 40);
							railcomlevel.setValue(
									((S88SCModule8) device).getRailcomLevel(finalI) & 0xFF);
						}
						if (device.getClass() == S88Infra8.class) {
							// S88Infra8 stores detect without an offset and fills only the detect
							// slider.
							detectlevel.setValue(((S88Infra8) device).getDetectLevel(finalI) & 0xFF);
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The factor is the smaller of width fit and height fit. Width fit is (row width − 5) /
		// first view width / channel count; height fit is row height / 275. With width 805, views
		// 100 wide, 8 channels and height 550: 800/100/8 = 1.0 against 2.0, so the factor is 1.0.
		// child 0 must exist, so the device needs at least one channel.
		factor.bind(Bindings.min(
				inputparent.widthProperty().subtract(5).divide(((Pane) inputparent.getChildren().get(0)).widthProperty())
						.divide((float) device.getChannelCnt()),
				inputparent.heightProperty().divide(275)));
		inputparent.scaleXProperty().bind(factor);
		inputparent.scaleYProperty().bind(factor);
		// Shifts the row by (factor − 1) · size / 2, e.g. factor 0.8 and width 800 give −80.
		inputparent.translateXProperty().bind(factor.multiply(inputparent.widthProperty().divide(2))
				.subtract(inputparent.widthProperty().divide(2)));
		inputparent.translateYProperty().bind(factor.multiply(inputparent.heightProperty().divide(2))
				.subtract(inputparent.heightProperty().divide(2)));

		// </S88Input>
		if (device.getClass() == S88SCModule8.class) {
			// Reads current level, loco addresses and settings off the FX thread. If a receive
			// throws, the task fails before LOADED is set.
			device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
			S88SCModule8 rcdev = (S88SCModule8) device;
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					rcdev.recvCurrentLevel();
					rcdev.recvLokAddrs();
					rcdev.recvSettings();
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					return 0;
				}
			};
			new Thread(task).start();
		}
		if (device.getClass() == S88Infra8.class) {
			device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
			S88Infra8 rcdev = (S88Infra8) device;
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					rcdev.recvCurrentLevel();
					rcdev.recvLokAddrs();
					rcdev.recvSettings();
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					return 0;
				}
			};
			new Thread(task).start();
		}
		// Starts with the module selected, so the module editor is the visible pane.
		selectObject((Pane) modulename.getParent(), -1);
		modulenameedit.setText(_device.getName());
		// The button stays disabled while the rename runs. succeeded runs on the FX thread and
		// enables it again, but only if call returns normally. The new name is read from the field
		// inside call.
		modulnameapplybutton.setOnAction(e -> {
			modulnameapplybutton.setDisable(true);
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
					device.setName(modulenameedit.getText());
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					return 0;
				}

				@Override
				protected void succeeded() {
					super.succeeded();
				    modulnameapplybutton.setDisable(false);
				}
			};
			new Thread(task).start();
		});
		// The name is checked on every key release, and the button is enabled only while the text
		// passes.
		modulenameedit.setOnKeyReleased( e -> {
			modulnameapplybutton.setDisable(!checkNameInput16(modulenameedit));
		});
		channelnameapplybutton.setOnAction(e -> {
			channelnameapplybutton.setDisable(true);
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
					// Sends the name to the channel held in the channelNum field when call runs.
					device.getChannel(channelNum).sendChannelName(channelnameedit.getText());
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					return 0;
				}

				@Override
				protected void succeeded() {
					super.succeeded();
					channelnameapplybutton.setDisable(false);
				}
			};
			new Thread(task).start();
		});
		channelnameedit.setOnKeyReleased( e -> {
			channelnameapplybutton.setDisable(!checkNameInput16(channelnameedit));
		});
		// Level buttons are usable only while the device's power property is true.
		levelsapplybutton.disableProperty().bind(device.powerProperty().not());
		levelsapplyallbutton.disableProperty().bind(device.powerProperty().not());
		levelsapplybutton.setOnAction(e -> {
			// A bound property cannot be set directly, so the bindings are dropped before
			// disabling. succeeded restores them.
			levelsapplybutton.disableProperty().unbind();
			levelsapplyallbutton.disableProperty().unbind();
			levelsapplybutton.setDisable(true);
			levelsapplyallbutton.setDisable(true);
			// The channel and the whole levels the spinners show are taken at the press, so a click
			// on another channel while the task runs changes neither.
			int channelNum = this.channelNum;
			// The slider doubles are cut to whole numbers at the press.
			int detect = (int) detectlevel.getValue(), shortcut = (int) shortcutlevel.getValue(), railcom = (int) railcomlevel.getValue();
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
					if (device.getClass() == S88SCModule8.class) {
						S88SCModule8 rcdev = (S88SCModule8) device;
						// Writes, sends, waits 500 ms, reads back, and repeats with no count limit
						// until all three read-back bytes match. Detect 60 is sent as 100, and the
						// loop ends when getDetectLevel & 0xFF equals 100. The largest detect,
						// 210, becomes 250, which still fits an unsigned byte.
						do {
							rcdev.setDetectLevel(channelNum, (byte) (detect + 40.0));
							rcdev.setShortcutLevel(channelNum, (byte) (shortcut + 40.0));
							rcdev.setRailcomLevel(channelNum, (byte) railcom);
							rcdev.sendSettings(channelNum);
							Thread.sleep(500);
							rcdev.recvSettings();
						} while (
								(rcdev.getDetectLevel(channelNum) & 0xFF) != detect + 40.0
								|| (rcdev.getShortcutLevel(channelNum) & 0xFF) != shortcut + 40.0
								|| (rcdev.getRailcomLevel(channelNum) & 0xFF) != railcom
							);
					}
					if (device.getClass() == S88Infra8.class) {
						S88Infra8 rcdev = (S88Infra8) device;
						// For S88Infra8 the values are sent without the offset, and only the
						// detect level is compared on read-back.
						do {
							rcdev.setDetectLevel(channelNum, (byte) detect);
							rcdev.setShortcutLevel(channelNum, (byte) shortcut);
							rcdev.setRailcomLevel(channelNum, (byte) railcom);
							rcdev.sendSettings(channelNum);
							Thread.sleep(500);
							rcdev.recvSettings();
						} while (
								!(
										(rcdev.getDetectLevel(channelNum) & 0xFF) == detect
						              )
							);
					}
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					return 0;
				}

				@Override
				protected void succeeded() {
					// Runs on the FX thread after a normal return. It enables both buttons, then
					// binds them to power again.
					super.succeeded();
					levelsapplybutton.setDisable(false);
					levelsapplyallbutton.setDisable(false);
					levelsapplybutton.disableProperty().bind(device.powerProperty().not());
					levelsapplyallbutton.disableProperty().bind(device.powerProperty().not());
				}
			};
			new Thread(task).start();
		});
		levelsapplyallbutton.setOnAction(e -> {
			levelsapplybutton.disableProperty().unbind();
			levelsapplyallbutton.disableProperty().unbind();
			levelsapplybutton.setDisable(true);
			levelsapplyallbutton.setDisable(true);
			int detect = (int) detectlevel.getValue(), shortcut = (int) shortcutlevel.getValue(), railcom = (int) railcomlevel.getValue();
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
					// The progress bar is reset and shown through runLater because call runs off
					// the FX thread.
					Platform.runLater(() -> {
						progressbar.setProgress(0);
						progressbar.setVisible(true);
					});
					if (device.getClass() == S88SCModule8.class) {
						S88SCModule8 rcdev = (S88SCModule8) device;
						// The same levels go to every channel in order, each with its own send and
						// verify loop, before the next channel starts.
						for (int channelNum = 0; channelNum < device.getChannelCnt(); channelNum++) {
							do {
								rcdev.setDetectLevel(channelNum, (byte) (detect + 40.0));
								rcdev.setShortcutLevel(channelNum, (byte) (shortcut + 40.0));
								rcdev.setRailcomLevel(channelNum, (byte) railcom);
								rcdev.sendSettings(channelNum);
								Thread.sleep(500);
								rcdev.recvSettings();
							} while (
									(rcdev.getDetectLevel(channelNum) & 0xFF) != detect + 40.0
									|| (rcdev.getShortcutLevel(channelNum) & 0xFF) != shortcut + 40.0
									|| (rcdev.getRailcomLevel(channelNum) & 0xFF) != railcom
								);
							// Progress uses a fixed divisor of 8, so after channel index 3 the bar
							// shows 4/8 = 0.5, whatever getChannelCnt returns.
							double progress = (double) (channelNum + 1) / 8;
							Platform.runLater(() -> progressbar.setProgress(progress));
						}
					}
					if (device.getClass() == S88Infra8.class) {
						S88Infra8 rcdev = (S88Infra8) device;
						for (int channelNum = 0; channelNum < device.getChannelCnt(); channelNum++) {
							do {
								rcdev.setDetectLevel(channelNum, (byte) detect);
								rcdev.setShortcutLevel(channelNum, (byte) shortcut);
								rcdev.setRailcomLevel(channelNum, (byte) railcom);
								rcdev.sendSettings(channelNum);
								Thread.sleep(500);
								rcdev.recvSettings();
							} while (!(
									(rcdev.getDetectLevel(channelNum) & 0xFF) == detect
									)
								);
							double progress = (double) (channelNum + 1) / 8;
							Platform.runLater(() -> progressbar.setProgress(progress));
						}
					}
					device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
					// The bar is hidden only after every channel has been verified.
					Platform.runLater(() -> progressbar.setVisible(false));
					return 0;
				}

				@Override
				protected void succeeded() {
					super.succeeded();
					levelsapplybutton.setDisable(false);
					levelsapplyallbutton.setDisable(false);
					levelsapplybutton.disableProperty().bind(device.powerProperty().not());
					levelsapplyallbutton.disableProperty().bind(device.powerProperty().not());
				}
			};
			new Thread(task).start();
		});
	}

	/**
	 * Passes text of at most 16 characters drawn only from the listed digits, underscore, space,
	 * hyphen, Latin letters, umlauts and ß. Empty text passes. A failing field gets a red
	 * background, and a passing one has its inline style cleared.
	 */
	private Boolean checkNameInput16(TextField w) {
		String allowedCharacters = "0123456789_ -abcdefeghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
		String currentText = w.getText();
		if (currentText.length() > 16) {
			w.setStyle(("-fx-background-color: red;"));
			return false;
		}
		for (int i = 0; i < currentText.length(); i++) {
			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
				w.setStyle(("-fx-background-color: red;"));
				return false;
			}
		}
		w.setStyle(null);
		return true;
	}
	
	/**
	 * Moves the "selected" pseudo-class from the old pane's first child to the new one's. chNum -1
	 * shows the module editor, and 0 or more shows the channel editor. A null pane changes
	 * nothing, not even channelNum.
	 */
	void selectObject(Pane obj, int chNum) {
    	if (obj == null) return;
    	if (selectedObject != null)
    		selectedObject.getChildren().get(0).pseudoClassStateChanged(selClass, false);
		obj.getChildren().get(0).pseudoClassStateChanged(selClass, true);
		selectedObject = obj;
		channelNum = chNum;
		moduleditpane.setVisible(chNum == -1);
		channeleditpane.setVisible(chNum > -1);
	}

}
