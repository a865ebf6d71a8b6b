/*
 * Runs a small dialog in one of two modes fixed at construction: record mode captures microphone
 * audio into a file named by the time in the app folder, and play mode plays a given file. The
 * buttons drive startRecording and stopRecording, or startPlaying and stopPlaying, and release
 * frees whichever MediaRecorder or MediaPlayer is held. mFileName is shared state: in record mode
 * it names the current unsent clip, which deleteUnsentRecording removes, and clearing it after a
 * send hands the file over to ChatScreen. Every dismiss reaches onStop, which frees the media
 * objects and deletes any unsent clip.
 */
package com.welvador.mycloud.ui;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;
import com.welvador.mycloud.util.AppGeneral;
import com.welvador.mycloud.util.GlobalVars;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a voice clip and hands it to the chat screen to send (no file name given), or plays an
 * existing clip (a file path given).
 */
public class RecordAudioDialog extends Dialog implements View.OnClickListener {

    private ChatScreen mOwner;
    private String mFileName;
    /**
     * Fixed by the constructor; it decides what each button does and whether files are ever
     * deleted.
     */
    private final boolean mPlayMode;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private TextView mStatusText;
    private Button mRecordButton, mStopButton, mSendButton;

    /**
     * @param fileName null to record a new clip, otherwise the full path of the clip to play
     */
    public RecordAudioDialog(ChatScreen owner, String fileName) {
        super(owner);
        mOwner = owner;
        mFileName = fileName;
        mPlayMode = (fileName != null);

        setContentView(R.layout.record_audio_dialog);
        setTitle(mPlayMode ? "Play Sound" : "Record Sound");

        mStatusText = (TextView) findViewById(R.id.recordAudioStatus);
        mRecordButton = (Button) findViewById(R.id.recordAudioButton);
        mStopButton = (Button) findViewById(R.id.stopAudioButton);
        mSendButton = (Button) findViewById(R.id.sendAudioButton);

        mRecordButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);

        // In play mode the Record button is reused as Play and Send is hidden; playback starts at
        // once, from the constructor.
        if (mPlayMode) {
            mRecordButton.setText("Play");
            mSendButton.setVisibility(View.GONE);
            startPlaying();
        } else {
            mStatusText.setText("Press Record to start.");
            // Stop and Send become usable only after a recording has been started, and Send only
            // after it has also ended.
            mStopButton.setEnabled(false);
            mSendButton.setEnabled(false);
        }
    }

    public void onClick(View v) {
        if (v == mRecordButton) {
            if (mPlayMode) {
                startPlaying();
            } else {
                startRecording();
            }
        } else if (v == mStopButton) {
            if (mPlayMode) {
                stopPlaying();
                mStatusText.setText("Stopped.");
            } else {
                stopRecording();
            }
        } else if (v == mSendButton) {
            // Stops a recording that is still running; with none running this does nothing, and
            // the clip from the last Stop is sent.
            stopRecording();
            if (mFileName != null && new File(mFileName).exists()) {
                mOwner.doSendRecordedAudio(mFileName);
                // Sent: the file now belongs to the chat, so onStop must not delete it.
                mFileName = null;
            }
            // dismiss leads to onStop, which deletes the clip only when mFileName was not cleared
            // above.
            dismiss();
        }
    }

    /**
     * Stops any recording or playback and closes the dialog. Safe to call when the dialog's
     * window is already gone.
     */
    public void destroy() {
        release();
        try {
            dismiss();
        } catch (Exception e) {
            // The window of the activity that showed this dialog may no longer exist.
        }
    }

    /** Runs on every dismiss: stops recording or playback and discards an unsent recording. */
    @Override
    protected void onStop() {
        super.onStop();
        release();
        // After a send mFileName is null, so nothing is deleted; in play mode the given file is
        // never touched.
        deleteUnsentRecording();
    }

    private void startRecording() {
        // Frees any earlier recorder and deletes the previous unsent clip, so recording again
        // replaces it instead of leaving it on disk.
        release();
        deleteUnsentRecording();

        // Names the clip by the current time to the second, formatted with Locale.US so the digits
        // stay ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mFileName = AppGeneral.appFolderPath() + "REC_" + time + "." + GlobalVars.AUDIO_EXTENSION;

        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start; calls out of order throw.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFileName);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            AppGeneral.handleException(getClass().getName(), 1, e);
            release();
            deleteUnsentRecording();
            mStatusText.setText("Recording failed.");
            return;
        }
        mStatusText.setText("Recording...");
        mRecordButton.setEnabled(false);
        mStopButton.setEnabled(true);
        mSendButton.setEnabled(false);
    }

    /** Ends a running recording; the clip can then be sent. Does nothing when not recording. */
    private void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is then unusable.
            recorded = false;
        }
        release();
        if (!recorded) {
            deleteUnsentRecording();
        }
        mStatusText.setText(recorded ? "Recorded. Press Send to send it." : "Recording failed.");
        mRecordButton.setEnabled(true);
        mStopButton.setEnabled(false);
        // Send is enabled only for a clip that stop() finished.
        mSendButton.setEnabled(recorded);
    }

    private void startPlaying() {
        // Playing again from the start needs a fresh MediaPlayer, so any earlier one is stopped
        // and freed first.
        stopPlaying();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the clip the player is freed; pressing Play again builds a new
                    // one.
                    stopPlaying();
                    mStatusText.setText("Finished.");
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            AppGeneral.handleException(getClass().getName(), 2, e);
            stopPlaying();
            mStatusText.setText("Cannot play this sound.");
            return;
        }
        mStatusText.setText("Playing...");
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (RuntimeException e) {
                // Not started yet or already stopped.
            }
            // release runs even when stop threw, and the field is cleared so a second call does
            // nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** Releases the recorder and the player, whatever their state. */
    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        stopPlaying();
    }

    /** In record mode, removes the last recording if it was not sent. */
    private void deleteUnsentRecording() {
        // In play mode mFileName holds the file to play, so the mode check is what keeps that file
        // from being deleted.
        if (!mPlayMode && mFileName != null) {
            new File(mFileName).delete();
            mFileName = null;
        }
    }
}
