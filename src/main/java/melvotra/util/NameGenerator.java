package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Handles generation of unique, sequential names and tracking.
 */
public class NameGenerator implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	
	private final String d_originalBaseName;
	private final boolean d_allowDuplicates;
	private String d_baseName;
	private final int d_minNumWidth;
	//cache, derived from minNumWidth
	private transient NumberFormat d_numFormat;
	//current index in the sequence
	private int d_index;
	//name about to be used in sequence
	private String d_currName;
	//used names and their count
	//counted since the same name may be registered several times at once
	private transient Map<String, Integer> d_usedNames;
	
	/** Create a name generator with a base name and 2-digit sequential indicies */
	public NameGenerator(String baseName) { this(baseName, 2, false); }
	/**
	 * Create a name generator with a base name and many-digit sequential indicies <br>
	 * allowDuplicates disables tracking and checking for duplicate names
	 */
	public NameGenerator(String baseName, int minNumWidth, boolean allowDuplicates) {
		this(baseName, baseName, null, minNumWidth, 1, allowDuplicates);
	}
	/**
	 * Create a name generator with a base name and many-digit sequential indicies <br>
	 * allowDuplicates disables tracking and checking for duplicate names
	 */
	public NameGenerator(String originalBaseName, String baseName, String currName,
			int minNumWidth, int currIndex, boolean allowDuplicates) 
	{
		d_allowDuplicates = allowDuplicates;
		d_originalBaseName = originalBaseName;
		d_minNumWidth = minNumWidth;
		d_usedNames = new HashMap<>();
		d_baseName = baseName;
		d_index = currIndex;
		d_currName = currName;
		initNumberFormat();
	}
	
	/**
	 * The used-name map and the format are transient, so they are rebuilt here. Registered names
	 * do not survive serialization and must be registered again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_usedNames = new HashMap<>();
		initNumberFormat();
	}
	
	/**
	 * Builds a DecimalFormat pattern of three '#' then minNumWidth '0', so width 2 gives "###00":
	 * 1 formats as "01" and 123 as "123". The pattern has no grouping separator.
	 */
	private void initNumberFormat() {
		StringBuilder format = new StringBuilder(3 + d_minNumWidth);
		for (int i = 0; i < 3; i++) format.append('#');
		for (int i = 0; i < d_minNumWidth; i++) format.append('0');
		d_numFormat = new DecimalFormat(format.toString());
	}
	
	@Override
	public NameGenerator clone() {
		try {
			NameGenerator clone = (NameGenerator)super.clone();
			// Copies the counts so registering on the clone leaves the original untouched. The
			// number format instance is shared.
			clone.d_usedNames = new HashMap<>(d_usedNames);
			
			return clone;
		} catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}
	
	/** Reset the state of the generator (basename goes back to its original value, clears all used names) */
	public void reset() {
		d_usedNames.clear();
		d_baseName = d_originalBaseName;
		d_index = 1;
		d_currName = null;
	}
	
	/** The base of all names, concatenated with a numeric sequence */
	public void setBaseName(String name) {
		if (name.equals(d_baseName)) return;
		this.d_baseName = name;
		this.d_index = 1; //start sequence over from 1
		this.d_currName = null;
	}
	
	/** The base of all names, concatenated with a numeric sequence */
	public String getBaseName() { return d_baseName; }
	
	/** Names this generator is tracking duplicates for */
	public Collection<String> getRegisteredNames() {
		return d_usedNames.keySet();
	}
	
	/** Whether names can be duplicated, or if duplicates will be checked for */
	public boolean getAllowsDuplicates() { return d_allowDuplicates; }
	
	/** 
	 * Register a name <br>
	 * Useful when a name comes from an external source, such as a file
	 */
	public void registerName(String name) {
		// With duplicates allowed nothing is tracked at all. A null name is ignored.
		if (d_allowDuplicates || name == null) return;
		// Reads the pending name before this registration changes the counts.
		String currName = generateName();
		Integer oldCount = d_usedNames.get(name);
		if (oldCount == null) oldCount = 0;
		d_usedNames.put(name, oldCount + 1);
		//if the name is the one that was about to be used, advance the sequence
		if (name.equals(currName)) { d_currName = null; d_index++; }
	}
	
	/** Register names from a collection of existing names */
	public void registerNames(Collection<String> names) {
		for (String name : names) registerName(name);
	}
	
	/** Unregister a previously registered name */
	public void unregisterName(String name) {
		if (d_allowDuplicates || name == null) return;
		Integer oldCount = d_usedNames.get(name);
		if (oldCount == null) return;
		// Dropping the key at count zero makes isRegistered false again.
		if (oldCount <= 1) d_usedNames.remove(name);
		else d_usedNames.put(name, oldCount - 1);
	}
	
	/** Unregister the old name and replace as a single operation to update the registered name */
	public void updateRegisteredName(String oldName, String newName) {
		if (d_allowDuplicates) return;
		unregisterName(oldName);
		registerName(newName);
	}
	
	/** Check if a name is registered (being used somewhere exterior to the generator) */
	public boolean isRegistered(String name) {
		return !d_allowDuplicates && d_usedNames.containsKey(name);
	}
	
	private Predicate<String> getFilter() {
		// A name passes if it is unregistered and passes rejectNames, or if it passes acceptNames.
		// Here the arguments are rejectAll and acceptAll.
		return getFilter(Filters.rejectAll(String.class), Filters.acceptAll(String.class));
	}
	
	private Predicate<String> getFilter(Predicate<String> acceptNames, Predicate<String> rejectNames) {
		if (d_allowDuplicates) return Filters.acceptAll();
		return Filters.or(Filters.and(Filters.reject(d_usedNames.keySet()), rejectNames), acceptNames);
	}
	
	/** Generate a unique name (will generate the same name until it is registered using another method) */
	public String generateName() {
		if (d_currName == null) {
			// d_index is not advanced, so the same name comes back until it is registered.
			var result = getNextName(d_baseName, d_numFormat, d_index, getFilter());
			d_currName = result.v1;
		}
		return d_currName;
	}
	
	/**
	 * Register the current pending name (being returned by {@link #generateName()}) <br>
	 * If none is pending, generate one and register it
	 */
	public String generateAndRegisterName() {
		String newName = d_currName;
		if (d_currName == null) {
			var result = getNextName(d_baseName, d_numFormat, d_index, getFilter());
			d_currName = result.v1;
			newName = result.v1;
		}
		// Without duplicates, registerName sees the pending name and advances the sequence itself.
		// With duplicates it returns early, so the index is advanced here instead.
		registerName(d_currName);
		if (d_allowDuplicates) { d_currName = null; d_index++; }
		return newName;
	}
	
	/** Generate multiple names at once */
	public List<String> generateNames(int count) {
		return generateNames(count, Filters.rejectAll(String.class));
	}
	
	/** Generate multiple names at once while accepting already generated names */
	public List<String> generateNames(int count, Predicate<String> allowNameFilter) {
		return generateNames(count, allowNameFilter, Filters.acceptAll(String.class));
	}
	
	/**
	 * Generate multiple names at once <br>
	 * allowNameFilter can allow names that have already been generated <br>
	 * disallowNameFilter can disallow names that haven't been generated
	 */
	public List<String> generateNames(int count, Predicate<String> allowNameFilter, Predicate<String> disallowNameFilter) {
		var names = new ArrayList<String>(count);
		var filter = getFilter(allowNameFilter, disallowNameFilter);
		// Works on a local copy: generator state is unchanged and the names are not registered, so
		// repeated calls can return the same list.
		int index = d_index;
		for (int i = 0; i < count; i++) {
			var result = getNextName(d_baseName, d_numFormat, index, filter);
			names.add(result.v1);
			// Continuing from the returned index keeps names within one batch distinct.
			index = result.v2;
		}
		return names;
	}
	
	/**
	 * Returns the first accepted name and the index after it. For example, base "Node" at index 1
	 * with "Node01" registered yields ("Node02", 3). It loops forever if the filter accepts
	 * nothing.
	 */
	private static Pair<String, Integer> getNextName(final String baseName,
			NumberFormat numFormat, int index, Predicate<String> nameFilter)
	{
		String currName;
		do {
			currName = baseName + numFormat.format(index++);
		} while (!nameFilter.test(currName));
		return new Pair<>(currName, index);
	}
	
	/**
	 * Generate a valid name based on the input (if desiredName is already registered, <br>
	 * its name will be modified with a numeric sequence)
	 */
	public String generateValidName(String desiredName) {
		return generateValidNames(1, desiredName, Filters.rejectAll(String.class)).get(0);
	}
	
	/**
	 * Generate valid names based on the input <br>
	 * if desiredName and the base name of the generator are the same, they will be named with the same collision rules <br>
	 * else, desiredName will have a numeric sequence appended.
	 */
	public List<String> generateValidNames(int count, String desiredName, Predicate<String> allowNameFilter) {
		return generateValidNames(count, desiredName, allowNameFilter, Filters.acceptAll(String.class));
	}
	
	/**
	 * Generate valid names based on the input <br>
	 * if desiredName and the base name of the generator are the same, they will be named with the same collision rules <br>
	 * else, desiredName will have a numeric sequence appended.
	 */
	public List<String> generateValidNames(int count, String desiredName,
			Predicate<String> allowNameFilter, Predicate<String> disallowNameFilter)
	{
		// An empty desired name falls back to the generator's own sequence.
		if (desiredName.isEmpty()) return generateNames(count, allowNameFilter, disallowNameFilter);
		if (d_allowDuplicates) {
			var names = new ArrayList<String>(count);
			for (int i = 0; i < count; i++) names.add(desiredName);
			return names;
		}
		String baseName = desiredName;
		var filter = getFilter(allowNameFilter, disallowNameFilter);
		// A single free name is used as-is; with count > 1 every name gets a number.
		if (count == 1 && filter.test(baseName)) return Arrays.asList(baseName);
		//remove trailing digits, if any
		for (int i = baseName.length() - 1; i >= 0; i--) {
			if (!Character.isDigit(baseName.charAt(i))) {
				baseName = baseName.substring(0, i + 1);
				break;
			}
		}
		
		// A stripped base equal to the generator's base continues the generator's sequence from
		// d_index.
		if (baseName.equals(d_baseName)) return generateNames(count, allowNameFilter, disallowNameFilter);
		
		// Any other base restarts at 1 on every call.
		int index = 1;
		var result = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			var nextValidName = getNextName(baseName, d_numFormat, index, filter);
			index = nextValidName.v2;
			result.add(nextValidName.v1);
		}
		return result;
	}
}
