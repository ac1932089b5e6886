import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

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
        waitFor(() -> (Boolean) get(menu, "running") ? menu : null, 3000);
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

    /** A key as the handset sends it. */
    public static void key(int code)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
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
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass())
        {
            try
            {
                return type.getField(name);
            }
            catch (NoSuchFieldException e)
            {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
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
