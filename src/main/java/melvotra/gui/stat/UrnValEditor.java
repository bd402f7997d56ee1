/*
 * Edits a weighted distribution (IUrn) as a two-column table of percentage and value with row
 * insert and remove. loadValue fills the rows from the urn's weights times 100, and saveValue
 * reads them back divided by 100, adding up rows with the same value. A label under the table
 * shows the running total, blue when theUtil.eq finds it equal to 100 at tolerance 1e-6 and red
 * otherwise. A one-permit semaphore stops the table events fired while loadValue rewrites the rows
 * from being pushed back through updateValue.
 */
package melvotra.gui.stat;

import static melvotra.Intl.intl;
import static melvotra.gui.table.guiTableUtil.fixedColumnTable;
import static melvotra.util.theUtil.eq;

import java.awt.Color;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.value.AValEditor;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;

public class UrnValEditor<T> extends AValEditor<IUrn<T>>
{
    private static final long serialVersionUID = 5596382924189611784L;
    private final guiTable d_table;
    /**
     * Used only through tryAcquire as a non-blocking guard: it never waits, it just skips work
     * while the permit is taken.
     */
    private final Semaphore d_valLock = new Semaphore(1);
    private final guiLabel d_sumDistriPercent = new guiLabel();

    public UrnValEditor(Class<T> type, String valueName, String additionalNote, int preferredHeight,
        TableCellEditor valueCellEditor, TableCellRenderer valueCellRenderer)
    {
        // The double cast is needed because a class literal for IUrn<T> cannot be written.
        super((Class<IUrn<T>>) (Class) IUrn.class);

        getSumDistriPercent().setForeground(Color.BLUE);

        final String[] headers = new String[] { intl("%"), valueName };
        // Column 0 holds Double percentages and column 1 holds values of the given type; the
        // editor allows inserting and removing rows.
        final guiTableEditor ed = new guiTableEditor(
            fixedColumnTable(headers, new Class<?>[] { Double.class, type }), guiTableEditor.INSERT_ROW | guiTableEditor.REMOVE_ROW);
        d_table = registerEd(ed.getTable());
        d_table.setNullValuesAllowed(false);

        // A model event with the permit free is taken as a user edit and sent on through
        // updateValue; during loadValue the permit is held, so that step is skipped. The total
        // label is refreshed in both cases.
        d_table.getModel().addTableModelListener(e -> {
            if (d_valLock.tryAcquire()) {
                updateValue();
                d_valLock.release();
            }

            updateSumDistriPercent();
        });

        // The caller supplies the editor and renderer for column 1 because T can be any type.
        d_table.getColumnModel().getColumn(1).setCellEditor(valueCellEditor);
        d_table.getColumnModel().getColumn(1).setCellRenderer(valueCellRenderer);
        d_table.autoSizeColumns(700);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(60);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(140);

        // The viewport is at least preferredHeight tall, even when the table has few rows.
        d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
            Math.max(preferredHeight, d_table.getPreferredSize().height)));

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(ed, 1., 1.);
        gb.addRow(getSumDistriPercent());
        if (additionalNote != null) {
            gb.addRow(new MultiLineLabel(additionalNote), 1.);
        }
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(this, 1.);
    }

    @Override
    protected void loadValue(IUrn<T> value) {
        // Returns without loading while the permit is held, that is while the listener is inside
        // updateValue or another load is running.
        if (!d_valLock.tryAcquire()) {
            return;
        }

        final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();

        int count = model.getRowCount();
        // Rows are removed from the last one down, so the remaining indices stay valid.
        for (int m = count - 1; m >= 0; --m) {
            model.removeRow(m);
        }

        if (value != null) {
            final Map<T, Double> weights = value.getWeights();

            int ix = 0;
            for (Map.Entry<T, Double> entry : weights.entrySet()) {
                // Weights are stored as fractions and shown as percentages: a weight of 0.25
                // becomes 25.0.
                model.setValueAt(100. * entry.getValue(), ix, 0);
                model.setValueAt(entry.getKey(), ix, 1);
                ix++;
            }
        }

        updateSumDistriPercent();
        // The rows just written came from the value itself, so they are not counted as a user
        // modification.
        setModified(false);
        d_valLock.release();
    }

    @Override
    protected IUrn<T> saveValue(Mediator mediator) {
        final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        final int rows = model.getRowCount();
        final Map<T, Double> vals = new LinkedHashMap<>();

        for (int row = 0; row < rows; ++row) {
            Double x = (Double) model.getValueAt(row, 0);
            T y = (T) model.getValueAt(row, 1);

            if (x != null && y != null) {
                // Rows with an equal value are added together: two rows for A with 30 and 20 give
                // A a weight of 0.5. Rows with a null cell are skipped.
                vals.merge(y, x / 100., Double::sum);
            }
        }

        // No total check happens here; validateData enforces that the percentages add up to 100.
        return UrnUtil.newUrn(vals);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        // Each percentage must lie in 0..100; the first row outside that range is flagged and
        // validation stops there.
        for (int m = 0; m < d_table.getRowCount(); m++) {
            Double val = (Double) d_table.getValueAt(m, 0); // column 0: percent.
            if (val != null && (val < 0 || val > 100)) {
                if (showWarn) {
                    String msg = intl("Each percentage must be >= 0 && <= 100.");
                    d_table.flagInvalidCell(m, 0, showWarn, allowModify, msg);
                }
                return false;
            }
        }

        double totalPercent = getTotalPercent();

        // The total must be 100 within 1e-6: three rows of 33.3 give 99.9 and fail.
        if (!testOneHundredPercent(totalPercent)) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this, //
                    intl("The total distribution must add to 100%."), //
                    intl("Invalid Distribution"), //
                    JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        return true;
    }

    private double getTotalPercent() {
        double percent = 0;
        // Null percentages count as zero.
        for (int m = 0; m < d_table.getModel().getRowCount(); ++m) {
            Double val = (Double) d_table.getValueAt(m, 0); // column 0: percent.
            if (val != null) {
                percent += val;
            }
        }
        return percent;
    }

    public guiLabel getSumDistriPercent() {
        return d_sumDistriPercent;
    }

    private void updateSumDistriPercent() {
        double sum = getTotalPercent();

        Color c = testOneHundredPercent(sum) ? Color.BLUE : Color.RED;
        getSumDistriPercent().setForeground(c);

        // %.0f rounds, so a total of 99.6 shows as 100% yet stays red because it fails the
        // tolerance test.
        String text = String.format(intl("Total Distribution: %.0f%%"), sum);
        getSumDistriPercent().setText(text);
    }

    private boolean testOneHundredPercent(double sum) {
        return eq(sum, 100, 1e-6);
    }
}
