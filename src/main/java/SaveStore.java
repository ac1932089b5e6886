import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class provides the saved data functionality for ZYB Star.
 */
public class SaveStore
{
    public String  recordName = "PopstarRecord";


    /**
     * Is there a record store set up?
     */
    public boolean exists()
    {
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores == null)
        {
            return false;
        }

        for (int i = 0; i < recordStores.length; i++)
        {
            if (recordName.equals(recordStores[i]))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Little-endian, 8 bytes from pos: the least significant byte comes first.
     */
    private void writeLong(byte[] data, int pos, long value)
    {
        for (int i = 0; i < 8; i++)
        {
            data[pos++] = (byte)((value >> (i*8)) & 0xFF);
        }
    }

    /**
     * Reverses writeLong. The cast to long happens before the shift, so bytes 4 to 7 are not lost
     * to int shifting.
     */
    private long readLong(byte[] data, int pos)
    {
        long value = 0;

        for (int i = 0; i < 8; i++)
        {
            value += (long) SpriteLoader.toUnsigned(data[pos + i]) << (i*8);
        }

        return value;
    }


    /**
     * Little-endian, 4 bytes from pos; e.g. 300 (0x12C) is written as 2C 01 00 00.
     */
    private void writeInt(byte[] data, int pos, int value)
    {
        for (int i = 0; i < 4; i++)
        {
            data[pos++] = (byte)((value >> (i*8)) & 0xFF);
        }
    }

    private void writeByte(byte[] data, int pos, byte value)
    {
        data[pos] = value;
    }


    /**
     * Bytes are made unsigned before shifting, and the sum wraps as an int, so negative values
     * come back; e.g. FF FF FF FF reads as -1.
     */
    private int readInt(byte[] data, int pos)
    {
        int value = 0;

        for (int i = 0; i < 4; i++)
        {
            value += (SpriteLoader.toUnsigned(data[pos + i]) << (i*8));
        }

        return value;
    }

    private int readByte(byte[] data, int pos)
    {
        return SpriteLoader.toUnsigned(data[pos]);
    }

    /**
     * Keeps only the low 8 bits of each char, then adds a zero terminator, using length()+1 bytes.
     * The array needs that much room from pos.
     */
    private void writeString(String text, byte[] data, int pos)
    {
        for (int i = 0; i < text.length(); i++)
        {
            data[pos++] = (byte)(text.charAt(i));
        }
        data[pos++] = '\0';
    }


    /**
     * Reads up to the first zero byte, giving chars 0 to 255. With no zero byte before the end of
     * data, it throws ArrayIndexOutOfBoundsException.
     */
    private String readString(byte[] data, int pos)
    {
        String text = "";

        while (data[pos] != '\0')
        {
            text = text + ((char) SpriteLoader.toUnsigned(data[pos]));
            pos++;
        }

        return text;
    }


    /**
     * Read the saved data.
     */
    public int load(MenuScreen menu, PopstarGame game)
    {
        // Returns 0 on success, ERR_NO_STORE when there is no store, and other negative codes on
        // failure. Values go straight into the fields of menu and game.
        if (exists())
        {
            // Now get hold of the record
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(recordName, false);
            }
            catch (RecordStoreNotFoundException e)
            {
                // NotFound and Full are subclasses of RecordStoreException, so they must be caught
                // before it.
                return -11;
            }
            catch (RecordStoreFullException e)
            {
                return -13;
            }
            catch (RecordStoreException e)
            {
                return -12;
            }


            // Since there should only be the one record, read that in.
            byte[] data;
            try
            {
                // The buffer is a fixed 150 bytes. A longer record makes getRecord throw, and load
                // then returns ERR_READ.
                data = new byte[150];
                store.getRecord(1, data, 0);
            }
            catch (Exception e)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception closeException)
                {
                }
                return ZYBStar.ERR_READ;
            }

            int pos = 0;

            game.idResponse = readString(data, pos);
            // Skips the string and its terminator. All later offsets are relative to this pos.
            pos += game.idResponse.length() + 1;

            game.playerName = readString(data, pos);
            pos += game.playerName.length() + 1;

            game.lastSaveTime = readLong(data, pos + 0);
            game.ageMillis  = readLong(data, pos + 8);

            // Data...
            menu.faceSelections[0]      = readInt(data, pos + 16);
            menu.faceSelections[1]      = readInt(data, pos + 20);
            menu.faceSelections[2]      = readInt(data, pos + 24);

            game.fame        = readInt(data, pos + 28);
            game.credits     = readInt(data, pos + 32);
            game.fullness    = readInt(data, pos + 36);
            game.mood        = readInt(data, pos + 40);
            game.appearance  = readInt(data, pos + 44);
            game.gearValue   = readInt(data, pos + 48);
            game.skill       = readInt(data, pos + 52);
            menu.genderIndex = readInt(data, pos + 56);

            // Any non-zero byte counts as owned. The number of bytes read follows
            // gearOwned.length, so it must match the length used when saving.
            for (int i = 0; i < game.gearOwned.length; i++)
            {
                if (readByte(data, pos + 60 + i) == 0)
                {
                    game.gearOwned[i] = false;
                }
                else
                {
                    game.gearOwned[i] = true;
                }
            }

            // Finish up
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                return ZYBStar.ERR_WRITE;
            }
        }
        else
        {
            return ZYBStar.ERR_NO_STORE;
        }

        return 0;
    }


    /**
     * Write out the saved data.
     */
    public int save(PopstarGame game)
    {
        // Delete the existing records...
        try
        {
            // The store usually does not exist on the first save, so the exception is expected.
            // Deleting means the store reopens empty, and the record is added as record 1.
            RecordStore.deleteRecordStore(recordName);
        }
        catch (Exception e)
        {
            // Ignore exceptions
        }


        // Now get hold of the record
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(recordName, true);
        }
        catch (RecordStoreNotFoundException e)
        {
            return -11;
        }
        catch (RecordStoreFullException e)
        {
            return -13;
        }
        catch (RecordStoreException e)
        {
            return -12;
        }


        // Since there should only be the one record, do a little fiddling to see if we
        // need to add a record or not.
        int recordCount;
        try
        {
            // Zero means the record must be added rather than set.
            recordCount = store.getNumRecords();
        }
        catch (Exception e)
        {
            return ZYBStar.ERR_READ;
        }


        // The save format is as follows.
        // Record 1
        //  Bytes
        //    0..x     = id response
        //    x+1...y  = name
        //
        //    y+1...y+8   Application time of last save.
        //    y+9...y+16  Age time of character when we saved.
        //
        // Offsets below are relative to y+1.
        //
        // Menu screen...
        //    int faceSelections[0]      16 to 19
        //    int faceSelections[1]      20 to 23
        //    int faceSelections[2]      24 to 27
        //
        //    fame         28 to 31
        //    credits      32 to 35
        //    fullness     36 to 39
        //    mood         40 to 43
        //    appearance   44 to 47
        //    gearValue    48 to 51
        //    skill        52 to 55
        //    genderIndex  56 to 59
        //    gearOwned    60 onwards, one byte each



        byte[] data = new byte[150];

        // Everything must fit in 150 bytes: both string lengths + 2 + 60 + gearOwned.length. E.g.
        // names of 10 and 8 chars put gear at 80, so up to 70 entries fit. An overflow throws and
        // is not caught.
        int pos = 0;
        writeString(game.idResponse, data, pos);
        pos += game.idResponse.length() + 1;

        writeString(game.playerName, data, pos);
        pos += game.playerName.length() + 1;

        // The current clock time is stored here, not the character's age, which follows it.
        writeLong(data, pos + 0, System.currentTimeMillis());
        writeLong(data, pos + 8, game.ageMillis);

        // Data...
        writeInt(data, pos + 16, game.faceSelections[0]);
        writeInt(data, pos + 20, game.faceSelections[1]);
        writeInt(data, pos + 24, game.faceSelections[2]);
        writeInt(data, pos + 28, game.fame);
        writeInt(data, pos + 32, game.credits);
        writeInt(data, pos + 36, game.fullness);
        writeInt(data, pos + 40, game.mood);
        writeInt(data, pos + 44, game.appearance);
        writeInt(data, pos + 48, game.gearValue);
        writeInt(data, pos + 52, game.skill);
        writeInt(data, pos + 56, game.genderIndex);

        for (int i = 0; i < game.gearOwned.length; i++)
        {
            int value = 0;
            if (game.gearOwned[i])
            {
                value = 1;
            }
            writeByte(data, pos + 60 + i, (byte) value);
        }


        // Write the data to the record store and finish up
        try
        {
            if (recordCount == 0)
            {
                // The whole 150-byte buffer is always written, matching the buffer size load reads
                // into.
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception closeException)
            {
            }
            return ZYBStar.ERR_WRITE;
        }

        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            return -5;
        }

        return 0;
    }
}
