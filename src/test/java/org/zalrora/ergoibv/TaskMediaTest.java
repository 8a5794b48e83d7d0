/*
 * Robolectric tests of how a task gathers media. Each test opens TaskDetail from the launcher,
 * taps a capture button, then plays the other side itself: a camera app writing through the given
 * content URI, the permission dialog, or the recorder or editor built from the captured intent. It
 * then replays the lifecycle TaskDetail goes through when it comes back and checks the reloaded
 * file grid. The helpers share state and are meant to run in order: open sets controller, detail
 * and task; capture needs them; back needs capture's intent; cameraWrites needs task. Background
 * AsyncTask work waits on a paused executor until grid() runs it.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.type;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Task media from the launcher: TaskDetail's capture buttons, the camera's part played as a camera
 * app plays it, AudioRecorder, NoteEditor, DrawEditor and the task's file grid.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskMediaTest {
    private final AppDriver driver = new AppDriver();
    /**
     * AsyncTask work queued here waits until runAll, so a test can look at the grid both before
     * and after a reload finishes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<TaskDetail> controller;
    private TaskDetail detail;
    /**
     * The task's folder name; open sets it for new tasks, and taskFolder and cameraWrites use it.
     */
    private String task;

    @Before
    public void setUp() {
        // Must happen before any activity is started, so that its AsyncTasks queue on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Opens TaskDetail from the launcher: a new task named so, or (name null) the listed one. */
    private void open(String name, int moduleId) {
        // A new task starts from the menu option; an existing one from a click on the first list
        // row. Either way the intent the launcher started is rebuilt with setup, which creates,
        // starts and resumes TaskDetail.
        if (name != null)
            AppDriver.menu(driver.launcher, R.id.option_new_task);
        else
            ((ListView) driver.launcher.findViewById(R.id.listTasks)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(TaskDetail.class, shadowOf(driver.launcher).getNextStartedActivity()).setup();
        detail = controller.get();
        // Only a new task is filled in; the assignment also records its name in task.
        if (name != null)
            driver.fill(detail, task = name, "", "", moduleId);
    }

    /** Taps a capture button; the activity it starts covers TaskDetail, which stops. */
    private IntentForResult capture(int button) {
        // Button 0 skips the tap, for when a permission answer has already started the activity.
        if (button != 0)
            detail.findViewById(button).performClick();
        IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // Pausing and stopping stands in for the started activity covering TaskDetail, leaving it
        // in the state back expects to restart from.
        controller.pause().stop();
        return started;
    }

    /** As on targetSdk >= 32: TaskDetail restarts, gets the result, resumes; the grid reloads. */
    private ExpandableGridView back(IntentForResult started, int resultCode) {
        controller.restart();
        // The result carries no data intent, as with the camera and editors here.
        shadowOf(detail).receiveResult(started.intent, resultCode, null);
        controller.resume();
        return grid();
    }

    private ExpandableGridView grid() {
        // Queued background work runs first, then the main looper idles so whatever it posts back
        // reaches the grid before the grid is read.
        background.runAll();
        AppDriver.idle();
        return detail.findViewById(R.id.gridViewFiles);
    }

    private static ErgoIBVMultimediaFile item(ExpandableGridView grid, int pos) {
        return (ErgoIBVMultimediaFile) grid.getAdapter().getItem(pos);
    }

    /** The system's permission dialog answers the request TaskDetail made. */
    private void permission(int requestCode, String permission, boolean granted) {
        assertEquals(requestCode, shadowOf(detail).getLastRequestedPermission().requestCode);
        // The request also opened the system's permission activity; taking it off the queue keeps
        // later getNextStartedActivity calls from returning it.
        shadowOf(detail).getNextStartedActivity();   // the dialog itself
        if (granted)
            shadowOf(driver.launcher.getApplication()).grantPermissions(permission);
        detail.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The camera app writes the file that the EXTRA_OUTPUT content URI names. */
    private File cameraWrites(IntentForResult started, byte[] content) throws Exception {
        // The camera gets a content URI from the app's FileProvider, not a file path; the test
        // writes through the content resolver and the file lands in the task folder under the
        // URI's last path segment.
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.zalrora.ergoibv.fileprovider", out.getAuthority());
        try (OutputStream os = detail.getContentResolver().openOutputStream(out)) {
            os.write(content);
        }
        return new File(driver.taskFolder(task), out.getLastPathSegment());
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A real 40x30 JPEG, so the grid has image data to build a thumbnail from.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void photoSavesTheNewTaskAndIsListedWithThumbnailAndSize() throws Exception {
        open("Foto", -1);
        IntentForResult started = capture(R.id.btnCapturePicture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(TaskDetail.REQUEST_IMAGE_CAPTURE, started.requestCode);
        File photo = cameraWrites(started, jpeg());
        // The camera writes into the folder of the task that was just filled in, so the task is
        // saved before the capture starts.
        assertTrue(photo.getName(), photo.getName().matches("img_\\d+\\.jpg") && photo.length() > 0);

        ExpandableGridView grid = back(started, Activity.RESULT_OK);
        assertEquals(1, grid.getCount());
        // Type codes these tests show: 0 photo, 1 video, 2 audio, 3 sketch, 4 notes.
        assertEquals(0, item(grid, 0).getType());
        assertNotNull(item(grid, 0).getThumbnail());
        TextView size = grid.getAdapter().getView(0, null, grid).findViewById(R.id.text);
        // The cell's text is the file's size passed through humanReadableByteCount with false.
        assertEquals(Utils.humanReadableByteCount(photo.length(), false), size.getText().toString());
    }

    @Test
    public void videoEstimatesMinutesAndKeepsOnlyAKeptRecording() throws Exception {
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        // A 1080p profile for camera 0 with a 20,000,000 bit/s video rate and a 128,000 bit/s
        // audio rate.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 2, 2, 20_000_000, 30, 1920, 1080, 3, 128_000, 48000, 2));
        // 2,621,440 blocks of StatFs's 4096 bytes make 10,737,418,240 bytes. The 71 min below
        // matches that figure times 8 bits, divided by 20,128,000 bit/s (about 4268 s).
        ShadowStatFs.registerStats(driver.app().getBaseAppFolderPath(), 2_621_440, 2_621_440, 2_621_440); // 10 GiB
        ResolveInfo camera = new ResolveInfo();   // the device's camera app records video
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Video";
        shadowOf(driver.launcher.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        // WAKE_LOCK is granted up front, so the first video takes the lock without asking.
        shadowOf(driver.launcher.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);

        open("Video", 10);   // a module: its datostarea.xml must outlive a cancelled video
        IntentForResult started = capture(R.id.btnCaptureVideo);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        assertEquals(detail.getString(R.string.lbVideoDurationEstimation) + " \n71 min (Full HD 1080p)",
                ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        File partial = cameraWrites(started, new byte[]{1, 2, 3});
        assertTrue(partial.getName().matches("vid_\\d+\\.mp4"));
        // A cancelled result removes the partial vid file the camera had already written, so the
        // grid is empty.
        assertEquals(0, back(started, Activity.RESULT_CANCELED).getCount());
        assertFalse(partial.exists());
        assertTrue(new File(driver.taskFolder(task), "datostarea.xml").exists());

        // WAKE_LOCK refused: the video is recorded without the lock.
        shadowOf(driver.launcher.getApplication()).denyPermissions(Manifest.permission.WAKE_LOCK);
        // Clearing the shadow's locks makes the null check below see only this second round.
        ShadowPowerManager.clearWakeLocks();
        // With WAKE_LOCK denied, the tap asks for it instead of starting; the denial still lets
        // the capture go on, so capture(0) only collects the activity already started.
        detail.findViewById(R.id.btnCaptureVideo).performClick();
        permission(TaskDetail.REQUEST_WAKE_LOCK, Manifest.permission.WAKE_LOCK, false);
        started = capture(0);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        File video = cameraWrites(started, new byte[]{4, 5, 6, 7});
        ExpandableGridView grid = back(started, Activity.RESULT_OK);
        assertEquals(1, grid.getCount());
        // The kept recording is listed as type 1, and its cell shows the play overlay.
        assertEquals(video.getPath(), item(grid, 0).getPath());
        assertEquals(1, item(grid, 0).getType());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.playvideo).getVisibility());
    }

    @Test
    public void audioRecorderRecordsIntoTheAudFileThatTheGridLists() throws Exception {
        // Granted beforehand so the audio button starts the recorder without a permission request.
        shadowOf(driver.launcher.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("Audio", -1);
        IntentForResult started = capture(R.id.btnCaptureAudio);
        assertEquals(TaskDetail.REQUEST_AUDIO_CAPTURE, started.requestCode);
        // The recorder gets a plain file path extra, not a content URI, inside the task folder.
        File audio = new File(started.intent.getStringExtra("audio_file"));
        assertEquals(driver.taskFolder(task), audio.getParentFile());
        assertTrue(audio.getName().matches("aud_\\d+\\.mp4"));

        AudioRecorder recorder = AppDriver.start(started.intent);
        recorder.findViewById(R.id.btnAudioRecord).performClick();
        // The private field recorder is read by reflection to reach its MediaRecorder shadow.
        ShadowMediaRecorder mic = shadowOf(ReflectionHelpers.<MediaRecorder>getField(recorder, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(audio.getPath(), mic.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, mic.getAudioEncoder());
        // Robolectric's MediaRecorder writes nothing: the test writes what the encoder would.
        Files.write(audio.toPath(), new byte[]{0, 0, 0, 24});
        // The second tap stops and releases the recorder and sets RESULT_OK without a data intent.
        recorder.findViewById(R.id.btnAudioRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertNull(shadowOf(recorder).getResultIntent());

        ExpandableGridView grid = back(started, Activity.RESULT_OK);
        assertEquals(1, grid.getCount());
        assertEquals(audio.getPath(), item(grid, 0).getAbsolutePath());
        assertEquals(2, item(grid, 0).getType());
    }

    @Test
    public void audioRefusedThenGrantedOnRequestAndBackKeepsTheRecording() {
        shadowOf(driver.launcher.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open("Permiso", -1);
        detail.findViewById(R.id.btnCaptureAudio).performClick();
        // A denial shows the audio permission toast, and the next assertion confirms no recorder
        // was started.
        permission(TaskDetail.REQUEST_AUDIO_RECORD, Manifest.permission.RECORD_AUDIO, false);
        assertEquals(detail.getString(R.string.msg_error_audio_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        detail.findViewById(R.id.btnCaptureAudio).performClick();
        // Asked again and granted, the same button now starts the recorder, writing into the
        // folder named after the task.
        permission(TaskDetail.REQUEST_AUDIO_RECORD, Manifest.permission.RECORD_AUDIO, true);
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertTrue(started.getStringExtra("audio_file").matches(".*/Permiso/aud_\\d+\\.mp4"));
        AudioRecorder recorder = AppDriver.start(started);
        recorder.findViewById(R.id.btnAudioRecord).performClick();
        recorder.onBackPressed();   // the caller gets the result set when finish() runs, before onStop
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
    }

    @Test
    public void notesAreWrittenToTxtnotesAndShownWhenReopened() throws Exception {
        open("Notas", -1);
        IntentForResult started = capture(R.id.btnCaptureNotes);
        // Notes go to a file with the fixed name txtnotes.txt in the task folder.
        File notes = new File(driver.taskFolder(task), "txtnotes.txt");
        assertEquals(notes.getPath(), started.intent.getStringExtra("notes_file"));
        NoteEditor editor = AppDriver.start(started.intent);
        type(editor, R.id.editTextNotes, "Carga a 1,20 m");
        AppDriver.menu(editor, R.id.option_save);
        // The file holds exactly the typed text, with no trailing newline.
        assertEquals("Carga a 1,20 m", new String(Files.readAllBytes(notes.toPath())));

        // TaskDetail gets back whatever result code the editor set.
        ExpandableGridView grid = back(started, shadowOf(editor).getResultCode());
        assertEquals(4, item(grid, 0).getType());
        grid.performItemClick(null, 0, 0);
        editor = AppDriver.start(shadowOf(detail).getNextStartedActivityForResult().intent);
        // Reopened from the grid, the editor shows the text followed by a newline the file does
        // not contain.
        assertEquals("Carga a 1,20 m\n", ((EditText) editor.findViewById(R.id.editTextNotes)).getText().toString());
    }

    /** What the view shows, as Robolectric's canvas describes it. */
    private static String shown(View view) {
        // Robolectric's canvas records draw calls as text, so the description tells which paths
        // were drawn.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shadowOf(shot).getDescription();
    }

    private static void touch(View view, int action, float x) {
        // y is fixed at 50, so every stroke in these tests is horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    @Test
    public void sketchIsSavedAndReopenedFromTheGridWithTheDrawing() {
        open("Croquis", -1);
        IntentForResult started = capture(R.id.btnCaptureDrawing);
        assertEquals(TaskDetail.REQUEST_DRAW_CAPTURE, started.requestCode);
        String path = started.intent.getStringExtra("draw_file");
        assertTrue(path, new File(path).getName().matches("cro_\\d+\\.jpg"));
        DrawEditor editor = AppDriver.start(started.intent);
        View canvas = editor.findViewById(R.id.drawingView);
        touch(canvas, MotionEvent.ACTION_DOWN, 10);
        // Eight moves from 20 to 90; the drawn path still holds only a MOVE_TO at 10 and one
        // LINE_TO at 90.
        for (int x = 20; x <= 90; x += 10)
            touch(canvas, MotionEvent.ACTION_MOVE, x);
        touch(canvas, MotionEvent.ACTION_UP, 90);
        assertTrue(shown(canvas).contains("Path [Point(10.0,50.0,MOVE_TO), Point(90.0,50.0,LINE_TO)]"));
        AppDriver.menu(editor, R.id.option_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved JPEG has the drawing view's size.
        assertEquals(canvas.getWidth() + "x" + canvas.getHeight(), saved.getWidth() + "x" + saved.getHeight());

        ExpandableGridView grid = back(started, Activity.RESULT_OK);
        assertEquals(3, item(grid, 0).getType());
        assertNotNull(item(grid, 0).getThumbnail());
        grid.performItemClick(null, 0, 0);
        IntentForResult reopened = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(path, reopened.intent.getStringExtra("draw_file"));
        // Reopened on a turned screen, the editor goes on with the saved drawing, not a new canvas.
        RuntimeEnvironment.setQualifiers("+land");
        editor = AppDriver.start(reopened.intent);
        assertTrue(editor.findViewById(R.id.drawingView).getWidth() != saved.getWidth());
        AppDriver.menu(editor, R.id.option_save);
        assertEquals(saved.getWidth(), BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void gridViewsPhotoVideoAudioAndDeletesOnConfirmation() throws Exception {
        driver.createTask(task = "Rejilla", -1);
        // types is indexed by type code, and codes 0, 1 and 2 follow the order of names.
        String[] names = {"img_1.jpg", "vid_2.mp4", "aud_3.mp4"};   // as the captures name them
        String[] types = {"image/jpeg", "video/mp4", "video/mp4"};  // MimeTypeMap: mp4 is video/mp4
        for (String name : names)
            Files.write(new File(driver.taskFolder(task), name).toPath(), name.equals(names[0]) ? jpeg() : new byte[]{1});
        open(null, 0);
        ExpandableGridView grid = grid();
        assertEquals(3, grid.getCount());
        int photo = -1;
        for (int pos = 0; pos < 3; pos++) {
            int type = item(grid, pos).getType();
            // Remembers where the photo sits, for the deletion step.
            photo = type == 0 ? pos : photo;
            grid.performItemClick(null, pos, 0);
            Intent view = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each item opens through a FileProvider content URI of the form
            // ergoibvtool/task/name, with the MIME type from its extension.
            assertEquals("content://org.zalrora.ergoibv.fileprovider/ergoibvtool/Rejilla/" + names[type], view.getData().toString());
            assertEquals(types[type], view.getType());
            // The read grant is what lets the viewer app open the content URI.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        ViewGroup cell = (ViewGroup) grid.getChildAt(photo);
        // A long click starts selection, which shows the contextual action bar with the delete
        // item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, photo, 0);
        AppDriver.idle();
        assertEquals(View.VISIBLE, cell.getChildAt(3).getVisibility());   // the selection overlay
        detail.getWindow().getDecorView().findViewById(R.id.option_main_cab_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.dialog_deletefile),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming deletes the file at once, but the adapter keeps the old list until the
        // background reload has run.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(new File(driver.taskFolder(task), names[0]).exists());
        assertEquals(3, grid.getAdapter().getCount());   // the shown list stays until the reload ends
        grid = grid();
        assertEquals(2, grid.getCount());
        assertTrue(item(grid, 0).getType() != 0 && item(grid, 1).getType() != 0);
    }

    @Test
    public void notesKeepUnsavedTextWhenTheEditorComesBackAndAFailedSaveKeepsItOpen() throws Exception {
        open("Notas", -1);
        IntentForResult started = capture(R.id.btnCaptureNotes);
        File notes = new File(started.intent.getStringExtra("notes_file"));
        // The file already holds Carga, so the check below shows the typed text is not replaced by
        // the file's content when the editor comes back.
        Files.write(notes.toPath(), "Carga".getBytes());
        ActivityController<NoteEditor> note = Robolectric.buildActivity(NoteEditor.class, started.intent).setup();
        NoteEditor editor = note.get();
        type(editor, R.id.editTextNotes, "Carga a 1,20 m");
        note.pause().stop().restart().start().resume();   // another app was used meanwhile
        assertEquals("Carga a 1,20 m", ((EditText) editor.findViewById(R.id.editTextNotes)).getText().toString());

        driver.saveFailsWithoutFolder(editor, task);
        AppDriver.menu(editor, R.id.option_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Carga a 1,20 m", new String(Files.readAllBytes(notes.toPath())));
    }

    @Test
    public void sketchKeepsItsLoadedDrawingThroughAResizeAndSavesNoUnplacedText() throws Exception {
        open("Texto", -1);
        IntentForResult started = capture(R.id.btnCaptureDrawing);
        String path = started.intent.getStringExtra("draw_file");
        DrawEditor editor = AppDriver.start(started.intent);
        editor.findViewById(R.id.btnDrawText).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(R.id.custom)).getChildAt(0)).setText("Hola");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Text chosen in the dialog is only placed by a later tap, so the save comes before any
        // text is drawn.
        AppDriver.menu(editor, R.id.option_save);   // saved before the text was placed by a tap
        View canvas = editor.findViewById(R.id.drawingView);
        // The private m_Canvas is read by reflection; zero text calls show no unplaced text was
        // drawn into the saved picture.
        assertEquals(0, shadowOf(ReflectionHelpers.<Canvas>getField(canvas, "m_Canvas")).getTextHistoryCount());
        Bitmap saved = BitmapFactory.decodeFile(path);

        // Reopened, then resized (the keyboard shows): the loaded drawing stays the one saved.
        editor = AppDriver.start(started.intent);
        canvas = editor.findViewById(R.id.drawingView);
        // Laying the view out at half its height stands in for the keyboard shrinking it.
        canvas.layout(0, 0, canvas.getWidth(), canvas.getHeight() / 2);
        AppDriver.menu(editor, R.id.option_save);
        // The saved height is unchanged, so the editor saves the loaded drawing, not one cut to
        // the smaller view.
        assertEquals(saved.getHeight(), BitmapFactory.decodeFile(path).getHeight());
    }
}
