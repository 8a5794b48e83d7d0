package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.type;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ErgoCheckTest {
    /**
     * Question labels are these prefixes plus a number or code. `text()` strips the level II
     * prefix, so a level II row reads as its bare code, for example "E101".
     */
    private static final String L1 = "Level I question ", L2 = "Level II question ";
    private final AppDriver driver = new AppDriver();
    /**
     * Kept so the saving test can hand the form's result back to the same TaskDetail before
     * reopening.
     */
    private TaskDetail detail;
    private long task;

    private ModuleErgoCheck open(String name) {
        task = driver.createTask(name, 15);
        return reopen();
    }

    /** Opens the task from the launcher and taps its module form row. */
    private ModuleErgoCheck reopen() {
        detail = driver.openTask(task);
        return driver.openModuleForm(detail);
    }

    private static ListView list(Activity form, int id) {
        return form.findViewById(id);
    }

    private static void tab(Activity form, int button) {
        // Idling after the click lets any work the tab switch posts run before the test reads the
        // views.
        form.findViewById(button).performClick();
        AppDriver.idle();
    }

    /** The row at pos, scrolled to the top of the list as the user scrolls it. */
    private static View row(ListView list, int pos) {
        // A ListView only has child views for visible rows, so the row is first scrolled to the
        // top. Its child index is then relative to the first visible position: for pos 7 with
        // position 5 on top, child 2 is returned.
        list.setSelection(pos);
        AppDriver.idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** A risk header as "# text", a question as its text after its sub-group heading if any. */
    private static String text(View row) {
        // Risk header rows have no question checkbox, so a null lookup marks a header.
        CheckBox q = row.findViewById(R.id.pregunta);
        String title = ((TextView) row.findViewById(R.id.titulo)).getText().toString();
        if (q == null) return "# " + title;
        // The sub-group heading is visible only on a row that opens a sub-group. Only that row
        // gets the "title: " prefix, giving "Tipo de tarea: E315, E316" rather than repeating the
        // heading on every row.
        boolean head = row.findViewById(R.id.layout_titulo).getVisibility() == View.VISIBLE;
        return (head ? title + ": " : "") + q.getText().toString().replace(L2, "");
    }

    private static String rows(ListView list) {
        List<String> out = new ArrayList<>();
        // The list id decides the renderer: recommended-module rows are read by `module()`,
        // question lists by `text()`.
        for (int i = 0; i < list.getCount(); i++)
            out.add(list.getId() == R.id.listViewModuleErgoCheckModules ? module(row(list, i)) : text(row(list, i)));
        return String.join(", ", out);
    }

    private static String module(View row) {
        // A module row whose icon has no drawable fails the test here, before its name is read.
        assertNotNull(((ImageView) row.findViewById(R.id.ergocheck_module_icon)).getDrawable());
        return ((TextView) row.findViewById(R.id.ergocheck_module_name)).getText().toString();
    }

    private static CheckBox box(ListView list, String label) {
        // Every row is scrolled to and checked in turn. The matching label must equal the checkbox
        // text exactly, prefix included.
        for (int i = 0; i < list.getCount(); i++) {
            CheckBox q = row(list, i).findViewById(R.id.pregunta);
            if (q != null && q.getText().toString().equals(label)) return q;
        }
        throw new AssertionError(label + " not listed");
    }

    private static void tap(ListView list, String... labels) {
        // Labels are clicked in the given order. Clicking a ticked CheckBox unticks it, so naming
        // an already-ticked question clears it.
        for (String label : labels) box(list, label).performClick();
    }

    private static String results(ModuleErgoCheck form) {
        tab(form, R.id.btnRecomModuleShow);
        // The title and the joined module names are separated by one space. With no modules the
        // result therefore ends in a trailing space, which the expected strings include.
        return ((TextView) form.findViewById(R.id.titleModuleErgoCheckModules)).getText() + " "
                + rows(list(form, R.id.listViewModuleErgoCheckModules));
    }

    @Test
    public void levelOneAnswersBringTheirLevelTwoQuestionsGrouped() {
        ModuleErgoCheck form = open("Prensa");
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 1, L1 + 2);
        tab(form, R.id.btnLevel2Show);
        assertEquals("# Risk type A, E101, E102, E103, # Risk type B, Tipo de tarea: E315, E316, E317, E318,"
                + " Posturas: E301, E303, E304", rows(list(form, R.id.listViewModuleErgoCheckLevel2)));
        // The level II title view stays hidden while there are questions to list.
        assertFalse(AppDriver.shown(form, R.id.titleModuleErgoCheckLevel2));

        tab(form, R.id.btnLevel1Show);
        // Questions 1 and 2 are tapped again, which unticks them, and 6 is ticked. This leaves no
        // level II questions, so the title view is shown instead.
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 1, L1 + 2, L1 + 6);
        tab(form, R.id.btnLevel2Show);
        assertEquals(0, list(form, R.id.listViewModuleErgoCheckLevel2).getCount());
        assertTrue(AppDriver.shown(form, R.id.titleModuleErgoCheckLevel2));
    }

    @Test
    public void completeLevelTwoRecommendsEachModuleOnce() {
        ModuleErgoCheck form = open("Montaje");
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 1, L1 + 2);
        tab(form, R.id.btnLevel2Show);
        ListView level2 = list(form, R.id.listViewModuleErgoCheckLevel2);
        // Six level II answers yield four modules, each named once in the results.
        tap(level2, L2 + "E101", L2 + "E102", L2 + "E315", L2 + "E301", L2 + "E303", L2 + "E304");
        assertEquals(form.getString(R.string.lb_ergocheck_module_introductory_text)
                + " Movimientos repetitivos, Oficina, Posturas, Levantamiento variable", results(form));

        tab(form, R.id.btnLevel2Show);
        // Unticking E315 alone switches the results from a module list to the level II section
        // message.
        tap(level2, L2 + "E315");
        assertEquals(form.getString(R.string.lb_ergocheck_level2_section_msg) + " ", results(form));

        tab(form, R.id.btnLevel1Show);
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 2);
        tab(form, R.id.btnLevel2Show);
        tap(level2, L2 + "E101");
        assertEquals(form.getString(R.string.lb_ergocheck_no_results_found) + " ", results(form));
    }

    @Test
    public void answersAreSavedAndRestoredWithOneTaskType() throws Exception {
        ModuleErgoCheck form = open("Almacén");
        tab(form, R.id.btnTaskSheetShow);
        type(form, R.id.txtErgoCheckTS_location, "Muelle 2");
        tab(form, R.id.btnLevel1Show);
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 2, L1 + 5);
        tab(form, R.id.btnLevel2Show);
        tap(list(form, R.id.listViewModuleErgoCheckLevel2), L2 + "E315", L2 + "E301", L2 + "E907");
        AppDriver.menu(form, R.id.option_save);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String[] xml = driver.datostarea("Almacén").split("<ergocheck_II>");
        assertTrue(xml[0], xml[0].contains("<modulo id=\"ergocheck\">") && xml[0].contains("<![CDATA[Muelle 2]]>"));
        assertTrue(xml[0], xml[0].contains("<pregunta id=\"2\" value=\"true\" />"));
        assertTrue(xml[1], xml[1].contains("<pregunta id=\"10\" value=\"true\" />"));

        // The form's result is delivered to the TaskDetail that launched it before the task is
        // reopened, as happens when the user returns.
        AppDriver.returnResult(detail, form);
        form = reopen();
        assertEquals("Muelle 2", ((EditText) form.findViewById(R.id.txtErgoCheckTS_location)).getText().toString());
        assertTrue(box(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 2).isChecked());
        tab(form, R.id.btnLevel2Show);
        ListView level2 = list(form, R.id.listViewModuleErgoCheckLevel2);
        assertTrue(box(level2, L2 + "E315").isChecked());
        // E317 tapped with E315 scrolled out of sight: E315 (module Oficina) must not come back.
        tap(level2, L2 + "E317");
        assertEquals(form.getString(R.string.lb_ergocheck_module_introductory_text) + " Posturas", results(form));
        AppDriver.menu(form, R.id.option_save);
        xml = driver.datostarea("Almacén").split("<ergocheck_II>");
        // The saved file must show the earlier level II answer cleared and the newly tapped one
        // set.
        assertTrue(xml[1], xml[1].contains("<pregunta id=\"10\" value=\"false\" />"));
        assertTrue(xml[1], xml[1].contains("<pregunta id=\"12\" value=\"true\" />"));
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishDatabaseUnderSpanishLocaleOnly() {
        ModuleErgoCheck form = open("Taller");
        assertNotNull(box(list(form, R.id.listViewModuleErgoCheckLevel1), "Pregunta de nivel I 1"));
        // Only the default Locale changes, to French; the reopened form must then list the
        // non-Spanish label.
        Locale.setDefault(Locale.FRENCH);
        form = reopen();
        assertNotNull(box(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 1));
    }

    @Test
    public void organisationRuleIsSkippedOnlyWhenE907IsTheOnlySituation() {
        ModuleErgoCheck form = open("Oficinas");
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 5);
        tab(form, R.id.btnLevel2Show);
        ListView level2 = list(form, R.id.listViewModuleErgoCheckLevel2);
        // E907 as the only level II answer gives no results.
        tap(level2, L2 + "E907");
        assertEquals(form.getString(R.string.lb_ergocheck_no_results_found) + " ", results(form));
        tab(form, R.id.btnLevel2Show);
        // Adding E901 alongside E907 changes the result to the level II section message.
        tap(level2, L2 + "E901");
        assertEquals(form.getString(R.string.lb_ergocheck_level2_section_msg) + " ", results(form));
        tab(form, R.id.btnLevel2Show);
        // With E909 also ticked, the Psicosocial module is recommended.
        tap(level2, L2 + "E909");
        assertEquals(form.getString(R.string.lb_ergocheck_module_introductory_text) + " Psicosocial", results(form));
    }

    @Test
    public void posturesHeadingFallsBackToE311ThenE312() {
        ModuleErgoCheck form = open("Pintura");
        ListView level1 = list(form, R.id.listViewModuleErgoCheckLevel1);
        tap(level1, L1 + 3);
        tab(form, R.id.btnLevel2Show);
        assertEquals("# Risk type B, Posturas: E311, E312, E313", rows(list(form, R.id.listViewModuleErgoCheckLevel2)));
        tab(form, R.id.btnLevel1Show);
        tap(level1, L1 + 3, L1 + 4);
        tab(form, R.id.btnLevel2Show);
        // Adding question 4 drops E311, so the heading moves to E312, the first remaining question
        // of the sub-group.
        assertEquals("# Risk type B, Posturas: E312, E314", rows(list(form, R.id.listViewModuleErgoCheckLevel2)));
    }

    @Test
    public void failedDatabaseCopyIsRetriedOnTheNextOpening() {
        // The copy fails: these assets lack the database, after its empty file was created.
        ContextWrapper noAssets = new ContextWrapper(driver.app()) {
            @Override
            public AssetManager getAssets() {
                // System resources carry only platform assets, so the helper cannot read its
                // database from them.
                return Resources.getSystem().getAssets();
            }
        };
        assertThrows(RuntimeException.class, () -> new ErgoCheckSQLiteHelper(noAssets).openDatabase());
        ModuleErgoCheck form = open("Prensa");
        assertNotNull(box(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 1));
    }

    @Test
    public void failedSaveKeepsTheFormOpenUntilASaveSucceeds() throws Exception {
        ModuleErgoCheck form = open("Expedicion");
        tap(list(form, R.id.listViewModuleErgoCheckLevel1), L1 + 2);
        // The driver arranges for the task's save to fail before the menu is pressed.
        driver.saveFailsWithoutFolder(form, "Expedicion");
        AppDriver.menu(form, R.id.option_save);
        // Even so, the form must end up finishing, with the answer to question 2 written to the
        // task file.
        assertTrue(form.isFinishing());
        assertTrue(driver.datostarea("Expedicion").contains("<pregunta id=\"2\" value=\"true\" />"));
    }
}
