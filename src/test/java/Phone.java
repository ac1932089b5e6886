import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator 2.0.2 booted headless with ZYBStar, as its launcher does, with the
 * record store kept in memory for the whole test run. The MIDlet's classes live in the emulator's
 * class loader, so the game is reached by reflection and driven by keys and soft commands.
 */
public class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Common common;

    /** Starts a fresh ZYBStar and waits until the splash has handed over to the main menu. */
    public static synchronized Object start() throws Exception
    {
        if (common == null)
        {
            System.setProperty("java.awt.headless", "true");
            common = new Common(new EmulatorContext()
            {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name)
                {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
            });
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "ZYBStar")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        common.initMIDlet(true);
        Object menu = waitFor(() -> get(midlet(), "screen"), 3000);
        waitFor(() -> current() == menu, 8000);
        waitFor(() -> get(menu, "running"), 3000);
        return menu;
    }

    /** Removes the game's save, so the next start sees none. */
    public static void clearSave()
    {
        try
        {
            RecordStore.deleteRecordStore("PopstarRecord");
        }
        catch (Exception e)
        {
            // there was none
        }
    }

    public static Object midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A key as the handset sends it, waited for: the display hands keys on from a queue. */
    public static void key(int code) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    /** Moves a list's selection to the row, once the list has been drawn, and confirms it. */
    public static void pick(Object list, int row) throws Exception
    {
        waitFor(() -> (Integer) get(list, "visibleCount") > 0, 3000);
        for (int i = 0; i < 20 && index(list) != row; i++)
        {
            key(index(list) < row ? DOWN : UP);
        }
        accept();
    }

    static int index(Object list)
    {
        return (Integer) get(list, "selectedRow") + (Integer) get(list, "scrollTop");
    }

    /** Clears the save and plays the new-game screens as the lad "J", up to the game's menu. */
    public static Object play() throws Exception
    {
        clearSave();
        start();
        accept();
        accept();
        key('5');
        accept();
        accept();
        return enterGame();
    }

    /** Waits for the game canvas and accepts its opening message. */
    public static Object enterGame() throws Exception
    {
        Object game = get(midlet(), "logic");
        waitFor(() -> current() == game && (Boolean) get(game, "started"), 3000);
        accept();
        waitFor(() -> state(game) == -1, 1000);
        return game;
    }

    /** The state of the menu screen or the game canvas. */
    public static int state(Object screen)
    {
        return (Integer) get(screen, "state");
    }

    /** Waits out the 2 s during which the game ignores keys after a choice. */
    public static void waitOutSplash() throws Exception
    {
        Thread.sleep(2100);
    }

    /** Saves the game through its own SaveStore. */
    public static void save(Object game) throws Exception
    {
        if (get(game, "faceSelections") == null)
        {
            set(game, "faceSelections", new int[3]);
        }
        call(get(game, "recordStore"), "save", game);
    }

    /** The int at this offset after the two strings of the saved record (see SaveStore.save). */
    public static int savedInt(int offset) throws Exception
    {
        byte[] data = saved();
        int pos = string(data, 0).length() + 1;
        pos += string(data, pos).length() + 1 + offset;
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | data[pos + 3] << 24;
    }

    static byte[] saved() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("PopstarRecord", false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** The zero-ended string at this position of the saved record. */
    public static String savedString(int pos) throws Exception
    {
        return string(saved(), pos);
    }

    static String string(byte[] data, int pos) throws Exception
    {
        int end = pos;
        while (data[end] != 0)
        {
            end++;
        }
        return new String(data, pos, end - pos, "ISO-8859-1");
    }

    /** Calls the method of that name on the MIDlet's object. */
    public static Object call(Object target, String name, Object... args) throws Exception
    {
        for (Method method : target.getClass().getMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void accept()
    {
        command("leftCommand");
    }

    public static void back()
    {
        command("rightCommand");
    }

    static void command(String side)
    {
        Displayable canvas = current();
        Command command = (Command) get(canvas, side);
        if (command == null)
        {
            throw new AssertionError("no " + side + " on " + canvas);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, canvas);
    }

    public static Object get(Object target, String name)
    {
        try
        {
            return field(target, name).get(target);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static Field field(Object target, String name) throws Exception
    {
        return (target instanceof Class ? (Class<?>) target : target.getClass()).getField(name);
    }

    public interface Probe
    {
        Object value() throws Exception;
    }

    /** Polls until the probe gives a value other than null and false, and returns it. */
    public static Object waitFor(Probe probe, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            Object value = probe.value();
            if (value != null && !Boolean.FALSE.equals(value))
            {
                return value;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
