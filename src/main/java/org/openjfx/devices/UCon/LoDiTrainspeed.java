/*
 * Models one speed-measuring module on the bus and keeps its readings in JavaFX properties for the
 * view built in populateView. The constructor reads the module's configuration through the parent
 * device before returning. It then wires eventsActive so that each later change sends a 0x9C
 * packet with the module address. LoDiRektor forwards events into handleEvent, which updates
 * sensor, speed, length, tolerance and direction properties on the JavaFX application thread.
 * sendUConRailspeedSettings writes new settings and updates the local copies only after the device
 * replies.
 */
package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoDiTrainspeedController;

public class LoDiTrainspeed extends UConModulObject {
    private ImageView icon;
    private AnchorPane trainspeedView;
    private LoDiTrainspeedController trainspeed;
    private Task<Integer> task;

    /**
     * Stored in tenths: the clipboard text prints scale/10, so 870 appears as 1:87.0 and the
     * default 10 as 1:1.0.
     */
    private int scale = 10;
    private int language = 0;
    private boolean lenActive = false;
    private boolean tolActive = false;
    private BooleanProperty eventsActive = new SimpleBooleanProperty();

    private BooleanProperty sensorLeft = new SimpleBooleanProperty();
    private BooleanProperty sensorRight = new SimpleBooleanProperty();
    private BooleanProperty measurementInProgress = new SimpleBooleanProperty();
    private DoubleProperty speed = new SimpleDoubleProperty();
    private IntegerProperty length = new SimpleIntegerProperty();
    private IntegerProperty speedTolerance = new SimpleIntegerProperty();
    private IntegerProperty direction = new SimpleIntegerProperty();
    private BooleanProperty validSpeed = new SimpleBooleanProperty();
    private BooleanProperty validLength = new SimpleBooleanProperty();
    private BooleanProperty validTolerance = new SimpleBooleanProperty();

    public LoDiTrainspeed(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);
        this.icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiTrainspeed.png")));
        this.task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    try {
                        recvUConRailspeedConfig();
                        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    return 0;
                }
        };
        // Task.run executes call on the current thread, so construction waits for the
        // configuration request. The status becomes LOADED after any attempt that does not throw,
        // even when the read returns false.
        task.run();
        // Set to false before the listener is attached, so construction itself sends no
        // measurement packet.
        eventsActive.set(false);
        eventsActive.addListener((o,ov,nv)->sendMeasurementActive(nv));
    }

    @Override
    public final Node getGfx() {
            return this.icon;
    }

    @Override
    public final ImageView getIcon() {
        // A JavaFX node can have only one parent, so each call builds a fresh ImageView; getGfx
        // then returns the most recently built one.
        this.icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiTrainspeed.png")));
        return this.icon;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getObjectType() {
        return "LoDi Trainspeed";
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LoDiTrainspeed.fxml"));
            this.trainspeedView = loader.load();
            trainspeed = loader.<LoDiTrainspeedController>getController();
            this.trainspeedView.getStylesheets().add("org/openjfx/programmerfx/uconbus.css");
            view.setContent(trainspeedView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The controller receives this module only after the view is in the tab.
        trainspeed.setObject(this);
    }

    public int getScale() {
        return scale;
    }
    public int getLanguage() {
        return language;
    }
    public boolean getLenActive() {
        return lenActive;
    }
    public BooleanProperty eventsActiveProperty() {
        return eventsActive;
    }
    public BooleanProperty senserLeftProperty() {
        return sensorLeft;
    }
    public BooleanProperty senserRightProperty() {
        return sensorRight;
    }
    public DoubleProperty speedProperty() {
        return speed;
    }
    public IntegerProperty lengthProperty() {
        return length;
    }
    public IntegerProperty lengthToleranceProperty() {
        return speedTolerance;
    }
    public IntegerProperty directionProperty() {
        return direction;
    }
    public BooleanProperty validSpeedProperty() {
        return validSpeed;
    }
    public BooleanProperty validLengthProperty() {
        return validLength;
    }
    public BooleanProperty validToleranceProperty() {
        return validTolerance;
    }
    public boolean getTolActive() {
        return tolActive;
    }

    /**
     * Flipping the property fires the listener from the constructor, which sends the new state to
     * the device.
     */
    public boolean toggleEventsActive() {
        eventsActive.set(!eventsActive.get());
        return eventsActive.get();
    }

    /**
     * Event layout: byte 1 selects the value kind, bytes 2 and 3 hold a big-endian value, byte 4
     * marks a measurement in progress, byte 5 marks the value as present, byte 6 is the right
     * sensor and byte 7 the left sensor.
     */
    public void handleEvent(byte[] data) {
        Platform.runLater(()->{
            // These are signed comparisons, so bytes 0x80 to 0xFF read as false.
            sensorLeft.set(data[7]>0);
            sensorRight.set(data[6]>0);
            measurementInProgress.set(data[4]>0);

            // The value is applied only when byte 5 is positive; kinds other than 1, 2 and 3 are
            // ignored.
            if (data[5]>0) {
                switch (data[1]) {
                    case 1:
                        // Example: bytes 0x00 0x64 give 100; 100/10000 × 870 × 3.6 = 31.32 for a
                        // scale of 870.
                        speed.set((double)((((data[2]&0xFF)<<8) | (data[3]&0xFF)))/10000.0*(double)scale*3.6);
                        validSpeed.set(true);
                        System.out.format("trainspeed: Speed (%02x, %02x) = %f\n", data[2]&0xFF, data[3]&0xFF, speed.get());
                        // Puts the speed, module address and scale ratio on the system clipboard,
                        // which must be done on the JavaFX thread that runLater provides.
                        String clipboardString = String.format("%.1f km/h  Railspeedadresse: %d  Maßstab: 1:%.1f", speed.get(), getAddr(), (double)scale/10.0);
                        Clipboard clipboard = Clipboard.getSystemClipboard();
                        ClipboardContent content = new ClipboardContent();
                        content.putString(clipboardString);
                        clipboard.setContent(content);
                        break;
                    case 2:
                        // The length is always stored but flagged valid only when lenActive was
                        // reported by the module; the tolerance below follows the same rule with
                        // tolActive.
                        length.set(((data[2]&0xFF)<<8) | (data[3]&0xFF));
                        if (lenActive){
                            validLength.set(true);
                            System.out.format("trainspeed: Length (%02x, %02x) = %d\n", data[2]&0xFF, data[3]&0xFF, length.get());
                        }
                        break;
                    case 3:
                        speedTolerance.set(((data[2]&0xFF)<<8) | (data[3]&0xFF));
                        if (tolActive)
                            validTolerance.set(true);
                        break;
                }
            }
            // Runs after the value update, so an event with only the left sensor set clears any
            // validity it just set and gives direction 1. Right only gives 2. Both or neither
            // leave direction and validity unchanged.
            if (sensorLeft.get()&&!sensorRight.get()) {
                validSpeed.set(false);
                validLength.set(false);
                validTolerance.set(false);
                direction.set(1);
            }
            if (!sensorLeft.get()&&sensorRight.get()) {
                validSpeed.set(false);
                validLength.set(false);
                validTolerance.set(false);
                direction.set(2);
            }
        });
    }

    protected boolean recvUConRailspeedConfig() {
        byte[] res;

            // Without a parent device, no request is sent and the fields keep their defaults.
            if (dev==null)
                return false;
            byte[] buf = { (byte) (getAddr() & (byte) 0xFF) };
            // The reply must be exactly six bytes, and byte 0 is not used. Example: bytes 1 and 2
            // of 0x03 0x66 give scale 870.
            if ((res = dev.sendPacket((byte) 0x9E, buf, 0)) != null && res.length == 6) {
                scale =	((res[1]&0xFF) << 8) | (res[2]&0xFF);
                language = (res[3]&0xFF);
                lenActive = (res[4]&0xFF) > 0;
                tolActive = (res[5]&0xFF) > 0;
                return true;
            }
            return false;
        }

        public boolean sendUConRailspeedSettings(int scale, int language, boolean lenActive, boolean tolActive) {
            if (dev==null)
                return false;
            byte[] buf = new byte[6];
            buf[0] = (byte) (getAddr() & (byte) 0xFF);
            // Scale goes out big-endian in two bytes, so 870 becomes 0x03 0x66 and bits above 16
            // are lost. Language keeps only its low byte.
            buf[1] = (byte) ((scale>>8) & (byte) 0xFF);
            buf[2] = (byte) (scale & (byte) 0xFF);
            buf[3] = (byte) (language & 0xFF);
            buf[4] = (byte) (lenActive?1:0);
            buf[5] = (byte) (tolActive?1:0);
            // Local fields change only after the device replies, so a failed send keeps the
            // previous settings.
            if (dev.sendPacket((byte) 0x9B, buf, 0) != null) {
                this.scale = scale;
                this.language = language;
                this.lenActive = lenActive;
                this.tolActive = tolActive;
                return true;
            }
            return false;
        }

        public boolean sendMeasurementActive(boolean active) {
            if (dev==null)
                return false;
            // Two bytes: module address, then 1 or 0. The listener that calls this ignores the
            // result.
            byte[] buf = { (byte) (getAddr() & (byte) 0xFF), (byte) (active ? 1:0) };
            if (dev.sendPacket((byte) 0x9C, buf, 0) != null) {
                return true;
            }
            return false;
        }
}
