package javafx.stage;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Stand-in for JavaFX's file dialog in the tests (not the real one): the headless platform has
 * no file dialog, so this class, first on the test class path, takes the library's place. Each
 * show answers with the next file a test queued in {@link #answers} (null, as a cancel, when
 * none), and {@link #last} keeps the dialog for the test to check its title and file name.
 */
public final class FileChooser {
	/**
	 * Static and shared by every test in the JVM: an answer left unconsumed is returned by the
	 * next dialog any test shows.
	 */
	public static final ConcurrentLinkedQueue<File> answers = new ConcurrentLinkedQueue<>();
	public static volatile FileChooser last;

	private final ObservableList<ExtensionFilter> extensionFilters = FXCollections.observableArrayList();
	private String title, initialFileName;
	private File initialDirectory;

	public ObservableList<ExtensionFilter> getExtensionFilters() {
		return extensionFilters;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setInitialFileName(String name) {
		initialFileName = name;
	}

	public String getInitialFileName() {
		return initialFileName;
	}

	public void setInitialDirectory(File dir) {
		initialDirectory = dir;
	}

	public File getInitialDirectory() {
		return initialDirectory;
	}

	public File showOpenDialog(Window owner) {
		// Set on every show, save as well as open, so a test can read the title and initial file
		// name the program chose.
		last = this;
		return answers.poll();
	}

	public File showSaveDialog(Window owner) {
		return showOpenDialog(owner);
	}

	public static final class ExtensionFilter {
		private final String description;
		private final List<String> extensions;

		public ExtensionFilter(String description, String... extensions) {
			this(description, Arrays.asList(extensions));
		}

		public ExtensionFilter(String description, List<String> extensions) {
			this.description = description;
			// List.copyOf makes the list unmodifiable and throws NullPointerException on a null
			// extension.
			this.extensions = List.copyOf(extensions);
		}

		public String getDescription() {
			return description;
		}

		public List<String> getExtensions() {
			return extensions;
		}
	}
}
