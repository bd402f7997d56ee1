/*
 * Byte-level I/O helpers built on java.io and java.nio. They cover native-order data streams,
 * copying ByteBuffers to and from streams, and loading a whole stream source into a buffer,
 * reusing local data when its kind allows. Other helpers locate a file by trying parts of a path
 * under a search folder, open UTF-8 writers, write length-prefixed strings and strip the Windows
 * long-path prefix. loadData relies on readByteBuffer, which in turn uses allocate and
 * CustomByteArrayOutputStream.
 */
package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import melvotra.Intl;
import melvotra.io.streamsrc.IFilterStreamSrc;
import melvotra.io.streamsrc.ILocalStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

public class IOUtil {
    /**
     * DataInputStream always reads big-endian, so on little-endian hosts the LE variant is used
     * and multi-byte values match native memory order; the output factory below does the same for
     * writing.
     */
    public static DataInput constructNativeDataInput(InputStream is) {
        return (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? new DataInputStream(is) : new LEDataInputStream(is));
    }

    public static DataOutput constructNativeDataOutput(OutputStream os) {
        return (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? new DataOutputStream(os) : new LEDataOutputStream(os));
    }

    public static void write(OutputStream out, ByteBuffer bbuffer) throws IOException {
        // The duplicate has its own position, so writing leaves the caller's position unchanged.
        bbuffer = bbuffer.duplicate();
        if(bbuffer.hasArray()) {
            byte[] buffer = bbuffer.array();
            // Writes straight from the backing array, starting at arrayOffset plus position and
            // covering the remaining bytes.
            out.write(buffer, bbuffer.arrayOffset() + bbuffer.position(), bbuffer.remaining());
        } else {
            // Direct buffers have no accessible array, so their bytes are copied out in chunks of
            // at most 8192 bytes.
            byte[] buffer = new byte[8192];
            while(bbuffer.hasRemaining()) {
                int toRead = Math.min(bbuffer.remaining(), buffer.length);
                bbuffer.get(buffer,0, toRead);
                out.write(buffer, 0, toRead);
            }
        }
    }

    public static ByteBuffer readByteBuffer(InputStream in, int size, boolean direct, ByteOrder bo) throws IOException {
        // A size of -1 means the length is unknown, so everything up to end of stream is read and
        // the buffer is sized to fit.
        if(size == -1) {
            CustomByteArrayOutputStream baos = new CustomByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count = 0;
            while ((count = in.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            // Reading count and buf directly avoids the extra copy that toByteArray would make.
            size = baos.getSize();
            ByteBuffer bbuffer = allocate(size, direct, bo);
            bbuffer.put(baos.getBuffer(), 0, size);
            bbuffer.position(0);
            return bbuffer;
        } else {
            ByteBuffer bbuffer = allocate(size, direct, bo);
            if(bbuffer.hasArray()) {
                int remaining = size;
                while(remaining > 0) {
                    // Reads go into the backing array at offset size - remaining, so the buffer's
                    // position stays 0 with no reset needed; allocate creates buffers whose array
                    // offset is 0.
                    int count = in.read(bbuffer.array(), size - remaining, remaining);
                    // A stream that ends before size bytes have arrived is reported as an
                    // IOException instead of returning a partly filled buffer.
                    if(count <= 0) {
                        throw new IOException(Intl.intl("Could not read ByteBuffer."));
                    }
                    remaining -= count;
                }
            } else {
                byte[] buffer = new byte[8192];
                int count = 0;
                while(bbuffer.hasRemaining()) {
                    count = in.read(buffer, 0, Math.min(buffer.length, bbuffer.remaining()));
                    if(count <= 0) {
                        throw new IOException(Intl.intl("Could not read ByteBuffer"));
                    }
                    bbuffer.put(buffer, 0, count);
                }
                // put moved the position to the end, so it is reset so callers read from the
                // start.
                bbuffer.position(0);
            }
            return bbuffer;
        }
    }

    private static ByteBuffer allocate(int size, boolean direct, ByteOrder bo) {
        ByteBuffer bbuffer = (direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size));
        bbuffer.order(bo);
        return bbuffer;
    }

    /**
     * Exposes the internal array and count of ByteArrayOutputStream, so the array may be longer
     * than getSize and only its first getSize bytes are data.
     */
    private static class CustomByteArrayOutputStream extends ByteArrayOutputStream  {
        public byte[] getBuffer() {
            return buf;
        }
        public int getSize() {
            return count;
        }
    }

    /**
     *
     * @return a Pair with the first element being the loaded data.  The second element is a boolean which is true
     *         if the data is shared with this library.  Thus, the data should be freed with care and logic should
     *         handle the cases where the data is shared from this library.
     */
    public static Pair<ByteBuffer, Boolean> loadData(IStreamSrc src, int streamOptions, boolean requireDirect, ByteOrder bo) throws IOException {
        // option bit 1: unwrap filter sources down to the base source
        if((streamOptions & 1) == 1) {
            // Bit 1 of streamOptions strips every filter layer, so the base source's data is used
            // as is.
            while(src instanceof IFilterStreamSrc) {
                src = ((IFilterStreamSrc)src).getBaseSource();
            }
        }
        if(src instanceof ILocalStreamSrc) {
            ByteBuffer buffer = ((ILocalStreamSrc)src).getLocalData();
            // Local data is returned shared, flagged true, unless a direct buffer is required and
            // the local one is not direct, which falls through to a full read into a new buffer.
            if(!requireDirect || buffer.isDirect()) {
                if(buffer.order() == bo) {
                    return new Pair<>(buffer, true);
                }
                // order(bo) changes the byte order of the shared buffer itself, so other holders
                // of that buffer see the new order too.
                return new Pair<>(buffer.order(bo), true);
            }
        }

        //We have to do a full read
        InputStream is = null;
        try {
            long size = src.getSize(streamOptions);
            // Buffers are indexed by int, so a size above Integer.MAX_VALUE cannot be held; a size
            // of -1 survives the cast and selects readByteBuffer's read-to-end branch.
            if(size > Integer.MAX_VALUE) {
                throw new OutOfMemoryError(Intl.intl("Data is too big to fit into memory."));
            }
            is = src.open(streamOptions);
            ByteBuffer buffer = readByteBuffer(is, (int) size, requireDirect, bo);
            return new Pair<>(buffer, false);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Any other throwable, including the OutOfMemoryError above, is wrapped so callers
            // only need to handle IOException.
            throw new IOException(t);
        } finally {
            // A failure while closing is logged rather than thrown, so it cannot replace the
            // result or the original exception.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    TeciLogging.logUnhandledException(e);
                }
            }
        }
    }

    public static File resolvePath(String path, File searchRoot, Boolean isFile) {
        File file = new File(path);
        // The path as given wins if it exists and matches the wanted kind; a null isFile accepts
        // files and folders alike.
        if(file.exists() && (isFile == null || isFile == file.isFile())) {
            return file;
        }
        // A file used as the search root stands for its containing folder.
        if(searchRoot.isFile()) {
            searchRoot = searchRoot.getParentFile();
        }
        String testPath = "";
        while(file != null) {
            // Suffixes grow from the end: for "a/b/c.txt" under root R, the tries are R/c.txt,
            // R/b/c.txt and R/a/b/c.txt.
            testPath = (testPath.isEmpty() ? file.getName() : file.getName() + File.separator + testPath);
            File testFile = new File(searchRoot, testPath);
            if(testFile.exists() && (isFile == null || isFile == testFile.isFile())) {
                return testFile;
            }
            file = file.getParentFile();
        }
        return null;
    }

    public static File resolvePath2(String path, File searchRoot, Predicate<File> filter) {
        // Unlike resolvePath, this version trims the path from the front and uses a predicate for
        // the kind test.
        if(searchRoot.isFile()) {
            searchRoot = searchRoot.getParentFile();
        }
        File file = new File(path);
        if(file.exists() && filter.test(file)) {
            return file;
        }

        while(file != null) {
            // For "nodir/blah/test.txt" under R, the tries are R/nodir/blah/test.txt,
            // R/blah/test.txt and R/test.txt; after that, removeRoot returns null and the loop
            // ends.
            File testFile = new File(searchRoot, file.getPath());
            if(testFile.exists() && filter.test(testFile)) {
                return testFile;
            }
            file = removeRoot(file);
        }
        return null;
    }

    /**
     * Drops the topmost element of the path, meaning the first name of a relative path or the root
     * of an absolute one: "a/b/c" becomes "b/c". A single-element path gives null.
     */
    private static File removeRoot(File file) {
        File parent;
        Deque<String> paths = new ArrayDeque<>();
        while(file != null) {
            parent = file.getParentFile();
            // The element whose parent is null is the topmost one, and it is the only element left
            // out.
            if(parent != null) {
                paths.addFirst(file.getName());
            }
            file = parent;
        }
        if(paths.isEmpty()) {
            return null;
        }
        file = new File(paths.removeFirst());
        while(!paths.isEmpty()) {
            file = new File(file, paths.removeFirst());
        }
        return file;
    }

    public static void closeSilently(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Close failures are printed and not rethrown, so callers can use this in cleanup
                // code.
                e.printStackTrace();
            }
        }
    }

    public static PrintWriter newPrintWriterUTF8(String filename) throws IOException {
        return newPrintWriter(filename, StandardCharsets.UTF_8);
    }

    public static PrintWriter newPrintWriterUTF8(File f) throws IOException {
        return newPrintWriter(f, StandardCharsets.UTF_8);
    }

    /**
     * Auto-flush is off, so output is only certain to reach the file once the writer is flushed or
     * closed.
     */
    public static PrintWriter newPrintWriter(String filename, Charset charset) throws IOException {
        return new PrintWriter(new FileOutputStream(filename), false, charset);
    }

    public static PrintWriter newPrintWriter(File file, Charset charset) throws IOException {
        return new PrintWriter(new FileOutputStream(file), false, charset);
    }

    public static void writeUTF8(DataOutput output, String string) throws IOException {
        write(output, string, StandardCharsets.UTF_8);
    }

    public static void write(DataOutput output, String string, Charset charset) throws IOException {
        byte[] bytes = string.getBytes(charset);
        // The prefix counts bytes, not characters: "é" in UTF-8 is written as length 2 followed by
        // 2 bytes; the byte order of the int depends on the DataOutput given.
        output.writeInt(bytes.length);
        output.write(bytes, 0, bytes.length);
    }

    /**
     * @return true if folder contains all elements of paths (case-insentive platform-independant)
     */
    public static boolean testFolderContainsAll(File folder, String... paths) {
        // Names are compared in lower case; duplicates in paths collapse in the set but still
        // count toward paths.length, so {"a", "A"} gives false.
        Set<String> pathsSet = new HashSet<>();
        for (String path : paths) {
            pathsSet.add(path.toLowerCase());
        }
        File[] foundFiles = folder.listFiles((File f) -> pathsSet.contains(f.getName().toLowerCase()));

        // listFiles returns null when folder is not a readable directory, which gives false.
        return foundFiles != null && foundFiles.length == paths.length;
    }

    public static File scrubWin32LongPathPrefix(File f) {
        if(f == null) {
            return null;
        }
        String noPrefixStr = scrubWin32LongPathPrefix(f.getPath());
        // The same File instance is returned when there is no prefix to remove.
        if(Objects.equals(f.getPath(), noPrefixStr)) {
            return f;
        }
        return new File(noPrefixStr);
    }
    public static String scrubWin32LongPathPrefix(String path) {
        if(path == null) {
            return null;
        }
        // In Java source this literal is the four characters \\?\ that begin Windows
        // extended-length paths.
        String win32LongPathPrefix = "\\\\?\\";
        if(path.startsWith(win32LongPathPrefix)) {
            return path.substring(win32LongPathPrefix.length());
        }
        return path;
    }

    /**
     * Runs resolvePath2 on three Windows-style paths with a files-only filter and prints each
     * result.
     */
    static public void main(String[] args) {
        Predicate<File> filter = (File f) -> f.isFile();
        String path = "C:\\.\\Temp\\MultiFloorStairwell.txt";
        File f = resolvePath2(path, new File("C:\\Users\\sampleuser\\Documents"), filter);
        System.out.println(f.getAbsolutePath());

        path = "test.txt";
        f = resolvePath2(path, new File("D:\\sampleuser\\Documents\\temp"), filter);
        System.out.println(f.getAbsolutePath());

        path = "nodir\\blah\\test.txt";
        f = resolvePath2(path, new File("D:\\sampleuser\\Documents\\temp"), filter);
        System.out.println(f.getAbsolutePath());

    }
}
