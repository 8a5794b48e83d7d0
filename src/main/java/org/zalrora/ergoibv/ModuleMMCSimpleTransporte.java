/*
 * Shows a form for one subtask's load-carrying data and stores it as XML in that subtask's record.
 * The form has two pairs of mutually exclusive checkboxes and three number pickers. onCreate wires
 * the views and listeners, then loadModuleData reads the stored XML and sets the widgets; the
 * checkbox listeners keep the byte fields poblacion and altura in step, and those fields are what
 * saveModuleData writes. Saving clamps picker values, rebuilds the XML and stores it, and only a
 * successful save returns RESULT_OK. Leaving by back, home or cancel needs two presses within two
 * seconds, tracked by one shared flag.
 */
package org.zalrora.ergoibv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ModuleMMCSimpleTransporte extends AppCompatActivity {
    /**
     * Shared by onOptionsItemSelected and onBackPressed, so a first press of either arms the
     * second press of the other; a Handler clears it 2000 ms after it is set.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Subtask id from the launching intent's "st_id" extra, or -1 when the extra is absent; both
     * load and save look the subtask up by it.
     */
    private long st_id;
    /**
     * 0 when the general-population box is checked, 1 for the other box, -1 when neither is; only
     * the checkbox listeners write it.
     */
    private byte poblacion = -1;
    private CheckBox chMMCTraPobGeral, chMMCTraPobMayor;
    /**
     * 0 for the hips box, 1 for the elbows box, -1 for none; saveModuleData writes it as the
     * altura value.
     */
    private byte altura = -1;
    private CheckBox chMMCTraAlturaCaderas, chMMCTraAlturaCodos;
    private ErgoIBVNumberPicker npMMCTraPeso;
    private ErgoIBVNumberPicker npMMCTraDistanciaRecorrida;
    private ErgoIBVNumberPicker npMMCTraFrecuencia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_mmcsimple_transporte);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        st_id = intent.getLongExtra("st_id", -1);
        // Inicializar os CheckBox das opcoes
        chMMCTraPobGeral = findViewById(R.id.ch_mmc_tra_pob_gen);
        chMMCTraPobMayor = findViewById(R.id.ch_mmc_tra_pob_may);
        // Checking this box first unchecks its partner, whose listener then sees this box already
        // checked and leaves poblacion alone, so 0 is what remains. Unchecking it by hand resets
        // to -1 only when the partner is also off.
        chMMCTraPobGeral.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPobMayor.setChecked(false);
                poblacion = 0;
            } else if (!chMMCTraPobMayor.isChecked()) {
                poblacion = -1;
            }
        });
        chMMCTraPobMayor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPobGeral.setChecked(false);
                poblacion = 1;
            } else if (!chMMCTraPobGeral.isChecked()) {
                poblacion = -1;
            }
        });
        chMMCTraAlturaCaderas = findViewById(R.id.ch_mmc_tra_altura_caderas);
        chMMCTraAlturaCodos = findViewById(R.id.ch_mmc_tra_altura_codos);
        // Checking hips unchecks elbows and sets altura to 0; unchecking hips while elbows is off
        // resets altura to -1.
        chMMCTraAlturaCaderas.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraAlturaCodos.setChecked(false);
                altura = 0;
            } else if (!chMMCTraAlturaCodos.isChecked()) {
                altura = -1;
            }
        });
        chMMCTraAlturaCodos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraAlturaCaderas.setChecked(false);
                altura = 1;
            } else if (!chMMCTraAlturaCodos.isChecked()) {
                altura = -1;
            }
        });
        // The pickers must be found before loadModuleData runs, because it writes loaded values
        // straight into them.
        npMMCTraPeso = findViewById(R.id.np_mmc_tra_peso);
        npMMCTraDistanciaRecorrida = findViewById(R.id.np_mmc_tra_distanciarecorrida);
        npMMCTraFrecuencia = findViewById(R.id.np_mmc_tra_frecuencia);
        // Cargar os dados se houver
        loadModuleData();
        // TODO: La opcion de Sexo-Poblacion de momento se oculta
        TextView lbMMCTraPoblacion = findViewById(R.id.lb_mmc_tra_poblacion);
        // Hidden and disabled only after loading, so a population value read from the XML still
        // reaches poblacion through the listeners and is saved back unchanged.
        if (lbMMCTraPoblacion != null) lbMMCTraPoblacion.setVisibility(View.GONE);
        chMMCTraPobGeral.setEnabled(false);
        chMMCTraPobGeral.setVisibility(View.GONE);
        chMMCTraPobMayor.setEnabled(false);
        chMMCTraPobMayor.setVisibility(View.GONE);
        // Dar o focus ao primeiro campo para que non sexa un numberPicker
        TextView lbMMCTraPeso = findViewById(R.id.lb_mmc_tra_peso);
        if (lbMMCTraPeso != null) {
            // A plain TextView cannot take focus in touch mode unless this is set, so without it
            // no label would take the focus.
            lbMMCTraPeso.setFocusableInTouchMode(true);
            lbMMCTraPeso.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returning true makes the inflated save/cancel menu visible.
        return true;
    }

    /**
     * Adhered a los points de menu para se poder volver o intent anterior.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No extras are put in it; the caller only gets the result code.
        Intent returnIntent = new Intent();
        switch (item.getItemId()) {
            case android.R.id.home:
            // Home and cancel share the same two-press rule as the back key.
            case R.id.option_cancel:
                // Press twice to quit
                if (doubleBackToExitPressedOnce) {
                    // No se ejecuta ninguna accion
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                    return true;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                // If no second press arrives within 2000 ms, the flag resets and the next press
                // again only shows the toast.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                break;
            // The result is OK and the form closes only on a successful save; on failure the form
            // stays open with its values.
            case R.id.option_save:
                // saveModuleData handles its own exceptions with a toast and returns false; the
                // result is OK and the form closes only when it succeeded.
                if (saveModuleData()) {
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                break;
        }
        // Paths that do not finish, a first press or a failed save, end here.
        return super.onOptionsItemSelected(item);
    }

    // Add confirmation message to back
    @Override
    public void onBackPressed() {
        // Press twice to quit
        if (doubleBackToExitPressedOnce) {
            // A second press inside the window takes the default back action without setting a
            // result, so the caller receives the default cancelled result.
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        // Add confirmation message
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        // timer (2 seconds to reset flag)
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Walks the subtask's XML with a pull parser and copies each known value into its widget. Any
     * exception, such as a bad number or an unreadable subtask, is logged and ends loading,
     * leaving later fields at their layout defaults.
     */
    private void loadModuleData() {
        // Leer el XML si existe
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
            datasource.openR();
            ErgoIBVSubtarea subtarea = datasource.getSubtaskById(st_id);
            datasource.close();
            // The subtask is read once and the datasource is closed before parsing, so no
            // connection stays open during the loop.
            Reader xmlReader = new StringReader(subtarea.getXml());
            parser.setInput(xmlReader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // A modulo tag whose id is anything other than "mmc-transporte" makes the
                        // method return at once, filling nothing and skipping the keyboard hiding
                        // below.
                        if (parser.getName().equals("modulo")) {
                            // Se non é da mesma subtarefa, fora.
                            if (!parser.getAttributeValue("", "id").equals("mmc-transporte"))
                                return;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Values are taken at closing tags: each known name maps to a code 0 to 4,
                        // and any other name keeps -1 and is skipped.
                        int tagType = -1;
                        // Casos que exijan procesamento especial
                        switch (parser.getName()) {
                            case "poblacion":
                                tagType = 0;
                                break;
                            case "peso":
                                tagType = 1;
                                break;
                            case "distancia":
                                tagType = 2;
                                break;
                            case "frecuencia":
                                tagType = 3;
                                break;
                            case "altura":
                                tagType = 4;
                                break;
                        }
                        switch (tagType) {
                            case 0:
                                byte poblacion = Byte.parseByte(parser.getAttributeValue("", "value"));
                                // setChecked(true) fires the box's listener, which sets the
                                // poblacion field; values other than 0 or 1 leave both boxes
                                // unchecked.
                                switch (poblacion) {
                                    case 0:
                                        chMMCTraPobGeral.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCTraPobMayor.setChecked(true);
                                        break;
                                }
                                break;
                            case 1:
                                String peso = parser.getAttributeValue("", "value");
                                // A non-numeric value makes parseFloat throw, so the catch below
                                // stops the whole load at that tag.
                                npMMCTraPeso.setValue(Float.parseFloat(peso));
                                break;
                            case 2:
                                String distancia = parser.getAttributeValue("", "value");
                                npMMCTraDistanciaRecorrida.setValue(Float.parseFloat(distancia));
                                break;
                            case 3:
                                String frecuencia = parser.getAttributeValue("", "value");
                                npMMCTraFrecuencia.setValue(Float.parseFloat(frecuencia));
                                break;
                            case 4:
                                // Handled like poblacion: 0 checks hips and 1 checks elbows, each
                                // through its listener, which sets altura.
                                byte altura = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (altura) {
                                    case 0:
                                        chMMCTraAlturaCaderas.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCTraAlturaCodos.setChecked(true);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                event = parser.next();
            }
            xmlReader.close();
        } catch (Exception e) {
            // TODO: Tratar algunha excepción
            Log.e("ErgoIBV", e.getMessage());
        }
        // Ocultar sempre o teclado
        View view = this.getCurrentFocus();
        // getCurrentFocus can be null before any view has focus, hence the check.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the whole XML from the current widget state and overwrites the subtask's stored
     * XML. The subtask is read first only for its name. It returns true once the write is done; on
     * any exception it shows the message in a toast and returns false.
     */
    private boolean saveModuleData() {
        try {
            ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
            datasource.openR();
            ErgoIBVSubtarea subtarea = datasource.getSubtaskById(st_id);
            datasource.close();
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // Nome da subtarefa
            serializer.startTag("", "nombre");
            serializer.attribute("", "value", "text");
            // The name goes in a CDATA section, so the subtask name is written as character data
            // rather than escaped text.
            serializer.cdsect(subtarea.getNombre());
            serializer.endTag("", "nombre");
            // Set when any picker value had to be clamped, so a single toast can be shown after
            // saving.
            boolean outOfRange = false;
            serializer.startTag("", "modulo");
            serializer.attribute("", "id", "mmc-transporte");
            serializer.startTag("", "mmc-transporte");
            // Poblacion
            serializer.startTag("", "poblacion");
            // Written even while the population controls are hidden; with nothing loaded this is
            // -1.
            serializer.attribute("", "value", String.valueOf(poblacion));
            serializer.endTag("", "poblacion");
            // Peso
            float value = npMMCTraPeso.getValue();
            // -1 is kept as is; any other value outside the picker's range is clamped. For
            // example, with a maximum of 25 a value of 30 is written as 25 and outOfRange is set.
            if (value != -1) {
                if (value < npMMCTraPeso.getMinValue()) {
                    value = npMMCTraPeso.getMinValue();
                    outOfRange = true;
                } else if (value > npMMCTraPeso.getMaxValue()) {
                    value = npMMCTraPeso.getMaxValue();
                    outOfRange = true;
                }
            }
            serializer.startTag("", "peso");
            // String.valueOf on a float gives text such as "12.5" or "-1.0", which
            // Float.parseFloat reads back when loading.
            serializer.attribute("", "value", String.valueOf(value));
            serializer.endTag("", "peso");
            // Distancia Recorrida
            value = npMMCTraDistanciaRecorrida.getValue();
            // Same clamping as peso, against this picker's own limits.
            if (value != -1) {
                if (value < npMMCTraDistanciaRecorrida.getMinValue()) {
                    value = npMMCTraDistanciaRecorrida.getMinValue();
                    outOfRange = true;
                } else if (value > npMMCTraDistanciaRecorrida.getMaxValue()) {
                    value = npMMCTraDistanciaRecorrida.getMaxValue();
                    outOfRange = true;
                }
            }
            serializer.startTag("", "distancia");
            serializer.attribute("", "value", String.valueOf(value));
            serializer.endTag("", "distancia");
            // Frecuencia
            value = npMMCTraFrecuencia.getValue();
            // Same clamping again, against the frequency picker's limits.
            if (value != -1) {
                if (value < npMMCTraFrecuencia.getMinValue()) {
                    value = npMMCTraFrecuencia.getMinValue();
                    outOfRange = true;
                } else if (value > npMMCTraFrecuencia.getMaxValue()) {
                    value = npMMCTraFrecuencia.getMaxValue();
                    outOfRange = true;
                }
            }
            serializer.startTag("", "frecuencia");
            serializer.attribute("", "value", String.valueOf(value));
            serializer.endTag("", "frecuencia");
            // Altura
            serializer.startTag("", "altura");
            // Written from the field the listeners maintain, as -1, 0 or 1.
            serializer.attribute("", "value", String.valueOf(altura));
            serializer.endTag("", "altura");
            // Fin de escritura
            serializer.endTag("", "mmc-transporte");
            serializer.endTag("", "modulo");
            // Flushed before writer.toString() so that all serialized output is in the string that
            // gets stored.
            serializer.flush();
            // Gardar a informacion
            datasource.openW();
            datasource.updateSubtaskXML(st_id, writer.toString());
            datasource.close();
            // The warning comes after the store, so the clamped values are already saved when it
            // appears.
            if (outOfRange)
                Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning false keeps the form open with its values so the user can retry.
            return false;
        }
    }
}
