package org.raltenex.pascal;

import java.io.Writer;

import unnamed.FileNode;

final class SaveTask extends Thread {
    private final Main midlet;

    SaveTask(Main midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        // Any failure is shown. The confirmation appears only after the text is written and
        // closed.
        try {
            FileNode file = FileNode.open(Main.getFileBrowser(midlet).getCurrentDirectory() + Main.getCurrentFilePathOf(midlet));
            Writer w = file.openWriter();
            w.write(Main.getEditor(midlet).getText());
            w.close();
            file.close();
            Main.showWarningOn(midlet, "Сохранено");
        } catch (Throwable e) {
            Main.showWarningOn(midlet, e.toString());
        }
    }
}
