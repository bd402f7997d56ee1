package melvotra.gui;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import melvotra.Intl;

/** The platform's native file chooser (through JavaFX), called from Swing: shows the chooser on the JavaFX
 * thread and waits for the user's choice. Starts the JavaFX platform if the application has not.
 */
public class guiJFXFileChooser
{
	private final Window d_owner;
	private final String d_initialDir;
	private final String d_initialName;
	private final boolean d_directory;
	private final boolean d_multiple;
	private final FileChooser.ExtensionFilter[] d_filters;

	/**
	 * @param owner window the chooser belongs to, may be null
	 * @param initialDir folder shown first, may be null
	 * @param initialName file name proposed first, may be null
	 * @param directory true to choose a folder instead of a file
	 * @param multiple true to let the user select several files (the first is returned)
	 * @param allFiles true to add an "All Files" filter after the given ones
	 * @param filters file type filters, the first is selected
	 */
	public guiJFXFileChooser(Window owner, String initialDir, String initialName, boolean directory, boolean multiple,
			boolean allFiles, FileChooser.ExtensionFilter... filters) {
		d_owner = owner;
		d_initialDir = initialDir;
		d_initialName = initialName;
		d_directory = directory;
		d_multiple = multiple;
		if(allFiles) {
			d_filters = Arrays.copyOf(filters, filters.length + 1);
			d_filters[filters.length] = new FileChooser.ExtensionFilter(Intl.intl("All Files"), "*.*");
		}
		else {
			d_filters = filters;
		}
	}

	/** Shows the chooser and waits until it is closed.
	 * @return the chosen file or folder, or null if cancelled
	 */
	public File showOpenDialog() {
		startPlatform();
		final File dir = d_initialDir == null || d_initialDir.isEmpty() ? null : new File(d_initialDir);
		final File initialDir = dir != null && dir.isDirectory() ? dir : null;
		final CompletableFuture<File> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				if(d_directory) {
					DirectoryChooser dc = new DirectoryChooser();
					dc.setInitialDirectory(initialDir);
					result.complete(dc.showDialog(null));
					return;
				}
				FileChooser fc = new FileChooser();
				fc.setInitialDirectory(initialDir);
				if(d_initialName != null) {
					fc.setInitialFileName(d_initialName);
				}
				fc.getExtensionFilters().addAll(d_filters);
				if(d_multiple) {
					List<File> files = fc.showOpenMultipleDialog(null);
					result.complete(files == null || files.isEmpty() ? null : files.get(0));
				}
				else {
					result.complete(fc.showOpenDialog(null));
				}
			}
			catch(RuntimeException e) {
				result.completeExceptionally(e);
			}
		});
		// keep the Swing owner from being used while the chooser is up
		final boolean ownerEnabled = d_owner != null && d_owner.isEnabled();
		if(ownerEnabled) {
			d_owner.setEnabled(false);
		}
		try {
			return result.get();
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		catch(ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
		finally {
			if(ownerEnabled) {
				d_owner.setEnabled(true);
				d_owner.toFront();
			}
		}
	}

	private static void startPlatform() {
		try {
			Platform.startup(() -> {});
		}
		catch(IllegalStateException e) {
			// already running
		}
		Platform.setImplicitExit(false);
	}
}
