/*
 * Static helpers for file names and paths: extension splitting and replacement, canonical
 * comparison, relative path computation and picking a free name by appending a numeric suffix. An
 * instance also holds a registry of named file types, each pairing a file filter with a
 * most-recently-used list. load and store pass one Properties object to every registered list, so
 * a type must be added with addFileType before load or store will cover it.
 */
package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.filechooser.FileFilter;

/**
*  Filename helpers and per-type lists of most recently used files.
*/
public class FilenameManager {

    public FilenameManager() { this(null); }
    public FilenameManager(File defaultDir) {
        d_defaultFolder = defaultDir;
    }

    public static final int OPEN_FILE  = 0;
    public static final int SAVE_FILE  = 1;
    public static final int FORCE_PROMPT = 0;
    public static final int ALLOW_PROMPT = 1;
    public static final int NO_PROMPT    = 2;

    /**
     * Canonical forms resolve "." and ".." segments and links, so "a/../b" equals "b"; if
     * canonicalization throws, the comparison falls back to plain File equality.
     */
    public static boolean equal(File f1, File f2) {
        try {
            f1 = f1.getCanonicalFile();
            f2 = f2.getCanonicalFile();
            return f1.equals(f2);
        } catch (IOException e) {
            return f1.equals(f2);
        }
    }

    public static String changeExtension(String filename, String newExtension) {
        //TrimExtension
        int extension = filename.lastIndexOf('.');
        String newFilename = null;
        // The test is "> 0" rather than ">= 0", so a name that starts with its only dot, such as
        // ".cfg", gets the new extension appended instead of replaced: ".cfg.png".
        if(extension > 0) {
            // Example: "doc.pdf" with "png" becomes "doc.png".
            newFilename = filename.substring(0, extension) + '.' + newExtension;
        } else {
            newFilename = filename + '.' + newExtension;
        }
        return newFilename;
    }

    public static String[] splitFilename(String fn) {
        int extix = fn.lastIndexOf(".");
        // A trailing dot such as "name." counts as no extension and is returned whole with "" as
        // the extension.
        if(extix < 0 || extix >= fn.length()-1) {
            //no extension
            return new String[]{fn, ""};
        }
        // Only the last dot splits, so "a.tar.gz" becomes "a.tar" and "gz"; a leading dot gives ""
        // and the rest, so ".cfg" becomes "" and "cfg".
        String name = fn.substring(0, extix);
        String ext  = fn.substring(extix + 1);
        return new String[]{ name, ext };
    }

    public static String getExtension(String fn) {
        return splitFilename(fn)[1];
    }

    /**
     * Only the parents of f are tested, never f itself, so isAncestor(d, d) is false; each
     * comparison goes through equal and so tolerates non-canonical forms.
     */
    public static boolean isAncestor(File dir, File f) {
        File parent = f.getParentFile();
        while(parent != null) {
            if(equal(dir, parent)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    public static Path resolvePath(Path ref, Path relative, boolean refIsFile) {
        // For a file reference the relative path starts in its containing folder: "/p/a.txt" with
        // "img/b.png" gives "/p/img/b.png".
        if(refIsFile) {
            return ref.resolveSibling(relative);
        } else {
            return ref.resolve(relative);
        }
    }

    public static File resolveFile(File ref, String relative, boolean refIsFile) {
        return resolvePath(ref.toPath(), FileSystems.getDefault().getPath(relative), refIsFile).toFile();
    }

    public static File resolveFile(File ref, File relative, boolean refIsFile) {
        return resolvePath(ref.toPath(), relative.toPath(), refIsFile).toFile();
    }

    /** Fails if ref/target don't share a common root
     * refIsFile toggles between if ref is a directory (relative path start here)
     * or if it is a file in that directory (relative path start in the containing directory)
     */
    public static Path getRelativeFilename(Path refPath, Path targetPath, boolean refIsFile) {
        try {
            // relativize needs both paths to be absolute or both relative, and a file reference
            // needs a parent, so in either case both are made absolute first.
            if((refPath.isAbsolute() != targetPath.isAbsolute()) || ( refIsFile && refPath.getParent() == null) ) {
                refPath = refPath.toAbsolutePath();
                targetPath = targetPath.toAbsolutePath();
            }
            if(refIsFile) {
                //We want to find the relative filename of the \folder containing\ this file
                refPath = refPath.getParent();
                // A file reference with no parent, even after being made absolute, falls back to
                // the empty path.
                if(refPath == null) {
                    refPath = FileSystems.getDefault().getPath("");
                }
            }
            // Example: reference file "/p/doc.x" and target "/p/img/a.png" give "img/a.png".
            return refPath.relativize(targetPath);
        } catch (Throwable t) {
            // Any failure, for instance paths on different roots, returns the target unchanged
            // instead of throwing.
            return targetPath;
        }
    }

    public static String getRelativeFilename(File ref, File target, boolean refIsFile) {
        // A null on either side gives null instead of an exception.
        if(ref == null || target == null) {
            return null;
        }
        String result = getRelativeFilename(ref.toPath(), target.toPath(), refIsFile).toString();
        return result;
    }

    /** Fails if ref/target don't share a common root
     * refIsFile toggles between if ref is a directory (relative path start here)
     * or if it is a file in that directory (relative path start in the containing directory)
     */
    public static String getRelativeFilename(String refFilename, String targetFilename, boolean refIsFile) {
        if (refFilename != null && targetFilename != null) {
            return getRelativeFilename(new File(refFilename), new File(targetFilename), refIsFile);
        } else {
            return null;
        }
    }

    public static String getAvailableFilename(Path scanDir, String filename, String defaultBasename) {
        // Here a name is available when nothing with that name exists in scanDir.
        return getAvailableFilename(filename, name -> Files.notExists(scanDir.resolve(name)), defaultBasename);
    }

    public static String getAvailableFilename(String filename, Predicate<String> isValid, String defaultBasename) {
        try {
            // A name the platform cannot parse as a path is replaced by defaultBasename, keeping
            // the extension if one was found.
            Paths.get(filename);
        } catch (InvalidPathException e) {
            String ext = getExtension(filename);
            if(ext.isEmpty()) {
                filename = defaultBasename;
            } else {
                filename = defaultBasename + '.' + ext;
            }
        }
        if(isValid.test(filename)) {
            return filename;
        }
        String[] name = splitFilename(filename);
        // The "> 0" test means a name that starts with "_", such as "_5", is not treated as
        // carrying a counter.
        int lu = name[0].lastIndexOf('_');
        int id = 1;
        if(lu > 0) {
            String idStr = name[0].substring(lu+1);
            // A numeric suffix becomes the starting counter and is removed from the base: taken
            // "report_3.txt" retries "report_3.txt", then "report_4.txt". If the suffix is not a
            // number, as in "my_file.txt", the base is kept and counting starts at 1:
            // "my_file_1.txt".
            try {
                id = Integer.parseInt(idStr);
                name[0] = name[0].substring(0, lu);
            } catch (NumberFormatException e) {
                TeciLogging.logFlowControlException(e);
                //take no action - id already set to 1
            }
        }
        // The loop only ends when the predicate accepts a name, so a predicate that never accepts
        // keeps it running.
        while(!isValid.test(filename)) {
            if(name[1].isEmpty()) {
                filename = name[0] + '_' + Integer.toString(id++);
            } else {
                filename = name[0] + '_' + Integer.toString(id++) + '.' + name[1];
            }
        }
        return filename;
    }

    public static String formatFilename(String name) {
        // Each of \ / : * ? " < > | becomes "_", so "a/b:c" turns into "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Registry record for one file type: the filter used to locate files of that type and its
     * recently-used list.
     */
    private static class Entry {
    public FileFilter i_filter;
    public MRUFileList i_filelist;
        Entry(FileFilter filter, MRUFileList filelist) {
            i_filter = filter;
            i_filelist = filelist;
        }
    }

    /**
     * Registering the same type name again replaces the earlier entry.
     */
    public void addFileType(String typeName, FileFilter locateFilter, String defFilename) {
    MRUFileList list = new MRUFileList();
        // The type name is part of every entry key, which lets the lists of several types share
        // one Properties object.
        list.setEntryPrefix(typeName+" MRU Entry #");
        // The default file name is recorded as used before any saved state is loaded.
        list.usedFile(defFilename);
        d_fileTypes.put(typeName, new Entry(locateFilter,list));
    }

    public void load(Properties props) {
        // The values are copied to an array before the loop, and the raw Hashtable requires the
        // casts to Entry.
        Object[] entries = d_fileTypes.values().toArray();
        for(int i = 0; i < entries.length; ++i) {
            ((Entry)entries[i]).i_filelist.load(props);
        }
    }

    public void store(Properties props) {
        Object[] entries = d_fileTypes.values().toArray();
        for(int i = 0; i < entries.length; ++i) {
            ((Entry)entries[i]).i_filelist.store(props);
        }
    }

    /**
     * Keyed by type name with Entry values; it is filled only by addFileType.
     */
    private final Hashtable d_fileTypes = new Hashtable();
    private final File      d_defaultFolder;
}
