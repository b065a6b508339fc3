/*
 * Builds a jar on its own thread from the FW.class that was selected when the task was created. It
 * writes a manifest, M.class copied from a resource, that FW.class and Main's extra resources into
 * a zip at the gauge's compression level. With packaging option 1 the whole archive is buffered in
 * memory and written to the file only after the zip is closed. Otherwise it streams straight to
 * the file. Option 0 also writes a descriptor. The outcome, success or any throwable, is shown as
 * a warning.
 */
package org.raltenex.pascal;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;

import unnamed.FileNode;
import unnamed.KeyCodes;
import unnamed.MethodInfo;
import unnamed.ZipEntryRecord;
import unnamed.ZipWriter;

final class JarTask extends Thread {
    private final Main midlet;
    // Taken when the build starts, before Main refreshes the browser and its selection.
    private final String classPath;

    JarTask(Main midlet) {
        this.midlet = midlet;
        this.classPath = Main.getFileBrowser(midlet).getSelectedPath();
    }

    public final void run() {
        try {
            final String extension;
            // Platform 1 gets "_jar" instead of ".jar". That choice also fixes the descriptor's
            // extension below.
            if (KeyCodes.getPlatform() == 1) {
                extension = "_jar";
            } else {
                extension = ".jar";
            }
            FileNode fileJar
                    = FileNode.open(Main.getFileBrowser(midlet).getCurrentDirectory()
                                   + Main.getProgramNameField(midlet).getString() + extension);

            ByteArrayOutputStream buffer = null;

            ZipWriter out;
            // Option 1 sends the zip to a memory buffer, so the file is opened only once the
            // archive is complete.
            if (Main.getPackagingOptions(midlet).isSelected(1)) {
                buffer = new ByteArrayOutputStream();
                out = new ZipWriter(buffer);
            } else
                out = new ZipWriter(fileJar.openOutputStream());
            out.setLevel(Main.getCompressionGauge(midlet).getValue());

            // Entries go in a fixed order: manifest, M.class, FW.class, then the resources Main
            // adds.
            out.putNextEntry(new ZipEntryRecord("META-INF/MANIFEST.MF"));
            out.write(Main.getManifest(midlet).getBytes());
            out.closeEntry();

            out.putNextEntry(new ZipEntryRecord("M.class"));
            Main.copyResourceTo(midlet, out);
            out.closeEntry();

            FileNode classFileNode = FileNode.open(classPath);

            out.putNextEntry(new ZipEntryRecord("FW.class"));
            MethodInfo.copyStream(classFileNode.openInputStream(), out);
            out.closeEntry();

            Main.writeResources(midlet, out);

            out.close();
            classFileNode.close();
            // The buffer holds a finished archive only after out.close() above, so it is written
            // out here and not earlier.
            if (Main.getPackagingOptions(midlet).isSelected(1) && buffer != null) {
                final OutputStream os = fileJar.openOutputStream();
                final byte[] data = buffer.toByteArray();
                buffer.close();
                os.write(data);
                os.close();
            }
            if (Main.getPackagingOptions(midlet).isSelected(0)) {
                FileNode fileJad
                        = FileNode.open(Main.getFileBrowser(midlet).getCurrentDirectory()
                                       + Main.getProgramNameField(midlet).getString() + extension.replace('r', 'd'));
                Writer jadWriter = fileJad.openWriter();
                // The descriptor always names the jar with ".jar", even on platform 1. The size is
                // read from fileJar after its content has been written.
                jadWriter.write(Main.buildJad(midlet, Main.getProgramNameField(midlet).getString() + ".jar", fileJar.fileSize()));
                jadWriter.close();
                fileJad.close();
            }
            // The jar node is closed last because the descriptor step still reads its size.
            fileJar.close();
            Main.showWarningOn(midlet, "Сборка прошла успешно");
        } catch (Throwable ex) {
            Main.showWarningOn(midlet, ex.toString());
        }
    }

}
