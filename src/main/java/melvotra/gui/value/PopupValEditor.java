/*
 * Shows a value as read-only text, either as an HTML button or as a text field with an "Edit..."
 * button, and opens a modal dialog around an editor from the supplier to change it. When the
 * supplied editor is live, a confirmed dialog stores its value at once through setValue. Otherwise
 * the dialog's editor is kept in d_lastEditor and its pending text is shown; a later saveValue
 * commits that editor and drops it. When built with a domain and a predicate that is not always
 * false, it observes domain events and refreshes its text whenever the predicate accepts them.
 */
package melvotra.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.Mediator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiTextField;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Predicates;

public class PopupValEditor<T> extends AValEditor<T> implements IValEditor<T>, IEventObserver {
	private static final long serialVersionUID = -5663638864598041174L;
	
	public static enum Mode
	{
		HTML,
		BUTTON,
		PLAIN_BUTTON
	}
	
	/**
	 * Shown whenever the text to display is null, which happens for a null value or a formatter
	 * that returns null.
	 */
	private static final String MIXED = Intl.intl("&lt;mixed&gt;");
	
	private final Mode d_mode;       
	private final Supplier<? extends IValEditor<T>> d_editor;
	/**
	 * Read from one editor that the supplier creates at construction time; that editor is then
	 * discarded, and editValue asks the supplier again for the one it shows.
	 */
	private final boolean d_live;
	private final String d_desc;
	
	private final Function<T, String> d_formatter;
	
	private final guiTextField d_fldText;
	private final JButton d_editButton;
	private final HTMLBtn d_htmlBtn;
	
	private final Predicate<Events> d_needsUpdate;

	/**
	 * Pending editor from a confirmed non-live edit that has not been committed yet, or null when
	 * none is pending.
	 */
	private IValEditor<T> d_lastEditor;
	
	public PopupValEditor(Mode mode, Class<T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor, Function<T,String> formatter) {
		// With no domain and an always-false predicate, the editor never registers for events.
		this(null, mode, type, desc, popupEditor, formatter, Predicates.alwaysFalse());
	}
	
	public PopupValEditor(Mediator domain, Mode mode, Class<T> type, String desc, Supplier<? extends IValEditor<T>> popupEditor, Function<T, String> formatter, Predicate<Events> needsUpdate) {
		super(type);
		
		d_mode = mode;
		d_formatter = formatter;
		
		d_editor = popupEditor;
		d_desc = desc;		
		d_needsUpdate = needsUpdate;
		d_live = d_editor.get().isLive();
		
		// invokeLater defers the modal dialog until the current action event has finished
		// dispatching.
		final ActionListener editAction = e -> SwingUtilities.invokeLater( ()-> editValue() );
		if (mode == Mode.HTML) {
			// In HTML mode the text field and edit button stay null, so getButton returns null.
			d_fldText = null; d_editButton = null;
			d_htmlBtn = new HTMLBtn("");
			d_htmlBtn.addActionListener(editAction);			
		} else {
			d_htmlBtn = null;
			d_fldText = new guiTextField();
			d_fldText.setEditable(false);
			
			if (mode == Mode.BUTTON) {
				Dimension szFld = d_fldText.getPreferredSize();
				// Only BUTTON widens the field, to 2.5 times its preferred width; for example 100
				// becomes 250. PLAIN_BUTTON keeps the default width.
				d_fldText.setPreferredSize(new Dimension((int)(szFld.width * 2.5), szFld.height));
			}
			d_editButton = new JButton(Intl.intl("Edit..."));
			d_editButton.addActionListener(editAction);			
		}

		final GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();

		// Fills the display text from whatever value the base class holds at this point.
		loadValue(getValue());

		if (domain!=null && !Predicates.alwaysFalse(needsUpdate))
			domain.getEvents().addObserver(this);
	}
	
	@Override
	public boolean isLive() {
		return d_live;
	}
	
	@Override
	public void update(Events events) {
		// Events the predicate rejects leave the display untouched.
		if (!d_needsUpdate.test(events)) return;
		updateText();
	}

	@Override
	public void add(GridBagHelper gb) {
		if (d_mode == Mode.HTML) {
			gb.add(d_htmlBtn, 1.0);
		} else {
			gb.add(d_fldText, 1.0, d_editButton);
		}
	}

	@Override
	public T saveValue(Mediator mediator) {
		// A live editor already stored the dialog result through setValue, so nothing is pending.
		if (isLive())
			return getValue();
		
		// The pending editor is committed once and then cleared, so a second save returns getValue
		// without committing again.
		if (d_lastEditor!=null) {
			final T val = d_lastEditor.commit(mediator);
			d_lastEditor = null;
			return val; 
		}
		
		return getValue();
	}

	@Override
	public void loadValue(T value) {
		updateText(value);
		// Keeps an open pending edit in step with the loaded value, so reopening the dialog starts
		// from it.
		if (d_lastEditor != null)
			d_lastEditor.setValue(value);
	}

	@Override
	public String formatNonLiveValue() {
		if (isLive())
			return "";
		
		if (d_lastEditor!=null)
			return d_lastEditor.formatNonLiveValue();
		
		final T value = getValue();
		// A null value gives null here rather than the mixed text.
		return value==null ? null : d_formatter.apply(value);
	}

	public void updateText() {
		updateText(getValue());
	}
	
	private void updateText(T value) {
		updateText(value==null ? null : d_formatter.apply(value));
	}

	private void updateText(String inText) {
		// An empty text clears the tooltip below instead of showing an empty one.
		final String text = (inText!=null ? inText : MIXED);
		
		switch (d_mode) {
		  case HTML:
		    d_htmlBtn.setText(text);
		    final String tt = text.isEmpty() ? null : "<html>"+text+"</html>";
		    d_htmlBtn.setToolTipText(tt);
		    break;
		    
			case BUTTON:
			case PLAIN_BUTTON:
	      d_fldText.setText(text);
	      // Moves the caret to the start so that long text shows its beginning rather than its
	      // end.
	      d_fldText.setCaretPosition(0);
	      final String ttb = text.isEmpty() ? null : text;
	      d_fldText.setToolTipText(ttb);
	      break;
		  }
	}

	public boolean editValue() {
		final Component comp = (d_htmlBtn!=null ? d_htmlBtn : d_fldText);
		final Window parent = SwingUtilities.getWindowAncestor(comp);
		
		// Reusing the pending editor lets a second dialog continue unsaved edits; otherwise a new
		// editor is seeded with the current value.
		IValEditor<T> editor = d_lastEditor;
		if (editor == null) {
			editor = d_editor.get();
			editor.setValue(getValue());
		}
		
		final EditValDlg<T> dlg = new EditValDlg<>(parent, d_desc, editor);
		// Cancelling changes nothing and returns false.
		if (dlg.doModal()==guiDialog.OK) {
			if (isLive()) {
				final T newVal = editor.getValue();
				setValue(newVal);
			} else {
				d_lastEditor = editor;
				// Shows the pending editor's own formatting of the uncommitted value and notifies
				// listeners, while the stored value stays unchanged until saveValue.
				updateText(editor.formatNonLiveValue());
				fireNonLiveValueEdited();
			}
				
			return true;
		}

		return false;
	}
	
	public JButton getButton() {
		return d_editButton;
	}
}
