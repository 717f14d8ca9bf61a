/*
 * Runs a one-screen solitaire game on an MIDP canvas. Seven columns, three free cells and four
 * foundations all live in the shared byte grid level, and the stock in deck is dealt from its end.
 * resetgame shuffles and lays out two cards per column. Key presses go to Deal, Store, Rot and
 * Step, which change level, plx, pls and sly, and every key ends with a repaint. Step and Store
 * call Step again on a column they took cards from, so a newly exposed face-down card is turned
 * up.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class BalanceCanvas extends Canvas implements CommandListener {
    MIDlet midlet;
    Display dpy;    
    Random rand;
    /**
     * Card art used by paintCard and paint: 0 is the blank face, 1-13 are picked by rank+1, 14-17
     * by suit, 18 is the back, and 19-21 are the cursor and selection markers.
     */
    Image item[];

    Command exit_cmd, reset_cmd;

    int sw; 
    int sh;    
           
    /**
     * plx is the cursor column, pls the selected source column or -1, deckp the index of the next
     * stock card (counting down to -1), and slx/sly the horizontal centering and vertical scroll
     * offsets; only sly has an initializer.
     */
    int plx, pls, deckp, slx, sly = 0;
    // level[c][0]: free cells (c 0-2) and foundations (c 3-6); tableau cards start at row 3
      byte level[][], deck[];

    public BalanceCanvas(MIDlet midlet) {

        this.midlet = midlet;
        dpy = Display.getDisplay(this.midlet);
    
        rand = new Random();
        sw = getWidth();
        sh = getHeight();
        // Centers a 13-pixel span in each column of width sw/7; e.g. sw=128 gives (18-13)>>1 = 2.
        slx = ((sw/7-13)>>1);

        addCommand(exit_cmd = new Command("Exit", Command.EXIT, 2));
        // Start is only added once the game is won, and resetgame removes it again.
        reset_cmd = new Command("Start", Command.OK, 1);
        setCommandListener(this);
    
        level = new byte[7][24];
        // Cards are 0-51: card/13 is the suit and card%13 the rank, 0 for ace up to 12 for king.
        deck = new byte[52];
                
        for (int i1 = 0; i1 < 7; i1++) {
            for (int j1 = 0; j1 < 24; j1++)
                level[i1][j1] = -1;
        }
                    
        for (int k1 = 0; k1 < 52; k1++)
            deck[k1] = (byte)k1;

        try {
            item =  new Image[22];        
            item[0] = Image.createImage("/c1.png");
            item[1] = Image.createImage("/1.png");
            item[2] = Image.createImage("/2.png");
            item[3] = Image.createImage("/3.png");
            item[4] = Image.createImage("/4.png");
            item[5] = Image.createImage("/5.png");
            item[6] = Image.createImage("/6.png");
            item[7] = Image.createImage("/7.png");
            item[8] = Image.createImage("/8.png");
            item[9] = Image.createImage("/9.png");
            item[10] = Image.createImage("/10.png");
            item[11] = Image.createImage("/11.png");
            item[12] = Image.createImage("/12.png");
            item[13] = Image.createImage("/13.png");
            item[14] = Image.createImage("/a.png");
            item[15] = Image.createImage("/b.png");
            item[16] = Image.createImage("/c.png");
            item[17] = Image.createImage("/d.png");
            item[18] = Image.createImage("/c2.png");
            item[19] = Image.createImage("/p1.png");
            item[20] = Image.createImage("/p2.png");
            item[21] = Image.createImage("/p3.png");
        } catch (IOException e) { }

        resetgame();        
    }

    public void commandAction(Command c, Displayable s) {
        if (c == exit_cmd)
            midlet.notifyDestroyed();
        else if (c == reset_cmd)
            resetgame();
    }

    /**
     * Keeps the random value non-negative so that %52 lands in 0..51 for the shuffle.
     */
    int abs(int a) {
        if (a < 0)
            return -a;
        return a;
    }

    void resetgame() {
        removeCommand(reset_cmd);
        
        for (int i1 = 0; i1 < 7; i1++) {
            for (int j1 = 0; j1 < 24; j1++)
                level[i1][j1] = -1;
        }
                    
        for (int k1 = 0; k1 < 52; k1++)
            deck[k1] = (byte)k1;

        deckp = 51;
        
        // Shuffles by 128 swaps of two random positions; when both positions match, that pass
        // leaves the deck unchanged.
        for (int l1 = 0; l1 < 128; l1++) {
            byte j2 = (byte)(abs(rand.nextInt())%52), k2 = (byte)(abs(rand.nextInt())%52);
            byte i2;
            i2 = deck[j2];
            deck[j2] = deck[k2];
            deck[k2] = i2;
        }
        
        // Each column gets one face-down card at row 3 and one face-up card on it at row 4, using
        // 14 cards and leaving deckp at 37.
        for (int i1 = 0; i1 < 7; i1++) {
            
            int j1 = 0;
            
            for (; j1 < 1; j1++)
                level[i1][j1+3] = (byte)(deck[deckp--]|0x40);
            
            level[i1][j1+3] = deck[deckp--];
        }
        // Free cell 0 holds the marker 0x40 while the stock has cards, so it draws as a card back
        // and cannot take a card; Deal clears it once the stock runs out.
        level[0][0] = 0x40;
        plx = 0;
        pls = -1;
        sly = 0;
        repaint();
    }

    /**
     * Puts one stock card face up on each column, left to right; with 38 cards left after the
     * layout, the sixth call fills columns 0-2 and then frees cell 0.
     */
    void Deal() {
        
        for (int i1 = 0; i1 < 7; i1++) {
            
            if (deckp > -1)
                level[i1][getY(i1)+1] = deck[deckp--];
            else if (level[0][0] == 0x40)
                level[0][0] = -1;
        }
        sly = 0;
        pls = -1;
    }

    void paintCard(Graphics g, int card, int x, int y) {
        if (card == -1) return;        
        // bit 0x40 marks a face-down card
        if ((card&0x40) != 0)
             g.drawImage(item[18], x, y, Graphics.TOP | Graphics.LEFT);
         else {           
             g.drawImage(item[0], x, y, Graphics.TOP | Graphics.LEFT);
             // Suit and rank are each drawn twice, swapping sides between the upper and lower row.
             g.drawImage(item[14+card/13], x+2, y+2, Graphics.TOP | Graphics.LEFT);
             g.drawImage(item[1+card%13], x+8, y+2, Graphics.TOP | Graphics.LEFT);
             g.drawImage(item[14+card/13], x+7, y+12, Graphics.TOP | Graphics.LEFT);
             g.drawImage(item[1+card%13], x+2, y+12, Graphics.TOP | Graphics.LEFT);
         }
    }

    /**
     * Returns the row of the column's top card, or 2 when it has no tableau cards; callers test
     * for 2 as empty and place new cards at getY+1.
     */
    int getY(int a) {
        int j1;
        for (j1 = 23; j1 > 2 && level[a][j1] == -1; j1--);
        return j1;
    }
    
    /**
     * Walks down from under the top card while each card is face up, of the other color and one
     * rank higher than the card above; the movable run is rows getRunEnd+1 to getY. E.g. a 9 of
     * color 0, an 8 of color 1 and a 7 of color 0 on top return the row below the 9.
     */
    int getRunEnd(int a) {
        int j1;
        for (j1 = getY(a)-1; j1 > 2 && level[a][j1] != -1 
        && (level[a][j1]&0x40) == 0 && Color(level[a][j1]) != Color(level[a][j1+1]) 
        && level[a][j1]%13 == (level[a][j1+1]%13+1); j1--);
        return j1;
    }
    
    public void paint(Graphics g) {
        // Rows overlap by 7 pixels, shifted by sly so a long column can be scrolled into view.
        g.setColor(0x8000);
        g.fillRect(0,0, sw, sh);
        for (int i1 = 0; i1 < 7; i1++) {
            for (int j1 = 0; j1 < 24; j1++) 
                paintCard(g,level[i1][j1],(i1*sw)/7+slx,j1*7+2+sly); 
        }
        int y = getY(plx);
        if (y != 2)
            g.drawImage(item[19],(plx*sw)/7+3+slx,y*7+22+sly, Graphics.TOP | Graphics.LEFT);
        else g.drawImage(item[19],(plx*sw)/7+3+slx,29+sly, Graphics.TOP | Graphics.LEFT);
        if (pls != -1) {
        int y1 = getY(pls); 
        // The else pairs with the inner if: the selection marker uses a second image when it
        // shares the cursor's column, and nothing is drawn for an empty selected column.
        if (y1 != 2) if (plx != pls)
            g.drawImage(item[20],(pls*sw)/7+2+slx,y1*7+21+sly, Graphics.TOP | Graphics.LEFT);
        else g.drawImage(item[21],(pls*sw)/7+2+slx,y1*7+21+sly, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    int Color(int a) {
        // Masks off the face-down bit; suits 0 and 1 (cards below 26) give 0, suits 2 and 3 give
        // 1.
        return (a&63) < 26?0:1;
    }
    
    /**
     * Scrolls up just enough for the cursor column's top card and marker to fit: with sh=160 and
     * top row 22, 22*7+25=179, so sly becomes -19.
     */
    void Corr() {
        int y = getY(plx);
        if (y * 7 + 25 + sly > sh)
            sly = sh-(y * 7 + 25);
    }
    
    /**
     * Acts in priority order: flip a face-down top card, scroll a hidden top into view, then move
     * cards. A press on an unselected column selects it, a second press on the same column pulls a
     * fitting free-cell card, and a press on another column moves cards from the selected one.
     */
    void Step() {
    	if (getY(plx) != 2 && (level[plx][getY(plx)]&0x40)!=0) {
            level[plx][getY(plx)] &= 63;
            pls = -1;
            return ;
        }
        if (getY(plx) * 7 + 25 + sly > sh) {
            sly = sh-(getY(plx) * 7 + 25);
            return ;
        }
    	if (getY(plx) == 2) {
            if (pls == -1) {
                // The first free cell holding a king fills an empty column; cell 0 is skipped
                // while it holds the stock marker, and an empty cell's -1%13 is -1, so it never
                // matches 12.
                if (level[0][0] != 0x40 && level[0][0]%13 == 12) {
                    level[plx][3] = level[0][0];
                    level[0][0] = -1;
                } else if (level[1][0]%13 == 12) {
                    level[plx][3] = level[1][0];
                    level[1][0] = -1;
                }
                else if (level[2][0]%13 == 12) {
                    level[plx][3] = level[2][0];
                    level[2][0] = -1;
                }
                pls = -1;
                Corr();
                return ;
            }
            // Searches the selected run from the top down for a king; that king and every card
            // above it move, cleared of the face-down bit.
            for (int j1 = getY(pls); j1 > getRunEnd(pls); j1--) {
                if (level[pls][j1] % 13 == 12) {
                    // Clearing from the bottom of the block upward keeps getY(pls) on the original
                    // top until the last card goes, so the bound stays fixed.
                    for (int k1 = j1; k1 <= getY(pls); k1++) {
                        level[plx][getY(plx) + 1] = (byte)(level[pls][k1]&63);
                        level[pls][k1] = -1;
                    }
                    // plx points at the source column so the recursive Step turns up a card left
                    // exposed there; j1 then restores plx, and break is needed because j1 now
                    // holds a column.
                    j1 = plx; plx = pls; pls = -1;
                    if (getY(plx) != 2) Step();
                    plx = j1; 
                    break ;
                }
            }
            // Clears the selection in every outcome, including the one the recursive Step sets
            // when the source top is already face up.
            pls = -1;
            Corr();
            return ;
        } else {
            if (pls == -1) {
                pls = plx; 
                return ;
            } else if (pls == plx) {
                pls = -1;
                // Pulls the first free-cell card, in order 0, 1, 2, that is of the other color and
                // one rank below the cursor column's top card.
                if (level[0][0] != -1 && level[0][0] != 0x40 && Color(level[plx][getY(plx)]) != Color(level[0][0]) 
                && level[plx][getY(plx)]%13 == ((level[0][0])%13+1)) {
                    level[plx][getY(plx)+1] = level[0][0];
                    level[0][0] = -1;
                } else if (level[1][0] != -1 && Color(level[plx][getY(plx)]) != Color(level[1][0]) 
                && level[plx][getY(plx)]%13 == ((level[1][0])%13+1)) {
                    level[plx][getY(plx)+1] = level[1][0];
                    level[1][0] = -1;
                } else if (level[2][0] != -1 && Color(level[plx][getY(plx)]) != Color(level[2][0]) 
                && level[plx][getY(plx)]%13 == ((level[2][0])%13+1)) {
                    level[plx][getY(plx)+1] = level[2][0];
                    level[2][0] = -1;
                }
                Corr();
                return ;
            } else {
                // Tries each depth of the selected run from the top down and moves the first card
                // that is of the other color and one rank lower than the cursor column's top,
                // together with the cards above it.
                for (int j1 = getY(pls); j1 > getRunEnd(pls); j1--) {
                    if (Color(level[plx][getY(plx)]) != Color(level[pls][j1]) &&
                    level[plx][getY(plx)]%13 == (level[pls][j1]%13+1)) {
                        for (int k1 = j1; k1 <= getY(pls); k1++) {
                            level[plx][getY(plx) + 1] = level[pls][k1];
                            level[pls][k1] = -1;
                        }
                        j1 = plx; plx = pls; pls = -1;
                        if (getY(plx) != 2) Step();
                        plx = j1;
                        break ;
                    }
                }
                pls = -1;
                Corr();
                return ;
            }
        }
    }

    /**
     * Sends a card to a foundation, trying the cursor column's top card, then free cells 0, 1 and
     * 2; pending stays 1 until a move succeeds. If none fits, the top card goes into the first
     * empty free cell, and Step then turns up any exposed card.
     */
    void Store() {
        sly = 0;
        int pending = 1; 
        int i2;
        // An ace takes the highest-numbered empty foundation, scanning from 6 down; any other card
        // needs a foundation of its suit whose top is one rank lower.
        if (getY(plx) != 2) if (level[plx][getY(plx)]%13 == 0) {            
            int j1;
            for (j1 = 6; j1 > 2 && level[j1][0] != -1; j1--);
            level[j1][0] = level[plx][getY(plx)];
            level[plx][getY(plx)] = -1;
            pending = 0;
        } else {
            for (i2 = 3; i2 < 7; i2++) {
                // An empty foundation holds -1, giving -1/13 = 0 and -1%13+1 = 0, so only an ace
                // could match it, and aces take the branch above.
                if ((level[plx][getY(plx)]/13 == level[i2][0]/13) 
                    && level[plx][getY(plx)]%13 == ((level[i2][0])%13+1)) {                 
                    level[i2][0] = level[plx][getY(plx)];
                    level[plx][getY(plx)] = -1;
                    pending = 0;
                    break ;
                }
            }
        }
        if (pending != 0) 
            for (i2 = 3; i2 < 7; i2++) {
                if (level[0][0] != -1 && level[0][0] != 0x40
                && (level[0][0]/13 == level[i2][0]/13) 
                && level[0][0]%13 == ((level[i2][0])%13+1)) {                 
                    level[i2][0] = level[0][0];
                    level[0][0] = -1;
                    pending = 0;
                    break ;
                }
            }
        if (pending != 0) 
        for (i2 = 3; i2 < 7; i2++) {
            if (level[1][0] != -1 
            && (level[1][0]/13 == level[i2][0]/13) 
            && level[1][0]%13 == ((level[i2][0])%13+1)) {                 
                level[i2][0] = level[1][0];
                level[1][0] = -1;
                pending = 0;
                break ;
            }
        }
        if (pending != 0) 
        for (i2 = 3; i2 < 7; i2++) {
            if (level[2][0] != -1 &&
            (level[2][0]/13 == level[i2][0]/13) 
            && level[2][0]%13 == ((level[i2][0])%13+1)) {                 
                level[i2][0] = level[2][0];
                level[2][0] = -1;
                pending = 0;
                break ;
            }
        }
        // Rows 1 and 2 are never written, so with the cursor column empty this copies -1 and
        // changes nothing.
        if (pending != 0)
        if (level[0][0] == -1) {
            level[0][0] = level[plx][getY(plx)];
            level[plx][getY(plx)] = -1;
        } else if (level[1][0] == -1) {
            level[1][0] = level[plx][getY(plx)];
            level[plx][getY(plx)] = -1;
        } else if (level[2][0] == -1) {
            level[2][0] = level[plx][getY(plx)];
            level[plx][getY(plx)] = -1;
        }
        pls = -1;
        // pls is cleared before Step so it treats the column as unselected, and after it to drop
        // the selection Step sets when the top is already face up.
        if (getY(plx) != 2) Step();
        pls = -1;
        sly = 0;        
    }

    void Rot(int a) {
        // Adding 7 keeps the sum positive before %7, so moving left from column 0 wraps to 6;
        // unlike Corr, scroll resets to 0 when the column fits.
        plx = (plx + 7 + a)%7;
        int y = getY(plx);
        if (y * 7 + 25 > sh)
            sly = sh - (y * 7 + 25);
        else sly = 0;
    }
    
    public void keyPressed(int key) {
        // Digits 2, 4, 5, 6, 8 and the * and # keys work directly; other keys fall through to the
        // device's game actions.
        switch (key) {
        case '#': midlet.notifyDestroyed(); break;
        case '*': Deal(); break; 
        case '2': Store(); break; 
        case '4': Rot(-1); break;
        case '5': Deal(); break; 
        case '6': Rot(1); break;
        case '8': Step(); break; 
        default:
            switch (getGameAction(key)) {
            case UP: Store(); break; 
            case RIGHT: Rot(1); break;
            case LEFT: Rot(-1); break; 
            case DOWN: Step(); break;
            case FIRE: Deal(); 
            }
        }
        repaint();
        // The game is won when all four foundations show a king, which brings back the Start
        // command.
        if (level[3][0]%13 == 12 && level[4][0]%13 == 12 && level[5][0]%13 == 12 && level[6][0]%13 == 12)
            addCommand(reset_cmd);
    }
}
