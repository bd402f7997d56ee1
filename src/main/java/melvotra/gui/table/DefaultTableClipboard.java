/*
 * Converts clipboard values into cell values and writes them into a guiTable at view coordinates.
 * pasteObject drives each paste: it runs formatData, lets a validating editor check the result,
 * then stores it in the model, and any exception becomes a false return. formatData first uses the
 * cell's own text editor as a parser. Only after that does it fall back to built-in conversions
 * for text, number and UnitDouble columns.
 */
package melvotra.gui.table;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** Default methods for interacting with shared clipboard.
 *
 */
public class DefaultTableClipboard implements guiTableClipboard {
	/**
	 * Returns true only when the value reached the model. A null from formatData is rejected
	 * unless the table allows nulls, but null data itself skips formatting and goes straight to
	 * validation and storage.
	 */
	@Override
	public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
		try {
			if (data != null) {
				data = formatData(table, data, pasteRow, pasteCol);	
				if (data == null && !table.getNullValuesAllowed()) {
					return false;				
				}
			}
			
			// If validate throws, the catch below turns that into a false return and the model is
			// left unchanged.
			TableCellEditor editor = table.getCellEditor(pasteRow, pasteCol);
			if (editor instanceof guiTable.ValidatedEditor) {
				((guiTable.ValidatedEditor)editor).validate(data);
			}
			
			// The row and column are view indices, so they are converted first, because sorting or
			// moved columns make view and model positions differ.
			table.getModel().setValueAt(data, table.convertRowIndexToModel(pasteRow), table.convertColumnIndexToModel(pasteCol));

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Values already of the column class pass through unchanged. Otherwise the value's text is set
	 * into the cell editor's component and committed, so pasted text is parsed the same way as
	 * typed text. If the editor refuses it, editing is cancelled so the editor does not stay
	 * active, and the fallbacks below apply.
	 */
	private Object formatData(guiTable table, Object data, int row, int column) throws ParseException, NumberFormatException {

		final Class columnClass = table.getColumnClass(column);
		if (columnClass.isInstance(data)) {
			return data;			
		}
		
		final TableCellEditor editor = table.getCellEditor(row, column);
        if (editor != null) {
            final Component c = table.prepareEditor(editor, row, column);
            if (c instanceof javax.swing.text.JTextComponent) {
                final JTextComponent tc = (JTextComponent)c;
                tc.setText(data.toString());
                if (editor.stopCellEditing()) {
	                return editor.getCellEditorValue();
                }
                else {
                	editor.cancelCellEditing();
                }
            } 
        }		
		
		if (columnClass.isAssignableFrom(String.class)) {
			return data.toString();
		} 
		else if (Number.class.isAssignableFrom(columnClass)) {
			// An existing number is only converted: for example, 3.7 pasted into an Integer column
			// becomes 3 through intValue, while the text "3.7" there throws NumberFormatException.
			if (data instanceof Number) {
				return castNumberToDesiredNumberType(columnClass, (Number)data);
			} 
			else {
				try {
					return getStringAsNumber(columnClass, data.toString());
				} 
				catch (NumberFormatException e) {
					throw e;
				}
			}
		} 
		else if (columnClass.isAssignableFrom(UnitDouble.class)) {
			try {
				UnitDouble result = Global.parseUnitDouble(data.toString(), null);
				
				// When the cell uses a UnitDoubleEditor, the parsed value is passed through
				// reinterpret with that editor's default unit.
				if (editor instanceof guiTable.UnitDoubleEditor && result != null) {
					guiTable.UnitDoubleEditor unitEditor = (guiTable.UnitDoubleEditor)editor;
					Unit unit = unitEditor.getDefaultUnit();
					return result.reinterpret(unit);
				}
				else {
					return result;
				}
			}
			catch (ParseException e) {
				throw e;
			}
		}
		// Columns of any other class give null, which pasteObject rejects unless the table allows
		// nulls.
		return null;
	}
	
	/** Returns the string as a number of the desired type or throws a NumberFormatException if unable to do so.
	 * 
	 * @param numberType Numerical types: {@link Double},{@link Float},{@link Byte},{@link Short},{@link Integer},{@link Long}
	 * @param string the text to convert
	 * 
	 * @throws NumberFormatException if unable to convert the string to the desired type.
	 */
	private Object getStringAsNumber(Class numberType, String string) throws NumberFormatException {
		// Double.valueOf runs only when Global.parseDouble throws ParseException. Because Double
		// is tested first, a column typed as Number also receives a Double.
		if (numberType.isAssignableFrom(Double.class)) {
			try {
				return Global.parseDouble(string);
			} 
			catch (ParseException e) {
				return Double.valueOf(string);
			}
		}
		else if (numberType.isAssignableFrom(Float.class)) {
			return Float.valueOf(string);
		}
		else if (numberType.isAssignableFrom(Integer.class)) {
			return Integer.valueOf(string);
		}
		else if (numberType.isAssignableFrom(Long.class)) {
			return Long.valueOf(string);
		}
		else if (numberType.isAssignableFrom(Short.class)) {
			return Short.valueOf(string);
		}
		else if (numberType.isAssignableFrom(Byte.class)) {
			return Byte.valueOf(string);
		}
		
		assert(false);
		return null;
	}
	
	/** Returns the passed {@link Number} value as the specified type.
	 * 
	 * @param desiredNumberType Numerical types: {@link Double},{@link Float},{@link Byte},{@link Short},{@link Integer},{@link Long}
	 * @param number the value to convert
	 */
	public Object castNumberToDesiredNumberType(Class desiredNumberType, Number number) {
		// Branch order decides the result: a Number column matches Double first. Narrowing types
		// keep only the low bits, so 300 as Byte gives 44.
		if (desiredNumberType.isAssignableFrom(Double.class)) {
			return number.doubleValue();
		}
		else if (desiredNumberType.isAssignableFrom(Float.class)) {
			return number.floatValue();
		}
		else if (desiredNumberType.isAssignableFrom(Integer.class)) {
			return number.intValue();
		}
		else if (desiredNumberType.isAssignableFrom(Long.class)) {
			return number.longValue();
		}
		else if (desiredNumberType.isAssignableFrom(Short.class)) {
			return number.shortValue();
		}
		else if (desiredNumberType.isAssignableFrom(Byte.class)) {
			return number.byteValue();
		}

		assert(false);
		return null;
	}		
}
