package org.openjfx.devices.SC.LED;

import java.util.ArrayList;

/**
 * This Class provides the information stored within a curve file.
 *
 *
 */
public class CurveFile {

    /**
     * All fields start as null because the constructor sets nothing, so callers must set them
     * before reading.
     */
    private String commanderVersion;
    private String curveName;
    private ArrayList<CurveLEDPoint> listOfPoints;

    /**
     * Constructor for creating an empty CurveFile object
     */
    public CurveFile() {

    }

    /**
     * Returns the version of the LED-Commander the curve file was saved with
     * @return version
     */
    public String getCommanderVersion() {
        return commanderVersion;
    }

    /**
     * Sets the version of the LED-Commander the curve file was saved with
     * @param commanderVersion
     */
    public void setCommanderVersion(String commanderVersion) {
        this.commanderVersion = commanderVersion;
    }

    /**
     * Returns the name of the curve
     * @return curveName
     */
    public String getCurveName() {
        return curveName;
    }

    /**
     * Sets the name of the curve
     * @param curveName
     */
    public void setCurveName(String curveName) {
        this.curveName = curveName;
    }

    /**
     * Returns the points of the curve stored within an arrayList
     * @return listOfPoints
     */
    public ArrayList<CurveLEDPoint> getListOfPoints() {
        // Returns the list itself, so changes made by the caller show up in this CurveFile.
        return listOfPoints;
    }

    /**
     * Sets the points of the curve stored within an arrayList
     * @param listOfPoints
     */
    public void setListOfPoints(ArrayList<CurveLEDPoint> listOfPoints) {
        // Keeps the given list rather than copying it, and accepts null without any check.
        this.listOfPoints = listOfPoints;
    }


}
