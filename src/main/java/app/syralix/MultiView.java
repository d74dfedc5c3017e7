/*
 * Plays up to four streams side by side, each in its own PlayerView with its own ExoPlayer inside
 * a shared FrameLayout, and reports per-tile playback events through Out. open creates the tiles
 * and gives audio renderers to tile 0 only. layout then sizes and positions the tiles from
 * fractional rectangles, and play and stop drive each tile on its own. Moving audio to another
 * tile releases and recreates both affected players, which restart from the URL remembered for
 * that tile. players, views and urls stay index-aligned, and close empties all three; open calls
 * close first.
 */
package app.syralix;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Multi-view: meerdere streams tegelijk. Alleen de gekozen tegel speelt audio.
 *  Zonder audio = renderer-factory zonder audio-renderer; wissel van audio = beide spelers rebuilden.
 *  Layouts (0..1) komen binnen als JSON. */
final class MultiView {

    /**
     * Receives the tile index, an event kind ("buffering", "playing" or "error") and a text, which
     * for errors is the playback error code name or the end-of-stream message.
     */
    interface Out { void event(int tile, String kind, String text); }

    private final Activity act;
    private final FrameLayout root;
    private final Out out;
    private final List<ExoPlayer> players = new ArrayList<>();
    private final List<PlayerView> views = new ArrayList<>();
    private String userAgent = "SyraLix/1.0 (Linux; Android) ExoPlayer";
    /**
     * Reset to 0 by open and close, matching tile 0 being the one built with audio.
     */
    private int audio = 0;                         // alleen deze tegel speelt audio
    /**
     * URL last started per tile, or null when the tile is idle; rebuild uses it to restart a
     * recreated player.
     */
    private final List<String> urls = new ArrayList<>();

    MultiView(Activity act, FrameLayout root, Out out) { this.act = act; this.root = root; this.out = out; }

    void open(int count) {
        close();
        // Clamps the tile count to 1..4, so 0 gives 1 tile and 7 gives 4.
        int n = Math.max(1, Math.min(4, count));
        for (int i = 0; i < n; i++) {
            PlayerView pv = new PlayerView(act);
            pv.setUseController(false);
            pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            pv.setShutterBackgroundColor(Color.BLACK);
            if (pv.getSubtitleView() != null) pv.getSubtitleView().setVisibility(View.GONE);
            // Index i+1 places the tiles after the root's first child, so root must already hold
            // at least one child. Each tile starts at 1x1 px until layout sizes it.
            root.addView(pv, i + 1, new FrameLayout.LayoutParams(1, 1));
            ExoPlayer p = build(i, i == 0);
            pv.setPlayer(p);
            players.add(p); views.add(pv); urls.add(null);
        }
        audio = 0;
    }

    /**
     * idx is captured by the listener, so a player made later by rebuild still reports events
     * under the same tile.
     */
    private ExoPlayer build(final int idx, boolean withAudio) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent).setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        final DefaultRenderersFactory base = new DefaultRenderersFactory(act).setEnableDecoderFallback(true);
        // Without audio, wraps the default factory and drops every renderer whose track type is
        // audio, so the tile still decodes video but never produces sound.
        RenderersFactory rf = withAudio ? base
            : (eh, va, aa, tt, mm) -> {
                List<Renderer> keep = new ArrayList<>();
                for (Renderer r : base.createRenderers(eh, va, aa, tt, mm))
                    if (r.getTrackType() != C.TRACK_TYPE_AUDIO) keep.add(r);
                return keep.toArray(new Renderer[0]);
            };
        ExoPlayer p = new ExoPlayer.Builder(act, rf)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(act, ef).setDataSourceFactory(http))
            .build();
        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // STATE_IDLE sends nothing; an ended stream is reported with kind "error".
                if (s == Player.STATE_BUFFERING) out.event(idx, "buffering", "1");
                else if (s == Player.STATE_READY) out.event(idx, "playing", "");
                else if (s == Player.STATE_ENDED) out.event(idx, "error", "einde stream");
            }
            @Override public void onPlayerError(PlaybackException e) {
                out.event(idx, "error", e.getErrorCodeName());
            }
        });
        return p;
    }

    /** layout JSON: [[x,y,w,h],...] als 0..1 */
    void layout(String json) {
        // Malformed JSON or a short rectangle stops the loop silently; tiles already handled keep
        // their new parameters.
        try {
            JSONArray a = new JSONArray(json);
            // Uses the root's current size. Before the root is laid out, both are 0 and every tile
            // gets 1x1.
            int W = root.getWidth(), H = root.getHeight();
            // Extra rectangles beyond the tile count are ignored; missing ones leave those tiles
            // as they were.
            for (int i = 0; i < a.length() && i < views.size(); i++) {
                JSONArray r = a.getJSONArray(i);
                // Insets each side by 3 px. Example: w=0.5 and x=0.5 with W=1920 give width
                // 960-6=954 and left margin 960+3=963.
                int w = Math.max(1, (int)Math.round(r.getDouble(2) * W) - 6);
                int h = Math.max(1, (int)Math.round(r.getDouble(3) * H) - 6);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = (int)Math.round(r.getDouble(0) * W) + 3;
                lp.topMargin = (int)Math.round(r.getDouble(1) * H) + 3;
                views.get(i).setLayoutParams(lp);
            }
        } catch (Exception e) {}
    }

    void play(int tile, String url) {
        if (tile < 0 || tile >= players.size()) return;
        // Stored before starting, so a later audio switch restarts this stream.
        urls.set(tile, url);
        ExoPlayer p = players.get(tile);
        // Stops the old stream before setting the new item, so the two never overlap.
        p.stop();
        p.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        p.prepare();
        p.setPlayWhenReady(true);
    }

    void stop(int tile) {
        if (tile < 0 || tile >= players.size()) return;
        players.get(tile).stop();
        players.get(tile).clearMediaItems();
        // With the URL cleared, a rebuild of this tile leaves it idle.
        urls.set(tile, null);
    }

    void audio(int tile) {
        // Nothing happens if the tile is out of range or already has audio.
        if (tile < 0 || tile >= players.size() || tile == audio) return;
        int o = audio; audio = tile;
        // The old audio tile is rebuilt without audio first, then the new tile with audio. Both
        // restart their remembered URLs.
        rebuild(o, false);
        rebuild(tile, true);
    }

    private void rebuild(int idx, boolean withAudio) {
        if (idx < 0 || idx >= players.size()) return;
        // A failing release is ignored so that a replacement player is still built.
        try { players.get(idx).release(); } catch (Exception e) {}
        ExoPlayer np = build(idx, withAudio);
        players.set(idx, np);
        views.get(idx).setPlayer(np);
        String url = urls.get(idx);
        if (url != null) {
            np.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            np.prepare();
            np.setPlayWhenReady(true);
        }
    }

    /**
     * Releases the players before removing their views. It also resets audio so the next open
     * starts with tile 0 audible.
     */
    void close() {
        for (ExoPlayer p : players) { try { p.release(); } catch (Exception e) {} }
        players.clear();
        for (PlayerView v : views) {
            try { root.removeView(v); } catch (Exception e) {}
        }
        views.clear();
        urls.clear();
        audio = 0;
    }

    boolean isOpen() { return !players.isEmpty(); }
}
