package melvotra.units;

import org.jscience.physics.units.Unit;

/** Supplies the unit in which a kind of value is shown (it may follow the user's preferences). */
public interface IUnitSrc
{
	public Unit getUnit();
}
