package melvotra.scene3d.gui;

import melvotra.Intl;
import melvotra.gui.ValueEditor;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Sets up value editors for entering offsets ({@link IOffset}) and converts between them.
 */
public class ValueEditorUtil {
	/** Choice of an absolute location (x,y,z). */
	public static final String LOCATION = "LOCATION";
	/** Choice of an offset (dx,dy,dz) from the start. */
	public static final String OFFSET = "OFFSET";

	/**
	 * Add the choices of the given types ({@link #LOCATION}, {@link #OFFSET}) to the editor.
	 */
	public static void configure(ValueEditor editor, IUnitSrc lenUnit, String... types) {
		for (String type : types) {
			switch (type) {
				case LOCATION -> editor.addChoice(type, new ValueEditor.Choice(Intl.intl("Location (x,y,z)"),
						new guiFormattedFld(new UDListFormat(lenUnit, 3, 6), null)));
				case OFFSET -> editor.addChoice(type, new ValueEditor.Choice(Intl.intl("Offset (x,y,z)"),
						new guiFormattedFld(new UDListFormat(lenUnit, 3, 6), null)));
				default -> throw new IllegalArgumentException(type);
			}
		}
	}

	/** @return the offset the current choice holds, or null if it holds no complete value */
	public static IOffset.DirOffset getOffset(ValueEditor editor) {
		Object val = editor.getValue();
		if (val == null)
			return null;
		switch (editor.getCurrentValueType()) {
			case LOCATION:
			case OFFSET:
				UnitDouble[] coords = (UnitDouble[]) val;
				if (coords.length < 3)
					return null;
				return new IOffset.DirOffset(new UnitPoint3D(coords), OFFSET.equals(editor.getCurrentValueType()));
			default:
				return null;
		}
	}

	/** Show the offset in the editor's choice of its kind, if it has one (there is no choice of a distance). */
	public static void setOffset(ValueEditor editor, IOffset offset, boolean notify) {
		if (offset instanceof IOffset.DirOffset) {
			IOffset.DirOffset doff = (IOffset.DirOffset) offset;
			UnitDouble[] coords = {doff.offset.xu(), doff.offset.yu(), doff.offset.zu()};
			editor.setValue(doff.relative ? OFFSET : LOCATION, coords, notify);
		}
	}
}
