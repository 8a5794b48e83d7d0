/*
 * Runs a working-conditions checklist as one scrolling list and writes the answers to an XML file
 * named by the caller. onCreate reads the file path and task id from the launching Intent, builds
 * ModuleM50Adapter over two string-array resources, then has the adapter reload any earlier
 * answers from that file. Each row is rebuilt from shared state on every bind: the checkbox arrays
 * in the adapter and the light and acceptable-weight fields of the activity, which the row widgets
 * write back through their listeners. Saving rewrites the whole file and finishes with RESULT_OK.
 * Cancel, the home arrow and Back each need a second press within two seconds.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

// Esta clase se encarga del cuestionario de Condiciones de Trabajo
// Hay que introducirle ciertos parametros y una vez completado los devuelve a la clase que Llama

public class ModuleErgo50 extends AppCompatActivity {
    /**
     * Path of the XML file read by CargarSeleccion and rewritten by GuardarSeleccion. Being
     * static, it is shared by all instances of this activity and holds whichever path onCreate
     * read last.
     */
    private static String mFileName;
    /**
     * Task id from the Intent, or -1 when the extra is absent. The task is fetched with it in
     * onCreate and again on each save.
     */
    private long ta_id;
    private ErgoIBVTarea tarea;
    ListView listView;
    ModuleM50Adapter listAdapter;

    /**
     * Light level kept in steps of 100: the picker index times 100, so it runs from 0 to 5000. It
     * is written as iluminacion_nivel.
     */
    private int iluminacion;
    /**
     * Spinner position minus one, so -1 means the first, unanswered spinner entry.
     */
    private int zona_de_tarea;

    /**
     * Weight as the text handed back by the NeoFloatNumberPicker callback. The string "-1" stands
     * for no answer and is saved as it is.
     */
    private String peso_aceptable_peso;
    /**
     * These six ints follow the same spinner rule as zona_de_tarea: the stored value is the
     * selected position minus one, and -1 means the first entry.
     */
    private int peso_aceptable_profundidad_manejo;
    private int peso_aceptable_altura_manejo;
    private int peso_aceptable_agarre;
    private int peso_aceptable_giro_tronco;
    private int peso_aceptable_desplazamiento_vertical;
    private int peso_aceptable_duracion;
    /**
     * Frequency text from the second NeoFloatNumberPicker, "-1" while unanswered.
     */
    private String peso_aceptable_frequencia;

    /**
     * Set by the first cancel, home or Back press and cleared 2000 ms later by a posted Runnable.
     * A second press while it is still set really leaves.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_ergo50);

        // Preguntas de iluminacion
        iluminacion = 0;
        // These defaults must be in place before the adapter is built and CargarSeleccion runs,
        // because the rows read them when bound. Each -1 makes its spinner start at position 0,
        // and a value the file lacks keeps its default.
        zona_de_tarea = -1;
        // Datos aceptabilidad de carga
        peso_aceptable_peso = "-1";
        peso_aceptable_profundidad_manejo = -1;
        peso_aceptable_altura_manejo = -1;
        peso_aceptable_agarre = -1;
        peso_aceptable_giro_tronco = -1;
        peso_aceptable_desplazamiento_vertical = -1;
        peso_aceptable_duracion = -1;
        peso_aceptable_frequencia = "-1";

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator (R.drawable.icovolver);
            mActionBar.setTitle ("\t" + getResources().getString(R.string.app_name));
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Entries of the first array have the form id#text: getView parses the part before '#' as
        // an int and shows the rest. The second array supplies the sub-answer labels 0 to 11 shown
        // under rows 25 and 26.
        String[] ModuleM50 = getResources().getStringArray(R.array.M50CondicionesTrabajo_Level1);
        String[] ModuleM50Level2 = getResources().getStringArray(R.array.M50CondicionesTrabajo_Level2);
        listAdapter = new ModuleM50Adapter(this, ModuleM50, ModuleM50Level2);

        listView = findViewById(R.id.listViewModuleM50);
        listView.setAdapter(listAdapter);
        listView.setTextFilterEnabled(true);

        // Recupera la información de la activiad que ha lanzado
        Intent intent = getIntent();
        // Both extras come from the caller: a missing form_file gives null, and ta_id falls back
        // to -1.
        mFileName = intent.getStringExtra ("form_file");
        ta_id = intent.getLongExtra ("ta_id", -1);

        // Si está vacio directamente salir
        if (mFileName.equals("") || (ta_id == -1)){
            // finish() only asks for the activity to close. onCreate goes on, so the task lookup
            // and file load below still run with these inputs.
            finish();
        }

        // The task is read once here into tarea, and GuardarSeleccion fetches its own copy by
        // ta_id when saving. The file is loaded only after mFileName is set, because
        // CargarSeleccion opens that path.
        ErgoIBVDataSource datasource = new ErgoIBVDataSource(this);
        datasource.openR();
        tarea = datasource.getTaskById(ta_id);
        datasource.close();

        // Carga la selección de un fichero anterior
        listAdapter.CargarSeleccion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mimenu) {
        // Inflates the menu that holds option_save and option_cancel, which onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.menu_save, mimenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Result Intent carrying no extras. The caller gets only the result code, and the answers
        // are in the file at mFileName.
        Intent intent = new Intent();

        int id = item.getItemId();

        switch (id){
            // The cancel item and the action-bar home arrow share the double-press rule of
            // onBackPressed, but leave with RESULT_CANCELED.
            case R.id.option_cancel:
            case android.R.id.home:
                if (doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    return (true);
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText (this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                // After 2000 ms the flag is cleared, so two presses further apart than that each
                // count as a first press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
                break;
            case R.id.option_save:
                // The result is set to OK and the activity finishes only when the file was
                // written; on an error the form stays open.
                if (listAdapter.GuardarSeleccion()) {
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

        }

        // Reached after a first press and after a failed save; the superclass result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back needs the same second press within 2000 ms, and only then does the default Back
        // handling run. This path calls setResult nowhere.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText (this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }

    public void btnInfoClick (View view) {
        lanzarInfo (-1, view);
    }

    /**
     * Opens ErgoM50Info with the given position as the pos extra; btnInfoClick passes -1.
     */
    public void lanzarInfo (int pos, View view) {
        Intent newIntent = new Intent(this, ErgoM50Info.class);
        newIntent.putExtra("pos", pos);
        startActivity(newIntent);
    }


    // Guarda los datos de las preguntas
    public class ModuleM50Question {
        /**
         * Slot index into itemSelection or itemSelectionLevel2. In CargarSeleccion it starts as
         * the list position and is then replaced by the file's id attribute, but the loading loops
         * index by list position, not by this id.
         */
        private int id;
        private boolean value;

        ModuleM50Question(int i, boolean v){
            id = i;
            value = v;
        }

        public int getId() {
            return id;
        }

        public void setId(int i) {
            id = i;
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean v) {
            value = v;
        }
    }

    /**
     * Adapter that owns the checkbox state. Its views are never recycled, so every answer lives in
     * the two arrays and the activity fields, and a row shows them again each time it is rebuilt.
     */
    public class ModuleM50Adapter extends BaseAdapter {
        private final Activity actividad;
        private final String[] lista;
        private final String[] lista_level2;
        /**
         * One flag per checkbox question, indexed by the id before '#' in each list entry.
         */
        private final boolean[] itemSelection;
        /**
         * Sub-answer flags: slots 0 to 5 belong to row 25 and slots 6 to 11 to row 26.
         */
        private final boolean[] itemSelectionLevel2;
        /**
         * True only while a sub-answer listener changes its parent checkbox, so the parent's
         * listener accepts that change. Any other change to the parent is pushed back to the
         * stored value.
         */
        private boolean c45_click = false;


        ModuleM50Adapter(Activity actividad, String[] sourcearray, String[] sourcearray_level2) {
            super();
            this.actividad = actividad;
            this.lista = sourcearray;
            this.lista_level2 = sourcearray_level2;
            // Six entries fewer than the list, one per title position in getView. Every id used as
            // an index must stay below this length or the write throws
            // ArrayIndexOutOfBoundsException. Example: a 50-entry list gives slots 0 to 43.
            itemSelection = new boolean[sourcearray.length-6];
            itemSelectionLevel2 = new boolean[sourcearray_level2.length];
        }

        @Override
        public int getCount() {
            return lista.length;
        }

        @Override
        public Object getItem(int position) {
            return lista[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // The recycled view argument is ignored and a new row is inflated on every call, so
            // nothing survives in old views and the listeners attached below are always fresh.
            LayoutInflater inflater = actividad.getLayoutInflater();
            View item;

            final String[] separated = lista[i].split("#");
            // Every entry, titles included, must start with an integer before '#' or parseInt
            // throws. The false value is a placeholder; only getId is used.
            final ModuleM50Question m50question = new ModuleM50Question(Integer.parseInt(separated[0]), false);

            // Fixed positions of the six title rows. They show text only and touch no selection
            // slot.
            if ((i==0) || (i==14) || (i==21) ||  (i==27) || (i==38) || (i==45)){
                // Carga el title view
                item = inflater.inflate(R.layout.module_m50_title_item, null, true);

                final TextView titulo = item.findViewById(R.id.titulo);
                titulo.setText(separated[1]);
            }
            else if (i==1){ // Carga el item  PESO ACEPTABLE - Datos Personales
                // Row 1 holds the acceptable-weight sub-form instead of a checkbox.
                item = inflater.inflate(R.layout.module_m50_peso_aceptable, null, true);
                // The slot is forced false each time the row is bound, so a saved true for it does
                // not last. This row's answers are kept in the peso_aceptable fields.
                itemSelection[m50question.getId()] = false; // inicializa
                generarSubFormularioPesoAceptable(item, separated[1]);
            }
            else if (i==28) { // Carga el item ILUMINACIÓN
                // The light row's slot is forced false in the same way; its answers are kept in
                // iluminacion and zona_de_tarea.
                itemSelection[m50question.getId()] = false; // inicializa
                item = inflater.inflate(R.layout.module_m50_iluminacion, null, true);
                TextView pregunta_text = item.findViewById(R.id.pregunta_texto);
                pregunta_text.setText(separated[1]);

                TextView pregunta_text_1 = item.findViewById(R.id.pregunta_texto_1);
                pregunta_text_1.setText(R.string.pregunta_veintitres_uno);

                NumberPicker numberPickerEnt = item.findViewById(R.id.iluminacion_number);
                numberPickerEnt.setMinValue(0);
                numberPickerEnt.setMaxValue(50);
                // The picker index is the stored value divided by 100. Integer division drops any
                // remainder, so a stored 750 shows index 7.
                numberPickerEnt.setValue(iluminacion/100);
                String display[] = new String[numberPickerEnt.getMaxValue() - numberPickerEnt.getMinValue() + 1];
                for (int c = numberPickerEnt.getMinValue(); c <= numberPickerEnt.getMaxValue(); c++) {
                    // Labels show the stored value: index 12 shows "1200". The array has 51
                    // entries, one for each index from 0 to 50.
                    display[c] = String.valueOf(c*100);
                }
                numberPickerEnt.setDisplayedValues(display);
                // Stores the index times 100, so choosing the label 1200 saves 1200.
                numberPickerEnt.setOnValueChangedListener((numberPicker, i1, i2) -> iluminacion = i2*100);

                TextView pregunta_text_2 = item.findViewById(R.id.pregunta_texto_2);
                pregunta_text_2.setText(R.string.pregunta_veintitres_dos);

                ArrayAdapter<CharSequence> adapterspinner = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_veintitres_dos, android.R.layout.simple_spinner_item);
                adapterspinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinnerIluminacion = item.findViewById(R.id.pregunta_spinner_2);
                spinnerIluminacion.setAdapter(adapterspinner);
                spinnerIluminacion.setSelection(zona_de_tarea + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
                spinnerIluminacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        zona_de_tarea = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                    }

                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                // Genera todo el subformulario que está oculto
                View pregunta1 = item.findViewById(R.id.pregunta_1);
                // Both questions start hidden on every bind, and the image toggle shows them.
                pregunta1.setVisibility(View.GONE);
                View pregunta2 = item.findViewById(R.id.pregunta_2);
                pregunta2.setVisibility(View.GONE);

                // Muestra el hide/unhide
                View[] viewsToShowOrHide = {pregunta1, pregunta2};
                setupShowOrHideQuestionnaire(item, viewsToShowOrHide);

            }
            else if (i==25) { // Formulario con sublista
                // Row 25 is a parent checkbox with six sub-answers in slots 0 to 5 of
                // itemSelectionLevel2.
                item = inflater.inflate(R.layout.module_m50_list_level2_item, null, true);
                final CheckBox respuesta = item.findViewById(R.id.elemento);
                final CheckBox respuesta_level2_0 = item.findViewById(R.id.elemento_l2_0);
                final CheckBox respuesta_level2_1 = item.findViewById(R.id.elemento_l2_1);
                final CheckBox respuesta_level2_2 = item.findViewById(R.id.elemento_l2_2);
                final CheckBox respuesta_level2_3 = item.findViewById(R.id.elemento_l2_3);
                final CheckBox respuesta_level2_4 = item.findViewById(R.id.elemento_l2_4);
                final CheckBox respuesta_level2_5 = item.findViewById(R.id.elemento_l2_5);

                // Seleccionar el check
                CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener() {
                    // Records the sub-answer, then keeps the parent in line: any checked
                    // sub-answer checks the parent and its slot, and unchecking the last one
                    // clears both.
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        switch (cb.getId()) {
                            case R.id.elemento_l2_0:
                                itemSelectionLevel2[0] = b;
                                break;
                            case R.id.elemento_l2_1:
                                itemSelectionLevel2[1] = b;
                                break;
                            case R.id.elemento_l2_2:
                                itemSelectionLevel2[2] = b;
                                break;
                            case R.id.elemento_l2_3:
                                itemSelectionLevel2[3] = b;
                                break;
                            case R.id.elemento_l2_4:
                                itemSelectionLevel2[4] = b;
                                break;
                            case R.id.elemento_l2_5:
                                itemSelectionLevel2[5] = b;
                                break;
                            default:
                                break;
                        }
                        // Raised around the parent's setChecked so the parent's own listener lets
                        // the change stand.
                        c45_click = true;
                        if (b) {
                            respuesta.setChecked(true);
                            itemSelection[m50question.getId()] = true;
                        } else {
                            // Example: with only slot 2 set, unchecking it leaves all six false,
                            // so the parent and its itemSelection slot become false. If slot 4 is
                            // still set, they stay true.
                            if (!(itemSelectionLevel2[0] || itemSelectionLevel2[1] || itemSelectionLevel2[2] || itemSelectionLevel2[3] || itemSelectionLevel2[4] || itemSelectionLevel2[5])) {
                                respuesta.setChecked(false);
                                itemSelection[m50question.getId()] = false;
                            }
                        }
                        c45_click = false;
                    }
                };

                // Listeners are attached before the checked states are restored below, so the
                // restore also runs through them.
                respuesta_level2_0.setOnCheckedChangeListener(listener2);
                respuesta_level2_1.setOnCheckedChangeListener(listener2);
                respuesta_level2_2.setOnCheckedChangeListener(listener2);
                respuesta_level2_3.setOnCheckedChangeListener(listener2);
                respuesta_level2_4.setOnCheckedChangeListener(listener2);
                respuesta_level2_5.setOnCheckedChangeListener(listener2);

                // Textos
                respuesta_level2_0.setText(lista_level2[0]);
                respuesta_level2_1.setText(lista_level2[1]);
                respuesta_level2_2.setText(lista_level2[2]);
                respuesta_level2_3.setText(lista_level2[3]);
                respuesta_level2_4.setText(lista_level2[4]);
                respuesta_level2_5.setText(lista_level2[5]);

                final LinearLayout layout_level2 = item.findViewById(R.id.layout_m50_level2);

                // A tap on the parent only opens or closes the sub-list. Its checked state does
                // not follow the tap.
                respuesta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        c45_click = false;
                        if (layout_level2.getVisibility() == View.GONE) {
                            layout_level2.setVisibility(View.VISIBLE);
                        } else {
                            layout_level2.setVisibility(View.GONE);
                        }
                    }
                });

                // When c45_click is false, as on a direct tap, the box is set back to the stored
                // slot value. The parent can therefore change only through its sub-answers.
                respuesta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        if (c45_click) {
                            if (b) {
                                respuesta.setChecked(true);
                            }
                            else {
                                respuesta.setChecked(false);
                            }
                        }
                        else {
                            respuesta.setChecked(itemSelection[m50question.getId()]);
                        }
                    }
                });

                // Restores the parent first, then the sub-answers. Setting a sub-answer to true
                // goes through listener2 and also checks the parent and its slot.
                respuesta.setChecked(itemSelection[m50question.getId()]);
                respuesta.setText(separated[1]);
                respuesta_level2_0.setChecked(itemSelectionLevel2[0]);
                respuesta_level2_1.setChecked(itemSelectionLevel2[1]);
                respuesta_level2_2.setChecked(itemSelectionLevel2[2]);
                respuesta_level2_3.setChecked(itemSelectionLevel2[3]);
                respuesta_level2_4.setChecked(itemSelectionLevel2[4]);
                respuesta_level2_5.setChecked(itemSelectionLevel2[5]);

            }
            else if (i==26) { // Tiene sublista
                // Row 26 repeats row 25 but maps the same six checkbox ids to slots 6 to 11 and to
                // labels 6 to 11 of the second array.
                item = inflater.inflate(R.layout.module_m50_list_level2_item, null, true);
                final CheckBox respuesta = item.findViewById(R.id.elemento);
                final CheckBox respuesta_level2_0 = item.findViewById(R.id.elemento_l2_0);
                final CheckBox respuesta_level2_1 = item.findViewById(R.id.elemento_l2_1);
                final CheckBox respuesta_level2_2 = item.findViewById(R.id.elemento_l2_2);
                final CheckBox respuesta_level2_3 = item.findViewById(R.id.elemento_l2_3);
                final CheckBox respuesta_level2_4 = item.findViewById(R.id.elemento_l2_4);
                final CheckBox respuesta_level2_5 = item.findViewById(R.id.elemento_l2_5);

                // Seleccionar el check
                CompoundButton.OnCheckedChangeListener listener2 = new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        switch (cb.getId()) {
                            case R.id.elemento_l2_0:
                                // Example: elemento_l2_0 writes slot 6 here, not slot 0.
                                itemSelectionLevel2[6] = b;
                                break;
                            case R.id.elemento_l2_1:
                                itemSelectionLevel2[7] = b;
                                break;
                            case R.id.elemento_l2_2:
                                itemSelectionLevel2[8] = b;
                                break;
                            case R.id.elemento_l2_3:
                                itemSelectionLevel2[9] = b;
                                break;
                            case R.id.elemento_l2_4:
                                itemSelectionLevel2[10] = b;
                                break;
                            case R.id.elemento_l2_5:
                                itemSelectionLevel2[11] = b;
                                break;
                            default:
                                break;
                        }
                        c45_click = true;
                        if (b) {
                            respuesta.setChecked(true);
                            itemSelection[m50question.getId()] = true;
                        } else {
                            // The parent is cleared only when all of slots 6 to 11 are false.
                            if (!(itemSelectionLevel2[6] || itemSelectionLevel2[7] || itemSelectionLevel2[8] || itemSelectionLevel2[9] || itemSelectionLevel2[10] || itemSelectionLevel2[11])) {
                                respuesta.setChecked(false);
                                itemSelection[m50question.getId()] = false;
                            }
                        }
                        c45_click = false;
                    }
                };

                respuesta_level2_0.setOnCheckedChangeListener(listener2);
                respuesta_level2_1.setOnCheckedChangeListener(listener2);
                respuesta_level2_2.setOnCheckedChangeListener(listener2);
                respuesta_level2_3.setOnCheckedChangeListener(listener2);
                respuesta_level2_4.setOnCheckedChangeListener(listener2);
                respuesta_level2_5.setOnCheckedChangeListener(listener2);

                // Textos
                respuesta_level2_0.setText(lista_level2[6]);
                respuesta_level2_1.setText(lista_level2[7]);
                respuesta_level2_2.setText(lista_level2[8]);
                respuesta_level2_3.setText(lista_level2[9]);
                respuesta_level2_4.setText(lista_level2[10]);
                respuesta_level2_5.setText(lista_level2[11]);

                final LinearLayout layout_level2 = item.findViewById(R.id.layout_m50_level2);

                respuesta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        c45_click = false;
                        if (layout_level2.getVisibility() == View.GONE) {
                            layout_level2.setVisibility(View.VISIBLE);
                        } else {
                            layout_level2.setVisibility(View.GONE);
                        }
                    }
                });

                respuesta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        if (c45_click) {
                            // Keeps the value set by a sub-answer.
                            respuesta.setChecked(b);
                        }
                        else {
                            respuesta.setChecked(itemSelection[m50question.getId()]);
                        }
                    }
                });

                // Same restore order as row 25, using slots 6 to 11.
                respuesta.setChecked(itemSelection[m50question.getId()]);
                respuesta.setText(separated[1]);
                respuesta_level2_0.setChecked(itemSelectionLevel2[6]);
                respuesta_level2_1.setChecked(itemSelectionLevel2[7]);
                respuesta_level2_2.setChecked(itemSelectionLevel2[8]);
                respuesta_level2_3.setChecked(itemSelectionLevel2[9]);
                respuesta_level2_4.setChecked(itemSelectionLevel2[10]);
                respuesta_level2_5.setChecked(itemSelectionLevel2[11]);
            }
            // Pregunta simple por defecto
            else {
                // Any other row is a plain checkbox tied directly to its slot.
                item = inflater.inflate(R.layout.module_m50_list_item, null, true);
                final CheckBox respuesta = item.findViewById(R.id.elemento);

                respuesta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean b) {
                        // Writes on every check change, including the restore below. setChecked
                        // calls the listener only when the value differs from the unchecked
                        // default.
                        itemSelection[m50question.getId()] = respuesta.isChecked();
                    }
                });
                respuesta.setChecked(itemSelection[m50question.getId()]);
                respuesta.setText(separated[1]);
            }
            return item;
        }

        /**
         * Fills row 1: sets the question texts, builds the digit pickers for weight and frequency,
         * wires six spinners to the peso_aceptable ints and hides the body behind the image
         * toggle. Every widget starts from the activity fields, so a rebuilt row shows the last
         * answers.
         */
        private void generarSubFormularioPesoAceptable(View item, String pregunta) {
            // Inserta textos
            TextView pregunta_texto = item.findViewById(R.id.pregunta_texto);
            pregunta_texto.setText(pregunta);

            TextView pregunta_1_texto = item.findViewById(R.id.pregunta_1_texto);
            pregunta_1_texto.setText(getString(R.string.pregunta_m50_uno_uno));

            TextView pregunta_2_texto = item.findViewById(R.id.pregunta_2_texto);
            pregunta_2_texto.setText(getString(R.string.pregunta_m50_uno_dos));

            TextView pregunta_3_texto = item.findViewById(R.id.pregunta_3_texto);
            pregunta_3_texto.setText(getString(R.string.pregunta_m50_uno_tres));

            TextView pregunta_4_texto = item.findViewById(R.id.pregunta_4_texto);
            pregunta_4_texto.setText(getString(R.string.pregunta_m50_uno_cuatro));

            TextView pregunta_5_texto = item.findViewById(R.id.pregunta_5_texto);
            pregunta_5_texto.setText(getString(R.string.pregunta_m50_uno_cinco));

            TextView pregunta_6_texto = item.findViewById(R.id.pregunta_6_texto);
            pregunta_6_texto.setText(getString(R.string.pregunta_m50_uno_seis));

            TextView pregunta_7_texto = item.findViewById(R.id.pregunta_7_texto);
            pregunta_7_texto.setText(getString(R.string.pregunta_m50_uno_siete));

            TextView pregunta_8_texto = item.findViewById(R.id.pregunta_8_texto);
            pregunta_8_texto.setText(getString(R.string.pregunta_m50_uno_ocho));

            TextView peso_seperador = item.findViewById(R.id.peso_seperador);
            peso_seperador.setText(getString(R.string.pregunta_m50_uno_separador));

            TextView respuesta_8_seperador = item.findViewById(R.id.respuesta_8_seperador);
            respuesta_8_seperador.setText(getString(R.string.pregunta_m50_uno_separador));

            // PREGUNTA UNO  -------------------------------

            NumberPicker numberPickerEnt = item.findViewById(R.id.peso_entero_d);
            // Tens digit of the weight: indices 0 to 3 show a dash, then 0, 1 and 2.
            numberPickerEnt.setMinValue(0);
            numberPickerEnt.setMaxValue(3);
            String displayData[] = new String[numberPickerEnt.getMaxValue() - numberPickerEnt.getMinValue() + 1];
            for (int c = numberPickerEnt.getMinValue(); c <= numberPickerEnt.getMaxValue(); c++) {
                if (c == 0) {
                    displayData[c] = getString(R.string.dash);
                } else {
                    // Index c shows the digit c - 1, and index 0 shows the dash. Example: index 3
                    // shows "2".
                    displayData[c] = String.valueOf(c - 1);
                }
            }
            numberPickerEnt.setDisplayedValues(displayData);

            // Units digit: 11 indices, a dash and then 0 to 9.
            numberPickerEnt = item.findViewById(R.id.peso_entero_u);
            numberPickerEnt.setMinValue(0);
            numberPickerEnt.setMaxValue(10);
            displayData = new String[numberPickerEnt.getMaxValue() - numberPickerEnt.getMinValue() + 1];
            for (int c = numberPickerEnt.getMinValue(); c <= numberPickerEnt.getMaxValue(); c++) {
                if (c == 0) {
                    displayData[c] = getString(R.string.dash);
                } else {
                    displayData[c] = String.valueOf(c - 1);
                }
            }
            numberPickerEnt.setDisplayedValues(displayData);

            // The two decimal pickers reuse the 11-label array of the units picker, which matches
            // their 0 to 10 range.
            numberPickerEnt = item.findViewById(R.id.peso_decimal_d);
            numberPickerEnt.setMinValue(0);
            numberPickerEnt.setMaxValue(10);
            numberPickerEnt.setDisplayedValues(displayData);

            numberPickerEnt = item.findViewById(R.id.peso_decimal_c);
            numberPickerEnt.setMinValue(0);
            numberPickerEnt.setMaxValue(10);
            numberPickerEnt.setDisplayedValues(displayData);

            // The order of these ids sets the digit order passed to NeoFloatNumberPicker: tens,
            // units, tenths and hundredths.
            final int NUMBER_PICKER_PESO_ACEPTABLE_LENGTH = 4; // Nomber de elementos que se van a usar en un picker
            final int NUMBER_PICKER_PESO_ACEPTABLE_IDS[] = {R.id.peso_entero_d, R.id.peso_entero_u, R.id.peso_decimal_d, R.id.peso_decimal_c};

            NumberPicker[] numberPickerPeso = new NumberPicker[NUMBER_PICKER_PESO_ACEPTABLE_LENGTH];

            for(int i = 0; i < NUMBER_PICKER_PESO_ACEPTABLE_LENGTH; i++ ) {
                numberPickerPeso[i] = item.findViewById(NUMBER_PICKER_PESO_ACEPTABLE_IDS[i]);
            }

            // Hands the four pickers, 2, the saved weight string and the values 0.01f and 25.0f to
            // NeoFloatNumberPicker. Its onValueUpdate override copies each new string into
            // peso_aceptable_peso, which GuardarSeleccion writes.
            NeoFloatNumberPicker neoPeso = new NeoFloatNumberPicker(numberPickerPeso, 2, peso_aceptable_peso, 0.01f, 25.0f) {
                @Override
                public void onValueUpdate(String current_string) {
                    peso_aceptable_peso = current_string;
                }
            };

            // PREGUNTA 2 -------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_dos, android.R.layout.simple_spinner_item);
            adapterspinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Spinner questions 2 to 7 write, in order, altura_manejo, profundidad_manejo,
            // desplazamiento_vertical, giro_tronco, agarre and duracion. The save and load code
            // use these field names, not the question numbers.
            Spinner spinnerPeso = item.findViewById(R.id.pregunta_2_spinner);
            spinnerPeso.setAdapter(adapterspinner);
            spinnerPeso.setSelection(peso_aceptable_altura_manejo + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_altura_manejo = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 3 -------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner3 = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_tres, android.R.layout.simple_spinner_item);
            adapterspinner3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPeso3 = item.findViewById(R.id.pregunta_3_spinner);
            spinnerPeso3.setAdapter(adapterspinner3);
            spinnerPeso3.setSelection(peso_aceptable_profundidad_manejo + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_profundidad_manejo = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 4-------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner4 = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_cuatro, android.R.layout.simple_spinner_item);
            adapterspinner4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPeso4 = item.findViewById(R.id.pregunta_4_spinner);
            spinnerPeso4.setAdapter(adapterspinner4);
            spinnerPeso4.setSelection(peso_aceptable_desplazamiento_vertical + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_desplazamiento_vertical = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 5 -------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner5 = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_cinco, android.R.layout.simple_spinner_item);
            adapterspinner5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPeso5 = item.findViewById(R.id.pregunta_5_spinner);
            spinnerPeso5.setAdapter(adapterspinner5);
            spinnerPeso5.setSelection(peso_aceptable_giro_tronco + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_giro_tronco = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 6 -------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner6 = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_seis, android.R.layout.simple_spinner_item);
            adapterspinner6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPeso6 = item.findViewById(R.id.pregunta_6_spinner);
            spinnerPeso6.setAdapter(adapterspinner6);
            spinnerPeso6.setSelection(peso_aceptable_agarre + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_agarre = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 7 -------------------------------------------
            ArrayAdapter<CharSequence> adapterspinner7 = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_m50_uno_siete, android.R.layout.simple_spinner_item);
            adapterspinner7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spinnerPeso7 = item.findViewById(R.id.pregunta_7_spinner);
            spinnerPeso7.setAdapter(adapterspinner7);
            spinnerPeso7.setSelection(peso_aceptable_duracion + 1); // si es -1 --> ponemos 0, si es 0a4 ---> ponemos 1a5
            spinnerPeso7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    peso_aceptable_duracion = pos - 1; // si es 0 --> ponemos -1 , si el 1a5 ---> ponemos 0a4
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // PREGUNTA 8 -------------------------------------------
            NumberPicker numberPickerEnt8 = item.findViewById(R.id.respuesta_8_entero_d);
            // Tens digit of the frequency: indices 0 to 2 show a dash, 0 and 1.
            numberPickerEnt8.setMinValue(0);
            numberPickerEnt8.setMaxValue(2);
            String displayDataDos8[] = new String[numberPickerEnt8.getMaxValue() - numberPickerEnt8.getMinValue() + 1];
            for (int c = numberPickerEnt8.getMinValue(); c <= numberPickerEnt8.getMaxValue(); c++) {
                if (c == 0) {
                    displayDataDos8[c] = getString(R.string.dash);
                } else {
                    displayDataDos8[c] = String.valueOf(c - 1);
                }
            }
            numberPickerEnt8.setDisplayedValues(displayDataDos8);

            // Units digit: a dash and then 0 to 9. The three decimal pickers below reuse its 11
            // labels.
            numberPickerEnt8 = item.findViewById(R.id.respuesta_8_entero_u);
            numberPickerEnt8.setMinValue(0);
            numberPickerEnt8.setMaxValue(10);
            displayDataDos8 = new String[numberPickerEnt8.getMaxValue() - numberPickerEnt8.getMinValue() + 1];
            for (int c = numberPickerEnt8.getMinValue(); c <= numberPickerEnt8.getMaxValue(); c++) {
                if (c == 0) {
                    displayDataDos8[c] = getString(R.string.dash);
                } else {
                    displayDataDos8[c] = String.valueOf(c - 1);
                }
            }
            numberPickerEnt8.setDisplayedValues(displayDataDos8);

            numberPickerEnt8 = item.findViewById(R.id.respuesta_8_decimal_d);
            numberPickerEnt8.setMinValue(0);
            numberPickerEnt8.setMaxValue(10);
            numberPickerEnt8.setDisplayedValues(displayDataDos8);

            numberPickerEnt8 = item.findViewById(R.id.respuesta_8_decimal_c);
            numberPickerEnt8.setMinValue(0);
            numberPickerEnt8.setMaxValue(10);
            numberPickerEnt8.setDisplayedValues(displayDataDos8);

            numberPickerEnt8 = item.findViewById(R.id.respuesta_8_decimal_m);
            numberPickerEnt8.setMinValue(0);
            numberPickerEnt8.setMaxValue(10);
            numberPickerEnt8.setDisplayedValues(displayDataDos8);

            final int NUMBER_PICKER_PESO_ACEPTABLE_FREQ_LENGTH = 5; // Nomber de elementos que se van a usar en un picker
            // Digit order of the frequency: tens, units, then three decimals.
            final int NUMBER_PICKER_PESO_ACEPTABLE_FREQ_IDS[] = {R.id.respuesta_8_entero_d, R.id.respuesta_8_entero_u, R.id.respuesta_8_decimal_d, R.id.respuesta_8_decimal_c, R.id.respuesta_8_decimal_m};
            NumberPicker[] numberPickerFreq = new NumberPicker[NUMBER_PICKER_PESO_ACEPTABLE_FREQ_LENGTH];

            for(int i = 0; i < NUMBER_PICKER_PESO_ACEPTABLE_FREQ_LENGTH; i++ ) {
                numberPickerFreq[i] = item.findViewById(NUMBER_PICKER_PESO_ACEPTABLE_FREQ_IDS[i]);
            }
            // Same wiring as the weight: five pickers, 3, the saved frequency string and the
            // values 0.001f and 15.999f. Each update is stored in peso_aceptable_frequencia.
            NeoFloatNumberPicker neofreq = new NeoFloatNumberPicker(numberPickerFreq, 3, peso_aceptable_frequencia, 0.001f, 15.999f) {
                @Override
                public void onValueUpdate(String current_string) {
                    peso_aceptable_frequencia = current_string;
                }
            };
            
            // Valores por defecto
            View hidableContent = item.findViewById(R.id.hidableContent);
            // The sub-form body starts hidden on every bind.
            hidableContent.setVisibility(View.GONE);

            View[] viewsToShowOrHide = {hidableContent};
            setupShowOrHideQuestionnaire(item, viewsToShowOrHide);
        }

        // Función que se encarga de mostrar u ocultar las vistas que se le pasen
        private void setupShowOrHideQuestionnaire(View view, View[] viewsToShowOrHide) {
            // The image's tag holds the current state as the localized mostrar or ocultar text.
            // Each bind resets it to hidden, with ic_unhide and the tag mostrar.
            final ImageView imageView = view.findViewById(R.id.imageview);
            // Momento inicial, ocultar
            imageView.setImageResource(R.drawable.ic_unhide);
            imageView.setTag(getString(R.string.mostrar));
            imageView.setClickable(true);
            // Al hacer click
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tag equal to ocultar means the views are shown, so this click hides them.
                    // Any other tag shows them and switches the image to ic_hide.
                    if (getString(R.string.ocultar).equals(imageView.getTag())) {
                        // Ocultar
                        imageView.setImageResource(R.drawable.ic_unhide);
                        imageView.setTag(getString(R.string.mostrar));
                        for (View viewToHide : viewsToShowOrHide) {
                            viewToHide.setVisibility(View.GONE);
                        }
                    } else {
                        // Mostrar
                        imageView.setImageResource(R.drawable.ic_hide);
                        imageView.setTag(getString(R.string.ocultar));
                        for (View viewToShow : viewsToShowOrHide) {
                            viewToShow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // GUARDAR EN XML LOS DATOS DE SELECCION
        // Utiliza el XMLSerializer de Android
        public boolean GuardarSeleccion() {
            // Any exception in the block below is caught at the end and turns into false.
            try {
                // Reads the task fresh by ta_id instead of using tarea.
                ErgoIBVDataSource datasource = new ErgoIBVDataSource(ModuleErgo50.this);
                datasource.openR();
                ErgoIBVTarea task = datasource.getTaskById(ta_id);
                datasource.close();

                File xmlFile = new File(mFileName);
                // The old file is removed before writing, so opening it in append mode starts from
                // an empty file. If a later step fails, the file may be missing or only partly
                // written.
                if (xmlFile.exists())
                    xmlFile.delete();

                FileOutputStream streamOut = new FileOutputStream(xmlFile, true);
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(streamOut, "UTF-8");

                // Asks the Android serializer for indented output.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startDocument ("UTF-8", true);
                // No endTag call closes the root tag; endDocument below closes it.
                serializer.startTag("", "ergoibvtool");

                // Add version info
                PackageManager pm = getPackageManager();
                // Throws NameNotFoundException if the package is unknown, which ends the save with
                // false.
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                serializer.startTag("", "versionCode");
                serializer.attribute("", "value", String.valueOf(pi.versionCode));
                serializer.endTag("", "versionCode");
                serializer.startTag("", "versionName");
                serializer.attribute("", "value", pi.versionName);
                serializer.endTag("", "versionName");

                // Add task info
                serializer.startTag("", "tarea");

                serializer.startTag ("", "nombre");
                // Text fields carry value="text" and hold their content in a CDATA section.
                serializer.attribute("", "value", "text");
                serializer.cdsect(task.getNombre());
                serializer.endTag ("", "nombre");
                serializer.startTag ("", "empresa");
                serializer.attribute("", "value", "text");
                serializer.cdsect(task.getEmpresa());
                serializer.endTag ("", "empresa");
                serializer.startTag ("", "observaciones");
                serializer.attribute("", "value", "text");
                serializer.cdsect(task.getNotas());
                serializer.endTag ("", "observaciones");
                serializer.startTag ("", "fecha");
                serializer.attribute("", "value", String.valueOf(task.getFecha()));
                serializer.endTag ("", "fecha");
                serializer.startTag ("", "iso");
                serializer.attribute("", "value", String.valueOf(task.iso()));
                serializer.endTag ("", "iso");

                serializer.endTag("", "tarea");

                // Add module info
                serializer.startTag("", "modulo");
                // CargarSeleccion stops reading any file whose modulo id is not mas50V2.
                serializer.attribute ("", "id", "mas50V2");

                // Add module answers
                serializer.startTag("", "mas50V2");

                serializer.startTag ("", "preguntas");
                // Writes one pregunta per itemSelection slot, in slot order, with the index as id.
                // CargarSeleccion relies on this order.
                for (int id = 0; id < itemSelection.length; id++) {
                    serializer.startTag ("", "pregunta");
                    serializer.attribute("", "id", String.valueOf(id));
                    serializer.attribute("", "value", String.valueOf(itemSelection[id]));
                    serializer.endTag ("", "pregunta");
                }

                // The sub-answers follow in the same way, from slot 0 to the last.
                for (int id = 0; id < itemSelectionLevel2.length; id++) {
                    serializer.startTag ("", "pregunta_nivel2");
                    serializer.attribute("", "id", String.valueOf(id));
                    serializer.attribute("", "value", String.valueOf(itemSelectionLevel2[id]));
                    serializer.endTag ("", "pregunta_nivel2");
                }

                serializer.endTag ("", "preguntas");

                serializer.startTag ("", "peso_aceptable");

                serializer.startTag ("", "peso_aceptable_peso_manejado");
                // The weight and frequency strings are written unchanged, so "-1" marks no answer.
                serializer.attribute("", "value", peso_aceptable_peso);
                serializer.endTag ("", "peso_aceptable_peso_manejado");

                serializer.startTag ("", "peso_aceptable_altura_manejo");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_altura_manejo));
                serializer.endTag ("", "peso_aceptable_altura_manejo");

                serializer.startTag ("", "peso_aceptable_profundidad_manejo");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_profundidad_manejo));
                serializer.endTag ("", "peso_aceptable_profundidad_manejo");

                serializer.startTag ("", "peso_aceptable_desplazamiento_vertical");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_desplazamiento_vertical));
                serializer.endTag ("", "peso_aceptable_desplazamiento_vertical");

                serializer.startTag ("", "peso_aceptable_giro_tronco");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_giro_tronco));
                serializer.endTag ("", "peso_aceptable_giro_tronco");

                serializer.startTag ("", "peso_aceptable_agarre");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_agarre));
                serializer.endTag ("", "peso_aceptable_agarre");

                serializer.startTag ("", "peso_aceptable_duracion");
                serializer.attribute("", "value", String.valueOf(peso_aceptable_duracion));
                serializer.endTag ("", "peso_aceptable_duracion");

                serializer.startTag ("", "peso_aceptable_frecuencia");
                serializer.attribute("", "value", peso_aceptable_frequencia);
                serializer.endTag ("", "peso_aceptable_frecuencia");

                serializer.endTag ("", "peso_aceptable");

                serializer.startTag("", "iluminacion");

                serializer.startTag("", "iluminacion_nivel");
                // Example: light index 12 is written as value 1200, and a zona_de_tarea of -1
                // means no choice was made.
                serializer.attribute("", "value", String.valueOf(iluminacion));
                serializer.endTag ("", "iluminacion_nivel");

                serializer.startTag("", "iluminacion_zona");
                serializer.attribute("", "value", String.valueOf(zona_de_tarea));
                serializer.endTag ("", "iluminacion_zona");

                serializer.endTag("", "iluminacion");

                serializer.endTag ("", "mas50V2");
                serializer.endTag ("", "modulo");

                // endDocument closes every tag still open, here ergoibvtool.
                serializer.endDocument();
                serializer.flush();
                streamOut.close();

                ArrayList<String> list = new ArrayList<>();
                list.add(xmlFile.getAbsolutePath());
                // Passes the absolute path, in a one-element list, to Utils.updateScanFiles before
                // reporting success.
                Utils.updateScanFiles(ModuleErgo50.this, list);
                return true;

            }catch(Exception e)	{
                // A failed write shows the exception message and returns false, so the activity
                // stays open.
                Toast.makeText(ModuleErgo50.this, e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // CARGAR LOS DATOS DE SELECCION (que existan)
        // Utiliza el XMLPullParser de Android
        private void CargarSeleccion () {
            // Both lists stay null until START_DOCUMENT, so a file that cannot be opened leaves
            // the arrays unchanged.
            List<ModuleM50Question> preguntas = null;
            List<ModuleM50Question> preguntasNivel2 = null;
            ModuleM50Question q = null;

            // try-with-resources closes the reader, also on the early return. The empty catch
            // swallows a missing file or a parse error, and entries read before an error are still
            // applied.
            try (BufferedReader reader = new BufferedReader (new FileReader(mFileName))) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(reader);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            preguntas = new ArrayList<>();
                            preguntasNivel2 = new ArrayList<>();
                            break;
                        case XmlPullParser.START_TAG:
                            String tagname = xpp.getName();

                            // A file for another module stops the load with nothing applied,
                            // because the return skips the copy loops below. The activity fields
                            // are also untouched, since their tags come after modulo.
                            if (tagname.equals("modulo")) {
                                if (!(xpp.getAttributeValue ("", "id").equals("mas50V2")))
                                    return;
                            }

                            if (tagname.equals("pregunta")) {
                                // The next free list position becomes the provisional id.
                                int pos = (preguntas != null) ? preguntas.size() : 0;
                                q = new ModuleM50Question(pos, false);
                            }

                            if (tagname.equals("pregunta_nivel2")) {
                                int pos = (preguntasNivel2 != null) ? preguntasNivel2.size() : 0;
                                q = new ModuleM50Question(pos, false);
                            }

                            // Opening iluminacion resets both light values, so a child missing
                            // from the file keeps its default.
                            if (tagname.equals("iluminacion")) {
                                iluminacion = 0;
                                zona_de_tarea = -1;
                            }

                            // Opening peso_aceptable resets all eight weight answers to their
                            // unanswered values before the children are read.
                            if (tagname.equals("peso_aceptable")) {
                                // Preguntas
                                peso_aceptable_peso = "-1";
                                peso_aceptable_altura_manejo  = peso_aceptable_profundidad_manejo  = -1;
                                peso_aceptable_desplazamiento_vertical = peso_aceptable_giro_tronco = peso_aceptable_agarre = -1;
                                peso_aceptable_duracion = -1;
                                peso_aceptable_frequencia = "-1";
                            }

                            break;
                        case XmlPullParser.END_TAG:
                            tagname = xpp.getName();

                            // Values are read when the element closes; q is the object created at
                            // its start tag.
                            if (tagname.equals("pregunta") && (q != null)) {
                                q.setId (Integer.parseInt(xpp.getAttributeValue(null, "id")));
                                q.setValue (Boolean.parseBoolean(xpp.getAttributeValue(null, "value")));
                                if (preguntas != null) {
                                    preguntas.add(q);
                                }
                            }

                            if (tagname.equals("pregunta_nivel2") && (q != null)) {
                                q.setId (Integer.parseInt(xpp.getAttributeValue(null, "id")));
                                q.setValue (Boolean.parseBoolean(xpp.getAttributeValue(null, "value")));
                                if (preguntasNivel2 != null) {
                                    preguntasNivel2.add(q);
                                }
                            }
                            // Preguntas
                            if (tagname.equals("iluminacion_nivel")) {
                                // Numeric values go through parseInt. A non-number throws and ends
                                // the parse, and what was read so far is kept.
                                iluminacion = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("iluminacion_zona")) {
                                zona_de_tarea = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("peso_aceptable_peso_manejado")) {
                                peso_aceptable_peso = xpp.getAttributeValue(null, "value");
                            }
                            if (tagname.equals("peso_aceptable_altura_manejo")) {
                                peso_aceptable_altura_manejo = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("peso_aceptable_profundidad_manejo")) {
                                peso_aceptable_profundidad_manejo = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("peso_aceptable_desplazamiento_vertical")) {
                                peso_aceptable_desplazamiento_vertical = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }

                            if (tagname.equals("peso_aceptable_giro_tronco")) {
                                peso_aceptable_giro_tronco = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("peso_aceptable_agarre")) {
                                peso_aceptable_agarre = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }

                            if (tagname.equals("peso_aceptable_duracion")) {
                                peso_aceptable_duracion = Integer.parseInt(xpp.getAttributeValue(null, "value"));
                            }
                            if (tagname.equals("peso_aceptable_frecuencia")) {
                                peso_aceptable_frequencia = xpp.getAttributeValue(null, "value");
                            }

                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
                reader.close();
            }
            catch (Exception e) {}

            // Slots are filled by list position, not by the saved id. Example: the third pregunta
            // in the file sets itemSelection[2]. The file must not hold more entries than the
            // array has slots, because this loop is outside the try.
            if (preguntas != null) {
                for (int id = 0; id < preguntas.size(); id++) {
                    itemSelection[id] = preguntas.get(id).getValue();
                }
            }

            // The sub-answers are copied by position into itemSelectionLevel2 in the same way.
            if (preguntasNivel2 != null) {
                for (int id = 0; id < preguntasNivel2.size(); id++) {
                    itemSelectionLevel2[id] = preguntasNivel2.get(id).getValue();
                }
            }
        }
    }
}
