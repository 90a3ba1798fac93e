import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Reads the config and the texts, creates the game screen and shows the
 * title (screen 7), the menu (screen 1) and the game (screen 2).
 */
public class GameState extends MIDlet implements CommandListener
{
    /** Resource ids of the config and the texts, both plain text of id=value lines */
    static final int CONFIG = 1;
    static final int TEXTS = 3;

    /** Text ids of the menu and the final score */
    static final int TEXT_TITLE = 100;
    static final int TEXT_NEW_GAME = 101;
    static final int TEXT_SOUND_ON = 102;
    static final int TEXT_SOUND_OFF = 103;
    static final int TEXT_EXIT = 104;
    static final int TEXT_SCORE = 105;

    static Random random = new Random();

    /** The screen shown: 7 title and loading, 1 menu, 2 game */
    public int screen;
    /** The screen last asked for */
    public int nextScreen;
    public boolean soundOn = true;
    /** Set once the level data has been loaded */
    public boolean levelLoaded;

    Hashtable config;
    Hashtable texts;
    QuizCanvas canvas;
    List menu;

    public void startApp()
    {
        if (canvas != null)
            return;
        config = readTable(CONFIG);
        texts = readTable(TEXTS);
        canvas = new QuizCanvas(this);

        menu = new List(getString(TEXT_TITLE), List.IMPLICIT);
        menu.append(getString(TEXT_NEW_GAME), null);
        menu.append(getString(soundOn ? TEXT_SOUND_ON : TEXT_SOUND_OFF), null);
        menu.append(getString(TEXT_EXIT), null);
        menu.setCommandListener(this);

        setScreen(7);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.stopThreads();
        canvas.stopSounds();
    }

    /** The menu's choices: new game, sound on or off, exit. */
    public void commandAction(Command c, Displayable d)
    {
        int item = menu.getSelectedIndex();
        if (item == 0)
        {
            setScreen(2);
        }
        else if (item == 1)
        {
            soundOn = !soundOn;
            menu.set(1, getString(soundOn ? TEXT_SOUND_ON : TEXT_SOUND_OFF), null);
        }
        else
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Shows screen n: 7 the title while the level loads, 1 the menu, 2 a new game. Leaving a
     * game stops its thread and its sounds.
     */
    public void setScreen(int n)
    {
        show(n, null);
    }

    /** Ends the game: shows the final score, then the menu. */
    public void endGame()
    {
        show(1, new Alert(getString(TEXT_TITLE), getString(TEXT_SCORE) + " " + canvas.getScore(), null, null));
    }

    /** As setScreen, with an alert shown before the menu. */
    void show(int n, Alert alert)
    {
        nextScreen = n;
        if (screen == 2 && n != 2)
        {
            canvas.stopThreads();
            canvas.stopSounds();
        }
        screen = n;
        if (n == 1)
        {
            if (alert == null)
                Display.getDisplay(this).setCurrent(menu);
            else
                Display.getDisplay(this).setCurrent(alert, menu);
            return;
        }
        if (n == 2)
            canvas.resetGame();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThreads();
    }

    public int getConfig(int id)
    {
        String value = (String)config.get(new Integer(id));
        return (value == null) ? 0 : Integer.parseInt(value);
    }

    public String getString(int id)
    {
        return (String)texts.get(new Integer(id));
    }

    public Image loadImage(int id)
    {
        try
        {
            return Image.createImage(resourceName(id, ".png"));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Named as playMusic names the sounds: "/_" plus the id in upper-case hex. */
    static String resourceName(int id, String extension)
    {
        return "/_" + Integer.toHexString(id).toUpperCase() + extension;
    }

    public static InputStream openStream(int id)
    {
        return GameState.class.getResourceAsStream(resourceName(id, ".bin"));
    }

    /** @return 0 to n-1 */
    public static int randomInt(int n)
    {
        return random.nextInt(n);
    }

    public static byte[] createBuffer(int size)
    {
        return new byte[size];
    }

    /** Reads the id=value lines of a text resource; lines starting with # are comments. */
    static Hashtable readTable(int id)
    {
        Hashtable table = new Hashtable();
        try
        {
            InputStreamReader in = new InputStreamReader(
                    GameState.class.getResourceAsStream(resourceName(id, ".txt")), "UTF-8");
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read())
                text.append((char)c);
            text.append('\n');
            String all = text.toString();
            int start = 0;
            for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start))
            {
                String line = all.substring(start, end).trim();
                start = end + 1;
                int equals = line.indexOf('=');
                if (equals > 0 && line.charAt(0) != '#')
                    table.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())),
                            line.substring(equals + 1).trim());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return table;
    }
}
