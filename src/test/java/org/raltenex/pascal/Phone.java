package org.raltenex.pascal;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ChoiceCanvas;
import unnamed.FileBrowser;

/**
 * Test helper: starts the IDE once per test run in a headless MicroEmulator inside this JVM, with
 * the suite manifest as its application properties and the JSR-75 file system under user.home
 * (set to target/home by the build), and drives it through Main's own command handling.
 */
final class Phone {
    /** The emulator's file root "c/" on disk. */
    static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    /**
     * Shared by all tests of a JVM; ide() is synchronized so it is started only once.
     */
    private static Main ide;

    private Phone() {
    }

    static synchronized Main ide() throws Exception {
        if (ide == null) {
            ROOT.mkdirs();
            new File(ROOT.getParentFile(), "e").mkdirs();
            // Returns before the MIDlet is ready, so the loop below polls for it.
            Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                    "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
            // Polls up to 10 seconds; after that a failed cast or a null means the IDE did not
            // start.
            for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Main
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null); i++) {
                Thread.sleep(100);
            }
            ide = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return ide;
    }

    /** One of Main's private fields, such as a command or a screen. */
    static Object field(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ide());
    }

    /** Gives Main's command of that field name to Main's listener, as if chosen on the screen. */
    static void press(String command, Displayable on) throws Exception {
        ide().commandAction((Command) field(command), on);
    }

    static Displayable current() throws Exception {
        return Display.getDisplay(ide()).getCurrent();
    }

    /**
     * Waits up to 20 seconds for an alert, dismisses it as the phone's key does, through the
     * emulator's handling of its dismiss command, waits for the screen after it and returns its
     * text.
     */
    static String awaitAlert() throws Exception {
        await(() -> current() instanceof Alert);
        Alert alert = (Alert) current();
        // Through the emulator's display access, as the phone's own key goes, not the MIDlet's
        // listener.
        MIDletBridge.getMIDletAccess(ide()).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        await(() -> current() != alert);
        return alert.getString();
    }

    /**
     * Runs the action, which reloads the browser, and waits until the reload has filled it: the
     * reload starts by moving the selection to the first row, and fills the rows while it holds
     * the browser.
     */
    static void reload(FileBrowser browser, Action action) throws Exception {
        // Two rows are needed so the selection can be moved off row 0, making a later 0 mark the
        // reload's start.
        await(() -> browser.size() > 1);
        if (browser.getSelectedIndex() == 0) {
            browser.setSelectedIndex(1, true);
        }
        action.run();
        await(() -> {
            // The reload holds the browser's lock while it fills, so reading index 0 under the
            // lock waits for the rows.
            synchronized (browser) {
                return browser.getSelectedIndex() == 0;
            }
        });
    }

    /** The RGB pixels, without alpha, that the canvas paints into an image of its size. */
    static int[] pixels(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is protected; getDeclaredMethod looks only in the canvas's own class, which must
        // declare it.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is cleared so pixels compare with plain RGB values such as 0x000080.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The row of the list that shows the name, or -1. */
    static int row(ChoiceCanvas list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getString(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits up to 20 seconds for the condition. */
    static void await(Check check) throws Exception {
        // 200 sleeps of 100 ms make the 20 seconds; a last check follows the loop.
        for (int i = 0; i < 200 && !check.holds(); i++) {
            Thread.sleep(100);
        }
        if (!check.holds()) {
            throw new AssertionError("timed out");
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }
}
