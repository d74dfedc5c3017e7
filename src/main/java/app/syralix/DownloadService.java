/*
 * Runs queued downloads one at a time as a foreground service. Each start command makes sure a
 * single worker thread runs; it takes items from Downloads.next() until none is pending or
 * running, fetches each over HTTP into a .part file with Range resume, and renames the file into
 * place when it completes. Progress, status and byte counts are written straight into the shared
 * Downloads.E objects and persisted through Downloads.save. Cancellation is detected by polling
 * Downloads.cancelId and Downloads.exists inside the read loop. Wi-Fi and wake locks are held for
 * the worker's lifetime, and the static running flag lets Downloads restart the service when work
 * remains.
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

public class DownloadService extends Service {

    /**
     * Set true before the worker starts and false in its finally block; Downloads.list reads it to
     * decide whether to kick the service again, hence volatile across threads.
     */
    static volatile boolean running;

    /**
     * Id of the ongoing progress notification; the completion notice uses NID + 1, so
     * stopForeground(true) removing this one leaves that notice in place.
     */
    private static final int NID = 4711;
    private static final String CH = "downloads";

    private NotificationManager nm;
    private Thread worker;
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock wake;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this one is created only when missing.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(new NotificationChannel(CH, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Builds both the progress and the completion notification: done switches to the finished
     * icon, makes it dismissable and auto-cancelling, and drops the progress bar.
     */
    private Notification note(String title, String text, int progress, boolean done) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // Tik op de melding opent de app.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) b.setContentIntent(PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        b.setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
         .setContentTitle(title)
         .setContentText(text)
         .setOnlyAlertOnce(true)
         .setOngoing(!done)
         .setAutoCancel(done);
        // Example: progress -1 gives setProgress(100, 0, true), an indeterminate bar; progress 42
        // gives setProgress(100, 42, false).
        if (!done) b.setProgress(100, Math.max(0, progress), progress < 0);
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Downloads.init(this);
        // startForeground must follow startForegroundService promptly, so it runs on every start
        // command, before any check for an existing worker.
        Notification first = note("Tivilo TV", "Downloaden…", -1, false);
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NID, first);
        // A kick that arrives while the worker is alive does not start a second loop; only a
        // missing or finished thread is replaced.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::loop, "Tivilo downloads");
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * The locks are created lazily and are not reference counted, so one release frees them
     * however often acquire ran. The wake lock times out after 6 hours, 6 * 3600 * 1000 =
     * 21,600,000 ms. Any exception is swallowed so that downloading goes on without locks.
     */
    private void locks(boolean on) {
        try {
            if (on) {
                if (wifi == null) {
                    wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tivilo:dl");
                    wifi.setReferenceCounted(false);
                }
                if (wake == null) {
                    wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivilo:dl");
                    wake.setReferenceCounted(false);
                }
                wifi.acquire();
                wake.acquire(6 * 3600 * 1000L);
            } else {
                if (wifi != null && wifi.isHeld()) wifi.release();
                if (wake != null && wake.isHeld()) wake.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Processes items in Downloads order until next() returns null. Each item ends as done or
     * failed, or it is dropped when removed or cancelled, and then it is saved with force.
     */
    private void loop() {
        locks(true);
        // Title of the latest finished item, used for a single completion notice once the queue
        // drains.
        String lastDone = null;
        try {
            Downloads.E it;
            while ((it = Downloads.next()) != null) {
                it.status = "running";
                // Clears an earlier cancel request so it cannot abort this item.
                Downloads.cancelId = null;
                int tries = 0;
                while (true) {
                    // Byte count before this attempt, used to tell an attempt that made progress
                    // from one that made none.
                    long before = it.bytes;
                    try {
                        fetch(it);
                        it.status = "done";
                        lastDone = it.title;
                        break;
                    } catch (InterruptedException c) {
                        break; // download geannuleerd of verwijderd; het .part-bestand is al opgeruimd
                    } catch (Exception e) {
                        // An item removed during a failed attempt is dropped without being marked
                        // failed.
                        if (!Downloads.exists(it.id)) break;
                        // Example: an attempt that adds bytes resets tries, so it becomes 1 and
                        // waits 5 s. Three more attempts with no new bytes bring it to 2 and 3,
                        // waiting 10 and 15 s, and then to 4, which marks the item failed.
                        if (it.bytes > before) tries = 0;
                        if (++tries >= 4) { it.status = "failed"; break; }
                        try { Thread.sleep(5000L * tries); } catch (InterruptedException ignored) {}
                    }
                }
                Downloads.save(true);
            }
        } finally {
            // Runs even if next() or save throws; running is cleared before the service stops, so
            // Downloads.list can start a new one for later work.
            locks(false);
            running = false;
            stopForeground(true);
            if (lastDone != null) nm.notify(NID + 1, note(lastDone, "Download klaar", 100, true));
            stopSelf();
        }
    }

    /**
     * One attempt: resumes from the current .part length and follows redirects itself for up to 6
     * requests, setting the Range and User-Agent headers again on each hop and resolving relative
     * Location values against the current URL. Throws IOException on an HTTP error, a short body
     * or a failed rename. Throws InterruptedException after deleting the .part file when the item
     * is cancelled or removed.
     */
    private void fetch(Downloads.E it) throws Exception {
        File out = new File(it.file), part = new File(it.file + ".part");
        long offset = part.exists() ? part.length() : 0;
        String u = it.url;
        HttpURLConnection c = null;
        for (int hops = 0; hops < 6; hops++) {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setInstanceFollowRedirects(false); // redirects zelf volgen
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            if (it.ua != null && !it.ua.isEmpty()) c.setRequestProperty("User-Agent", it.ua);
            if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
            int code;
            try { code = c.getResponseCode(); }
            catch (IOException e) { c.disconnect(); throw e; }
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                u = new URL(new URL(u), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            break;
        }
        // After 6 redirects the last response is used as it is, and a 3xx status then fails the
        // check below.
        int code = c.getResponseCode();
        if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }
        // A 200 reply to a Range request carries the whole file, so offset resets and the part
        // file is overwritten instead of appended to.
        boolean resumed = code == 206;
        if (!resumed) offset = 0;

        long clen = c.getContentLengthLong();
        // Example: 40 MB already in .part and a 206 with Content-Length 60 MB gives a total of 100
        // MB; an unknown length gives 0, which shows as an indeterminate bar.
        it.total = clen > 0 ? offset + clen : 0;
        it.bytes = offset;
        InputStream in;
        try { in = c.getInputStream(); }
        catch (Throwable t) { c.disconnect(); throw t; }
        try (InputStream cin = in; FileOutputStream fos = new FileOutputStream(part, resumed)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            long lastNote = 0;
            while ((n = cin.read(buf)) > 0) {
                // Checked before each chunk of up to 256 KB is written, so a remove() stops the
                // transfer within one read.
                if (it.id.equals(Downloads.cancelId) || !Downloads.exists(it.id)) {
                    c.disconnect();
                    part.delete();
                    throw new InterruptedException();
                }
                fos.write(buf, 0, n);
                it.bytes += n;
                long now = System.currentTimeMillis();
                // Notification and an unforced save at most once a second; save(false) itself
                // writes at most every 3 seconds.
                if (now - lastNote > 1000) {
                    // Example: 30 MB of 120 MB gives p = 25 and "25% · 30 / 120 MB"; with an
                    // unknown total, p is -1 and only "30 MB" is shown.
                    int p = it.total > 0 ? (int) (it.bytes * 100 / it.total) : -1;
                    nm.notify(NID, note(it.title, p >= 0 ? p + "% · " + (it.bytes >> 20) + " / " + (it.total >> 20) + " MB"
                        : (it.bytes >> 20) + " MB", p, false));
                    Downloads.save(false);
                    lastNote = now;
                }
            }
        } finally {
            c.disconnect();
        }
        // With a known length, a stream that ended early counts as a failure, so the loop retries
        // and resumes from the .part file.
        if (it.total > 0 && it.bytes < it.total) throw new IOException("onvolledig");
        // Any earlier file at the target path is removed before the rename.
        out.delete();
        if (!part.renameTo(out)) throw new IOException("hernoemen mislukt");
        // With an unknown length the received size becomes the total, so a finished item reports
        // bytes equal to total.
        if (it.total <= 0) it.total = it.bytes;
    }
}
