package melvotra.geometry.search;

/**
 * A search region: tells how a volume lies relative to it.
 */
@FunctionalInterface
public interface ITest<V>
{
	Containment test(V vol);
}
