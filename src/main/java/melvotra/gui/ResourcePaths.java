/*
 * Resolves resource files against an ordered list of directories, with an install directory as the
 * base for relative entries and as a fallback. The install directory is read from its supplier on
 * each lookup, so a later change is picked up. get tries each directory in list order and returns
 * the first existing file. If none exists, it returns the file under the install directory, or
 * else the first directory's path even though nothing is there. find collects matches from every
 * directory and lists the install directory only when none matched. addDir skips duplicates; the
 * constructors add every entry given.
 */
package melvotra.gui;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * This class helps manage the path of resource directories
 */
public class ResourcePaths {
    
    /**
     * Called on each get, find and getAbsoluteDirs rather than cached, so the base tracks the
     * application.
     */
    private final Supplier<Path> d_installDir;
    /**
     * The list of resource directory paths. They may be relative or absolute. They are searched in order for a resource file.
     */
    private final List<Path> d_resourceDirs = new ArrayList<>();
    
    public ResourcePaths(Application app, String... dirs) {
        this(() -> Path.of(app.getInstallDir()), Stream.of(dirs).map(dir -> Path.of(dir)));
    }

    public ResourcePaths(Path installDir, Path... dirs) {
        this(() -> installDir, Stream.of(dirs));
    }
    
    public ResourcePaths(Supplier<Path> installDir, Stream<Path> dirs) {
        d_installDir = installDir;
        dirs.forEach(d_resourceDirs::add);
    }
    
    public String get(String relativeFile) {
        return get(Path.of(relativeFile)).toString();
    }
    
    /**
     * With no resource directories the result is always the install-dir path, whether or not it
     * exists.
     */
    public Path get(Path relativeFile) {
        final var installDir = d_installDir.get();
        final var root = installDir.resolve(relativeFile).toAbsolutePath();
        if (d_resourceDirs.isEmpty())
            return root;
        
        // A relative entry is resolved against the install directory; an absolute entry, or an
        // absolute relativeFile, is returned unchanged.
        final var getDirPath = (Function<Path, Path>)resourceDir -> {
            final var resolved = resourceDir.resolve(relativeFile);
            if (resolved.isAbsolute())
                return resolved;
            return installDir.resolve(resolved).toAbsolutePath();
        };
        for (final var dir: d_resourceDirs) {
            var f = getDirPath.apply(dir);
            if (Files.exists(f))
                return f;
        }
        if (Files.exists(root))
            return root;
        // For example, with dirs [res, extra], the file icons/a.png and nothing on disk, the
        // result is installDir/res/icons/a.png.
        return getDirPath.apply(d_resourceDirs.get(0));
    }
    
    public void find(FilenameFilter filter, Consumer<File> result) {
        final var idir = d_installDir.get();
        // Held in a one-element array so the lambda below can set it.
        boolean[] found = {false};
        for (final var dir: d_resourceDirs) {
            final var rdir = dir.isAbsolute() ? dir : idir.resolve(dir);
            // listFiles returns null for a missing or non-directory path, which is treated as no
            // files.
            Stream.of(Objects.requireNonNullElse(rdir.toFile().listFiles(filter), new File[0])).forEach((f) -> {
                result.accept(f);
                found[0] = true;
            });
        }
        if (!found[0]) {
            Stream.of(Objects.requireNonNullElse(idir.toFile().listFiles(filter), new File[0])).forEach(result);
        }
    }
    
    public void addDir(String dir) {
        addDir(Path.of(dir));
    }
    
    public void addDir(Path dir) {
        // Duplicates are judged by Path.equals, so "res" and "./res" are both kept.
        if (!d_resourceDirs.contains(dir))
            d_resourceDirs.add(dir);
    }
    
    public void addDirs(String...dirs) {
        addDirs(Stream.of(dirs).map(Path::of));
    }
    
    public void addDirs(Stream<Path> dirs) {
        dirs.forEach(this::addDir);
    }
    
    public void removeDir(String dir) {
        removeDir(Path.of(dir));
    }
    
    public void removeDir(Path dir) {
        d_resourceDirs.remove(dir);
    }
    
    public Stream<Path> getAbsoluteDirs() {
        final var installDir = d_installDir.get();
        return d_resourceDirs.stream().map(dir -> dir.isAbsolute() ? dir : installDir.resolve(dir).toAbsolutePath());
    }
}
