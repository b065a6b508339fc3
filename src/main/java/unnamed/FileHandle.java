/*
 * Extends StreamConnection with operations for reading, writing, sizing, listing and naming a
 * file; none of its methods declares IOException, so implementations cannot pass checked I/O
 * failures out through these calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileHandle extends StreamConnection {

    public abstract InputStream openInputStream();

    public abstract DataInputStream openDataInputStream();

    public abstract OutputStream openOutputStream();

    public abstract DataOutputStream openDataOutputStream();

    public abstract long fileSize();

    public abstract Enumeration list();

    public abstract boolean exists();

    public abstract String getName();

    public abstract void close();
}
