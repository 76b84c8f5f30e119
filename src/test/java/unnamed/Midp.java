/*
 * Installs a MicroEmulator stub in MIDletBridge so MIDP record stores live in memory; tests call
 * memoryRecordStores before touching record storage, and each call puts in a new
 * MemoryRecordStoreManager.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Test set-up: MicroEmulator's MIDP classes with record stores held in memory. */
final class Midp
{
    static void memoryRecordStores()
    {
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        // Only getRecordStoreManager does real work; the other callbacks return null or false or
        // do nothing, and checkPermission returns 1 for every permission.
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }
}
