/*
 * Drives the IDE's editor and file-browser screens through Main's own command handling, against a
 * scratch folder under the emulator's c/ root. Before each test, makeFolder wipes DIR and writes a
 * fixed set of files and a subfolder. After each test, backToMainMenu returns to the main menu so
 * the next test starts from there. Screens and listings change asynchronously, so each step that
 * should change them is followed by the await-based helpers (shows, choose, go, walk) rather than
 * by a direct assertion. Private commands and screens are reached by reflection through get and
 * Phone.field.
 */
package org.raltenex.pascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ChoiceCanvas;
import unnamed.CodeEditor;
import unnamed.FileBrowser;

/** The editor and file jobs of the main menu, run through Main on files in this class's folder. */
public class EditorFilesTest {
    /**
     * DIR lies under Phone.ROOT, the emulator's c/ root on disk, so the browser reaches it as
     * c/EditorFilesTest/; walk and go depend on that path.
     */
    private static final File DIR = new File(Phone.ROOT, "EditorFilesTest");
    /**
     * Text a new program opens with; the save tests compare files against it because nothing edits
     * the new program before it is saved.
     */
    private static final String TEMPLATE = "program name;\nbegin\ndrawtext('Hello, World!',5,5);\ndelay(5000);\nend.";

    @Before
    public void makeFolder() throws Exception {
        // Starts the emulator if needed; Phone.ide() also creates ROOT, so DIR's parent exists
        // before it is wiped and rebuilt.
        Phone.ide();
        // Clears what earlier tests made, such as made.mpas or prog.mpas, so the listing assertion
        // sees only these entries.
        remove(DIR);
        new File(DIR, "sub").mkdirs();
        write("a.mpas", "program a;\nbegin\nend.");
        write("b.txt", "text");
        // The listing test expects FW.class to be shown while Other.class and b.txt are filtered
        // out.
        write("FW.class", "x");
        write("Other.class", "x");
        // sub holds a file, which makes deleting sub fail in failuresShowBrowserErrorAndKeepIde.
        write("sub/x.mpas", "x");
    }

    @After
    public void backToMainMenu() throws Exception {
        // Leaves whatever screen the test ended on, so that pick in the next test finds mainMenu
        // current.
        Phone.press("mainMenuCommand", Phone.current());
        shows(Phone.field("mainMenu"));
    }

    @Test
    public void newProgramShowsTemplateWithKeywordsAndEditsThroughTextBox() throws Exception {
        // Item 0 of the main menu starts a new program in the editor.
        pick(0);
        CodeEditor editor = Main.getEditor(Phone.ide());
        shows(editor);
        assertEquals(TEMPLATE, editor.getText());
        // "begin" alone is a keyword and paints navy pixels; "beginx" is not one, so none are
        // painted.
        editor.setText("begin");
        assertTrue(navyPixels(editor) > 0);
        editor.setText("beginx");
        assertEquals(0, navyPixels(editor));

        // editCommand moves editing to the editor's text box; okCommand from that box copies its
        // text back and shows the editor again.
        editor.commandAction((Command) get(editor, "editCommand"), editor);
        TextBox box = (TextBox) get(editor, "textBox");
        shows(box);
        box.setString("program changed;");
        editor.commandAction((Command) get(editor, "okCommand"), box);
        shows(editor);
        assertEquals("program changed;", editor.getText());
    }

    @Test
    public void openListsRootsFoldersAndFilteredFilesAndLoadsSource() throws Exception {
        FileBrowser browser = open();
        // Folders end in "/", ".." leads up, and only the filtered files appear.
        assertEquals(new HashSet<>(Arrays.asList("..", "sub/", "a.mpas", "FW.class")), names(browser));
        assertNotNull(browser.getImage(Phone.row(browser, "a.mpas")));
        assertNotNull(browser.getImage(Phone.row(browser, "FW.class")));
        // Listed files carry an icon; folders carry none.
        assertNull(browser.getImage(Phone.row(browser, "sub/")));
        // Going up from DIR lands in c/, whose title is "c/"; the test then steps back down before
        // opening a.mpas.
        go(browser, "..");
        assertEquals("c/", browser.getTitle());
        go(browser, DIR.getName() + "/");

        choose(browser, "a.mpas");
        CodeEditor editor = Main.getEditor(Phone.ide());
        shows(editor);
        assertEquals("program a;\nbegin\nend.", editor.getText());
    }

    @Test
    public void newFileIsCreatedAndListed() throws Exception {
        FileBrowser browser = open();
        // newFileCommand shows newFileBox, and okCommand from that box creates the file in the
        // current folder; the list refreshes later, hence the await.
        browser.commandAction((Command) get(browser, "newFileCommand"), browser);
        TextBox box = (TextBox) get(browser, "newFileBox");
        shows(box);
        box.setString("made.mpas");
        browser.commandAction((Command) get(browser, "okCommand"), box);
        Phone.await(() -> Phone.row(browser, "made.mpas") >= 0);
        assertTrue(new File(DIR, "made.mpas").isFile());
    }

    @Test
    public void newFolderIsCreatedAndListed() throws Exception {
        FileBrowser browser = open();
        browser.commandAction((Command) get(browser, "newDirCommand"), browser);
        TextBox box = (TextBox) get(browser, "newDirBox");
        box.setString("made");
        browser.commandAction((Command) get(browser, "okCommand"), box);
        Phone.await(() -> Phone.row(browser, "made/") >= 0);
        assertTrue(new File(DIR, "made").isDirectory());
    }

    @Test
    public void deleteRemovesSelectedEntry() throws Exception {
        FileBrowser browser = open();
        browser.setSelectedIndex(Phone.row(browser, "a.mpas"), true);
        browser.commandAction((Command) get(browser, "deleteCommand"), browser);
        // Both the file on disk and its row must disappear, since the delete and the reload finish
        // asynchronously.
        Phone.await(() -> !new File(DIR, "a.mpas").exists() && Phone.row(browser, "a.mpas") < 0);
    }

    @Test
    public void failuresShowBrowserErrorAndKeepIde() throws Exception {
        FileBrowser browser = open();
        browser.commandAction((Command) get(browser, "newFileCommand"), browser);
        TextBox box = (TextBox) get(browser, "newFileBox");
        shows(box);
        // The folder "missing" does not exist, so creation fails with an alert starting
        // "createFile(): ", and the browser is shown again once it is dismissed.
        box.setString("missing/x.mpas");
        browser.commandAction((Command) get(browser, "okCommand"), box);
        assertTrue(Phone.awaitAlert().startsWith("createFile(): "));
        shows(browser);

        // sub is not empty, so the delete fails and the file inside it survives.
        browser.setSelectedIndex(Phone.row(browser, "sub/"), true);
        browser.commandAction((Command) get(browser, "deleteCommand"), browser);
        assertTrue(Phone.awaitAlert().startsWith("delete(): "));
        assertTrue(new File(DIR, "sub/x.mpas").exists());
        shows(browser);
    }

    @Test
    public void openAndSaveFailuresAreShown() throws Exception {
        FileBrowser browser = open();
        // The file is removed on disk after it was listed, so opening it fails with a java.io
        // exception alert.
        new File(DIR, "a.mpas").delete();
        choose(browser, "a.mpas");
        assertTrue(Phone.awaitAlert().startsWith("java.io."));

        // The known path names a folder, which can't be written as a file.
        Main.setCurrentFilePath(Phone.ide(), "sub");
        Phone.press("saveCommand", Main.getEditor(Phone.ide()));
        assertTrue(Phone.awaitAlert().startsWith("java.io."));

        saveNewProgram();
        Phone.press("saveHereCommand", browser);
        TextBox box = Main.getFileNameBox(Phone.ide());
        // The name points into a folder that does not exist, so the write fails and the name box
        // stays shown.
        box.setString("missing/prog");
        Phone.press("okCommand", box);
        assertTrue(Phone.awaitAlert().startsWith("java.io."));
        shows(box);
    }

    @Test
    public void saveWritesKnownFileAndSaysSaved() throws Exception {
        choose(open(), "a.mpas");
        CodeEditor editor = Main.getEditor(Phone.ide());
        shows(editor);
        editor.setText("program saved;");
        Phone.press("saveCommand", editor);
        // The alert text must match exactly, and the file must then hold the editor's text.
        assertEquals("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e", Phone.awaitAlert());
        assertEquals("program saved;", read("a.mpas"));
    }

    @Test
    public void saveWithoutFileAsksNameAndAppendsExtension() throws Exception {
        FileBrowser browser = saveNewProgram();
        // In save mode the browser carries saveHereCommand among its commands.
        assertTrue(((Vector) get(browser, "commands")).contains(Phone.field("saveHereCommand")));
        Phone.press("saveHereCommand", browser);
        TextBox box = Main.getFileNameBox(Phone.ide());
        shows(box);
        box.setString("prog");
        // "prog" is given without an extension and is written as prog.mpas.
        Phone.press("okCommand", box);
        shows(Main.getEditor(Phone.ide()));
        assertEquals(TEMPLATE, read("prog.mpas"));
    }

    @Test
    public void saveModeWritesIntoChosenFile() throws Exception {
        // Choosing an existing file in save mode overwrites it with the new program and returns to
        // the editor.
        choose(saveNewProgram(), "a.mpas");
        shows(Main.getEditor(Phone.ide()));
        assertEquals(TEMPLATE, read("a.mpas"));
    }

    /** A new program saved before it has a file: the browser opens and is walked to DIR. */
    private static FileBrowser saveNewProgram() throws Exception {
        pick(0);
        Phone.press("saveCommand", Main.getEditor(Phone.ide()));
        FileBrowser browser = Main.getFileBrowser(Phone.ide());
        shows(browser);
        return walk(browser);
    }

    /**
     * Opens the browser from main menu item 1 and walks it to DIR, returning it once DIR's listing
     * is filled.
     */
    private static FileBrowser open() throws Exception {
        FileBrowser browser = Main.getFileBrowser(Phone.ide());
        // A choice made while the reload started by Open empties the list is lost: wait for it.
        Phone.reload(browser, () -> pick(1));
        shows(browser);
        return walk(browser);
    }

    /** From wherever the browser stands, up to the roots and down into c/ and DIR. */
    private static FileBrowser walk(FileBrowser browser) throws Exception {
        // Climbs to "/", the list of roots, because the browser may still stand in a folder left
        // by an earlier test; a step that never changes the title times out in go.
        while (!"/".equals(browser.getTitle())) {
            go(browser, "..");
        }
        go(browser, "c/");
        go(browser, DIR.getName() + "/");
        // A title change alone doesn't mean the rows are filled; seeing sub/ does.
        Phone.await(() -> Phone.row(browser, "sub/") >= 0);
        return browser;
    }

    private static void go(FileBrowser browser, String name) throws Exception {
        // A changed title is the sign that the choice was followed, so choosing a row that leaves
        // the title unchanged times out after 20 seconds.
        String before = browser.getTitle();
        choose(browser, name);
        Phone.await(() -> !before.equals(browser.getTitle()));
    }

    private static void choose(FileBrowser browser, String name) throws Exception {
        // The row may not be listed yet, so the helper waits for it before selecting it and
        // sending SELECT_COMMAND as the select key would.
        Phone.await(() -> Phone.row(browser, name) >= 0);
        browser.setSelectedIndex(Phone.row(browser, name), true);
        browser.commandAction(ChoiceCanvas.SELECT_COMMAND, browser);
    }

    private static void pick(int item) throws Exception {
        ChoiceCanvas menu = (ChoiceCanvas) Phone.field("mainMenu");
        menu.setSelectedIndex(item, true);
        // Main's listener handles SELECT_COMMAND from the menu the way it handles the select key.
        Phone.ide().commandAction(ChoiceCanvas.SELECT_COMMAND, menu);
    }

    private static void shows(Object screen) throws Exception {
        // Compares identity with the current screen, waiting up to 20 seconds through Phone.await.
        Phone.await(() -> Phone.current() == screen);
    }

    /**
     * Collected as a set, so row order and duplicate names don't affect the comparison.
     */
    private static HashSet<String> names(ChoiceCanvas list) {
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    /** Pixels in the keyword colour after the editor paints itself. */
    private static int navyPixels(CodeEditor editor) throws Exception {
        int count = 0;
        for (int pixel : Phone.pixels(editor)) {
            // Phone.pixels strips alpha, so the comparison is against the RGB value only.
            if (pixel == 0x000080) {
                count++;
            }
        }
        return count;
    }

    /** A private field of the object or of its superclasses. */
    private static Object get(Object owner, String name) throws Exception {
        // Walks up the class chain; the loop ends either by returning the value or by rethrowing
        // NoSuchFieldException once Object has been checked.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static void write(String name, String text) throws Exception {
        // Written as UTF-8, matching read.
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void remove(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children are deleted first because File.delete fails on a folder that isn't empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        file.delete();
    }
}
