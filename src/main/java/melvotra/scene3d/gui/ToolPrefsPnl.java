/*
 * Builds the preferences panel for tool settings: a numeric field for the manipulation handle
 * limit and a checkbox for asynchronous snapping. The constructor creates both widgets, then lays
 * them out through add() on a GridBagHelper bound to this panel. load() and save() move values
 * between the widgets and a TeciProps store, using keys declared by HandleMgr and CursorTool. A
 * caller is expected to call load() before showing the panel and save() after the user accepts.
 */
package melvotra.scene3d.gui;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.scene3d.manip.HandleMgr;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.IntVR;
import melvotra.util.TeciProps;

/**
 * Panel for Tool-related preferences.
 */
public class ToolPrefsPnl extends guiPanel {

    private static final long serialVersionUID = 1L;

    public final ValueField<Integer> maxHandles;
    public final guiCheckBox asyncSnap;

    public static final String MAX_ALIAS = Intl.intl("max");
    
    public ToolPrefsPnl() {
        maxHandles = ValueFields.intFld(IntVR.above(0,true));
        // Integer.MAX_VALUE is shown and entered as the localized MAX_ALIAS word; HandleMgr trims
        // only when the limit is below the handle count, so this value never trims.
        maxHandles.alias(Integer.MAX_VALUE, MAX_ALIAS);
        
        asyncSnap = new guiCheckBox(Intl.intl("Enable asynchronous snapping"));
        asyncSnap.setToolTipText("<html>"
                + Intl.intl("Improves drawing and manipulation tool responsiveness by calculating<br>"
                        + "the snap position in the background. The cursor position is adjusted<br>"
                        + "once the calculation is complete."));

        // add() must run before finalizeRows(), so that every row exists when the layout is closed
        // off.
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }

    /**
     * Public so the same rows can be appended to a GridBagHelper that belongs to another panel;
     * the title and indent bracket both rows.
     */
    public void add(GridBagHelper gb) {
        gb.addTitle(Intl.intl("Tools"));
        gb.indent();
        gb.addRow( guiUtil.lbl( Intl.intl("Maximum manipulation handles:"), "<html>"
                + String.format(Intl.intl("The maximum number of handles that will be displayed when an object is selected.<br>"
                        + "Larger values may cause complex objects to take longer to select, but will provide<br>"
                        + "greater editing capabilities.<p>Enter <b>%s</b> to disable the limit."), MAX_ALIAS)), maxHandles, 0);
        gb.addRow( asyncSnap, 0 );
        gb.unindent();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return super.validateData(showWarn, allowModify);
    }

    public void load(TeciProps prefs) {
        // Copies stored preference values into the widgets; save() below writes them back under
        // the same two keys.
        maxHandles.setValue(prefs.get(HandleMgr.PREF_MAX_HANDLES));
        asyncSnap.setSelected(prefs.get(CursorTool.PREF_ENABLE_ASYNC_SNAP));
    }

    public void save(TeciProps prefs) {
        prefs.set(HandleMgr.PREF_MAX_HANDLES, maxHandles.getValue());
        prefs.set(CursorTool.PREF_ENABLE_ASYNC_SNAP, asyncSnap.isSelected());
    }

}
