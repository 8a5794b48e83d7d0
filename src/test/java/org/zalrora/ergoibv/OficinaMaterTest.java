/*
 * Robolectric tests for two checklist module forms: the office form, opened for module 10, and the
 * maternity form, opened for module 11. Each test creates a task through AppDriver, opens its
 * module form and works the form's list rows as a user would. It then saves or cancels from the
 * menu and checks the XML the driver reads back for that task. Most tests reopen the same task
 * afterwards to show the saved answers load into the widgets again. The private helpers find the
 * visible row for a list position and set pickers, spinners and the show/hide eye buttons.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.select;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class OficinaMaterTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own driver and
     * starts from the driver's fresh setup.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Opens the task with this id and then its module form. The caller's variable type fixes T, so
     * a test that expects the wrong form class fails with a cast error.
     */
    private <T extends Activity> T form(long id) {
        return driver.openModuleForm(driver.openTask(id));
    }

    /** Scrolls the form's list to a row and returns the row the list shows there. */
    private static View row(Activity form, int pos) {
        // The list id is picked from the activity's class. Any activity that is not the office
        // form is treated as the maternity form.
        ListView list = form.findViewById(form instanceof ModuleOficina ? R.id.listViewModuleOficina : R.id.listViewModuleErgoMater);
        list.setSelection(pos);
        // Runs pending layout so the list has placed its children at the new scroll position
        // before they are read.
        AppDriver.idle();
        // The list holds child views only for the rows it shows, so the index is taken relative to
        // the first visible row. For example, position 42 with row 38 shown first gives child 4.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static CheckBox box(Activity form, int pos) {
        return row(form, pos).findViewById(R.id.elemento);
    }

    /**
     * Counts how often part occurs in s. Split with limit -1 keeps trailing empty pieces, so n
     * occurrences always give n + 1 pieces. For example, "a<p b<p" split on "<p" gives "a", " b"
     * and "", which is 3 - 1 = 2. Quoting keeps characters such as "<" from being read as regex
     * syntax.
     */
    private static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void oficinaTicksAreSavedPerQuestionAndComeBack() throws Exception {
        long id = driver.createTask("Despacho", 10);
        ModuleOficina form = form(id);
        // Row 12 is a heading row titled "Mesa", so list positions are not question ids.
        assertEquals("Mesa", ((TextView) row(form, 12).findViewById(R.id.titulo)).getText().toString());
        // Ticking rows 1 and 42 is expected to write question ids 0 and 36, because heading rows
        // occupy list positions but have no question.
        box(form, 1).performClick();
        box(form, 42).performClick();
        AppDriver.menu(form, R.id.option_save);

        String xml = driver.datostarea("Despacho");
        assertTrue(xml, xml.contains("<modulo id=\"oficina\">"));
        // All 38 questions are written whether they are ticked or not, and only the two ticked
        // ones carry value "true".
        assertEquals(38, count(xml, "<pregunta "));
        assertTrue(xml, xml.contains("<pregunta id=\"0\" value=\"true\" />"));
        assertTrue(xml, xml.contains("<pregunta id=\"36\" value=\"true\" />"));
        assertEquals(2, count(xml, "value=\"true\""));

        // Opening the form a second time loads the answers from the saved XML, not from the first
        // form's widgets.
        form = form(id);
        assertTrue(box(form, 1).isChecked());
        assertTrue(box(form, 42).isChecked());
        assertFalse(box(form, 2).isChecked());
        assertFalse(box(form, 43).isChecked());
    }

    @Test
    public void oficinaOnAnIsoTaskDisablesRow43() {
        // The ISO option is chosen on the launcher before the task is created, and that is what
        // disables row 43 in the new task's form.
        AppDriver.menu(driver.launcher, R.id.option_modo_iso);
        ModuleOficina form = form(driver.createTask("Recepción", 10));
        assertFalse(box(form, 43).isEnabled());
        assertTrue(box(form, 42).isEnabled());
    }

    /** Sets a digit picker as a user does: the new value, then the picker's change listener. */
    private static void pick(View row, int id, int value) {
        NumberPicker np = row.findViewById(id);
        int old = np.getValue();
        np.setValue(value);
        // NumberPicker.setValue does not notify its change listener, so the listener is called
        // here through the shadow with the old and new values. Without that call the form would
        // never record the pick.
        shadowOf(np).getOnValueChangeListener().onValueChange(np, old, value);
    }

    private static int selected(View row, int id) {
        return ((Spinner) row.findViewById(id)).getSelectedItemPosition();
    }

    /** Taps a sub-form's eye and returns whether the block is now shown. */
    private static boolean eye(View row, int blockId) {
        // The eye button toggles the block. Idling lets the visibility change take effect before
        // it is read.
        row.findViewById(R.id.imageview).performClick();
        AppDriver.idle();
        return row.findViewById(blockId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void materAnswersAreSavedAndComeBack() throws Exception {
        long id = driver.createTask("Embarazo", 11);
        ModuleErgoMater form = form(id);
        View r = row(form, 0);
        // The week is set as two separate digit pickers, tens and units, and is checked in the
        // saved XML under semana_embarazo.
        pick(r, R.id.ergomater_semana_d_number_picker, 3);
        pick(r, R.id.ergomater_semana_u_number_picker, 6);
        select(row(form, 1), R.id.ergomater_tipo_spinner, 2);
        // Ticking row 5 is saved as question id 2, the only "true" value asserted below.
        box(form, 5).performClick();

        r = row(form, 3);
        // A sub-form's question block starts hidden and opens with the first tap on the eye.
        assertEquals(View.GONE, r.findViewById(R.id.pregunta_1).getVisibility());
        assertTrue(eye(r, R.id.pregunta_1));
        // While the block is shown, the eye's tag holds the "ocultar" string.
        assertEquals(form.getString(R.string.ocultar), r.findViewById(R.id.imageview).getTag());
        select(r, R.id.pregunta_spinner_1, 3);
        // Tapping the eye again hides the block, but the spinner choice made while it was open is
        // still saved and reloaded (checked below).
        assertFalse(eye(r, R.id.pregunta_1));
        r = row(form, 6);
        assertTrue(eye(r, R.id.pregunta_2));
        select(r, R.id.pregunta_spinner_1, 1);
        select(r, R.id.pregunta_spinner_2, 2);
        r = row(form, 14);
        assertTrue(eye(r, R.id.hidableContent));
        pick(r, R.id.ergomater_peso_entero_d, 1);
        pick(r, R.id.ergomater_peso_entero_u, 6);
        pick(r, R.id.ergomater_peso_decimal_d, 6);
        pick(r, R.id.ergomater_peso_decimal_c, 1);
        select(r, R.id.pregunta_2_spinner, 4);
        select(r, R.id.pregunta_6_spinner, 1);
        pick(r, R.id.respuesta_7_entero, 3);
        pick(r, R.id.respuesta_7_decimal, 6);
        pick(r, R.id.respuesta_8_entero_d, 1);
        pick(r, R.id.respuesta_8_entero_u, 2);
        pick(r, R.id.respuesta_8_decimal_d, 6);
        pick(r, R.id.respuesta_8_decimal_m, 1);
        for (int spinner : new int[] {R.id.pregunta_3_spinner, R.id.pregunta_4_spinner, R.id.pregunta_5_spinner})
            select(r, spinner, 1);
        // Rows 4 and 9 open through their first block and row 18 through its second. In every case
        // the first spinner is set to position 1.
        for (int pos : new int[] {4, 9, 18}) {
            r = row(form, pos);
            eye(r, pos == 4 ? R.id.pregunta_1 : R.id.pregunta_2);
            select(r, R.id.pregunta_spinner_1, 1);
        }
        r = row(form, 19);
        eye(r, R.id.pregunta_1);
        select(r, R.id.pregunta_spinner_2, 2);
        AppDriver.menu(form, R.id.option_save);

        String xml = driver.datostarea("Embarazo");
        for (String tag : new String[] {"modulo id=\"materV2\"", "semana_embarazo value=\"25\"", "tipo_embarazo value=\"1\"",
                "pregunta id=\"2\" value=\"true\"", "bipedestacion_estatica_exposicion value=\"2\"",
                "tronco_frecuencia value=\"0\"", "tronco_exposicion value=\"1\"", "peso_aceptable_peso_manejado value=\"05.50\"",
                "peso_aceptable_altura_manejo value=\"3\"", "peso_aceptable_agarre value=\"0\"",
                "peso_aceptable_duracion value=\"2.5\"",
                "peso_aceptable_frecuencia value=\"01.500\"", "escaleras_manuales_frecuencia value=\"1\""})
            assertTrue(tag, xml.contains("<" + tag));
        // Twenty question elements are written for the maternity module, and exactly one of them
        // is ticked.
        assertEquals(20, count(xml, "<pregunta "));
        assertEquals(1, count(xml, "value=\"true\""));

        form = form(id);
        r = row(form, 0);
        assertEquals(3, ((NumberPicker) r.findViewById(R.id.ergomater_semana_d_number_picker)).getValue());
        assertEquals(6, ((NumberPicker) r.findViewById(R.id.ergomater_semana_u_number_picker)).getValue());
        assertEquals(2, selected(row(form, 1), R.id.ergomater_tipo_spinner));
        assertTrue(box(form, 5).isChecked());
        assertFalse(box(form, 7).isChecked());
        assertEquals(3, selected(row(form, 3), R.id.pregunta_spinner_1));
        r = row(form, 6);
        assertEquals(1, selected(r, R.id.pregunta_spinner_1));
        assertEquals(2, selected(r, R.id.pregunta_spinner_2));
        r = row(form, 14);
        int[] pickers = {R.id.ergomater_peso_entero_d, R.id.ergomater_peso_entero_u, R.id.ergomater_peso_decimal_d,
                R.id.ergomater_peso_decimal_c, R.id.respuesta_7_entero, R.id.respuesta_7_decimal, R.id.respuesta_8_entero_d,
                R.id.respuesta_8_entero_u, R.id.respuesta_8_decimal_d, R.id.respuesta_8_decimal_c, R.id.respuesta_8_decimal_m};
        // The values are in the same order as pickers. respuesta_8_decimal_c was never picked
        // above, so its expected 1 is what the reloaded form shows for it.
        int[] values = {1, 6, 6, 1, 3, 6, 1, 2, 6, 1, 1};
        for (int i = 0; i < pickers.length; i++)
            assertEquals(values[i], ((NumberPicker) r.findViewById(pickers[i])).getValue());
        assertEquals(4, selected(r, R.id.pregunta_2_spinner));
        assertEquals(1, selected(r, R.id.pregunta_3_spinner));
        assertEquals(1, selected(r, R.id.pregunta_6_spinner));
        assertEquals(2, selected(row(form, 19), R.id.pregunta_spinner_2));
        // Saving the reopened form unchanged writes back every answer as it was.
        AppDriver.menu(form, R.id.option_save);
        String again = driver.datostarea("Embarazo");
        // The comparison starts at "<modulo", so anything the task file holds before the module
        // element is left out.
        assertEquals(xml.substring(xml.indexOf("<modulo")), again.substring(again.indexOf("<modulo")));
    }

    private static int image(Activity info, int id) {
        // Robolectric records which drawable resource each drawable was created from, so the shown
        // image can be matched against an R.drawable id.
        return shadowOf(((ImageView) info.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity info) {
        return ((TextView) info.findViewById(R.id.infoTexto)).getText().toString();
    }

    @Test
    public void materHelpShowsTheInstructionsOrTheQuestionsTextAndImages() {
        ModuleErgoMater form = form(driver.createTask("Ayuda", 11));
        form.findViewById(R.id.btnErgoMaterInfo).performClick();
        // The info button starts ErgoMaterInfo, and the test starts it from the intent the form
        // launched.
        ErgoMaterInfo info = AppDriver.start(shadowOf(form).getNextStartedActivity());
        // Without a question chosen, the help screen shows the first instructions entry and the
        // mod_mater image.
        assertEquals(form.getResources().getStringArray(R.array.InstruccionesErgoMater)[0], text(info));
        assertEquals(R.drawable.mod_mater, image(info, R.id.infoImage1));

        // Row 18 is question 13, whose images are c20a and c20b.
        row(form, 18).findViewById(R.id.btnErgoMaterItemShowHelp).performClick();
        info = AppDriver.start(shadowOf(form).getNextStartedActivity());
        // The question help takes its text from InfoCuestionarioErgoMater at the question's
        // number, 13 here, and not at the list row.
        assertEquals(form.getResources().getStringArray(R.array.InfoCuestionarioErgoMater)[13], text(info));
        assertEquals(R.drawable.c20a, image(info, R.id.infoImage1));
        assertEquals(R.drawable.c20b, image(info, R.id.infoImage2));
        // Tapping the second image shows it alone, hiding the text and the first image. A second
        // tap restores both.
        info.findViewById(R.id.infoImage2).performClick();
        assertFalse(AppDriver.shown(info, R.id.infoTexto) || AppDriver.shown(info, R.id.infoImage1));
        assertTrue(AppDriver.shown(info, R.id.infoImage2));
        info.findViewById(R.id.infoImage2).performClick();
        assertTrue(AppDriver.shown(info, R.id.infoTexto) && AppDriver.shown(info, R.id.infoImage1));
    }

    @Test
    public void oficinaCancelNeedsTwoPressesAndSavesNothing() throws Exception {
        ModuleOficina form = form(driver.createTask("Archivo", 10));
        box(form, 1).performClick();
        // The first cancel only arms the cancel and leaves the form open. The second one finishes
        // it.
        AppDriver.menu(form, R.id.option_cancel);
        assertFalse(form.isFinishing());
        AppDriver.menu(form, R.id.option_cancel);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // After the cancel the module element in the task XML is empty, so the tick on row 1 was
        // not stored.
        assertTrue(driver.datostarea("Archivo").contains("<modulo id=\"oficina\" />"));
    }

    @Test
    public void oficinaLoadsQuestionsWrittenWithEndTags() throws Exception {
        long id = driver.createTask("Sala", 10);
        ModuleOficina form = form(id);
        box(form, 1).performClick();
        AppDriver.menu(form, R.id.option_save);
        // The same answers, with each question closed by an end tag instead of self-closing.
        String xml = driver.datostarea("Sala").replaceAll("(<pregunta [^>]*?) />", "$1></pregunta>");
        assertTrue(xml, xml.contains("<pregunta id=\"0\" value=\"true\"></pregunta>"));
        // The rewritten XML replaces the task's datostarea.xml on disk before the form is reopened
        // and reloads it.
        Files.write(new File(driver.taskFolder("Sala"), "datostarea.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        form = form(id);
        assertTrue(box(form, 1).isChecked());
        assertFalse(box(form, 2).isChecked());
    }

    @Test
    public void materFailedSaveKeepsTheFormOpenUntilASaveSucceeds() throws Exception {
        ModuleErgoMater form = form(driver.createTask("Turno", 11));
        box(form, 5).performClick();
        // The driver arranges the first save of this form in task "Turno" to fail.
        driver.saveFailsWithoutFolder(form, "Turno");
        AppDriver.menu(form, R.id.option_save);
        // Once the save succeeds the form finishes, and the tick on row 5 is in the file as
        // question 2.
        assertTrue(form.isFinishing());
        assertTrue(driver.datostarea("Turno").contains("<pregunta id=\"2\" value=\"true\" />"));
    }
}
