/*
 * Declares how callers query and configure a video codec. Read-only properties give its
 * description and whether it is uncompressed. Writable ones cover quality, data rate and keyframe
 * interval, and optional property and about dialogs are shown over a parent component.
 */
package melvotra.video;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.RProp;
import melvotra.util.RWProp;

/**
 * Interface that video compressor codecs must implement
 *
 */
public interface IVideoCompressor
{
	RProp<String> DESCRIPTION = new RProp<>(
			178226170, String.class,
			"");
	RProp<Boolean> UNCOMPRESSED = new RProp<>(
			145807, Boolean.class,
			false);
	RWProp<UnitDouble> QUALITY = new RWProp<>(
			10023487, UnitDouble.class,
			new UnitDouble(1.0, Unit.ONE));
	RWProp<UnitDouble> DATARATE = new RWProp<>(
			179013555, UnitDouble.class,
			new UnitDouble(3.0, SI.MEGA(SI.BIT).divide(SI.SECOND)));
	RWProp<Integer> KEYFRAME_INTERVAL = new RWProp<>(
			607492223, Integer.class,
			0);
	/**
	 * Lists the writable properties, so code can walk all of them with isSupported, getDefault and
	 * set.
	 */
	List<RWProp<?>> RW_PROPS = Arrays.asList(QUALITY, DATARATE, KEYFRAME_INTERVAL);
	
	boolean hasPropsDlg(final Component parent);
	void showPropsDlg(final Component parent);
	boolean hasAboutDlg(final Component parent);
	void showAboutDlg(final Component parent);
	
	@SuppressWarnings("unchecked")
	<T> T get(RProp<T> prop);
	<T> void set(RWProp<T> prop, T value);
	<T> boolean isSupported(RWProp<T> prop);
	<T> T getDefault(RWProp<T> prop);
}
