package org.zalrora.ergoibv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalrora.ergoibv.AppDriver.select;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class Ergo50Test {
    private final AppDriver driver = new AppDriver();

    private ModuleErgo50 openForm(long id) {
        return driver.openModuleForm(driver.openTask(id));
    }

    /** Scrolls the questionnaire to a position and returns the row drawn there. */
    private static View row(ModuleErgo50 form, int pos) {
        ListView list = form.findViewById(R.id.listViewModuleM50);
        list.setSelection(pos);
        AppDriver.idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** Turns a picker as a finger does: the value changes and its listener hears it. */
    private static void spin(View row, int id, int value) throws Exception {
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(row.findViewById(id), value, true);
        AppDriver.idle();
    }

    private static boolean checked(View row, int id) {
        return ((CheckBox) row.findViewById(id)).isChecked();
    }

    private static int picked(View row, int id) {
        return ((NumberPicker) row.findViewById(id)).getValue();
    }

    private static void has(String xml, String... parts) {
        for (String part : parts)
            assertTrue(part + " in " + xml, xml.contains(part));
    }

    @Test
    public void answersSubListsWeightAndLightingAreSavedAndRestored() throws Exception {
        long id = driver.createTask("M50", 23);
        ModuleErgo50 form = openForm(id);
        click(row(form, 2), R.id.elemento);
        View subA = row(form, 25);
        click(subA, R.id.elemento);
        click(subA, R.id.elemento_l2_1);
        View subB = row(form, 26);
        click(subB, R.id.elemento);
        click(subB, R.id.elemento_l2_5);
        View weight = row(form, 1);
        click(weight, R.id.imageview);
        spin(weight, R.id.peso_entero_d, 2);
        spin(weight, R.id.peso_entero_u, 3);
        spin(weight, R.id.peso_decimal_d, 6);
        select(weight, R.id.pregunta_2_spinner, 2);
        select(weight, R.id.pregunta_7_spinner, 5);
        spin(weight, R.id.respuesta_8_entero_u, 3);
        View light = row(form, 28);
        click(light, R.id.imageview);
        spin(light, R.id.iluminacion_number, 7);
        select(light, R.id.pregunta_spinner_2, 3);
        AppDriver.menu(form, R.id.option_save);
        assertTrue(form.isFinishing());

        String xml = driver.datostarea("M50");
        has(xml, "<modulo id=\"mas50V2\">", "<pregunta id=\"1\" value=\"true\" />",
                "<pregunta id=\"22\" value=\"true\" />", "<pregunta id=\"23\" value=\"true\" />",
                "<pregunta id=\"2\" value=\"false\" />", "<pregunta_nivel2 id=\"1\" value=\"true\" />",
                "<pregunta_nivel2 id=\"11\" value=\"true\" />", "<pregunta_nivel2 id=\"0\" value=\"false\" />",
                "<peso_aceptable_peso_manejado value=\"12.50\" />", "<peso_aceptable_altura_manejo value=\"1\" />",
                "<peso_aceptable_duracion value=\"4\" />", "<peso_aceptable_giro_tronco value=\"-1\" />",
                "<peso_aceptable_frecuencia value=\"02.000\" />", "<iluminacion_nivel value=\"700\" />",
                "<iluminacion_zona value=\"2\" />");

        ModuleErgo50 again = openForm(id);
        assertTrue(checked(row(again, 2), R.id.elemento));
        View subA2 = row(again, 25);
        assertTrue(checked(subA2, R.id.elemento) && checked(subA2, R.id.elemento_l2_1));
        assertFalse(checked(subA2, R.id.elemento_l2_0));
        View weight2 = row(again, 1);
        assertEquals(2, picked(weight2, R.id.peso_entero_d));
        assertEquals(6, picked(weight2, R.id.peso_decimal_d));
        assertEquals(2, ((Spinner) weight2.findViewById(R.id.pregunta_2_spinner)).getSelectedItemPosition());
        View light2 = row(again, 28);
        assertEquals(7, picked(light2, R.id.iluminacion_number));
        assertEquals(3, ((Spinner) light2.findViewById(R.id.pregunta_spinner_2)).getSelectedItemPosition());
        AppDriver.menu(again, R.id.option_save);
        String resaved = driver.datostarea("M50");
        assertEquals(xml.substring(xml.indexOf("<modulo")), resaved.substring(resaved.indexOf("<modulo")));
    }

    @Test
    public void infoButtonOpensTheFirstInstruction() {
        ModuleErgo50 form = openForm(driver.createTask("Info", 23));
        form.findViewById(R.id.btnInfoM50).performClick();
        Activity info = AppDriver.start(shadowOf(form).getNextStartedActivity());
        assertTrue(info instanceof ErgoM50Info);
        assertEquals(form.getResources().getStringArray(R.array.InstruccionesErgoM50)[0],
                ((TextView) info.findViewById(R.id.infoTexto)).getText().toString());
    }

    @Test
    public void webRowAndPsychosocialModuleSaveTheNewTaskAndOpenTheQuestionnaire() throws Exception {
        questionnaire("Web", 23, R.id.taskDetailLayoutModuleWebForm, "mas50V2");
        questionnaire("Psico", 12, R.id.taskDetailLayoutModuleForm, "psico");
        assertFalse(AppDriver.shown(driver.openTask(-1), R.id.taskDetailLayoutModuleWebForm));
    }

    private void questionnaire(String name, int module, int rowId, String tag) throws Exception {
        TaskDetail detail = driver.openTask(-1);
        driver.fill(detail, name, "ACME", "nota", module);
        assertEquals(module == 23, AppDriver.shown(detail, R.id.taskDetailLayoutModuleWebForm));
        detail.findViewById(rowId).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(detail.getString(R.string.url_cslaboral), browser.getDataString());
        has(driver.datostarea(name), "<![CDATA[" + name + "]]>", "<![CDATA[ACME]]>", "<modulo id=\"" + tag + "\" />");
        ErgoIBVDataSource ds = new ErgoIBVDataSource(detail);
        ds.openR();
        assertEquals(module, ds.getTareas().get(0).getModulo());
        ds.close();
    }

    @Test
    public void parentFollowsItsSubOptionsAndTheEyeShowsAndHides() throws Exception {
        ModuleErgo50 form = openForm(driver.createTask("Reglas", 23));
        View sub = row(form, 25);
        click(sub, R.id.elemento);
        assertFalse(checked(sub, R.id.elemento));
        assertTrue(sub.findViewById(R.id.layout_m50_level2).isShown());
        click(sub, R.id.elemento_l2_0);
        click(sub, R.id.elemento_l2_2);
        click(sub, R.id.elemento_l2_0);
        assertTrue(checked(sub, R.id.elemento));
        click(sub, R.id.elemento_l2_2);
        assertFalse(checked(sub, R.id.elemento));
        click(sub, R.id.elemento);
        assertFalse(sub.findViewById(R.id.layout_m50_level2).isShown());

        View light = row(form, 28);
        click(light, R.id.imageview);
        assertTrue(light.findViewById(R.id.pregunta_1).isShown() && light.findViewById(R.id.pregunta_2).isShown());
        click(light, R.id.imageview);
        assertFalse(light.findViewById(R.id.pregunta_1).isShown() || light.findViewById(R.id.pregunta_2).isShown());

        AppDriver.menu(form, R.id.option_save);
        has(driver.datostarea("Reglas"), "<pregunta id=\"22\" value=\"false\" />",
                "<pregunta_nivel2 id=\"0\" value=\"false\" />", "<pregunta_nivel2 id=\"2\" value=\"false\" />");
    }

    @Test
    public void weightIsClampedAndCancelTwiceLeavesTheFileAsItWas() throws Exception {
        ModuleErgo50 form = openForm(driver.createTask("Peso", 23));
        String before = driver.datostarea("Peso");
        View weight = row(form, 1);
        click(weight, R.id.imageview);
        spin(weight, R.id.peso_entero_d, 3);
        spin(weight, R.id.peso_entero_u, 10);
        assertEquals(6, picked(weight, R.id.peso_entero_u));
        assertEquals(1, picked(weight, R.id.peso_decimal_d));
        AppDriver.menu(form, R.id.option_cancel);
        assertFalse(form.isFinishing());
        AppDriver.menu(form, R.id.option_cancel);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertEquals(before, driver.datostarea("Peso"));
    }

    @Test
    public void failedSaveKeepsTheFormOpenUntilASaveSucceeds() throws Exception {
        ModuleErgo50 form = openForm(driver.createTask("Fallo", 23));
        click(row(form, 2), R.id.elemento);
        driver.saveFailsWithoutFolder(form, "Fallo");
        AppDriver.menu(form, R.id.option_save);
        assertTrue(form.isFinishing());
        has(driver.datostarea("Fallo"), "<pregunta id=\"1\" value=\"true\" />");
    }
}
