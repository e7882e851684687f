/*
 * Drives the running MIDlet from its main menu through the Emulator helpers and checks where each
 * menu entry leads: the splash text and moving the selection, the help screen, handing a URL to
 * the phone, the pause screen after hiding, and the settings record written on exit. Every test
 * starts from the menu returned by Emulator.mainMenu().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import jdev.CatMID;

import org.junit.Test;

// The main menu, through the real CatMID on MicroEmulator.
public class MainMenuTest {

    @Test
    public void theSplashGivesWayToTheMenuWhoseSelectionMovesBothWays() {
        GameCanvas canvas = Emulator.mainMenu();
        // The splash text, split on newlines, must give exactly five lines.
        assertEquals(5, GameCanvas.splitString(canvas.texts[0], '\n').length);
        // The full-version check found no such class: no request left the game and it went on to the menu.
        assertNull(Emulator.takeUrl());
        Emulator.select(canvas, 0);
        // Backward and forward turns move the selection; the two asserted indexes fix where it
        // must land after a backward turn, then a long forward turn followed by a short backward
        // one.
        Emulator.turn(canvas, -4);
        assertEquals(1, canvas.selectedIndex);
        Emulator.turn(canvas, 52);
        Emulator.turn(canvas, -3);
        assertEquals(4, canvas.selectedIndex);
    }

    @Test
    public void helpScrollsWithTheArrowsAndTheRightSoftKeyGoesBack() {
        final GameCanvas canvas = Emulator.mainMenu();
        Emulator.select(canvas, 2);
        Emulator.key(-5);
        // Entry 2 confirmed with -5 opens help, which is mode 3.
        assertTrue(Emulator.waitFor(() -> canvas.mode == 3, 2000));
        Emulator.keys(-2, -2);
        assertEquals(2, canvas.selectedIndex);
        Emulator.key(-1);
        assertEquals(1, canvas.selectedIndex);
        Emulator.key(-7);
        // -7 returns to the main menu (mode 100) with the help entry still selected.
        assertTrue(Emulator.waitFor(() -> canvas.mode == 100 && canvas.selectedIndex == 2, 2000));
    }

    @Test
    public void moreGamesHandsTheUrlToThePhoneAndTheMenuStays() {
        final GameCanvas canvas = Emulator.mainMenu();
        Emulator.select(canvas, 3);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> "http://localhost/".equals(Emulator.takeUrl()), 2000));
        assertTrue(Emulator.waitFor(() -> canvas.mode == 100 && canvas.selectedIndex == 3, 2000));
    }

    @Test
    public void aHiddenGameShowsThePauseScreenAndStarResumes() {
        final GameCanvas canvas = Emulator.mainMenu();
        // hideNotify switches straight to mode 102 without any key press.
        canvas.hideNotify();
        assertEquals(102, canvas.mode);
        // Key 53, the number 5 key, must leave the pause screen as it is.
        Emulator.key(53);
        assertEquals(102, canvas.mode);
        // Key 42, the star key, resumes the menu.
        Emulator.key(42);
        assertEquals(100, canvas.mode);
    }

    @Test
    public void exitWritesTheSettingsRecordAndQuits() throws Exception {
        GameCanvas canvas = Emulator.mainMenu();
        Emulator.select(canvas, 4);
        Emulator.key(-5);
        // The MIDlet clearing its static instance shows that it quit.
        assertTrue(Emulator.waitFor(() -> CatMID.instance == null, 2000));
        byte[][] records = Emulator.records("bleach");
        // The last record of "bleach" is read field by field in its stored order: a flag, the two
        // slot labels, then a byte that must be 2.
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(records[records.length - 1]));
        settings.readBoolean();
        assertEquals("- Empty -", settings.readUTF());
        assertEquals("- Empty -", settings.readUTF());
        assertEquals(2, settings.readByte());
    }
}
