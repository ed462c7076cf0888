/*
 * Drives a ShiftCommander's LED operators and its simulated clock from one settings pane.
 * initialize sets up the value labels, the three spinners and the curve names. setObject then
 * collects the LED operators from the device's second tree child and disables the whole grid when
 * there are none. Otherwise it binds speed, start/pause, time and curve to the device, and makes
 * each slider send all four channels to every LED operator. Device time changes reach the spinners
 * through Platform.runLater, while spinner edits are written back only when they differ from the
 * device time and come more than 100 ms after the last device update.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;

public class LEDSettingsController implements Initializable
{
    @FXML
    private GridPane              parent;

    @FXML
    private Label                 whitetext;
    @FXML
    private Slider                redslider;
    @FXML
    private Slider                greenslider;
    @FXML
    private Slider                blueslider;
    @FXML
    private Slider                whiteslider;
    @FXML
    private Label                 redtext;
    @FXML
    private Label                 greentext;
    @FXML
    private Label                 bluetext;
    @FXML
    private Spinner<Integer>      hours;
    @FXML
    private Spinner<Integer>      minutes;
    @FXML
    private ToggleButton          startbutton;
    @FXML
    private ToggleButton          pausebutton;
    @FXML
    private ChoiceBox<Integer>    curvechoice;
    @FXML
    private Spinner<Integer>      speedspinner;

    ShiftCommander                device        = null;
    ResourceBundle                bundle        = null;
    /**
     * Time of the last device-driven spinner update in milliseconds; the hour and minute listeners
     * ignore changes within 100 ms of it.
     */
    long                          updateTime = 0;

    /**
     * LED operators of the device; every slider and curve change is sent to each of them.
     */
    private ObservableList<SCLEDOperator> ledOps        = FXCollections.observableArrayList();

    @Override
    public void initialize(final URL location, final ResourceBundle resources)
    {
        bundle = resources;

        // Each label shows its slider value rounded to a whole number and padded to width 2.
        redtext.textProperty().bind(redslider.valueProperty().asString("%2.0f"));
        greentext.textProperty().bind(greenslider.valueProperty().asString("%2.0f"));
        bluetext.textProperty().bind(blueslider.valueProperty().asString("%2.0f"));
        whitetext.textProperty().bind(whiteslider.valueProperty().asString("%2.0f"));

        setupSpinner(hours, 0, 23, "%02d", "");
        setupSpinner(minutes, 0, 59, "%02d", "");
        // Speed runs from 1 to 250 and shows the bundle's TimesText after the number.
        setupSpinner(speedspinner, 1, 250, "%d", resources.getString("TimesText"));

        curvechoice.setConverter( new StringConverter<Integer>()
        {
            @Override
            public String toString(Integer v)
            {
                if (v != null)
                    return v == 0 ? bundle.getString("s88NoneText") : String.format(bundle.getString("CurveText"), String.valueOf(v));
                return "";
            }

            @Override
            public Integer fromString(String name)  { return 0; }
        });
        // Selects the first entry before a device is set; setObject later selects the state of the
        // first LED node.
        curvechoice.getSelectionModel().select(0);
    }

    public void setObject(ShiftCommander device)
    {
       this.device = device;

       // Only child 1 of the device's items is searched, and only operators of type SC4SCLED are
       // kept.
       if( device.isOperational() && !device.getItems().isEmpty() )
       {
          ( (TreeObject) device.getItems().get(1) ).getItems().filtered( o-> ( (SCOperator) o ).getOpType() == SCOperator.OpType.SC4SCLED ).forEach( led -> ledOps.add( (SCLEDOperator ) led ) );
       }

       // <TODO> jeder nur 1x fuer jede LED-Farbe, sonst ANzahl bis zu 4x vielfach
       ledOps.forEach( op -> op.getNode() );

       if( ledOps.isEmpty() )
       {
         // Without LED operators the whole pane is disabled and none of the device bindings below
         // are made.
         parent.setDisable(true);
      }
      else
      {
         // Bidirectional binding: the spinner first takes the device speed, then each side follows
         // the other.
         speedspinner.getValueFactory().valueProperty().bindBidirectional(device.simuSpeedProperty());

         // Simulation time counts 30 units per minute and 1800 per hour. For example 20000 gives
         // 11 h and (20000 % 1800) / 30 = 6 min.
         hours.getValueFactory().setValue(device.getSimuTime() / 1800);
         minutes.getValueFactory().setValue((device.getSimuTime() % 1800) / 30);

         // The spinner update runs through runLater on the FX thread, and updateTime is set only
         // after both values have changed.
         device.simuTimeProperty().addListener((o, ov, nv) ->
         {
            if (nv != null)
            {
               Platform.runLater(() ->
               {
                  hours.getValueFactory().setValue(nv.intValue() / 1800);
                  minutes.getValueFactory().setValue((nv.intValue() % 1800) / 30);
                  updateTime = System.currentTimeMillis();
               });
            }
         });

         // button fuer simu, normale und pause
         speedspinner.disableProperty().bind(pausebutton.selectedProperty());
         // Start and pause act as a pair: selecting Start clears the stopped flag, pause is bound
         // both ways to that flag, and any change of the flag sets Start to its opposite; speed is
         // locked while paused.
         startbutton.selectedProperty().addListener((o, ov, nv) -> device.simuTimeStoppedProperty().set(!nv));
         // Start is set before pause is bound, so the listener above writes the unchanged flag
         // back and both buttons start consistent.
         startbutton.setSelected(!device.getSimuTimeStopped());
         pausebutton.setSelected(device.getSimuTimeStopped());
         pausebutton.selectedProperty().bindBidirectional(device.simuTimeStoppedProperty());
         device.simuTimeStoppedProperty().addListener((o, ov, nv) -> startbutton.setSelected(!nv));

         // ja... das ist keine gute konstruktion... aber fuktioniert...
         hours.getValueFactory().valueProperty().addListener((o, ov, nv) ->
         {
            // Changes within 100 ms of a device-driven update are ignored, and the check below
            // skips values that already match the device time, so device updates are not sent
            // back.
            if(System.currentTimeMillis() - updateTime > 100)
            {
               int simuTime = device.getSimuTime();
               if (simuTime / 1800 != nv)
               {
                  // Keeps the minutes part: time 20000 with hour 5 gives 5*1800 + 20000 % 1800 =
                  // 9000 + 200 = 9200.
                  device.setSimuTime(nv * 1800 + (simuTime % 1800));
                  device.sendSimuTime();
               }
            }
         });
         minutes.getValueFactory().valueProperty().addListener((o, ov, nv) ->
         {
            if(System.currentTimeMillis() - updateTime > 100)
            {
               int simuTime = device.getSimuTime();
               if ((simuTime % 1800) / 30 != nv)
               {
                  simuTime /= 1800;
                  // Rebuilds the time from the whole hours and the new minute, dropping sub-minute
                  // units: time 20000 with minute 10 gives 11*1800 + 10*30 = 20100, so the 20
                  // leftover units of 20000 are lost.
                  device.setSimuTime(nv * 30 + simuTime * 1800);
                  device.sendSimuTime();
               }
            }
         });

         // The pane starts with the curve of the first LED node; a later selection sets and sends
         // that state on every LED node.
         curvechoice.getSelectionModel().select( ledOps.get(0).getNode().getState() );
         curvechoice.getSelectionModel().selectedItemProperty().addListener((obs, prev, cur) ->
         {
            if (cur != null)
            {
               ledOps.forEach( op -> {op.getNode().setState( cur ); op.getNode().sendNodeState();} );
            }
         });

         redslider.valueProperty().addListener((o, ov, nv) ->
         {
            // Any slider move resets the curve to 0, which the curve listener also sends when
            // another curve was selected. It then sends all four current channel values, truncated
            // to whole numbers, to every LED operator.
            curvechoice.setValue(0);
            ledOps.forEach( led -> led.setLEDChannels( nv.intValue(), (int) greenslider.getValue(), (int) blueslider.getValue(), (int) whiteslider.getValue()) );
         });
         greenslider.valueProperty().addListener((o, ov, nv) ->
         {
            curvechoice.setValue(0);
            ledOps.forEach( led -> led.setLEDChannels( (int) redslider.getValue(), nv.intValue(), (int) blueslider.getValue(), (int) whiteslider.getValue()) );
         });
         blueslider.valueProperty().addListener((o, ov, nv) ->
         {
            curvechoice.setValue(0);
            ledOps.forEach( led -> led.setLEDChannels( (int) redslider.getValue(), (int) greenslider.getValue(), nv.intValue(), (int) whiteslider.getValue()) );
         });
         whiteslider.valueProperty().addListener((o, ov, nv) ->
         {
            curvechoice.setValue(0);
            ledOps.forEach( led -> led.setLEDChannels( (int) redslider.getValue(), (int) greenslider.getValue(), (int) blueslider.getValue(), nv.intValue()) );
         });
      }
   }

    /**
     * Gives the spinner an integer factory for minVal to maxVal, a converter that adds or strips
     * addText, and a focus listener that commits typed text when focus leaves.
     */
    private void setupSpinner(Spinner spinner, int minVal, int maxVal, final String digits, final String addText)
    {
        // ** erstelle die Factories fuer Konverter und Value
        SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(minVal, maxVal);

        factory.setConverter(new StringConverter<Integer>()
        {
            @Override
            public String toString(final Integer value)
            {
                // If the specified value is null, return a zero-length String
                if (value == null) return "";

                // With digits %d this builds the pattern %d %s, so the number, a space and addText
                // are shown; with empty addText the trailing space remains.
                String format = String.format("%s %%s", digits);
                return String.format(format, value, addText);
            }

            @Override
            public Integer fromString(final String string)
            {
                // replaceAll treats addText as a regular expression; commas become dots, so 1,5
                // fails parsing below and keeps the current value.
                String valuewithoutunits = string.replaceAll(addText, "").replaceAll(",",".").trim();
                // One leading zero is dropped, so 07 parses as 7, while 0 becomes empty and maps
                // to 0.
                if( valuewithoutunits.startsWith( "0" ) )
                {
                    valuewithoutunits = valuewithoutunits.substring( 1 );
                }

                if( valuewithoutunits.isEmpty() )
                {
                   return 0;
                }

                int value;
                try {
                    value = Integer.valueOf(valuewithoutunits);
                } catch (NumberFormatException e) {
                    // Text that is no whole number keeps the current value.
                    return (Integer) factory.getValue();
                }
                // Values out of range are clamped, so 75 typed into the minutes spinner becomes
                // 59.
                if (value > maxVal)
                value = maxVal;
                if (value < minVal)
                    value = minVal;

                return value;
            }
        });

        // The formatter shares the factory's converter and starts from its initial value.
        TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
        spinner.setValueFactory(factory);
        spinner.setEditable(true);
        spinner.getEditor().setTextFormatter(formatter);

        // Gaining focus does nothing; on losing focus the typed text is converted and stored in
        // the factory.
        spinner.focusedProperty().addListener((s, ov, nv) ->
        {
            if (nv)
            {
                return;
            }
            String text = spinner.getEditor().getText();

            factory.setValue(factory.getConverter().fromString(text));
            // Shows the value taken, also when the text was no number and the value stayed.
            spinner.cancelEdit();
        });
    }
}
