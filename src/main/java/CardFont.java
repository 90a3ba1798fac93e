/*
 * Wraps one plain, medium system font: the cards get their line height and text widths from it,
 * and draw text with its top-left corner at x, y in the given colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The font of the cards: the phone's own system font.
 */
public class CardFont
{
    Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);

    public int height()
    {
        return font.getHeight();
    }

    public int width(String text)
    {
        return font.stringWidth(text);
    }

    public void draw(Graphics g, String text, int x, int y, int color)
    {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text,x,y,Graphics.LEFT | Graphics.TOP);
    }
}
