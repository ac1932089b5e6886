/*
 * Holds a set of frame images plus the current frame index, size, screen position and a visibility
 * flag. draw paints only the current frame, with its top-left corner at x,y. Copies made with the
 * copy constructor share the same frames array. Nulling entries through release or
 * releaseOtherFrames on one sprite therefore empties those frames for every copy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements the actual sprite functionality.
 */
public class Sprite
{
    public Image[]	frames;
    public int		frame = 0;
    public int		frameCount, width, height;
    public int 	x,y;
    public boolean	visible = true;


    public Sprite()
    {
    }


    /**
     * Only the images and size are carried over. The copy starts at position 0,0 on frame 0 and is
     * visible.
     */
    public Sprite(Sprite original)
    {
        frames     = original.frames;
        frameCount = original.frameCount;
        width      = original.width;
        height     = original.height;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }


    /**
     * An index at or above frames.length is ignored and the current frame is kept.
     */
    public void setFrame(int currentFrame)
    {
        if (currentFrame < frames.length)
        {
            frame = currentFrame;
        }
    }


    public void release()
    {
        if (frames != null)
        {
            for (int i = 0; i < frames.length; i++)
            {
                frames[i] = null;
            }
            frames = null;
        }
    }


    public void releaseOtherFrames()
    {
        for (int i = 0; i < frameCount; i++)
        {
            if (i != frame)
            {
                frames[i] = null;
            }
        }
    }


    public void draw(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        // Skips drawing once frames was released or the current frame was nulled.
        if (frames != null && frames[frame] != null)
        {
            g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
