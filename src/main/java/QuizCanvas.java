/*
 * Runs a multiple-choice quiz on a MIDP canvas, from the loading screen through questions, hints
 * and result animations to a closing message. The first call to startThreads runs loadTitle on a
 * load thread. It shows the splash and a progress bar while initLevel reads layout values from
 * GameState config, allocates buffer images and loads images. A later call starts the game thread,
 * whose gameLoop alternates update with a blocking repaint. keyPressed and keyReleased build the
 * keyState bit mask that update reads to drive a state machine over mode and phaseKind, and
 * drawAll paints whatever that state selects. Each question and its shuffled answers become Card
 * lines in the shared cards vector, addressed through groupStart and groupLength, and the
 * per-question used flags persist in the QuestionData record store through saveData and loadData;
 * initLevel must finish before resetGame, which relies on usedIds, the item counts and the flag
 * arrays it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that one run method serves both the load thread and the game thread, which it tells
 * apart by thread identity.
 */
public class QuizCanvas extends Canvas implements Runnable
{
    /**
     * players, soundIds and soundTypes are parallel: the entries at one index in each belong to
     * the same sound id, so all three must always grow together.
     */
    Vector players = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    Hashtable cache = new Hashtable();

    /** Reference to the GameState object */
    public GameState game;

    /**
     * Starts true so the first loop iteration updates before any paint has happened.
     */
    public boolean painted = true;
    /**
     * Milliseconds per frame, set by setFrameRate; while it is 0 the loop sleeps only its 5 ms
     * minimum.
     */
    int frameDelay = 0;

    /**
     * gameLoop keeps running only while the current thread is this one, so setting it to null or
     * to a new thread ends an older loop at its next check.
     */
    public Thread gameThread = null;
    /**
     * Bit mask of the digit, soft key and direction flags below. keyPressed sets it, while
     * keyReleased, onKeyInput and handleKeys clear it, and update reads it once per frame.
     */
    public long keyState;

    public boolean limitFrameRate = true;
    public byte[] saveBytes;
    public boolean ended = true;

    /**
     * Each flag is a single bit so that several held keys can be combined in keyState; digits 0 to
     * 9 take the low ten bits.
     */
    public static final int KEY_0 = 0x0001;
    public static final int KEY_1 = 0x0002;
    public static final int KEY_2 = 0x0004;
    public static final int KEY_3 = 0x0008;
    public static final int KEY_4 = 0x0010;
    public static final int KEY_5 = 0x0020;
    public static final int KEY_6 = 0x0040;
    public static final int KEY_7 = 0x0080;
    public static final int KEY_8 = 0x0100;
    public static final int KEY_9 = 0x0200;
    public static final int KEY_STAR = 0x0400;
    public static final int KEY_POUND = 0x0800;
    public static final int FLAG_4096 = 0x1000;
    public static final int FLAG_8192 = 0x2000;
    /** bit flag for one of the soft keys */
    public static final int SOFT_LEFT = 0x4000;
    /** bit flag for one of the soft keys */
    public static final int SOFT_RIGHT = 0x8000;
    public static final int FLAG_65536 = 0x10000;
    public static final int FLAG_131072 = 0x20000;
    public static final int FLAG_262144 = 0x40000;
    public static final int FLAG_524288 = 0x80000;
    public static final int FLAG_1048576 = 0x100000;
    public static final int FLAG_2097152 = 0x200000;
    /**
     * Left, right, up, down and fire, while altKeys is set.
     */
    public static final int KEY_LEFT = 0x400000;
    public static final int KEY_RIGHT = 0x800000;
    public static final int KEY_UP = 0x1000000;
    public static final int KEY_DOWN = 0x2000000;
    public static final int KEY_FIRE = 0x4000000;

    public static final int TWO=2;

    public void setGame(GameState game)
    {
        this.game = game;
    }
    public void paint(Graphics g)
    {
        drawAll(g);
        painted = true;
    }

    public void playSound(int id)
    {
        playMusic(id,false);
    }

    /**
     * Looks the id up in the parallel sound vectors. A known id just restarts its stored player,
     * so the looping flag only takes effect on the first call for an id, when setLoopCount is
     * applied. An unknown id probes resources in a fixed order, and the result is cached.
     */
    public void playMusic(int id, boolean looping)
    {
        if (!game.soundOn)
        {
            return;
        }

        // Every other player is stopped first, so starting a new sound cuts off the one before it.
        stopSounds();
        InputStream is = null;
        int type = 0;

        Player p;
        // indexOf compares with equals, so a freshly boxed Integer finds an earlier entry with the
        // same value.
        if (soundIds.indexOf(new Integer(id))>-1)
        {
            type = ((Integer)soundTypes.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
            try
            {
                p = (Player)players.elementAt(soundIds.indexOf(new Integer(id)));
                // A null entry means creating the player failed earlier; the id stays cached, so
                // it remains silent without probing resources again.
                if (p!=null)
                    p.start();
            }
            catch (Exception e) {}
        }
        else
        {
            is = getClass().getResourceAsStream( "/_" + Integer.toHexString(id).toUpperCase() + ".mid" );
            // The resource name is the id in upper-case hex after a slash and underscore: id 164
            // gives /_A4.mid, then /_A4.txt if that is missing.
            if (is!=null)
            {
                type = 3;
            }
            else
            {
                 is = getClass().getResourceAsStream( "/_" + Integer.toHexString(id).toUpperCase() + ".txt" );
                 // Type 5 is an iMelody text resource. When neither resource exists, type 4 falls
                 // back to a wav locator, and whether that resource exists is only found out when
                 // createPlayer is tried.
                 if (is!=null)
                    type = 5;
                 else
                    type = 4;
            }

            // The type is recorded even if creating the player fails below; the player is then
            // null, so each id keeps its own player's index.
            soundIds.addElement(new Integer(id));
            soundTypes.addElement(new Integer(type));
            players.addElement(null);
            if (type==3)
            {
                try
                {
                    // The player is stored before setLoopCount and the lifecycle calls, so a later
                    // failure in realize, prefetch or start still leaves it in the cache for
                    // stopSounds.
                    p = Manager.createPlayer(is, "audio/midi");
                    players.setElementAt(p,players.size()-1);
                    // A loop count of -1 repeats without end until stopSounds stops it; 1 plays
                    // the sound once.
                    p.setLoopCount((looping)?-1:1);
                    p.realize();
                    p.prefetch();
                    p.start();
                }
                catch (Exception e) {}
            }
            else if (type==4)
            {
                try
                {
                    // This path needs no InputStream, because the locator names the resource and
                    // its PCM format directly.
                    p = Manager.createPlayer("resource://audio/_" + Integer.toHexString(id).toUpperCase() + ".wav?encoding=pcm&rate=8000&bits=16&channels=1");
                    players.setElementAt(p,players.size()-1);
                    p.setLoopCount((looping)?-1:1);
                    p.realize();
                    p.prefetch();
                    p.start();
                }
                catch (Exception e) {}
            }
            else if (type==5)
            {
                try
                {
                    p = Manager.createPlayer(is, "audio/imelody");
                    players.setElementAt(p,players.size()-1);
                    p.setLoopCount((looping)?-1:1);
                    p.realize();
                    p.prefetch();
                    p.start();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Each cached player that exists is stopped; a single exception ends the loop and leaves any
     * later players untouched.
     */
    public void stopSounds()
    {
            try
            {
                Player p;
                int count = players.size();
                for (int i=0; i<count; i++)
                {
                    p = (Player)players.elementAt(i);
                    if (p!=null)
                        p.stop();
                }
            }
            catch (Exception e) {}
    }

    /**
     * Returns the size of the vector stored at index which in questionGroups; an index outside
     * that vector throws from elementAt.
     */
    public int questionCount(int which)
    {
        return ((Vector)questionGroups.elementAt(which)).size();
    }

    public void setOption(boolean enabled)
    {
    }

    Vector pendingItems;
    int pad;

    Thread loadThread = null;
    /**
     * Loading progress for drawLoading. It starts at 1 so a bar is drawn before initLevel runs,
     * and 0 afterwards marks loading as finished for onKeyInput and handleKeys.
     */
    public int phase = 1;

    public boolean firstStart = true;
    /**
     * Records that hideNotify stopped the game thread, so showNotify restarts it only in that
     * case.
     */
    private boolean pausedByHide;

    /**
     * Loading screen images; run drops both once the game thread starts.
     */
    Image titleImage = null,barImage;

    Vector questionGroups = new Vector();

    /** the GameState object the canvas and sprites will refer to */
    GameState gameState;

/**
 *
 * Attaches the game state, allocates the save buffer and reads the
 * soft key codes.
 * @param gs The GameState object.
 *
 */
    public void init(GameState gs)
    {
        // The constructor reaches this through attachGame, so game is set before any sound or key
        // handler can read it.
        setGame(gs);

        saveBytes = GameState.createBuffer(5);

        for (int i=0; i<2; i++)
        {
            // Key codes above Short.MAX_VALUE are read as unsigned 16-bit values and turned into
            // their negative two's complement value: 65530 becomes -6.
            softKeys[i] = gs.getConfig(5000+i);
            if (softKeys[i]>Short.MAX_VALUE)
                softKeys[i]-=65536;
        }
    }

/**
 *
 * Set number of frames to show per second.
 * @param rate Desired frames per second
 */
 public void setFrameRate(int rate)
 {
     // Integer division: a rate of 8 gives 125 ms per frame, and a rate of 0 throws
     // ArithmeticException.
     frameDelay = 1000/rate;
 }

/**
 *
 * Main game loop for QuizCanvas, run on the game thread.
 *
 */
    public void gameLoop()
    {
        // time holds the start of the previous iteration, so each update receives the real
        // milliseconds since the last one, including any overrun.
        long time = System.currentTimeMillis();
        long fpsTimer = 5;
        // The loop exits once gameThread is cleared or replaced; stopThreads and startThreads rely
        // on this instead of interrupting the thread.
        while (Thread.currentThread() == gameThread && gameThread!=null)
        {
            long startTime = System.currentTimeMillis();
            int timeElapsed = (int)(startTime-time);
            time = startTime;

            // paint sets painted, so with limitFrameRate update runs at most once per
            // completed paint.
            if (painted || !limitFrameRate)
            {
                update(timeElapsed);
            }

            painted = false;
            repaint();
            // serviceRepaints blocks until paint has run, so the next update starts only after
            // this frame is drawn.
            serviceRepaints();

            try
            {
                // Sleeps for what is left of the frame but never less than 5 ms: with frameDelay
                // 125 and 40 ms of work it sleeps 85 ms, and with 200 ms of work just 5.
                Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - startTime)));
            }
            catch (Exception e)
            {
                System.out.println("ERROR: " + e);
            }
        }
    }

    public long getKeyState()
    {
        return keyState;
    }

    public boolean altKeys = false;

    public void setAltKeys(boolean alt)
    {
        this.altKeys = alt;
    }


	/** Key codes of the two soft keys, read from the config. */
	public int softKeys[] = new int[2];

    /**
     * Process raw key input from user. Copes with the soft keys,
     * numeric keys, and four directional and centre "FIRE" keys.
     */
    public void keyPressed(int keyCode)
    {
        // Bits only accumulate here; a press never clears other flags, so several keys can be held
        // together until a key is released.
        int emuKey=0;

        // Soft keys are tested before the digit codes, so a soft key code equal to a digit code
        // sets only the soft key flag.
        if (keyCode==softKeys[0])
        {
            keyState |= SOFT_LEFT;
        }
        else if (keyCode==softKeys[1])
        {
            keyState |= SOFT_RIGHT;
        }
        else if (keyCode==KEY_NUM0)
        {
            keyState |= KEY_0;
        }
        else if (keyCode==KEY_NUM1)
        {
            keyState |= KEY_1;
        }
        else if (keyCode==KEY_NUM2)
        {
            keyState |= KEY_2;
        }
        else if (keyCode==KEY_NUM3)
        {
            keyState |= KEY_3;
        }
        else if (keyCode==KEY_NUM4)
        {
            keyState |= KEY_4;
        }
        else if (keyCode==KEY_NUM5)
        {
            keyState |= KEY_5;
        }
        else if (keyCode==KEY_NUM6)
        {
            keyState |= KEY_6;
        }
        else if (keyCode==KEY_NUM7)
        {
            keyState |= KEY_7;
        }
        else if (keyCode==KEY_NUM8)
        {
            keyState |= KEY_8;
        }
        else if (keyCode==KEY_NUM9)
        {
            keyState |= KEY_9;
        }
        else if (keyCode==Canvas.KEY_POUND)
        {
            keyState |= KEY_POUND;
        }
        else if (keyCode==Canvas.KEY_STAR)
        {
            keyState |= KEY_STAR;
        }
        else
        {
            try
            {
                // getGameAction throws for a code that is not a valid key. The exception is
                // caught, so emuKey stays 0 and matches no action.
                emuKey = getGameAction(keyCode);
            }
            catch (Exception e) {}

            // With altKeys set, as initLevel does, the directions and fire get their own flags;
            // otherwise they borrow the keypad digits 4, 6, 2, 8 and 5.
            if (emuKey==Canvas.LEFT)
                if (altKeys)
                    keyState |= KEY_LEFT;
                else
                    keyState |= KEY_4;
            else if (emuKey==Canvas.RIGHT)
                if (altKeys)
                    keyState |= KEY_RIGHT;
                else
                    keyState |= KEY_6;
            else if (emuKey==Canvas.UP)
                if (altKeys)
                    keyState |= KEY_UP;
                else
                    keyState |= KEY_2;
            else if (emuKey==Canvas.DOWN)
                if (altKeys)
                    keyState |= KEY_DOWN;
                else
                    keyState |= KEY_8;
            else if (emuKey==Canvas.FIRE)
                if (altKeys)
                    keyState |= KEY_FIRE;
                else
                    keyState |= KEY_5;
        }

        // onKeyInput receives the full mask after each press, not just the new key.
        if ((keyState != 0))
        {
            onKeyInput(keyState);
        }
    }
    /**
     * Process key release events. Clears the key state so no further
     * keypress is registered until the user presses a key again.
     */
    public final void keyReleased(int keyCode)
    {
        // Clearing the whole mask at once means that releasing any key also drops every other key
        // still held.
        keyState = 0;
        int emuKey=0;

        try
        {
            emuKey = getGameAction(keyCode);
        }
        catch (Exception e) {}

        if (emuKey==Canvas.LEFT)
            if (altKeys)
                keyState &= ~KEY_LEFT;
            else
                keyState &= ~KEY_4;
        else if (emuKey==Canvas.RIGHT)
            if (altKeys)
                keyState &= ~KEY_RIGHT;
            else
                keyState &= ~KEY_6;
        else if (emuKey==Canvas.UP)
            if (altKeys)
                keyState &= ~KEY_UP;
            else
                keyState &= ~KEY_2;
        else if (emuKey==Canvas.DOWN)
            if (altKeys)
                keyState &= ~KEY_DOWN;
            else
                keyState &= ~KEY_8;
        else if (emuKey==Canvas.FIRE)
            if (altKeys)
                keyState &= ~KEY_FIRE;
            else
                keyState &= ~KEY_5;

        if (keyCode == KEY_NUM0)
            keyState &= ~KEY_0;
        else if (keyCode == KEY_NUM1)
            keyState &= ~KEY_1;
        else if (keyCode == KEY_NUM2)
            keyState &= ~KEY_2;
        else if (keyCode == KEY_NUM3)
            keyState &= ~KEY_3;
        else if (keyCode == KEY_NUM4)
            keyState &= ~KEY_4;
        else if (keyCode == KEY_NUM5)
            keyState &= ~KEY_5;
        else if (keyCode == KEY_NUM6)
            keyState &= ~KEY_6;
        else if (keyCode == KEY_NUM7)
            keyState &= ~KEY_7;
        else if (keyCode == KEY_NUM8)
            keyState &= ~KEY_8;
        else if (keyCode == KEY_NUM9)
            keyState &= ~KEY_9;
        else if (keyCode == Canvas.KEY_POUND)
            keyState &= ~KEY_POUND;
        else if (keyCode == Canvas.KEY_STAR)
            keyState &= ~KEY_STAR;
        else if (keyCode==softKeys[0])
            keyState &= ~SOFT_LEFT;
        else if (keyCode==softKeys[1])
            keyState &= ~SOFT_RIGHT;

        // handleKeys runs on every release, and its parameter is the mask left after the release.
        handleKeys(keyState);
    }

    public void attachGame(GameState gs)
    {
        init(gs);
    }

    /**
     * Only the left soft key matters here. Once loading has finished, phase is 0 and the key asks
     * the game for screen 1; keyState is cleared either way, so update does not also act on the
     * press.
     */
    public void onKeyInput(long keyState)
    {
        if ((keyState & SOFT_LEFT)>0)
        {
            if (phase==0)
            {
                game.setScreen(1);
            }
            this.keyState = 0;
        }
    }

    public void handleKeys(long keyState)
    {
        // Acts only when the game's next screen is 7: it marks the quiz as ended and, if loading
        // has finished, asks for screen 1.
        if (game.nextScreen==7)
        {
            ended = true;
            if (phase==0)
            {
                game.setScreen(1);
            }
            this.keyState = 0;
        }
    }

    /**
     * The first call starts the load thread and later calls start the game thread; run tells them
     * apart by comparing Thread.currentThread with these fields.
     */
    public void startThreads()
    {
        if (firstStart)
        {
            firstStart = false;
            loadThread = new Thread(this);
            loadThread.start();
        }
        else
        {
            loadThread = null;
            // A new Thread object each time makes any older game loop fail its identity check and
            // exit.
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void stopThreads()
    {
        // Only gameLoop checks these fields, so this ends the game loop at its next iteration
        // while a running loadTitle carries on.
        gameThread = null;
        loadThread = null;
    }

    public void showNotify()
    {
        // Restarts only if hideNotify paused the game while it was on screen 2 and that screen is
        // still showing.
        if (pausedByHide && game.screen==2)
        {
            startThreads();
            pausedByHide = false;
        }
    }

    public void hideNotify()
    {
        // Only screen 2 is paused; on other screens the threads keep running.
        if (game.screen==2)
        {
            pausedByHide = true;
            stopThreads();
        }
    }

    public void run()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread == loadThread)
        {
            loadTitle();
        }
        else if (currentThread == gameThread)
        {
            // The splash and bar images are not needed once loading is over, so they are dropped
            // and a collection is requested before the loop starts.
            titleImage = null;
            barImage= null;
            System.gc();
            gameLoop();
        }
    }

    /**
     * Limits the two-second splash to the first load.
     */
    boolean splashShown = false;
    /**
     * The splash, image 0, is shown once for two seconds. Image 2 then becomes the loading
     * background, and initLevel runs only if the game has no level loaded yet, so a repeated load
     * skips the long setup.
     */
    public void loadTitle()
    {
        try
        {
            if (!splashShown)
            {
                titleImage = game.loadImage(0);
                if (titleImage!=null)
                {
                    repaint();
                    Thread.sleep(2000);
                }
                splashShown = true;
            }
        }
        catch (Exception e) {}

        titleImage = game.loadImage(2);
        barImage = Image.createImage(barWidth,barHeight);
        // Drawing the title at the negated bar position copies the part of it that lies under the
        // bar; drawLoading paints this copy back at phase 100 to hide the bar.
        barImage.getGraphics().drawImage(titleImage,-barX,-barY,Graphics.LEFT | Graphics.TOP);
        repaint();
        if (!game.levelLoaded)
        {
            initLevel();
            game.levelLoaded = true;
        }
    }

    /**
     * Forces a paint and a short pause so the loading bar advances visibly between steps. phase
     * carries loading progress 10 to 100 and is set back to 0 at the end.
     */
    public void setPhase(int phase)
    {
        // Called on the load thread; serviceRepaints waits for the paint, so each step is shown
        // before the next load begins.
        this.phase = phase;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(10);
        }
        catch (Exception e) {}
    }

    public int barColor = 0;
    int barX = 1;
    /**
     * These values are computed when the canvas is constructed, from the size reported then: a bar
     * 5 pixels high along the bottom, inset 1 pixel on each side.
     */
    int barY = getHeight()-6;
    int barWidth = getWidth()-2;
    int barHeight = 5;
    int barBorderColor = 0;
    boolean loadingDone = false;

    /**
     * Draws only while the game is on screen 7.
     */
    public void drawLoading(Graphics g)
    {
        g.setClip(0,0,getWidth(),getHeight());
        if (game.screen==7)
        {
            // titleImage is cleared after drawing, so only the first paint after loadTitle sets it
            // draws the title; later paints redraw just the bar.
            if (titleImage!=null)
            {
                g.setColor(0);
                g.fillRect(0,0,getWidth(),getHeight());
                g.drawImage(titleImage,(getWidth()-titleImage.getWidth())/2,(getHeight()-titleImage.getHeight())/2,Graphics.LEFT | Graphics.TOP);
                titleImage = null;
            }

            if (phase==100)
            {
                if (barImage!=null)
                    g.drawImage(barImage,barX,barY,Graphics.TOP | Graphics.LEFT);
            }
            else if (phase>0)
            {
                g.setColor(barColor);
                // The fill width grows with phase: with barWidth 174 and phase 50, the fill is 49
                // * 174 / 100 = 85 pixels.
                g.fillRect(barX,barY,(phase-1)*barWidth/100,barHeight);

                g.setColor(barBorderColor);
                g.drawRect(barX,barY,barWidth-1,barHeight-1);
            }
        }
    }

    public void playSoundIfOn(int sound)
    {
        if (game.soundOn)
        {
            playSound(sound);
        }
    }

    public QuizCanvas(GameState gs)
    {
        // init runs first, so the soft key codes are read at construction; game and gameState end
        // up as the same object.
        attachGame(gs);
        gameState = gs;
    }

    /**
     * MODE_ANSWER takes answers, MODE_ANIMATE waits for the card and image animations, and
     * MODE_NEXT moves on to the next question or the closing message.
     */
    static final int MODE_ANSWER = 0;
    static final int MODE_ANIMATE = 1;
    static final int MODE_NEXT = 2;

    /** Current screen mode */
    int mode;

    /** Cards are sliding in for a new question. */
    static final int PHASE_SLIDE_IN = 0;
    /** Two wrong answers are being removed by a hint. */
    static final int PHASE_HINT = 1;

    /** The chosen answer was right and the correct image is shown. */
    static final int PHASE_CORRECT = 2;

    /** The closing message is shown. */
    static final int PHASE_MESSAGE = 3;

    /** The chosen answer was wrong and the wrong image is shown. */
    static final int PHASE_WRONG = 4;
    static final int PHASE_5 = 5;

    /** Current phase of the question */
    int phaseKind;

    /**
     * Used to tell whether there are any keys
     * still being pressed from the last frame.
     */
    boolean keysHeld;

    /** Has the hint been used for this question? */
    boolean hintUsed;

    /**
     * Has an answer been eliminated?
     * Indexed by answer slot.
     */
    boolean[] cleared;

    /**
     * Last answer was correct?
     */
    boolean correct;

    /**
     * Number of possible answers
     */
    int answerCount;

    /**
     * Number of wrong answers allowed before the game ends
     */
    int maxMisses;

    /**
     * Top edge of the question area
     */
    int viewY;

    /**
     * Left edge of the question area
     */
    int viewX;

    /**
     * Height of the question area
     */
    int viewHeight;

    /**
     * Width of the question area
     */
    int viewWidth;

    /**
     * Number of questions in each group
     */
    int[] itemCounts;

    /**
     * Number of questions to answer before moving to the next group
     */
    int[] quotas;

    /**
     * Used flags of the questions, 30 per int, as stored in the record store
     */
    int[][] savedBits;

    /**
     * Per question: 0 if unused, else the index to jump to when picking a fresh one
     */
    int[][] nextLinks;

    /**
     * Number of questions used in each group
     */
    int[] solvedCounts;

    /**
     * First card index of each answer
     */
    int[] groupStart;

    /**
     * Number of cards of each answer
     */
    int[] groupLength;

    /**
     * Number of wrong answers given
     */
    int wrongCount;

    /**
     * Answers given in the current group
     */
    int levelAnswers;

    /**
     * Y position of each answer
     */
    int[] rowOffsets;

    /**
     * Current question group
     */
    int currentGroup;

    /**
     * Tick count in current state
     */
    int stateTicks;

    int centerX;
    int centerY;
    int bottomX;
    int bottomY;
    /**
     * Tick count for the result image animation
     */
    int animTicks;
    /**
     * +1 while the result image grows and -1 while it shrinks; drawAll adds it to animTicks on
     * each paint.
     */
    int animDir;
    /**
     * Ticks the result image has been fully shown; -1 once it is done
     */
    int pauseTicks;
    /**
     * Index of the highlighted answer. loadQuestion resets it to 0, and moveSelection and
     * revealAnswer keep it off cleared slots.
     */
    int selectedSlot;

    /**
     * Should the cards be drawn through buffer images?
     */
    boolean useBuffers;
    /**
     * When set, only buffer 0 is used, holding the question lines; the answer lines are drawn
     * directly on each paint.
     */
    boolean singleImage;
    /**
     * Set when the last group's quota is met, and by showMessage for the closing message that is
     * not a failure. It decides between the next question and the closing message, and whether
     * drawAll shows endImage.
     */
    boolean gameOver;
    /**
     * Set once every question in a group has been used; loadQuestion then picks questions by
     * usedIds instead of nextLinks.
     */
    boolean recycling;
    /**
     * Index 0 holds the height of the question buffer and index 1 the height used for each answer
     * buffer.
     */
    int[] bufferHeights;
    boolean alternateKeys;

    /**
     * Buffer 0 holds the question lines, and for answer i, buffer 2i+1 holds it plain and buffer
     * 2i+2 highlighted. In the result and message phases, buffer 1 is reused for the cards left on
     * screen.
     */
    Image[] bufferImages;
    Card[] cardPool;
    Image decoImage,boardImage,correctImage,wrongImage,endImage;
    Counter wrongCounter,groupCounter,scoreCounter;
    /**
     * All Card lines on screen: the question lines first, then each answer's lines in slot order,
     * as recorded by groupStart and groupLength.
     */
    Vector cards;
    /**
     * Ids shown in the current group, cleared by selectGroup; they are consulted only while
     * recycling.
     */
    Vector usedIds;

    String questionText;
    String[] cardTexts;

    int lives;
    int timerX,timerY,scoreX,scoreY,wrongCounterX,wrongCounterY,groupCounterX,groupCounterY;
    int scoreGap,scoreGapB,messageX,messageY;

    /**
     * Index of the correct answer slot
     */
    int correctId;
    int currentId;
    int score;
    /**
     * Milliseconds left to answer; drawAll shows its tens and units of seconds.
     */
    long timeLeft;
    long[] timeLimits;
    /**
     * Points per group added for a correct answer, before the time bonus.
     */
    int[] scoreBonus;
    int[] decoX,decoY;

    /** Number of animation steps */
    int animSteps;

    /**
     * Runs on the load thread and calls setPhase between steps, so the bar advances from 10 to
     * 100. Each value comes from a numbered GameState config entry, and all these allocations must
     * exist before resetGame runs.
     */
    public void initLevel()
    {
            animSteps = 8;
            // Eight steps at eight frames a second, 125 ms per frame, give each card move about
            // one second.
            setFrameRate(animSteps);

            itemCounts = new int[3];
            timeLimits = new long[3];
            scoreBonus = new int[3];
            decoX = new int[3];
            decoY = new int[3];
            quotas = new int[3];

            setPhase(10);

            answerCount = game.getConfig(1);
            viewWidth = game.getConfig(2);
            viewHeight = game.getConfig(3);
            viewX = game.getConfig(4);
            viewY = game.getConfig(5);
            timeLimits[0] = game.getConfig(6);
            timeLimits[1] = game.getConfig(7);
            timeLimits[2] = game.getConfig(8);
            scoreBonus[0] = game.getConfig(9);
            scoreBonus[1] = game.getConfig(10);
            scoreBonus[2] = game.getConfig(11);

            // Positions for the three life images, read in pairs: entry 12 + 2i holds x and entry
            // 13 + 2i holds y.
            for (int _i=0; _i<3; _i++)
            {
                decoX[_i] = game.getConfig(12 + _i*2);
                decoY[_i] = game.getConfig(13 + _i*2);
            }

            wrongCounterX = game.getConfig(20);
            wrongCounterY = game.getConfig(21);
            int wrongGapA = game.getConfig(22);
            int wrongGapB = game.getConfig(23);

            groupCounterX = game.getConfig(24);
            groupCounterY = game.getConfig(25);
            int groupGapA = game.getConfig(26);
            int groupGapB = game.getConfig(27);

            scoreGap = game.getConfig(28);
            scoreGapB = game.getConfig(29);

            timerX = game.getConfig(32);
            timerY = game.getConfig(33);
            scoreX = game.getConfig(30);
            scoreY = game.getConfig(31);

            quotas[0] = game.getConfig(37);
            quotas[1] = game.getConfig(38);
            quotas[2] = game.getConfig(39);
            rowOffsets = new int[answerCount];
            // One row offset per answer, read from consecutive entries starting at 40; each
            // answer's lines start at its y value.
            for (int _i=0; _i<answerCount; _i++)
            {
                rowOffsets[_i] = game.getConfig(40 + _i);
            }

            Card.textMarginX = game.getConfig(34);
            Card.textMarginY = game.getConfig(35);

            if (game.getConfig(50)==1)
                useBuffers = true;
            if (game.getConfig(51)==1)
                alternateKeys = true;
            // singleImage also forces useBuffers, because the question is drawn through buffer 0.
            if (game.getConfig(52)==1)
            {
                singleImage = true;
                useBuffers = true;
            }


            // From here on the directions get their own key flags, so update can tell KEY_DOWN and
            // KEY_UP apart from the digits.
            setAltKeys(true);

            setPhase(20);

            centerX = getWidth()/2;
            centerY = getHeight()/2;

            bottomX = getWidth()/2;
            bottomY = getHeight()/2+24;

            messageX = getWidth()/2;
            messageY = getHeight()/2;

            // One miss is allowed; update shows the failure message once wrongCount reaches 2.
            maxMisses = 2-1;
            cardTexts = new String[answerCount];
            usedIds = new Vector();

        System.gc();

            setPhase(30);

            bufferHeights = new int[2];
            // With four answers the array has 2 * 4 + 1 = 9 entries: slot 0 for the question and a
            // pair for each answer.
            if (singleImage)
                bufferImages = new Image[1];
            else
                bufferImages = new Image[2*answerCount+1];
            Card.init(game,this,game.getConfig(18),game.getConfig(19));
            if (useBuffers)
            {
                bufferHeights[0] = (viewHeight-rowOffsets[0]);
                bufferImages[0] = Image.createImage(viewWidth,bufferHeights[0]);
                // An answer's buffer, and buffer 1 when it holds the chosen answer, may need all
                // the rows from the first answer down.
                bufferHeights[1] = (viewHeight-rowOffsets[0]);
                if (!singleImage)
                {
                    // _i takes the values 1, 3, 5 and 7 for four answers, filling the plain and
                    // highlighted buffer of each.
                    for (int _i=1; _i<=((answerCount*2)); _i+=2)
                    {
                        bufferImages[_i] = Image.createImage(viewWidth,bufferHeights[1]);
                        bufferImages[_i+1] = Image.createImage(viewWidth,bufferHeights[1]);
                    }
                }
            }

        System.gc();

            setPhase(40);

            try
            {
                // The first int of streams 33, 35 and 37 is each group's question count, and
                // loadQuestion uses the same streams as offset tables. If a read fails, the counts
                // not yet read stay 0.
                DataInputStream dis = new DataInputStream(GameState.openStream(33));
                itemCounts[0] = dis.readInt();
                DataInputStream dis2 = new DataInputStream(GameState.openStream(35));
                itemCounts[1] = dis2.readInt();
                DataInputStream dis3 = new DataInputStream(GameState.openStream(37));
                itemCounts[2] = dis3.readInt();
                dis.close();
                dis2.close();
                dis3.close();
            }
            catch (Exception e) {}

        System.gc();

            setPhase(50);

            solvedCounts = new int[3];
            savedBits = new int[3][];
            // Thirty flags per int, rounded up: 65 questions need (65 + 29) / 30 = 3 ints.
            savedBits[0] = new int[(itemCounts[0]+29)/30];
            savedBits[1] = new int[(itemCounts[1]+29)/30];
            savedBits[2] = new int[(itemCounts[2]+29)/30];
            nextLinks = new int[3][];
            nextLinks[0] = new int[itemCounts[0]];
            nextLinks[1] = new int[itemCounts[1]];
            nextLinks[2] = new int[itemCounts[2]];
            groupStart = new int[answerCount];
            groupLength = new int[answerCount];
            // One slot per answer. revealAnswer and loadQuestion address slots 0 to 3 directly, so
            // answerCount must be at least 4.
            cleared = new boolean[answerCount];

            cards = new Vector();

            System.gc();

            setPhase(60);

            decoImage = game.loadImage(17);

            setPhase(70);

            boardImage = game.loadImage(19);
            System.gc();

            setPhase(80);

            correctImage = game.loadImage(23);
            wrongImage = game.loadImage(24);

            System.gc();

            setPhase(90);

            endImage = game.loadImage(65);
            wrongCounter = new Counter(game.loadImage(20),wrongGapB,wrongGapA);
            groupCounter = new Counter(game.loadImage(21),groupGapB,groupGapA);
            scoreCounter = new Counter(game.loadImage(22),scoreGap,scoreGapB);

            // Phase 100 paints the saved background over the bar; phase 0 then marks loading as
            // complete.
            setPhase(100);

            setPhase(0);
    }

/**
 *
 * Reset the game to the start.
 *
 */
    public void resetGame()
    {
        // selectGroup must come before loadQuestion, because it sets currentGroup and clears
        // usedIds; loadData rebuilds the used flags before the first question is picked.
        score = 0;
        wrongCount = 0;
        selectGroup(0);
        // Three lives match the three decoration positions that drawAll indexes by life count.
        lives = 3;
        gameOver = false;

        loadData();
        loadQuestion();
    }

    public void saveData()
    {
        try
        {
            // The flags are rebuilt from nextLinks rather than taken from savedBits: a question
            // counts as used when its link is non-zero.
            int check = 1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            int _i, _j;
            for (_i=0; _i<3;_i++)
            {
                for (_j=0; _j<itemCounts[_i]; _j++)
                {
                    // check walks the bits of one word and restarts at 1 every 30 questions, so
                    // question 31 lands in word 1 as bit value 2. Thirty bits keep check below the
                    // sign bit.
                    if ((_j%30)==0)
                    {
                        check = 1;
                        savedBits[_i][_j/30] = 0;
                    }
                    if (nextLinks[_i][_j]!=0)
                        savedBits[_i][_j/30] |= check;
                    check *= 2;
                }

                // Words are written group after group with no lengths, so loadData can read them
                // back correctly only while each group's count is unchanged.
                for (int _k=0; _k<savedBits[_i].length; _k++)
                {
                    out.writeInt(savedBits[_i][_k]);
                }
            }

            byte[] bytes = baos.toByteArray();

            // The flags live in record 1: the first save adds it and later saves overwrite it.
            RecordStore recStore = RecordStore.openRecordStore("QuestionData",true);
            if (recStore.getNumRecords()==0)
                recStore.addRecord(bytes,0,bytes.length);
            else
                recStore.setRecord(1,bytes,0,bytes.length);
            recStore.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void loadData()
    {
        int check = 1;
        try
        {
            RecordStore recStore = RecordStore.openRecordStore("QuestionData",true);
            if (recStore.getNumRecords()!=0)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(recStore.getRecord(1));
                DataInputStream in = new DataInputStream(bais);
                for (int _i=0; _i<3;_i++)
                {
                    for (int _k=0; _k<savedBits[_i].length; _k++)
                    {
                        savedBits[_i][_k] = in.readInt();
                    }
                }
            }
            else
            {
                // With no record yet, the counts and links are zeroed here; the pass below
                // rebuilds them from savedBits in either case.
                for (int _i=0; _i<3;_i++)
                {
                    solvedCounts[_i] = 0;
                    for (int _j=0; _j<itemCounts[_i]; _j++)
                    {
                        nextLinks[_i][_j] = 0;
                    }
                }
            }
            recStore.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Used questions are counted in order, and each gets the link itemCounts minus the count
        // so far: with 10 questions where 2 and 5 are used, question 2 links to 9 and question 5
        // links to 8, one top index per used question.
        for (int _i=0; _i<3;_i++)
        {
            solvedCounts[_i] = 0;
            for (int _j=0; _j<itemCounts[_i]; _j++)
            {
                if ((_j%30)==0)
                    check = 1;
                if ((savedBits[_i][_j/30] & check)!=0)
                {
                    solvedCounts[_i]++;
                    nextLinks[_i][_j] = itemCounts[_i]-solvedCounts[_i];
                }
                else
                {
                    nextLinks[_i][_j] = 0;
                }
                check *= 2;
            }
        }
    }

/**
 *
 * Slides away the question and the other answers, centres the chosen
 * answer and starts the correct or wrong result animation.
 * @param newSlot ID of the chosen answer
 * @param wasCorrect True if the chosen answer is the correct one.
 * @see showMessage
 *
 */
    public void buildRow(int newSlot, boolean wasCorrect)
    {
        // Runs once an answer is picked. The question lines fly out sideways and the other answers
        // drop off the bottom. The chosen answer's lines move to the screen centre half an
        // animation later, and then the result phase begins.
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        redrawBoard();

        Card a;
        int _g1, _g;

        // The question lines alternate direction: even indexes slide right and odd ones slide
        // left.
        _g1 = 0; _g = groupStart[0];
        while(_g1 < _g) {
        int i = _g1++;
        a = (Card)cards.elementAt(i);
        if((i % 2) == 0)
            a.moveTo(a.x, a.y, screenWidth, a.y, animSteps, 0);
        else
            a.moveTo(a.x, a.y, -screenWidth, a.y, animSteps, 0);
        setCardPlain(a,true);
        }

        _g1 = groupStart[0]; _g = groupStart[newSlot];
        while(_g1 < _g) {
        int i = _g1++;
        a = (Card)cards.elementAt(i);
        a.moveTo(a.x, a.y, a.x, screenHeight, animSteps, 0);
        setCardPlain(a,true);
        }

        // The range ends after answer 3's lines, which is the last card when four answers exist.
        _g1 = groupStart[newSlot]+groupLength[newSlot]; _g = groupStart[3]+groupLength[3];
        while(_g1 < _g) {
        int i = _g1++;
        a = (Card)cards.elementAt(i);
        a.moveTo(a.x, a.y, a.x, screenHeight, animSteps, 0);
        setCardPlain(a,true);
        }

        // Centres the chosen answer's lines vertically: with centerY 160, a card height of 16 and
        // 3 lines, they settle at 136, 152 and 168.
        int nextRow = centerY-((Card.cardHeight)*groupLength[newSlot]/2);
        _g1 = groupStart[newSlot]; _g = groupStart[newSlot]+groupLength[newSlot];
        while(_g1 < _g) {
        int i = _g1++;
        a = (Card)cards.elementAt(i);
        a.moveTo(a.x, a.y, (centerX-(a.getWidth()/2)), nextRow, animSteps, animSteps/2);
        setCardPlain(a,true);
        nextRow += Card.cardHeight;
        }

        if(wasCorrect)
            phaseKind = PHASE_CORRECT;
        else
            phaseKind = PHASE_WRONG;

        mode = MODE_ANIMATE;
        stateTicks = 0;
        animTicks = 0;
        animDir = 1;

        // With per-answer buffers, only the chosen answer's lines are kept, so redrawFrame and
        // drawAll can treat the cards from index 0 on as the result row. groupStart no longer
        // matches until loadQuestion rebuilds it.
        if ((useBuffers) && (!singleImage))
        {
            int newLimit = cards.size()-(groupStart[newSlot]+groupLength[newSlot]);
            for (int _i=0; _i<newLimit; _i++)
                cards.removeElementAt(groupStart[newSlot]+groupLength[newSlot]);
            newLimit = groupStart[newSlot];
            for (int _i=0; _i<newLimit; _i++)
                cards.removeElementAt(0);
        }

        redrawFrame();
    }

/**
 *
 * Flies away all cards still on screen and drops in the closing message.
 * @param tooManyMisses True when the game ends because of too many wrong answers
 * @see buildRow
 *
 */
    public void showMessage(boolean tooManyMisses)
    {
        // Clears cards that have already left, flies the rest out sideways, then drops in a
        // message card and saves the used flags.
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        redrawBoard();
        Card a;
        int _g = 0;

        // Cards already off screen are removed; stepping _g back after removeElementAt keeps the
        // element that slid into that index from being skipped.
        while(_g < cards.size())
        {
            a = (Card)cards.elementAt(_g++);
            if(a.x <= -screenWidth
                    || a.x >= screenWidth
                    || a.y <= -Card.cardHeight
                    || a.y >= screenHeight)
            {
                cards.removeElementAt(--_g);
            }
        }

        _g = 0;
        int _g2 = cards.size();

        while(_g < _g2) {
        int i = _g++;
        a = (Card)cards.elementAt(i);
        // Each remaining card leaves sideways, even indexes to the right and odd ones to the left,
        // each starting half a move later than the one before.
        if((i % 2) == 0)
            a.moveTo(a.x, a.y, screenWidth, a.y, animSteps, i * animSteps/2);
        else
            a.moveTo(a.x, a.y, -screenWidth, a.y, animSteps, i * animSteps/2);
        }

        Card b = new Card();
        // Too many misses shows string 201 and leaves gameOver false. The other case has empty
        // text and sets gameOver, so drawAll shows endImage. Sounds 163 and 167 mark the two
        // outcomes.
        if(tooManyMisses)
        {
            b.setText(gameState.getString(201));
            animTicks = 0;
            animDir = 1;
            gameOver = false;
            playSoundIfOn(163);
        }
        else
        {
            b.setText("");
            animTicks = 0;
            animDir = 1;
            gameOver = true;
            playSoundIfOn(167);
        }
        int x = messageX-(b.getWidth()/2);
        // The message drops from above the screen to messageY over twice the usual steps, starting
        // half a move after the last departing card starts.
        b.moveTo(x,-Card.cardHeight,x,messageY - (Card.cardHeight/2), animSteps*2, (cards.size()*animSteps)/2);
        cards.addElement(b);

        mode = MODE_ANIMATE;
        phaseKind = PHASE_MESSAGE;
        stateTicks = 0;
        redrawFrame();
        // The flags are saved here, whichever way the game ended.
        saveData();
    }

/**
 *
 * Changes current group to show questions.
 * @param group ID of group to select
 *
 */
    public void selectGroup(int group)
    {
        // Out-of-range groups are ignored. Resetting levelAnswers, usedIds and recycling starts
        // the new group's quota and its question picking afresh.
        if (group<0 | group>2)
        {
            return;
        }
        currentGroup = group;
        levelAnswers = 0;
        usedIds.removeAllElements();
        recycling = false;
    }

/**
 *
 * Check the selected answer is right during the game.
 * @param selected index of chosen answer
 * @see showMessage
 * @see buildRow
 *
 */
    public void answer(int selected)
    {
        // Cleared answers cannot be chosen. The question is marked used at once, its link set to
        // itemCounts minus the new solvedCounts: with 10 questions, the first one answered links
        // to 9 and the second links to 8.
        if (cleared[selected])
            return;
        pauseTicks = 0;
        levelAnswers++;
        solvedCounts[currentGroup]++;
        nextLinks[currentGroup][currentId] = itemCounts[currentGroup]-solvedCounts[currentGroup];
        // buildRow runs before correct is set; update reads correct only on later ticks, once the
        // result image is shown.
        buildRow(selected,selected==correctId);
        if (selected!=correctId)
            correct = false;
        else
            correct = true;

        // Once every question in the group is used, the links and counts are wiped and recycling
        // switches loadQuestion to usedIds, so the group can go on without repeats in its current
        // pass.
        if (solvedCounts[currentGroup]==itemCounts[currentGroup])
        {
            recycling = true;
            for (int _i=0; _i<itemCounts[currentGroup]; _i++)
                nextLinks[currentGroup][_i] = 0;
            solvedCounts[currentGroup] = 0;
        }
    }

    public boolean containsId(int id)
    {
        // Linear scan; usedIds holds one entry per question shown in the current group.
        for (int _i=0; _i<usedIds.size(); _i++)
            if (((Integer)usedIds.elementAt(_i)).intValue()==id)
                return true;
        return false;
    }

/**
 *
 * Loads a question based on the current group, using
 * a random ID from that group. If an ID is already being
 * used, it'll keep searching for a free one. Then it loads
 * the question and all of its answers from stream.
 *
 */
    public void loadQuestion()
    {
        redrawBoard();
        cards.removeAllElements();
        // Stream 32 + 2g holds group g's texts and stream 33 + 2g its offset table, so group 1
        // reads streams 34 and 35.
        DataInputStream dis = new DataInputStream(GameState.openStream(32 + currentGroup*2));
        DataInputStream dis2 = new DataInputStream(GameState.openStream(33 + currentGroup*2));
        int offset = 0;

        try
        {
            // The random draw is bounded by the unused count. If it lands on a used question,
            // following links moves it to a higher index, and this repeats while that question is
            // also used.
            currentId = GameState.randomInt(itemCounts[currentGroup]-solvedCounts[currentGroup]);
            // After a group has been used up its links are cleared, so repeats in this pass are
            // avoided only through usedIds, stepping up to the next id not yet shown and wrapping
            // to 0 at the end of the group.
            if (recycling)
            {
                for (int _n=0; _n<itemCounts[currentGroup] && containsId(currentId); _n++)
                {
                    currentId++;
                    if (currentId>=itemCounts[currentGroup])
                        currentId = 0;
                }
            }
            else
            {
                while (nextLinks[currentGroup][currentId]!=0)
                    currentId = nextLinks[currentGroup][currentId];
            }
            Integer cur = new Integer(currentId);
            usedIds.addElement(cur);
            // The table starts with the question count, so question k's offset is the int at byte
            // 4k, and question 0 always starts at offset 0: question 3 skips 12 bytes and reads
            // the fourth int.
            if (currentId!=0)
            {
                dis2.skip(currentId*4);
                offset = dis2.readInt();
            }
            dis.skip(offset);
            questionText = dis.readUTF();

            // Answers are read correct one first, and each is placed in a random free slot, with
            // last linking taken slots onward to free ones. With four answers, drawing 1, 1, 1 and
            // 0 puts them in slots 1, 3, 2 and 0, so correctId becomes 1.
            int[] last = new int[answerCount];
            int lastC;
            lastC = answerCount;
            for (int _i=0; _i<answerCount; _i++)
            {
                int chosen = GameState.randomInt(lastC-_i);
                while (last[chosen]!=0)
                {
                    chosen = last[chosen];
                }

                // Each answer gets its slot number plus one as a prefix, such as 2. for slot 1,
                // matching keys 1 to 4 in update.
                cardTexts[chosen] = (chosen+1)+"."+dis.readUTF();
                last[chosen] = lastC-1-_i;
                if (_i==0) correctId = chosen;
            }
            dis.close();
            dis2.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The question's lines come first, starting at viewY, so groupStart[0] equals their count.
        wrapText(questionText,viewY);

        for (int _i=0; _i<answerCount; _i++)
        {
            // groupStart is taken before each wrap, so each answer's lines form a consecutive
            // range right after those of the previous answer.
            groupStart[_i] = cards.size();
            groupLength[_i] = wrapTextIndented(cardTexts[_i],rowOffsets[_i],_i);
        }


        layoutCards(1);

        mode = MODE_ANIMATE;
        phaseKind = PHASE_SLIDE_IN;
        stateTicks = 0;

        hintUsed = false;
            // Resets slots 0 to 3, the same four slots that revealAnswer addresses.
            for (int i = 0; i < 4; i++)
            {
                cleared[i] = false;
            }

        timeLeft = timeLimits[currentGroup];
        selectedSlot = 0;
        // The music id depends on the group, 164 for group 0, and loops until the next stopSounds.
        playMusic(164+currentGroup,true);
        redrawFrame();

    }

/**
 *
 * Similar to Card.fit, except it handles the whole paragraph and
 * adds the needed cards to the list.
 * @param text String to wrap
 * @return Number of cards generated.
 * @see Card.fit
 *
 */
    public int wrapText(String text, int startY)
    {
        // Each pass skips one leading space, asks Card.fit where a line of viewWidth ends, and
        // makes a Card one font height below the previous one. Text of one character or none
        // yields no cards.
        int textLength = text.length();
        int i = 0;
        int count = 0;

        while (i < textLength-1)
        {
            int start;
            start = 0;
            if (text.charAt(i) != ' ')
                start = i;
            else
                start = i + 1;
            i = Card.fit(text,start,viewWidth);
            Card line;
            line = new Card();
            line.setText(text.substring(start,i));
            // layoutCards later uses the line's x and y as the target of its entry move.
            line.moveTo(viewX,startY,viewX,0,0, 0);
            startY += Card.font.height();
            cards.addElement(line);
            count++;
        }
        return count;
    }

    public int wrapTextIndented(String text, int startY, int indentLevel)
    {
        int textLength = text.length();
        int i = 0;
        int count = 0;

        while (i < textLength-1)
        {
            int start;
            start = 0;
            if (text.charAt(i) != ' ')
                start = i;
            else
                start = i + 1;
            // Only the first line uses the full width. Later lines are shifted right by the
            // answer's indent and narrowed by the same amount, so every line ends at the view's
            // right edge.
            if (count<1)
                i = Card.fit(text,start,viewWidth);
            else
                i = Card.fit(text,start,viewWidth-Card.groupIndents[indentLevel]);
            Card line;
            line = new Card();
            line.setText(text.substring(start,i));
            if (count<1)
                line.moveTo(viewX,startY,viewX,0,0, 0);
            else
                line.moveTo(viewX + Card.groupIndents[indentLevel],startY,viewX,0,0, 0);
            startY += Card.font.height();
            cards.addElement(line);
            count++;
        }
        return count;
    }

/**
 *
 * Animates all cards currently being displayed.
 * @param moveMode Kind of entry movement, 1 picks one at random
 * @see buildRow
 *
 */
    public int layoutCards(int moveMode)
    {
        // Picks one of three timings: all cards move together over animSteps, each card starts
        // half a move after the one before, or the cards are staggered with half-length moves.
        int random = GameState.randomInt(3);
        int cardDelay = 0;
        int movetime = animSteps;
        if (random==1)
        {
            cardDelay = animSteps/2;
        }
        else if (random==2)
        {
            cardDelay = animSteps/2;
            movetime = animSteps/2;
        }
        int startingTime = 0;
        // With singleImage, the start time begins negative by one delay per question line, so the
        // answers start at 0: with cardDelay 4 and 3 question lines, those lines get -12, -8 and
        // -4.
        if (singleImage)
            startingTime = -cardDelay*groupStart[0];

        Card a;
        int val;
        int target;
        int targetY;
        // xRise and yRise are the view's right and bottom edges. Entry moves start there, at
        // -xRise, or one card height above the top.
        int xRise = viewX+viewWidth;
        int yRise = viewY+viewHeight;

        // Mode 1 is swapped for randomInt(14) + 2, one of the patterns below.
        if(moveMode == 1)
            moveMode=GameState.randomInt(14) + 2;

        int _g = 0; int _g1;
        switch(moveMode)
        {
            default:
                break;
            case 2:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = yRise;
                    targetY = a.y;
                    a.moveTo(a.x, target, a.x, targetY, movetime, startingTime);
                    startingTime += cardDelay;
                }
                break;
            case 3:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = -Card.cardHeight;
                    targetY = a.y;
                    a.moveTo(a.x,target, a.x,targetY, movetime, startingTime);
                    startingTime += cardDelay;
                }
                break;
            case 4:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = xRise;
                    targetY = a.y;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime += cardDelay;
                }
                break;
            case 5:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = -xRise;
                    targetY = a.y;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime += cardDelay;
                }
                break;
            case 6:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    // _g counts the cards, so alternate lines enter from opposite sides.
                    if((_g++ % 2) == 0) {
                        target = -xRise;
                        targetY = a.y;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    else {
                        target = xRise;
                        targetY = a.y;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    startingTime+=cardDelay;
                }
                break;
            case 7:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    if((_g++ % 2) == 0) {
                        target = a.x;
                        targetY = yRise;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    else {
                        target = a.x;
                        targetY = -Card.cardHeight;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    startingTime+=cardDelay;
                }
                break;
            case 8:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    // _g % 4 cycles the lines through entries from the top, right, bottom and
                    // left.
                    val = _g % 4;
                    switch(val)
                    {
                        case 0:
                            target = a.x;
                            targetY = -Card.cardHeight;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 1:
                            target = xRise;
                            targetY = a.y;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 2:
                            target = a.x;
                            targetY = yRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        default:
                            target = -xRise;
                            targetY = a.y;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                    }
                    _g++;
                    startingTime += cardDelay;
                }
                break;
            case 9:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = -xRise;
                    // Diagonal entries clamp the start y to 0 above or to yRise below.
                    targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime+=cardDelay;
                }
                break;
            case 10:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = xRise;
                    targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime+=cardDelay;
                }
                break;
            case 11:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = -xRise;
                    targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime+=cardDelay;
                }
                break;
            case 12:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    target = xRise;
                    targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                    a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    startingTime+=cardDelay;
                }
                break;
            case 13:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    if((_g++ % 2) == 0) {
                        target = -xRise;
                        targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    else {
                        target = xRise;
                        targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                        a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                    }
                    startingTime+=cardDelay;
                }
                break;
            case 14:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1);
                    ++_g1;
                    val = _g % 4;
                    switch(val)
                    {
                        case 0:
                            target = -xRise;
                            targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 1:
                            target = xRise;
                            targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 2:
                            target = -xRise;
                            targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        default:
                            target = xRise;
                            targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                    }
                    _g++;
                    startingTime+=cardDelay;
                }
                break;
            case 15:
                _g1 = 0;
                while(_g1 < cards.size())
                {
                    a = (Card) cards.elementAt(_g1++);
                    // Cycles through eight directions around the view; the straight entries always
                    // take animSteps.
                    val = _g % 8;
                    switch(val)
                    {
                        case 0:
                            a.moveTo(a.x,yRise, a.x,a.y, animSteps, startingTime);
                            break;
                        case 1:
                            target = -xRise;
                            targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 2:
                            target = -xRise;
                            targetY = a.y;
                            a.moveTo(target,targetY, a.x,a.y, animSteps, startingTime);
                            break;
                        case 3:
                            target = -xRise;
                            targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 4:
                            a.moveTo(a.x,-Card.cardHeight, a.x,a.y, animSteps, startingTime);
                            break;
                        case 5:
                            target = xRise;
                            targetY = (a.y - xRise) < 0 ? 0 : a.y - xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                        case 6:
                            target = xRise;
                            targetY = a.y;
                            a.moveTo(target,targetY, a.x,a.y, animSteps, startingTime);
                            break;
                        default:
                            target = xRise;
                            targetY = (a.y + xRise) > yRise ? yRise : a.y + xRise;
                            a.moveTo(target,targetY, a.x,a.y, movetime, startingTime);
                            break;
                    }
                    _g++;
                    startingTime+=cardDelay;
                }
                break;
        }

        // The question lines are reset, the same call update makes on every card when a key skips
        // the slide-in.
        for(_g = 0;_g < groupStart[0];_g += 1)
            ((Card) cards.elementAt(_g)).reset();

        // Returns the start time the next card would have had.
        return startingTime;
    }


/**
 *
 * Send a card to the bottom of the screen and make it scroll off.
 * @param a Card to move
 * @param delay Delay before starting the move
 * @see showMessage
 *
 */
    public void placeCard(Card a,int delay)
    {
        // Moves the card straight down to the bottom edge over animSteps.
        a.moveTo(a.x,a.y,a.x,getHeight(),animSteps,delay);
    }

    public void setCardPlain(Card a, boolean plain)
    {
        a.highlighted = !plain;

    }

/**
 *
 * Uses a life to remove two wrong answers.
 *
 */
    public void revealAnswer()
    {
        // Needs a life and no earlier hint for this question. The first draw, randomInt(3), picks
        // a slot to clear and switches to slot 3 if it hits the correct one. The second draw falls
        // back to slot 2, or to slot 3 if slot 2 is correct or already cleared. With correctId 1
        // and both draws 0, slot 0 is cleared first and then slot 2.
        if (lives<1 || hintUsed) return;
        redrawBoard();
        lives--;
        hintUsed = true;
        int a;
        a = GameState.randomInt(3);
        if (a==correctId)
        {
            for(int _g = groupStart[3];_g < groupStart[3]+groupLength[3];_g += 1)
                placeCard((Card)cards.elementAt(_g),0);
            cleared[3] = true;
        }
        else
        {
            for(int _g = groupStart[a];_g < groupStart[a]+groupLength[a];_g += 1)
                placeCard((Card)cards.elementAt(_g),0);
            cleared[a] = true;
        }
        a = GameState.randomInt(2);
        if (a==correctId || cleared[a])
        {
            if (correctId==2 || cleared[2])
            {
                for(int _g = groupStart[3];_g < groupStart[3]+groupLength[3];_g += 1)
                    placeCard((Card)cards.elementAt(_g),0);
                cleared[3] = true;
            }
            else
            {
                for(int _g = groupStart[2];_g < groupStart[2]+groupLength[2];_g += 1)
                    placeCard((Card)cards.elementAt(_g),0);
                cleared[2] = true;
            }
        }
        else
        {
            for(int _g = groupStart[a];_g < groupStart[a]+groupLength[a];_g += 1)
                placeCard((Card)cards.elementAt(_g),0);
            cleared[a] = true;
        }
        mode = MODE_ANIMATE;
        phaseKind = PHASE_HINT;
        stateTicks = 0;

        // If the highlight sat on a cleared answer, it moves to the first of slots 0 to 2 still
        // present, and that answer's lines are reset and highlighted at once.
        if (cleared[selectedSlot])
        {
            if (cleared[0])
                if (cleared[1])
                    selectedSlot = 2;
                else
                    selectedSlot = 1;
            else
                selectedSlot = 0;
            for(int _g = groupStart[selectedSlot];_g < groupStart[selectedSlot]+groupLength[selectedSlot];_g += 1)
            {
                Card card = (Card)cards.elementAt(_g);
                card.reset();
                setCardPlain(card,false);
            }
        }
        redrawFrame();
    }

    public void moveSelection(boolean up)
    {
        // A true up moves to a higher slot, which update binds to KEY_DOWN. Cleared slots are
        // skipped and the index wraps: with four answers, slots 2 and 3 cleared and slot 1
        // selected, it steps to 2, 3 and 4, wraps to 0 and stops there.
        for(int _g = groupStart[selectedSlot];_g < groupStart[selectedSlot]+groupLength[selectedSlot];_g += 1)
            setCardPlain((Card)cards.elementAt(_g),true);
        if (up)
        {
            selectedSlot++;
            while (selectedSlot<answerCount && cleared[selectedSlot])
                selectedSlot++;

            if (selectedSlot>=answerCount)
                selectedSlot = 0;

            while (selectedSlot<answerCount && cleared[selectedSlot])
                selectedSlot++;
        }
        else
        {
            selectedSlot--;
            while (selectedSlot>=0 && cleared[selectedSlot])
                selectedSlot--;

            if (selectedSlot<0)
                selectedSlot = answerCount-1;

            while (selectedSlot>=0 && cleared[selectedSlot])
                selectedSlot--;
        }
        for(int _g = groupStart[selectedSlot];_g < groupStart[selectedSlot]+groupLength[selectedSlot];_g += 1)
            setCardPlain((Card)cards.elementAt(_g),false);
    }

/**
 * Paints the board background into the buffer images.
 */
    public void redrawBoard()
    {
        // Wipes each buffer to the part of boardImage behind it, so cards painted afterwards leave
        // no trails; both buffers of an answer get the board at that answer's row offset.
        if (!useBuffers) return;
        bufferImages[0].getGraphics().drawImage(boardImage,-viewX,-viewY,Graphics.LEFT | Graphics.TOP);

        if (singleImage)
            return;
        for (int _i=1; _i<=(answerCount*2); _i+=2)
        {
            bufferImages[_i].getGraphics().drawImage(boardImage,-viewX,-rowOffsets[(_i-1)/2],Graphics.LEFT | Graphics.TOP);
            bufferImages[_i+1].getGraphics().drawImage(boardImage,-viewX,-rowOffsets[(_i-1)/2],Graphics.LEFT | Graphics.TOP);
        }
    }

/**
 * Paints the cards into the buffer images for the current phase.
 */
    public void redrawFrame()
    {
        // Nothing is done without buffers, because drawAll then draws the cards directly.
        Card each;
        if (!useBuffers) return;

        int _i, _j;

        if (singleImage)
        {
            // In single-image mode only the question lines are buffered, and not during the result
            // or message phases.
            if (phaseKind!=PHASE_CORRECT && phaseKind!=PHASE_WRONG && phaseKind!=PHASE_MESSAGE)
                for(_j = 0;_j < groupStart[0];_j += 1)
                {
                    each = (Card) cards.elementAt(_j);
                    each.paintTo(false,0,viewX,viewY);
                }
            return;
        }

        if (phaseKind==PHASE_CORRECT || phaseKind==PHASE_WRONG)
        {
            // The result row moves, so buffer 1 is refilled with the board behind the first
            // remaining card's y, and every card is painted relative to that row.
            int rowY = ((Card)cards.elementAt(0)).y;
            bufferImages[1].getGraphics().drawImage(boardImage,-viewX,-rowY,Graphics.LEFT | Graphics.TOP);
            for (_j=0; _j<cards.size(); _j++)
            {
                each = (Card)cards.elementAt(_j);
                each.paintTo(false,1,viewX,rowY);
            }
            return;
        }
        else if (phaseKind==PHASE_MESSAGE)
        {
            int rowY = ((Card)cards.elementAt(0)).y;
            bufferImages[1].getGraphics().drawImage(boardImage,-viewX,-rowY,Graphics.LEFT | Graphics.TOP);
            // Only card 0 is painted into buffer 1, at its own row.
            each = (Card)cards.elementAt(0);
            each.paintTo(false,1,viewX,rowY);
            return;
        }

        for(_j = 0;_j < groupStart[0];_j += 1)
        {
            each = (Card) cards.elementAt(_j);
            each.paintTo(false,0,viewX,viewY);
        }
        for(_i = 0;_i < answerCount; _i++) {
            for(_j = groupStart[_i];_j < groupStart[_i]+groupLength[_i];_j += 1) {
                each = (Card) cards.elementAt(_j);

                // Each answer's lines are painted twice, with paintTo's flag clear into buffer
                // 2i+1 and set into 2i+2, so drawAll can swap in the highlighted one by
                // selectedSlot without repainting.
                each.paintTo(false,(_i*2)+1,viewX,rowOffsets[_i]);
                each.paintTo(true,(_i*2)+2,viewX,rowOffsets[_i]);
            }
        }
    }

    /**
     * Update things like animation and key handling
     * @param elapsed The time elapsed between the call to this method and the last one
     */
    public void update(long elapsed)
    {
        // Keys act only on the first frame they appear, since keysHeld records whether any key was
        // down in the previous frame.
        long keys = getKeyState();
        if (mode==MODE_ANSWER)
        {
            // Time runs down only while answering and is clamped at 0.
            timeLeft-=elapsed;
            for(int _g = 0;_g < cards.size();_g += 1)
                ((Card) cards.elementAt(_g)).step();

            if (timeLeft<0)
                timeLeft = 0;

            if (!keysHeld)
            {
                // Digits 1 to 4 pick answer slots 0 to 3 directly and 0 asks for a hint. Fire, 5
                // or, with alternateKeys, the right soft key take the highlighted answer.
                if ((keys & KEY_1)>0)
                {
                    answer(0);
                }
                else if ((keys & KEY_2)>0)
                {
                    answer(1);
                }
                else if ((keys & KEY_3)>0)
                {
                    answer(2);
                }
                else if ((keys & KEY_4)>0)
                {
                    answer(3);
                }
                else if ((keys & KEY_0)>0)
                {
                    revealAnswer();
                }
                else if (((keys & KEY_FIRE)>0) || (((keys & KEY_5)>0) | (alternateKeys && (keys & SOFT_RIGHT)>0)))
                {
                    answer(selectedSlot);
                }
                else if ((keys & KEY_DOWN)>0)
                {
                    moveSelection(true);
                }
                else if ((keys & KEY_UP)>0)
                {
                    moveSelection(false);
                }
            }
        }
        else if (mode == MODE_ANIMATE)
        {
            // A new key press after the first two ticks skips the slide-in: every card is reset
            // and answering starts with answer 0 highlighted.
            if (phaseKind==PHASE_SLIDE_IN && !keysHeld && stateTicks>1 && keys!=0)
            {
                for(int _g = 0;_g < cards.size();_g += 1)
                    ((Card) cards.elementAt(_g)).reset();
                mode = MODE_ANSWER;
                timeLeft = timeLimits[currentGroup];
                for (int _g=0; _g<groupLength[0]; _g++)
                    setCardPlain((Card)cards.elementAt(groupStart[0]+_g),false);
            }
            else
            {
            int count = 0;
            stateTicks++;
            // The step results are summed, and a total of 0 is taken to mean that every card has
            // come to rest.
            for(int _g = 0;_g < cards.size();_g += 1)
                count+=((Card) cards.elementAt(_g)).step();
            if(count == 0) {
            if(phaseKind == PHASE_SLIDE_IN) {
                timeLeft = timeLimits[currentGroup];
                mode = MODE_ANSWER;
                for (int _g=0; _g<groupLength[0]; _g++)
                    setCardPlain((Card)cards.elementAt(groupStart[0]+_g),false);
            }
            else if (phaseKind==PHASE_HINT)
            {
                mode = MODE_ANSWER;
            }
            else if (phaseKind==PHASE_CORRECT || phaseKind==PHASE_WRONG)
            {
                if (animDir==1)
                {
                    // The result closes on a new key once drawAll has grown the image fully. It
                    // also closes on its own once pauseTicks is set to -1, after the image has
                    // stayed whole for more than animSteps paints.
                    if (((keys>0 && !keysHeld && animTicks>=animSteps*2) || pauseTicks==-1))
                    {
                        pauseTicks = 0;
                        // The time bonus scales with the group: a bonus of 100 with 7000 ms left
                        // in group 1 gives 100 + 7000 * 2 / 5 = 2900.
                        if (correct)
                            score += scoreBonus[currentGroup]+(timeLeft*(currentGroup+1)/5);
                        // Meeting the quota moves to the next group, or after the last group marks
                        // the game as over.
                        if (levelAnswers>=quotas[currentGroup])
                        {
                            if (currentGroup<2)
                                selectGroup(currentGroup+1);
                            else
                                gameOver = true;
                        }

                        // animTicks restarts just below the fully grown value with direction -1,
                        // so drawAll shrinks the image while every card drops off the bottom.
                        animTicks = animSteps*2-1;
                        animDir = -1;
                        if (correct)
                            playSoundIfOn(162);
                        else
                        {
                            wrongCount++;
                            playSoundIfOn(161);
                        }
                            for (int _g=0; _g<cards.size(); _g++)
                                placeCard((Card)cards.elementAt(_g),0);
                    }
                }
                else if (animDir==-1)
                {
                    // MODE_NEXT then waits for the image to close.
                    mode = MODE_NEXT;
                }
            }
            else if ((keys > 0) && (!keysHeld))
            {
                // In the message phase a new key press ends the game through gameState.
                gameState.endGame();
                return;
            }
            }
            // The hint phase returns to answering after animSteps ticks, even if the removed
            // answers are still moving.
            if (stateTicks>=animSteps && phaseKind==PHASE_HINT)
                mode = MODE_ANSWER;
            }
        }
        else if (mode==MODE_NEXT)
        {
            // Waits until drawAll has counted animTicks below 2 before moving on. Too many misses
            // leads to the failure message instead of another question.
            if (wrongCount<=maxMisses)
            {
                if (animTicks<2)
                {
                    if (!gameOver)
                    {
                        loadQuestion();
                    }
                    else
                    {
                        showMessage(false);
                    }
                }
            }
            else
            {
                if (animTicks<2)
                {
                    showMessage(true);
                }
            }
            // timeLeft is held at 0 between questions, so the timer shows zero.
            timeLeft = 0;
        }

        // Recorded last so that the next frame can tell a held key from a new one.
        if (keys>0)
            keysHeld = true;
        else
            keysHeld = false;

    }

    /**
     * Before screen 2 only the loading view is drawn. Otherwise it draws the board full screen,
     * then the buffered question and answers, lives, counters, result image, score and timer, and
     * finally the cards clipped to the view.
     */
    public void drawAll(Graphics g)
    {
        if (game.screen != 2)
        {
            drawLoading(g);
            return;
        }
        if (mode==MODE_ANSWER || mode==MODE_ANIMATE || mode==MODE_NEXT)
        {
            g.drawImage(boardImage,0,0,Graphics.LEFT | Graphics.TOP);
            if ((useBuffers) && (!singleImage))
            {
                if (phaseKind!=PHASE_CORRECT && phaseKind!=PHASE_WRONG && phaseKind!=PHASE_MESSAGE)
                {
                    g.drawImage(bufferImages[0],viewX,viewY,Graphics.LEFT | Graphics.TOP);
                    // The selected answer's highlighted buffer is drawn in place of its plain one.
                    for (int _i=1; _i<=(answerCount*2); _i+=2)
                        if (selectedSlot!=(_i-1)/2)
                            g.drawImage(bufferImages[_i],viewX,rowOffsets[(_i-1)/2],Graphics.LEFT | Graphics.TOP);
                        else
                            g.drawImage(bufferImages[_i+1],viewX,rowOffsets[(_i-1)/2],Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    // In the result and message phases, buffer 1 holds the remaining row and
                    // follows the first card's y as it moves.
                    int rowY = ((Card)cards.elementAt(0)).y;
                    g.drawImage(bufferImages[1],viewX,rowY,Graphics.LEFT | Graphics.TOP);
                }
            }
            else
            if (singleImage && phaseKind!=PHASE_CORRECT && phaseKind!=PHASE_WRONG && phaseKind!=PHASE_MESSAGE)
            {
                g.drawImage(bufferImages[0],viewX,viewY,Graphics.LEFT | Graphics.TOP);
            }

            // One decoration per remaining life, up to the three positions read from config.
            for (int _i=0; _i<lives; _i++)
            {
                g.drawImage(decoImage,decoX[_i],decoY[_i],Graphics.LEFT | Graphics.TOP);
            }

            // The wrong counter and the group counter show only the values 0 to 2; other values
            // draw nothing.
            if (wrongCount==0)
            {
                wrongCounter.setValue(0);
                wrongCounter.draw(g,wrongCounterX,wrongCounterY);
            }
            else if (wrongCount==1)
            {
                wrongCounter.setValue(1);
                wrongCounter.draw(g,wrongCounterX,wrongCounterY);
            }
            else if (wrongCount==2)
            {
                wrongCounter.setValue(2);
                wrongCounter.draw(g,wrongCounterX,wrongCounterY);
            }

            if (currentGroup==0)
            {
                groupCounter.setValue(0);
                groupCounter.draw(g,groupCounterX,groupCounterY);
            }
            else if (currentGroup==1)
            {
                groupCounter.setValue(1);
                groupCounter.draw(g,groupCounterX,groupCounterY);
            }
            else if (currentGroup==2)
            {
                groupCounter.setValue(2);
                groupCounter.draw(g,groupCounterX,groupCounterY);
            }

            if (phaseKind==PHASE_CORRECT)
            {
                // animTicks advances once per paint. For the first animSteps paints nothing is
                // drawn while the cards move, the next animSteps paints grow a centred clip over
                // the image, and afterwards the image stays whole while pauseTicks counts. With a
                // 96-pixel-wide image and animSteps 8, an animTicks of 12 clips it to 4 * 12 = 48
                // pixels.
                if (animTicks<animSteps)
                {
                    animTicks+=animDir;
                }
                else if (animTicks<animSteps*2)
                {
                    int clipWidth = (animTicks-animSteps)*(correctImage.getWidth()/animSteps);
                    int clipHeight = (animTicks-animSteps)*(correctImage.getHeight()/animSteps);
                    animTicks+=animDir;
                    g.setClip((getWidth()-clipWidth)/2,(getHeight()-clipHeight)/2,clipWidth,clipHeight);
                    g.drawImage(correctImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    g.drawImage(correctImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                    // After more than animSteps whole paints, pauseTicks becomes -1, which update
                    // takes as the signal to close the result.
                    if (pauseTicks>animSteps)
                        pauseTicks = -1;
                    else
                        pauseTicks++;
                }
            }
            else if (phaseKind==PHASE_WRONG)
            {
                // Uses the same timing as the correct image, applied to wrongImage.
                if (animTicks<animSteps)
                {
                    animTicks+=animDir;
                }
                else if (animTicks<animSteps*2)
                {
                    int clipWidth = (animTicks-animSteps)*(wrongImage.getWidth()/animSteps);
                    int clipHeight = (animTicks-animSteps)*(wrongImage.getHeight()/animSteps);
                    animTicks+=animDir;
                    g.setClip((getWidth()-clipWidth)/2,(getHeight()-clipHeight)/2,clipWidth,clipHeight);
                    g.drawImage(wrongImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    g.drawImage(wrongImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                    if (pauseTicks>animSteps)
                        pauseTicks = -1;
                    else
                        pauseTicks++;
                }
            }
            // The clip is restored before the counters are drawn, so the result image's clip does
            // not cut them.
            g.setClip(0,0,getWidth(),getHeight());

            // Five score digits from ten-thousands down to units, each scoreGap + 2 pixels right
            // of the previous one: a score of 2900 draws 0, 0, 2, 9, 0.
            scoreCounter.setValue(score/10000);
            scoreCounter.draw(g,scoreX,scoreY);
            scoreCounter.setValue((score%10000)/1000);
            scoreCounter.draw(g,scoreX+scoreGap+2,scoreY);
            scoreCounter.setValue((score%1000)/100);
            scoreCounter.draw(g,scoreX+2*scoreGap+4,scoreY);
            scoreCounter.setValue((score%100)/10);
            scoreCounter.draw(g,scoreX+3*scoreGap+6,scoreY);
            scoreCounter.setValue(score%10);
            scoreCounter.draw(g,scoreX+4*scoreGap+8,scoreY);

            // The timer shows seconds as two digits: 7400 ms draws 0 and 7.
            int timeLeftMs = (int)timeLeft;
            scoreCounter.setValue(timeLeftMs/10000);
            scoreCounter.draw(g,timerX,timerY);
            scoreCounter.setValue((timeLeftMs%10000)/1000);
            scoreCounter.draw(g,timerX+scoreGap+2,timerY);

            // Cards are clipped to the question area, so lines entering or leaving vanish at its
            // edges; the end image sets its own clip.
            g.setClip(viewX,viewY,viewWidth,viewHeight);
            if (phaseKind==PHASE_MESSAGE && gameOver)
            {
                if (animTicks<animSteps)
                {
                    // The end image grows from the centre over animSteps paints, by the same clip
                    // rule as the result images.
                    int clipWidth = animTicks*(endImage.getWidth()/animSteps);
                    int clipHeight = animTicks*(endImage.getHeight()/animSteps);
                    animTicks+=animDir;
                    g.setClip((getWidth()-clipWidth)/2,(getHeight()-clipHeight)/2,clipWidth,clipHeight);
                    g.drawImage(endImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    g.drawImage(endImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            else if (!useBuffers && !singleImage)
            {
                for(int _i = 0;_i < cards.size();_i += 1)
                    ((Card) cards.elementAt(_i)).draw(g);
            }
            else if (singleImage)
            {
                // In single-image mode the question comes from buffer 0, so only the answer lines
                // from groupStart[0] on are drawn; in the message phase only card 0 is drawn.
                if (phaseKind!=PHASE_MESSAGE)
                    for(int _i = groupStart[0];_i < cards.size();_i += 1)
                        ((Card) cards.elementAt(_i)).draw(g);
                else
                    ((Card) cards.elementAt(0)).draw(g);
            }

            g.setClip(0,0,getWidth(),getHeight());

            return;
        }
    }

    /**
     * @return the current score
     */
    public int getScore()
    {
        return score;
    }
}
