/*
 * Tests ViewHolder, the per-row helper. get() inflates the layout when convertView is null;
 * otherwise it returns the holder already kept with that row and updates its position. Setters
 * chain and skip any view id the row lacks. The image tests start a local HttpServer on a free
 * port serving a 7×2 PNG, a 5×3 PNG held back by the release latch, and a 404. setImageByUrl is
 * then driven by idling the main looper until the fetched bitmap appears. Bitmap widths tell which
 * response reached the ImageView.
 */
package com.xm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrivo.android.sspp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewHolderTest {
    private Context context;
    private ListView parent;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        parent = new ListView(context);
    }

    @Test
    public void rowHelpers() {
        // A null convertView makes get inflate the layout and record position 3.
        ViewHolder holder = ViewHolder.get(context, null, parent, android.R.layout.simple_list_item_2, 3);
        View row = holder.getConvertView();
        // Passing the row back returns the same holder, now at position 5.
        assertSame(holder, ViewHolder.get(context, row, parent, android.R.layout.simple_list_item_2, 5));
        assertEquals(5, holder.getPosition());
        TextView text1 = holder.getView(android.R.id.text1);
        // getView looks a view up once and hands back the same instance afterwards.
        assertSame(text1, holder.getView(android.R.id.text1));

        // A null text is shown as empty.
        holder.setText(android.R.id.text1, null);
        assertEquals("", holder.getText(android.R.id.text1));
        // The int 12 is shown as the text "12", not used as a resource id. The text size reads
        // back as 20.
        holder.setText(android.R.id.text1, 12).setTextSize(android.R.id.text1, 20).setTextColor(android.R.id.text1, Color.RED);
        assertEquals("12", text1.getText().toString());
        assertEquals(20f, text1.getTextSize(), 0.01f);
        assertEquals(Color.RED, text1.getCurrentTextColor());

        // The boolean overload maps false to GONE; the int overload applies the given visibility
        // as is.
        holder.setVisibility(android.R.id.text2, false);
        assertEquals(View.GONE, holder.getView(android.R.id.text2).getVisibility());
        holder.setVisibility(android.R.id.text2, View.INVISIBLE);
        assertEquals(View.INVISIBLE, holder.getView(android.R.id.text2).getVisibility());

        // Slot 0 counts clicks and slot 1 counts long clicks; the long-click listener returns true
        // after counting.
        final int[] clicks = {0, 0};
        holder.setOnClickListener(android.R.id.text1, v -> clicks[0]++);
        holder.setOnLongClickListener(android.R.id.text1, v -> ++clicks[1] > 0);
        text1.performClick();
        text1.performLongClick();
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);

        // A view the row lacks is ignored.
        holder.setText(android.R.id.icon, "x").setTextSize(android.R.id.icon, 1).setVisibility(android.R.id.icon, false)
                .setOnClickListener(android.R.id.icon, null);
        assertEquals("", holder.getText(android.R.id.icon));

        // get(View) wraps any given view; here the holder's convert view is text1 itself.
        assertSame(text1, ViewHolder.get(text1).getConvertView());
    }

    @Test
    public void imageSetters() {
        // This overload takes no position argument.
        ViewHolder holder = ViewHolder.get(context, null, parent, android.R.layout.activity_list_item);
        ImageView icon = holder.getView(android.R.id.icon);
        holder.setImageResource(android.R.id.icon, R.mipmap.ic_launcher);
        assertNotNull(icon.getDrawable());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        holder.setImageBitmap(android.R.id.icon, bitmap);
        assertSame(bitmap, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    private HttpServer server;
    private String base;
    /**
     * release holds the /slow.png handler until it is counted down. slowDone is counted in the
     * handler's finally block, so it signals the handler has ended even if sending failed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowDone = new CountDownLatch(1);

    /**
     * Encodes a blank bitmap of the given size, so the width of the shown bitmap identifies which
     * response was used.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void serve(String path, byte[] body, int code, boolean slow) {
        server.createContext(path, ex -> {
            try {
                if (slow) {
                    // Waits at most ten seconds, then answers anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                ex.sendResponseHeaders(code, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interruption is wrapped in one.
                throw new IOException(e);
            } finally {
                if (slow) {
                    slowDone.countDown();
                }
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; the actual port is read back for base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the blocked slow handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/wide.png", png(7, 2), 200, false);
        serve("/slow.png", png(5, 3), 200, true);
        serve("/missing.png", "gone".getBytes(), 404, false);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing first lets a still-waiting slow handler finish instead of blocking a thread
        // for up to ten seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Assumes the ImageView holds a BitmapDrawable.
     */
    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms. Each round runs whatever the background fetch posted to the
        // main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void imageByUrlShowsDefaultThenFetchedBitmap() throws Exception {
        ViewHolder holder = ViewHolder.get(context, null, parent, android.R.layout.activity_list_item);
        ImageView icon = holder.getView(android.R.id.icon);
        holder.setImageByUrl(android.R.id.icon, base + "/wide.png");
        // The default image is set synchronously, before any answer arrives; only after idling
        // does the 7-pixel-wide fetched bitmap replace it.
        assertEquals(48, width(icon));
        idleUntil(() -> width(icon) == 7);
        assertEquals(2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void imageByUrlKeepsDefaultOnFailure() throws Exception {
        ViewHolder holder = ViewHolder.get(context, null, parent, android.R.layout.activity_list_item);
        ImageView icon = holder.getView(android.R.id.icon);
        holder.setImageByUrl(icon, base + "/missing.png");
        assertEquals(48, width(icon));
        // The failed fetch logs under the tag "ViewHolder". One more idle runs anything still
        // posted, and the default image must remain.
        idleUntil(() -> !ShadowLog.getLogsForTag("ViewHolder").isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(48, width(icon));
    }

    @Test
    public void lateAnswerForRecycledViewIsDropped() throws Exception {
        ViewHolder holder = ViewHolder.get(context, null, parent, android.R.layout.activity_list_item);
        ImageView icon = holder.getView(android.R.id.icon);
        // Two URLs are requested for the same ImageView, as happens when a row is recycled. The
        // second answers first, since the first is held back.
        holder.setImageByUrl(icon, base + "/slow.png", R.mipmap.ic_launcher);
        holder.setImageByUrl(icon, base + "/wide.png", R.mipmap.ic_launcher);
        idleUntil(() -> width(icon) == 7);
        // The slow answer is released and its handler waited for. For half a second the looper
        // keeps running while width stays 7, so the late 5-wide bitmap is never applied.
        release.countDown();
        assertTrue(slowDone.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            assertEquals(7, width(icon));
        }
    }
}
