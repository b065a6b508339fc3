package org.raltenex.pascal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import unnamed.ChoiceCanvas;

/** Leaving the IDE. It ends the MIDlet, so the build runs each test class in a JVM of its own. */
public class ExitTest {
    @Test
    public void exitItemAndExitCommandEndTheMidlet() throws Exception {
        Main ide = Phone.ide();
        // The emulator's MIDlet notes here that notifyDestroyed was reached.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Fresh per JVM; a flag already set would make the checks below prove nothing.
        assertFalse(destroyed.getBoolean(ide));

        ChoiceCanvas menu = (ChoiceCanvas) Phone.field("mainMenu");
        // Item 2 of the three-item main menu leaves the IDE.
        menu.setSelectedIndex(2, true);
        ide.commandAction(ChoiceCanvas.SELECT_COMMAND, menu);
        assertTrue(destroyed.getBoolean(ide));

        // Cleared so the next assertion is about the exit command alone.
        destroyed.setBoolean(ide, false);
        ide.commandAction((Command) Phone.field("exitCommand"), menu);
        assertTrue(destroyed.getBoolean(ide));
    }
}
