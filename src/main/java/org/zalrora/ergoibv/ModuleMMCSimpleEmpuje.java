/*
 * Edits one "mmc-empuje" or "mmc-arrastre" module, chosen by module_id, whose data lives either in
 * an XML form file named by the form_file extra or in the XML string of a subtask row read through
 * ErgoIBVDataSource. onCreate checks the intent extras, relabels the screen for arrastre, and
 * links the two population checkboxes. It then calls loadModuleData to fill the checkboxes and
 * five pickers. Save runs saveModuleData, which writes the fields back to the same store and
 * clamps values into range. The poblacion field is set by the checkbox listeners and written on
 * save.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ModuleMMCSimpleEmpuje extends AppCompatActivity {
    /**
     * Task id from the "ta_id" extra; -1 means it is missing and closes the screen. The file save
     * path uses it to read the task's nombre, empresa, notas, fecha and iso values for the file
     * header.
     */
    private long ta_id;
    /**
     * Defaults to MODULE_MMC_SIMPLE_EMPUJE when the extra is absent. It picks the labels shown,
     * the modulo id that loadModuleData accepts and the element names saveModuleData writes. Any
     * other value gets a modulo element with neither an id attribute nor an inner element.
     */
    private int module_id;
    private ErgoIBVNumberPicker npMMCEmpFuerzaInicial;
    private ErgoIBVNumberPicker npMMCEmpFuerzaSostenida;
    private ErgoIBVNumberPicker npMMCEmpDistanciaRecorrida;
    private ErgoIBVNumberPicker npMMCEmpFrecuencia;
    private ErgoIBVNumberPicker npMMCEmpAlturaAgarre;
    /**
     * Static, so every instance of this class shares one path. It is set only on the non-subtask
     * path of onCreate and is read by both loadModuleData and saveModuleData.
     */
    private static String mFileName;
    /**
     * Set by the first home, cancel or back press and cleared by a Handler callback 2000 ms later.
     * A second press while it is true closes the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Chooses the store: true means the subtask row st_id in the database, false means the file at
     * mFileName.
     */
    private boolean isSubtask = false;
    private long st_id;
    /**
     * -1 when neither population box is checked, 0 when chMMCEmpPobHombres is, 1 when
     * chMMCEmpPobMujeres is. It is saved as the value attribute of the poblacion element.
     */
    private byte poblacion = -1;
    private CheckBox chMMCEmpPobHombres;
    private CheckBox chMMCEmpPobMujeres;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_mmcsimple_empuje);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t"+getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        ta_id = intent.getLongExtra("ta_id", -1);
        module_id = intent.getIntExtra("module_id", TaskDetail.MODULE_MMC_SIMPLE_EMPUJE);
        // Each finish() is followed by return, so an invalid launch runs no view lookup or
        // loading.
        if (ta_id == -1) {
            finish();
            return;
        }

        // For arrastre the same layout is reused with its icon, title and frequency label swapped.
        // Each view is null-checked before use.
        if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE) {
            ImageView iconImageView = (ImageView) findViewById(R.id.imgModFormIconMMCEmp);
            if (iconImageView != null)
                iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.mod_arrastre));
            TextView lb = (TextView) findViewById(R.id.lbModuleMMCEmp);
            if (lb != null) lb.setText(R.string.module_ergo_mmc_simple_arrastre);
            TextView lb_fqz = (TextView) findViewById(R.id.lb_mmc_emp_frecuencia);
            if (lb_fqz != null) lb_fqz.setText(R.string.lb_mmc_emp_frecuencia_arrastre);
        }

        isSubtask = intent.getBooleanExtra("subtask", false);
        // A subtask launch needs a valid st_id; a file launch needs a non-null, non-empty
        // form_file path. If either is missing, the activity ends.
        if (isSubtask) {
            st_id = intent.getLongExtra("st_id", -1);
            if (st_id == -1) {
                finish();
                return;
            }
        } else {
            ModuleMMCSimpleEmpuje.mFileName = intent.getStringExtra("form_file");
            if (ModuleMMCSimpleEmpuje.mFileName == null || ModuleMMCSimpleEmpuje.mFileName.equals("")) {
                finish();
                return;
            }
        }

        chMMCEmpPobHombres = (CheckBox) findViewById(R.id.ch_mmc_emp_pob_hombres);
        chMMCEmpPobMujeres = (CheckBox) findViewById(R.id.ch_mmc_emp_pob_mujeres);
        // Checking one box unchecks the other, so at most one stays checked. Trace: with Mujeres
        // checked, checking Hombres calls Mujeres.setChecked(false). The Mujeres listener then
        // sees Hombres already checked and leaves poblacion alone, and this listener sets it to 0.
        // Unchecking the only checked box sets poblacion to -1.
        chMMCEmpPobHombres.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCEmpPobMujeres.setChecked(false);
                poblacion = 0;
            } else {
                if (!chMMCEmpPobMujeres.isChecked())
                    poblacion = -1;
            }
        });
        // Mirror of the listener above, with 1 as this box's poblacion value.
        chMMCEmpPobMujeres.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCEmpPobHombres.setChecked(false);
                poblacion = 1;
            } else {
                if (!chMMCEmpPobHombres.isChecked())
                    poblacion = -1;
            }
        });

        npMMCEmpFuerzaInicial = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_emp_fuerzainicial);
        npMMCEmpFuerzaSostenida = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_emp_fuerzasostenida);
        npMMCEmpDistanciaRecorrida = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_emp_distanciarecorrida);
        npMMCEmpFrecuencia = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_emp_frecuencia);
        npMMCEmpAlturaAgarre = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_emp_alturaagarre);

        // Runs after all views are found and both listeners are attached. This order lets a
        // poblacion value read from the XML reach the field through the checkbox listener that
        // setChecked fires.
        loadModuleData();

        // Subtask forms hide and disable the population controls, yet saveModuleData still writes
        // poblacion, which then holds whatever loading set or -1. Focus goes to the top visible
        // label, which is made focusable in touch mode so requestFocus can take it.
        if (isSubtask) {
            ((TextView) findViewById(R.id.lb_mmc_emp_poblacion)).setVisibility(View.GONE);
            chMMCEmpPobHombres.setEnabled(false);
            chMMCEmpPobHombres.setVisibility(View.GONE);
            chMMCEmpPobMujeres.setEnabled(false);
            chMMCEmpPobMujeres.setVisibility(View.GONE);
            TextView focusTop = (TextView) findViewById(R.id.lb_mmc_emp_fuerzainicial);
            focusTop.setFocusableInTouchMode(true);
            focusTop.requestFocus();
        } else {
            TextView focusTop = (TextView) findViewById(R.id.lb_mmc_emp_poblacion);
            focusTop.setFocusableInTouchMode(true);
            focusTop.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu built from menu_save; its item ids are handled in
        // onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result carries no extras, so only its result code tells the caller whether the form
        // was saved or cancelled.
        Intent result = new Intent();

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.option_cancel:
                // Home and cancel share one two-press rule. The first press sets the flag and
                // shows a toast; a second press within 2000 ms returns RESULT_CANCELED and closes
                // without saving. Example: presses at 0 ms and 1500 ms close the form, while
                // presses at 0 ms and 2500 ms only show the toast twice.
                if (doubleBackToExitPressedOnce) {
                    setResult(Activity.RESULT_CANCELED, result);
                    finish();
                    return true;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                break;
            // RESULT_OK is set and the form closes only when saveModuleData succeeded. An
            // exception is reported through its toast and leaves the form open.
            case R.id.option_save:
                if (saveModuleData()) {
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
        }

        // Reached by the first cancel press, by save whether or not it succeeded, and by any other
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Uses the same two-press window as the cancel item, but the second press goes to the
        // default back handling instead of setting RESULT_CANCELED here.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Fills the form from XML. Parsing stops at the first exception, so fields after the failure
     * keep the values they already held.
     */
    private void loadModuleData() {
        XmlPullParserFactory parserFactory;
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();

            Reader reader;
            // The subtask XML is fetched from the database as a string and the datasource is
            // closed before parsing; the file path reads mFileName from disk.
            if (isSubtask) {
                ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
                datasource.openR();
                ErgoIBVSubtarea subtarea = datasource.getSubtaskById(st_id);
                datasource.close();
                reader = new StringReader(subtarea.getXml());
            } else {
                reader = new BufferedReader(new FileReader(ModuleMMCSimpleEmpuje.mFileName));
            }
            parser.setInput(reader);

            // Walks each parser event once. The modulo start tag guards the module type, and the
            // data fields are handled as their end tags are reached.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    if(parser.getName().equals("modulo")) {
                        // If the modulo id does not match module_id, the method returns at once.
                        // The form then keeps its layout defaults, the reader is not closed here,
                        // and the keyboard-hiding step below is skipped. Example: an arrastre
                        // screen opened on a file whose modulo id is "mmc-empuje" shows no loaded
                        // values.
                        if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE && !parser.getAttributeValue("", "id").equals("mmc-arrastre"))
                            return;
                        if (module_id == TaskDetail.MODULE_MMC_SIMPLE_EMPUJE && !parser.getAttributeValue("", "id").equals("mmc-empuje"))
                            return;
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "poblacion":
                            String value = parser.getAttributeValue("", "value");
                            // Only 0 and 1 check a box; any other byte, such as -1, leaves both
                            // boxes unchecked and poblacion at -1. Text that is not a number in
                            // byte range throws and ends loading through the catch below.
                            byte pob = Byte.parseByte(value);
                            switch (pob) {
                                case 0:
                                    chMMCEmpPobHombres.setChecked(true);
                                    break;
                                case 1:
                                    chMMCEmpPobMujeres.setChecked(true);
                                    break;
                            }
                            break;
                        case "fuerza_ini":
                            value = parser.getAttributeValue("", "value");
                            // Values are parsed as float strings, so text such as "50.0", which
                            // saveModuleData writes with String.valueOf, reads back as the same
                            // number.
                            npMMCEmpFuerzaInicial.setValue(Float.parseFloat(value));
                            break;
                        case "fuerza_fin":
                            value = parser.getAttributeValue("", "value");
                            npMMCEmpFuerzaSostenida.setValue(Float.parseFloat(value));
                            break;
                        case "distancia":
                            value = parser.getAttributeValue("", "value");
                            npMMCEmpDistanciaRecorrida.setValue(Float.parseFloat(value));
                            break;
                        case "frecuencia":
                            value = parser.getAttributeValue("", "value");
                            npMMCEmpFrecuencia.setValue(Float.parseFloat(value));
                            break;
                        case "altura":
                            value = parser.getAttributeValue("", "value");
                            npMMCEmpAlturaAgarre.setValue(Float.parseFloat(value));
                            break;
                    }
                }
                eventType = parser.next();
            }
            reader.close();
        } catch (Exception e) {
            Log.e("ErgoIBV", e.getMessage());
        }

        // Hides the soft keyboard if any view holds focus after loading.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Writes poblacion and the five picker values back to the same store loadModuleData read from.
     * Both branches build the module block the same way; only the file also carries version and
     * task data. Exceptions are shown as a toast with their message, and false is returned.
     */
    private boolean saveModuleData() {
        // The subtask XML is rebuilt from scratch. The subtask is read first only to copy its
        // nombre into the new string.
        if (isSubtask) {
            //update XML
            try {
                ErgoIBVDataSource datasource = new ErgoIBVDataSource(ModuleMMCSimpleEmpuje.this);
                datasource.openR();
                ErgoIBVSubtarea subtarea = datasource.getSubtaskById(st_id);
                datasource.close();

                // There is no startDocument call here, so the string has no XML declaration and
                // holds two top-level elements, nombre and modulo.
                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);

                serializer.startTag("", "nombre");
                serializer.attribute("", "value", "text");
                serializer.cdsect(subtarea.getNombre());
                serializer.endTag("", "nombre");

                // loadModuleData checks the id attribute; the inner element of the same name wraps
                // the field elements.
                serializer.startTag("", "modulo");
                if (module_id == TaskDetail.MODULE_MMC_SIMPLE_EMPUJE) {
                    serializer.attribute("", "id", "mmc-empuje");
                    serializer.startTag("", "mmc-empuje");
                } else if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE) {
                    serializer.attribute("", "id", "mmc-arrastre");
                    serializer.startTag("", "mmc-arrastre");
                }

                serializer.startTag("", "poblacion");
                serializer.attribute("", "value", String.valueOf(poblacion));
                serializer.endTag("", "poblacion");

                // Each picker value is clamped the same way. -1 passes unchanged, a value below
                // the picker's minimum becomes the minimum, and one above its maximum becomes the
                // maximum; errorValor records that a value was changed. Example: with a range of 0
                // to 50, 62 is written as "50.0" and errorValor becomes true. Only the written
                // value changes, not the picker.
                float tmp;
                boolean errorValor = false;
                tmp = npMMCEmpFuerzaInicial.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFuerzaInicial.getMinValue()) {
                        tmp = npMMCEmpFuerzaInicial.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFuerzaInicial.getMaxValue()) {
                        tmp = npMMCEmpFuerzaInicial.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "fuerza_ini");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "fuerza_ini");

                tmp = npMMCEmpFuerzaSostenida.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFuerzaSostenida.getMinValue()) {
                        tmp = npMMCEmpFuerzaSostenida.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFuerzaSostenida.getMaxValue()) {
                        tmp = npMMCEmpFuerzaSostenida.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "fuerza_fin");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "fuerza_fin");

                tmp = npMMCEmpDistanciaRecorrida.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpDistanciaRecorrida.getMinValue()) {
                        tmp = npMMCEmpDistanciaRecorrida.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpDistanciaRecorrida.getMaxValue()) {
                        tmp = npMMCEmpDistanciaRecorrida.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "distancia");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "distancia");

                tmp = npMMCEmpFrecuencia.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFrecuencia.getMinValue()) {
                        tmp = npMMCEmpFrecuencia.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFrecuencia.getMaxValue()) {
                        tmp = npMMCEmpFrecuencia.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "frecuencia");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "frecuencia");

                tmp = npMMCEmpAlturaAgarre.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpAlturaAgarre.getMinValue()) {
                        tmp = npMMCEmpAlturaAgarre.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpAlturaAgarre.getMaxValue()) {
                        tmp = npMMCEmpAlturaAgarre.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "altura");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "altura");

                if (module_id == TaskDetail.MODULE_MMC_SIMPLE_EMPUJE)
                    serializer.endTag("", "mmc-empuje");
                else if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE)
                    serializer.endTag("", "mmc-arrastre");
                serializer.endTag("", "modulo");
                // Flushing pushes all serialized text into writer before its string is stored.
                serializer.flush();

                // Reopened for writing after the read-only use above, and closed right after the
                // update.
                datasource.openW();
                datasource.updateSubtaskXML(st_id, writer.toString());
                datasource.close();

                // The clamping notice is shown only after the store is written, and the save still
                // counts as successful.
                if (errorValor) {
                    Toast.makeText(ModuleMMCSimpleEmpuje.this,
                            getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
                }
                return true;
            } catch (Exception e) {
                Toast.makeText(ModuleMMCSimpleEmpuje.this,
                        e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            // update XML file
            try {
                // The task row is read only for the tarea header elements written into the file.
                ErgoIBVDataSource datasource = new ErgoIBVDataSource(ModuleMMCSimpleEmpuje.this);
                datasource.openR();
                ErgoIBVTarea tarea = datasource.getTaskById(ta_id);
                datasource.close();

                // The old file is deleted before the stream opens in append mode, so the new
                // document starts in an empty file.
                File file = new File(ModuleMMCSimpleEmpuje.mFileName);
                if(file.exists())
                    file.delete();
                FileOutputStream output = new FileOutputStream(file, true);
                XmlSerializer serializer = Xml.newSerializer();
                // Output is UTF-8 with indentation, and startDocument writes a standalone XML
                // declaration.
                serializer.setOutput(output, "UTF-8");
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "ergoibvtool");

                // The app's own versionCode and versionName come first under the ergoibvtool root,
                // ahead of tarea and modulo.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                serializer.startTag("", "versionCode");
                serializer.attribute("", "value", String.valueOf(pInfo.versionCode));
                serializer.endTag("", "versionCode");
                serializer.startTag("", "versionName");
                serializer.attribute("", "value", pInfo.versionName);
                serializer.endTag("", "versionName");

                // nombre, empresa and observaciones are written as CDATA inside elements whose
                // value attribute is "text". fecha and iso are written as value attributes.
                serializer.startTag("", "tarea");
                serializer.startTag("", "nombre");
                serializer.attribute("", "value", "text");
                serializer.cdsect(tarea.getNombre());
                serializer.endTag("", "nombre");
                serializer.startTag("", "empresa");
                serializer.attribute("", "value", "text");
                serializer.cdsect(tarea.getEmpresa());
                serializer.endTag("", "empresa");
                serializer.startTag("", "observaciones");
                serializer.attribute("", "value", "text");
                serializer.cdsect(tarea.getNotas());
                serializer.endTag("", "observaciones");
                serializer.startTag("", "fecha");
                serializer.attribute("", "value", String.valueOf(tarea.getFecha()));
                serializer.endTag("", "fecha");
                serializer.startTag("", "iso");
                serializer.attribute("", "value", String.valueOf(tarea.iso()));
                serializer.endTag("", "iso");
                serializer.endTag("", "tarea");

                serializer.startTag("", "modulo");
                if (module_id == TaskDetail.MODULE_MMC_SIMPLE_EMPUJE) {
                    serializer.attribute("", "id", "mmc-empuje");
                    serializer.startTag("", "mmc-empuje");
                } else if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE) {
                    serializer.attribute("", "id", "mmc-arrastre");
                    serializer.startTag("", "mmc-arrastre");
                }

                serializer.startTag("", "poblacion");
                serializer.attribute("", "value", String.valueOf(poblacion));
                serializer.endTag("", "poblacion");

                // The same clamping rule as in the subtask branch is applied to the same five
                // pickers in the same order.
                float tmp;
                boolean errorValor = false;
                tmp = npMMCEmpFuerzaInicial.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFuerzaInicial.getMinValue()) {
                        tmp = npMMCEmpFuerzaInicial.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFuerzaInicial.getMaxValue()) {
                        tmp = npMMCEmpFuerzaInicial.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "fuerza_ini");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "fuerza_ini");

                tmp = npMMCEmpFuerzaSostenida.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFuerzaSostenida.getMinValue()) {
                        tmp = npMMCEmpFuerzaSostenida.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFuerzaSostenida.getMaxValue()) {
                        tmp = npMMCEmpFuerzaSostenida.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "fuerza_fin");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "fuerza_fin");

                tmp = npMMCEmpDistanciaRecorrida.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpDistanciaRecorrida.getMinValue()) {
                        tmp = npMMCEmpDistanciaRecorrida.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpDistanciaRecorrida.getMaxValue()) {
                        tmp = npMMCEmpDistanciaRecorrida.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "distancia");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "distancia");

                tmp = npMMCEmpFrecuencia.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpFrecuencia.getMinValue()) {
                        tmp = npMMCEmpFrecuencia.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpFrecuencia.getMaxValue()) {
                        tmp = npMMCEmpFrecuencia.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "frecuencia");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "frecuencia");

                tmp = npMMCEmpAlturaAgarre.getValue();
                if ((tmp != -1)) {
                    if (tmp < npMMCEmpAlturaAgarre.getMinValue()) {
                        tmp = npMMCEmpAlturaAgarre.getMinValue();
                        errorValor = true;
                    } else if (tmp > npMMCEmpAlturaAgarre.getMaxValue()) {
                        tmp = npMMCEmpAlturaAgarre.getMaxValue();
                        errorValor = true;
                    }
                }
                serializer.startTag("", "altura");
                serializer.attribute("", "value", String.valueOf(tmp));
                serializer.endTag("", "altura");

                if (module_id == TaskDetail.MODULE_MMC_SIMPLE_EMPUJE)
                    serializer.endTag("", "mmc-empuje");
                else if (module_id == TaskDetail.MODULE_MMC_SIMPLE_ARRASTRE)
                    serializer.endTag("", "mmc-arrastre");
                serializer.endTag("", "modulo");
                // endDocument closes any still-open tags and flushes the serializer before the
                // stream is closed.
                serializer.endDocument();
                serializer.flush();

                output.close();
                // After the stream is closed, the file's absolute path is passed to
                // Utils.updateScanFiles in a one-element list.
                ArrayList<String> listafich = new ArrayList<>();
                listafich.add(file.getAbsolutePath());
                Utils.updateScanFiles(ModuleMMCSimpleEmpuje.this, listafich);

                // As in the subtask branch, clamping triggers a notice, but the save still returns
                // true.
                if (errorValor) {
                    Toast.makeText(ModuleMMCSimpleEmpuje.this,
                            getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
                }
                return true;
            } catch (Exception e) {
                Toast.makeText(ModuleMMCSimpleEmpuje.this,
                        e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }
}
