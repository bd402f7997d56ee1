package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Helpers for GUI tests: run on the event thread, act on a modal dialog once it shows, find components. */
public class GuiTestUtil
{
	public interface EdtTask { void run() throws Exception; }

	/** Runs the task on the event thread and waits, rethrowing its failure. */
	public static void onEdt(EdtTask task) throws Exception {
		final Throwable[] err = {null};
		SwingUtilities.invokeAndWait(() -> {
			try {
				task.run();
			}
			catch(Throwable t) {
				err[0] = t;
			}
		});
		if(err[0] instanceof Exception e) throw e;
		if(err[0] instanceof Error e) throw e;
	}

	/** When a guiDialog of the given class shows, runs the action on it (on the event thread); if the action fails, the dialog is closed. */
	public static <D extends guiDialog> void whenShown(Class<D> type, Consumer<D> action) {
		final Timer t = new Timer(20, null);
		t.addActionListener(e -> {
			for(Window w : Window.getWindows()) {
				if(type.isInstance(w) && w.isShowing()) {
					t.stop();
					try {
						action.accept(type.cast(w));
					}
					catch(RuntimeException | Error ex) {
						w.dispose(); // a failed check must not leave a modal dialog open
						throw ex;
					}
					return;
				}
			}
		});
		t.start();
	}

	/** Shows the dialog modally, runs the action once it shows, and returns the result of doModal. */
	public static int doModal(guiDialog dlg, Consumer<guiDialog> action) throws Exception {
		final AtomicInteger result = new AtomicInteger(-1);
		onEdt(() -> {
			whenShown(guiDialog.class, d -> { if(d == dlg) action.accept(d); });
			result.set(dlg.doModal());
		});
		return result.get();
	}

	/** @return all components of the given class in the tree under root (depth first) */
	public static <C> List<C> all(Component root, Class<C> type) {
		final List<C> found = new ArrayList<>();
		if(type.isInstance(root)) found.add(type.cast(root));
		if(root instanceof Container c) {
			for(Component child : c.getComponents()) found.addAll(all(child, type));
		}
		return found;
	}

	/** @return the first button with the given text under root */
	public static JButton button(Component root, String text) {
		return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/** @return the first component of the given class in the tree under root (depth first), or null */
	public static <C> C find(Component root, Class<C> type) {
		if(type.isInstance(root)) return type.cast(root);
		if(root instanceof Container c) {
			for(Component child : c.getComponents()) {
				C found = find(child, type);
				if(found != null) return found;
			}
		}
		return null;
	}
}
