/*
 * Runs scheduled recordings as a foreground service. Each start command asks Recorder for the
 * recordings due now and starts one download thread per recording id not already running. A thread
 * waits for the start time, then repeatedly appends the HTTP stream to the recording's file until
 * the end time, retrying with backoff, and finally sets the status to "done" or "failed". threads
 * and active are static and also read by busy(). Adding threads in onStartCommand and removing
 * them in run both lock the service instance, so the last thread to finish calls finish(), which
 * drops the Wi-Fi and wake locks and stops the service.
 */
package app.syralix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Voorgrond-opname-service: start als er iets opgenomen wordt. Per opname herhaalde pogingen
 *  tot de eindtijd. Statusbalk-notificatie. */
public class RecordService extends Service {
    /**
     * NID is the ongoing notification; finished recordings use ids from NID+1 to NID+256.
     */
    private static final int NID = 4721; private static final String CH = "recordings";
    /**
     * Keyed by recording id, so a recording already in progress is never started twice.
     */
    private static final Map<String, Thread> threads = new ConcurrentHashMap<>();
    /**
     * active mirrors threads.size() and is volatile so busy() sees updates without the lock.
     */
    static boolean busy() { return active > 0; }
    private NotificationManager nm;
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock wake;
    private static volatile int active = 0;
    private int last; // startId van het laatste startcommando

    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel only once, at low importance, so notifications make no sound.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH, "Opnames", NotificationManager.IMPORTANCE_LOW));
    }

    private Notification note(String title, String text, boolean ongoing) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // Falls back to the leanback launch intent for TV-only launchers, so tapping the
        // notification opens the app.
        Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (li == null) li = getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName());
        if (li != null) b.setContentIntent(PendingIntent.getActivity(this, 0, li, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        b.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle(title).setContentText(text)
            .setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing);
        return b.build();
    }

    private String summary() {
        StringBuilder s = new StringBuilder();
        for (String id : threads.keySet()) {
            Recorder.R r = Recorder.get(id); if (r == null) continue;
            if (s.length() > 0) s.append(" · "); s.append(r.title);
        }
        return s.length() > 0 ? s.toString() : "Tivilo TV";
    }

    /**
     * Synchronized with the cleanup block in run, so adding a thread and the last thread's
     * finish() cannot interleave.
     */
    public synchronized int onStartCommand(Intent i, int f, int id) {
        last = id;
        Recorder.init(this);
        Notification base = note("● Opname", summary(), true);
        try {
            // If startForeground throws, the service stops before any recording is started.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NID, base, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NID, base);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        // Recordings whose id already has a thread are skipped, so repeated start commands add
        // only new work.
        for (final Recorder.R r : Recorder.dueNow(System.currentTimeMillis())) {
            if (threads.containsKey(r.id)) continue;
            r.status = "recording";
            Thread t = new Thread(() -> run(r), "Tivilo opname");
            threads.put(r.id, t); active = threads.size(); t.start();
        }
        Recorder.save();
        // If nothing is due and nothing is running, the service finishes at once.
        if (threads.isEmpty()) finish();
        else { locks(true); nm.notify(NID, note("● Opname", summary(), true)); }
        return START_NOT_STICKY;              // niet herstarten na kill
    }

    private synchronized void locks(boolean on) {
        try {
            if (on) {
                if (wifi == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    if (wm != null) { wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tivilo:rec"); wifi.setReferenceCounted(false); }
                }
                if (wake == null) { wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivilo:rec"); wake.setReferenceCounted(false); }
                // The wake lock times out after 8 hours (8*3600000 ms). Both locks are not
                // reference counted, so repeated acquires need only a single release.
                if (wifi != null) wifi.acquire(); wake.acquire(8 * 3600000L);
            } else {
                if (wifi != null && wifi.isHeld()) wifi.release();
                if (wake != null && wake.isHeld()) wake.release();
            }
        } catch (Exception e) {}
    }

    private void run(Recorder.R r) {
        try {
            long now = System.currentTimeMillis();
            // Sleeps until the recording's start time if it lies ahead.
            if (r.from - now > 0) Thread.sleep(r.from - now);
            File f = new File(r.file);
            f.getParentFile().mkdirs();
            int fails = 0;
            boolean first = true;                // eerste poging?
            // Each attempt repeats until the end time passes or the recording is removed from
            // Recorder.
            while (System.currentTimeMillis() < r.until && Recorder.exists(r.id)) {
                long before = r.bytes;
                try {
                    // bij r.cu begint elke nieuwe poging met een leeg bestand
                    if (r.cu && !first) { f.delete(); r.bytes = 0; }
                    if (fetch(r, f) && r.cu) break;   // bij r.cu is een afgeronde download klaar
                } catch (IOException e) {}
                first = false;
                // Worked example: an attempt with progress sets fails to 1 and waits 2 s. Attempts
                // without progress give fails 2, 3, 4 with waits of 4, 6 and 8 s, and the wait is
                // capped at 10 s from fails 5. The loop breaks once fails exceeds 3 when r.cu is
                // set, otherwise once it exceeds 60.
                fails = r.bytes > before ? 1 : fails + 1;   // voortgang zet de teller terug
                if (fails > (r.cu ? 3 : 60)) break;
                Thread.sleep(Math.min(10000, 2000L * fails));
            }
            // "done" needs the recording to still exist and more than 512 KiB (524288 bytes)
            // written.
            r.status = Recorder.exists(r.id) && r.bytes > 512 * 1024 ? "done" : "failed";
        } catch (InterruptedException e) { r.status = "failed"; }
        finally {
            // A removed recording also has its file deleted.
            if (!Recorder.exists(r.id)) new File(r.file).delete();
            // Held together with onStartCommand, so a recording it adds is seen before finish().
            synchronized (this) {
                threads.remove(r.id); active = threads.size();
                Recorder.save();
                if ("done".equals(r.status))
                    nm.notify(NID + 1 + (r.id.hashCode() & 0xff), note(r.title, "Opname klaar", false));
                if (threads.isEmpty()) finish(); else nm.notify(NID, note("● Opname", summary(), true));
            }
        }
    }

    // HTTP-download die aan het bestand toevoegt. Retourneert false als de opname verwijderd is.
    private boolean fetch(Recorder.R r, File f) throws IOException {
        String url = r.url;
        HttpURLConnection c = null;
        // Follows up to 6 redirects by hand, resolving relative Location values against the
        // current URL. After the last hop, that response is used as is.
        for (int hop = 0; hop < 6; hop++) {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Manual redirects let http/https switches be followed and resend the User-Agent on
            // every hop.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            if (r.ua != null && !r.ua.isEmpty()) c.setRequestProperty("User-Agent", r.ua);
            int sc;
            try { sc = c.getResponseCode(); } catch (IOException e) { c.disconnect(); throw e; }
            String loc = c.getHeaderField("Location");
            if (sc >= 300 && sc < 400 && loc != null) { url = new URL(new URL(url), loc).toString(); c.disconnect(); continue; }
            break;
        }
        int code = c.getResponseCode();
        // Any status other than 200 or 206 throws. run counts this as a failed attempt.
        if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }
        // Opens the file in append mode, so a retry continues the same file unless run deleted it
        // first.
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(f, true)) {
            byte[] buf = new byte[131072]; int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n); r.bytes += n;
                // Checked after every chunk of up to 128 KiB, so a removed recording stops within
                // one read.
                if (!Recorder.exists(r.id)) return false;      // opname verwijderd
                if (System.currentTimeMillis() >= r.until) return true;
            }
            // einde van de stream
            return true;
        } finally { c.disconnect(); }
    }

    private void finish() {
        locks(false);
        Recorder.schedule(this);
        // finish() drops the locks, lets Recorder schedule what comes next, and removes the
        // ongoing notification. stopSelf(last) leaves the service up for a newer start command.
        stopForeground(true); stopSelf(last);
    }
    /**
     * The service cannot be bound; it is only started.
     */
    public IBinder onBind(Intent i) { return null; }
}
