package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

/** An immutable 3D point whose coordinates carry units. */
public class UnitPoint3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_x;
	private final UnitDouble d_y;
	private final UnitDouble d_z;

	/** @param coords x, y and z (further values are ignored) */
	public UnitPoint3D(UnitDouble[] coords)
	{
		d_x = coords[0];
		d_y = coords[1];
		d_z = coords[2];
	}

	/** The point p, whose coordinates are in unit. */
	public UnitPoint3D(Point3d p, Unit unit)
	{
		d_x = new UnitDouble(p.x, unit);
		d_y = new UnitDouble(p.y, unit);
		d_z = new UnitDouble(p.z, unit);
	}

	public UnitDouble xu() { return d_x; }

	public UnitDouble yu() { return d_y; }

	public UnitDouble zu() { return d_z; }

	/** @return the coordinates in unit */
	public Point3d getPoint3dValue(Unit unit) throws ConversionException
	{
		return new Point3d(d_x.getValue(unit), d_y.getValue(unit), d_z.getValue(unit));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof UnitPoint3D p && d_x.equals(p.d_x) && d_y.equals(p.d_y) && d_z.equals(p.d_z));
	}

	@Override
	public int hashCode()
	{
		return (d_x.hashCode() * 31 + d_y.hashCode()) * 31 + d_z.hashCode();
	}

	@Override
	public String toString()
	{
		return "(" + d_x + ", " + d_y + ", " + d_z + ")";
	}
}
