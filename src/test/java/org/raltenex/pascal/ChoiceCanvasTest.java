/*
 * Checks ChoiceCanvas by driving its protected keyPressed through reflection and by reading the
 * pixels it paints, and checks that Drawing.fillGradient colors only its own rectangle. The list
 * helper builds a canvas whose listener stores each command it is given in chosen, and the key
 * test compares that field with the second command.
 */
package org.raltenex.pascal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ChoiceCanvas;
import unnamed.Drawing;
import unnamed.KeyCodes;

/** The list screen that the menus and browsers of the IDE are made of, keyed and painted. */
public class ChoiceCanvasTest {
    private Command second;
    private Command chosen;

    @Test
    public void keysOnAnEmptyListMoveOnlyTheMenu() throws Exception {
        // With no items, the keys still move through the command menu: after this sequence, FIRE
        // must have delivered the second of the two commands.
        ChoiceCanvas list = list(0);
        key(list, list.getKeyCode(Canvas.DOWN));
        key(list, list.getKeyCode(Canvas.UP));
        key(list, KeyCodes.getSecondaryOffset());
        key(list, list.getKeyCode(Canvas.DOWN));
        key(list, list.getKeyCode(Canvas.FIRE));
        assertEquals(second, chosen);
    }

    @Test
    public void paintShowsTheLeftSoftKeyAndTheLastSelectedRow() throws Exception {
        ChoiceCanvas list = list(60);
        list.setSelectedIndex(59, true);
        // The emulator's select command has no label, a phone's has.
        Field left = ChoiceCanvas.class.getDeclaredField("leftCommand");
        left.setAccessible(true);
        left.set(list, new Command("Select", Command.ITEM, 1));
        int[] rgb = Phone.pixels(list);
        int label = 0;
        int selected = 0;
        // Counts pixels with a bright green channel in the bottom five rows of the left third,
        // where the left soft key label is painted.
        for (int y = list.getHeight() - 5; y < list.getHeight(); y++) {
            for (int x = 0; x < list.getWidth() / 3; x++) {
                label += (rgb[y * list.getWidth() + x] >> 8 & 0xFF) > 0xA0 ? 1 : 0;
            }
        }
        // Counts pixels that pass the test's thresholds for the highlight; row 59 is the last of
        // 60, so the selection sits at the end of a long list.
        for (int pixel : rgb) {
            selected += (pixel >> 16) <= 0x33 && (pixel >> 8 & 0xFF) >= 0x99 && (pixel & 0xFF) <= 0x33 ? 1 : 0;
        }
        assertTrue("left soft key label", label > 0);
        assertTrue("selected row", selected > 0);
    }

    @Test
    public void gradientsFillTheirOwnAreaInTheirDirection() throws Exception {
        Phone.ide();
        Image image = Image.createImage(30, 10);
        // The gradient covers x 10 to 19, black to blue. In row 5, x 5 lies outside it and keeps
        // the white of a new image, x 10 has the start color, and x 19 is nearly blue, so the
        // color runs along x.
        Drawing.fillGradient(image.getGraphics(), 10, 0, 10, 10, 0x000000, 0x0000FF, true);
        int[] row = new int[30];
        image.getRGB(row, 0, 30, 0, 5, 30, 1);
        assertEquals(0xFFFFFF, row[5] & 0xFFFFFF);
        assertEquals(0x000000, row[10] & 0xFFFFFF);
        assertTrue(Integer.toHexString(row[19]), (row[19] & 0xFF) > 0xC0);
    }

    /** A list of that many items with two commands, whose listener keeps the command chosen. */
    private ChoiceCanvas list(int items) throws Exception {
        Phone.ide();
        ChoiceCanvas list = new ChoiceCanvas("list");
        for (int i = 0; i < items; i++) {
            list.append("item " + i, null);
        }
        list.addCommand(new Command("First", Command.SCREEN, 1));
        list.addCommand(second = new Command("Second", Command.SCREEN, 2));
        list.setCommandListener((c, d) -> chosen = c);
        return list;
    }

    /**
     * Reflection is needed because keyPressed is protected in Canvas.
     */
    private static void key(ChoiceCanvas list, int code) throws Exception {
        Method pressed = ChoiceCanvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(list, code);
    }
}
