package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import melvotra.Intl;

/** A dialog with a content pane ({@link #getDialogPane()}) above a row of standard buttons.
 * The buttons are chosen by the flags given to the constructor, which can be combined:
 * 1 = OK, 8 = Cancel, 16 = Close (e.g. 9 = OK and Cancel). {@link #doModal()} shows the dialog,
 * waits until it is closed and returns the flag of the button that closed it (0 if the window was closed).
 * OK closes the dialog only if {@link #validateData(boolean, boolean)} accepts the entered data;
 * Cancel only if the cancel validator (if any) agrees. Closing the dialog disposes it.
 */
public class guiDialog extends JDialog implements Validateable, Modifiable
{
	private static final long serialVersionUID = 1L;
	/** button flag and result of the OK button */
	public static final int OK = 1;
	/** button flag and result of the Cancel button */
	public static final int CANCEL = 8;
	/** button flag and result of the Close button */
	public static final int CLOSE = 16;

	private final guiPanel d_dialogPane;
	private final JPanel d_buttonBar;
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private Predicate<guiDialog> d_cancelValidator;
	private int d_result = 0;
	private boolean d_placed = false;
	private boolean d_modified = false;

	/**
	 * @param owner the parent window, may be null
	 * @param title the title
	 * @param buttons the standard buttons: sum of 1 (OK), 8 (Cancel), 16 (Close)
	 */
	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title);
		d_dialogPane = new guiPanel();
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		d_buttonBar.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));

		if((buttons & OK) != 0) {
			newButton(OK, Intl.intl("OK"), () -> {
				if(validateData(true, true)) {
					close(OK);
				}
			});
		}
		if((buttons & CANCEL) != 0) {
			newButton(CANCEL, Intl.intl("Cancel"), () -> {
				if(d_cancelValidator == null || d_cancelValidator.test(this)) {
					close(CANCEL);
				}
			});
		}
		if((buttons & CLOSE) != 0) {
			newButton(CLOSE, Intl.intl("Close"), () -> close(CLOSE));
		}
		if(d_buttons.containsKey(OK)) {
			getRootPane().setDefaultButton(d_buttons.get(OK));
		}
		// Escape works as Cancel, else Close, else closes the window
		getRootPane().registerKeyboardAction(e -> {
			final JButton b = d_buttons.containsKey(CANCEL) ? d_buttons.get(CANCEL) : d_buttons.get(CLOSE);
			if(b != null) {
				b.doClick(0);
			}
			else {
				close(0);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_buttonBar, BorderLayout.SOUTH);
		setResizable(false);
	}

	private void newButton(int flag, String text, Runnable action) {
		final JButton b = new JButton(text);
		b.addActionListener(e -> action.run());
		d_buttons.put(flag, b);
		d_buttonBar.add(b);
	}

	/** @return the panel holding the dialog's content */
	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	/** Makes the given component the whole content of the dialog pane. */
	public void setDialogComponent(JComponent comp) {
		d_dialogPane.removeAll();
		d_dialogPane.setLayout(new BorderLayout());
		d_dialogPane.add(comp, BorderLayout.CENTER);
	}

	/** @param flag 1 (OK), 8 (Cancel) or 16 (Close)
	 * @return the standard button, or null if the dialog has none */
	public JButton getButton(int flag) {
		return d_buttons.get(flag);
	}

	/** Adds a button to the button row, left of the standard buttons. */
	public void addButton(JButton btn) {
		d_buttonBar.add(btn, 0);
		d_buttonBar.revalidate();
	}

	/** Replaces the button row by the given buttons, in this order. */
	public void setButtons(JButton... btns) {
		d_buttonBar.removeAll();
		for(JButton b : btns) {
			d_buttonBar.add(b);
		}
		d_buttonBar.revalidate();
	}

	/** Shows the wait cursor over the dialog (see {@link guiPanel#beginWaitCursor()}). */
	public void beginWaitCursor() {
		d_dialogPane.beginWaitCursor();
	}

	public void endWaitCursor() {
		d_dialogPane.endWaitCursor();
	}

	/** Sets a test run when Cancel is pressed: the dialog closes only if it returns true. */
	public void setCancelValidator(Predicate<guiDialog> validator) {
		d_cancelValidator = validator;
	}

	/** Shows the dialog modally.
	 * @return the flag of the button that closed the dialog, or 0 if it was closed otherwise
	 */
	public int doModal() {
		d_result = 0;
		setModalityType(ModalityType.APPLICATION_MODAL);
		setVisible(true);
		return d_result;
	}

	/** Shows the dialog without blocking. */
	public void doModeless() {
		d_result = 0;
		setModalityType(ModalityType.MODELESS);
		setVisible(true);
	}

	/** Closes the dialog with the given result (the subclass may refuse by not hiding). */
	protected void close(int result) {
		d_result = result;
		setVisible(false);
	}

	/** Packs and places the dialog the first time it is shown; disposes it when hidden. */
	@Override
	public void setVisible(boolean visible) {
		if(visible && !d_placed) {
			d_placed = true;
			if(getWidth() == 0 && getHeight() == 0) {
				pack();
			}
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
		if(!visible) {
			dispose();
		}
	}

	/** Validates the data of the dialog pane. Subclasses add their own checks. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return d_dialogPane.validateData(showWarn, allowModify);
	}

	@Override
	public boolean isModified() {
		return d_modified || d_dialogPane.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		d_dialogPane.setModified(modified);
	}

	/** Tells the user that what they entered is not valid. */
	public static void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
	}
}
