import javax.microedition.lcdui.Graphics;

/**
 * One line of text on the game screen, a line of the question, of an answer or of the closing
 * message. It is drawn at x, y and can slide from one place to another.
 */
public class Card
{
    /** Height of one line */
    static int cardHeight;
    /** Inset of the text in its card */
    static int textMarginX, textMarginY;
    static CardFont font;
    /** Per answer slot, how far its second and later lines are moved right */
    static int[] groupIndents;
    static int textColor, highlightColor;
    static QuizCanvas canvas;

    public int x, y;
    /** True marks the highlighted answer */
    public boolean highlighted;

    String text = "";
    int fromX, fromY, toX, toY;
    /** Ticks of the move; 0 once the card is still */
    int steps;
    /** Ticks gone since the move was asked for, negative while it waits */
    int ticks;

    static void init(GameState game, QuizCanvas canvas, int textColor, int highlightColor)
    {
        font = new CardFont();
        cardHeight = font.height();
        // The indent is the width of the slot's "N." prefix.
        groupIndents = new int[canvas.answerCount];
        for (int i=0; i<canvas.answerCount; i++)
            groupIndents[i] = font.width((i+1)+".");
        Card.canvas = canvas;
        Card.textColor = textColor;
        Card.highlightColor = highlightColor;
    }

    /**
     * @return the end of the longest piece of text from start that fits in width, broken at a
     * space where there is one, and at least one character past start.
     */
    static int fit(String text, int start, int width)
    {
        int end = start+1;
        while (end < text.length() && font.width(text.substring(start,end+1))+2*textMarginX <= width)
            end++;
        if (end == text.length())
            return end;
        int space = text.lastIndexOf(' ',end);
        return (space > start) ? space : end;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getWidth()
    {
        return font.width(text)+2*textMarginX;
    }

    /**
     * Puts the card at from; step then moves it to to in steps ticks once delay ticks have
     * passed. A negative delay counts as ticks already gone; steps 0 leaves the card where it is.
     */
    public void moveTo(int fromX, int fromY, int toX, int toY, int steps, int delay)
    {
        x = this.fromX = fromX;
        y = this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.steps = steps;
        ticks = -delay;
    }

    /** @return 1 while the card waits or moves, 0 once it is still */
    public int step()
    {
        if (steps == 0)
            return 0;
        ticks++;
        if (ticks >= steps)
        {
            reset();
        }
        else if (ticks > 0)
        {
            x = fromX+(toX-fromX)*ticks/steps;
            y = fromY+(toY-fromY)*ticks/steps;
        }
        return 1;
    }

    /** Ends the move at once, at its destination. */
    public void reset()
    {
        if (steps == 0)
            return;
        x = toX;
        y = toY;
        steps = 0;
    }

    public void draw(Graphics g)
    {
        font.draw(g,text,x+textMarginX,y+textMarginY,highlighted ? highlightColor : textColor);
    }

    /** Draws the card into the canvas's buffer image, at x - originX, y - originY. */
    public void paintTo(boolean highlighted, int buffer, int originX, int originY)
    {
        font.draw(canvas.bufferImages[buffer].getGraphics(),text,x-originX+textMarginX,y-originY+textMarginY,
                highlighted ? highlightColor : textColor);
    }
}
