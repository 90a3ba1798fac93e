import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws one frame of an image strip of equal frames side by side: a digit of the score or the
 * timer, or the misses or the group.
 */
public class Counter
{
    Image strip;
    int frameWidth, frameHeight;
    int value;

    public Counter(Image strip, int frameWidth, int frameHeight)
    {
        this.strip = strip;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public void draw(Graphics g, int x, int y)
    {
        g.drawRegion(strip,value*frameWidth,0,frameWidth,frameHeight,Sprite.TRANS_NONE,x,y,Graphics.LEFT | Graphics.TOP);
    }
}
