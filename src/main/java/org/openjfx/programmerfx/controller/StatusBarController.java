/*
 * Drives a status bar. setStatus shows a message and puts the bundle's ready text back after 3 s,
 * timed by a background Task. setProgress shows a 0–100 value and, at 100, hides the bar and shows
 * the ready text. setComm lights the active data indicator and keeps it lit until about 0.5 s pass
 * with no further call. initialize must run first to save the bundle and size the indicator
 * images.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

/**
 * FXML Controller class
 *
 */
public class StatusBarController implements Initializable {

    @FXML
    private Label statustext;
    @FXML
    private ProgressBar progressbar;
    @FXML
    private ImageView dataindicatoract;
    @FXML
    private ImageView dataindicatorinact;
    
    private ResourceBundle bundle;

    /**
     * statusTask holds the latest reset task so that a new status can cancel it. commTask stays
     * non-null while an indicator timer is running.
     */
    protected Task statusTask = null;
    protected Task commTask = null;

    /**
     * Set by every setComm call and cleared by the timer loop. A call made during the sleep keeps
     * the loop going.
     */
    private boolean commActive = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        bundle = rb; // Save the resource bundle
        // Size the indicators to the text height
        double rem = Math.rint(new Text("").getLayoutBounds().getHeight());
        dataindicatoract.setFitWidth(rem);
        dataindicatoract.setFitHeight(rem);
        dataindicatorinact.setFitWidth(rem);
        dataindicatorinact.setFitHeight(rem);

        progressbar.setVisible(false);
        System.out.println("height:" + rem);
    }

    public void setStatus(String statusText) {
        // Cancel any pending reset of the previous status
        if (statusTask != null) {
            // Cancelling interrupts the 3 s sleep, so the old task never succeeds and cannot clear
            // the new message early.
            statusTask.cancel();
        }

        Platform.runLater(() -> statustext.setText(statusText));

        statusTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // Sleep for 3s
                Thread.sleep(3000);
                // Return 0
                return 0;
            }
        };

        // Runs on the FX thread once the sleep completes without cancellation.
        statusTask.setOnSucceeded(tc_event
                -> statustext.setText(bundle.getString("ReadyStatus")));

        new Thread(statusTask).start();
    }

    public void setProgress(int progress) {
        Platform.runLater(()
                -> {
            // Maps 0..100 to 0..1, so 45 becomes 0.45. The bar stays visible for any value other
            // than 100.
            progressbar.setProgress(progress / 100.0);
            progressbar.setVisible(progress != 100);

            if (progress == 100) {
                statustext.setText(bundle.getString("ReadyStatus"));
            }
        }
        );
    }

    public void setComm() {
        dataindicatoract.setVisible(true);
        dataindicatorinact.setVisible(false);

        commActive = true;

        // Only one timer runs at a time; later calls just set commActive again. With calls every
        // 200 ms the indicator stays lit, and it goes dark 0.5 to 1 s after the last call.
        if (commTask == null) {
            commTask = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // Run as long as there is comm
                    while (commActive) {
                        // Clear the flag before sleeping
                        commActive = false;
                        // Sleep for 0.5s
                        Thread.sleep(500);
                    }
                    // Return 0
                    return 0;
                }
            };

            // Runs on the FX thread. It switches the icons back and clears commTask.
            commTask.setOnSucceeded(tc_event -> {
                dataindicatoract.setVisible(false);
                dataindicatorinact.setVisible(true);
                // Set this back to null so another task can start
                commTask = null;
            });

            new Thread(commTask).start();

        }

    }

}
