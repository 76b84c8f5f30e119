package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The saved career: chunk records 1 to 4 in a record store of its own, "save". */
public final class RecordStorage
{
    private static final String STORE = "save";

    /** True when record id exists and holds data, i.e. that chunk has been saved. */
    public static boolean hasRecord(int id)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE, false);
            return store.getRecordSize(id) > 0;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            close(store);
        }
    }

    /** Makes sure record id exists, adding empty records up to it. */
    public static void createRecord(int id) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try
        {
            while (store.getNextRecordID() <= id)
            {
                store.addRecord(null, 0, 0);
            }
        }
        finally
        {
            close(store);
        }
    }

    public static byte[] readRecord(int id) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try
        {
            byte[] data = store.getRecord(id);
            return data == null ? new byte[0] : data;
        }
        finally
        {
            close(store);
        }
    }

    public static void writeRecord(int id, byte[] data) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try
        {
            store.setRecord(id, data, 0, data.length);
        }
        finally
        {
            close(store);
        }
    }

    private static void close(RecordStore store)
    {
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // nothing more to do with a store that will not close
        }
    }
}
