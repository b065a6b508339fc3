package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * File node reached through a FileHandle connection. The path "/" stands for the list of roots and
 * has no connection, so calls other than list, listRoots and close need a non-root path.
 */
final class FileLocation extends FileNode {
   private FileHandle connection = null;
   private String path;

   public FileLocation(String path) throws IOException {
      if (path.startsWith("file:///")) {
         path = path.substring(8);
      }

      if (path.startsWith("file://")) {
         path = path.substring(7);
      }

      this.path = path.trim();
      // An empty path means the root "/".
      if (path.length() == 0) {
         path = this.path = "/";
      }

      // Logs the resolved path to standard output.
      System.out.println(new StringBuffer("Path: " + "file://" + path).toString());

      // The root has no connection; its entries are the file system roots
      if (!"/".equals(path)) {
         this.connection = (FileHandle)Connector.open(new StringBuffer("file:///" + path).toString());
      }
   }

   public FileLocation(FileLocation parent, String path) throws IOException {
      // No separator is inserted, so the parent path needs a trailing "/" for nesting; e.g.
      // "root1/" and "notes.txt" give "root1/notes.txt".
      this.path = new StringBuffer().append(parent.path.trim()).append(path.trim()).toString();

      if (!"/".equals(path)) {
         this.connection = (FileHandle)Connector.open(new StringBuffer("file:///" + this.path).toString());
      }
   }

   @Override
   public final String toString() {
      return this.path;
   }

   @Override
   public final void close() {
      if (this.connection != null)
         this.connection.close();
   }

   @Override
   public final String[] list() {
      // The root has no connection, so its listing comes from FieldInfo.emptyEnumeration()
      // instead.
      Enumeration enumer = "/".equals(this.path) ? FieldInfo.emptyEnumeration() : this.connection.list();
      Vector result = new Vector();

      for (; enumer.hasMoreElements(); result.addElement(enumer.nextElement())) {
      }

      // The Vector collects entries of unknown count before the fixed-size array is made.
      String[] resultArray = new String[result.size()];
      result.copyInto(resultArray);
      return resultArray;
   }

   @Override
   public final String[] listRoots() {
      // Uses the same FieldInfo enumeration whatever this node's path.
      Enumeration enumer = FieldInfo.emptyEnumeration();

      Vector result;
      for (result = new Vector(); enumer.hasMoreElements(); result.addElement((String)enumer.nextElement())) {
      }

      String[] resultArray = new String[result.size()];
      result.copyInto(resultArray);
      return resultArray;
   }

   @Override
   public final OutputStream openOutputStream() {
      return this.connection.openOutputStream();
   }

   @Override
   public final InputStream openInputStream() {
      return this.connection.openInputStream();
   }

   @Override
   public final DataOutputStream openDataOutputStream() {
      return this.connection.openDataOutputStream();
   }

   @Override
   public final DataInputStream openDataInputStream() {
      return this.connection.openDataInputStream();
   }

   @Override
   public final void create() {
   }

   @Override
   public final void delete() {
   }

   @Override
   public final String getName() {
      return this.connection.getName();
   }

   @Override
   public final long fileSize() {
      return this.connection.fileSize();
   }

   @Override
   public final boolean exists() {
      return this.connection.exists();
   }

   @Override
   public final void mkdir() {
   }
}
