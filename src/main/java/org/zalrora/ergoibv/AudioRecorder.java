package org.zalrora.ergoibv;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Records from the microphone into the file named by the extra "audio_file" (MPEG-4/AAC).
 * Returns RESULT_OK, with no data, once a recording is stopped; RESULT_CANCELED when left without
 * one.
 */
public class AudioRecorder extends AppCompatActivity {
    private String mFileName;
    private MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);
        mFileName = getIntent().getStringExtra("audio_file");
        setResult(RESULT_CANCELED);
    }

    // Método invocado desde el atributo android:onClick del botón en el layout
    public void btnRecordClick(View view) {
        if (recorder == null)
            startRecording();
        else {
            setResult(stopRecording() ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(mFileName);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            Toast.makeText(this, R.string.msg_audio_record_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ((Button) findViewById(R.id.btnAudioRecord)).setText(R.string.lbAudioStop);
        ((TextView) findViewById(R.id.lbAudioStatus)).setText(R.string.lbAudioRecording);
    }

    /**
     * False when nothing was recorded: the platform then leaves a broken file, which is deleted.
     */
    private boolean stopRecording() {
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: nothing was recorded.
            new File(mFileName).delete();
            recorded = false;
        }
        recorder.release();
        recorder = null;
        return recorded;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finish() hands it to the caller.
        if (recorder != null)
            setResult(stopRecording() ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends a recording in progress and keeps it.
        if (recorder != null) {
            setResult(stopRecording() ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
