/*
 * Models one booster module on the µCon bus: it holds the two channel statuses, the two channel
 * currents and the voltage as JavaFX properties, turns them into the status and power text
 * strings, and talks to the module through the owning LoDiRektor's sendPacket. The constructor
 * reads the module's settings once, and the bus object's polls then push in fresh statuses and
 * readings. Every setter hands its write to the FX thread with Platform.runLater, so a getter
 * called right after a setter still returns the old value. Once stop() clears dev, each send and
 * receive method returns false without sending.
 */
package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.UConBoosterController;

public class UConBooster extends UConModulObject {
	private ImageView icon;

	/**
	 * Each channel status is 0, 1 or 2 as read by updateStatusText; any other value is shown as a
	 * plain number.
	 */
	private final IntegerProperty statusA = new SimpleIntegerProperty();
	private final IntegerProperty statusB = new SimpleIntegerProperty();
	private final FloatProperty currentA = new SimpleFloatProperty();
	private final FloatProperty currentB = new SimpleFloatProperty();
	private final FloatProperty voltage  = new SimpleFloatProperty();

	private AnchorPane boosterView;
	private UConBoosterController booster;
	private Timer pollTask;
	private Task<Integer> task;
	
	/**
	 * These three settings are filled by recvUConBoosterConfig and refreshed by
	 * sendUConBoosterSettings only when the device replies.
	 */
	int ticks;
	int offTime;
	boolean startMode;

	public UConBooster(String name, int addr, LoDiRektor dev) {
		super(name, addr, dev);

		// A change to either channel status rebuilds the status text, so the setters never need to
		// call updateStatusText themselves.
		statusAProperty().addListener((obs, oldStatus, newStatus) -> {
			updateStatusText();
		});
		statusBProperty().addListener((obs, oldStatus, newStatus) -> {
			updateStatusText();
		});

		updateStatusText();

		updatePowerText();
		
		icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/uConBooster.png")));

		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
		// run() executes call() on the calling thread, so the constructor does not return until
		// the settings exchange has finished. A throw leaves the status at LOADING, while a false
		// return still marks it LOADED.
		task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				try {
					recvUConBoosterConfig();
					setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				return 0;
			}
		};
		task.run();
	}

	@Override
	public Node getGfx() {
		return icon;
	}

	@Override
	public ImageView getIcon() {
		return new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/uConBooster.png")));
	}
	
	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getObjectType() {
		return "µCon Booster";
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

	public final void setStatusA(Integer status) {
		Platform.runLater(() -> {
			if (statusAProperty() != null) {
				statusAProperty().set(status);
			}
		});
	}

	public final IntegerProperty statusBProperty() {
		return statusB;
	}

	public final Integer getStatusB() {
		if (statusBProperty() != null) {
			return statusBProperty().get();
		} else {
			return 0;
		}
	}

	public final void setStatusB(Integer status) {
		Platform.runLater(() -> {
			if (statusBProperty() != null) {
				statusBProperty().set(status);
			}
		});
	}

	/**
	 * Builds "A:B:P" from the two channel statuses and the programming mode, e.g. statusA 1,
	 * statusB 2, prog mode off gives the bundle's on text, a colon, the shortcut text, a colon and
	 * 0. It returns early once stop() has cleared dev.
	 */
	@Override
	protected void updateStatusText() {
		String status = new String();
		
		if (dev == null) {
			return;
		}
		
		ResourceBundle boundle = dev.getBundle();
		
		switch (getStatusA().intValue()) {
		case 0:
			status += boundle.getString("uConBoosterStatusOffText");
			break;
		case 1:
			status += boundle.getString("uConBoosterStatusOnText");
			break;
		case 2:
			status += boundle.getString("uConBoosterStatusShortcutText");
			break;
		default:
			status += getStatusA();
		}
		status += ":";
		
		switch (getStatusB().intValue()) {
		case 0:
			status += boundle.getString("uConBoosterStatusOffText");
			break;
		case 1:
			status += boundle.getString("uConBoosterStatusOnText");
			break;
		case 2:
			status += boundle.getString("uConBoosterStatusShortcutText");
			break;
		default:
			status += getStatusB();
		}
		status += ":";
		status += getProgMode() ? 1 : 0;
		
		statusText.set(status);
	}

	public final FloatProperty currentAProperty() {
		return currentA;
	}

	public final Float getCurrentA() {
		return currentAProperty().get();
	}

	public final void setCurrentA(Float value) {
		Platform.runLater(() -> {
			currentAProperty().set(value);
			updatePowerText();
		});
	}

	public final FloatProperty currentBProperty() {
		return currentB;
	}

	public final Float getCurrentB() {
		return currentBProperty().get();
	}

	public final void setCurrentB(Float value) {
		Platform.runLater(() -> {
			currentBProperty().set(value);
			updatePowerText();
		});
	}

	public final FloatProperty voltageProperty() {
		return voltage;
	}

	public final Float getVoltage() {
		return voltageProperty().get();
	}

	public final void setVoltage(Float value) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				voltageProperty().set(value);
			}
		});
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
	 * The third field is the fixed maximum that getMaxCurrent also returns, e.g. currents 1.0 and
	 * 0.5 give "1.0:0.5:2.5".
	 */
	void updatePowerText() {
		powerText.set(getCurrentA().toString() + ":" + getCurrentB().toString() + ":2.5");
	}

	/**
	 * Any status other than 1 asks for on, so a channel in status 2 is sent 1. The local status is
	 * not changed here; it moves when a later status poll reports it.
	 */
	public void toggleChannelA() {
		sendBoosterOn((getStatusA() == 1) ? 0 : 1, getStatusB());
	}

	public void toggleChannelB() {
		sendBoosterOn(getStatusA(), (getStatusB() == 1) ? 0 : 1);
	}
	
	public void setChannelA(boolean on) {
		sendBoosterOn(on ? 1 : 0, getStatusB());
	}

	public void setChannelB(boolean on) {
		sendBoosterOn(getStatusA(), on ? 1 : 0);
	}

	/**
	 * On a load failure it returns before setObject, so the controller is only bound to this
	 * booster when the view loaded.
	 */
	@Override
	public void populateView(Tab view) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("UConBooster.fxml"));
			boosterView = (AnchorPane) loader.load();
			booster = loader.getController();
			boosterView.getStylesheets().add("org/openjfx/programmerfx/uconbus.css");
			view.setContent(boosterView);
			view.setClosable(true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		booster.setObject(this);
	}

	@Override
	protected void closeTab() {
		if (booster != null) {
			booster.close();
		}
		super.closeTab();
	}
	
	public Float getMaxCurrent() {
		return (float)2.5;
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
	
	/**
	 * Starts a Timer that polls this module at once and then every 1000 ms; selecting again while
	 * it runs adds no second timer, and deselecting cancels it.
	 */
	void activateLogging(boolean selected) {
		if (selected) {
			if (pollTask == null) {
				pollTask = new Timer();
				pollTask.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							recvUConPollCurrent();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}, 0, 1000);
			}
		} else if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}
	
	/**
	 * Command 0x90 carries the address and the wanted state of both channels; the result is true
	 * only when sendPacket returned a reply.
	 */
	protected boolean sendBoosterOn(int channelA, int channelB) {
		if (dev == null) {
			return false;
		}
		byte[] sendData;
		sendData = new byte[3];
		sendData[0] = (byte) (getAddr().intValue() & 0xFF);
		sendData[1] = (byte) (channelA & 0xFF);
		sendData[2] = (byte) (channelB & 0xFF);
		
		if (dev.sendPacket((byte) 0x90, sendData, 0) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Command 0x93 with the address only; the reply is read from byte 1 on, each byte taken as
	 * unsigned, so 0xFF becomes 255 and not -1.
	 */
	protected boolean recvUConBoosterConfig() {
		if (dev == null) {
			return false;
		}
		byte[] sendData;
		byte[] recvData;
		sendData = new byte[1];
		sendData[0] = (byte) (getAddr().intValue() & 0xFF);
		
		if ((recvData = dev.sendPacket((byte) 0x93, sendData, 0)) != null) {
			ticks = recvData[1] & 0xFF;
			offTime = recvData[2] & 0xFF;
			startMode = recvData[3] != 0;
			return true;
		}
		return false;
	}

	/**
	 * The reply uses the bus-wide 0x92 layout with one entry; it is applied only when byte 0
	 * counts exactly one, but any reply returns true. Worked numbers: a voltage byte of 146 gives
	 * 17.0 and a current byte of 127 gives 2.5.
	 */
	protected boolean recvUConPollCurrent() {
		if (dev == null) {
			return false;
		}
		byte[] sendData;
		byte[] recvData;
		sendData = new byte[1];
		sendData[0] = (byte) (getAddr().intValue() & 0xFF);
		
		if ((recvData = dev.sendPacket((byte) 0x92, sendData, 0)) != null) {
			if (recvData[0] == 1) {
				setVoltage((float) (((recvData[2] & 0xFF) * 17.0) / 146.0));
				setCurrentA((float) (((recvData[3] & 0xFF) * 2.5) / 127.0));
				setCurrentB((float) (((recvData[4] & 0xFF) * 2.5) / 127.0));
			}
			return true;
		}
		return false;
	}

	/**
	 * The payload opens with the fixed bytes 0x55 and 0xAA before the address. Ticks and offTime
	 * are cut to their low byte, so 300 is sent as 44. Only a reply updates the cached settings,
	 * and railcom is not cached.
	 */
	public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom) {
		if (dev == null) {
			return false;
		}
		byte[] sendData;
		sendData = new byte[7];
		sendData[0] = (byte)0x55;
		sendData[1] = (byte)0xAA;
		sendData[2] = (byte) (getAddr().intValue() & 0xFF);
		sendData[3] = (byte) ticks;
		sendData[4] = (byte) offTime;
		sendData[5] = (byte) (startMode ? 1 : 0);
        sendData[6] = (byte) (railcom ? 1 : 0);
		
		if (dev.sendPacket((byte) 0x94, sendData, 0) != null) {
			this.offTime = offTime;
			this.ticks = ticks;
			this.startMode = startMode;
			return true;
		}
		return false;
	}
}
