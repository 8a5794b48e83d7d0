/*
 * Robolectric tests for the screens that hang off a task: subtask details with their force form
 * and captured media, repetitive movement events, and two info screens. Tasks and modules are
 * created and opened through AppDriver. The tests check results in several places: activity result
 * codes, Robolectric's toast and intent shadows, the task's folders on disk, and subtask and event
 * rows read straight from ErgoIBVDataSource. Child screens such as the camera, audio recorder,
 * note and drawing editors are started from the intents the detail screen launches, and their
 * results are handed back to it.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.type;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtaskEventTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /** Creates a task with that module and taps its module row. */
    private <T extends Activity> T moduleScreen(String task, int module) {
        // Creates a task with that module and opens its module form in one step. Module 9 yields
        // SubtaskDetail and module 8 yields PosturasInfo in these tests.
        return driver.openModuleForm(driver.openTask(driver.createTask(task, module)));
    }

    private static long taId(Activity a) {
        // Returns -1 when the screen was started without a task id.
        return a.getIntent().getLongExtra("ta_id", -1);
    }

    private SubtaskDetail subtaskScreen(long taId, long stId) {
        // An stId of -1 opens the screen for a new subtask. An existing id opens that subtask for
        // editing.
        return AppDriver.start(new Intent(driver.launcher, SubtaskDetail.class).putExtra("ta_id", taId).putExtra("st_id", stId));
    }

    private List<ErgoIBVSubtarea> subtasks(long taId) {
        ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
        // Each read opens the data source for reading and closes it afterwards, so every call sees
        // what the screens have saved by then.
        ds.openR();
        List<ErgoIBVSubtarea> list = ds.getSubtareas(taId);
        ds.close();
        return list;
    }

    private List<ErgoIBVRepEvento> events(long taId) {
        ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
        ds.openR();
        List<ErgoIBVRepEvento> list = ds.getEventos(taId);
        ds.close();
        return list;
    }

    /** The latest activity started for a result. */
    private static Intent next(Activity a) {
        // Takes the next intent this activity started for a result from the shadow's queue, so
        // consecutive calls return consecutive launches.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void forcesSubtaskIsCreatedItsFormSavedReloadedAndRenamed() {
        SubtaskDetail detail = moduleScreen("Fuerzas", 9);
        long ta = taId(detail);
        type(detail, R.id.txtSubtaskDetailName, "Empuje carro");
        type(detail, R.id.txtSubtaskDetailNotes, "pasillo");
        AppDriver.menu(detail, R.id.option_save);
        // A successful subtask save finishes the screen with result code 12, not RESULT_OK.
        assertEquals(12, shadowOf(detail).getResultCode());
        ErgoIBVSubtarea st = subtasks(ta).get(0);
        assertEquals("pasillo", st.getNotas());
        // The first save writes the name and notes as CDATA elements with double-quoted attributes
        // and no line breaks.
        String base = "<nombre value=\"text\"><![CDATA[Empuje carro]]></nombre><observaciones value=\"text\"><![CDATA[pasillo]]></observaciones>";
        assertEquals(base, st.getXml());
        // Saving the subtask also creates a folder named after it inside the task's folder.
        assertTrue(new File(driver.taskFolder("Fuerzas"), "Empuje carro").isDirectory());

        // Reopened as the missing subtask list would: its form row opens the force form.
        detail = subtaskScreen(ta, st.getId());
        // The form row launches the force form for a result. The same intent is kept to reopen the
        // form later.
        detail.findViewById(R.id.subtaskDetailLayoutModuleForm).performClick();
        Intent formIntent = next(detail);
        ModuleUNEFuerzasSubtask form = AppDriver.start(formIntent);
        int[] boxes = {R.id.ch_une_fue_subtask_duracion_1_2h, R.id.ch_une_fue_subtask_actividad_12,
                R.id.ch_une_fue_subtask_velocidad_0, R.id.ch_une_fue_subtask_frecuencia_3, R.id.ch_une_fue_subtask_frecuencia_dur_acc_1};
        for (int id : boxes)
            ((CheckBox) form.findViewById(id)).setChecked(true);
        ((ErgoIBVNumberPicker) form.findViewById(R.id.np_une_fue_subtask_fuerza)).setValue(62.5f);
        AppDriver.menu(form, R.id.option_save);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String values = "<duracion value=\"1\" /><actividad value=\"12\" /><velocidad value=\"0\" />"
                + "<frecuencia_acc value=\"3\" /><duracion_acc value=\"1\" /><fuerza value=\"62.5\" />";
        // The force form appends its values after the name and notes part of the subtask XML.
        assertEquals(base + values, subtasks(ta).get(0).getXml());

        // Starting a new form from the same intent shows that the saved values reload: the five
        // boxes are checked and an unchosen box stays clear.
        ModuleUNEFuerzasSubtask again = AppDriver.start(formIntent);
        for (int id : boxes)
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.ch_une_fue_subtask_actividad_0)).isChecked());
        assertEquals(62.5f, ((ErgoIBVNumberPicker) again.findViewById(R.id.np_une_fue_subtask_fuerza)).getValue(), 0.001);

        // The rename goes through the detail screen still open from before the form was saved.
        type(detail, R.id.txtSubtaskDetailName, "Empuje carro 2");
        AppDriver.menu(detail, R.id.option_save);
        assertEquals(12, shadowOf(detail).getResultCode());
        // Renaming moves the subtask folder, so the old name no longer exists on disk.
        assertFalse(new File(driver.taskFolder("Fuerzas"), "Empuje carro").exists());
        assertTrue(new File(driver.taskFolder("Fuerzas"), "Empuje carro 2").isDirectory());
        st = subtasks(ta).get(0);
        assertEquals("Empuje carro 2", st.getCarpeta());
        // After the rename, the name and notes are rewritten with single quotes and a newline
        // after each element. The force values saved earlier are kept unchanged after them.
        assertEquals("<nombre value='text'><![CDATA[Empuje carro 2]]></nombre>\n<observaciones value='text'><![CDATA[pasillo]]></observaciones>\n"
                + values, st.getXml());
    }

    @Test
    public void emptyOrTakenSubtaskNamesAreRefused() {
        SubtaskDetail detail = moduleScreen("Prensa", 9);
        long ta = taId(detail);
        // With no name typed, the picture button shows the enter-name toast and no subtask row is
        // created.
        detail.findViewById(R.id.btnCapturePicture).performClick();
        assertEquals(detail.getString(R.string.msg_subtaskdetail_enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(subtasks(ta).isEmpty());
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(next(detail).getAction()));

        type(detail, R.id.txtSubtaskDetailName, "Carga");
        AppDriver.menu(detail, R.id.option_save);
        // A second new subtask in the same task with a name already used is refused with the
        // folder-exists toast when a capture button is tapped. Only one subtask remains.
        SubtaskDetail second = subtaskScreen(ta, -1);
        type(second, R.id.txtSubtaskDetailName, "Carga");
        second.findViewById(R.id.btnCaptureNotes).performClick();
        assertEquals(detail.getString(R.string.msg_taskdetail_folder_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, subtasks(ta).size());

        SubtaskDetail edit = subtaskScreen(ta, subtasks(ta).get(0).getId());
        type(edit, R.id.txtSubtaskDetailName, "");
        // Saving an existing subtask with an empty name shows the name error, keeps the screen
        // open and leaves the stored name as it was.
        AppDriver.menu(edit, R.id.option_save);
        assertEquals(detail.getString(R.string.msg_subtaskdetail_error_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Carga", subtasks(ta).get(0).getNombre());
    }

    @Test
    public void subtaskMediaIsCapturedIntoItsFolderAndListed() throws Exception {
        // AsyncTasks run inline on the calling thread, so the background work behind each capture
        // finishes before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(driver.launcher.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.RECORD_AUDIO);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Video";
        // The video capture intent is made to resolve to a fake camera app. The screen can then
        // start that intent, and the test plays the camera.
        shadowOf(driver.launcher.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);

        SubtaskDetail detail = moduleScreen("Medios", 9);
        type(detail, R.id.txtSubtaskDetailName, "Puesto 1");
        // The camera app writes what the EXTRA_OUTPUT content URI names and answers; a cancelled
        // video's file is removed.
        int[][] captures = {{R.id.btnCaptureVideo, Activity.RESULT_CANCELED}, {R.id.btnCaptureVideo, Activity.RESULT_OK},
                {R.id.btnCapturePicture, Activity.RESULT_OK}};
        for (int[] capture : captures) {
            detail.findViewById(capture[0]).performClick();
            Intent camera = next(detail);
            // Writes three bytes through the content URI the screen passed in EXTRA_OUTPUT, the
            // way a camera app would, then delivers the chosen result.
            try (OutputStream out = detail.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(new byte[]{1, 2, 3});
            }
            shadowOf(detail).receiveResult(camera, capture[1], new Intent());
        }

        detail.findViewById(R.id.btnCaptureAudio).performClick();
        AudioRecorder recorder = AppDriver.start(next(detail));
        recorder.findViewById(R.id.btnAudioRecord).performClick();
        // The first tap starts recording and the second stops it.
        recorder.findViewById(R.id.btnAudioRecord).performClick();
        // Robolectric's MediaRecorder records nothing: the test gives the microphone's bytes.
        Files.write(new File(recorder.getIntent().getStringExtra("audio_file")).toPath(), new byte[]{4});
        // The recorder's result is passed back to the detail screen as if the recorder had
        // finished.
        AppDriver.returnResult(detail, recorder);

        detail.findViewById(R.id.btnCaptureNotes).performClick();
        NoteEditor notes = AppDriver.start(next(detail));
        type(notes, R.id.editTextNotes, "revisar altura");
        AppDriver.menu(notes, R.id.option_save);
        AppDriver.returnResult(detail, notes);

        detail.findViewById(R.id.btnCaptureDrawing).performClick();
        DrawEditor draw = AppDriver.start(next(detail));
        AppDriver.menu(draw, R.id.option_save);
        AppDriver.returnResult(detail, draw);

        File folder = new File(driver.taskFolder("Medios"), "Puesto 1");
        String[] names = folder.list();
        Arrays.sort(names);
        // Five files remain: one audio, one drawing, one picture, the notes text and one video.
        // The cancelled video's file was removed.
        assertEquals(5, names.length);
        String prefixes = "";
        for (String n : names)
            prefixes += n.substring(0, 4);
        assertEquals("aud_cro_img_txtnvid_", prefixes);
        assertEquals("revisar altura\n", Utils.getStringFromFile(new File(folder, "txtnotes.txt").getPath()));

        // A freshly opened detail screen lists the subtask folder's files in its grid. Idling lets
        // the listing finish first.
        SubtaskDetail reopened = subtaskScreen(taId(detail), subtasks(taId(detail)).get(0).getId());
        AppDriver.idle();
        GridView grid = reopened.findViewById(R.id.gridViewSubTaskFiles);
        assertEquals(5, grid.getCount());

        // A delete reloads the grid in the background; until then the grid keeps the list it shows.
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds AsyncTasks until runAll, so the state between the delete and
        // the reload can be checked.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A long press starts selection mode on the first file. Delete is then chosen from its
        // action bar and confirmed in the dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        reopened.getWindow().getDecorView().findViewById(R.id.option_main_cab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The delete has been confirmed but the reload is still queued, so the adapter still has
        // five items.
        assertEquals(5, grid.getAdapter().getCount());
        background.runAll();
        AppDriver.idle();
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void repetitiveEventsAreSavedWithTheirTypeAndOnlyOneMeal() {
        // Module 7 opens the repetitive movement event form. A subtask is created first so the
        // form has a subtask event type to offer.
        long ta = driver.createTask("Montaje", 7);
        SubtaskDetail sub = subtaskScreen(ta, -1);
        type(sub, R.id.txtSubtaskDetailName, "Atornillar");
        AppDriver.menu(sub, R.id.option_save);

        MovRepNewEvent event = driver.openModuleForm(driver.openTask(ta));
        Spinner types = event.findViewById(R.id.spinnerEvents);
        // The first event form offers five types.
        assertEquals(5, types.getCount());
        type(event, R.id.txtEventValue, "30");
        AppDriver.menu(event, R.id.option_save);
        // Saving with no type chosen is refused with the type error.
        assertEquals(event.getString(R.string.lb_movrep_error_type), ShadowToast.getTextOfLatestToast());
        types.setSelection(3);
        assertEquals("c", ((MovRepNewEvent.ErgoIBVRepEventosTipo) types.getSelectedItem()).getAcronym());
        type(event, R.id.txtEventValue, "2.5");
        AppDriver.menu(event, R.id.option_save);
        // With type "c" chosen, a value of 2.5 is refused with the duration error. The form stays
        // open and no event is stored. A value of 30 is then accepted.
        assertEquals(event.getString(R.string.lb_movrep_error_duration), ShadowToast.getTextOfLatestToast());
        assertFalse(event.isFinishing());
        assertTrue(events(ta).isEmpty());
        type(event, R.id.txtEventValue, "30");
        AppDriver.menu(event, R.id.option_save);
        assertEquals(Activity.RESULT_OK, shadowOf(event).getResultCode());

        MovRepNewEvent second = driver.openModuleForm(driver.openTask(ta));
        types = second.findViewById(R.id.spinnerEvents);
        // Once a "c" event exists, the next form offers four types. "c" is gone and position 3
        // holds the subtask type, with acronym "1" and the subtask label plus " A".
        assertEquals(4, types.getCount());
        MovRepNewEvent.ErgoIBVRepEventosTipo subtaskType = (MovRepNewEvent.ErgoIBVRepEventosTipo) types.getItemAtPosition(3);
        assertEquals("1", subtaskType.getAcronym());
        assertEquals(second.getString(R.string.lb_movrep_subtask) + " A", subtaskType.getName());
        types.setSelection(3);
        type(second, R.id.txtEventValue, "12");
        AppDriver.menu(second, R.id.option_save);

        List<ErgoIBVRepEvento> saved = events(ta);
        assertEquals(2, saved.size());
        assertEquals("c", saved.get(0).getXml_id());
        assertEquals(30, saved.get(0).getXml_value());
        // An event not tied to a subtask is stored with subtask -1. The subtask event stores the
        // subtask's row id.
        assertEquals(-1, saved.get(0).getSubtarea());
        assertEquals("1", saved.get(1).getXml_id());
        assertEquals(subtasks(ta).get(0).getId(), saved.get(1).getSubtarea());

        // Editing the meal event itself still offers "c", and selects it.
        MovRepNewEvent edit = AppDriver.start(new Intent(driver.launcher, MovRepNewEvent.class)
                .putExtra("ta_id", ta).putExtra("ev_id", saved.get(0).getId()));
        types = edit.findViewById(R.id.spinnerEvents);
        assertEquals("c", ((MovRepNewEvent.ErgoIBVRepEventosTipo) types.getSelectedItem()).getAcronym());
        assertEquals("30", ((EditText) edit.findViewById(R.id.txtEventValue)).getText().toString());
    }

    @Test
    public void posturesModuleShowsItsInformation() {
        PosturasInfo info = moduleScreen("Almacén", 8);
        assertTrue(ShadowView.innerText(info.getWindow().getDecorView()).contains(info.getString(R.string.lb_posturas_info_text)));
    }

    @Test
    public void movRepInfoShowsItsInformation() {
        MovRepInfo info = AppDriver.start(new Intent(driver.launcher, MovRepInfo.class));
        assertTrue(ShadowView.innerText(info.getWindow().getDecorView()).contains(info.getString(R.string.lb_movrep_info_text)));
    }

    @Test
    public void subtaskScreenForAMissingTaskOrSubtaskClosesWithoutACrash() {
        // Three intents are each expected to finish the screen during onCreate: no task id, an id
        // one past the created task, and the created task with a subtask id that was never saved.
        long ta = driver.createTask("Cierre", 9);
        Intent[] intents = {new Intent(driver.launcher, SubtaskDetail.class),
                new Intent(driver.launcher, SubtaskDetail.class).putExtra("ta_id", ta + 1),
                new Intent(driver.launcher, SubtaskDetail.class).putExtra("ta_id", ta).putExtra("st_id", 99L)};
        for (Intent intent : intents)
            assertTrue(Robolectric.buildActivity(SubtaskDetail.class, intent).create().get().isFinishing());
    }
}
