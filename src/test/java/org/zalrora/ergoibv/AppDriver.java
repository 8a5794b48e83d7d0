package org.zalrora.ergoibv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as a user does, from the launcher: opens tasks, fills and saves them, opens the
 * module form of a task and hands results back to the screen that started an activity.
 */
public class AppDriver {
    public final TaskList launcher;

    public AppDriver() {
        // FileProvider caches the roots of the first test's files folder; each test has its own.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        launcher = Robolectric.setupActivity(TaskList.class);
    }

    public ErgoIBVApplication app() {
        return (ErgoIBVApplication) launcher.getApplication();
    }

    public File taskFolder(String folder) {
        return new File(app().getBaseAppFolderPath(), "ergoibvtool" + File.separator + folder);
    }

    public String datostarea(String folder) throws Exception {
        return new String(Files.readAllBytes(new File(taskFolder(folder), "datostarea.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Opens TaskDetail from the launcher: a new task when id is negative, else the listed task. */
    public TaskDetail openTask(long id) {
        if (id < 0)
            menu(launcher, R.id.option_new_task);
        else
            ((android.widget.ListView) launcher.findViewById(R.id.listTasks)).performItemClick(null, position(id), 0);
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    private int position(long id) {
        ErgoIBVDataSource ds = new ErgoIBVDataSource(launcher);
        ds.openR();
        List<ErgoIBVTarea> tasks = ds.getTareas();
        ds.close();
        for (int i = 0; i < tasks.size(); i++)
            if (tasks.get(i).getId() == id)
                return i;
        throw new AssertionError("task " + id + " not listed");
    }

    /** Types the fields of TaskDetail and selects the module with that id (-1: none). */
    public void fill(TaskDetail detail, String name, String company, String notes, int moduleId) {
        type(detail, R.id.txtTaskDetailName, name);
        type(detail, R.id.txtTaskDetailEnterprise, company);
        type(detail, R.id.txtTaskDetailNotes, notes);
        selectModule(detail, moduleId);
    }

    public void selectModule(TaskDetail detail, int moduleId) {
        Spinner spinner = detail.findViewById(R.id.spinnerModules);
        for (int i = 0; i < spinner.getCount(); i++)
            if (((ErgoIBVModulo) spinner.getItemAtPosition(i)).getId() == moduleId) {
                spinner.setSelection(i);
                idle();
                return;
            }
        throw new AssertionError("module " + moduleId + " not in the list");
    }

    /** Creates a task through TaskDetail's Save and returns its id; the launcher gets the result. */
    public long createTask(String name, int moduleId) {
        TaskDetail detail = openTask(-1);
        fill(detail, name, "", "", moduleId);
        menu(detail, R.id.option_save);
        returnResult(launcher, detail);
        ErgoIBVDataSource ds = new ErgoIBVDataSource(launcher);
        ds.openR();
        long id = ds.getTareas().get(0).getId();
        ds.close();
        return id;
    }

    /**
     * Taps Save on a form while the task's folder is moved away, so writing fails: the form must
     * stay open without RESULT_OK. The folder is then put back.
     */
    public void saveFailsWithoutFolder(Activity form, String folder) {
        File f = taskFolder(folder), moved = new File(f.getPath() + ".moved");
        assertTrue(f.renameTo(moved));
        menu(form, R.id.option_save);
        assertFalse(folder, form.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(moved.renameTo(f));
    }

    /** Taps the module form row of TaskDetail and starts the activity it asked for. */
    public <T extends Activity> T openModuleForm(TaskDetail detail) {
        detail.findViewById(R.id.taskDetailLayoutModuleForm).performClick();
        return start(shadowOf(detail).getNextStartedActivity());
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    public static boolean menu(Activity activity, int itemId) {
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
        return handled;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static void tap(Activity activity, int... ids) {
        for (int id : ids)
            activity.findViewById(id).performClick();
    }

    public static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void select(View row, int id, int pos) {
        ((Spinner) row.findViewById(id)).setSelection(pos);
        idle();
    }
}
