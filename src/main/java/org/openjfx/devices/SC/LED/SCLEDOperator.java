/*
 * Models an LED output operator on a shift commander bus. It keeps three LED curves, a start value
 * and the effect settings locally, and moves them to and from the device through packets of type
 * 116 that go via a lazily resolved command node. Each write is followed by a read-back, and the
 * write is repeated until the device reports the same values. Curves can also be kept in XML
 * files, and live channel values are sent from a background task that merges rapid updates.
 * getNode must have run, as populateView does first, before any packet method uses node.
 */
package org.openjfx.devices.SC.LED;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LEDOperatorController;
import org.openjfx.xml.LodiXStream;

/**
 * Channel values are 10-bit (0 to 1023). On the wire, the top two bits of all four channels share
 * one byte: red in bits 7-6, green in 5-4, blue in 3-2 and white in 1-0. Each channel's low eight
 * bits get a byte of their own.
 */
public class SCLEDOperator extends SCOperator {
    private AnchorPane operatorView;
    private LEDOperatorController operator;
    /**
     * Always holds exactly three curves. A curve's 1-based position in this list is the curve
     * number used in every packet.
     */
    private ObservableList<LEDCurve> curves = FXCollections.observableArrayList();
    /**
     * Resolved and cached by getNode. Every packet method reads its node index from here, so it
     * must be set before them.
     */
    private CommandNode node = null;
    /**
     * The background sender started by setLEDChannels. A new one is created only when none exists
     * or the last one has finished.
     */
    private Task<Integer> ledTask = null;
    /**
     * The newest channel values asked for by setLEDChannels. The background task reads them when
     * it sends.
     */
    private int red;
    private int green;
    private int blue;
    private int white;
    /**
     * Set by each setLEDChannels call and by a failed send, and cleared by the task before each
     * send. This makes the task send again with the newest values.
     */
    private boolean repeatSendLED = false;
    /**
     * Empty until recvFwVersion succeeds.
     */
    private String fwVersion = new String();
    /**
     * Effect settings. Durations travel as 16-bit values and intensities and probability as single
     * bytes, so larger values are cut to those widths when sent.
     */
    public IntegerProperty lightningDuration = new SimpleIntegerProperty();
    public IntegerProperty lightningIntensity = new SimpleIntegerProperty();
    public IntegerProperty lightningProbability  = new SimpleIntegerProperty();
    public IntegerProperty cloudDuration  = new SimpleIntegerProperty();
    public IntegerProperty cloudIntensity  = new SimpleIntegerProperty();
    public IntegerProperty fireDuration  = new SimpleIntegerProperty();
    public IntegerProperty fireIntensity  = new SimpleIntegerProperty();
    /**
     * Edited in place by recvStartValue and read by sendStartValue. It is never replaced after
     * construction.
     */
    private LEDPoint startValue = null;
    private boolean contentLoaded = false;
    /**
     * Non-null only between startProcessUpdate and stopProcessUpdate.
     */
    private Timer updateTimer = null;

    /**
     * Names the three curves from the CurveText pattern, numbering them 1 to 3, and gives them
     * defaults. Curve 1 gets seven points with times from 0 to 36000, while curves 2 and 3 get a
     * single point at time 0.
     */
    public SCLEDOperator(int idx, OpType opType, int firstOut, ShiftCommander data) {
        super(idx, opType, firstOut, data);
        for (int i=0; i<3; i++)
            curves.add(new LEDCurve(String.format(data.getBundle().getString("CurveText"), i+1)));
        curves.get(0).addPoint(new LEDPoint(0, 0, 0, 1023, 0));
        curves.get(0).addPoint(new LEDPoint(7200, 800, 0, 0, 0));
        curves.get(0).addPoint(new LEDPoint(10800, 1023, 500, 0, 0));
        curves.get(0).addPoint(new LEDPoint(21600, 400, 0, 500, 1023));
        curves.get(0).addPoint(new LEDPoint(27000, 800, 0, 250, 1023));
        curves.get(0).addPoint(new LEDPoint(32400, 800, 0, 700, 500));
        curves.get(0).addPoint(new LEDPoint(36000, 800, 0, 1023, 0));
        curves.get(1).addPoint(new LEDPoint(0, 0, 0, 1023, 0));
        curves.get(2).addPoint(new LEDPoint(0, 0, 0, 0, 1023));
        startValue = new LEDPoint(0, 0, 0, 0, 0);
        // Operators with a first output below 100, or any operator when bus 2 config is 1, are
        // marked red, disabled and given an explanatory tooltip.
        if (firstOut < 100 || data.getBus2Config().intValue() == 1) {
            this.setStyle("-fx-background-color: red;");
            this.setDisabled(true);
            this.setTooltip(data.getBundle().getString("LEDOpWrongPosText"));
        }
    }

    @Override
    public void populateView(Tab view) {
        // Called first so the command node exists before the controller receives this operator.
        getNode();
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LEDOperator.fxml"));
            operatorView = loader.load();
            operatorView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
            operator = loader.getController();
            view.setContent(operatorView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The status is set to LOADING before the controller gets the object.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        operator.setObject(this);
    }

    public ObservableList<LEDCurve> getCurves() {
        return curves;
    }

    /**
     * Looks at the 8 nodes starting at this operator's first output. If exactly one exists and its
     * handler is 0xFE, it is reused. Otherwise all of them are removed and a single new node for
     * command 0xFE is created at the first output. The result is cached, so later calls skip this
     * check.
     */
    public CommandNode getNode() {
        if (node == null) {
            FilteredList<CommandNode> nodes = device.getNodes(getFirstOut(), 8);
            if (nodes.size() == 1 && nodes.get(0).getCmd().getHandlerNr() == 0xFE) {
                node = nodes.get(0);
            }
            else {
                device.removeNodes(nodes);
                node = new CommandNode(device.getCommand(0xFE), -1, getFirstOut(), 0);
                node.updateNode(getFirstOut());
            }
        }

        return node;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public LEDPoint getStartValue() {
        return startValue;
    }

    public boolean getContentLoaded() {
        return contentLoaded;
    }

    public void setContentLoaded(boolean loaded) {
        contentLoaded = loaded;
    }

    public boolean loadCurve(LEDCurve curve, File file) {
        try {
            // The allowed-type pattern and the aliases must match saveCurve, so that files written
            // there load here.
            LodiXStream xstream = new LodiXStream(new String[] {"org.openjfx.devices.SC.LED.**"});
            xstream.alias("curveFile", CurveFile.class);
            xstream.alias("point", CurveLEDPoint.class);
            xstream.aliasField("pointList", CurveFile.class, "listOfPoints");
            // Parsing happens before the curve is touched, so a file that fails to parse leaves
            // the curve unchanged and returns false.
            CurveFile curveFile = (CurveFile) xstream.fromXML(file);
            curve.setCurveName(curveFile.getCurveName());
            // The loaded points replace all existing ones rather than being merged.
            curve.removeAllPoints();
            for (CurveLEDPoint point : curveFile.getListOfPoints()) {
                curve.addPoint(new LEDPoint(point.getTime(), point.getRed(), point.getGreen(), point.getBlue(), point.getWhite()));
            }

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This writes an explicit UTF-8 XML declaration followed by the pretty-printed curve. It
     * returns false when writing throws.
     */
    public boolean saveCurve(LEDCurve curve, File file) {
        CurveFile curveFile = new CurveFile();
        curveFile.setCommanderVersion(device.getVersion());
        curveFile.setCurveName(curve.getCurveName());
        // Points are copied into CurveLEDPoint objects, since those are what the file aliases
        // describe.
        ArrayList<CurveLEDPoint> pointList = new ArrayList<>();
        for (int i=0; i<curve.getPointCnt(); i++) {
            LEDPoint point = curve.getPoint(i);
            pointList.add(new CurveLEDPoint(point.getTime(), point.getRed(), point.getGreen(), point.getBlue(), point.getWhite()));
        }
        curveFile.setListOfPoints(pointList);

        try {
            LodiXStream xstream = new LodiXStream(new String[] {"org.openjfx.devices.SC.LED.**"});
            xstream.alias("curveFile", CurveFile.class);
            xstream.alias("point", CurveLEDPoint.class);
            xstream.aliasField("pointList", CurveFile.class, "listOfPoints");
            FileOutputStream fos = new FileOutputStream(file);
            // The curve is marshalled into a string first so the XML declaration can be written to
            // the file ahead of it.
            StringWriter stringWriter = new StringWriter();
            xstream.marshal(curveFile, new PrettyPrintWriter(stringWriter));
            fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes("UTF-8"));
            fos.write(stringWriter.toString().getBytes("UTF-8"));

            // The same curve is also printed as XML to standard output.
            System.out.print(xstream.toXML(curveFile));
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the curve header, then each point, updating the progress bar from min to max. It
     * returns true once the header reply is valid, even if a point read fails later.
     */
    public boolean recvCurve(final LEDCurve curve, int min, int max) {
        byte[] buffer;
        // indexOf gives 0 for a curve that is not in the list, so the curve numbers used are 1 to
        // 3.
        int curveNr = curves.indexOf(curve)+1;

        device.getStatusBar().setStatus(String.format(bundle.getString("ReadCurveInfoStatus"), curveNr));
        device.getStatusBar().setProgress(min);

        buffer = recvScLedCurve(curveNr);
        // A valid header reply starts with 0xf1 and carries the curve number in the low nibble of
        // byte 1.
        if (buffer != null && buffer[0] == (byte)0xf1 && (buffer[1] & 0x0f) == curveNr) {
            // The point count is the high nibble of byte 1, so it ranges from 0 to 15.
            int pointCnt = (buffer[1] & 0xff) >> 4;
            // Changes to the curve are posted to the JavaFX application thread, so they run there
            // in the order they were posted.
            Platform.runLater(() -> curve.removeAllPoints());
            // Byte 3 is the name length. Names of up to 16 characters are taken from byte 4
            // onward, one byte per character, and anything longer falls back to the default
            // CurveText name.
            if (buffer[3] <= 16) {
                String name = new String();
                for(int i=0; i<buffer[3]; i++)
                    name += (char)(buffer[4+i] & 0xff);
                String curveName = name;
                Platform.runLater(() -> curve.setCurveName(curveName));
            }
            else
                Platform.runLater(() -> curve.setCurveName(String.format(bundle.getString("CurveText"), curveNr)));
            // A curve stored with no points is shown with one all-zero point.
            if (pointCnt == 0)
                Platform.runLater(() -> curve.addPoint(new LEDPoint(0, 0, 0, 0, 0)));
            for (int i=0; i<pointCnt; i++) {
                device.getStatusBar().setStatus(String.format(bundle.getString("ReadPointStatus"), i, curveNr));
                // Progress is spread evenly over the points. For example, with min 0, max 100 and
                // 4 points, point 1 shows 25.
                device.getStatusBar().setProgress(min + (max-min)*i/pointCnt);

                buffer = recvScLedPoint(curveNr, i);
                // The reply must echo 0xf0, the curve number in the low nibble and this point's
                // number in the high nibble. Otherwise the curve is reset to a single zero point
                // and reading stops.
                if (buffer == null || buffer[0] != (byte)0xf0 || (buffer[1] & 0x0f) != curveNr ||
                        ((buffer[1] & 0xff) >> 4) != i) {
                    Platform.runLater(() -> { curve.removeAllPoints(); curve.addPoint(new LEDPoint(0, 0, 0, 0, 0)); });
                    break;
                }
                else {
                    // Time is big-endian in bytes 2-3. Each channel takes its top two bits from
                    // byte 4. For example, byte 4 = 0xC0 and byte 5 = 0xFF give red =
                    // (0xC0<<2)&0x300 | 0xFF = 1023.
                    int time = (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff);
                    int red = ((buffer[4] & 0xff) << 2) & 0x300 | (buffer[5] & 0xff);
                    int green = ((buffer[4] & 0xff) << 4) & 0x300 | (buffer[6] & 0xff);
                    int blue = ((buffer[4] & 0xff) << 6) & 0x300 | (buffer[7] & 0xff);
                    int white = ((buffer[4] & 0xff) << 8) & 0x300 | (buffer[8] & 0xff);
                    Platform.runLater(() -> curve.addPoint(new LEDPoint(time, red, green, blue, white)));
                }
            }
            device.getStatusBar().setProgress(max);
            curve.setReadFromDevice(true);
            return true;
        }

        return false;
    }

    /**
     * Writes every point and then the curve header. Each is read back and rewritten until it
     * matches. Returns false as soon as a read-back reply is missing or does not match the
     * request.
     */
    public boolean sendCurve(final LEDCurve curve, int min, int max) {
        byte[] buffer;
        int curveNr = curves.indexOf(curve)+1;
        int pointCnt = curve.getPointCnt();

        for (int i=0; i<curve.getPointCnt(); i++) {
            LEDPoint point = curve.getPoint(i);
            // A point is rewritten until all five read-back values equal the local ones. The
            // differences are printed along the way.
            while (true) {
                device.getStatusBar().setStatus(String.format(bundle.getString("WritePointStatus"), i, curveNr));
                // The point steps share the range with one extra step reserved for the header. For
                // example, min 0, max 100 and 3 points puts point 0 at 25.
                device.getStatusBar().setProgress(min + (max - min) * (i + 1) / (pointCnt + 1));
                sendScLedPoint(curveNr, i);

                device.getStatusBar().setStatus(String.format(bundle.getString("CheckPointStatus"), i, curveNr));
                device.getStatusBar().setProgress(min + ((max - min) * (2*i + 2) / (pointCnt + 1)) / 2);
                buffer = recvScLedPoint(curveNr, i);
                // A missing reply, or one that does not echo 0xf0 with this curve and point
                // number, aborts the whole upload.
                if (buffer == null || buffer[0] != (byte)0xf0 || (buffer[1] & 0x0f) != curveNr ||
                        ((buffer[1] & 0xff) >> 4) != i) {
                    device.getStatusBar().setProgress(max);
                    return false;
                }

                int time = (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff);
                int red = ((buffer[4] & 0xff) << 2) & 0x300 | (buffer[5] & 0xff);
                int green = ((buffer[4] & 0xff) << 4) & 0x300 | (buffer[6] & 0xff);
                int blue = ((buffer[4] & 0xff) << 6) & 0x300 | (buffer[7] & 0xff);
                int white = ((buffer[4] & 0xff) << 8) & 0x300 | (buffer[8] & 0xff);
                if (point.getTime() != time)
                    System.out.printf("time: %d %d", point.getTime(), time);
                if (point.getRed() != red)
                    System.out.printf("red: %d %d", point.getRed(), red);
                if (point.getGreen() != green)
                    System.out.printf("green: %d %d", point.getGreen(), green);
                if (point.getBlue() != blue)
                    System.out.printf("blue: %d %d", point.getBlue(), blue);
                if (point.getWhite() != white)
                    System.out.printf("white: %d %d", point.getWhite(), white);
                // redo until the point is stored correctly
                if (point.getTime() == time && point.getRed() == red && point.getGreen() == green &&
                        point.getBlue() == blue && point.getWhite() == white)
                    break;
            }
        }

        // The header carries the point count and name. It is resent until the stored count read
        // back from the high nibble equals the curve's count.
        do {
            device.getStatusBar().setStatus(String.format(bundle.getString("WriteCurveInfoStatus"), curveNr));
            device.getStatusBar().setProgress(min + (max - min));
            sendScLedCurve(curveNr, curve.getPointCnt(), curve.getCurveName());

            device.getStatusBar().setStatus(String.format(bundle.getString("CheckCurveInfoStatus"), curveNr));
            device.getStatusBar().setProgress(min + (max - min));
            buffer = recvScLedCurve(curveNr);
            if (buffer == null || buffer[0] != (byte)0xf1 || (buffer[1] & 0x0f) != curveNr) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            pointCnt = (buffer[1] & 0xff) >> 4;
        } while (curve.getPointCnt() != pointCnt); // redo if pointCount not correctly stored

        device.getStatusBar().setProgress(max);

        return true;
    }

    /**
     * Uses subcommand 0xff directly through the node, so getNode must already have run.
     */
    public boolean recvFwVersion(int min, int max) {
        byte[] buffer;
        byte[] cmd = new byte[1];

        device.getStatusBar().setStatus(bundle.getString("ReadFwVersionStatus"));
        device.getStatusBar().setProgress(min);

        cmd[0] = (byte)0xff;  // read version info
        buffer = node.recvScSpecial(cmd);
        if (buffer != null) {
            // Bytes 1 to 3 become a two-digit version string. For example, 1, 2 and 3 give
            // "01V02.03".
            fwVersion = String.format("%02dV%02d.%02d", buffer[1] & 0xff, buffer[2] & 0xff, buffer[3] & 0xff);

            device.getStatusBar().setProgress(max);
            return true;
        }

        device.getStatusBar().setProgress(max);
        return false;
    }

    /**
     * Reads subcommand 0xf2 and fills the effect properties from the reply.
     */
    public boolean recvEffects(int min, int max) {
        byte[] buffer;
        byte[] cmd = new byte[1];

        device.getStatusBar().setStatus(bundle.getString("ReadEffectsStatus"));
        device.getStatusBar().setProgress(min);

        cmd[0] = (byte)0xf2;  // read effects
        buffer = node.recvScSpecial(cmd);
        if (buffer != null) {
            // Durations are little-endian 16-bit. For example, byte 1 = 0x10 and byte 2 = 0x27
            // give 0x2710 = 10000.
            lightningDuration.set((buffer[2] & 0xff) << 8 | buffer[1] & 0xff);
            lightningIntensity.set(buffer[3] & 0xff);
            lightningProbability.set(buffer[4] & 0xff);
            cloudDuration.set((buffer[6] & 0xff) << 8 | buffer[5] & 0xff);
            cloudIntensity.set(buffer[7] & 0xff);
            fireDuration.set((buffer[10] & 0xff) << 8 | buffer[9] & 0xff);
            fireIntensity.set(buffer[11] & 0xff);

            device.getStatusBar().setProgress(max);
            return true;
        }

        device.getStatusBar().setProgress(max);
        return false;
    }

    public boolean sendEffects(int min, int max) {
        byte[] buffer;
        byte[] cmd = new byte[18];

        device.getStatusBar().setStatus(bundle.getString("WriteEffectsStatus"));
        device.getStatusBar().setProgress(min);

        // The payload uses the same offsets as the 0xf2 reply, with durations low byte first, so
        // the read-back comparison below can use identical indexes.
        cmd[0] = (byte)0x87;  // write effects
        cmd[1] = (byte)0; // reserve
        cmd[3] = (byte)(lightningDuration.get() >> 8);
        cmd[2] = (byte)(lightningDuration.get() & 0xff);
        cmd[4] = (byte)(lightningIntensity.get() & 0xff);
        cmd[5] = (byte)(lightningProbability.get() & 0xff);
        cmd[7] = (byte)(cloudDuration.get() >> 8);
        cmd[6] = (byte)(cloudDuration.get() & 0xff);
        cmd[8] = (byte)(cloudIntensity.get() & 0xff);
        cmd[9] = (byte)0; // reserve
        cmd[11] = (byte)(fireDuration.get() >> 8);
        cmd[10] = (byte)(fireDuration.get() & 0xff);
        cmd[12] = (byte)(fireIntensity.get() & 0xff);
        cmd[13] = (byte)0; // reserve
        cmd[14] = (byte)0; // reserve
        cmd[15] = (byte)0; // reserve
        cmd[16] = (byte)0; // reserve
        cmd[17] = (byte)0; // reserve

        // Each pass writes the effects and reads them back. It repeats until all seven values
        // match. A failed write returns false, but a failed read-back ends the loop and still
        // reports success.
        do {
            buffer = node.recvScSpecial(cmd);
            if (buffer == null) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            device.getStatusBar().setStatus(bundle.getString("CheckEffectsStatus"));
            device.getStatusBar().setProgress(min + (max-min)/2);

            byte[] readCmd = new byte[2];
            readCmd[0] = (byte) 0xf2;  // read effects
            readCmd[1] = (byte) 0; // reserve
            buffer = node.recvScSpecial(readCmd);
            if (buffer == null)
                break;  // read back failed

        } while (lightningDuration.get() != ((buffer[2] & 0xff) << 8 | buffer[1] & 0xff) ||
                lightningIntensity.get() != (buffer[3] & 0xff) ||
                lightningProbability.get() != (buffer[4] & 0xff) ||
                cloudDuration.get() != ((buffer[6] & 0xff) << 8 | buffer[5] & 0xff) ||
                cloudIntensity.get() != (buffer[7] & 0xff) ||
                fireDuration.get() != ((buffer[10] & 0xff) << 8 | buffer[9] & 0xff) ||
                fireIntensity.get() != (buffer[11] & 0xff));
        device.getStatusBar().setProgress(max);
        return true;
    }

    /**
     * Reads subcommand 0xf3. The reply holds the time little-endian in bytes 1-2, the packed high
     * bits in byte 3 and the low channel bytes in bytes 4-7.
     */
    public boolean recvStartValue(int min, int max) {
        byte[] buffer;
        byte[] cmd = new byte[1];

        device.getStatusBar().setStatus(bundle.getString("ReadStartValueStatus"));
        device.getStatusBar().setProgress(min);

        cmd[0] = (byte)0xf3;  // read start value
        buffer = node.recvScSpecial(cmd);
        if (buffer != null) {
            // startValue is updated on the JavaFX application thread, so it may not hold the new
            // values yet when this method returns.
            Platform.runLater(() -> {
                startValue.setTime((buffer[2] & 0xff) << 8 | buffer[1] & 0xff);
                startValue.setRed(((buffer[3] & 0xff) << 2) & 0x300 | (buffer[4] & 0xff));
                startValue.setGreen(((buffer[3] & 0xff) << 4) & 0x300 | (buffer[5] & 0xff));
                startValue.setBlue(((buffer[3] & 0xff) << 6) & 0x300 | (buffer[6] & 0xff));
                startValue.setWhite(((buffer[3] & 0xff) << 8) & 0x300 | (buffer[7] & 0xff));
            });

            device.getStatusBar().setProgress(max);
            return true;
        }
        device.getStatusBar().setProgress(max);
        return false;
    }

    public boolean sendStartValue(int min, int max) {
        byte[] buffer;
        byte[] cmd = new byte[8];

        device.getStatusBar().setStatus(bundle.getString("WriteStartValueStatus"));
        device.getStatusBar().setProgress(min);

        // The time goes out low byte first, as recvStartValue reads it back. Byte 3 packs the high
        // two bits of all four channels. For example, red 1023 and the other channels 0 gives
        // 0xC0, and red 1023 also puts 0xFF in byte 4.
        cmd[0] = (byte)0x88;  // write start value
        cmd[2] = (byte)(startValue.getTime() >> 8);
        cmd[1] = (byte)(startValue.getTime() & 0xff);
        cmd[3] = (byte)(((startValue.getRed() & 0x300) >> 2 | (startValue.getGreen() & 0x300) >> 4 | (startValue.getBlue() & 0x300) >> 6 | (startValue.getWhite() & 0x300) >> 8) & 0xff);
        cmd[4] = (byte)(startValue.getRed() & 0xff);
        cmd[5] = (byte)(startValue.getGreen() & 0xff);
        cmd[6] = (byte)(startValue.getBlue() & 0xff);
        cmd[7] = (byte)(startValue.getWhite() & 0xff);

        // The write is repeated until the 0xf3 read-back matches every field. A failed write
        // returns false, while a failed read-back leaves the loop and returns true.
        do {
            buffer = node.recvScSpecial(cmd);
            if (buffer == null) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            device.getStatusBar().setStatus(bundle.getString("CheckStartValueStatus"));
            device.getStatusBar().setProgress(min + (max-min)/2);

            byte[] readCmd = new byte[2];
            readCmd[0] = (byte) 0xf3;  // read start value
            readCmd[1] = (byte) 0; // reserve
            buffer = node.recvScSpecial(readCmd);
            if (buffer == null)
                break;  // read back failed

        } while (startValue.getTime() != ((buffer[2] & 0xff) << 8 | buffer[1] & 0xff) ||
                startValue.getRed() != (((buffer[3] & 0xff) << 2) & 0x300 | (buffer[4] & 0xff)) ||
                startValue.getGreen() != (((buffer[3] & 0xff) << 4) & 0x300 | (buffer[5] & 0xff)) ||
                startValue.getBlue() != (((buffer[3] & 0xff) << 6) & 0x300 | (buffer[6] & 0xff)) ||
                startValue.getWhite() != (((buffer[3] & 0xff) << 8) & 0x300 | (buffer[7] & 0xff)));
        device.getStatusBar().setProgress(max);
        return true;
    }

    /**
     * Requests point pointNr of curve curveNr. Both numbers share one byte, with the point in the
     * high nibble. For example, point 2 of curve 1 gives 0x21.
     */
    public byte[] recvScLedPoint(int curveNr, int pointNr) {
        byte [] data = new byte[3];
        data[0] = (byte)node.getNodeIdx();
        data[1] = (byte)0xf0;  // read point
        data[2] = (byte)(pointNr << 4 | curveNr);
        return device.sendPacket((byte)116, data, 0);
    }
    /**
     * Sends the locally held point at index pointNr of curve curveNr (curveNr is 1-based). Here
     * the time goes big-endian at the end, after the packed channel bytes. Returns whether any
     * reply arrived.
     */
    public boolean sendScLedPoint(int curveNr, int pointNr) {
        byte [] sendData = new byte[10];
        LEDPoint point = curves.get(curveNr-1).getPoint(pointNr);
        sendData[0] = (byte)node.getNodeIdx();
        sendData[1] = (byte)0x83;  // write point
        sendData[2] = (byte)(pointNr << 4 | curveNr);
        sendData[3] = (byte)(((point.getRed() & 0x300) >> 2 | (point.getGreen() & 0x300) >> 4 | (point.getBlue() & 0x300) >> 6 | (point.getWhite() & 0x300) >> 8) & 0xff);
        sendData[4] = (byte)(point.getRed() & 0xff);
        sendData[5] = (byte)(point.getGreen() & 0xff);
        sendData[6] = (byte)(point.getBlue() & 0xff);
        sendData[7] = (byte)(point.getWhite() & 0xff);
        // This order differs from the point read reply, which carries time in bytes 2-3 and
        // channels in bytes 4-8.
        sendData[8] = (byte)(point.getTime() >> 8);
        sendData[9] = (byte)(point.getTime() & 0xff);
        return device.sendPacket((byte)116, sendData, 0) != null;
    }
    /**
     * Asks for a curve header. The reply is decoded in recvCurve and sendCurve.
     */
    public byte[] recvScLedCurve(int curveNr) {
        byte [] data = new byte[3];
        data [0] = (byte)node.getNodeIdx();
        data [1] = (byte) 0xf1;  // read properties
        data [2] = (byte) curveNr;
        return device.sendPacket((byte)116, data, 0);
    }
    /**
     * The point count goes in the high nibble next to the curve number, so only counts 0 to 15
     * fit. Byte 4 holds the name length, and each character is cut to its low eight bits.
     */
    public boolean sendScLedCurve(int curveNr, int pointCnt, String name) {
        char[] uname = name.toCharArray();
        byte [] sendData = new byte[5 + uname.length];
        sendData[0] = (byte)node.getNodeIdx();
        sendData[1] = (byte)0x84;  // write properties
        sendData[2] = (byte)(pointCnt << 4 | curveNr);
        sendData[3] = (byte)0;
        sendData[4] = (byte)uname.length;
        for(int i=0; i<uname.length; i++)
            sendData[5+i] = (byte)uname[i];
        return device.sendPacket((byte)116, sendData, 0) != null;
    }

    /**
     * Stores the newest values and starts a sender only if none is running. A task already running
     * sees repeatSendLED set and sends again. Calls that arrive during one send are merged into a
     * single later send with the newest values.
     */
    public void setLEDChannels(int red, int green, int blue, int white) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
        repeatSendLED = true;
        if (ledTask == null || ledTask.isDone()) {
            ledTask = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    while (repeatSendLED) {
                        // The flag is cleared before sending, so a call that arrives during the
                        // send sets it again and forces another pass. A failed send also sets it,
                        // to retry.
                        repeatSendLED = false;
                        if (!sendLEDChannels(SCLEDOperator.this.red, SCLEDOperator.this.green,
                                SCLEDOperator.this.blue, SCLEDOperator.this.white))
                            repeatSendLED = true;
                    }
                    return 0;
                }
            };
            new Thread(ledTask).start();
        }
    }

    /**
     * Uses the same packed layout as the points, without a time field and without read-back.
     * Returns whether the device replied.
     */
    private boolean sendLEDChannels(int red, int green, int blue, int white) {
        byte [] sendData = new byte[7];
        sendData[0] = (byte)node.getNodeIdx();
        sendData[1] = (byte)0x81;  // write LED channels
        sendData[2] = (byte)(((red & 0x300) >> 2 | (green & 0x300) >> 4 | (blue & 0x300) >> 6 | (white & 0x300) >> 8) & 0xff);
        sendData[3] = (byte)(red & 0xff);
        sendData[4] = (byte)(green & 0xff);
        sendData[5] = (byte)(blue & 0xff);
        sendData[6] = (byte)(white & 0xff);
        return device.sendPacket((byte)116, sendData, 0) != null;
    }

    @Override
    public void startProcessUpdate() {
        // A timer thread polls the device's simulated time every second, starting after one
        // second.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                device.recvSimuTime();
            }
        }, 1000, 1000);
    }

    @Override
    public void stopProcessUpdate() {
        // Cancelling and clearing the field makes repeated stops, or a stop without a start,
        // harmless.
        if (updateTimer != null)
            updateTimer.cancel();
        updateTimer = null;
    }
}
