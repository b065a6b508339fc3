package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileEntry extends FileNode {

    public FileEntry(String p) throws IOException {
        connection = null;
        p = p.trim();
        if(p.startsWith("file:///"))
            p = p.substring(8);
        if(p.startsWith("file://"))
            p = p.substring(7);
        if(p.length() == 0)
            p = "/";
        path = p.trim();
        System.out.println((new StringBuffer()).append("Path: file://").append(p).toString());
        if(!"/".equals(p))
            connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(p).toString());
    }

    public FileEntry(FileEntry e, String p) throws IOException {
        connection = null;
        // The child path is the parent path joined to p with no separator added, so "E:/" plus
        // "pics/" gives "E:/pics/"; a connection is skipped only when p itself is "/".
        path = e.path.trim() + p.trim();
        if(!"/".equals(p))
            connection = (FileConnection) Connector.open((new StringBuffer()).append("file:///").append(path).toString());
    }

    public final String toString() {
        return path;
    }

    public final void close() throws IOException {
        if(connection != null)
            connection.close();
    }

    public final String[] list() throws IOException {
        Enumeration enumeration;
        // The root entry has no connection and lists the file-system roots instead.
        if("/".equals(path))
            enumeration = FileSystemRegistry.listRoots();
        else
            enumeration = connection.list();
        Vector vector = new Vector();
        do {
            if(!enumeration.hasMoreElements())
                break;
            vector.addElement(enumeration.nextElement());
        } while(true);
        String names[] = new String[vector.size()];
        vector.copyInto(names);
        return names;
    }

    public final String[] listRoots() {
        Enumeration enumeration = FileSystemRegistry.listRoots();
        Vector vector = new Vector();
        do {
            if(!enumeration.hasMoreElements())
                break;
            String s = (String) enumeration.nextElement();
            vector.addElement(s);
        } while(true);
        String names[] = new String[vector.size()];
        vector.copyInto(names);
        return names;
    }

    public final OutputStream openOutputStream() throws IOException {
        // Creates the file when missing and truncates it to zero length, so the stream overwrites
        // rather than appends.
        if(!connection.exists())
            connection.create();
        connection.truncate(0L);
        return connection.openOutputStream();
    }

    public final InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        if(!connection.exists())
            connection.create();
        connection.truncate(0L);
        return connection.openDataOutputStream();
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return connection.openDataInputStream();
    }

    public final String getName() {
        return connection.getName();
    }

    public final long fileSize() throws IOException {
        return connection.fileSize();
    }

    public final boolean exists() {
        // The root entry reports false because it has no connection.
        if(connection == null)
            return false;
        else
            return connection.exists();
    }

    public final void delete() throws IOException {
        connection.delete();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final void mkdir() throws IOException {
        connection.mkdir();
    }

    private FileConnection connection;
    private String path;
}
