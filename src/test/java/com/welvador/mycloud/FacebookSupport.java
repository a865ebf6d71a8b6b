/*
 * Drives the Facebook sign-in in tests. tickFacebookAndReturn clicks the Settings check box and
 * checks the browser intent. It fetches the sign-in page when asked, then leaves Settings and
 * returns, and waits for the token fetch's progress dialog to close. signIn wraps this with
 * opening the Buddies tab and Settings and going back again. fbRow finds a Facebook row in the
 * Buddies list by name.
 */
package com.welvador.mycloud;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.persist.db.DatabaseManager;
import com.welvador.mycloud.ui.BuddiesTab;
import com.welvador.mycloud.ui.SettingsScreen;
import com.welvador.mycloud.ui.util.BuddiesTabArrayData;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, the Facebook channel: the sign-in from Settings with the browser's part, and the Buddies tab's Facebook rows. */
public final class FacebookSupport {

    private FacebookSupport() {
    }

    /**
     * Ticks the Facebook box: the app opens the browser at the sign-in page. The user signs in
     * there (the test GETs the page) when signInInBrowser, then returns to Settings, which fetches
     * the token under its progress dialog.
     */
    public static void tickFacebookAndReturn(SettingsScreen settings, boolean signInInBrowser) throws Exception {
        checkBox(settings).performClick();
        // The click must have started the browser; getNextStartedActivity hands that intent over
        // once.
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String xid = DatabaseManager.getUserDM().FBxid;
        // The expected sign-in address carries the FBxid stored for the user, so the app must have
        // saved it by the time the box is clicked.
        assertEquals("http://chat-server.example/IDReqServlet?xid=" + xid, browser.getDataString());
        if (signInInBrowser) {
            HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
            assertEquals(200, page.getResponseCode());
            try (InputStream in = page.getInputStream()) {
                // Reads the whole body, so the server sees a complete page fetch, as a browser
                // would make.
                while (in.read() >= 0) {
                    // the browser shows the page
                }
            }
        }
        // Returning to Settings starts the token fetch. Its dialog must be showing right after,
        // and the wait gives it 20 seconds to close.
        awayAndBack();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil("the token fetch", 20000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs in from Settings, opened from the Buddies tab, and goes back to the tab. */
    public static BuddiesTab signIn(Intent dashboard) throws Exception {
        BuddiesTab buddies = openTab(dashboard, "mybuddies", BuddiesTab.class);
        SettingsScreen settings = openSettings(buddies);
        tickFacebookAndReturn(settings, true);
        // After the sign-in in the browser, the box is expected to stay ticked once the fetch
        // ends.
        assertTrue(checkBox(settings).isChecked());
        back();
        return buddies;
    }

    public static CheckBox checkBox(SettingsScreen settings) {
        return (CheckBox) settings.findViewById(R.id.facebookChannelCheckBox);
    }

    /** The Buddies tab's Facebook row with that name, or -1. */
    public static int fbRow(BuddiesTab buddies, String name) {
        ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BuddiesTabArrayData row = (BuddiesTabArrayData) list.getAdapter().getItem(i);
            // Both conditions must hold, so a phone buddy with the same name is passed over;
            // contentEquals accepts textData as any CharSequence.
            if (row.isFB && name.contentEquals(row.textData)) {
                return i;
            }
        }
        return -1;
    }
}
