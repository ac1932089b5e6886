/*
 * Shows a full-screen white canvas with one centred image: the splash sprite first, then the
 * support sprite. The constructor fetches both sprites from the loader and only then sets ready,
 * so paint draws nothing before that. showSplash blocks its calling thread and switches stage
 * between the two repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas
{
    public Sprite splashImage;
    public Sprite supportImage;

    public boolean ready = false;

    /**
     * paint draws the support image when this is 1 and the splash image for any other value.
     */
    public int stage = 0;

    public void refresh()
    {
        repaint();
    }


    public SplashCanvas(SpriteLoader loader)
    {
        splashImage = loader.getSprite("kiloosplash.kspr");
        supportImage = loader.getSprite("support.kspr");
        ready = true;
    }


    public void paint(Graphics g)
    {
        if (!ready)
        {
            return;
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (stage == 1)
        {
            // Centring example: a 100x40 image on a 176x144 canvas is placed at ((176-100)/2,
            // (144-40)/2) = (38, 52).
            supportImage.setPosition((getWidth() - supportImage.width) / 2, (getHeight() - supportImage.height) / 2);
            supportImage.draw(g);
        }
        else
        {
            splashImage.setPosition((getWidth() - splashImage.width) / 2, (getHeight() - splashImage.height) / 2);
            splashImage.draw(g);
        }
    }


    /**
     * Blocks for about 4.5 seconds in all. repaint only queues a paint, so each sleep gives the
     * queued frame time to be shown. An interrupted sleep just ends that wait early.
     */
    public void showSplash()
    {
        refresh();
        try
        {
            Thread.sleep(1500);
        }
        catch (Exception e)
        {
        }

        stage = 1;

        refresh();
        try
        {
            Thread.sleep(3000);
        }
        catch (Exception e)
        {
        }
    }
}
