package melvotra.gui.value;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

import melvotra.gui.guiDialog;

/**
 * Resizable OK/Cancel dialog whose whole content is a single editor's component.
 */
public class EditValDlg<T> extends guiDialog {
	private static final long serialVersionUID = 8145025826623183966L;

	private final IValEditor<T> d_editor;
	public EditValDlg(Window owner, String title, IValEditor<T> editor) {
		super(owner, title, guiDialog.OK | guiDialog.CANCEL);
		d_editor= editor;
		Container content= getDialogPane();
		content.setLayout(new BorderLayout());
		content.add(d_editor.getComponent(), BorderLayout.CENTER);
		setResizable(true);
	}

	/**
	 * The committed value after invoking the dialog. 
	 * @return The updated curve, or initial/default value if cancelled.
	 */
	public T getCurve() {
		// Returns whatever the editor currently holds; no commit is performed here.
		return d_editor.getValue();
	}
	
	/**
	 * Seeds the editor before the dialog is shown.
	 */
	public void init(T c) {
        d_editor.setValue(c);
	}
}
