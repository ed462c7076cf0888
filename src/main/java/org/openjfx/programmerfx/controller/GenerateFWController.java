/*
 * Builds a firmware package file from an existing firmware image. openClicked reads a chosen file
 * through the device's parse method into a 65536-byte buffer prefilled with 0xFF and a 16-byte
 * info block. When the info block's first byte is positive, it fills the hardware, version and
 * date controls from that block. The user may then edit those values, and saveClicked writes them
 * back into the info block and passes the first arraylen bytes to the device's encode method as an
 * .lsd file. setObject must run after initialize and before either button is used, because both
 * handlers call the device and read the bundle stored in initialize.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.util.StringConverter;

import org.openjfx.devices.FwDevice;

public class GenerateFWController implements Initializable
{
    @FXML
    private ComboBox<Integer> hwcombo;
    @FXML
    private Button openbutton;
    @FXML
    private Label infolabel;
    @FXML
    private Button savebutton;
    @FXML
    private DatePicker datepicker;
    @FXML
    private Spinner<Integer> majorspinner;
    @FXML
    private Spinner<Integer> minorspinner;
    @FXML
    private Spinner<Integer> patchspinner;

    private ResourceBundle  bundle;
    private FwDevice        device;
    /**
     * Last parsed firmware image and its info block; they are replaced only after parse returns
     * normally, and saveClicked reads them.
     */
    private byte[]          fwArray;
    private byte[]          infoArray;

    /**
     * Byte count returned by the last successful parse; it limits how much of fwArray is saved,
     * and while it is 0 Save stays disabled.
     */
    IntegerProperty         arraylen              = new SimpleIntegerProperty();

    /**
     * Hardware codes offered in the combo box; the leading 0 keeps Save disabled and, having no
     * name in the converter, shows the bundle's unknown-device text.
     */
    ObservableList<Integer> hwOptions             = FXCollections.observableArrayList( 0, 9, 3, 49, 50, 51, 10 );

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        bundle = rb;
        arraylen.set( 0 );

        openbutton.setOnAction(e -> openClicked());
        savebutton.setOnAction(e -> saveClicked());

        // Save stays disabled while hardware or major version is 0, hardware or date is unset or
        // no firmware bytes were loaded (arraylen 0). Major version 0 therefore cannot be saved.
        savebutton.disableProperty().bind( hwcombo.valueProperty().isEqualTo( 0 ).or( hwcombo.valueProperty().isNull() ).or( majorspinner.valueProperty().isEqualTo( 0 ).or( datepicker.valueProperty().isNull().or( arraylen.isEqualTo( 0 ) ) ) ) );

        hwcombo.setItems( hwOptions );
        // Maps hardware codes to display names; a null value shows as empty text.
        hwcombo.setConverter( new StringConverter<Integer>()
        {
            @Override
            public String toString(Integer v)
            {
                if( v != null )
                {
                    switch( v )
                    {
                        case 9:
                            return "LoDi-Shift-Commander";
                        case 3:
                            return "LoDi-Rektor";
                        case 49:
                            return " LoDi-Booster";
                        case 50:
                            return " LoDi-Booster 10A";
                        case 51:
                            return " LoDi-Trainspeed";
                        case 10:
                            return "LoDi-S88-Commander";
                        default:
                            return bundle.getString( "UnknownDeviceText" );
                    }
                }
                return "";
            }

            @Override
            public Integer fromString(String name)
            {
                // Any converted text always becomes code 0, which disables Save.
                return 0;
            }
        } );
    }

    /**
     * Stores the device used to parse and encode firmware; the date defaults to today until a
     * loaded file supplies one.
     */
    public void setObject(FwDevice device)
    {
        this.device = device;

        infolabel.setText( bundle.getString( "SelectFirmwareDialog" ) );
        datepicker.setValue( LocalDate.now() );
    }

    // lesen der Datei
    void openClicked()
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(bundle.getString("SelectFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll( new ExtensionFilter( bundle.getString( "FileFilterLsd" ), "*.lsd" ), new ExtensionFilter( bundle.getString( "FileFilterHex" ), "*.hex" ), new ExtensionFilter( bundle.getString( "FileFilterAll" ), "*.*" ) );

        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null)
        {
            return;
        }

        // Bytes that parse leaves unwritten keep the value 0xFF.
        byte[] fwArray = new byte[65536];
        for (int i = 0; i < fwArray.length; i++)
        {
            fwArray[i] = (byte) 0xFF;
        }

        // The info block starts all zero, so if parse writes no info, byte 0 stays 0 and the
        // controls below are not touched.
        byte[] infoArray = new byte[16];
        for (int i = 0; i < infoArray.length; i++)
        {
            infoArray[i] = (byte) 0x00;
        }

        // try-with-resources closes the input stream whether parse returns or throws.
        try( FileInputStream fstream = new FileInputStream( selectedFile ) )
        {
            arraylen.set( device.parse( fstream, fwArray, infoArray ) );
        }
        catch( Exception e )
        {
            // On a parse error the dialog keeps its previous firmware, label and values.
            return;
        }
        // The local buffers reach the fields only after parse succeeded.
        this.fwArray = fwArray;
        this.infoArray = infoArray;

        // Byte 0 is a signed Java byte, so only hardware codes 1 to 127 pass this test.
        if( infoArray[0] > 0 )
        {
            hwcombo.getSelectionModel().select( (Integer) ( infoArray[0] & 0xFF ) );
            majorspinner.getValueFactory().setValue( infoArray[1] & 0xFF );
            minorspinner.getValueFactory().setValue( infoArray[2] & 0xFF );
            patchspinner.getValueFactory().setValue( infoArray[3] & 0xFF );
            // The year is big-endian in bytes 4 and 5, so bytes 1 and 44 give 1*256+44 = 300;
            // bytes 6 and 7 are month and day, and LocalDate.of throws for values out of range.
            datepicker.setValue( LocalDate.of( ( ( infoArray[4] & 0xFF ) << 8 ) + ( infoArray[5] & 0xFF ), infoArray[6] & 0xFF, infoArray[7] & 0xFF ) );
        }

        // FwInfoText is formatted with the file name and the byte count from parse.
        infolabel.setText( String.format( bundle.getString( "FwInfoText" ), selectedFile.getName(), arraylen.get() ) );
    }

    // speichern als lsd-Datei
    void saveClicked()
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(bundle.getString("SelectWriteFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll( new ExtensionFilter( bundle.getString( "FileFilterLsd" ), "*.lsd" ) );
        // The suggested name joins the shown hardware name, the three version numbers and the ISO
        // date; version 1, 2, 0 gives name_v1_2_0_ followed by the date and .lsd.
        fileChooser.setInitialFileName( hwcombo.getConverter().toString( hwcombo.getValue() ) + "_v" + majorspinner.getValue().toString() + "_" + minorspinner.getValue().toString() + "_" + patchspinner.getValue().toString() + "_" + datepicker.getValue().toString().replace( '.', '_' ) + ".lsd" );

        File fileToWrite = fileChooser.showSaveDialog(null);
        if (fileToWrite == null)
        {
            return;
        }

        try
        {
           FileOutputStream fstream = new FileOutputStream( fileToWrite );

           // Bytes 0 to 7 mirror the layout read in openClicked: hardware, major, minor, patch,
           // year high and low byte, month, day; each value keeps only its low 8 bits, so 300
           // would be stored as 44.
           infoArray[0] = (byte) ( hwcombo.getValue() & 0xFF );
           infoArray[1] = (byte) ( majorspinner.getValue() & 0xFF );
           infoArray[2] = (byte) ( minorspinner.getValue() & 0xFF );
           infoArray[3] = (byte) ( patchspinner.getValue() & 0xFF );
           infoArray[4] = (byte) ( datepicker.getValue().getYear() >> 8 );
           infoArray[5] = (byte) ( datepicker.getValue().getYear() & 0xFF );
           infoArray[6] = (byte) ( datepicker.getValue().getMonthValue() & 0xFF );
           infoArray[7] = (byte) ( datepicker.getValue().getDayOfMonth() & 0xFF );

           // Only the first arraylen bytes of the parsed image are encoded, and the 0xFF fill past
           // that point is dropped.
           byte[] writeArray = new byte[arraylen.get()];

           for( int i = 0; i < writeArray.length; i++ )
                writeArray[i] = fwArray[i];

            device.encode( fstream, writeArray, infoArray );

            fstream.close();
        }
        catch (Exception e)
        {
            // Write errors are only printed; the user gets no message.
            e.printStackTrace();
        }
    }
}
