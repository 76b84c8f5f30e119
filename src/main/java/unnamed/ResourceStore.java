package unnamed;

import java.io.UnsupportedEncodingException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The languages the game ships (from /hdr), the current language's texts (/text_XX.bin) and the
 * settings blocks kept in the record store "settings" (block b is record b+1).
 */
public final class ResourceStore
{
    private static final String[] suffixes = {"_en", "_fr", "_it", "_de", "_es"};

    /** The current language's texts by id; ImageLoader.load reads them. */
    static char[][] texts;

    /** /hdr: u8 count L, L locale indexes (0 _en .. 4 _es), u8 default locale index. */
    private static byte[] header;
    private static int languageIndex;
    private static int mode;

    public static void setHeader(byte[] hdr)
    {
        header = hdr;
    }

    /** wanted when /hdr lists it, else -1 minus the default locale index. */
    public static int findLanguageIndex(int wanted)
    {
        int count = header[0] & 255;
        for (int i = 1; i <= count; i++)
        {
            if ((header[i] & 255) == wanted)
            {
                return wanted;
            }
        }
        return -1 - (header[count + 1] & 255);
    }

    public static void setLanguageIndex(int index)
    {
        languageIndex = index;
    }

    public static void setMode(int value)
    {
        mode = value;
    }

    /**
     * Loads the texts of locale (0 _en .. 4 _es) from /text_XX.bin: u16 BE count, then per id a
     * u16 BE byte length and that many UTF-8 bytes. scratch is not used.
     */
    public static void loadLanguageChars(int locale, CharSlice scratch)
    {
        byte[] data = ResourceLoader.readResource("/text" + suffixes[locale] + ".bin");
        char[][] table = new char[(data[0] & 255) << 8 | data[1] & 255][];
        int p = 2;
        try
        {
            for (int i = 0; i < table.length; i++)
            {
                int len = (data[p] & 255) << 8 | data[p + 1] & 255;
                table[i] = new String(data, p + 2, len, "UTF-8").toCharArray();
                p += 2 + len;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            return;
        }
        texts = table;
    }

    /** Settings block number block, or null when it was never written. */
    public static byte[] readLanguageBlock(int block) throws RecordStoreException
    {
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore("settings", false);
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }
        try
        {
            return store.getNextRecordID() > block + 1 ? store.getRecord(block + 1) : null;
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public static void writeLanguageBlock(int block, byte[] data) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore("settings", true);
        try
        {
            while (store.getNextRecordID() <= block + 1)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(block + 1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
