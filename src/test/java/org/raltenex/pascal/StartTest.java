/*
 * Checks that the IDE starts on its main menu, with the version title, exactly three items, and
 * the expected label on the first item.
 */
package org.raltenex.pascal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ChoiceCanvas;

public class StartTest {
    @Test
    public void mainMenuShowsVersionAndItems() throws Exception {
        Phone.ide();
        ChoiceCanvas menu = (ChoiceCanvas) Phone.field("mainMenu");
        assertEquals(menu, Phone.current());
        assertEquals("Mob PASCAL v1.0.0", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("\u041d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430", menu.getString(0));
    }
}
