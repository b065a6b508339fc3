/*
 * Writes the editor text to a file in the current directory, named from the file-name box, then
 * records that name as the current path and returns to the editor. Any throwable clears the path
 * and is shown.
 */
package org.raltenex.pascal;

import java.io.Writer;

import unnamed.FileNode;

final class SaveAsTask extends Thread {
    private final Main midlet;

    SaveAsTask(Main midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            String fileName = Main.getFileNameBox(midlet).getString();
            // "prog" becomes "prog.mpas", while "prog.mpas" stays unchanged.
            if (!fileName.endsWith(".mpas"))
                fileName += ".mpas";
            FileNode file = FileNode.open(Main.getFileBrowser(midlet).getCurrentDirectory() + fileName);
            String code = Main.getEditor(midlet).getText();
            Writer writer = file.openWriter();
            writer.write(code);
            writer.close();
            // The name is recorded only after the writer closed without error.
            Main.setCurrentFilePath(midlet, fileName);
            Main.getDisplay(midlet).setCurrent(Main.getEditor(midlet));
            Main.setCurrentScreen(midlet, Main.getEditor(midlet));
            file.close();
        } catch (Throwable ex) {
            Main.setCurrentFilePath(midlet, null);
            Main.showWarningOn(midlet, ex.toString());
        }
    }
}
