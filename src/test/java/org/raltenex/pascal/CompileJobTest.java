/*
 * Drives the IDE through its screens to save and compile Pascal sources, and also compiles sources
 * directly with PascalCompiler; it then loads the FW.class that was written through a fresh class
 * loader and runs it. compile and browse act as a user would, waiting on screen titles and alerts
 * between steps; compileAndRun and run judge a program by what it prints or draws. The tests share
 * the IDE from Phone.ide() and this test's folder, named as PATH inside the IDE and as DIR on
 * disk.
 */
package org.raltenex.pascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.tools.ToolProvider;

import org.junit.Test;

import unnamed.ChoiceCanvas;
import unnamed.CodeEditor;
import unnamed.FileBrowser;
import unnamed.FileNode;

public class CompileJobTest {
    private static final String PATH = "c/CompileJobTest/";
    private static final File DIR = new File(Phone.ROOT, "CompileJobTest");

    @Test
    public void templateProgramCompilesInTheIdeAndDraws() throws Exception {
        Main ide = Phone.ide();
        ChoiceCanvas menu = (ChoiceCanvas) Phone.field("mainMenu");
        Displayable editor = Main.getEditor(ide);
        // Deletes the class left by an earlier run, so that the draw check can only pass on a
        // class this compile writes.
        new File(DIR, "hello/FW.class").delete();
        Phone.press("mainMenuCommand", editor);
        menu.setSelectedIndex(0, true);
        // Item 0 of the main menu supplies the program; it is then saved as hello in this folder
        // through the browser and the name box.
        ide.commandAction(ChoiceCanvas.SELECT_COMMAND, menu);
        Phone.press("saveCommand", editor);
        FileBrowser browser = browse();
        Phone.press("saveHereCommand", browser);
        TextBox name = (TextBox) Phone.field("fileNameBox");
        name.setString("hello");
        Phone.press("okCommand", name);
        // Waits for the save to finish before compiling.
        Phone.await(() -> "hello.mpas".equals(Main.getCurrentFilePathOf(ide)));
        // The compile must end with exactly this alert text.
        assertEquals("\u041a\u043e\u043c\u043f\u0438\u043b\u044f\u0446\u0438\u044f \u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e", compile(ide));
        Phone.press("mainMenuCommand", editor);

        Class program = run(new File(DIR, "hello"), new ByteArrayOutputStream());
        // Reads image from the program's own M, the one its loader defined, not from any M the
        // test's loader sees; false skips initialization, since running the program has already
        // done it.
        Field field = Class.forName("M", false, program.getClassLoader()).getDeclaredField("image");
        field.setAccessible(true);
        // The 100 by 12 area starts at 5,5, where drawtext put the text. The image starts white,
        // so every pixel that is not white is ink.
        int[] rgb = new int[100 * 12];
        ((Image) field.get(null)).getRGB(rgb, 0, 100, 5, 5, 100, 12);
        int ink = 0;
        for (int i = 0; i < rgb.length; i++) {
            ink += (rgb[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertTrue("Hello, World! is drawn at 5,5", ink > 50);
    }

    @Test
    public void wrongSourcesEndInAnAlertNamingTheLine() throws Exception {
        Main ide = Phone.ide();
        browse();
        // The path and the screen are set directly rather than through the save dialog; browse has
        // first moved the browser to this folder.
        Main.setCurrentFilePath(ide, "wrong.mpas");
        Main.setCurrentScreen(ide, Main.getEditor(ide));
        Main.getEditor(ide).setText("program wrong;\nbegin\n  writeln(1)\n  writeln(2);\nend.");
        String syntax = compile(ide);
        Main.getEditor(ide).setText("program wrong;\nvar i: integer;\nprocedure Store;\nbegin\n  missing := 1;\nend;\nbegin\nend.");
        String unknown = compile(ide);
        Phone.press("mainMenuCommand", Main.getEditor(ide));
        assertTrue(syntax, syntax.startsWith("; ") && syntax.endsWith(" 4"));
        assertTrue(unknown, unknown.contains(" missing ") && unknown.endsWith(" 5"));
    }

    @Test
    public void programPrintsWhatItsSourceSays() throws Exception {
        Phone.ide();
        DIR.mkdirs();
        File lib = new File(DIR, "Lib_Calc.java");
        // A library built with a lambda has method handle and invokedynamic entries in its pool.
        write(lib, ("public class Lib_Calc { public static int square(int x) {"
                + " java.util.function.IntUnaryOperator f = i -> i * i; return f.applyAsInt(x); }"
                + " public static void show(Object o) { System.out.println(((int[]) o).length); } }").getBytes());
        // Writes Lib_Calc.class into DIR, where run's loader looks for Lib_ classes; 0 means javac
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", DIR.getPath(), lib.getPath()));
        assertEquals(text("/compile/constructs.txt"), compileAndRun(text("/compile/constructs.mpas"), "constructs"));
    }

    @Test
    public void stringsPastConstant255KeepTheirValues() throws Exception {
        Phone.ide();
        StringBuffer source = new StringBuffer("var s: string;\nbegin\n");
        // Each literal needs a String and a Utf8 pool entry, so 150 literals use 300 entries and
        // push the later indexes past 255. Only the last value, w149, is printed.
        for (int i = 0; i < 150; i++) {
            source.append("s := 'w" + i + "';\n");
        }
        assertEquals("w149\n", compileAndRun(source.append("writeln(s);\nend.").toString(), "strings"));
    }

    /**
     * Gives the editor's compile command and returns the text of the alert the compile task ends
     * with. The task saves first, and the save's alert comes before it; the task's last step sets
     * the editor title back to the IDE's name.
     */
    private static String compile(Main ide) throws Exception {
        final CodeEditor editor = Main.getEditor(ide);
        // Cleared so that the wait below only ends once the task has set the title again.
        editor.setTitle("");
        Phone.press("compileCommand", editor);
        Phone.await(() -> editor.getTitle().startsWith("Mob PASCAL"));
        // Skips the save's alert and waits for the task's own.
        Phone.await(() -> Phone.current() instanceof Alert
                && !"\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e".equals(((Alert) Phone.current()).getString()));
        String text = Phone.awaitAlert();
        // Waits until the alert is dismissed, so the next step starts from a normal screen.
        Phone.await(() -> !(Phone.current() instanceof Alert));
        return text;
    }

    /** Goes to this test's folder of c/ in the IDE's file browser, one select at a time. */
    private static FileBrowser browse() throws Exception {
        DIR.mkdirs();
        final FileBrowser browser = (FileBrowser) Phone.field("fileBrowser");
        while (!browser.getCurrentDirectory().equals(PATH)) {
            final String dir = browser.getCurrentDirectory();
            // From the root the walk goes to c/, from c/ into CompileJobTest/, and from any other
            // folder up with "..", until the current folder equals PATH.
            final String next = "/".equals(dir) ? "c/" : "c/".equals(dir) ? "CompileJobTest/" : "..";
            // The rows load after the folder changes, so the wait covers both the title and the
            // row.
            Phone.await(() -> dir.equals(browser.getTitle()) && Phone.row(browser, next) >= 0);
            browser.setSelectedIndex(Phone.row(browser, next), true);
            browser.commandAction(ChoiceCanvas.SELECT_COMMAND, browser);
            // Waits for the change of folder, so the next pass reads the new one.
            Phone.await(() -> !dir.equals(browser.getCurrentDirectory()));
        }
        return browser;
    }

    private static String compileAndRun(String source, String name) throws Exception {
        DIR.mkdirs();
        FileNode folder = FileNode.open(PATH + name + "/");
        if (!folder.exists()) {
            folder.mkdir();
        }
        write(new File(DIR, name + "/FW.class"), new PascalCompiler(source, PATH, folder).compile());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run(new File(DIR, name), out);
        // Turns CRLF into LF, so the comparison does not depend on the platform's line separator.
        return out.toString("UTF-8").replace("\r\n", "\n");
    }

    /**
     * Loads FW and the record classes from the folder, the Lib_ classes from the source folder
     * and M from the build, through a loader of their own, so the JVM verifies them; then runs
     * the program body with System.out going to out.
     */
    private static Class run(final File folder, ByteArrayOutputStream out) throws Exception {
        ClassLoader loader = new ClassLoader(CompileJobTest.class.getClassLoader()) {
            // Called only for names the parent loader does not find: M comes from the /M resource,
            // Lib_ names from DIR, and anything else from folder as name.class. A missing file
            // becomes a ClassNotFoundException.
            protected Class findClass(String name) throws ClassNotFoundException {
                try {
                    byte[] b = read(name.equals("M") ? CompileJobTest.class.getResourceAsStream("/M")
                            : new FileInputStream(new File(name.startsWith("Lib_") ? DIR : folder, name + ".class")));
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // true runs FW's static initializer here.
        Class program = Class.forName("FW", true, loader);
        PrintStream console = System.out;
        // Autoflush and UTF-8 match how compileAndRun decodes out; finally restores the console
        // even when the body throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ((Runnable) program.newInstance()).run();
        } finally {
            System.setOut(console);
        }
        return program;
    }

    private static String text(String resource) throws IOException {
        return new String(read(CompileJobTest.class.getResourceAsStream(resource)), "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream ends, then closes it.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
