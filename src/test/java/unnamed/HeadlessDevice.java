package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default J2SE device with an in-memory record store, as
 * org.microemu.app.Headless does, without starting a MIDlet: enough for Image, Font and RMS in
 * unit tests.
 */
final class HeadlessDevice
{
    private static boolean ready;

    static synchronized void setUp() throws Exception
    {
        if (!ready)
        {
            System.setProperty("java.awt.headless", "true");
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            ((Common)field.get(new Headless())).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            ready = true;
        }
    }
}
