/*
 * Runs one compile on its own thread. It saves the editor text first, then makes a directory named
 * after the current file and compiles the editor text into class bytes, which it writes there as
 * FW.class. The compiler is stored on Main with the midlet as its observer before compile() runs,
 * and its exports become Main's pending files afterwards. Any throwable stops the run and its
 * message is shown.
 */
package org.raltenex.pascal;

import java.io.OutputStream;

import unnamed.FileNode;

final class CompileTask extends Thread {
    private final Main midlet;

    CompileTask(Main midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            // The source is saved before compiling; a named file on this thread, so the save's
            // alert comes before the compile's and does not cover it.
            if (Main.getCurrentFilePathOf(midlet) != null)
                new SaveTask(midlet).run();
            else
                Main.saveFromThread(midlet);
            String path;
            // The directory is the current one plus the file path up to its first dot, so
            // "prog.mpas" gives "<dir>prog/".
            FileNode file = FileNode.open(Main.getFileBrowser(midlet).getCurrentDirectory() + (path = Main.getCurrentFilePathOf(midlet)).substring(0, path.indexOf('.')) + "/");
            if (!file.exists())
                file.mkdir();
            Main.setCompiler(midlet, new PascalCompiler(Main.getEditor(midlet).getText(), Main.getFileBrowser(midlet).getCurrentDirectory(), file));
            Main.getCompiler(midlet).addObserver(midlet);
            byte[] classData = Main.getCompiler(midlet).compile();
            // Exports are read only after compile() has returned.
            Main.setPendingFiles(midlet, Main.getCompiler(midlet).getExports());
            FileNode classFile = FileNode.openChild(file, "FW.class");
            OutputStream out = classFile.openOutputStream();
            out.write(classData);
            out.close();
            classFile.close();
            file.close();
            // Only a successful run returns to the editor screen, because a failure jumps straight
            // to the catch.
            Main.setCurrentScreen(midlet, Main.getEditor(midlet));
            Main.showWarningOn(midlet, "Компиляция прошла успешно");
        } catch (Throwable e) {
            Main.showWarningOn(midlet, e.getMessage());
        }
        // This sits outside the try, so the title is reset after success and after failure alike.
        Main.getEditor(midlet).setTitle("Mob PASCAL v" + midlet.getAppProperty("MIDlet-Version"));
    }

}
