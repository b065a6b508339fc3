/*
 * Acts on the file selected in the browser. When Main.isSavingFile is true, a .class file switches
 * to the build form and rebuilds the resource list from the directory's other class files, and any
 * other file is read into the editor. When it is false, the editor text is written into the
 * selected file. In either case a plain file leaves its bare name as the current path. Any
 * throwable clears that path and is shown.
 */
package org.raltenex.pascal;

import java.io.InputStreamReader;
import java.io.Writer;

import unnamed.FileNode;
import unnamed.MethodInfo;

final class LoadTask extends Thread {
    private final Main midlet;

    LoadTask(Main midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            if (Main.isSavingFile(midlet)) {
                FileNode file = Main.getFileBrowser(midlet).getSelectedFile();
                if (file.getName().endsWith(".class")) {
                    Main.getDisplay(midlet).setCurrent(Main.getBuildForm(midlet));
                    Main.setCurrentScreen(midlet, Main.getBuildForm(midlet));

                    // удаляем с конца, чтобы индексы не сдвигались
                    for (int i = Main.getBuildForm(midlet).size() - 1; i > Main.getResourceHeaderIndex(midlet); i--)
                        Main.getBuildForm(midlet).delete(i);

                    // The list is cleared together with the form so that their entries stay in
                    // step.
                    Main.getResourceList(midlet).removeAllElements();

                    String[] list = FileNode.list(Main.getFileBrowser(midlet).getCurrentDirectory());
                    for (int i = 0; i < list.length; i++) {
                        // FW.class and M.class are skipped because JarTask writes those two
                        // entries itself.
                        if (!list[i].endsWith(".class") || list[i].equals("FW.class") || list[i].equals("M.class"))
                            continue;
                        // The list stores the full path. The form shows the same path followed by
                        // ";\n".
                        Main.getResourceList(midlet).addElement(Main.getFileBrowser(midlet).getCurrentDirectory() + list[i]);
                        Main.getBuildForm(midlet).append(Main.getFileBrowser(midlet).getCurrentDirectory() + list[i] + ";\n");
                    }
                } else {
                    InputStreamReader reader = new InputStreamReader(file.openInputStream());
                    // InputStreamReader without a charset decodes with the platform's default
                    // encoding.
                    Main.getEditor(midlet).setText(new String(MethodInfo.readChars(reader)));

                    Main.getDisplay(midlet).setCurrent(Main.getEditor(midlet));
                    Main.setCurrentScreen(midlet, Main.getEditor(midlet));
                    // Only the file name is recorded. SaveTask and CompileTask put the current
                    // directory in front of it.
                    Main.setCurrentFilePath(midlet, file.getName());
                }
                // The node is closed only when no exception occurred.
                file.close();
            } else {
                FileNode file = Main.getFileBrowser(midlet).getSelectedFile();
                String code = Main.getEditor(midlet).getText();
                Writer writer = file.openWriter();
                writer.write(code);
                writer.close();
                // Here too only the name is stored, and only after the writer has been closed
                // without error.
                Main.setCurrentFilePath(midlet, file.getName());

                Main.getDisplay(midlet).setCurrent(Main.getEditor(midlet));
                Main.setCurrentScreen(midlet, Main.getEditor(midlet));
                file.close();
            }
        } catch (Throwable ex) {
            // Any failure leaves no current file path and is shown.
            Main.setCurrentFilePath(midlet, null);
            Main.showWarningOn(midlet, ex.toString());
        }
    }
}
