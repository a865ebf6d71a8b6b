/*
 * Changes each Settings box and checks the effect where it lands: the Buddies list count, the
 * notification's vibrate flag, whether a sound player starts, and what the chat server reports as
 * the user's last seen. Sound is observed by registering media info for the default notification
 * sound and collecting every ShadowMediaPlayer that is created. message waits for the app's
 * receipt and then for its notification, so each check comes after the app has handled the
 * message. At the end, two boxes are unticked, and a restart shows every box as it was left.
 */
package com.welvador.mycloud.ui;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.welvador.mycloud.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachSettingTakesEffectWhereTheAppReadsIt() throws Exception {
        // the phone's notification sound, at an audible volume
        List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        // Registers the default notification URI with a 500 ms duration and no preparation delay,
        // so a player created for it can be prepared and started rather than failing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Every player the app creates is added to sounds, so an empty list means no sound was
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            PhoneContacts.add("Buddy", buddy.phone);
            BuddiesTab buddies = openTab(registerThroughApp(phone), "mybuddies", BuddiesTab.class);
            ListView list = (ListView) buddies.findViewById(R.id.buddy_list);
            // With one registered contact, Buddies shows exactly one row.
            assertEquals(1, list.getCount());
            setting(openSettings(buddies), R.id.showBuddiesCheckBox, false);
            back();
            // Going back to Buddies applies the setting, and the same list view then shows no
            // rows.
            assertEquals(0, list.getCount());
            setting(openSettings(buddies), R.id.showBuddiesCheckBox, true);
            back();
            assertEquals(1, list.getCount());

            SettingsScreen settings = openSettings(buddies);

            // All three boxes are set on the same Settings screen and take effect without leaving
            // it.
            setting(settings, R.id.vibrateAlertCheckBox, false);
            setting(settings, R.id.soundAlertCheckBox, false);
            setting(settings, R.id.showLastSeenCheckBox, false);
            Notification first = message(buddy, phone, "first");
            // Masking defaults with DEFAULT_VIBRATE keeps only the vibrate bit, which must be 0
            // here.
            assertEquals(0, first.defaults & Notification.DEFAULT_VIBRATE);
            assertTrue(sounds.isEmpty());
            // With the last-seen box unticked, the server reports a hide flag of 0 and a timestamp
            // of 0.
            JSONObject status = lastSeenOf(buddy, phone);
            assertEquals(0, status.getInt("hideLastSeenFlag"));
            assertEquals(0, status.getInt("lastSeenSecTimestamp"));

            setting(settings, R.id.vibrateAlertCheckBox, true);
            setting(settings, R.id.soundAlertCheckBox, true);
            setting(settings, R.id.showLastSeenCheckBox, true);
            Notification second = message(buddy, phone, "second");
            assertEquals(Notification.DEFAULT_VIBRATE, second.defaults & Notification.DEFAULT_VIBRATE);
            // No player was created while sound was off, so the first player in the list is the
            // one for this message.
            assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
            status = lastSeenOf(buddy, phone);
            assertEquals(1, status.getInt("hideLastSeenFlag"));
            // Any positive timestamp passes, because the exact value depends on the clock.
            assertTrue(status.getInt("lastSeenSecTimestamp") > 0);

            // stored: a restarted app shows the settings as they were left
            setting(settings, R.id.showFBFriendsCheckBox, false);
            setting(settings, R.id.activateSMSCheckBox, false);
            restartProcess();
            SettingsScreen again = Robolectric.buildActivity(SettingsScreen.class).setup().get();
            assertFalse(((CheckBox) again.findViewById(R.id.showFBFriendsCheckBox)).isChecked());
            assertFalse(((CheckBox) again.findViewById(R.id.activateSMSCheckBox)).isChecked());
            // showLastSeenCheckBox was left ticked, so it must come back ticked after the restart.
            assertTrue(((CheckBox) again.findViewById(R.id.showLastSeenCheckBox)).isChecked());
        }
    }

    /** Ticks or unticks the box as the user does. */
    private static void setting(SettingsScreen settings, int id, boolean on) {
        // Clicks only when the state differs, because a click toggles the box. Calling it with the
        // current state does nothing.
        CheckBox box = (CheckBox) settings.findViewById(id);
        if (box.isChecked() != on) {
            box.performClick();
        }
    }

    /** The buddy sends a message; returns the app's notification of it once the app has acknowledged it. */
    private static Notification message(ChatPeer buddy, String phone, String text) throws Exception {
        buddy.say(text, phone);
        // The buddy's next frame must be the app's receipt before the test looks for the
        // notification.
        assertEquals("RECV_MSG", buddy.next(3, 10000).getString("chatmsg"));
        Notification[] shown = new Notification[1];
        // peek records each matching notification while count runs, so if several match, the last
        // one streamed is returned.
        idleUntil("the notification", 10000, () -> notifications().getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.tickerText))).peek(n -> shown[0] = n).count() > 0);
        return shown[0];
    }

    /** What the chat server tells the buddy about the app user's last seen. */
    private static JSONObject lastSeenOf(ChatPeer buddy, String phone) throws Exception {
        // Asks the server about our phone with kind 21 and reads its reply of the same kind.
        buddy.send(21, new JSONObject().put("buddyPhoneNumber", phone));
        return buddy.next(21, 10000);
    }
}
