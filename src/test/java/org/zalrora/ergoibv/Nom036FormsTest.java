/*
 * Robolectric tests for the NOM-036/HSE subtask forms and the subtask detail screen. Forms are
 * started directly with a task id, a subtask id (-1 for a new subtask) and an optional
 * subtask_module extra. Saving stores a subtask row holding a module id, a name and an XML
 * fragment. The tests read those rows back through ErgoIBVDataSource and check the fragment by
 * substring. Every test works on the one task that `task()` creates before it runs.
 */
package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.checked;
import static org.zalrora.ergoibv.AppDriver.tap;
import static org.zalrora.ergoibv.AppDriver.type;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The NOM-036/HSE subtask forms and ModuleMMCSimpleTransporte, started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class Nom036FormsTest {
    private final AppDriver driver = new AppDriver();
    private long ta;

    @Before
    public void task() {
        // Runs before each test, so `ta` always names a task created for that test.
        ta = driver.createTask("Almacén", -1);
    }

    private <T extends Activity> T open(Class<T> form, long st, Integer module) {
        Intent intent = new Intent(driver.launcher, form).putExtra("ta_id", ta).putExtra("st_id", st);
        if (module != null)
            intent.putExtra("subtask_module", (int) module);
        return AppDriver.start(intent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private List<ErgoIBVSubtarea> subtasks() {
        // Opens the data source for reading, copies the task's subtasks and closes it again before
        // returning.
        ErgoIBVDataSource ds = new ErgoIBVDataSource(driver.launcher);
        ds.openR();
        List<ErgoIBVSubtarea> list = ds.getSubtareas(ta);
        ds.close();
        return list;
    }

    /** Saves a NOM form and returns the task's only subtask row. */
    private ErgoIBVSubtarea save(Activity form, int module, String moduleTag, String... tags) {
        AppDriver.menu(form, R.id.option_save);
        // A saved NOM form must report result code 20367 and finish.
        assertEquals(20367, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        List<ErgoIBVSubtarea> list = subtasks();
        // Exactly one row is expected. A second save after reloading must therefore update the
        // row, not add one.
        assertEquals(1, list.size());
        ErgoIBVSubtarea st = list.get(0);
        assertEquals(module, st.getModulo());
        String xml = st.getXml();
        // The fragment must start with the module element. The other tags are found by contains,
        // so their order is not checked.
        assertTrue(xml, xml.startsWith("<modulo id=\"" + moduleTag + "\""));
        for (String tag : tags)
            assertTrue(tag + " in " + xml, xml.contains(tag));
        return st;
    }

    @Test
    public void levantamientoSavesANewSubtaskReloadsAndUpdatesIt() {
        ModuleNOM036HSE_Levantamiento form = open(ModuleNOM036HSE_Levantamiento.class, -1, null);
        type(form, R.id.txt_n036h_lev_subtarea, "Caja");
        type(form, R.id.txt_n036h_lev_observaciones, "Estante alto");
        ((ErgoIBVNumberPicker) form.findViewById(R.id.np_n036h_lev_pesocarga)).setValue(12.5f);
        ((ErgoIBVNumberPickerEntero) form.findViewById(R.id.np_n036h_lev_frecuencia)).setValue(8);
        tap(form, R.id.ch_n036h_lev_dist_hor_3, R.id.ch_n036h_lev_reg_ver_0, R.id.ch_n036h_lev_tor_ver_2);
        // The hand-load choice, never tapped, is saved as -1.
        ErgoIBVSubtarea st = save(form, R.id.nom_036_lev, "levantamiento", "<peso_carga value=\"12.5\"",
                "<frecuencia_levantamiento value=\"8\"", "<distancia_horizontal value=\"3\"",
                "<region_levantamiento value=\"0\"", "<torsion_lateral value=\"2\"", "<mano_carga value=\"-1\"");
        assertEquals("Caja", st.getNombre());
        assertEquals(ta, st.getTarea());

        // Started with the saved subtask's id, the form loads that row's values.
        ModuleNOM036HSE_Levantamiento again = open(ModuleNOM036HSE_Levantamiento.class, st.getId(), null);
        assertEquals("Caja", text(again, R.id.txt_n036h_lev_subtarea));
        assertEquals("Estante alto", text(again, R.id.txt_n036h_lev_observaciones));
        assertEquals(12.5f, ((ErgoIBVNumberPicker) again.findViewById(R.id.np_n036h_lev_pesocarga)).getValue(), 0);
        assertEquals(8, ((ErgoIBVNumberPickerEntero) again.findViewById(R.id.np_n036h_lev_frecuencia)).getValue());
        assertTrue(checked(again, R.id.ch_n036h_lev_dist_hor_3) && checked(again, R.id.ch_n036h_lev_tor_ver_2));
        // Distance 1 replaces distance 3, and the renamed subtask is saved over the same row.
        tap(again, R.id.ch_n036h_lev_dist_hor_1);
        type(again, R.id.txt_n036h_lev_subtarea, "Caja grande");
        assertEquals("Caja grande", save(again, R.id.nom_036_lev, "levantamiento",
                "<distancia_horizontal value=\"1\"", "<torsion_lateral value=\"2\"").getNombre());
    }

    @Test
    public void empujeConEquipoSavesANewSubtaskAndReloadsIt() {
        ModuleNOM036HSE_EmpujeConEquipo form = open(ModuleNOM036HSE_EmpujeConEquipo.class, -1, null);
        type(form, R.id.txt_n036h_ece_subtarea, "Carro A");
        ((ErgoIBVNumberPicker) form.findViewById(R.id.np_n036h_ece_pesocarga)).setValue(250f);
        // Posture 0 is replaced by posture 1, so only 1 is saved and reloaded.
        tap(form, R.id.ch_n036h_ece_car_exc_1, R.id.ch_n036h_ece_pos_0, R.id.ch_n036h_ece_pos_1, R.id.ch_n036h_ece_eqp_aux_2);
        ErgoIBVSubtarea st = save(form, R.id.nom_036_ece, "empuje_con", "<peso_carga value=\"250.0\"",
                "<carga_excede value=\"1\"", "<postura value=\"1\"", "<condicion_equipo value=\"2\"");
        assertEquals("Carro A", st.getNombre());

        ModuleNOM036HSE_EmpujeConEquipo again = open(ModuleNOM036HSE_EmpujeConEquipo.class, st.getId(), null);
        assertEquals("Carro A", text(again, R.id.txt_n036h_ece_subtarea));
        assertTrue(checked(again, R.id.ch_n036h_ece_pos_1) && !checked(again, R.id.ch_n036h_ece_pos_0));
        assertTrue(checked(again, R.id.ch_n036h_ece_eqp_aux_2));
    }

    @Test
    public void empujeSinEquipoSavesANewSubtaskAndReloadsIt() {
        ModuleNOM036HSE_EmpujeSinEquipo form = open(ModuleNOM036HSE_EmpujeSinEquipo.class, -1, null);
        type(form, R.id.txt_n036h_ese_subtarea, "Bidón");
        tap(form, R.id.ch_n036h_ese_tip_act_1, R.id.ch_n036h_ese_otr_fac_0);
        // An untouched weight picker is saved as -1.0 and reloads as -1.
        ErgoIBVSubtarea st = save(form, R.id.nom_036_ese, "empuje_sin", "<peso_carga value=\"-1.0\"",
                "<tipo_actividad value=\"1\"", "<otros_factores value=\"0\"");

        ModuleNOM036HSE_EmpujeSinEquipo again = open(ModuleNOM036HSE_EmpujeSinEquipo.class, st.getId(), null);
        assertEquals("Bidón", text(again, R.id.txt_n036h_ese_subtarea));
        assertTrue(checked(again, R.id.ch_n036h_ese_tip_act_1) && checked(again, R.id.ch_n036h_ese_otr_fac_0));
        assertEquals(-1f, ((ErgoIBVNumberPicker) again.findViewById(R.id.np_n036h_ese_pesocarga)).getValue(), 0);
    }

    @Test
    public void manejoAsHseShowsItsHseGroupsAndKeepsTheHseType() {
        // Passing the HSE id as subtask_module shows the HSE-only controls and saves the row under
        // that HSE module id.
        ModuleNOM036HSE_Manejo form = open(ModuleNOM036HSE_Manejo.class, -1, R.id.hse_mjo);
        assertTrue(AppDriver.shown(form, R.id.layout_hse_mjo_controls));
        type(form, R.id.txt_n036h_mjo_subtarea, "Viga");
        tap(form, R.id.ch_n036h_mjo_num_ope_2, R.id.ch_hse_mjo_dis_tra_1, R.id.ch_hse_mjo_obs_rut_0);
        ErgoIBVSubtarea st = save(form, R.id.hse_mjo, "levantamiento_equipo", "<numero_operadores value=\"2\"",
                "<distancia_transporte value=\"1\"", "<obstaculos_ruta value=\"0\"");

        ModuleNOM036HSE_Manejo again = open(ModuleNOM036HSE_Manejo.class, st.getId(), R.id.hse_mjo);
        assertEquals("Viga", text(again, R.id.txt_n036h_mjo_subtarea));
        assertTrue(checked(again, R.id.ch_n036h_mjo_num_ope_2) && checked(again, R.id.ch_hse_mjo_dis_tra_1));
    }

    @Test
    public void transporteAsHseShowsItsHseLabelsAndKeepsTheHseType() {
        ModuleNOM036HSE_Transporte form = open(ModuleNOM036HSE_Transporte.class, -1, R.id.hse_tra);
        // With the HSE id, the asymmetric-load checkboxes carry the HSE texts.
        assertEquals(form.getString(R.string.lb_hse_tra_car_asi_1), text(form, R.id.ch_n036h_tra_car_asi_1));
        assertEquals(form.getString(R.string.lb_hse_tra_car_asi_3), text(form, R.id.ch_n036h_tra_car_asi_3));
        type(form, R.id.txt_n036h_tra_subtarea, "Saco");
        ((ErgoIBVNumberPicker) form.findViewById(R.id.np_n036h_tra_pesocarga)).setValue(20f);
        tap(form, R.id.ch_n036h_tra_car_asi_3, R.id.ch_n036h_tra_dis_tra_2);
        ErgoIBVSubtarea st = save(form, R.id.hse_tra, "transporte", "<peso_carga value=\"20.0\"",
                "<frecuencia_levantamiento value=\"-1\"", "<carga_asimetrica value=\"3\"", "<distancia_transporte value=\"2\"");

        ModuleNOM036HSE_Transporte again = open(ModuleNOM036HSE_Transporte.class, st.getId(), R.id.hse_tra);
        assertEquals("Saco", text(again, R.id.txt_n036h_tra_subtarea));
        assertTrue(checked(again, R.id.ch_n036h_tra_car_asi_3) && checked(again, R.id.ch_n036h_tra_dis_tra_2));
    }

    @Test
    public void withoutTheHseTypeManejoHidesItsHseGroupsAndTransporteUsesNomLabels() {
        ModuleNOM036HSE_Manejo manejo = open(ModuleNOM036HSE_Manejo.class, -1, null);
        // With no subtask_module, the HSE controls are hidden, their distance is saved as -1 and
        // the row gets the NOM module id.
        assertFalse(AppDriver.shown(manejo, R.id.layout_hse_mjo_controls));
        save(manejo, R.id.nom_036_mjo, "levantamiento_equipo", "<distancia_transporte value=\"-1\"");

        ModuleNOM036HSE_Transporte transporte = open(ModuleNOM036HSE_Transporte.class, -1, R.id.nom_036_tra);
        // With the NOM transport id, the same checkbox shows the NOM text.
        assertEquals(transporte.getString(R.string.lb_norm036_tra_car_asi_2), text(transporte, R.id.ch_n036h_tra_car_asi_2));
    }

    @Test
    public void aWeightAboveThePickerRangeIsSavedAtItsMaximumWithANotice() {
        ModuleNOM036HSE_Levantamiento form = open(ModuleNOM036HSE_Levantamiento.class, -1, null);
        ErgoIBVNumberPicker weight = form.findViewById(R.id.np_n036h_lev_pesocarga);
        ((EditText) weight.findViewById(R.id.numberpicker_input_entero)).setText("100");
        ((EditText) weight.findViewById(R.id.numberpicker_input_decimal)).setText("5");
        save(form, R.id.nom_036_lev, "levantamiento", "<peso_carga value=\"100.0\"");
        assertEquals(form.getString(R.string.dialog_form_changed_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelLeavesOnlyOnTheSecondPressAndSavesNothing() {
        ModuleNOM036HSE_EmpujeConEquipo form = open(ModuleNOM036HSE_EmpujeConEquipo.class, -1, null);
        type(form, R.id.txt_n036h_ece_subtarea, "Carro B");
        AppDriver.menu(form, R.id.option_cancel);
        // The first cancel only shows a notice asking for a second press, and the form stays open.
        assertEquals(form.getString(R.string.msg_go_back_twice), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        AppDriver.menu(form, R.id.option_cancel);
        // The second cancel finishes with RESULT_CANCELED and stores no subtask.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertTrue(subtasks().isEmpty());
    }

    @Test
    public void aSubtaskOfAnotherTypeIsNotLoadedIntoTheForm() {
        ModuleNOM036HSE_Transporte tra = open(ModuleNOM036HSE_Transporte.class, -1, null);
        type(tra, R.id.txt_n036h_tra_subtarea, "Saco");
        tap(tra, R.id.ch_n036h_tra_dist_hor_2);
        long st = save(tra, R.id.nom_036_tra, "transporte").getId();
        // A transport subtask id handed to the lifting form loads nothing: the name stays empty
        // and no distance is ticked.
        ModuleNOM036HSE_Levantamiento lev = open(ModuleNOM036HSE_Levantamiento.class, st, null);
        assertEquals("", text(lev, R.id.txt_n036h_lev_subtarea));
        assertFalse(checked(lev, R.id.ch_n036h_lev_dist_hor_2));
    }

    @Test
    public void subtaskDetailWithAModuleShowsItsHeaderAndItsFormSavesIntoStXml() {
        // The four arrays are read in parallel by index: module id, expected header name, form
        // class and XML element id.
        int[] modules = {0, 1, 2, 14};
        int[] names = {R.string.module_ergo_mmc_simple_levantamiento, R.string.module_ergo_mmc_simple_empuje,
                R.string.module_ergo_mmc_simple_arrastre, R.string.module_ergo_mmc_simple_transporte};
        Class<?>[] forms = {ModuleMMCSimpleLevantamiento.class, ModuleMMCSimpleEmpuje.class,
                ModuleMMCSimpleEmpuje.class, ModuleMMCSimpleTransporte.class};
        String[] tags = {"mmc-levantamientoV2", "mmc-empuje", "mmc-arrastre", "mmc-transporte"};
        for (int i = 0; i < modules.length; i++) {
            SubtaskDetail detail = AppDriver.start(new Intent(driver.launcher, SubtaskDetail.class)
                    .putExtra("ta_id", ta).putExtra("module_id", modules[i]));
            assertTrue(AppDriver.shown(detail, R.id.subtaskDetailLayoutModule));
            assertEquals(detail.getString(names[i]), text(detail, R.id.subtask_detail_module_name));
            type(detail, R.id.txtSubtaskDetailName, "Sub " + i);
            detail.findViewById(R.id.subtaskDetailLayoutModuleForm).performClick();
            // The click only records the intent in Robolectric; the test reads it back and starts
            // the form itself.
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(forms[i].getName(), next.getComponent().getClassName());
            Activity form = AppDriver.start(next);
            AppDriver.menu(form, R.id.option_save);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // Each pass adds one subtask, so the row at index i is the one just saved, provided
            // rows come back in the order they were saved.
            ErgoIBVSubtarea st = subtasks().get(i);
            assertEquals("Sub " + i, st.getNombre());
            // The saved fragment must open with the module element directly followed by the
            // element of the same id.
            assertTrue(st.getXml(), st.getXml().contains("<modulo id=\"" + tags[i] + "\"><" + tags[i] + ">"));
        }
    }
}
