/*
 * Extends the module base with a scale, a language and two on/off flags. The constructor reads
 * these from the device with command 0x9E, and `sendUConRailspeedSettings` writes them with
 * command 0x9B. The cached fields change only when the device replies. `populateView` loads the
 * FXML editor and hands this object to its controller.
 */
package org.openjfx.devices.UCon;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.UConRailspeedController;

public class UConRailspeed extends UConModulObject {
	private ImageView icon;
	private AnchorPane railspeedView;
	private UConRailspeedController railspeed;
	private Task<Integer> task;

	private int scale = 10;
	private int language = 0;
	private boolean lenActive = false;
	private boolean tolActive = false;

	public UConRailspeed(String name, int addr, LoDiRektor dev) {
		super(name, addr, dev);
		icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/uConRailspeed.png")));

		// `run` executes `call` on the constructing thread, so the config is already read when the
		// constructor returns. Any failure is printed, and the defaults are kept.
		task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				try {
					recvUConRailspeedConfig();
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
	public final Node getGfx() {
		return icon;
	}

	@Override
	public final ImageView getIcon() {
		// A new ImageView is created on each call because a JavaFX node can have only one parent.
		// This also replaces the node that `getGfx` returns.
		icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/uConRailspeed.png")));
		return icon;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public String getObjectType() {
		return "µCon Railspeed";
	}

	@Override
	public void populateView(Tab view) {
		// If the FXML fails to load, the method returns before `setObject`, and the tab content is
		// left unchanged.
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("UConRailspeed.fxml"));
			railspeedView = (AnchorPane) loader.load();
			railspeed = (UConRailspeedController) loader.getController();
			view.setContent(railspeedView);
			view.setClosable(true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		railspeed.setObject(this);
	}

	public int getScale() {
		return this.scale;
	}

	public int getLanguage() {
		return this.language;
	}

	public boolean getLenActive() {
		return this.lenActive;
	}

	public boolean getTolActive() {
		return this.tolActive;
	}

	protected boolean recvUConRailspeedConfig() {
		if (dev == null) {
			return false;
		}

		byte[] recvData;
		byte[] sendData = new byte[1];
		sendData[0] = (byte)(getAddr() & 0xff);
		// The reply must hold more than 3 bytes: bytes 1 and 2 are the scale, big-endian, byte 3
		// is the language, then length and tolerance.
		if (null != (recvData = dev.sendPacket((byte)0x9E, sendData, 0))) {
			// For example, reply bytes 0x00 and 0x57 give a scale of 87. Replies of 4 or 5 bytes
			// leave the missing flags false.
			if (recvData.length > 3) {
				scale = ((recvData[1] & 0xff) << 8) | (recvData[2] & 0xff);
				language = recvData[3] & 0xff;
				lenActive = recvData.length > 4 && recvData[4] != 0;
				tolActive = recvData.length > 5 && recvData[5] != 0;

				return true;
			}
		}

		return false;
	}

	/**
	 * The scale is split big-endian, so 160 is sent as 0x00 0xA0. Only its low 16 bits survive.
	 * The fields are updated only after a reply, so the getters keep matching what the device
	 * accepted.
	 */
	public boolean sendUConRailspeedSettings(int scale, int language, boolean lenActive, boolean tolActive) {
		if (dev == null) {
			return false;
		}

		// Same layout as the 0x9E read: address, scale, language, length, tolerance.
		byte[] sendData = new byte[6];
		sendData[0] = (byte)(getAddr() & 0xff);
		sendData[1] = (byte)((scale >> 8) & 0xff);
		sendData[2] = (byte)(scale & 0xff);
		sendData[3] = (byte)(language & 0xff);
		sendData[4] = (byte)(lenActive ? 1 : 0);
		sendData[5] = (byte)(tolActive ? 1 : 0);
		if (null != (dev.sendPacket((byte)0x9B, sendData, 0))) {
			this.scale = scale;
			this.language = language;
			this.lenActive = lenActive;
			this.tolActive = tolActive;

			return true;
		}

		return false;
	}
}
