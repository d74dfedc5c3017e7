/*
 * Keeps the list of scheduled recordings in memory and in one SharedPreferences JSON string, and
 * keeps a single AlarmManager alarm aimed at the earliest recording still to come. Every entry
 * point with a Context first calls init, which loads the stored list once per process and turns
 * any entry left as recording back into scheduled. add and remove change the map under LOCK, then
 * save and reschedule. dueNow lets the started service pick what to record now. All reads and
 * writes of items hold LOCK.
 */
package app.syralix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geplande opnames. State leeft in één json-prefs-sleutel ("list" in "rec"); RecordService
 * neemt ze op en schrijft status + bytes. Eén alarm start de service voor de volgende opname.
 */
final class Recorder {

    /** One recording. status is scheduled, recording, done or failed; from and until in ms. */
    static final class R {
        /**
         * New entries start as scheduled; file is an absolute path, and bytes holds the written
         * size that the service reports.
         */
        String id, title, url, ua, file, status = "scheduled";
        long from, until, bytes;
        boolean cu; // catch-up: klaar zodra de download af is

        /**
         * A null ua is stored as an empty string. Another null field drops its key, because
         * org.json put removes a key whose value is null, and of then reads that key back as an
         * empty string.
         */
        JSONObject json() throws Exception {
            JSONObject j = new JSONObject();
            j.put("id", id); j.put("title", title); j.put("url", url); j.put("ua", ua == null ? "" : ua);
            j.put("file", file); j.put("status", status);
            j.put("from", from); j.put("until", until); j.put("bytes", bytes); j.put("cu", cu);
            return j;
        }

        /**
         * Missing keys are tolerated: strings become empty, numbers 0 and cu false, and a missing
         * status falls back to scheduled.
         */
        static R of(JSONObject j) {
            R r = new R();
            r.id = j.optString("id"); r.title = j.optString("title"); r.url = j.optString("url");
            r.ua = j.optString("ua"); r.file = j.optString("file");
            r.status = j.optString("status", "scheduled");
            r.from = j.optLong("from"); r.until = j.optLong("until"); r.bytes = j.optLong("bytes");
            r.cu = j.optBoolean("cu");
            return r;
        }
    }

    // Het alarm gaat zo lang voor de start af; RecordService slaapt tot from.
    private static final long LEAD = 60 * 1000;

    /**
     * prefs and items stay null until init, and a null items is what tells init to load.
     */
    private static SharedPreferences prefs;
    /**
     * A LinkedHashMap keeps insertion order, so list and the saved JSON show recordings in the
     * order they were added; replacing an existing id keeps its old position.
     */
    private static Map<String, R> items;
    private static final Object LOCK = new Object();

    static void init(Context c) {
        synchronized (LOCK) {
            // Only the first call per process loads; later calls return at once. Host.launch sets
            // items to null to force a reload.
            if (items != null) return;
            prefs = c.getApplicationContext().getSharedPreferences("rec", Context.MODE_PRIVATE);
            items = new LinkedHashMap<>();
            try {
                // A corrupt stored string keeps the entries read before the failure and throws
                // nothing to the caller.
                JSONArray a = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    R r = R.of(a.getJSONObject(i));
                    // If the stored array has the same id twice, the later entry's data wins but
                    // keeps the first one's position.
                    items.put(r.id, r);
                }
            } catch (Exception ignored) {}
            // Geen thread van dit proces neemt ze nog op: opnieuw inplannen.
            for (R r : items.values()) if ("recording".equals(r.status)) r.status = "scheduled";
        }
    }

    /**
     * save assumes init has already set prefs. apply writes asynchronously, so the map is the live
     * copy.
     */
    static void save() {
        synchronized (LOCK) {
            JSONArray a = new JSONArray();
            // If one entry fails to serialise, the loop stops there and only the entries before it
            // are saved.
            try { for (R r : items.values()) a.put(r.json()); } catch (Exception ignored) {}
            prefs.edit().putString("list", a.toString()).apply();
        }
    }

    /**
     * Returns the shared object, not a copy, so a change to it reaches the next save.
     */
    static R get(String id) {
        synchronized (LOCK) { return items.get(id); }
    }

    static boolean exists(String id) {
        synchronized (LOCK) { return items.containsKey(id); }
    }

    /** Geplande opnames die nu (of binnen LEAD) beginnen en nog niet voorbij zijn. */
    static List<R> dueNow(long now) {
        // Example with now at 10:00:00: an entry from 10:00:30 to 11:00 is due, since 30 s is
        // within LEAD. An entry from 10:02 is not due yet. An entry that ended at 09:59 is skipped
        // even though it is still scheduled.
        List<R> due = new ArrayList<>();
        synchronized (LOCK) {
            for (R r : items.values())
                if ("scheduled".equals(r.status) && r.from <= now + LEAD && r.until > now) due.add(r);
        }
        return due;
    }

    /** Opname plannen; een bestaande id wordt vervangen. */
    static void add(Context c, String id, String url, String title, long from, long until, boolean cu, String ua) {
        // init comes first so the map and prefs exist before the put and save.
        init(c);
        R r = new R();
        r.id = id; r.url = url; r.title = title; r.from = from; r.until = until; r.cu = cu; r.ua = ua;
        // Recordings go into the download folder, named from the id after Downloads.safe with a
        // .ts ending.
        r.file = new File(Downloads.dir(c), Downloads.safe(id) + ".ts").getAbsolutePath();
        synchronized (LOCK) { items.put(id, r); }
        // save and schedule run after LOCK is released and each take it again, so schedule sees
        // the new entry and may move the alarm earlier.
        save();
        schedule(c);
    }

    static String list(Context c) {
        init(c);
        JSONArray out = new JSONArray();
        synchronized (LOCK) {
            for (R r : items.values()) {
                try {
                    JSONObject j = new JSONObject();
                    j.put("id", r.id); j.put("title", r.title); j.put("status", r.status);
                    j.put("from", r.from); j.put("until", r.until); j.put("bytes", r.bytes);
                    // Only finished recordings expose a file URL to the page; the others give an
                    // empty string.
                    j.put("file", "done".equals(r.status) ? "file://" + r.file : "");
                    out.put(j);
                } catch (Exception ignored) {}
            }
        }
        return out.toString();
    }

    /** Een lopende opname stopt bij het volgende blok en RecordService wist dan zijn bestand. */
    static void remove(Context c, String id) {
        init(c);
        R r;
        // The entry leaves the map under LOCK first, so a later dueNow or schedule no longer sees
        // it.
        synchronized (LOCK) { r = items.remove(id); }
        if (r == null) return;
        // Only an entry that is not recording deletes its file here; for an entry that never
        // started, no file exists and the delete just returns false.
        if (!"recording".equals(r.status)) new File(r.file).delete();
        save();
        schedule(c);
    }

    /** Eén alarm voor de volgende geplande opname; geannuleerd als er geen meer is. */
    static void schedule(Context c) {
        init(c);
        // Long.MAX_VALUE means no candidate. next becomes the smallest from among scheduled
        // entries that have not yet ended.
        long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
        synchronized (LOCK) {
            // Een gemiste opname (eind voorbij) telt niet mee, anders gaat het alarm steeds meteen af.
            for (R r : items.values())
                if ("scheduled".equals(r.status) && r.until > now && r.from < next) next = r.from;
        }
        Intent i = new Intent(c, RecordService.class);
        // The same request code 0, the same Intent and FLAG_UPDATE_CURRENT make every call use one
        // PendingIntent, so setting or cancelling replaces the previous alarm instead of adding
        // another. From API 26 the alarm starts a foreground service.
        PendingIntent pi = Build.VERSION.SDK_INT >= 26
            ? PendingIntent.getForegroundService(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : PendingIntent.getService(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Example: with next at 20:00:00 the alarm is set for 19:59:00. An entry whose start has
        // passed but whose end has not gives a time in the past, and AlarmManager fires such an
        // alarm at once.
        if (next == Long.MAX_VALUE) am.cancel(pi);
        else am.set(AlarmManager.RTC_WAKEUP, next - LEAD, pi);
    }
}
