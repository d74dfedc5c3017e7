/*
 * Offers a casting API that never finds, connects to or controls a device. available() and
 * connected() return false, queries return empty or zero values such as "[]", "" and "NONE", and
 * each action returns without effect.
 */
package app.syralix;

import android.app.Activity;

/**
 * No-op cast-implementatie: `available()` is altijd false en alle acties doen niets.
 */
public class Caster {
    /**
     * Callback type for cast events, as a type string and a JSON payload; the constructor does not
     * keep it and nothing here invokes it.
     */
    public interface Listener {
        void onCastEvent(String type, String json);
    }

    public Caster(Activity a, Listener l) {}

    public boolean available() { return false; }

    public void scan(boolean active) {}

    public String devices() { return "[]"; }

    public void connect(String id) {}

    public void disconnect() {}

    public boolean connected() { return false; }

    public String device() { return ""; }

    public void release() {}

    public String state() { return "NONE"; }

    public long time() { return 0; }

    public long duration() { return 0; }

    public float volume() { return 0f; }

    public void load(String url, String mime, String title, String poster, boolean autoplay, long resumeMs) {}

    public void play() {}

    public void pause() {}

    public void seek(long ms) {}

    public void stop() {}

    public void setVolume(float v) {}

    public void setSubs(String url, String mime, String lang, String label) {}

    public void poll() {}
}
