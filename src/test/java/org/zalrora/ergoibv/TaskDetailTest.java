/*
 * Robolectric tests that drive the task form (TaskDetail) through the launcher and an AppDriver:
 * creating, editing and refusing tasks, and upgrading old databases. Each case checks its outcome
 * in up to three places: the launcher's task ListView, the row read back through
 * ErgoIBVDataSource, and the datostarea.xml text the driver reads from the task's folder. A save
 * only reaches the launcher's list once the finished form's result is handed back to it. The
 * upgrade case writes old schemas by hand and then starts a new AppDriver so the app opens them.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.type;

import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    /**
     * JUnit makes a new instance of the test class for every test method, so each test gets its
     * own driver and launcher.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Opens a read connection just for this lookup and closes it before returning, so tests can
     * check the persisted row rather than what the form still shows.
     */
    private ErgoIBVTarea stored(long id) {
        ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
        ds.openR();
        ErgoIBVTarea task = ds.getTaskById(id);
        ds.close();
        return task;
    }

    @Test
    public void createdTaskIsStoredListedAndItsCompanyOffered() throws Exception {
        // The list starts empty, so the later count of one can only come from this save.
        assertEquals(0, ((ListView) driver.launcher.findViewById(R.id.listTasks)).getCount());
        TaskDetail detail = driver.openTask(-1);
        driver.fill(detail, "Línea 1", "ACME", "turno de mañana", 10);
        // A valid save finishes the form, but the launcher's list changes only after returnResult
        // passes the finished activity's result back to it.
        AppDriver.menu(detail, R.id.option_save);
        assertTrue(detail.isFinishing());
        AppDriver.returnResult(driver.launcher, detail);

        ListView list = driver.launcher.findViewById(R.id.listTasks);
        assertEquals(1, list.getCount());
        ErgoIBVTarea task = (ErgoIBVTarea) list.getItemAtPosition(0);
        assertEquals("ACME", task.getEmpresa());
        assertEquals(10, task.getModulo());
        assertFalse(task.iso());
        String xml = driver.datostarea("Línea 1");
        // Notes are stored as CDATA, so the accented text appears verbatim; module 10 appears in
        // the XML as the empty element with id oficina.
        assertTrue(xml, xml.contains("<![CDATA[turno de mañana]]>"));
        assertTrue(xml, xml.contains("<modulo id=\"oficina\" />"));

        // A second new form offers the company just stored as its first autocomplete suggestion.
        AutoCompleteTextView company = driver.openTask(-1).findViewById(R.id.txtTaskDetailEnterprise);
        assertEquals("ACME", company.getAdapter().getItem(0));
    }

    @Test
    public void isoModeFromTheLauncherGivesTheIsoModulesAndFlag() {
        // With ISO mode switched on in the launcher, the new form's spinner holds exactly the
        // getModulos(true) list and the saved task carries the iso flag.
        AppDriver.menu(driver.launcher, R.id.option_modo_iso);
        TaskDetail detail = driver.openTask(-1);
        Spinner modules = detail.findViewById(R.id.spinnerModules);
        assertEquals(driver.app().getModulos(true).size(), modules.getCount());
        driver.selectModule(detail, 14);
        type(detail, R.id.txtTaskDetailName, "ISO");
        AppDriver.menu(detail, R.id.option_save);
        ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
        ds.openR();
        // Index 0 is this task because the database holds no other.
        assertTrue(ds.getTareas().get(0).iso());
        ds.close();
    }

    @Test
    public void emptyNameCreatesNothing() {
        TaskDetail detail = driver.openTask(-1);
        driver.fill(detail, "", "ACME", "", 10);
        // Tapping the module form while the name is empty only shows a toast asking for a name.
        detail.findViewById(R.id.taskDetailLayoutModuleForm).performClick();
        assertEquals(detail.getString(R.string.msg_taskdetail_enter_name), ShadowToast.getTextOfLatestToast());
        // With no name, the first save only shows the exit confirmation and keeps the form open;
        // the second save closes it without a row or a folder.
        AppDriver.menu(detail, R.id.option_save);
        assertEquals(detail.getString(R.string.msg_taskdetail_confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        AppDriver.menu(detail, R.id.option_save);
        assertTrue(detail.isFinishing());
        assertEquals(0, ((ListView) driver.launcher.findViewById(R.id.listTasks)).getCount());
        assertFalse(driver.taskFolder("").exists() && driver.taskFolder("").list().length > 0);
    }

    @Test
    public void nameOfAnExistingFolderIsRefused() {
        // The folder Prensa already belongs to a task, so a new task with the same name is refused
        // with a toast.
        driver.createTask("Prensa", -1);
        TaskDetail detail = driver.openTask(-1);
        driver.fill(detail, "Prensa", "", "", -1);
        AppDriver.menu(detail, R.id.option_save);
        assertEquals(detail.getString(R.string.msg_taskdetail_folder_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRenamesTheFolderAndUpdatesRowAndXml() throws Exception {
        long id = driver.createTask("Corte", 10);
        TaskDetail detail = driver.openTask(id);
        assertEquals("Corte", ((TextView) detail.findViewById(R.id.txtTaskDetailName)).getText().toString());
        driver.fill(detail, "Corte 2", "Talleres", "nota", 11);
        AppDriver.menu(detail, R.id.option_save);
        // An edit hands result code 2 back to its caller.
        assertEquals(2, shadowOf(detail).getResultCode());

        // Renaming moves the folder: the old one is gone, the row points at the new folder and the
        // XML read from there shows module 11 as materV2.
        assertFalse(driver.taskFolder("Corte").exists());
        ErgoIBVTarea task = stored(id);
        assertEquals("Corte 2", task.getCarpeta());
        assertEquals("Talleres", task.getEmpresa());
        assertEquals("nota", task.getNotas());
        assertEquals(11, task.getModulo());
        String xml = driver.datostarea("Corte 2");
        assertTrue(xml, xml.contains("Corte 2") && xml.contains("Talleres") && xml.contains("<modulo id=\"materV2\""));
    }

    @Test
    public void emptiedNameIsRefusedOnEdit() {
        long id = driver.createTask("Soldadura", -1);
        TaskDetail detail = driver.openTask(id);
        // Clearing an existing task's name gives the name error instead of the exit confirmation a
        // new task gets; the form stays open and neither the file nor the row changes.
        type(detail, R.id.txtTaskDetailName, "");
        AppDriver.menu(detail, R.id.option_save);
        assertEquals(detail.getString(R.string.msg_taskdetail_error_name), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertTrue(new File(driver.taskFolder("Soldadura"), "datostarea.xml").exists());
        assertEquals("Soldadura", stored(id).getNombre());
    }

    @Test
    public void olderDatabasesGetTheMissingColumnsOnUpgrade() {
        // For each version the test builds that version's tables, stamps the version number and
        // lets a freshly launched app open the file, so the helper has to upgrade it.
        for (int version : new int[]{3, 5, 6}) {
            // The schema of that version: ta_iso came in 4, st_tarea in 6, st_xml in 7.
            driver.app().deleteDatabase(ErgoIBVSQLiteHelper.DATABASE_NAME);
            SQLiteDatabase old = driver.app().openOrCreateDatabase(ErgoIBVSQLiteHelper.DATABASE_NAME, 0, null);
            old.execSQL("CREATE TABLE ergoibv_tareas (ta_id INTEGER PRIMARY KEY AUTOINCREMENT, ta_nombre TEXT, ta_empresa TEXT,"
                    + " ta_notas TEXT, ta_fecha INTEGER, ta_modulo INTEGER DEFAULT -1, ta_carpeta TEXT, ta_estado INTEGER DEFAULT 0"
                    + (version > 3 ? ", ta_iso INTEGER DEFAULT 0)" : ")"));
            if (version > 3)
                old.execSQL("CREATE TABLE ergoibv_subtareas (st_id INTEGER PRIMARY KEY AUTOINCREMENT, st_nombre TEXT,"
                        + " st_modulo INTEGER DEFAULT -1, st_carpeta TEXT" + (version > 5 ? ", st_tarea INTEGER)" : ")"));
            // The row sets no ta_iso, so after the upgrade iso() has to read false.
            old.execSQL("INSERT INTO ergoibv_tareas (ta_nombre, ta_empresa, ta_carpeta) VALUES ('Antigua', 'ACME', 'Antigua')");
            // setVersion writes SQLite's user_version, the number the open helper compares with
            // its own to decide on an upgrade.
            old.setVersion(version);
            old.close();

            // A new AppDriver launches the app again, so its helper opens and upgrades this file
            // before the list is read.
            ListView list = new AppDriver().launcher.findViewById(R.id.listTasks);
            ErgoIBVTarea task = (ErgoIBVTarea) list.getItemAtPosition(0);
            assertEquals("ACME", task.getEmpresa());
            assertFalse(task.iso());
            ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
            ds.openW();
            // Writing and reading back a subtask with XML needs st_tarea and st_xml; version 3 has
            // no subtask table at all, so the upgrade must create or extend it.
            ds.insertSubtask(new ErgoIBVSubtarea(0, "Fase", task.getId(), "", 3, "<xml/>", "Fase"));
            assertEquals("<xml/>", ds.getSubtareas(task.getId()).get(0).getXml());
            ds.close();
        }
    }

    @Test
    public void forceDataInTheTaskXmlSurvivesAnEdit() throws Exception {
        long id = driver.createTask("Fuerza", 9);
        // Module 9's XML holds an empty fuerzas element; the test puts a force value inside it.
        String data = driver.datostarea("Fuerza").replace("<modulo id=\"fuerzas\" />",
                "<modulo id=\"fuerzas\"><fuerzas><fuerza value=\"62.5\" /></fuerzas></modulo>");
        Files.write(new File(driver.taskFolder("Fuerza"), "datostarea.xml").toPath(), data.getBytes(StandardCharsets.UTF_8));
        TaskDetail detail = driver.openTask(id);
        type(detail, R.id.txtTaskDetailNotes, "turno de tarde");
        // Only the notes change here, so the assertion shows that saving keeps the module
        // element's content already in the file.
        AppDriver.menu(detail, R.id.option_save);
        String xml = driver.datostarea("Fuerza");
        assertTrue(xml, xml.contains("turno de tarde") && xml.contains("<fuerzas><fuerza value=\"62.5\" /></fuerzas>"));
    }
}
