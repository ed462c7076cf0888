/*
 * Starts the JavaFX application: loads the main layout and its controller from FXML with the
 * translation bundle, applies the style sheets, and then restores window geometry and the
 * split-pane divider from user preferences. A close-request handler writes that geometry back. The
 * status bar is loaded next into the bottom of the main layout and handed to the main controller.
 * A network scan then begins, and stopping the application forwards to the controller.
 */
package org.openjfx.programmerfx;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;

public class MainWindow extends Application {
	
	BorderPane mainView;
	AnchorPane statusBarView;
	
	RootLayoutController main;
	StatusBarController statusBar;
	
	
	private static final String WINDOW_POSITION_X = "Window_Position_X";
	private static final String WINDOW_POSITION_Y = "Window_Position_Y";
	private static final String WINDOW_WIDTH = "Window_Width";
	private static final String WINDOW_HEIGHT = "Window_Height";
	private static final String DIVIDER_POSITION_X = "Divider_Position_X";
	
	private final static double DEFAULT_X = 10.0;
    private final static double DEFAULT_Y = 10.0;
    private final static double DEFAULT_WIDTH = 800; 
    private final static double DEFAULT_HEIGHT = 600;
	
    private final static String NODE_NAME = "LoDi_Programmer";

    private boolean m_stageShowing = false;
    
	@Override
    public void start(Stage primaryStage) throws InterruptedException {
		// Only exceptions thrown on the JavaFX application thread reach this handler, which prints
		// the message and stack trace.
		Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> {
                 System.out.println("Handler caught exception: " + "\n" + throwable.getMessage());
                 throwable.printStackTrace();
        });
		
		
        try {
        	// Laden der Main-View sowie des Controllers
        	FXMLLoader loader = new FXMLLoader();
        	Locale locale = Locale.getDefault();
        	// The default locale selects the translation bundle that the FXML text is resolved
        	// against.
        	loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
        	loader.setLocation(MainWindow.class.getResource("RootLayout.fxml"));
            mainView = (BorderPane) loader.load();
            main = (RootLayoutController) loader.getController();
            
            //Scene erzeugen und CSS einbinden
            Scene scene = new Scene(mainView);
            scene.getStylesheets().add("org/openjfx/programmerfx/root.css");
            scene.getStylesheets().add("org/openjfx/programmerfx/style.css");
            primaryStage.setScene(scene);
            
            // Geometry lives in the user preferences node named by NODE_NAME, read here and
            // written in the close-request handler.
            Preferences pref = Preferences.userRoot().node(NODE_NAME);
            
        	//Get previous window position (defaulting to 10,10 etc.)
        	double x = pref.getDouble(WINDOW_POSITION_X, DEFAULT_X);
        	double y = pref.getDouble(WINDOW_POSITION_Y, DEFAULT_Y);
        	double width = pref.getDouble(WINDOW_WIDTH, DEFAULT_WIDTH);
        	double height = pref.getDouble(WINDOW_HEIGHT, DEFAULT_HEIGHT);
        	// A divider position with no saved value defaults to 0.4, that is 40% of the split
        	// pane's width.
        	double dx = pref.getDouble(DIVIDER_POSITION_X, 0.4);
        
        	// Boxed copies are captured by the listener below, which can only use effectively
        	// final locals.
        	Double x_set = x;
        	Double y_set = y; 
        	Double width_set = width; 
        	Double height_set = height;
        	Double dx_set = dx;
        	
        	System.out.println("slider: "+dx);
        	
        	// The split pane's size changes during its first layouts and showing, so the saved
        	// geometry and divider are applied again on each change. Once the stage is showing,
        	// the next call removes the listener from the property that fired it; the width and
        	// height registrations are each removed separately.
        	ChangeListener<Number> changeListener = new ChangeListener<Number>( )
        			{
        				@Override
        				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
        				{
        	        		primaryStage.setX(x_set);
        	        		primaryStage.setY(y_set);
        	        		primaryStage.setWidth(width_set);
        	        		primaryStage.setHeight(height_set);
        	        		// The split pane is laid out first so that the divider position is
        	        		// applied against its current size.
        	        		main.getSplitPane().layout();
        	        		main.getSplitPane().setDividerPosition(0,dx_set);
            				
            				if (m_stageShowing== true)
            					observable.removeListener(this);
            				
        				}
        			};
        			
        	// The same listener instance is registered on both width and height.
        	main.getSplitPane().widthProperty().addListener(changeListener);
        	main.getSplitPane().heightProperty().addListener(changeListener);
        	
        	
        	// Saves position, size and the first divider position when the user closes the window,
        	// for the next start to read.
        	primaryStage.setOnCloseRequest(event ->
        	{
        		Preferences preferences = Preferences.userRoot().node(NODE_NAME);
        		preferences.putDouble(WINDOW_POSITION_X, primaryStage.getX());
        		preferences.putDouble(WINDOW_POSITION_Y, primaryStage.getY());
        		preferences.putDouble(WINDOW_WIDTH, primaryStage.getWidth());
        		preferences.putDouble(WINDOW_HEIGHT, primaryStage.getHeight());
        		preferences.putDouble(DIVIDER_POSITION_X, main.getSplitPane().getDividerPositions()[0]);
        	});
        	
            primaryStage.show();
            
            // Set only after show(), so the geometry listener keeps reapplying values through the
            // resizes that happen while the window opens.
            m_stageShowing = true;
      
			// Measures the rounded height of an empty Text node under the current font and only
			// prints it.
			double rem = Math.rint(new Text("").getLayoutBounds().getHeight());
			System.out.println(rem);
			
			
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The status bar FXML is loaded with a new loader after the main window is shown and
        // placed in the bottom region of the main layout.
        try {
        	FXMLLoader loader = new FXMLLoader();
        	Locale locale = Locale.getDefault();
        	loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
        	loader.setLocation(MainWindow.class.getResource("StatusBar.fxml"));
            statusBarView = (AnchorPane) loader.load();
            statusBar = (StatusBarController) loader.getController();
            mainView.setBottom(statusBarView);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The main controller gets the status bar controller before the network scan starts.
        main.setStatusBar(statusBar);
        
        primaryStage.setTitle("LoDi-ProgrammerFX");
        primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/LoDi-ProgrammerFX.png")));
        
        // A network scan starts at launch; it gets a null event because no control triggered it.
        main.actionScanNetwork(null);
        
    }
	
	/**
	 * Called by JavaFX on shutdown and forwarded to the main controller's shutdown.
	 */
	@Override
	public void stop() {
		main.stopProgramm();
	}
	
	public static void main(String[] args) {
		launch(args);
	}
	
}
