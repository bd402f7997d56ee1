/*
 * Maps class names found in files written by older versions onto current classes. Renames are
 * registered per file version with addLegClass. resolveClass applies the maps of every version
 * above the one given to the constructor, in ascending order, so each rename feeds the next. Array
 * class names are taken apart and rebuilt around the renamed element class.
 */
package melvotra.io;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Simple class to allow names in an old file format to map to another class
 *  This can solve changes in the core object model cleanly without arduous, error prone hacks everywhere
 *  All the values are File Version numbers in integer form
 */
public class LegacyDictionary {
    /**
     * Only maps registered for versions strictly greater than currVersion are consulted.
     */
    public LegacyDictionary(int currVersion) {
        d_version = currVersion;
    }

    /**
     * A version can hold many names; registering the same legName again at the same version
     * replaces the earlier class.
     */
    public void addLegClass(int version, String legName, Class newClass) {
        Map<String, Class> versionMap = d_classLookup.get(version);
        if(versionMap == null) {
            versionMap = new HashMap<>();
            d_classLookup.put(version, versionMap);
        }
        versionMap.put(legName, newClass);
    }

    public Class resolveClass(String className) {
        // The exclusive tailMap of a TreeMap gives versions above d_version in ascending order; if
        // there are none, resolution gives null right away.
        Collection<Map<String, Class>> lookups = d_classLookup.tailMap(d_version,false).values();
        if(lookups.isEmpty())
            return null;

        //extract array level
        int arrayDepth = 0;
        while(className.startsWith("[")) {
            ++arrayDepth;
            className = className.substring(1);
        }
        // Example: "[[Lold.Foo;" leaves depth 2 and element name "old.Foo"; a primitive array such
        // as "[I" keeps the name "I".
        if(arrayDepth > 0 && className.startsWith("L") && className.endsWith(s_arrayEnd)) {
            className = className.substring(1, className.length() - s_arrayEnd.length());
        }


        Class clazzFound = null;
        // Each match replaces className, so later versions look up the new name: if version 5 maps
        // A to B and version 7 maps B to C, "A" resolves to C.
        for(Map<String, Class> lookup : lookups) {
            Class clazz = lookup.get(className);
            if(clazz != null) {
                className = clazz.getName();
                clazzFound = clazz;
            }
        }

        // A name that no consulted version maps gives null, even if it names an existing class.
        if(clazzFound == null) {
            return null;
        }

        if(arrayDepth > 0) {
            // The capacity is only a sizing hint for the builder.
            StringBuffer newName = new StringBuffer(className.length() + arrayDepth*(s_arrayBegin.length() + s_arrayEnd.length()));
            for(int m = 0; m < arrayDepth; ++m) {
                newName.append('[');
            }
            // Rebuilds the descriptor: depth 2 and "new.Foo" give "[[Lnew.Foo;", which
            // Class.forName resolves to the array class; if it cannot be loaded, the result is
            // null.
            newName.append('L').append(className).append(s_arrayEnd);

            try {
                clazzFound = Class.forName(newName.toString());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return clazzFound;
    }

    private static final String s_arrayBegin = "[L";
    private static final String s_arrayEnd = ";";
    private final int d_version;
    private final NavigableMap<Integer, Map<String, Class>> d_classLookup = new TreeMap<>();
}
