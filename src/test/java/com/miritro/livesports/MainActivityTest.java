/*
 * Runs MainActivity under Robolectric against a MockWebServer whose dispatcher builds rows, tabs
 * and messages per request, and checks what the home screen shows and asks for. Each test starts a
 * fresh server and points RetrofitClientInstance.BASE_URL at it before the activity is built, so
 * @Before must run first. Replies come back on OkHttp threads, so the helpers poll while advancing
 * the paused main looper until the list or the request log reaches the state expected. The request
 * log is how tests see paging, refresh and message polling.
 */
package com.miritro.livesports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.miritro.livesports.model.Details;
import com.miritro.livesports.network.RetrofitClientInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * MainActivity and its HomeFragment against a server of 25 rows: even ones football, row 1 with a
 * font size and right-top info, row 2 a channel, row 3 with no stream link. The screen is tall
 * enough for the first page to ask for the second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest {

    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list;
     * entries are paths with their query, such as /details?offset=0&limit=10.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * One message with %s for appId; tests fill it with this app's package or another one to check
     * that only a matching message opens a dialog.
     */
    private static final String MESSAGE = "{\"title\":\"Hello\",\"message\":\"News\",\"positiveBtn\":\"Open\","
            + "\"positiveBtnLink\":\"http://localhost/news\",\"negativeBtn\":\"Close\",\"imgUrl\":\"i.png\","
            + "\"bgColor\":\"#FF0000\",\"appId\":\"%s\",\"appVersion\":\"1.0\"}";
    /**
     * Body for /messages; an empty array unless a test sets one, so no dialog by default.
     */
    private String messages = "[]";
    /**
     * A regex the whole path must match to get a 500; "none" matches no request since every path
     * starts with a slash.
     */
    private String failing = "none";
    private MockWebServer server;
    private MainActivity activity;
    private ListView list;

    private final Dispatcher dispatcher = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request.getPath());
            // String.matches needs the entire path, query included, to match, so patterns end in
            // .* to cover the query.
            if (request.getPath().matches(failing)) {
                return new MockResponse().setResponseCode(500);
            }
            switch (request.getRequestUrl().encodedPath()) {
                case "/details":
                    StringBuilder rows = new StringBuilder();
                    // Worked example: offset 10, limit 10 gives rows 10 to 19; offset 20, limit 10
                    // stops at 25, giving 5 rows, so the full list is 25.
                    int offset = Integer.parseInt(request.getRequestUrl().queryParameter("offset"));
                    int limit = Integer.parseInt(request.getRequestUrl().queryParameter("limit"));
                    for (int i = offset; i < Math.min(25, offset + limit); i++) {
                        // Row i: Football league for even i, else Basketball; teams "Home ii" and
                        // "Away ii" (%2$02d reuses i); centre "i - 0"; bottom "Half i"; row 3 gets
                        // an empty streamLink, row 1 adds font size 20 and right-top HD, row 2
                        // sets layout.
                        rows.append(rows.length() == 0 ? "" : ",").append(String.format("{\"league\":\"%s League\","
                                + "\"teamOne\":\"Home %02d\",\"teamTwo\":\"Away %2$02d\",\"teamOneImage\":\"%s\","
                                + "\"teamTwoImage\":\"%3$s\",\"leftTopInfo\":\"LIVE\",\"centerInfo\":\"%2$d - 0\","
                                + "\"bottomInfo\":\"Half %2$d\",\"streamLink\":\"%s\",\"agent\":\"Agent\","
                                + "\"referer\":\"Referer\",\"origin\":\"Origin\"%s}",
                                i % 2 == 0 ? "Football" : "Basketball", i, request.getRequestUrl().resolve("/img.png"),
                                i == 3 ? "" : "http://localhost/live/" + i,
                                i == 1 ? ",\"matchInfoFontSize\":20,\"rightTopInfo\":\"HD\"" : i == 2 ? ",\"layout\":true" : ""));
                    }
                    return new MockResponse().setBody("[" + rows + "]");
                case "/tabs":
                    // ALL sits at index 0 and FOOTBALL at 1, the indexes the filter tests select.
                    return new MockResponse().setBody("[{\"text\":\"ALL\"},{\"text\":\"FOOTBALL\"},{\"text\":\"BASKETBALL\"}]");
                case "/messages":
                    return new MockResponse().setBody(messages);
                default:
                    // Any other path, the rows' /img.png included, answers 404.
                    return new MockResponse().setResponseCode(404);
            }
        }
    };

    /**
     * The client reads BASE_URL when it is built, so it must point at this server's port before
     * any activity starts.
     */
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

    /**
     * Each round checks the time before idling, then advances the main looper 10ms so posted and
     * delayed callbacks run; fails after 10 seconds of real time.
     */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Waits for the settled state most tests build on: 20 rows, the second page asked for because
     * the tall screen shows the end of the first, and three /tabs requests.
     */
    private void start() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.listView);
        waitFor("two pages and their tabs", () -> list.getCount() == 20 && Collections.frequency(requests, "/tabs") == 3);
    }

    /**
     * Asks the adapter for a fresh row view with nothing to reuse, so it reads exactly what is
     * bound for that position.
     */
    private String text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * ProgressDialog is the platform AlertDialog, not the androidx one, so the loading dialog
     * never counts here.
     */
    private AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * The progress dialog must show with its exact text before any rows, and be gone once the
     * first page arrives.
     */
    @Test
    public void startShowsProgressThenFirstPage() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Matches....", shadowOf(progress).getMessage());
        list = activity.findViewById(R.id.listView);
        waitFor("rows", () -> list.getCount() >= 10);
        assertEquals("/details?offset=0&limit=10", requests.get(0));
        assertEquals("Home 00", ((Details) list.getItemAtPosition(0)).getTeamOne());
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
        // Row 0 has no rightTopInfo and shows a star instead.
        assertEquals("\u2605", text(0, R.id.rightTopInfo));
        // getTextSize returns pixels, so expected sp sizes are multiplied by scaledDensity before
        // comparing.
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

    @Test
    public void searchNarrowsRowsKeyByKeyIgnoringCase() throws Exception {
        start();
        EditText search = activity.findViewById(R.id.searchInput);
        // One key at a time, in mixed case, so the search reacts per key and must ignore case.
        for (char key : "hOmE 03".toCharArray()) {
            search.append(String.valueOf(key));
        }
        // A real pause then an idle let any delayed filtering finish before counting.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("Home 03", ((Details) list.getItemAtPosition(0)).getTeamOne());
        // Clearing the text brings back both pages with no wait.
        search.setText("");
        assertEquals(20, list.getCount());
    }

    @Test
    public void serverTabsFilterTheFullSetAndAllShowsAll() throws Exception {
        start();
        TabLayout tabs = activity.findViewById(R.id.tabItem);
        assertEquals("FOOTBALL", tabs.getTabAt(1).getText());
        // FOOTBALL keeps the 10 even rows of the 20 loaded.
        tabs.getTabAt(1).select();
        assertEquals(10, list.getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals("Football League", ((Details) list.getItemAtPosition(i)).getLeague());
        }
        // ALL gives back the full 20.
        tabs.getTabAt(0).select();
        assertEquals(20, list.getCount());
    }

    @Test
    public void nearingTheEndAppendsTheNextPage() throws Exception {
        start();
        assertTrue(requests.contains("/details?offset=10&limit=10"));
        assertEquals("Home 10", ((Details) list.getItemAtPosition(10)).getTeamOne());
        assertEquals("Home 19", ((Details) list.getItemAtPosition(19)).getTeamOne());
        // Selecting the last loaded row nears the end and asks for offset 20, which returns the
        // last 5 rows.
        list.setSelection(19);
        waitFor("the third page", () -> list.getCount() == 25);
    }

    @Test
    public void refreshReloadsEveryLoadedPageAndTheTabs() throws Exception {
        start();
        requests.clear();
        activity.findViewById(R.id.refreshBtn).performClick();
        // Refresh asks again for every loaded row as one page, 20 from offset 0, and for the tabs.
        waitFor("reload", () -> requests.contains("/details?offset=0&limit=20") && requests.contains("/tabs"));
    }

    @Test
    public void noServerWarnsAndRetryLoadsOnceItAnswers() throws Exception {
        // The port is kept so the server restarted below answers at the URL the app already uses.
        int port = server.getPort();
        server.shutdown();
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.listView);
        // With nothing listening, the app must show both a toast and an error dialog titled Oops.
        waitFor("error dialog", () -> alert() != null);
        assertEquals("Unable to Connect to Server", ShadowToast.getTextOfLatestToast());
        assertEquals("Oops", title(alert()));
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(port);
        // Retry is the error dialog's positive button.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rows", () -> list.getCount() >= 10);
    }

    @Test
    public void messageForThisAppOpensItsDialogAndLink() throws Exception {
        // %<s reuses the previous argument, giving three copies of one message.
        messages = String.format("[%s,%<s,%<s]", String.format(MESSAGE, "com.miritro.livesports"));
        start();
        // Moves the looper 8 seconds ahead so the timed message fetch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor("message", () -> alert() != null);
        AlertDialog dialog = alert();
        assertEquals("Hello", title(dialog));
        assertEquals("News", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // bgColor #FF0000 must become Color.RED as the image view's background.
        assertEquals(Color.RED, ((ColorDrawable) dialog.findViewById(R.id.dialog_imageview).getBackground()).getColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an activity whose data is positiveBtnLink.
        assertEquals(Uri.parse("http://localhost/news"), shadowOf(activity).getNextStartedActivity().getData());
        // Once a message has shown, 30 more seconds of looper time must bring no new /messages
        // request.
        int asked = Collections.frequency(requests, "/messages");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(500);
        assertEquals(asked, Collections.frequency(requests, "/messages"));
    }

    @Test
    public void messageForAnotherAppOpensNothing() throws Exception {
        messages = "[" + String.format(MESSAGE, "com.other.app") + "]";
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The condition also waits a second of real time after /messages is seen, so a dialog
        // shown by mistake would have time to appear.
        long until = System.currentTimeMillis() + 1000;
        waitFor("messages", () -> requests.contains("/messages") && System.currentTimeMillis() > until);
        assertNull(alert());
    }

    @Test
    public void tappedRowPlaysItsStreamWithHeadersUnlessItsLinkIsEmpty() throws Exception {
        start();
        // Row 3 has an empty streamLink, so tapping it starts nothing.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamPlayer.class.getName(), intent.getComponent().getClassName());
        // Builds the player from the captured intent to check that the extras reach the VideoView.
        StreamPlayer player = Robolectric.buildActivity(StreamPlayer.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // mUri and mHeaders are VideoView's private fields, read by reflection; the map must hold
        // exactly the three headers.
        assertEquals(Uri.parse("http://localhost/live/0"), ReflectionHelpers.getField(video, "mUri"));
        assertEquals(Map.of("User-Agent", "Agent", "Referer", "Referer", "Origin", "Origin"),
                ReflectionHelpers.getField(video, "mHeaders"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void errorStatusesLeaveRowsTabsAndPagingWorking() throws Exception {
        // Tabs, messages and the second page answer 500 while the first page succeeds.
        failing = "/(tabs|messages|details\\?offset=10).*";
        activity = Robolectric.setupActivity(MainActivity.class);
        list = activity.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor("messages", () -> requests.contains("/messages") && requests.contains("/details?offset=10&limit=10"));
        // Now every path fails, so the refresh gets a 500 for details and the list must empty
        // rather than keep old rows.
        failing = "/.*";
        activity.findViewById(R.id.refreshBtn).performClick();
        waitFor("an empty list", () -> list.getCount() == 0);
        ((TabLayout) activity.findViewById(R.id.tabItem)).getTabAt(1).select();
        // Filtering an empty set by tab stays empty.
        assertEquals(0, list.getCount());
    }

    @Test
    public void pauseStopsTheTimersAndLetsAdsLoadAgainOnResume() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = app.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // handler and adOnRequest are the fragment's private fields, read by reflection.
        Handler timers = ReflectionHelpers.getField(home, "handler");
        app.pause();
        // Runnables posted to a Handler carry what 0, so this asks whether any timer callback is
        // still pending.
        assertFalse(timers.hasMessages(0));
        // 21 seconds of looper time while paused; afterwards no ad request may be in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(ReflectionHelpers.<Boolean>getField(home, "adOnRequest"));
        app.resume();
        // Resuming posts the timers again.
        assertTrue(timers.hasMessages(0));
    }

    @Test
    public void failureAfterLeavingTheScreenShowsNothing() throws Exception {
        // A socket that never answers: the connection is accepted but no reply comes, so the call
        // is still pending when the activity is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            RetrofitClientInstance.BASE_URL = "http://localhost:" + silent.getLocalPort() + "/";
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // Closing the socket makes the pending call fail; a second later its failure callback has
        // run, and no dialog may appear for the destroyed screen.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert());
    }
}
