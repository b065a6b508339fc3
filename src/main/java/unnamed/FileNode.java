package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A file or directory by path. open gives a FileEntry where the JSR-75 FileConnection API exists,
 * otherwise a FileLocation. A directory path ends with "/", and "/" itself is the list of roots.
 */
public abstract class FileNode {
    /**
     * Checked once, when the class loads, so every node in a run uses the same implementation.
     */
    private static final boolean FILE_API = KeyCodes.classExists("javax.microedition.io.file.FileConnection");

    public static FileNode open(String path) throws IOException {
        if(FILE_API)
            return new FileEntry(path);
        return new FileLocation(path);
    }

    /**
     * The same as open.
     */
    public static FileNode forPath(String path) throws IOException {
        return open(path);
    }

    // The name is appended to the parent's path as it is.
    public static FileNode openChild(FileNode parent, String name) throws IOException {
        // The child gets the implementation of its parent.
        if(parent instanceof FileEntry)
            return new FileEntry((FileEntry) parent, name);
        return new FileLocation((FileLocation) parent, name);
    }

    // The entry names of a directory; subdirectories end with "/".
    public static String[] list(String dir) throws IOException {
        FileNode node = open(dir);
        String names[] = node.list();
        // The node is closed before the names are returned, so callers get only the names.
        node.close();
        return names;
    }

    // Text in the platform default encoding, the one LoadTask reads with.
    public Writer openWriter() throws IOException {
        return new OutputStreamWriter(openOutputStream());
    }

    public abstract boolean exists();

    public abstract void create() throws IOException;

    public abstract void mkdir() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void close() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract DataInputStream openDataInputStream() throws IOException;

    public abstract DataOutputStream openDataOutputStream() throws IOException;

    public abstract String getName();

    public abstract long fileSize() throws IOException;

    public abstract String[] listRoots();

    public abstract String[] list() throws IOException;
}
