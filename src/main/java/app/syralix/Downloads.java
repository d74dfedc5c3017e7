/*
 * Keeps the download queue as an insertion-ordered map of E records, loaded once from the "list"
 * key in the "dl2" preferences and written back as a JSON array. start, list and remove serve
 * callers; next, exists, save and cancelId link to DownloadService, which edits the same E objects
 * from its worker thread. Map access goes through LOCK, while the service sets item fields outside
 * it. Insertion order is queue order. init also takes over finished downloads from the older "dl"
 * store, which it then clears.
 */
package app.syralix;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads op een eigen achtergrond-service (DownloadService). State leeft in één
 * json-prefs-sleutel ("list" in "dl2"); de service schrijft voortgang + status.
 */
final class Downloads {

    /**
     * One download record; status is pending, running, done or failed, bytes and total count
     * bytes, and t is the creation time in milliseconds.
     */
    static final class E {
        String id, url, ext, title, meta, ua, file, status = "pending";
        long bytes, total, t;

        /**
         * A null ua is stored as an empty string, which fetch treats as no custom User-Agent.
         */
        JSONObject json() throws Exception {
            JSONObject j = new JSONObject();
            j.put("id", id); j.put("url", url); j.put("ext", ext); j.put("title", title); j.put("meta", meta);
            j.put("status", status); j.put("file", file); j.put("ua", ua == null ? "" : ua);
            j.put("bytes", bytes); j.put("total", total); j.put("t", t);
            return j;
        }

        /**
         * Missing keys fall back to ext "mp4", meta "{}", status "pending" and 0 for the numbers.
         */
        static E of(JSONObject j) {
            E it = new E();
            it.id = j.optString("id"); it.url = j.optString("url"); it.ext = j.optString("ext", "mp4");
            it.title = j.optString("title"); it.meta = j.optString("meta", "{}");
            it.status = j.optString("status", "pending"); it.file = j.optString("file");
            it.ua = j.optString("ua");
            it.bytes = j.optLong("bytes"); it.total = j.optLong("total"); it.t = j.optLong("t");
            return it;
        }
    }

    private static SharedPreferences prefs;
    private static Map<String, E> items;
    static volatile String cancelId; // id van de download die de service moet afbreken

    private static final Object LOCK = new Object();
    /**
     * Time of the last write, used to limit save(false) to one write per 3 seconds.
     */
    private static long lastSave;

    /** Neemt afgeronde downloads uit de oude DownloadManager-opslag ("dl") over en ruimt de rest op. */
    private static void migrate(Context c) {
        // Called from init while LOCK is held and after items is loaded, so the duplicate check
        // below sees the current list.
        SharedPreferences old = c.getApplicationContext()
            .getSharedPreferences("dl", Context.MODE_PRIVATE);
        Map<String, ?> om = old.getAll();
        // An empty old store means there is nothing to take over, so nothing is cleared or saved.
        if (om.isEmpty()) return;
        try {
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            File[] files = dir(c).listFiles();
            for (String iid : om.keySet()) {
                JSONObject ji = new JSONObject(old.getString(iid, "{}"));
                File compleet = null;
                // The last matching file that is not a .part file is taken as the finished
                // download.
                if (files != null) for (File f : files)
                    if (f.getName().startsWith(safe(iid) + ".") && !f.getName().endsWith(".part"))
                        compleet = f;
                // Stays false if the query throws or finds no row.
                boolean klaar = false;
                try (Cursor cur = dm.query(
                    new DownloadManager.Query().setFilterById(ji.optLong("dl", -1)))) {
                    if (cur != null && cur.moveToFirst())
                        klaar = cur.getInt(cur.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                } catch (Exception ignored) {}
                // Only entries that DownloadManager reports as successful, that have a file on
                // disk and that are not yet in the new list are kept, as done items with an empty
                // url; the others are removed from DownloadManager and their file is deleted.
                if (klaar && compleet != null && !items.containsKey(iid)) {
                    E it = new E();
                    JSONObject meta = ji.optJSONObject("meta");
                    it.id = iid; it.url = ""; it.meta = meta == null ? "{}" : meta.toString();
                    it.title = meta == null ? iid : meta.optString("title", iid);
                    String fn = compleet.getName();
                    it.ext = fn.substring(fn.lastIndexOf('.') + 1);
                    it.file = compleet.getAbsolutePath();
                    it.status = "done"; it.bytes = it.total = compleet.length();
                    it.t = ji.optLong("t");
                    items.put(iid, it);
                } else {
                    try { dm.remove(ji.optLong("dl", -1)); } catch (Exception ignored) {}
                    if (compleet != null) compleet.delete();
                }
            }
        } catch (Exception ignored) {}
        // Cleared even when the loop threw, so the takeover does not run again.
        old.edit().clear().apply();
        // save takes LOCK again, which Java monitors allow for the thread that already holds it.
        save(true);
    }

    /**
     * Loads once per process, and later calls return at once because items is set. A corrupt list
     * keeps the entries parsed before the error.
     */
    static void init(Context c) {
        synchronized (LOCK) {
            if (items != null) return;
            c = c.getApplicationContext();
            prefs = c.getSharedPreferences("dl2", Context.MODE_PRIVATE);
            items = new LinkedHashMap<>();
            try {
                JSONArray a = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) {
                    E it = E.of(a.getJSONObject(i));
                    items.put(it.id, it);
                }
            } catch (Exception ignored) {}
            for (E it : items.values()) if ("running".equals(it.status)) it.status = "pending"; // verweesde proces
            migrate(c);
        }
    }

    /**
     * Serialises every item and writes the array with apply(). Unforced calls within 3 seconds of
     * the last write are skipped. If one item fails to serialise, the items before it are still
     * written.
     */
    static void save(boolean force) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (!force && now - lastSave < 3000) return;
            lastSave = now;
            JSONArray a = new JSONArray();
            try { for (E it : items.values()) a.put(it.json()); } catch (Exception ignored) {}
            prefs.edit().putString("list", a.toString()).apply();
        }
    }

    /** Kies de gemonteerde externe-films-map met de meeste vrije ruimte; valt terug op intern. */
    static File dir(Context c) {
        File pick = null;
        try {
            // Example: with 5 GB free on primary storage and 20 GB free on a mounted SD card, the
            // SD card directory is chosen.
            for (File d : c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) {
                if (d == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) continue;
                d.mkdirs();
                if (pick == null || d.getUsableSpace() > pick.getUsableSpace()) pick = d;
            }
        } catch (Exception ignored) {}
        // Fallbacks when no mounted volume was found: the primary external directory, then Movies
        // under app-private files.
        if (pick == null) pick = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (pick == null) pick = new File(c.getFilesDir(), "Movies");
        pick.mkdirs();
        return pick;
    }

    /**
     * Example: "a/b c" becomes "a_b_c"; results longer than 80 characters are cut, and null gives
     * "".
     */
    static String safe(String s) {
        String r = s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        return r.length() > 80 ? r.substring(0, 80) : r;
    }

    /** Download starten (idempotent op iid) en de service kicken. */
    static String start(Context c, String iid, String url, String ext, String titel, String meta, String ua) {
        // Ensures items and prefs exist even when the service has not run yet.
        init(c);
        synchronized (LOCK) {
            // An existing item that has not failed, and is not done with its file gone, is left as
            // it is, and the new url, title and ua are ignored. A failed item keeps its .part file
            // and resumes.
            E it = items.get(iid);
            if (it == null) {
                it = new E();
                it.id = iid; it.url = url; it.title = titel;
                it.meta = meta == null || meta.isEmpty() ? "{}" : meta;
                it.ua = ua;
                // Example: "MKV" becomes "mkv"; "x" or "mp4?a=1" fall back to "mp4".
                it.ext = ext != null && ext.matches("[A-Za-z0-9]{2,5}") ? ext.toLowerCase() : "mp4";
                // The path is fixed at creation, so a later change in what dir() picks does not
                // move an existing item.
                it.file = new File(dir(c), safe(iid) + "." + it.ext).getAbsolutePath();
                it.t = System.currentTimeMillis();
                items.put(iid, it);
            } else if ("failed".equals(it.status) || "done".equals(it.status) && !new File(it.file).exists()) {
                it.status = "pending"; it.url = url;
            }
        }
        // Saves and kicks even when the existing item was left unchanged; a service that is
        // already running keeps its worker.
        save(true);
        kick(c);
        return "1";
    }

    /**
     * From API 26 background starts need startForegroundService, after which DownloadService calls
     * startForeground; failures are ignored, and list() kicks again while work is open.
     */
    static void kick(Context c) {
        Intent i = new Intent(c, DownloadService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }

    /** Volgende pending/running-download (prioriteit = aanmaakvolgorde). */
    static E next() {
        synchronized (LOCK) {
            // Returns the first match in insertion order, so earlier items run before later ones
            // until they are done or failed.
            for (E it : items.values()) if ("pending".equals(it.status) || "running".equals(it.status)) return it;
            return null;
        }
    }

    static boolean exists(String iid) {
        // The service polls this for each chunk to notice remove().
        synchronized (LOCK) { return items.containsKey(iid); }
    }

    static String list(Context c) {
        init(c);
        JSONArray out = new JSONArray();
        boolean open = false;
        synchronized (LOCK) {
            for (E it : items.values()) {
                try {
                    JSONObject j = new JSONObject();
                    String st = it.status;
                    // A done item whose file has vanished is reported as failed; start() re-queues
                    // such an item.
                    if ("done".equals(st) && !new File(it.file).exists()) st = "failed";
                    if ("pending".equals(st) || "running".equals(st)) open = true;
                    j.put("id", it.id);
                    j.put("meta", new JSONObject(it.meta));
                    j.put("status", st);
                    j.put("bytes", it.bytes);
                    j.put("total", it.total);
                    j.put("file", "done".equals(st) ? "file://" + it.file : "");
                    j.put("t", it.t);
                    out.put(j);
                } catch (Exception ignored) {}
            }
        }
        if (open && !DownloadService.running) kick(c); // service opnieuw starten als er nog werk open staat
        return out.toString();
    }

    static void remove(Context c, String iid) {
        init(c);
        E it;
        // Removing the entry first makes exists() false, so the worker aborts its read and does
        // not retry.
        synchronized (LOCK) { it = items.remove(iid); }
        if (it == null) return;
        cancelId = iid;
        // Both the finished and the partial file are deleted, whichever exists.
        new File(it.file).delete();
        new File(it.file + ".part").delete();
        save(true);
    }
}
