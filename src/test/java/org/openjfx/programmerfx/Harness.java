package org.openjfx.programmerfx;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.openjfx.devices.TreeObject;

import standin.StandIn;

/**
 * Starts the stand-in devices and the program as StartApp does, then lets a test wait for and act
 * on the program's own views on the FX thread. Tests that scan run inside the project's network
 * namespace (stubs/netns.sh), where the stand-in addresses 10.88.0.10-19 exist.
 */
public final class Harness {
	public static StandIn standIn;
	public static MainWindow app;
	public static Stage stage;

	private Harness() {
	}

	/**
	 * Starts the stand-in devices, each given as "type address name [unconfigured]", then the main
	 * window, and waits until the scan has found and loaded every configured device.
	 */
	public static void start(String... devices) throws Exception {
		// The devices listen before the window starts, so its first scan finds them.
		standIn = new StandIn();
		for (String d : devices)
			standIn.add(d);
		standIn.listen();
		Platform.startup(() -> {
		});
		app = new MainWindow();
		// JavaFX requires the stage and window to be created on the FX thread.
		fx(() -> {
			stage = new Stage();
			app.start(stage);
			return null;
		});
		// Devices marked unconfigured are not counted.
		waitForScan(java.util.Arrays.stream(devices).filter(d -> !d.endsWith("unconfigured")).count());
	}

	/** Presses the scan button and waits until the scan has found and loaded that many devices. */
	public static void rescan(long count) throws Exception {
		fx(() -> {
			((ButtonBase) stage.getScene().lookup("#scanbutton")).fire();
			return null;
		});
		waitForScan(count);
	}

	/** Waits until the tree is enabled again and holds that many devices, each loaded with its tooltip. */
	private static void waitForScan(long count) throws Exception {
		// A device counts only when its children are loaded and its tooltip carries the IP.
		waitUntil("the scan finds " + count + " devices", () -> !tree().isDisabled() && tree().getRoot().getChildren().size() == count
				&& tree().getRoot().getChildren().stream().map(TreeItem::getValue).allMatch(d -> d.getChildrenLoadedStatus() == TreeObject.ChildrenLoadedStatus.LOADED
						&& d.getTooltip() != null && d.getTooltip().contains("IP: ")));
	}

	/** Runs the call on the FX thread and returns its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// Must not be called on the FX thread, or the queued call waits behind the caller and get
		// fails with TimeoutException after 30 s. An exception in the call reaches the caller
		// wrapped in ExecutionException.
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Waits up to 20 s until the condition, checked on the FX thread, holds. */
	public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// An exception in the condition ends the wait at once and is not retried.
			if (fx(condition::getAsBoolean))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting until " + what);
	}

	@SuppressWarnings("unchecked")
	public static TreeView<TreeObject<?>> tree() {
		// The tree is the first child of the #treeviewparent StackPane.
		return (TreeView<TreeObject<?>>) ((javafx.scene.layout.StackPane) stage.getScene().lookup("#treeviewparent")).getChildren().get(0);
	}

	public static TabPane folder() {
		return (TabPane) stage.getScene().lookup("#folder");
	}

	/** The top-level device with that name. */
	@SuppressWarnings("unchecked")
	public static <T extends TreeObject<?>> T device(String name) throws Exception {
		return fx(() -> (T) tree().getRoot().getChildren().stream().map(TreeItem::getValue)
				.filter(d -> name.equals(d.getName())).findFirst().orElseThrow());
	}

	/** Selects the object in the tree and opens its tab, as a click on its row does. */
	public static Tab open(TreeObject<?> object) throws Exception {
		fx(() -> {
			tree().getSelectionModel().select(item(tree().getRoot(), object));
			object.showTab(folder());
			return null;
		});
		waitUntil("the tab of " + object.getName() + " opens", () -> {
			Tab tab = folder().getSelectionModel().getSelectedItem();
			return tab != null && tab.getUserData() == object && tab.getContent() != null;
		});
		return fx(() -> folder().getSelectionModel().getSelectedItem());
	}

	private static TreeItem<TreeObject<?>> item(TreeItem<TreeObject<?>> parent, TreeObject<?> object) {
		// Searches depth-first by identity and returns null when the object is not in the tree.
		if (parent.getValue() == object)
			return parent;
		for (TreeItem<TreeObject<?>> child : parent.getChildren()) {
			TreeItem<TreeObject<?>> found = item(child, object);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Closes a tab as its close button does, and lets the program's own closing run. */
	public static void close(Tab tab) throws Exception {
		fx(() -> {
			// Removing a tab does not fire CLOSED_EVENT, so it is fired here for the program's
			// close handlers.
			tab.getTabPane().getTabs().remove(tab);
			Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT));
			return null;
		});
		// Returns only after whatever the close handlers queued with runLater has run.
		fx(() -> null);
	}

	/** The node with that fx:id below root. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T find(Node root, String fxid) {
		// lookup may return root itself and gives null when nothing matches. A wrong type fails
		// with ClassCastException at the caller.
		return (T) root.lookup("#" + fxid);
	}
}
