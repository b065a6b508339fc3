package org.raltenex.pascal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.ChoiceCanvas;
import unnamed.FileBrowser;
import unnamed.FileNode;

/** The build job: a compiled FW.class chosen in the browser, the build form, the JAR and JAD. */
public class BuildJobTest {
    /**
     * The folder of DIR, as the phone's browser names it.
     */
    private static final String PATH = "c/BuildJobTest/";
    private static final File DIR = new File(Phone.ROOT, "BuildJobTest");

    @Test
    public void compiledProgramWithRecordBuildsJarAndJad() throws Exception {
        Main ide = Phone.ide();
        new File(DIR, "prog").mkdirs();
        // Deleted first so the existence checks see only this run's output.
        for (String old : new String[] { "Rec.jar", "Rec.jad", "Fast.jar", "Fast.jad" }) {
            new File(DIR, "prog/" + old).delete();
        }
        // Large enough that packing it takes a while.
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 40000; i++) {
            // Every third number ends a line: i = 0 gives "0\n", i = 1 gives "7919 ".
            data.append(i * 7919 % 10007).append(i % 3 == 0 ? '\n' : ' ');
        }
        Files.write(new File(DIR, "data.txt").toPath(), data.toString().getBytes("UTF-8"));
        // The record type r ends up as prog/r.class, which the form lists below.
        Files.write(new File(DIR, "prog/FW.class").toPath(), new PascalCompiler("program rec;\ntype r = record a: integer; end;\nvar x: r;\n"
                + "begin\nx.a := 7;\ndrawtext('Hello, World!',5,5);\nend.", PATH, FileNode.open(PATH + "prog/")).compile());

        // Open the class: the form lists the record class of its folder as a resource.
        FileBrowser browser = (FileBrowser) Phone.field("fileBrowser");
        ChoiceCanvas menu = (ChoiceCanvas) Phone.field("mainMenu");
        // Row 1 of the main menu opens the browser.
        menu.setSelectedIndex(1, true);
        Phone.reload(browser, () -> ide.commandAction(ChoiceCanvas.SELECT_COMMAND, menu));
        go(browser, PATH + "prog/FW.class");
        Form form = Main.getBuildForm(ide);
        // Waits until the form holds the resource header and one row after it.
        Phone.await(() -> Phone.current() == form && form.size() == Main.getResourceHeaderIndex(ide) + 2);
        assertEquals(Arrays.asList(PATH + "prog/r.class"), Main.getResourceList(ide));

        // One more resource through the second browser; the same one again is refused.
        Phone.press("addResourceCommand", form);
        FileBrowser picker = (FileBrowser) Phone.field("resourcePicker");
        go(picker, PATH + "data.txt");
        // The alert texts are compared exactly, so a changed message fails here.
        assertEquals("\u0424\u0430\u0439\u043b \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d", Phone.awaitAlert());
        // The alert goes back to the picker.
        Phone.await(() -> Phone.current() == picker);
        // OK chooses the still-selected file a second time.
        Phone.press("okCommand", picker);
        assertEquals("\u0424\u0430\u0439\u043b \u0443\u0436\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u0432 \u0440\u0435\u0441\u0443\u0440\u0441\u044b",
                Phone.awaitAlert());
        Phone.press("backCommand", picker);
        // Resources stay in the order they were added.
        assertEquals(Arrays.asList(PATH + "prog/r.class", PATH + "data.txt"), Main.getResourceList(ide));

        // Slowest level, JAD, packed in memory. The build refreshes the browser while it runs.
        Main.getProgramNameField(ide).setString("Rec");
        ((TextField) Phone.field("vendorField")).setString("Raltenex");
        Main.getCompressionGauge(ide).setValue(9);
        Main.getPackagingOptions(ide).setSelectedFlags(new boolean[] { true, true });
        // Read before the build, so it carries the name and vendor just set.
        String manifest = Main.getManifest(ide);
        Phone.reload(browser, () -> {
            Phone.press("okCommand", form);
            // Success is said only once the JAR and the JAD are written.
            Phone.await(() -> Phone.current() instanceof Alert);
            assertTrue(new File(DIR, "prog/Rec.jad").exists());
        });
        assertEquals("\u0421\u0431\u043e\u0440\u043a\u0430 \u043f\u0440\u043e\u0448\u043b\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e", Phone.awaitAlert());
        // The alert can come before the build thread ends, so the JAR is read only after.
        awaitBuild();
        File jar = new File(DIR, "prog/Rec.jar");
        // Manifest, runtime M and program first, then the resources in list order.
        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "M.class", "FW.class", "r.class", "data.txt"),
                check(jar, manifest, "prog/FW.class", "prog/r.class", "data.txt"));
        assertEquals("X-Comment: Created By Mob PASCAL\nMIDlet-Name: Rec\nMIDlet-1: Rec,,FW\nMIDlet-Version: 0.0.1\n"
                + "MIDlet-Vendor: Raltenex\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n", manifest);
        // The JAD repeats the manifest and gives the JAR's size on disk.
        assertEquals(manifest + "MIDlet-Jar-URL: Rec.jar\nMIDlet-Jar-Size: " + jar.length() + "\n",
                new String(Files.readAllBytes(new File(DIR, "prog/Rec.jad").toPath()), "UTF-8"));

        // Opened again, the form drops the added resource. A fast level streamed to the file,
        // without JAD.
        go(browser, PATH + "prog/FW.class");
        Phone.await(() -> Phone.current() == form && form.size() == Main.getResourceHeaderIndex(ide) + 2);
        Main.getProgramNameField(ide).setString("Fast");
        Main.getCompressionGauge(ide).setValue(1);
        Main.getPackagingOptions(ide).setSelectedFlags(new boolean[] { false, false });
        Phone.reload(browser, () -> Phone.press("okCommand", form));
        awaitBuild();
        assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "M.class", "FW.class", "r.class"),
                check(new File(DIR, "prog/Fast.jar"), Main.getManifest(ide), "prog/FW.class", "prog/r.class"));
        // With both options off no JAD is written.
        assertFalse(new File(DIR, "prog/Fast.jad").exists());
        Phone.press("mainMenuCommand", browser);
        Phone.await(() -> Phone.current() == menu);
    }

    /**
     * Reads the JAR through ZipInputStream, which checks each entry's CRC and sizes, compares the
     * entries with the manifest, the bundled /M and then the files, and returns the entry names
     * in order.
     */
    private static List<String> check(File jar, String manifest, String... files) throws Exception {
        List<String> names = new ArrayList<>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            names.add(entry.getName());
            // Reading each entry to its end is what makes ZipInputStream verify it.
            byte[] data = read(in);
            if (names.size() == 1) {
                assertEquals(manifest, new String(data, "UTF-8"));
            } else if (names.size() == 2) {
                // /M is the runtime class, read from the test classpath.
                assertArrayEquals(read(BuildJobTest.class.getResourceAsStream("/M")), data);
            } else {
                // Resources match files in order from the third entry; the entry name labels a
                // failure.
                assertArrayEquals(entry.getName(), Files.readAllBytes(new File(DIR, files[names.size() - 3]).toPath()), data);
            }
        }
        in.close();
        return names;
    }

    /** Waits for the build thread to end. */
    private static void awaitBuild() throws Exception {
        Phone.await(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // getAllStackTraces lists only live threads, so no JarTask means the build has
                // ended.
                if (thread instanceof JarTask) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Goes from wherever the browser is to the file of the path and chooses it, one select at a
     * time, as a user would.
     */
    private static void go(final FileBrowser browser, String path) throws Exception {
        while (true) {
            final String dir = browser.getCurrentDirectory();
            // From "/" the whole path remains, from a folder on the path its tail, otherwise ".."
            // goes up.
            String rest = "/".equals(dir) ? path : path.startsWith(dir) ? path.substring(dir.length()) : "..";
            // One folder with its trailing slash, or the file name: "c/" from
            // "c/BuildJobTest/data.txt".
            final String next = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/') + 1);
            // The browser loads on its own, so title and row are read under its lock until both
            // show.
            Phone.await(() -> {
                synchronized (browser) {
                    return dir.equals(browser.getTitle()) && Phone.row(browser, next) >= 0;
                }
            });
            browser.setSelectedIndex(Phone.row(browser, next), true);
            browser.commandAction(ChoiceCanvas.SELECT_COMMAND, browser);
            // A file ends the walk; a folder or ".." reloads the browser.
            if (!next.endsWith("/") && !"..".equals(next)) {
                return;
            }
            // Waits for the title to change, so the next round starts in the new folder.
            Phone.await(() -> {
                synchronized (browser) {
                    return !dir.equals(browser.getTitle());
                }
            });
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks for at least one byte, so only -1 ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
