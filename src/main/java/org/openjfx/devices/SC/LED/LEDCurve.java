package org.openjfx.devices.SC.LED;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 *
 * Class to store a curve of the LED-Controller device
 *
 *
 */
public class LEDCurve {
    private  StringProperty name = new SimpleStringProperty();
    private  ObservableList<LEDPoint> points = FXCollections.observableArrayList();
    private BooleanProperty readFromDevice = new SimpleBooleanProperty();

    /**
     * Constructor
     * @param name
     */
    public LEDCurve(String name) {
        this.name.setValue(name);
    }


    /**
     * Returns the nameProperty of the LedCurve
     * @return name
     */
    public StringProperty nameProperty() {
        return  name;
    }

    /**
     * Returns the name of the LedCurve
     * @return name
     */
    public String getCurveName() {
        return name.getValue();
    }

    /**
     * Sets the name of the LedCurve if it fits within a length of 16 bytes and returns true,
     * if not it returns false
     *
     * @param name
     * @return boolean
     */
    public boolean setCurveName(String name) {
        // The limit counts bytes in the platform default charset, not characters, so a name of
        // fewer than 16 characters can still be refused.
        if(name.getBytes().length <= 16) {
            this.name.setValue(name);
            return true;
        }
        return false;
    }

    /**
     * Returns the number of points of the curve
     * @return count of points
     */
    public int getPointCnt() {
        return points.size();
    }

    /**
     * Returns an observable list of points of the LedCurve
     * @return points
     */
    public ObservableList<LEDPoint> getPoints() {
        return points;
    }

    /**
     * Returns the specified LedPoint.
     * If the point does not exist, null will be returned.
     *
     * @param pointNr
     * @return LedPoint
     */
    public LEDPoint getPoint (int pointNr) {
        // An out-of-range index returns null instead of throwing, so callers must check the
        // result.
        if((pointNr >= 0) && (pointNr < points.size())) {
            return points.get(pointNr);
        }
        return null;
    }

    /**
     * Changes the specified LedPoint
     * @param pointNr
     * @param point
     * @return boolean
     */
    public boolean changePoint(int pointNr, LEDPoint point) {
        if((pointNr >= 0) && (pointNr < points.size())) {
            // Replaces the point in place without re-sorting, so the list stays ordered by time
            // only if the new time fits that position.
            points.set(pointNr, point);
            return true;
        }
        return false;


    }

    /**
     * Adds a points to the LedCurve at the according time position and returns the position where it was added.
     * If an error occurs, -1 is returned.
     * @param point
     * @return int pointPos
     */
    public int addPoint(LEDPoint point) {
        // A curve holds at most 15 points, as many as the device's 4-bit point count can carry,
        // and a full curve returns -1 without inserting anything.
        if(points.size() < 15) {				//Check if max count is reached
            int time = point.getTime();
            int pointNr = 0;
            if(points.size() > 0) {
                // Finds the last index whose time is strictly lower than the new time; the point
                // is inserted right after it.
                for(int i = 0; i < points.size(); i++) {
                    if(time > points.get(i).getTime()) {
                        pointNr = i + 1;		//Insert after the point that has the lower time value
                    }
                }
                // Example: times 10, 20, 30 and a new time 25 give pointNr 2, so the point goes in
                // at index 2. A new time of 5 matches no point, so pointNr stays 0 and the point
                // goes in first.
            }

            points.add(pointNr, point);
            return pointNr;
        }
        return -1;
    }

    /**
     * Removes a point from the LedCurve
     * @param pointPos
     * @return boolean
     */
    public boolean removePoint(int pointPos) {			//removes point on the position pointPos
        if((pointPos >= 0) && (points.size() > 0) && (pointPos < points.size())) {
            points.remove(pointPos);
            return true;
        }
        return false;
    }

    public void removeAllPoints() {
        points.clear();
    }
    /**
     * Returns the name of the curve instead of the Object
     */
    @Override
    public String toString() {
        return name.getValue();
    }

    public BooleanProperty readFromDeviceProperty() {
        return readFromDevice;
    }

    public boolean getReadFromDevice() {
        return readFromDevice.get();
    }

    public void setReadFromDevice(boolean value) {
        readFromDevice.set(value);
    }
}
