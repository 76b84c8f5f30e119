/*
 * Stand-in for the maker's SDK base class com.ea.sdk.SDKMIDlet, which can't be had. It holds only
 * the members the game calls: the running instance, pause and resume with the paused time, an
 * application property and quitting. The game's own MIDlet extends it and tells the game of a
 * pause or a resume.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    /** The running instance. */
    public static SDKMIDlet a;
    /** True while the game is hidden or paused. */
    public boolean a_3;
    /** Time spent paused, taken off the clock the game runs on. */
    public long a_4;
    private long pausedAt;

    /** Resume after a pause. */
    public void a() {
        if (a_3) {
            a_4 += System.currentTimeMillis() - pausedAt;
            a_3 = false;
        }
    }

    /** Pause. */
    public void b() {
        if (!a_3) {
            pausedAt = System.currentTimeMillis();
            a_3 = true;
        }
    }

    /** An application property, such as MIDlet-Version; null when it is not set. */
    public static String a(String key) {
        return a == null ? null : a.getAppProperty(key);
    }

    /** Quit the application. */
    public static void c() {
        try {
            a.destroyApp(true);
        } catch (Exception e) {
            // quitting goes on
        }
        a.notifyDestroyed();
    }
}
