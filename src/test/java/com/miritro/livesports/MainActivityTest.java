package com.miritro.livesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.miritro.livesports.model.Details;
import com.miritro.livesports.network.RetrofitClientInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs MainActivity and its HomeFragment against a match server on this machine that holds 25
 * rows: even ones football, odd ones basketball, row 1 with a font size and right-top info, row 2
 * a channel, row 3 without a stream link. The screen is tall enough for the first page to ask for
 * the second one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String messages = "[]";
    private MockWebServer server;
    private MainActivity activity;
    private ListView list;

    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request.getPath());
            switch (request.getRequestUrl().encodedPath()) {
                case "/details":
                    StringBuilder rows = new StringBuilder();
                    int offset = Integer.parseInt(request.getRequestUrl().queryParameter("offset"));
                    int limit = Integer.parseInt(request.getRequestUrl().queryParameter("limit"));
                    for (int i = offset; i < Math.min(25, offset + limit); i++) {
                        rows.append(rows.length() == 0 ? "" : ",").append(String.format("{\"league\":\"%s League\","
                                + "\"teamOne\":\"Home %02d\",\"teamTwo\":\"Away %2$02d\",\"teamOneImage\":\"%s\","
                                + "\"teamTwoImage\":\"%3$s\",\"leftTopInfo\":\"LIVE\",\"centerInfo\":\"%2$d - 0\","
                                + "\"bottomInfo\":\"Half %2$d\",\"streamLink\":\"%s\",\"agent\":\"Agent\","
                                + "\"referer\":\"Referer\",\"origin\":\"Origin\"%s}",
                                i % 2 == 0 ? "Football" : "Basketball", i, server.url("/img.png"),
                                i == 3 ? "" : "http://localhost/live/" + i,
                                i == 1 ? ",\"matchInfoFontSize\":20,\"rightTopInfo\":\"HD\"" : i == 2 ? ",\"layout\":true" : ""));
                    }
                    return new MockResponse().setBody("[" + rows + "]");
                case "/tabs":
                    return new MockResponse().setBody("[{\"text\":\"ALL\"},{\"text\":\"FOOTBALL\"},{\"text\":\"BASKETBALL\"}]");
                case "/messages":
                    return new MockResponse().setBody(messages);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        RetrofitClientInstance.BASE_URL = server.url("/").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what + " " + requests + " " + (list == null ? 0 : list.getCount()), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void start() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.listView);
        waitFor("two pages", () -> list.getCount() == 20);
    }

    private String text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startShowsProgressThenFirstPage() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Matches....", shadowOf(progress).getMessage());
        list = activity.findViewById(R.id.listView);
        waitFor("rows", () -> list.getCount() >= 10);
        assertEquals("/details?offset=0&limit=10", requests.get(0));
        assertEquals("Home 00", ((Details) list.getItemAtPosition(0)).getTeamOne());
        assertEquals("Home 09", ((Details) list.getItemAtPosition(9)).getTeamOne());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void rowsShowMatchesAndChannels() throws Exception {
        start();
        assertEquals("Home 00", text(0, R.id.teamOneLabel));
        assertEquals("Away 00", text(0, R.id.teamTwoLabel));
        assertEquals("Football League", text(0, R.id.leagueLabel));
        assertEquals("LIVE", text(0, R.id.matchStatus));
        assertEquals("0 - 0", text(0, R.id.matchInfo));
        assertEquals("Half 0", text(0, R.id.btmInfo));
        assertEquals("\u2605", text(0, R.id.rightTopInfo));
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        TextView matchInfo = list.getAdapter().getView(0, null, list).findViewById(R.id.matchInfo);
        assertEquals(30 * sp, matchInfo.getTextSize(), 0.01);
        matchInfo = list.getAdapter().getView(1, null, list).findViewById(R.id.matchInfo);
        assertEquals(20 * sp, matchInfo.getTextSize(), 0.01);
        assertEquals("HD", text(1, R.id.rightTopInfo));
        assertEquals("Home 02", text(2, R.id.channelName));
        assertEquals("Away 02", text(2, R.id.channelDesc));
        assertEquals("Football League", text(2, R.id.channelType));
        assertEquals("LIVE", text(2, R.id.matchStatus));
    }
}
