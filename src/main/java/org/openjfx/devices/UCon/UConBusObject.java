/*
 * Represents the µCon bus behind one LoDiRektor and keeps its module list in step with the
 * hardware. A Timer polls once a second for the module table (0xa0), the channel statuses (0x91)
 * and the current readings (0x92), in that order. Each reply is applied inside Platform.runLater,
 * so list changes happen on the FX thread in the order the polls ran. The table poll also keeps
 * the observable list of free addresses that the bus view reads. setAddrAndName assigns a name and
 * an address to a module on the bus.
 */
package org.openjfx.devices.UCon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.UConBusController;

public class UConBusObject extends TreeObject<UConModulObject> {
	private final ImageView icon;
	private LoDiRektor dev;
	private AnchorPane busView;
	private UConBusController bus;
	private Timer task;
	/**
	 * Replaced as a whole with setAll only when its contents change, so listeners see no event on
	 * an unchanged poll.
	 */
	private final ObservableList<Integer> freeAddresses = FXCollections.observableArrayList();

	public UConBusObject(String name, LoDiRektor dev) {
		super(name);
		
		this.dev = dev;
		icon = new ImageView(new Image(this.getClass().getResourceAsStream("/org/openjfx/gfx/uCon.png")));

		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

		task = new Timer();
		// The first run happens at once, so the list can still be empty when the constructor marks
		// its children LOADED.
		task.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					recvUConBus();
					recvUConPollShort();
					recvUConPollCurrent();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, 0, 1000);

		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
	}

	@Override
	public void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		// Clearing dev makes every poll already queued on the timer return false without sending.
		dev = null;
		
		super.stop();
	}
	
	@Override
	public ObservableList<UConModulObject> getItems() {
		return super.getItems();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		getItems().add((UConModulObject) d);
	}

	@Override
	public final ImageView getIcon() {
		return icon;
	}

	@Override
	public String getObjectType() {
		return "µCon Bus";
	}

	@Override
	public String getDeviceImageUrl() {
		return "/org/openjfx/gfx/Devices/LoDi-Rektor.png";
	}

	@Override
	public void populateView(Tab view) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("UConBus.fxml"));
			busView = (AnchorPane) loader.load();
			bus = loader.getController();
			busView.getStylesheets().add("org/openjfx/programmerfx/uconbus.css");
			view.setContent(busView);
			view.setClosable(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		bus.setObject(this);
	}

	@Override
	protected void closeTab() {
		if (bus != null) {
			bus.close();
		}
		super.closeTab();
	}
	
	public ObservableList<Integer> getFreeAddresses() {
		return freeAddresses;
	}

	/**
	 * Reply byte 0 is the number of addresses, then one byte per address i: the low nibble is the
	 * module type, bit 0x80 the programming mode and bit 0x40 the bootloader flag. E.g. 0x81 at
	 * index 3 adds a UConBooster at address 3 if none exists and sets its programming mode. Types
	 * above 6 leave the list as it is. The method returns true whether or not a reply came.
	 */
	public boolean recvUConBus() {
		final List<Integer> free = new ArrayList<>();
		byte[] receiveData;
		if (dev == null) {
			return false;
		}

		if ((receiveData = dev.sendPacket((byte)0xa0, null, 0)) != null) {
			// The copy is what the deferred FX-thread code reads.
			final byte[] data = receiveData.clone();

			Platform.runLater(() -> {
				try {
					int cnt = data[0];
					for (int i = 0; i < cnt; i++) {
						final int addr = i;
						Predicate<UConModulObject> modulePredicate = (UConModulObject m) -> { return (m != null) ? m.getAddr().intValue() == addr : false; };
						switch (data[i + 1] & 0x0F) {
						// An empty slot stops and removes any module there and marks the address
						// free; address 0 is never offered as free.
						case 0:
							if (!getItems().filtered(modulePredicate).isEmpty()) {
								getItems().filtered(modulePredicate).forEach(m -> m.stop());
								getItems().removeIf(modulePredicate);
							}
							if (i != 0) {
								free.add(i);
							}
							break;
						case 1:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new UConBooster("Booster", i, dev));
							}
							break;
						case 2:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new UConRailspeed("Railspeed", i, dev));
							}
							break;
						case 3:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new LoDiBooster("Booster", i, dev));
							}
							break;
						case 4:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new UConCDE("CDE", i, dev));
							}
							break;
						case 5:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new LoDiTrainspeed("Trainspeed", i, dev));
							}
							break;
						case 6:
							if (getItems().filtered(modulePredicate).isEmpty()) {
								getItems().add(new LoDi10ABooster("Booster", i, dev));
							}
							break;
						}
						if (!getItems().filtered(modulePredicate).isEmpty()) {
							getItems().filtered(modulePredicate).get(0).setProgMode((data[i + 1] & 0x80) != 0);
							getItems().filtered(modulePredicate).get(0).setBootLoader((data[i + 1] & 0x40) != 0);
						}
					}
					// Compared both ways as sets, so [3, 5] against [5, 3] causes no update.
					if (!freeAddresses.containsAll(free) || !free.containsAll(freeAddresses)) {
						freeAddresses.setAll(free);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			});
		}
		return true;
	}

	/**
	 * The reply holds a count and then three bytes per entry: address, channel A status, channel B
	 * status. Entries whose address has no module in the list are skipped. With no boosters
	 * reported, the global booster power is set to true.
	 */
	public boolean recvUConPollShort() {
		byte[] sendData = new byte[2];
		sendData[0] = (byte)0xFF;
		sendData[1] = (byte)0x00;
		byte[] receiveData;

		if (dev == null) {
			return false;
		}
		
		if ((receiveData = dev.sendPacket((byte)0x91, sendData, 0)) != null) {
			// The module list belongs to the FX thread, so the reply is applied there, after the
			// module list update that recvUConBus queued before it.
			Platform.runLater(() -> {
				FilteredList<UConModulObject> module;
				int cnt = receiveData[0];

				boolean allBoosterPowerOn = true;
				for (int i = 0; i < cnt; i++) {
					int addr = receiveData[3 * i + 1];

					module = getItems().filtered(m -> m.getAddr().intValue() == addr);
					if (!module.isEmpty()) {
						// Exact class match: the three booster classes.
						if (UConBooster.class.equals(module.get(0).getClass()) || LoDiBooster.class.equals(module.get(0).getClass()) || LoDi10ABooster.class.equals(module.get(0).getClass())) {
							UConBooster booster = (UConBooster) module.get(0);
							booster.setStatusA(receiveData[3 * i + 2] & 0xFF);
							booster.setStatusB(receiveData[3 * i + 3] & 0xFF);
							if ((booster.getStatusA() == 0) || (booster.getStatusB() == 0)) {
								allBoosterPowerOn = false;
							}
						} else if (UConCDE.class.equals(module.get(0).getClass())) {
							((UConCDE) module.get(0)).setStatusA(receiveData[3 * i + 2] & 0xFF);
						}
					}
				}

				// build a global booster power
				if (dev != null) {
					dev.setBoosterPower(allBoosterPowerOn);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * The reply holds a count and then five bytes per entry: address, voltage, current A, current
	 * B and temperature. A UConBooster scales currents by 2.5/127 and the LoDi boosters by
	 * 1.5/127, so a byte of 127 gives 2.5 or 1.5. Only the LoDi boosters take the temperature, as
	 * the raw byte minus 82, e.g. 107 gives 25.
	 */
	public boolean recvUConPollCurrent() {
		if (dev == null) {
			return false;
		}
		byte[] sendData = new byte[1];
		byte[] receiveData;
		sendData[0] = (byte)0xFF;
		if ((receiveData = dev.sendPacket((byte)0x92, sendData, 0)) != null) {
			// Applied on the FX thread, as the status poll is.
			Platform.runLater(() -> {
				int cnt = receiveData[0];
				for (int i = 0; i < cnt; i++) {
					int addr = receiveData[5 * i + 1];
					FilteredList<UConModulObject> module = getItems().filtered(m -> m.getAddr().intValue() == addr);
					if (!module.isEmpty()) {
						if (UConBooster.class.equals(module.get(0).getClass())) {
							UConBooster b = (UConBooster) module.get(0);
							b.setVoltage((float) (((receiveData[5 * i + 2] & 0xFF) * 17.0) / 146.0));
							b.setCurrentA(((receiveData[5 * i + 3] & 0xFF) * 2.5f) / 127.0f);
							b.setCurrentB(((receiveData[5 * i + 4] & 0xFF) * 2.5f) / 127.0f);
						} else if (LoDiBooster.class.equals(module.get(0).getClass()) || LoDi10ABooster.class.equals(module.get(0).getClass())) {
							UConBooster b = (UConBooster) module.get(0);
							b.setVoltage((float) (((receiveData[5 * i + 2] & 0xFF) * 17.0) / 146.0));
							b.setCurrentA(((receiveData[5 * i + 3] & 0xFF) * 1.5f) / 127.0f);
							b.setCurrentB(((receiveData[5 * i + 4] & 0xFF) * 1.5f) / 127.0f);
							float t = (float) ((receiveData[5 * i + 5] & 0xFF) - 82);
							if (b instanceof LoDiBooster) ((LoDiBooster) b).setTemperature(t); else ((LoDi10ABooster) b).setTemperature(t);
						}
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Only addresses 1 to 63 are accepted. A non-empty name is sent first with 0xa2 as address,
	 * length and the low byte of each character, e.g. "B1" at address 5 sends 5, 2, 'B', '1'; then
	 * 0x95 sends the fixed bytes 0xAA, 0x55 and the address.
	 */
	public void setAddrAndName(int addr, String name) {
		byte[] sendData;

		if (dev == null) {
			return;
		}
		
		if (!((addr >= 0x01) && (addr <= 0x3F))) {
			return;
		}

		int len = name.length();
		if (len > 0) {
			sendData = new byte[len + 2];
			sendData[0] = (byte)addr;
			sendData[1] = (byte)len;
			for (int i = 0; i < len; i++) {
				sendData[2 + i] = (byte)(name.charAt(i) & 0xFF);
			}
			dev.sendPacket((byte)0xa2, sendData, 0);
		}

		sendData = new byte[3];
		sendData[0] = (byte)0xAA;
		sendData[1] = (byte)0x55;
		sendData[2] = (byte)addr;
		dev.sendPacket((byte)0x95, sendData, 0);
	}

}
