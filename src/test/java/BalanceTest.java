/*
 * Drives the game in a headless MicroEmulator: each test launches a fresh Balance, takes its
 * BalanceCanvas, writes cells of the level table directly, feeds keys through keyPressed, then
 * checks the table, cursor fields and shown commands. Rows 3 to 23 of a column hold its cards, -1
 * marks empty, and row 0 holds single cards outside the columns.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Cards: suit*13+rank; suits 0-1 are one colour, 2-3 the other.
public class BalanceTest {
    MIDlet midlet;
    BalanceCanvas g;

    @Before
    public void launch() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Balance"});
        midlet = MIDletBridge.getCurrentMIDlet();
        Displayable d;
        // Polls up to 500 times at 10 ms, about five seconds, since the canvas may not be current
        // when main returns; on timeout g stays null.
        for (int i = 0; (d = Display.getDisplay(midlet).getCurrent()) == null && i < 500; i++)
            Thread.sleep(10);
        g = (BalanceCanvas)d;
    }

    void lay(int col, int... cards) {
        // Fills all 21 card rows so nothing from the deal survives: lay(0, 33) puts 33 in row 3
        // and -1 in rows 4 to 23, and cards past the 21st are dropped.
        for (int r = 3; r < 24; r++)
            g.level[col][r] = r - 3 < cards.length ? (byte)cards[r - 3] : -1;
    }

    void press(char... keys) {
        for (char k : keys)
            g.keyPressed(k);
    }

    boolean shows(Command c) throws Exception {
        // getCommands is not public on Displayable, so reflection reads the emulator's own command
        // list, which must be a Vector.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector)m.invoke(g)).contains(c);
    }

    @Test
    public void start() throws Exception {
        Set<Integer> cards = new HashSet<Integer>();
        for (int c = 0; c < 7; c++) {
            assertTrue((g.level[c][3] & 0x40) != 0);
            assertTrue(g.level[c][4] >= 0 && g.level[c][5] == -1);
            cards.add(g.level[c][3] & 63);
            cards.add((int)g.level[c][4]);
        }
        // Fourteen distinct cards are laid out, and deckp 37 matches the 38 of 52 cards left,
        // counted from zero.
        assertEquals(14, cards.size());
        assertEquals(0x40, g.level[0][0]);
        assertEquals(37, g.deckp);
        assertEquals(0, g.plx);
        assertTrue(shows(g.exit_cmd));
    }

    @Test
    public void deal() {
        press('5');
        for (int c = 0; c < 7; c++)
            assertTrue(g.level[c][5] >= 0);
        press('5', '5', '5', '5');
        assertEquals(0x40, g.level[0][0]);
        // Five full deals used 35 of the 38 cards, so this sixth press deals only 3, to columns 0
        // to 2, leaving row 10 of column 3 empty.
        press('5');
        assertEquals(-1, g.deckp);
        assertEquals(-1, g.level[0][0]);
        assertEquals(-1, g.level[3][10]);
    }

    @Test
    public void cursor() {
        press('4');
        assertEquals(6, g.plx);
        g.keyPressed(g.getKeyCode(Canvas.RIGHT));
        assertEquals(0, g.plx);
        lay(1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20);
        press('6');
        assertEquals(g.sh, 22 * 7 + 25 + g.sly);
    }

    @Test
    public void step() {
        lay(0, 33);
        // By suit*13+rank, 6 is suit 0 rank 6 and fits on 33, suit 2 rank 7; the move carries 31
        // along and uncovers the flagged 1.
        lay(1, 0x40 | 1, 6, 31);
        press('6', '8', '4', '8');
        assertEquals(-1, g.pls);
        assertEquals(6, g.level[0][4]);
        assertEquals(31, g.level[0][5]);
        assertEquals(-1, g.level[1][4]);
        assertEquals(1, g.level[1][3]);
    }

    @Test
    public void store() {
        lay(0, 14, 1, 13);
        g.level[2][0] = 15;
        // 13, 14 and 15 are suit 1 ranks 0 to 2, so level[6][0] climbs only in that order while
        // card 1 goes to level[1][0].
        press('2');
        assertEquals(13, g.level[6][0]);
        press('2');
        assertEquals(13, g.level[6][0]);
        assertEquals(1, g.level[1][0]);
        assertEquals(0x40, g.level[0][0]);
        press('2');
        assertEquals(14, g.level[6][0]);
        press('2');
        assertEquals(15, g.level[6][0]);
        assertEquals(-1, g.level[2][0]);
    }

    @Test
    public void win() throws Exception {
        g.level[3][0] = 12;
        g.level[4][0] = 25;
        g.level[5][0] = 38;
        g.level[6][0] = 50;
        press('4');
        assertFalse(shows(g.reset_cmd));
        // Slots 3 to 5 hold the rank-12 card of suits 0 to 2, so reset appears only once slot 6
        // reaches 51.
        g.level[6][0] = 51;
        press('4');
        assertTrue(shows(g.reset_cmd));
        g.commandAction(g.reset_cmd, g);
        assertFalse(shows(g.reset_cmd));
        assertEquals(-1, g.level[3][0]);
        assertEquals(37, g.deckp);
    }

    @Test
    public void exit() throws Exception {
        g.commandAction(g.exit_cmd, g);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        launch();
        press('#');
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void moveThatDoesNotFit() {
        lay(0, 33);
        lay(1, 32);
        lay(2, 5);
        // 32 is the same colour as 33 and 5 is two ranks below it, so both drops fail and nothing
        // moves.
        press('6', '8', '4', '8', '6', '6', '8', '4', '4', '8');
        assertEquals(-1, g.pls);
        assertEquals(-1, g.level[0][4]);
        assertEquals(32, g.level[1][3]);
        assertEquals(5, g.level[2][3]);
    }

    @Test
    public void emptyColumnTakesOnlyKings() {
        lay(0);
        lay(1, 33);
        lay(2, 0x40 | 3, 25, 37);
        lay(3);
        g.level[1][0] = 38;
        // Rank-7 card 33 cannot enter empty column 0, but the next moves bring 25, suit 1 rank 12,
        // with 37 riding along.
        press('6', '8', '4', '8');
        assertEquals(-1, g.level[0][3]);
        press('6', '6', '8', '4', '4', '8');
        assertEquals(25, g.level[0][3]);
        assertEquals(37, g.level[0][4]);
        assertEquals(3, g.level[2][3]);
        // With nothing picked up, '8' on empty column 3 pulls 38, suit 2 rank 12, out of
        // level[1][0].
        press('6', '6', '6', '8');
        assertEquals(38, g.level[3][3]);
        assertEquals(0x40, g.level[0][0]);
        assertEquals(-1, g.level[1][0]);
    }

    @Test
    public void selectedColumnTakesFreeCellCard() {
        lay(0, 33);
        g.level[1][0] = 32;
        g.level[2][0] = 19;
        // Picking and dropping on one column takes the fitting row-0 card: 19, suit 1 rank 6,
        // lands on 33 while same-colour 32 stays.
        press('8', '8');
        assertEquals(19, g.level[0][4]);
        assertEquals(32, g.level[1][0]);
        assertEquals(-1, g.level[2][0]);
    }
}
