package com.welvador.mycloud;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.Dashboard;
import com.welvador.mycloud.ui.SettingsScreen;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, the Facebook channel: the user's way to Settings, the browser's part in the sign-in, a Facebook friend. */
public final class FacebookSupport {

    public static final int FBLOGIN = 7, FBPRESENCECHANGE = 8, CHATMSG = 3;

    private FacebookSupport() {
    }

    /** Dashboard from its intent, then its Buddies tab as the TabHost starts it. */
    public static ActivityController<BuddiesTab> openBuddiesTab(Intent dashboard) {
        Dashboard tabs = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag("mybuddies");
        return Robolectric.buildActivity(BuddiesTab.class, shadowOf(spec).getContentAsIntent()).setup();
    }

    /** Buddies tab menu → Settings; the Buddies tab goes to the background meanwhile. */
    public static ActivityController<SettingsScreen> openSettings(ActivityController<BuddiesTab> buddies) {
        shadowOf(buddies.get()).clickMenuItem(R.id.settings);
        Intent settings = nextStartedActivity("SettingsScreen");
        buddies.pause().stop();
        return Robolectric.buildActivity(SettingsScreen.class, settings).setup();
    }

    /**
     * Ticks the Facebook box: the app opens the browser at the sign-in page. The user signs in
     * there (the test GETs the page) when signInInBrowser, then returns to Settings, which fetches
     * the token under its progress dialog.
     */
    public static void tickFacebookAndReturn(ActivityController<SettingsScreen> settings, boolean signInInBrowser) throws Exception {
        checkBox(settings).performClick();
        Intent browser = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String xid = DatabaseManager.getUserDM().FBxid;
        assertEquals("http://chat-server.example/IDReqServlet?xid=" + xid, browser.getDataString());
        if (signInInBrowser) {
            HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
            assertEquals(200, page.getResponseCode());
            try (InputStream in = page.getInputStream()) {
                while (in.read() >= 0) {
                    // the browser shows the page
                }
            }
        }
        settings.pause().stop().restart().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil("the token fetch", 20000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs in from Settings and goes back to the Buddies tab. */
    public static ActivityController<BuddiesTab> signIn(Intent dashboard) throws Exception {
        ActivityController<BuddiesTab> buddies = openBuddiesTab(dashboard);
        ActivityController<SettingsScreen> settings = openSettings(buddies);
        tickFacebookAndReturn(settings, true);
        assertTrue(checkBox(settings).isChecked());
        settings.pause().stop().destroy();
        return buddies.restart().resume();
    }

    public static CheckBox checkBox(ActivityController<SettingsScreen> settings) {
        return (CheckBox) settings.get().findViewById(R.id.facebookChannelCheckBox);
    }

    /**
     * A Facebook friend: signs in on the Java port; returns the app user's presence as the friend
     * sees it (the stand-in names a user "FB <phone>"; others may be online too).
     */
    public static JSONObject friendSignsIn(ChatPeer friend) throws Exception {
        friend.send(FBLOGIN, new JSONObject().put("password", "friend-token"));
        String me = "FB " + DatabaseManager.getUserDM().PhoneNumber;
        JSONObject presence;
        while (!me.equals((presence = friend.next(FBPRESENCECHANGE, 10000)).getString("name"))) {
            // another signed-in user
        }
        return presence;
    }

    /** The Buddies tab's Facebook row with that name, or -1. */
    public static int fbRow(BuddiesTab buddies, String name) {
        ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BuddiesTabArrayData row = (BuddiesTabArrayData) list.getAdapter().getItem(i);
            if (row.isFB && name.contentEquals(row.textData)) {
                return i;
            }
        }
        return -1;
    }
}
