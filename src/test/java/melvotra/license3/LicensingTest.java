package melvotra.license3;

import static melvotra.gui.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

/** The licensing dialogs against the licence-server stand-in, which refuses every checkout. */
class LicensingTest {
	private static final String REFUSED = "No authorization for product (-1)";
	private static Object s_app;

	/** startLM's library self-check treats the refusing stand-in as a tampered library and, while an
	 * Application runs (other tests leave one), reports to the vendor's web address: keep these tests offline. */
	@BeforeAll
	static void withoutApplication() throws Exception {
		s_app = appField().get(null);
		appField().set(null, null);
	}

	@AfterAll
	static void restoreApplication() throws Exception {
		appField().set(null, s_app);
	}

	private static Field appField() throws Exception {
		Field f = Application.class.getDeclaredField("s_theApp");
		f.setAccessible(true);
		return f;
	}

	private static LicenseManager newLM() {
		return new LicenseManager("PyroSim", "<>", "2024.02", Optional.empty(), Collections.emptyList());
	}

	/** Starting on a folder or a server is refused with the server's error; nothing can be checked out. */
	@Test
	void licenseManagerIsRefused() {
		LicenseManager lm = newLM();
		assertFalse(lm.startLM("/no/such/licence/folder"));
		assertFalse(lm.isAuthorized());
		assertTrue(lm.getLastError().startsWith(REFUSED), lm.getLastError());
		assertTrue(lm.getLastError().contains("/no/such/licence/folder"));
		assertEquals(lm.getLastError(), lm.getDescription());
		assertEquals(LicenseManager.LicenseStatus.NOT_FOUND, lm.getAvailableProduct("PyroSim"));
		assertFalse(lm.acquireLicense("PyroSim"));
		assertTrue(lm.getAcquiredLicenses().isEmpty());
		lm.closeLM();

		// from preferences: server first (location not chosen yet), then the folder
		TeciProps prefs = new TeciProps();
		TypedProp<String> dir = TypedProps.newProp("test.dir", "/opt/lic");
		TypedProp<String> srv = TypedProps.newProp("test.srv", "5053@licsrv");
		TypedProp<String> pwd = TypedProps.newProp("test.pwd", " ");
		assertFalse(lm.startFromPrefs(prefs, dir, srv, pwd));
		assertTrue(lm.getLastError().contains("/opt/lic"), "the folder was tried last");
	}

	/** The activation dialog shows the refusal; Copy, the server settings (OK/Cancel, empty port) and
	 * the location radios work. */
	@Test
	void activationDialog() throws Exception {
		LicenseManager lm = newLM();
		lm.startLM("52100@license.example");
		TeciProps prefs = new TeciProps();
		TypedProp<String> dir = TypedProps.newProp("t.dir", "/tmp/melvotra-lic");
		TypedProp<String> srv = TypedProps.newProp("t.net", "52100@license.example");
		TypedProp<String> pwd = TypedProps.newProp("t.pwd", "");
		ActivationDlg[] dlg = {null};
		onEdt(() -> dlg[0] = new ActivationDlg(null, lm, "Licensing and Activation", "PyroSim", "PyroSim 2024.1", null,
				prefs, dir, srv, pwd));

		String details = copyDetails(dlg[0]);
		assertTrue(details.contains("ui.status=Status: Not Licensed"), details);
		assertTrue(details.contains("ui.description=" + REFUSED), details);
		assertTrue(details.contains("ui.hostinfo=hostid: "), details);
		assertTrue(details.contains("ui.licensefolder.active=true"), "no licence: the folder is chosen from the prefs");
		assertTrue(details.contains("ui.server=52100@license.example"));

		// server settings: an empty port is reported and refused, then OK applies and restarts on the server
		List<String> messages = new ArrayList<>();
		whenShown(guiDialog.class, d -> {
			guiIntField port = find(d, guiIntField.class);
			port.setText("");
			dismissMessages(messages);
			d.getButton(1).doClick();
			assertTrue(d.isShowing(), "an empty port keeps the dialog open");
			port.setText("5053");
			find(d, guiTextField.class).setText("licsrv");
			d.getButton(1).doClick();
		});
		onEdt(() -> clickLink(dlg[0], "#editServerConfig"));
		assertEquals(List.of("Please enter a value."), messages);
		waitFor(() -> copyDetails(dlg[0]).contains("License path: 5053@licsrv"));
		details = copyDetails(dlg[0]);
		assertTrue(details.contains("ui.server.active=true") && details.contains("ui.server=5053@licsrv"), details);

		// Cancel leaves the settings
		whenShown(guiDialog.class, d -> {
			find(d, guiTextField.class).setText("other");
			d.getButton(8).doClick();
		});
		onEdt(() -> clickLink(dlg[0], "#editServerConfig"));
		assertTrue(copyDetails(dlg[0]).contains("ui.server=5053@licsrv"));

		// back to the licence folder
		onEdt(() -> findRadio(dlg[0], "Local License Folder").doClick());
		waitFor(() -> copyDetails(dlg[0]).contains("License path: /tmp/melvotra-lic"));
		onEdt(() -> dlg[0].dispose());

		// no licence folder preferred: Copy copies all the same
		onEdt(() -> dlg[0] = new ActivationDlg(null, lm, "Licensing and Activation", "PyroSim", "PyroSim 2024.1", null,
				prefs, TypedProps.newProp("t.nodir", String.class), srv, pwd));
		String fresh = copyDetails(dlg[0]); assertTrue(fresh.contains("[pref]t.nodir=null"), fresh);
		onEdt(() -> dlg[0].dispose());
	}

	/** The lost-licence dialog counts down, retries (refused again) and Exit runs the exit action. */
	@Test
	void lostNetworkLicenseDialog() throws Exception {
		LicenseManager lm = newLM();
		lm.startLM("52100@license.example");
		AtomicInteger retries = new AtomicInteger(), exits = new AtomicInteger();
		int[] progress = {0};
		LostNetworkLicenseDlg[] dlg = {null};
		onEdt(() -> dlg[0] = new LostNetworkLicenseDlg(null, "PyroSim (Unlicensed)", () -> {
			retries.incrementAndGet();
			lm.retryAfterNetworkFail();
		}, exits::incrementAndGet));
		int result = doModal(dlg[0], d -> {
			Timer t = new Timer(600, e -> {
				progress[0] = find(d, JProgressBar.class).getValue();
				button(d, "Retry").doClick();
				assertTrue(d.isShowing(), "the refused retry keeps the dialog open");
				button(d, "Exit").doClick();
			});
			t.setRepeats(false);
			t.start();
		});
		assertEquals(16, result);
		assertTrue(progress[0] > 0 && progress[0] < 50, "counting down to the next retry: " + progress[0]);
		assertEquals(1, retries.get());
		waitFor(() -> exits.get() == 1);
	}

	private static String copyDetails(ActivationDlg dlg) throws Exception {
		onEdt(() -> button(dlg, "Copy").doClick());
		return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	private static void clickLink(Container root, String href) {
		JEditorPane pane = all(root, JEditorPane.class).stream().filter(p -> p.getText().contains(href)).findFirst().orElseThrow();
		pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href));
	}

	private static guiRadioButton findRadio(Container root, String text) {
		return all(root, guiRadioButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
	}

	/** Closes the next message box that shows, keeping its text. */
	private static void dismissMessages(List<String> messages) {
		Timer t = new Timer(20, null);
		t.addActionListener(e -> {
			for(Window w : Window.getWindows()) {
				JOptionPane op = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
				if(op != null) {
					t.stop();
					messages.add(String.valueOf(op.getMessage()));
					w.dispose();
				}
			}
		});
		t.start();
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for(int i = 0; i < 100 && !cond.call(); i++) Thread.sleep(50);
		assertTrue(cond.call());
	}
}
