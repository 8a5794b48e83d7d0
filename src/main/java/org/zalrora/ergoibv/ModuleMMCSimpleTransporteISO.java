/*
 * Android form activity that edits one saved assessment for a single task, using an XML file whose
 * path and task id arrive in the launching intent. onCreate reads both extras and wires the
 * widgets. Each group of numbered checkboxes behaves like a radio group and mirrors its choice
 * into a byte field, and each single checkbox mirrors into a boolean. It then confirms that the
 * task's iso() is true and calls loadModuleData, whose setChecked calls fire those listeners, so
 * the fields match the file. The save menu item calls saveModuleData, which rewrites the whole
 * file from the fields and pickers and clamps picker values to their ranges. Back and cancel need
 * two presses within two seconds.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the form's state in two forms: widget references found in onCreate, and plain fields kept
 * in step by listeners. saveModuleData writes the plain fields for the checkbox groups and reads
 * the pickers directly.
 */
public class ModuleMMCSimpleTransporteISO extends AppCompatActivity {

    /**
     * Duration uses the integer picker and is written as an int. Weight and frequency use the
     * float picker. In every case a value of -1 skips the range clamp in saveModuleData and is
     * written unchanged.
     */
    private ErgoIBVNumberPickerEntero npMMCTraDuracion;
    private ErgoIBVNumberPicker npMMCTraPeso;
    private ErgoIBVNumberPicker npMMCTraFrecuencia;
    /**
     * Static, so it is shared by every instance of this activity and replaced by each onCreate.
     * Both loadModuleData and saveModuleData open this same path, for reading and for rewriting.
     */
    private static String mFileName;
    /**
     * Task id from the intent, with -1 meaning the extra was missing. It is used in onCreate to
     * check the task and again in saveModuleData to fetch the task details written into the file
     * header.
     */
    private long ta_id;
    /**
     * Set to true by the first back or cancel press and cleared by a delayed Handler callback
     * after 2000 ms. A second press while it is still true leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    private CheckBox chMMCTraDistancia_0;
    private CheckBox chMMCTraDistancia_1;
    private CheckBox chMMCTraDistancia_2;
    private CheckBox chMMCTraDistancia_3;
    /**
     * Index of the checked distance checkbox, 0 to 3, or -1 when none is checked. It is kept by
     * the four listeners below and written unchanged to the distancia element.
     */
    private byte distancia = -1;
    private CheckBox chMMCTraPosicionManos_0;
    private CheckBox chMMCTraPosicionManos_1;
    private CheckBox chMMCTraPosicionManos_2;
    private CheckBox chMMCTraPosicionManos_3;
    private CheckBox chMMCTraPosicionManos_4;
    /**
     * Index of the checked hand-position checkbox, 0 to 4, or -1 when none is checked. It is
     * written unchanged to the posicion_manos element.
     */
    private byte posicion_manos = -1;
    private CheckBox chMMCTraUnaMano;
    /**
     * Each boolean copies its checkbox through a listener and starts false. When a file has no
     * entry for a box, the box stays unchecked and false is saved.
     */
    private boolean una_mano = false;
    private CheckBox chMMCTraCondTarea_sin_agarre;
    private boolean sin_agarre = false;
    private CheckBox chMMCTraCondTarea_agarre_malo;
    private boolean agarre_malo = false;
    private CheckBox chMMCTraCondTarea_torsion;
    private boolean torsion = false;
    private CheckBox chMMCTraCondTarea_dist_horiz_alta;
    private boolean dist_horiz_alta = false;
    private CheckBox chMMCTraCondTarea_limit_postural;
    private boolean limit_postural = false;
    private CheckBox chMMCTraCondTarea_objeto_inestable;
    private boolean objeto_inestable = false;
    private CheckBox chMMCTraCondTarea_visibilidad_mala;
    private boolean visibilidad_mala = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_mmcsimple_transporte_iso);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Datos recibidos
        Intent intent = getIntent();
        // An empty or missing form_file, or a missing ta_id, ends the activity on the next line,
        // before any view is looked up.
        ModuleMMCSimpleTransporteISO.mFileName = intent.getStringExtra("form_file");
        this.ta_id = intent.getLongExtra("ta_id", -1);
        // Without the file or the task id the activity closes and the rest of onCreate is skipped.
        if (ModuleMMCSimpleTransporteISO.mFileName == null || ModuleMMCSimpleTransporteISO.mFileName.equals("") || this.ta_id == -1) {
            this.finish();
            return;
        }

        npMMCTraDuracion = findViewById(R.id.np_mmc_tra_iso_duracion);
        npMMCTraPeso = findViewById(R.id.np_mmc_tra_iso_peso);
        npMMCTraFrecuencia = findViewById(R.id.np_mmc_tra_iso_frecuencia);
        chMMCTraDistancia_0 = findViewById(R.id.ch_mmc_tra_iso_distancia_0);
        chMMCTraDistancia_1 = findViewById(R.id.ch_mmc_tra_iso_distancia_1);
        chMMCTraDistancia_2 = findViewById(R.id.ch_mmc_tra_iso_distancia_2);
        chMMCTraDistancia_3 = findViewById(R.id.ch_mmc_tra_iso_distancia_3);
        // Checking a box unchecks the other three, so at most one stays checked. Each uncheck runs
        // that box's own listener with isChecked false, but it sees the newly checked box and
        // leaves distancia alone. Example: with box 0 checked, the user checks box 2. Box 0's
        // listener finds box 2 checked and does not reset, then distancia becomes 2. Unchecking
        // the only checked box finds no other checked, so distancia returns to -1.
        chMMCTraDistancia_0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraDistancia_1.setChecked(false);
                chMMCTraDistancia_2.setChecked(false);
                chMMCTraDistancia_3.setChecked(false);
                distancia = 0;
            } else {
                if (!(chMMCTraDistancia_1.isChecked() || chMMCTraDistancia_2.isChecked() || chMMCTraDistancia_3.isChecked())) {
                    distancia = -1;
                }
            }
        });
        chMMCTraDistancia_1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraDistancia_0.setChecked(false);
                chMMCTraDistancia_2.setChecked(false);
                chMMCTraDistancia_3.setChecked(false);
                distancia = 1;
            } else {
                if (!(chMMCTraDistancia_0.isChecked() || chMMCTraDistancia_2.isChecked() || chMMCTraDistancia_3.isChecked())) {
                    distancia = -1;
                }
            }
        });
        chMMCTraDistancia_2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraDistancia_0.setChecked(false);
                chMMCTraDistancia_1.setChecked(false);
                chMMCTraDistancia_3.setChecked(false);
                distancia = 2;
            } else {
                if (!(chMMCTraDistancia_0.isChecked() || chMMCTraDistancia_1.isChecked() || chMMCTraDistancia_3.isChecked())) {
                    distancia = -1;
                }
            }
        });
        chMMCTraDistancia_3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraDistancia_0.setChecked(false);
                chMMCTraDistancia_1.setChecked(false);
                chMMCTraDistancia_2.setChecked(false);
                distancia = 3;
            } else {
                if (!(chMMCTraDistancia_0.isChecked() || chMMCTraDistancia_1.isChecked() || chMMCTraDistancia_2.isChecked())) {
                    distancia = -1;
                }
            }
        });
        chMMCTraPosicionManos_0 = findViewById(R.id.ch_mmc_tra_iso_pos_ver_manos_0);
        chMMCTraPosicionManos_1 = findViewById(R.id.ch_mmc_tra_iso_pos_ver_manos_1);
        chMMCTraPosicionManos_2 = findViewById(R.id.ch_mmc_tra_iso_pos_ver_manos_2);
        chMMCTraPosicionManos_3 = findViewById(R.id.ch_mmc_tra_iso_pos_ver_manos_3);
        chMMCTraPosicionManos_4 = findViewById(R.id.ch_mmc_tra_iso_pos_ver_manos_4);
        // The same exclusive pattern as the distance group, over five boxes, with posicion_manos
        // taking 0 to 4 or -1 when all are cleared.
        chMMCTraPosicionManos_0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPosicionManos_1.setChecked(false);
                chMMCTraPosicionManos_2.setChecked(false);
                chMMCTraPosicionManos_3.setChecked(false);
                chMMCTraPosicionManos_4.setChecked(false);
                posicion_manos = 0;
            } else {
                if (!(chMMCTraPosicionManos_1.isChecked()
                        || chMMCTraPosicionManos_2.isChecked()
                        || chMMCTraPosicionManos_3.isChecked()
                        || chMMCTraPosicionManos_4.isChecked())) {
                    posicion_manos = -1;
                }
            }
        });
        chMMCTraPosicionManos_1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPosicionManos_0.setChecked(false);
                chMMCTraPosicionManos_2.setChecked(false);
                chMMCTraPosicionManos_3.setChecked(false);
                chMMCTraPosicionManos_4.setChecked(false);
                posicion_manos = 1;
            } else {
                if (!(chMMCTraPosicionManos_0.isChecked()
                        || chMMCTraPosicionManos_2.isChecked()
                        || chMMCTraPosicionManos_3.isChecked()
                        || chMMCTraPosicionManos_4.isChecked())) {
                    posicion_manos = -1;
                }
            }
        });
        chMMCTraPosicionManos_2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPosicionManos_0.setChecked(false);
                chMMCTraPosicionManos_1.setChecked(false);
                chMMCTraPosicionManos_3.setChecked(false);
                chMMCTraPosicionManos_4.setChecked(false);
                posicion_manos = 2;
            } else {
                if (!(chMMCTraPosicionManos_0.isChecked()
                        || chMMCTraPosicionManos_1.isChecked()
                        || chMMCTraPosicionManos_3.isChecked()
                        || chMMCTraPosicionManos_4.isChecked())) {
                    posicion_manos = -1;
                }
            }
        });
        chMMCTraPosicionManos_3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPosicionManos_0.setChecked(false);
                chMMCTraPosicionManos_1.setChecked(false);
                chMMCTraPosicionManos_2.setChecked(false);
                chMMCTraPosicionManos_4.setChecked(false);
                posicion_manos = 3;
            } else {
                if (!(chMMCTraPosicionManos_0.isChecked()
                        || chMMCTraPosicionManos_1.isChecked()
                        || chMMCTraPosicionManos_2.isChecked()
                        || chMMCTraPosicionManos_4.isChecked())) {
                    posicion_manos = -1;
                }
            }
        });
        chMMCTraPosicionManos_4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCTraPosicionManos_0.setChecked(false);
                chMMCTraPosicionManos_1.setChecked(false);
                chMMCTraPosicionManos_2.setChecked(false);
                chMMCTraPosicionManos_3.setChecked(false);
                posicion_manos = 4;
            } else {
                if (!(chMMCTraPosicionManos_0.isChecked()
                        || chMMCTraPosicionManos_1.isChecked()
                        || chMMCTraPosicionManos_2.isChecked()
                        || chMMCTraPosicionManos_3.isChecked())) {
                    posicion_manos = -1;
                }
            }
        });
        this.chMMCTraUnaMano = findViewById(R.id.ch_mmc_tra_iso_una_mano);
        // This and the six task-condition checkboxes below are independent on/off flags. Each
        // listener just copies isChecked into its boolean field.
        this.chMMCTraUnaMano.setOnCheckedChangeListener((buttonView, isChecked) -> una_mano = isChecked);

        this.chMMCTraCondTarea_sin_agarre = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_sin_agarre);
        this.chMMCTraCondTarea_sin_agarre.setOnCheckedChangeListener((buttonView, isChecked) -> sin_agarre = isChecked);

        this.chMMCTraCondTarea_agarre_malo = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_agarre_malo);
        this.chMMCTraCondTarea_agarre_malo.setOnCheckedChangeListener((buttonView, isChecked) -> agarre_malo = isChecked);

        this.chMMCTraCondTarea_torsion = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_torsion);
        this.chMMCTraCondTarea_torsion.setOnCheckedChangeListener((buttonView, isChecked) -> torsion = isChecked);

        this.chMMCTraCondTarea_dist_horiz_alta = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_dist_horiz_alta);
        this.chMMCTraCondTarea_dist_horiz_alta.setOnCheckedChangeListener((buttonView, isChecked) -> dist_horiz_alta = isChecked);

        this.chMMCTraCondTarea_limit_postural = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_limit_postural);
        this.chMMCTraCondTarea_limit_postural.setOnCheckedChangeListener((buttonView, isChecked) -> limit_postural = isChecked);

        this.chMMCTraCondTarea_objeto_inestable = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_objeto_inestable);
        this.chMMCTraCondTarea_objeto_inestable.setOnCheckedChangeListener((buttonView, isChecked) -> objeto_inestable = isChecked);

        this.chMMCTraCondTarea_visibilidad_mala = findViewById(R.id.ch_mmc_tra_iso_cond_tarea_visibilidad_mala);
        this.chMMCTraCondTarea_visibilidad_mala.setOnCheckedChangeListener((buttonView, isChecked) -> visibilidad_mala = isChecked);


        // Si la tarea seleccionada no es una tarea ISO, no se puede utilizar este módulo
        ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
        // The task is read once here only to decide whether this form applies. saveModuleData
        // reads it again so that the current name, company, notes and date go into the file.
        dataSource.openR();
        ErgoIBVTarea tarea = dataSource.getTaskById(this.ta_id);
        dataSource.close();
        // Only ISO tasks may use this form; a task that is not found closes it as well.
        if (tarea == null || !tarea.iso()) {
            // Returning here skips loadModuleData, so the widgets are never filled for a task that
            // is missing or not ISO.
            this.finish();
            return;
        }

        // Cargamos los datos del modulo
        this.loadModuleData();

        // Control para que el texto no se seleccione por defecto
        TextView tv = findViewById(R.id.lb_mmc_tra_iso_tiempo);
        // Focus goes to a label that accepts focus in touch mode, so no picker text is focused or
        // selected when the form opens.
        if (tv != null) {
            tv.setFocusableInTouchMode(true);
            tv.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the option_save and option_cancel items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent resultIntent = new Intent();
        // The home arrow and the cancel item share one case, so both need the same double press
        // that onBackPressed uses.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.option_cancel:
                // El botón está configurado para salir con dos pulsaciones
                if (doubleBackToExitPressedOnce) {
                    // Only this path reports RESULT_CANCELED explicitly. A second back press
                    // through onBackPressed finishes via the superclass with no result set here.
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                    return true;
                } else {
                    this.doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                    // The Handler is created on the UI thread and clears the flag after 2000 ms. A
                    // second press after that starts the cycle again and shows the toast again.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                }
                break;
            case R.id.option_save:
                // RESULT_OK is set and the form closes only if saveModuleData succeeded. Its
                // failures show as a toast and leave the form open.
                if (this.saveModuleData()) {
                    setResult(Activity.RESULT_OK, resultIntent);
                    this.finish();
                }
                break;
        }
        // Every item, including save, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // El botón está configurado para salir con dos pulsaciones
        if (doubleBackToExitPressedOnce) {
            // Reached only when the flag is still set from a press less than 2000 ms earlier.
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    /**
     * Carga los datos del XML y los inserta en el formulario
     */
    private void loadModuleData() {
        // Creamos el parser XML
        try (BufferedReader reader = new BufferedReader(new FileReader(ModuleMMCSimpleTransporteISO.mFileName))) {
            // Reads the file with a pull parser, checking the modulo element's id on START_TAG and
            // taking field values from each element's END_TAG event through its value attribute.
            // Unknown element names are ignored. Any exception, including a missing file or an
            // unparsable number, is caught below and logged. Values already applied stay in the
            // widgets and later ones are not read.
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(reader);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        // Si el módulo no es este, no se carga nada
                        if (name.equals("modulo")) {
                            // A modulo element with no id attribute gives null, and the equals
                            // call then throws. That ends up in the catch and the load stops.
                            String id = xmlPullParser.getAttributeValue("", "id");
                            if (!id.equals("mmc-transporteISO")) {
                                return;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String name2 = xmlPullParser.getName();
                        switch (name2) {
                            case "duracion": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                // Integer.parseInt accepts the int that saveModuleData writes for
                                // duracion, including -1 when the picker had no value.
                                this.npMMCTraDuracion.setValue(Integer.parseInt(value));
                                break;
                            }
                            case "peso": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                // The weight and frequency strings come from String.valueOf(float)
                                // in saveModuleData, for example "12.5" or "-1.0", and
                                // Float.parseFloat reads both forms back.
                                this.npMMCTraPeso.setValue(Float.parseFloat(value));
                                break;
                            }
                            case "frecuencia": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                this.npMMCTraFrecuencia.setValue(Float.parseFloat(value));
                                break;
                            }
                            case "distancia": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                // Setting a box to checked runs its listener, which clears the
                                // others and sets distancia. A saved -1, or any value other than 0
                                // to 3, matches no case, so no box is checked and distancia stays
                                // -1.
                                switch (Byte.parseByte(value)) {
                                    case 0:
                                        chMMCTraDistancia_0.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCTraDistancia_1.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCTraDistancia_2.setChecked(true);
                                        break;
                                    case 3:
                                        chMMCTraDistancia_3.setChecked(true);
                                        break;
                                }
                                break;
                            }
                            case "posicion_manos": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                // Same approach as distancia, with cases 0 to 4. A saved -1 leaves
                                // all five unchecked and posicion_manos at -1.
                                switch (Byte.parseByte(value)) {
                                    case 0:
                                        chMMCTraPosicionManos_0.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCTraPosicionManos_1.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCTraPosicionManos_2.setChecked(true);
                                        break;
                                    case 3:
                                        chMMCTraPosicionManos_3.setChecked(true);
                                        break;
                                    case 4:
                                        chMMCTraPosicionManos_4.setChecked(true);
                                        break;
                                }
                                break;
                            }
                            case "una_mano": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                // Boolean.parseBoolean is true only for "true", ignoring case. Any
                                // other text, including a missing attribute, unchecks the box,
                                // which leaves the field false.
                                chMMCTraUnaMano.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "sin_agarre": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_sin_agarre.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "agarre_malo": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_agarre_malo.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "torsion": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_torsion.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "dist_horiz_alta": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_dist_horiz_alta.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "limit_postural": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_limit_postural.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "objeto_inestable": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_objeto_inestable.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                            case "visibilidad_mala": {
                                String value = xmlPullParser.getAttributeValue("", "value");
                                chMMCTraCondTarea_visibilidad_mala.setChecked(Boolean.parseBoolean(value));
                                break;
                            }
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
            reader.close();
        } catch (Exception e) {
            Log.e("ErgoIBV", e.getMessage());
        }

        // Runs after both normal and failed loads, but not after the early return for a foreign
        // module id.
        View vista = this.getCurrentFocus();
        if (vista != null) {
            // Ocultamos el teclado virtual
            InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }
    }

    /**
     * Guarda los datos en el fichero XML
     */
    private boolean saveModuleData() {
        try {
            // Buscamos la tarea
            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openR();
            ErgoIBVTarea tarea = dataSource.getTaskById(this.ta_id);
            dataSource.close();

            // Creamos el fichero XML
            int cambio = 0;
            File fichero = new File(ModuleMMCSimpleTransporteISO.mFileName);
            // The old file is deleted first, so the append-mode stream below starts on an empty
            // file and the result holds only this one document.
            if (fichero.exists()) {
                //noinspection ResultOfMethodCallIgnored
                fichero.delete();
            }
            FileOutputStream stream = new FileOutputStream(fichero, true);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(stream, "UTF-8");
            // Turns on indentation through the standard XmlPullParser feature URI; the layout of
            // the file changes but not its content.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "ergoibvtool");
            // Versión de la aplicación
            PackageManager manager = this.getPackageManager();
            // The installed package's versionCode and versionName are recorded in the file header
            // ahead of the task and module data.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            serializer.startTag("", "versionCode");
            serializer.attribute("", "value", String.valueOf(info.versionCode));
            serializer.endTag("", "versionCode");
            serializer.startTag("", "versionName");
            serializer.attribute("", "value", info.versionName);
            serializer.endTag("", "versionName");

            // Tarea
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

            // Guardamos los datos
            serializer.startTag("", "modulo");
            // This id must match the string loadModuleData compares against, or the saved file
            // will not load back into this form.
            serializer.attribute("", "id", "mmc-transporteISO");

            // Datos del formulario
            serializer.startTag("", "mmc-transporteISO");

            // One float is reused for all three pickers. Example of the clamp: if a picker's range
            // were 0 to 50 and it held 62, then 50 is written and cambio becomes 1. A value of -1
            // is written as is, so an unset picker is stored as unset.
            float value;

            // Duración transporte
            value = this.npMMCTraDuracion.getValue();
            if (value != -1) {
                if (value < this.npMMCTraDuracion.getMinValue()) {
                    value = this.npMMCTraDuracion.getMinValue();
                    cambio = 1;
                } else if (value > this.npMMCTraDuracion.getMaxValue()) {
                    value = this.npMMCTraDuracion.getMaxValue();
                    cambio = 1;
                }
            }
            serializer.startTag("", "duracion");
            // Duration is cast to int before writing, so a clamped float such as 8.0 is stored as
            // "8" to match the Integer.parseInt in loadModuleData.
            serializer.attribute("", "value", String.valueOf((int) value));
            serializer.endTag("", "duracion");

            // Peso
            value = this.npMMCTraPeso.getValue();
            if (value != -1) {
                if (value < this.npMMCTraPeso.getMinValue()) {
                    value = this.npMMCTraPeso.getMinValue();
                    cambio = 1;
                } else if (value > this.npMMCTraPeso.getMaxValue()) {
                    value = this.npMMCTraPeso.getMaxValue();
                    cambio = 1;
                }
            }
            serializer.startTag("", "peso");
            serializer.attribute("", "value", String.valueOf(value));
            serializer.endTag("", "peso");

            // Frecuencia
            value = this.npMMCTraFrecuencia.getValue();
            if (value != -1) {
                if (value < this.npMMCTraFrecuencia.getMinValue()) {
                    value = this.npMMCTraFrecuencia.getMinValue();
                    cambio = 1;
                } else if (value > this.npMMCTraFrecuencia.getMaxValue()) {
                    value = this.npMMCTraFrecuencia.getMaxValue();
                    cambio = 1;
                }
            }
            serializer.startTag("", "frecuencia");
            serializer.attribute("", "value", String.valueOf(value));
            serializer.endTag("", "frecuencia");

            // Distancia
            serializer.startTag("", "distancia");
            // The byte field is written as its number, so "-1" marks a group with nothing checked.
            serializer.attribute("", "value", String.valueOf(distancia));
            serializer.endTag("", "distancia");

            // Posición manos
            serializer.startTag("", "posicion_manos");
            serializer.attribute("", "value", String.valueOf(posicion_manos));
            serializer.endTag("", "posicion_manos");

            // Una mano?
            serializer.startTag("", "una_mano");
            // Booleans are written as "true" or "false", the form loadModuleData parses back with
            // Boolean.parseBoolean.
            serializer.attribute("", "value", String.valueOf(una_mano));
            serializer.endTag("", "una_mano");

            // Condiciones de la tarea
            // Sin agarre?
            serializer.startTag("", "sin_agarre");
            serializer.attribute("", "value", String.valueOf(sin_agarre));
            serializer.endTag("", "sin_agarre");

            // Agarre malo?
            serializer.startTag("", "agarre_malo");
            serializer.attribute("", "value", String.valueOf(agarre_malo));
            serializer.endTag("", "agarre_malo");

            // Torsión
            serializer.startTag("", "torsion");
            serializer.attribute("", "value", String.valueOf(torsion));
            serializer.endTag("", "torsion");

            // Distancia horizontal alta?
            serializer.startTag("", "dist_horiz_alta");
            serializer.attribute("", "value", String.valueOf(dist_horiz_alta));
            serializer.endTag("", "dist_horiz_alta");

            // Limitación postural?
            serializer.startTag("", "limit_postural");
            serializer.attribute("", "value", String.valueOf(limit_postural));
            serializer.endTag("", "limit_postural");

            // Objeto inestable?
            serializer.startTag("", "objeto_inestable");
            serializer.attribute("", "value", String.valueOf(objeto_inestable));
            serializer.endTag("", "objeto_inestable");

            // Visibilidad mala?
            serializer.startTag("", "visibilidad_mala");
            serializer.attribute("", "value", String.valueOf(visibilidad_mala));
            serializer.endTag("", "visibilidad_mala");

            // Método
            serializer.endTag("", "mmc-transporteISO");

            // Cerramos el módulo
            serializer.endTag("", "modulo");

            // Cerramos el documento
            serializer.endDocument();
            // The serializer is flushed before the stream is closed so buffered output reaches the
            // file.
            serializer.flush();
            stream.close();

            // Añadimos el fichero a la lista
            ArrayList<String> files = new ArrayList<>();
            // Only the new file's absolute path is passed to Utils.updateScanFiles, after it has
            // been fully written and closed.
            files.add(fichero.getAbsolutePath());
            Utils.updateScanFiles(this, files);

            // Si hay un cambio, lo decimos
            if (cambio != 0) {
                // A clamped value does not block the save. The file is already written with the
                // clamped numbers, and this toast only tells the user that a value changed.
                Toast.makeText(this, this.getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }
            return true;
        } catch (Exception e) {
            // Any exception shows its message and returns false, so the form stays open and can
            // be saved again. If it comes after the delete above, the file is left removed or
            // partly written until then.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
