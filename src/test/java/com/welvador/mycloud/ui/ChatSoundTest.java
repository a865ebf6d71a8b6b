/*
 * Tests voice messages in an open chat. Attach option 2 opens a recorder dialog. Its MediaRecorder
 * is reached by reflection to check the state and the .3gp path, and the test writes the clip to
 * that path, because the shadow writes none. Stop and Send upload the clip, and a received clip is
 * downloaded without a tap. assertPlays checks that Play on the newest row of a kind opens the
 * player dialog on the right file.
 */
package com.welvador.mycloud.ui;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.ChatPeer;
import com.welvador.mycloud.PhoneContacts;
import com.welvador.mycloud.ui.util.ChatListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.welvador.mycloud.AppTestSupport.*;
import static com.welvador.mycloud.ChatFilesSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24, J25: a sound is recorded and sent, and played; one comes in and is played. */
@RunWith(RobolectricTestRunner.class)
public class ChatSoundTest {

    @Test
    public void aRecordedSoundIsSentAndPlayedAndAReceivedSoundPlays() throws Exception {
        mountSdCard();
        // The device's player knows every clip as one second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String phone = newMTNNumber();
        try (ChatPeer buddy = ChatPeer.registered()) {
            PhoneContacts.add("Buddy", buddy.phone);
            registerThroughApp(phone);
            ChatScreen chat = openChatFrom(buddy, phone);

            attach(chat, 2);
            Dialog recorder = ShadowDialog.getLatestDialog();
            recorder.findViewById(R.id.recordAudioButton).performClick();
            // The recorder dialog keeps its MediaRecorder in the private field mRecorder, read
            // here by reflection.
            ShadowMediaRecorder mic = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mRecorder"));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
            assertTrue(mic.getOutputPath().endsWith(".3gp"));
            // ShadowMediaRecorder writes no file: the test writes the clip the recorder would have.
            byte[] clip = "#!AMR\n recorded".getBytes("US-ASCII");
            Files.write(new File(mic.getOutputPath()).toPath(), clip);
            // Stop is clicked before Send, so the clip has been finalised at the output path when
            // it is sent.
            recorder.findViewById(R.id.stopAudioButton).performClick();
            recorder.findViewById(R.id.sendAudioButton).performClick();
            String id = buddy.nextChat(1).getString("chatmsg");
            assertTrue(id.endsWith(".3gp"));
            // The server returns exactly the bytes written, so the clip went out unchanged.
            assertArrayEquals(clip, ChatPeer.download("GetFileServlet?FILEID=" + id));
            idleUntil("Play on the sent row", 20000, () -> shown(chat, ChatListData.ENTRY_FILE_SEND_MSG, R.id.btn_img_view));
            // The sent row plays the local recording at the recorder's own output path.
            assertPlays(chat, ChatListData.ENTRY_FILE_SEND_MSG, mic.getOutputPath());

            byte[] reply = "#!AMR\n reply".getBytes("US-ASCII");
            buddy.chat(1, ChatPeer.upload("PutFileServlet", "REC_1.3gp", reply), "", phone);
            idleUntil("the received sound", 20000, () -> shown(chat, ChatListData.ENTRY_FILE_RECV_MSG, R.id.btn_img_view));
            ChatListData received = last(chat, ChatListData.ENTRY_FILE_RECV_MSG);
            // Unlike a received picture, a received sound has no Download button showing; its file
            // is already saved, as the next assertion shows.
            assertEquals(View.GONE, row(chat, received, R.id.btn_download).getVisibility());
            assertArrayEquals(reply, Files.readAllBytes(new File(received.mFilePath).toPath()));
            assertPlays(chat, ChatListData.ENTRY_FILE_RECV_MSG, received.mFilePath);
        }
    }

    /** Play on the newest row of that kind opens the player on that file, and it plays. */
    private static void assertPlays(ChatScreen chat, int entryFlag, String path) {
        // Sound rows reuse the btn_img_view button, labelled Play, for playback.
        Button play = (Button) row(chat, last(chat, entryFlag), R.id.btn_img_view);
        assertEquals("Play", play.getText().toString());
        play.performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        // The player dialog keeps its file in the private field mFileName, read by reflection.
        assertEquals(path, ReflectionHelpers.getField(player, "mFileName"));
        assertEquals("Playing...", ((TextView) player.findViewById(R.id.recordAudioStatus)).getText().toString());
    }
}
