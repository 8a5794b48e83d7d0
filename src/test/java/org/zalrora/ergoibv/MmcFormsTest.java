/*
 * Robolectric tests for the manual handling forms. Each test creates a task with a module number,
 * opens the form through TaskDetail, sets checkboxes and number pickers, and saves through the
 * options menu. It then reads the task's datostarea.xml as text, checking element values with a
 * regular expression. Opening the same task again checks that every saved value is loaded back.
 * `save` expects the form to finish; `value` expects the element to exist. Either failing stops
 * the test at that point.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.checked;
import static org.zalrora.ergoibv.AppDriver.tap;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The manual handling (MMC) forms, each opened from TaskDetail's module row, saved and reopened. */
@RunWith(RobolectricTestRunner.class)
public class MmcFormsTest {
    /**
     * A fresh AppDriver per test instance; JUnit builds a new instance for every test method.
     */
    private final AppDriver driver = new AppDriver();

    private Activity form(long taskId) {
        // Goes through the task's detail screen and its module row, the same path a user follows.
        return driver.openModuleForm(driver.openTask(taskId));
    }

    private String save(Activity form, String folder) throws Exception {
        // The save menu item must close the form. Only then is the task file read, from the folder
        // named after the task.
        AppDriver.menu(form, R.id.option_save);
        assertTrue(form.isFinishing());
        return driver.datostarea(folder);
    }

    private static ErgoIBVNumberPicker np(Activity a, int id) {
        return a.findViewById(id);
    }

    private static ErgoIBVNumberPickerEntero npe(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String value(String xml, String tag) {
        // Captures the value attribute of the first element with this exact name; later duplicates
        // are ignored. The space after the tag keeps "peso" from matching "<peso_carga". For
        // example, `<peso value="15.0" />` gives "15.0".
        Matcher m = Pattern.compile("<" + tag + " value=\"([^\"]*)\"").matcher(xml);
        assertTrue(tag + " in " + xml, m.find());
        return m.group(1);
    }

    @Test
    public void liftingSavesReloadsAndFollowsDurationAndDestinationControl() throws Exception {
        long id = driver.createTask("Levantar", 0);
        Activity f = form(id);
        // Before any duration is chosen, the 10–11 h extended-day option is disabled.
        assertFalse(f.findViewById(R.id.ch_mmc_lev_jornada_ext_10_11h).isEnabled());
        tap(f, R.id.ch_mmc_lev_dur_corta);
        // A short duration selects the not-applicable extended-day option and keeps the 10–11 h
        // option disabled.
        assertTrue(checked(f, R.id.ch_mmc_lev_jornada_ext_noapli));
        assertFalse(f.findViewById(R.id.ch_mmc_lev_jornada_ext_10_11h).isEnabled());
        // A long duration makes the 10–11 h option usable, which is why it saves as 3 below.
        tap(f, R.id.ch_mmc_lev_dur_larga, R.id.ch_mmc_lev_jornada_ext_10_11h, R.id.ch_mmc_lev_pob_mujeres);
        // The destination horizontal distance stays disabled until destination control is ticked.
        assertFalse(np(f, R.id.np_mmc_lev_horizontal_dst).isEnabled());
        tap(f, R.id.ch_mmc_lev_control_dst, R.id.ch_mmc_lev_agarre_dst_regular);
        np(f, R.id.np_mmc_lev_pesocarga).setValue(15f);
        np(f, R.id.np_mmc_lev_horizontal_dst).setValue(30f);
        String xml = save(f, "Levantar");
        assertTrue(xml, xml.contains("<modulo id=\"mmc-levantamientoV2\">"));
        // Women save as 1, a long duration as 2, and the 10–11 h extension as 3.
        assertEquals("1", value(xml, "poblacion"));
        assertEquals("2", value(xml, "duracion"));
        assertEquals("3", value(xml, "jornada_ext"));
        assertEquals("15.0", value(xml, "peso"));
        assertEquals("true", value(xml, "control_dst"));
        assertEquals("30.0", value(xml, "horizontal_dst"));
        assertEquals("1", value(xml, "agarre_dst"));

        Activity g = form(id);
        assertTrue(checked(g, R.id.ch_mmc_lev_pob_mujeres) && checked(g, R.id.ch_mmc_lev_jornada_ext_10_11h));
        assertEquals(15f, np(g, R.id.np_mmc_lev_pesocarga).getValue(), 0.001);
        assertEquals(30f, np(g, R.id.np_mmc_lev_horizontal_dst).getValue(), 0.001);
        assertTrue(checked(g, R.id.ch_mmc_lev_agarre_dst_regular));
        // Unticking destination control resets the destination distance picker to -1 and clears
        // the destination grip choice.
        tap(g, R.id.ch_mmc_lev_control_dst);
        assertEquals(-1f, np(g, R.id.np_mmc_lev_horizontal_dst).getValue(), 0);
        assertFalse(checked(g, R.id.ch_mmc_lev_agarre_dst_regular));
    }

    @Test
    public void pushAndPullSaveUnderTheirOwnIdsAndPullShowsItsTexts() throws Exception {
        // Modules 1 and 2 open the same push form; only the headings and the element ids differ,
        // push for 1 and pull for 2.
        for (int module : new int[]{1, 2}) {
            String name = "Carro " + module;
            long id = driver.createTask(name, module);
            Activity f = form(id);
            boolean pull = module == 2;
            assertEquals(f.getString(pull ? R.string.module_ergo_mmc_simple_arrastre : R.string.module_ergo_mmc_simple_empuje),
                    ((TextView) f.findViewById(R.id.lbModuleMMCEmp)).getText().toString());
            assertEquals(f.getString(pull ? R.string.lb_mmc_emp_frecuencia_arrastre : R.string.txt_mmc_emp_frecuencia_empuje),
                    ((TextView) f.findViewById(R.id.lb_mmc_emp_frecuencia)).getText().toString());
            tap(f, R.id.ch_mmc_emp_pob_hombres);
            np(f, R.id.np_mmc_emp_fuerzainicial).setValue(25.5f);
            np(f, R.id.np_mmc_emp_frecuencia).setValue(1.5f);
            String xml = save(f, name);
            String tag = pull ? "mmc-arrastre" : "mmc-empuje";
            assertTrue(xml, xml.contains("<modulo id=\"" + tag + "\">") && xml.contains("<" + tag + ">"));
            // Men save as 0. The height picker, never touched, is written as -1.0.
            assertEquals("0", value(xml, "poblacion"));
            assertEquals("25.5", value(xml, "fuerza_ini"));
            assertEquals("1.5", value(xml, "frecuencia"));
            assertEquals("-1.0", value(xml, "altura"));

            Activity g = form(id);
            assertTrue(checked(g, R.id.ch_mmc_emp_pob_hombres));
            assertEquals(25.5f, np(g, R.id.np_mmc_emp_fuerzainicial).getValue(), 0.001);
            assertEquals(1.5f, np(g, R.id.np_mmc_emp_frecuencia).getValue(), 0.001);
        }
    }

    @Test
    public void variableAndSequentialLiftingKeepOneChoicePerGroup() throws Exception {
        long v = driver.createTask("Variable", 4);
        Activity f = form(v);
        // Within each group, a later tap replaces an earlier one: women replace men, and 11–12 h
        // replaces 9–10 h.
        tap(f, R.id.ch_mmc_var_pob_hombres, R.id.ch_mmc_var_pob_mujeres, R.id.ch_mmc_var_dur_larga,
                R.id.ch_mmc_var_jornada_ext_9_10h, R.id.ch_mmc_var_jornada_ext_11_12h);
        assertFalse(checked(f, R.id.ch_mmc_var_pob_hombres) || checked(f, R.id.ch_mmc_var_jornada_ext_9_10h));
        npe(f, R.id.np_mmc_var_tiempo).setValue(20);
        String xml = save(f, "Variable");
        assertTrue(xml, xml.contains("<modulo id=\"mmc-vliV2\">"));
        assertEquals("1", value(xml, "poblacion"));
        assertEquals("2", value(xml, "duracion"));
        // The 11–12 h extension is written as 4 and the integer picker's 20 as "20", with no
        // decimal part.
        assertEquals("4", value(xml, "jornada_ext"));
        assertEquals("20", value(xml, "tiempo"));
        Activity g = form(v);
        assertTrue(checked(g, R.id.ch_mmc_var_pob_mujeres) && checked(g, R.id.ch_mmc_var_jornada_ext_11_12h));
        assertEquals(20, npe(g, R.id.np_mmc_var_tiempo).getValue());

        long s = driver.createTask("Secuencial", 5);
        Activity h = form(s);
        // The 20–45 age group is replaced by "others", and the second tap on "others" unticks it.
        // The age group is therefore saved as -1, while men, tapped last, win the population
        // group.
        tap(h, R.id.ch_mmc_sec_grupo_edad_2045, R.id.ch_mmc_sec_grupo_edad_otros, R.id.ch_mmc_sec_grupo_edad_otros,
                R.id.ch_mmc_sec_pob_mujeres, R.id.ch_mmc_sec_pob_hombres, R.id.ch_mmc_sec_tarea_ad);
        xml = save(h, "Secuencial");
        assertTrue(xml, xml.contains("<modulo id=\"mmc-sliV2\">"));
        assertEquals("0", value(xml, "poblacion"));
        assertEquals("-1", value(xml, "grupo_edad"));
        assertEquals("true", value(xml, "tarea_ad"));
        Activity k = form(s);
        assertTrue(checked(k, R.id.ch_mmc_sec_pob_hombres) && checked(k, R.id.ch_mmc_sec_tarea_ad));
        // On reload, only the last choice in each group is ticked.
        assertFalse(checked(k, R.id.ch_mmc_sec_pob_mujeres) || checked(k, R.id.ch_mmc_sec_grupo_edad_2045));
    }

    @Test
    public void injuredWorkersFormSavesAndReloads() throws Exception {
        long id = driver.createTask("Lesionados", 6);
        Activity f = form(id);
        np(f, R.id.np_mmc_les_pesocarga).setValue(12.5f);
        // The 60–90 degree twist replaces 30–60 and is saved as 2. Far horizontal saves as 1 and
        // waist height as 2.
        tap(f, R.id.ch_mmc_les_pos_hor_lejos, R.id.ch_mmc_les_pos_ver_cintura,
                R.id.ch_mmc_les_giro_tronco_30_60, R.id.ch_mmc_les_giro_tronco_60_90);
        String xml = save(f, "Lesionados");
        assertTrue(xml, xml.contains("<modulo id=\"mmc-lesionados\">"));
        assertEquals("12.5", value(xml, "peso"));
        assertEquals("1", value(xml, "horizontal"));
        assertEquals("2", value(xml, "vertical"));
        assertEquals("2", value(xml, "giro"));
        Activity g = form(id);
        assertEquals(12.5f, np(g, R.id.np_mmc_les_pesocarga).getValue(), 0.001);
        assertTrue(checked(g, R.id.ch_mmc_les_pos_hor_lejos) && checked(g, R.id.ch_mmc_les_pos_ver_cintura));
        assertTrue(checked(g, R.id.ch_mmc_les_giro_tronco_60_90));
        assertFalse(checked(g, R.id.ch_mmc_les_giro_tronco_30_60));
    }

    @Test
    public void isoTransportOpensForIsoTasksOnly() throws Exception {
        // Created before ISO mode is switched on, so this task is not an ISO task.
        long plain = driver.createTask("Normal", 0);
        // The launcher menu turns on ISO mode, which module 14 needs to open its transport form.
        AppDriver.menu(driver.launcher, R.id.option_modo_iso);
        long id = driver.createTask("Transporte", 14);
        Activity f = form(id);
        assertTrue(f instanceof ModuleMMCSimpleTransporteISO);
        assertFalse(f.isFinishing());
        npe(f, R.id.np_mmc_tra_iso_duracion).setValue(45);
        np(f, R.id.np_mmc_tra_iso_peso).setValue(10f);
        tap(f, R.id.ch_mmc_tra_iso_distancia_1, R.id.ch_mmc_tra_iso_distancia_3, R.id.ch_mmc_tra_iso_pos_ver_manos_0,
                R.id.ch_mmc_tra_iso_una_mano, R.id.ch_mmc_tra_iso_cond_tarea_agarre_malo);
        String xml = save(f, "Transporte");
        assertTrue(xml, xml.contains("<modulo id=\"mmc-transporteISO\">"));
        assertEquals("45", value(xml, "duracion"));
        assertEquals("10.0", value(xml, "peso"));
        // Of distances 1 and 3, only 3 stays ticked. The untouched torsion option saves as false.
        assertEquals("3", value(xml, "distancia"));
        assertEquals("0", value(xml, "posicion_manos"));
        assertEquals("true", value(xml, "una_mano"));
        assertEquals("true", value(xml, "agarre_malo"));
        assertEquals("false", value(xml, "torsion"));
        Activity g = form(id);
        assertEquals(45, npe(g, R.id.np_mmc_tra_iso_duracion).getValue());
        assertTrue(checked(g, R.id.ch_mmc_tra_iso_distancia_3) && checked(g, R.id.ch_mmc_tra_iso_una_mano));
        assertFalse(checked(g, R.id.ch_mmc_tra_iso_distancia_1));

        // Not offered to a non-ISO task, and the form itself closes for one.
        assertFalse(driver.app().getModulos(false).stream().anyMatch(m -> m.getId() == 14));
        Intent intent = new Intent(driver.launcher, ModuleMMCSimpleTransporteISO.class)
                .putExtra("form_file", new File(driver.taskFolder("Normal"), "datostarea.xml").getAbsolutePath())
                .putExtra("ta_id", plain);
        // Started directly for the non-ISO task, the ISO transport form finishes during its start.
        assertTrue(AppDriver.start(intent).isFinishing());
    }

    @Test
    public void valuePastAPickerRangeIsSavedClampedWithANotice() throws Exception {
        long id = driver.createTask("Rango", 6);
        Activity f = form(id);
        ErgoIBVNumberPicker peso = np(f, R.id.np_mmc_les_pesocarga);
        EditText entero = peso.findViewById(R.id.numberpicker_input_entero);
        // A 75 typed into the integer field is rejected, leaving the field empty.
        entero.setText("75");
        assertEquals("", entero.getText().toString());
        entero.setText("50");
        ((EditText) peso.findViewById(R.id.numberpicker_input_decimal)).setText("5");
        // The two text fields combine into the picker's value: 50 and 5 give 50.5.
        assertEquals(50.5f, peso.getValue(), 0.001);
        String xml = save(f, "Rango");
        // Because 50.5 is past the picker's range, saving shows the changed-value notice and
        // writes 50.0. The form reopens with 50 as well.
        assertEquals(f.getString(R.string.dialog_form_changed_value), ShadowToast.getTextOfLatestToast());
        assertEquals("50.0", value(xml, "peso"));
        assertEquals(50f, np(form(id), R.id.np_mmc_les_pesocarga).getValue(), 0.001);
    }

    @Test
    public void savedFormLocksTheModuleAndSurvivesATaskEdit() throws Exception {
        AppDriver.menu(driver.launcher, R.id.option_modo_iso);
        long id = driver.createTask("Bloqueo", 14);
        TaskDetail detail = driver.openTask(id);
        // The module spinner can be changed until the module form has been saved.
        assertTrue(detail.findViewById(R.id.spinnerModules).isEnabled());
        Activity f = driver.openModuleForm(detail);
        tap(f, R.id.ch_mmc_tra_iso_cond_tarea_torsion);
        save(f, "Bloqueo");

        TaskDetail again = driver.openTask(id);
        // After a save, the spinner is locked.
        assertFalse(again.findViewById(R.id.spinnerModules).isEnabled());
        ((EditText) again.findViewById(R.id.txtTaskDetailEnterprise)).setText("Talleres");
        // Saving an edit to the task itself must keep the module's saved data in the same file.
        AppDriver.menu(again, R.id.option_save);
        String xml = driver.datostarea("Bloqueo");
        assertTrue(xml, xml.contains("Talleres") && xml.contains("<mmc-transporteISO>"));
        assertEquals("true", value(xml, "torsion"));
        assertTrue(checked(form(id), R.id.ch_mmc_tra_iso_cond_tarea_torsion));
    }

    @Test
    public void variableLiftingFileWithoutTimeLeavesTheTimeEmpty() throws Exception {
        long id = driver.createTask("Antiguo", 4);
        Activity f = form(id);
        tap(f, R.id.ch_mmc_var_dur_larga, R.id.ch_mmc_var_jornada_ext_10_11h);
        save(f, "Antiguo");
        // A file with no tiempo element, as an older form wrote it.
        File file = new File(driver.taskFolder("Antiguo"), "datostarea.xml");
        // Deletes every tiempo element from the saved file, leaving the other answers in place.
        Files.write(file.toPath(), driver.datostarea("Antiguo").replaceAll("<tiempo [^>]*>", "").getBytes(StandardCharsets.UTF_8));
        Activity g = form(id);
        assertTrue(checked(g, R.id.ch_mmc_var_jornada_ext_10_11h));
        // With no tiempo element, the integer picker loads as -1 while the other answers still
        // load.
        assertEquals(-1, npe(g, R.id.np_mmc_var_tiempo).getValue());
    }

    @Test
    public void formStartedWithoutItsExtrasOrWithAnUnknownTaskClosesAtOnce() {
        String file = new File(driver.taskFolder("X"), "datostarea.xml").getAbsolutePath();
        for (Class<? extends Activity> c : Arrays.asList(ModuleMMCSecuencial.class, ModuleMMCSimpleTransporteISO.class,
                ModuleMMCVariable.class, ModuleMMCSimpleLevantamiento.class, ModuleMMCSimpleEmpuje.class, ModuleMMCLesionados.class)) {
            // An intent with no extras makes each of the six forms finish during onCreate.
            assertTrue(c.getSimpleName(), Robolectric.buildActivity(c, new Intent(driver.launcher, c)).create().get().isFinishing());
            // The forms that look the task up in onCreate also close for an id that is not found.
            if (c != ModuleMMCSimpleEmpuje.class && c != ModuleMMCLesionados.class)
                assertTrue(c.getSimpleName(), Robolectric.buildActivity(c, new Intent(driver.launcher, c)
                        .putExtra("form_file", file).putExtra("ta_id", 999L)).create().get().isFinishing());
        }
    }

    @Test
    public void failedSaveKeepsTheFormOpenUntilASaveSucceeds() throws Exception {
        // ISO mode is switched on first because one of the cases is module 14.
        AppDriver.menu(driver.launcher, R.id.option_modo_iso);
        // Each case holds a module number, a checkbox to tap, the element it writes and the value
        // expected after the save.
        Object[][] cases = {{4, R.id.ch_mmc_var_pob_mujeres, "poblacion", "1"}, {5, R.id.ch_mmc_sec_pob_mujeres, "poblacion", "1"},
                {14, R.id.ch_mmc_tra_iso_una_mano, "una_mano", "true"}};
        for (Object[] c : cases) {
            String name = "Fallo " + c[0];
            Activity f = form(driver.createTask(name, (int) c[0]));
            tap(f, (int) c[1]);
            // The driver sets this form's save up to fail before the menu is pressed.
            driver.saveFailsWithoutFolder(f, name);
            assertEquals(c[3], value(save(f, name), (String) c[2]));
            // After the failed first attempt, the form must still finish with RESULT_OK and the
            // tapped answer in the file.
            assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        }
    }
}
