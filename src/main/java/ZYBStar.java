/*
 * Entry point of the MIDlet. The first constructed instance builds the shared sprite loader, save
 * store and time-seeded random, and wires them into the splash, game and menu objects. startApp
 * shows the splash and starts the single game thread. run then walks a fixed sequence: splash,
 * then the menu loop, then the game loop unless the menu requested exit, and finally ends the
 * MIDlet. The static fields hold error codes (SaveStore returns several of them), key codes, a
 * speed value and the screen size.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 *  This class handles the initialisation of ZYBStar.
 */
public class ZYBStar extends MIDlet implements Runnable
{
    public static ZYBStar instance;
    public Thread gameThread;
    public SplashCanvas  splash;
    public MenuScreen    screen;
    public PopstarGame   logic;
    public SpriteLoader  loader;

    public static int ERR_WRITE = -3;
    public static int ERR_NO_STORE = -4;
    public static int ERR_NONE = -1;
    public static int ERR_READ = -2;

    public static int SPEED = 20;

    public static int NO_TOUCH = -30000;

    public static int KEY_UP = -1;
    public static int KEY_DOWN = -2;
    public static int KEY_LEFT = -3;
    public static int KEY_RIGHT = -4;
    public static int KEY_LEFT_SOFT = -6;
    public static int KEY_RIGHT_SOFT = -7;

    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 144;

    /**
     *  Constructor.
     */
    public ZYBStar()
    {
        SaveStore store = new SaveStore();
        Random random = new Random(System.currentTimeMillis());

        // A second construction while instance is still set leaves all of its fields null.
        // destroyApp clears instance.
        if (instance == null)
        {
            instance = this;

            // The loader is created first because the SplashCanvas constructor fetches its sprites
            // from it.
            loader = new SpriteLoader();
            splash = new SplashCanvas(loader);
            logic  = new PopstarGame(this, loader, store, random);
            screen = new MenuScreen(this, loader, logic, store, random);
        }
    }


    public Font getLargeFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public Font getMediumFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public Font getSmallFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Start up this MIDlet.
     */
    public void startApp()
    {
        // A resume after a pause finds the game thread already running, and the display kept.
        if (gameThread != null)
            return;
        Display.getDisplay(this).setCurrent(splash);
        // startApp returns at once, and the blocking splash, menu and game steps all run on this
        // thread.
        gameThread = new Thread(this);
        gameThread.start();
    }


    public void run()
    {
        splash.showSplash();

        Display.getDisplay(this).setCurrent(screen);
        screen.run();

        // When the menu asked to exit, the game is skipped. Otherwise the chosen faces, selections
        // and gender are passed to the game before it is shown. Dropping the screen reference
        // stops this MIDlet from holding the menu afterwards.
        if (!screen.exitRequested)
        {
            logic.setFaces(screen.currentFaceSprites(), screen.getFaceSelections(), screen.genderIndex);
            screen = null;
            Display.getDisplay(this).setCurrent(logic);
            logic.run();
        }

        // Reached on the game thread once the menu loop returns, and the game loop too when it
        // ran; it tells the platform the MIDlet has ended.
        destroyApp(false);
    }


    public void pauseApp()
    {
    }

    /**
     * Destroy/exit this MIDlet.
     */
    public void destroyApp(boolean forced)
    {
        notifyDestroyed();
        instance = null;
    }
}
