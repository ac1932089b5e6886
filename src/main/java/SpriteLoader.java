/*
 * Reads every sprite once, at construction, from one packed resource, in the order of spriteNames,
 * and hands them out by file name. Each entry is an 8-byte header followed by length-prefixed
 * image frames, which readSpriteSet decodes. getSprite gives the stored sprite to the first caller
 * for a name, and a copy sharing its images to every later caller. Any exception during loading
 * silently ends the loop and leaves the remaining slots null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * This class handles the sprite loading.
 */
public class SpriteLoader
{
    public final String[] spriteNames = {
        "arrow1.kspr", "arrow2.kspr", "game1.kspr", "game2.kspr", "game3.kspr", "game5.kspr",
        "kiloosplash.kspr", "menubg.kspr", "support.kspr",
        "bface1.kspr", "bface2.kspr", "bface3.kspr",
        "gface1.kspr", "gface2.kspr", "gface3.kspr"
    };

    public boolean[] loaded = new boolean[spriteNames.length];
    public Sprite[] sprites = new Sprite[spriteNames.length];
    public int current = 0;
    public int total;

    /**
     * Maps a signed byte onto 0..255. For example, -1 (0xFF) becomes -1 + 256 = 255, while
     * non-negative values come back unchanged.
     */
    static final public int toUnsigned(byte b)
    {
        if (b < 0)
        {
            return b + 256;
        }

        return b;
    }


    public SpriteLoader()
    {
        int    frameCount, width, height;
        String dataFile = "/data/data.dat";
        DataInputStream input;
        byte[] buffer;

        try
        {
            input = openResource(dataFile);
            buffer = new byte[8];

            Sprite spriteData = null;
            for (int i = 0; i < spriteNames.length; i++)
            {
                readFully(input, buffer);
                // Header layout: byte 3 must equal 17 before any frames are read, and byte 2 is
                // the frame count. Bytes 4-5 and 6-7 are width and height, high byte first; for
                // example 0x00, 0xB0 gives 176.
                if ((buffer[3] & 0xFF) == 17)
                {
                    frameCount = buffer[2] & 0xFF;
                    width  = ((buffer[4] & 0xFF) << 8) | ((buffer[5] & 0xFF));
                    height = ((buffer[6] & 0xFF) << 8) | ((buffer[7] & 0xFF));

                    spriteData = readSpriteSet(input, frameCount, width, height);
                }
                else
                {
                    System.out.println("wrong format!");
                }

                // Clearing loaded means the first request for each name receives this stored
                // sprite itself.
                loaded[i]  = false;
                sprites[i] = spriteData;
            }
            closeStream(input);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Get a loaded Sprite by its file name, or null if the name is unknown.
     */
    public Sprite getSprite(String filename)
    {
        int i = 0;
        while ((i < spriteNames.length) && (!filename.equals(spriteNames[i])))
        {
            i++;
        }

        if (i < spriteNames.length)
        {
            if (!loaded[i])
            {
                // The first request claims the stored sprite. Later requests get a copy with its
                // own position and frame but the same images.
                loaded[i] = true;
                return sprites[i];
            }
            else
            {
                // The original is already in use, so make a copy and return it instead.
                return new Sprite(sprites[i]);
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * Utility methods for the file handling.
     *
     * @param	name	Resource path+name
     * @return null if the stream could not be created
     */
    public static DataInputStream openResource(String name)
    {
        DataInputStream input;

        try
        {
            // The absolute path is looked up from the root of the application's resources.
            // getResourceAsStream returns null when nothing is found; that is not an exception, so
            // the catch does not handle it.
            InputStream is = "".getClass().getResourceAsStream(name);
            input = new DataInputStream(is);
        }
        catch (Exception e)
        {
            input = null;
        }

        return input;
    }


    /**
     * Returns false when close throws. Setting the parameter to null does not affect the caller's
     * reference.
     */
    public static boolean closeStream(DataInputStream input)
    {
        try
        {
            input.close();
            input = null;
        }
        catch (Exception closeException)
        {
            return false;
        }

        return true;
    }


    /**
     * Loops because read may return fewer bytes than requested. With an 8-byte buffer, a first
     * read of 5 bytes is followed by a request for the remaining 3. The loop stops when the buffer
     * is full or read returns -1. The result is false only when an exception is thrown.
     */
    public static boolean readFully(DataInputStream input, byte[] buffer)
    {
        int bytesRead   = 0;
        int totalBytes  = 0;
        int bytesToRead = buffer.length;

        try
        {
            do
            {
                bytesRead   = input.read(buffer, totalBytes, bytesToRead - totalBytes);
                totalBytes += bytesRead;
            }
            while ((bytesRead != -1) && (totalBytes < bytesToRead));
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }


    private static Sprite readSpriteSet(DataInputStream input, int numSprites, int width, int height)
    {
        int        length;
        Sprite   sprite;
        byte[]   data;

        sprite      = new Sprite();
        sprite.frames     = new Image[numSprites];
        sprite.width      = width;
        sprite.height     = height;
        sprite.frameCount = numSprites;

        try
        {
            // Example size: bytes 00 00 01 2C give 0 + 0 + 256 + 44 = 300 bytes of image data.
            for (int i = 0; i < numSprites; i++)
            {
                // Each frame is a big-endian PNG size followed by the PNG data.
                length = ((input.read() & 0xFF) << 24);
                length = length + ((input.read() & 0xFF) << 16);
                length = length + ((input.read() & 0xFF) <<  8);
                length = length + ( input.read() & 0xFF);

                data = new byte[length];
                readFully(input, data);

                // If an exception occurs, reading stops. Later frame slots stay null and the
                // partly filled sprite is still returned; Sprite.draw skips null frames.
                sprite.frames[i] = Image.createImage(data, 0, data.length);
                data = null;
            }
        }
        catch (Exception e)
        {
        }

        return sprite;
    }
}
