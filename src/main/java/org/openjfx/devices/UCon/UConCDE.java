/*
 * Models a CDE module on the µCon bus, which has a single channel status. The bus object's status
 * poll sets that status, a listener turns it into the status text, and populateView shows the CDE
 * view bound to this object. stop() cancels the two task fields if they are set and clears dev.
 */
package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.UConCDEController;

public class UConCDE extends UConModulObject {
	private ImageView icon;

	private final IntegerProperty statusA = new SimpleIntegerProperty();

	private AnchorPane boosterView;
	private UConCDEController booster;
	private Task<Integer> pollTask;
	private Task<Integer> task;
	
	int ticks;
	int offTime;
	boolean startMode;

	public UConCDE(String name, int addr, LoDiRektor dev) {
		super(name, addr, dev);
		
		icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/uConCDE.png")));

		// Every status change rebuilds the status text; the call after it builds the text once for
		// the starting status.
		statusAProperty().addListener((obs, oldStatus, newStatus) -> {
			updateStatusText();
		});

		updateStatusText();

		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
	}
	
	@Override
	public Node getGfx() {
		return icon;
	}
	
	@Override
	public ImageView getIcon() {
		return new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/uConCDE.png")));
	}
	
	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getObjectType() {
		return bundle.getString("uConCDEText");
	}

	@Override
	public String getDeviceImageUrl() {
		return "/org/openjfx/gfx/Devices/LoDi-Rektor.png";
	}
	
	public final IntegerProperty statusAProperty() {
		return statusA;
	}

	public final Integer getStatusA() {
		if (statusAProperty() != null) {
			return statusAProperty().get();
		} else {
			return 0;
		}
	}

	/**
	 * The write runs later on the FX thread, so getStatusA right after this call still returns the
	 * old value.
	 */
	public final void setStatusA(Integer status) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				statusAProperty().set(status);
			}
		});		
	}

	/**
	 * Keeps the booster's three-field "A:B:P" shape with an empty middle field, e.g. status 0 with
	 * prog mode on gives the off text followed by "::1".
	 */
	@Override
	protected void updateStatusText() {
		String status = new String();
		
		switch (getStatusA().intValue()) {
		case 0:
			status += bundle.getString("uConBoosterStatusOffText");
			break;
		case 1:
			status += bundle.getString("uConBoosterStatusOnText");
			break;
		case 2:
			status += bundle.getString("uConBoosterStatusShortcutText");
			break;
		default:
			status += getStatusA();
		}
		status += ":";
		status += ":";
		status += getProgMode() ? 1 : 0;
		
		statusText.set(status);
	}

    public int getTicks() {
		return ticks;
	}
	
	public int getOffTime() {
		return offTime;
	}
	
	public boolean getStartMode() {
		return startMode;
	}

	/**
	 * Unlike the booster, setObject still runs after a load failure.
	 */
	@Override
	public void populateView(Tab view) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("UConCDE.fxml"));
			boosterView = (AnchorPane) loader.load();
			booster = loader.getController();
			view.setContent(boosterView);
			view.setClosable(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		booster.setObject(this);
	}

	@Override
	public void stop() {
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		dev = null;
		
		super.stop();
	}
}
