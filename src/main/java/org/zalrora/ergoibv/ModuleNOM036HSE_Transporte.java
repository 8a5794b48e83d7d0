/*
 * Runs a data-entry screen for one subtask: two text fields, two number pickers and eight groups
 * of check boxes, each group acting as a single choice, all stored as an XML string on a subtask
 * record. onCreate reads the task and subtask ids from the intent, looks up the views, attaches
 * the group listeners, picks the label set for one group and then calls loadModuleData, which
 * parses the stored XML back into the views. The byte choice fields are written only by the check
 * box listeners and read by saveModuleData, so loading must run after the listeners exist. Saving
 * from the menu serializes the form, clamps the picker values, inserts or updates the subtask and
 * finishes the screen.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The screen expects the extras ta_id, st_id and subtask_module, and reports back to its caller
 * through setResult just before finish.
 */
public class ModuleNOM036HSE_Transporte extends AppCompatActivity {

    /**
     * ta_id is the parent task and must be supplied; st_id is the subtask being edited, with -1
     * meaning a new one, and saveModuleData overwrites it with the id returned by the insert.
     */
    private long st_id, ta_id;
    /**
     * Taken from the subtask_module extra; it picks the label set for the asymmetric load group
     * and is stored with the saved subtask.
     */
    private int subtaskModule = -1;

    private EditText txt036Subtarea, txt036Observaciones;
    /**
     * saveModuleData treats a value of -1 as unset and writes it unchanged; any other value is
     * clamped to the picker's minimum and maximum before saving.
     */
    private ErgoIBVNumberPicker np036PesoCarga;
    /**
     * Its value is read as a float but saved through an int cast, so any fraction is dropped.
     */
    private ErgoIBVNumberPickerEntero np036Frecuencia;
    /**
     * Each line of CheckBox fields is one single-choice group; the number suffix is the option
     * index that the box's listener stores in its byte field, so the first two groups hold 0 to 3
     * and the other six hold 0 to 2.
     */
    private CheckBox ch036DistHor0, ch036DistHor1, ch036DistHor2, ch036DistHor3;
    private CheckBox ch036CarAsi0, ch036CarAsi1, ch036CarAsi2, ch036CarAsi3;
    private CheckBox ch036ResPos0, ch036ResPos1, ch036ResPos2;
    private CheckBox ch036ManCar0, ch036ManCar1, ch036ManCar2;
    private CheckBox ch036SupTra0, ch036SupTra1, ch036SupTra2;
    private CheckBox ch036OtrFac0, ch036OtrFac1, ch036OtrFac2;
    private CheckBox ch036DisTra0, ch036DisTra1, ch036DisTra2;
    private CheckBox ch036ObsRut0, ch036ObsRut1, ch036ObsRut2;

    // Opcion seleccionada en cada grupo (-1 sin seleccion)
    private byte distancia_horizontal = -1, carga_asimetrica = -1, restricciones_posturales = -1, mano_carga = -1,
        superficie_trabajo = -1, otros_factores = -1, distancia_transporte = -1, obstaculos_ruta = -1;

    // Control para salir con doble pulsacion de volver
    boolean doubleBackToExitPressedOnce = false;

    /**
     * The listeners must be attached before loadModuleData runs, because loading restores choices
     * by checking boxes and only those listeners copy the choice into the byte fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_nom036_hse_transporte);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Only R.id.hse_tra switches to the HSE labels further down, so a caller that omits this
        // extra gets the lb_norm036 labels.
        subtaskModule = intent.getIntExtra("subtask_module",R.id.nom_036_tra);

        // Identificar la tarea, y obtener los datos de la subtarea
        ta_id = intent.getLongExtra("ta_id",-1);
        // finish() only asks for the screen to close; onCreate still runs to its end after it.
        if(ta_id==-1) finish();
        // A missing st_id stays -1, which makes loadModuleData return without reading anything and
        // makes saveModuleData insert rather than update.
        st_id = intent.getLongExtra("st_id",-1);

        // Acceso a elementos de esta pantalla
        txt036Subtarea = findViewById(R.id.txt_n036h_tra_subtarea);
        txt036Observaciones = findViewById(R.id.txt_n036h_tra_observaciones);
        np036PesoCarga = findViewById(R.id.np_n036h_tra_pesocarga);
        np036Frecuencia = findViewById(R.id.np_n036h_tra_frecuencia);
        // Distancia horizontal
        ch036DistHor0 = findViewById(R.id.ch_n036h_tra_dist_hor_0);
        ch036DistHor1 = findViewById(R.id.ch_n036h_tra_dist_hor_1);
        ch036DistHor2 = findViewById(R.id.ch_n036h_tra_dist_hor_2);
        ch036DistHor3 = findViewById(R.id.ch_n036h_tra_dist_hor_3);
        // Checking a box stores its index and unchecks the other boxes of the group; unchecking a
        // box that was checked fires that box's own listener with isChecked false, which is how
        // the group keeps one value in distancia_horizontal.
        ch036DistHor0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                distancia_horizontal = 0;
                ch036DistHor1.setChecked(false);
                ch036DistHor2.setChecked(false);
                ch036DistHor3.setChecked(false);
            } else if(!ch036DistHor1.isChecked() && !ch036DistHor2.isChecked() && !ch036DistHor3.isChecked()) {
                distancia_horizontal = -1;
            }
        });
        // The assignment may come before or after clearing the siblings with the same result,
        // since a sibling's unchecked callback already sees this box checked and leaves the field
        // alone.
        ch036DistHor1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor0.setChecked(false);
                distancia_horizontal = 1;
                ch036DistHor2.setChecked(false);
                ch036DistHor3.setChecked(false);
            } else if(!ch036DistHor0.isChecked() && !ch036DistHor2.isChecked() && !ch036DistHor3.isChecked()) {
                distancia_horizontal = -1;
            }
        });
        // Example: with option 0 checked, checking option 2 unchecks option 0, whose listener
        // finds option 2 checked and keeps the field; then the field becomes 2. Unchecking option
        // 2 afterwards finds no checked sibling and sets -1.
        ch036DistHor2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor0.setChecked(false);
                ch036DistHor1.setChecked(false);
                distancia_horizontal = 2;
                ch036DistHor3.setChecked(false);
            } else if(!ch036DistHor0.isChecked() && !ch036DistHor1.isChecked() && !ch036DistHor3.isChecked()) {
                distancia_horizontal = -1;
            }
        });
        ch036DistHor3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor0.setChecked(false);
                ch036DistHor1.setChecked(false);
                ch036DistHor2.setChecked(false);
                distancia_horizontal = 3;
            } else if(!ch036DistHor0.isChecked() && !ch036DistHor1.isChecked() && !ch036DistHor2.isChecked()) {
                distancia_horizontal = -1;
            }
        });

        // Carga asimétrica
        ch036CarAsi0 = findViewById(R.id.ch_n036h_tra_car_asi_0);
        ch036CarAsi1 = findViewById(R.id.ch_n036h_tra_car_asi_1);
        ch036CarAsi2 = findViewById(R.id.ch_n036h_tra_car_asi_2);
        ch036CarAsi3 = findViewById(R.id.ch_n036h_tra_car_asi_3);
        // Same single-choice scheme as the horizontal distance group, with four options 0 to 3
        // kept in carga_asimetrica.
        ch036CarAsi0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                carga_asimetrica = 0;
                ch036CarAsi1.setChecked(false);
                ch036CarAsi2.setChecked(false);
                ch036CarAsi3.setChecked(false);
            } else if(!ch036CarAsi1.isChecked() && !ch036CarAsi2.isChecked() && !ch036CarAsi3.isChecked()) {
                carga_asimetrica = -1;
            }
        });
        ch036CarAsi1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036CarAsi0.setChecked(false);
                carga_asimetrica = 1;
                ch036CarAsi2.setChecked(false);
                ch036CarAsi3.setChecked(false);
            } else if(!ch036CarAsi0.isChecked() && !ch036CarAsi2.isChecked() && !ch036CarAsi3.isChecked()) {
                carga_asimetrica = -1;
            }
        });
        ch036CarAsi2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036CarAsi0.setChecked(false);
                ch036CarAsi1.setChecked(false);
                carga_asimetrica = 2;
                ch036CarAsi3.setChecked(false);
            } else if(!ch036CarAsi0.isChecked() && !ch036CarAsi1.isChecked() && !ch036CarAsi3.isChecked()) {
                carga_asimetrica = -1;
            }
        });
        ch036CarAsi3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036CarAsi0.setChecked(false);
                ch036CarAsi1.setChecked(false);
                ch036CarAsi2.setChecked(false);
                carga_asimetrica = 3;
            } else if(!ch036CarAsi0.isChecked() && !ch036CarAsi1.isChecked() && !ch036CarAsi2.isChecked()) {
                carga_asimetrica = -1;
            }
        });

        // Restricciones posturales
        ch036ResPos0 = findViewById(R.id.ch_n036h_tra_res_pos_0);
        ch036ResPos1 = findViewById(R.id.ch_n036h_tra_res_pos_1);
        ch036ResPos2 = findViewById(R.id.ch_n036h_tra_res_pos_2);
        // From here on each group has three boxes: a checked box clears its two siblings and
        // stores 0, 1 or 2, and the -1 reset looks only at those two siblings.
        ch036ResPos0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos1.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 0;
            } else if(!ch036ResPos1.isChecked() && !ch036ResPos2.isChecked()) {
                restricciones_posturales = -1;
            }
        });
        ch036ResPos1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos0.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 1;
            } else if(!ch036ResPos0.isChecked() && !ch036ResPos2.isChecked()) {
                restricciones_posturales = -1;
            }
        });
        ch036ResPos2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos0.setChecked(false);
                ch036ResPos1.setChecked(false);
                restricciones_posturales = 2;
            } else if(!ch036ResPos0.isChecked() && !ch036ResPos1.isChecked()) {
                restricciones_posturales = -1;
            }
        });

        // Mano de agarre de la carga
        ch036ManCar0 = findViewById(R.id.ch_n036h_tra_man_car_0);
        ch036ManCar1 = findViewById(R.id.ch_n036h_tra_man_car_1);
        ch036ManCar2 = findViewById(R.id.ch_n036h_tra_man_car_2);
        // Same three-option scheme, kept in mano_carga.
        ch036ManCar0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar1.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 0;
            } else if(!ch036ManCar1.isChecked() && !ch036ManCar2.isChecked()) {
                mano_carga = -1;
            }
        });
        ch036ManCar1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 1;
            } else if(!ch036ManCar0.isChecked() && !ch036ManCar2.isChecked()) {
                mano_carga = -1;
            }
        });
        ch036ManCar2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar1.setChecked(false);
                mano_carga = 2;
            } else if(!ch036ManCar0.isChecked() && !ch036ManCar1.isChecked()) {
                mano_carga = -1;
            }
        });

        // Superficie de trabajo
        ch036SupTra0 = findViewById(R.id.ch_n036h_tra_sup_tra_0);
        ch036SupTra1 = findViewById(R.id.ch_n036h_tra_sup_tra_1);
        ch036SupTra2 = findViewById(R.id.ch_n036h_tra_sup_tra_2);
        // Same three-option scheme, kept in superficie_trabajo.
        ch036SupTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra1.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 0;
            } else if(!ch036SupTra1.isChecked() && !ch036SupTra2.isChecked()) {
                superficie_trabajo = -1;
            }
        });
        ch036SupTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 1;
            } else if(!ch036SupTra0.isChecked() && !ch036SupTra2.isChecked()) {
                superficie_trabajo = -1;
            }
        });
        ch036SupTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra1.setChecked(false);
                superficie_trabajo = 2;
            } else if(!ch036SupTra0.isChecked() && !ch036SupTra1.isChecked()) {
                superficie_trabajo = -1;
            }
        });

        // Otros factores
        ch036OtrFac0 = findViewById(R.id.ch_n036h_tra_otr_fac_0);
        ch036OtrFac1 = findViewById(R.id.ch_n036h_tra_otr_fac_1);
        ch036OtrFac2 = findViewById(R.id.ch_n036h_tra_otr_fac_2);
        // Same three-option scheme, kept in otros_factores.
        ch036OtrFac0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac1.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 0;
            } else if(!ch036OtrFac1.isChecked() && !ch036OtrFac2.isChecked()) {
                otros_factores = -1;
            }
        });
        ch036OtrFac1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 1;
            } else if(!ch036OtrFac0.isChecked() && !ch036OtrFac2.isChecked()) {
                otros_factores = -1;
            }
        });
        ch036OtrFac2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac1.setChecked(false);
                otros_factores = 2;
            } else if(!ch036OtrFac0.isChecked() && !ch036OtrFac1.isChecked()) {
                otros_factores = -1;
            }
        });

        // Distancia transporte
        ch036DisTra0 = findViewById(R.id.ch_n036h_tra_dis_tra_0);
        ch036DisTra1 = findViewById(R.id.ch_n036h_tra_dis_tra_1);
        ch036DisTra2 = findViewById(R.id.ch_n036h_tra_dis_tra_2);
        // Same three-option scheme, kept in distancia_transporte.
        ch036DisTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra1.setChecked(false);
                ch036DisTra2.setChecked(false);
                distancia_transporte = 0;
            } else if(!ch036DisTra1.isChecked() && !ch036DisTra2.isChecked()) {
                distancia_transporte = -1;
            }
        });
        ch036DisTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra0.setChecked(false);
                ch036DisTra2.setChecked(false);
                distancia_transporte = 1;
            } else if(!ch036DisTra0.isChecked() && !ch036DisTra2.isChecked()) {
                distancia_transporte = -1;
            }
        });
        ch036DisTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra0.setChecked(false);
                ch036DisTra1.setChecked(false);
                distancia_transporte = 2;
            } else if(!ch036DisTra0.isChecked() && !ch036DisTra1.isChecked()) {
                distancia_transporte = -1;
            }
        });

        // Obstaculos en la ruta
        ch036ObsRut0 = findViewById(R.id.ch_n036h_tra_obs_rut_0);
        ch036ObsRut1 = findViewById(R.id.ch_n036h_tra_obs_rut_1);
        ch036ObsRut2 = findViewById(R.id.ch_n036h_tra_obs_rut_2);
        // Same three-option scheme, kept in obstaculos_ruta.
        ch036ObsRut0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut1.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 0;
            } else if(!ch036ObsRut1.isChecked() && !ch036ObsRut2.isChecked()) {
                obstaculos_ruta = -1;
            }
        });
        ch036ObsRut1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 1;
            } else if(!ch036ObsRut0.isChecked() && !ch036ObsRut2.isChecked()) {
                obstaculos_ruta = -1;
            }
        });
        ch036ObsRut2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut1.setChecked(false);
                obstaculos_ruta = 2;
            } else if(!ch036ObsRut0.isChecked() && !ch036ObsRut1.isChecked()) {
                obstaculos_ruta = -1;
            }
        });

        // Ajustes para HSE
        if(subtaskModule==R.id.hse_tra) {
            // Only the texts of options 1 to 3 change; option 0 keeps its layout text, and the
            // saved index refers to the same box position under either label set.
            ch036CarAsi1.setText(R.string.lb_hse_tra_car_asi_1);
            ch036CarAsi2.setText(R.string.lb_hse_tra_car_asi_2);
            ch036CarAsi3.setText(R.string.lb_hse_tra_car_asi_3);
        } else {
            // Every other subtaskModule value, including the default, gets this label set.
            ch036CarAsi1.setText(R.string.lb_norm036_tra_car_asi_1);
            ch036CarAsi2.setText(R.string.lb_norm036_tra_car_asi_2);
            ch036CarAsi3.setText(R.string.lb_norm036_tra_car_asi_3);
        }

        // Cargar los datos existentes
        loadModuleData();
    }

    /**
     * Returning true makes the inflated menu appear; the handler below reacts to option_save and
     * option_cancel from it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement

        Intent iResult;

        // The up arrow and the cancel option share the double-press rule: the first press only
        // arms doubleBackToExitPressedOnce and shows a hint, and a second press before the flag is
        // reset closes the screen with RESULT_CANCELED without saving.
        if(id == android.R.id.home || id == R.id.option_cancel) {

            if (doubleBackToExitPressedOnce) {
                iResult = new Intent();
                setResult(RESULT_CANCELED, iResult);
                finish();
                return true;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            // The posted task disarms the flag after 2000 ms: a second press 1.5 s after the first
            // exits, while one at 2.5 s just shows the hint again and re-arms it.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);

        } else if(id == R.id.option_save) {
            // The result code is set before saving is tried, and finish() follows whether or not
            // saveModuleData succeeded; a failed save shows only a toast.
            iResult = new Intent();
            setResult(20367, iResult);
            if(!saveModuleData()) {
                Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
            }
            finish();
        }

        // Reached for every item, including after finish() has been requested by one of the
        // branches above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back button uses the same flag as the menu handler, so an up arrow press followed by a
     * back press within 2 s also leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    /**
     * Returns true unless an exception was thrown, the insert returned -1, or the update returned
     * 0; the XML holds one element per form field in a fixed order that loadModuleData matches by
     * element name.
     */
    private boolean saveModuleData() {
        // The empty namespace keeps every element and attribute unqualified, matching the empty
        // namespace loadModuleData passes when reading the attributes back.
        String ns = "";
        XmlSerializer serializer;
        StringWriter writer;
        ErgoIBVSubtarea clsST;
        float fValue = 0f;
        boolean isProblem = false;
        // Starts at 1 so that a successful insert, which does not change it, still counts as
        // success.
        long rows = 1;

        try {
            serializer = Xml.newSerializer();
            writer = new StringWriter();
            // No startDocument call is made, so the text starts directly with the modulo element
            // and every following element is written as its sibling.
            serializer.setOutput(writer);

            // Identificacion del tipo de modulo
            serializer.startTag(ns, "modulo");
            // loadModuleData stops as soon as this id differs from transporte, so the two strings
            // must be kept equal.
            serializer.attribute(ns,"id","transporte");
            serializer.endTag(ns,"modulo");

            // Nombre de la subtarea
            serializer.startTag(ns, "nombre");
            // The value attribute here is a fixed marker; the user's text is carried in the CDATA
            // section instead.
            serializer.attribute(ns,"value", "text");
            // CDATA lets characters such as < and & in the user's text pass without escaping.
            serializer.cdsect(txt036Subtarea.getText().toString());
            serializer.endTag(ns, "nombre");

            // Observaciones generales para la subtarea
            serializer.startTag(ns, "observaciones");
            serializer.attribute(ns,"value", "text");
            serializer.cdsect(txt036Observaciones.getText().toString());
            serializer.endTag(ns, "observaciones");

            // Rangos para el peso de la carga
            isProblem=false;
            // For example, if the picker allowed 0 to 25, a value of 30 would be written as 25.0
            // and isProblem set, while -1 would be written as -1.0.
            fValue = np036PesoCarga.getValue();
            if(fValue!=-1) {
                if(fValue<np036PesoCarga.getMinValue()) {
                    fValue = np036PesoCarga.getMinValue();
                    isProblem = true;
                } else if(fValue>np036PesoCarga.getMaxValue()) {
                    fValue = np036PesoCarga.getMaxValue();
                    isProblem = true;
                }
            }
            serializer.startTag(ns, "peso_carga");
            // String.valueOf on a float gives text such as 12.5 or -1.0, which Float.parseFloat
            // reads back when loading.
            serializer.attribute(ns,"value", String.valueOf(fValue));
            serializer.endTag(ns, "peso_carga");

            // Rangos para la frecuencia de levantamiento
            fValue = np036Frecuencia.getValue();
            if(fValue!=-1) {
                if(fValue<np036Frecuencia.getMinValue()) {
                    fValue = np036Frecuencia.getMinValue();
                    isProblem = true;
                } else if(fValue>np036Frecuencia.getMaxValue()) {
                    fValue = np036Frecuencia.getMaxValue();
                    isProblem = true;
                }
            }
            serializer.startTag(ns, "frecuencia_levantamiento");
            // The cast truncates toward zero, so 3.7 would be stored as 3; -1 stays -1, and the
            // integer text is what Integer.parseInt expects on load.
            serializer.attribute(ns,"value", String.valueOf((int)fValue));
            serializer.endTag(ns, "frecuencia_levantamiento");

            // Distancia horizontal
            serializer.startTag(ns, "distancia_horizontal");
            // Each choice group is written as its index, or -1 when nothing is chosen; on load -1
            // matches no case, so the group comes back with no box checked.
            serializer.attribute(ns,"value", String.valueOf(distancia_horizontal));
            serializer.endTag(ns, "distancia_horizontal");

            // Carga asimétrica
            serializer.startTag(ns, "carga_asimetrica");
            serializer.attribute(ns,"value", String.valueOf(carga_asimetrica));
            serializer.endTag(ns, "carga_asimetrica");

            // Restricciones posturales
            serializer.startTag(ns, "restricciones_posturales");
            serializer.attribute(ns,"value", String.valueOf(restricciones_posturales));
            serializer.endTag(ns, "restricciones_posturales");

            // Mano de agarre de la carga
            serializer.startTag(ns, "mano_carga");
            serializer.attribute(ns,"value", String.valueOf(mano_carga));
            serializer.endTag(ns, "mano_carga");

            // Superficie de trabajo
            serializer.startTag(ns, "superficie_trabajo");
            serializer.attribute(ns,"value", String.valueOf(superficie_trabajo));
            serializer.endTag(ns, "superficie_trabajo");

            // Otros factores
            serializer.startTag(ns, "otros_factores");
            serializer.attribute(ns,"value", String.valueOf(otros_factores));
            serializer.endTag(ns, "otros_factores");

            // Distancia transporte
            serializer.startTag(ns, "distancia_transporte");
            serializer.attribute(ns,"value", String.valueOf(distancia_transporte));
            serializer.endTag(ns, "distancia_transporte");

            // Obstaculos en la ruta
            serializer.startTag(ns, "obstaculos_ruta");
            serializer.attribute(ns,"value", String.valueOf(obstaculos_ruta));
            serializer.endTag(ns, "obstaculos_ruta");

            // Pushes any buffered output into the StringWriter before writer.toString() is read
            // further down.
            serializer.flush();

            // Avisar si se alteraron algunos valores
            if(isProblem) {
                Toast.makeText(this, getResources().getString(
                        R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }

            // Abrir la base de datos para insertar o actualizar el XML
            ErgoIBVDataSource clsDS = new ErgoIBVDataSource(this);
            // Opened for writing; the insert or update runs while it is open and it is closed
            // right after.
            clsDS.openW();

            // Guardar la informacion capturada
            clsST = new ErgoIBVSubtarea(txt036Subtarea.getText().toString(),"",ta_id, subtaskModule,"");
            clsST.setXml(writer.toString());
            // A new subtask is inserted and the returned id kept in st_id, with -1 taken as
            // failure; an existing one is updated and the returned count becomes rows, so zero
            // updated rows also means failure.
            if(st_id==-1) {
                st_id = clsDS.insertSubtask(clsST);
                if(st_id==-1) rows = 0;
            } else {
                clsST.setId(st_id);
                rows = clsDS.updateSubtask(clsST);
            }

            // Cerrar la base de datos
            clsDS.close();

        } catch (Exception e) {

            // Any exception from serializing or storing becomes a false return instead of reaching
            // the caller.
            rows = 0;

        }

        return rows!=0;
    }

    /**
     * Values are applied through setText, setValue and setChecked; checking a box fires its group
     * listener, and that is what fills the byte fields that saveModuleData later writes.
     */
    private void loadModuleData() {
        String nodeName = "";
        String attValue;
        String cdsValue = "";
        String ns = "";
        int eventType;

        // A new subtask has nothing stored, so the form keeps its layout defaults and the keyboard
        // step at the end is skipped as well.
        if(st_id==-1) return;

        try {
            XmlPullParserFactory pullParserFactory;

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            ErgoIBVDataSource clsDS = new ErgoIBVDataSource(this);
            clsDS.openR();
            ErgoIBVSubtarea clsST = clsDS.getSubtaskById(st_id);
            // The database is closed straight after the read; everything below works only on the
            // XML string held by clsST.
            clsDS.close();

            Reader iSource = new StringReader(clsST.getXml());
            parser.setInput(iSource);

            // Iterar sobre el contenido del recurso para obtener los valores
            eventType = parser.getEventType();
            // Each pass handles the current event and parser.next() at the bottom moves on, until
            // the end of the document is reached.
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = parser.getName();
                        if(nodeName.equals("modulo")) {
                            // Si es otro tipo de módulo se sale del procedimiento
                            attValue = parser.getAttributeValue(ns,"id");
                            // modulo is the first element written, so XML from another module type
                            // leaves the whole form untouched; this return also skips hiding the
                            // keyboard at the end.
                            if(!attValue.equals("transporte")) return;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Los valores se aplican al cerrar cada elemento
                        nodeName = parser.getName();
                        switch (nodeName) {
                            case "nombre":
                                // The last text seen is applied only if it is neither empty nor a
                                // lone newline, then cleared so the next text element cannot reuse
                                // it; an empty stored name leaves the field as the layout set it.
                                if(cdsValue.length()>0 && !cdsValue.equals("\n")) {
                                    txt036Subtarea.setText(cdsValue);
                                    cdsValue = "";
                                }
                                break;
                            case "observaciones":
                                if(cdsValue.length()>0 && !cdsValue.equals("\n")) {
                                    txt036Observaciones.setText(cdsValue);
                                    cdsValue = "";
                                }
                                break;
                            case "peso_carga":
                                attValue = parser.getAttributeValue(ns,"value");
                                // A malformed number throws and jumps to the catch below, so
                                // elements applied before it stay applied and the rest are
                                // skipped.
                                np036PesoCarga.setValue(Float.parseFloat(attValue));
                                break;
                            case "frecuencia_levantamiento":
                                attValue = parser.getAttributeValue(ns,"value");
                                // Saved as integer text, so parseInt accepts it; text with a
                                // decimal point would throw here.
                                np036Frecuencia.setValue(Integer.parseInt(attValue));
                                break;
                            case "distancia_horizontal":
                                attValue = parser.getAttributeValue(ns,"value");
                                // Only the listed indexes check a box; -1 or any other number
                                // leaves the group unchecked and its byte field at -1.
                                byte opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036DistHor0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036DistHor1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036DistHor2.setChecked(true);
                                        break;
                                    case 3:
                                        ch036DistHor3.setChecked(true);
                                        break;
                                }
                                break;
                            case "carga_asimetrica":
                                attValue = parser.getAttributeValue(ns,"value");
                                // opcion is declared in the distancia_horizontal case; the
                                // later cases can reuse it because all cases share one switch
                                // block.
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036CarAsi0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036CarAsi1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036CarAsi2.setChecked(true);
                                        break;
                                    case 3:
                                        ch036CarAsi3.setChecked(true);
                                        break;
                                }
                                break;
                            case "restricciones_posturales":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036ResPos0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ResPos1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ResPos2.setChecked(true);
                                        break;
                                }
                                break;
                            case "mano_carga":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036ManCar0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ManCar1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ManCar2.setChecked(true);
                                        break;
                                }
                                break;
                            case "superficie_trabajo":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036SupTra0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036SupTra1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036SupTra2.setChecked(true);
                                        break;
                                }
                                break;
                            case "otros_factores":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036OtrFac0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036OtrFac1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036OtrFac2.setChecked(true);
                                        break;
                                }
                                break;
                            case "distancia_transporte":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036DisTra0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036DisTra1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036DisTra2.setChecked(true);
                                        break;
                                }
                                break;
                            case "obstaculos_ruta":
                                attValue = parser.getAttributeValue(ns,"value");
                                opcion = Byte.parseByte(attValue);
                                switch (opcion) {
                                    case 0:
                                        ch036ObsRut0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ObsRut1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ObsRut2.setChecked(true);
                                        break;
                                }
                                break;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Keeps the most recent text event for the next nombre or observaciones
                        // end tag, with any literal CDATA markers removed from it.
                        cdsValue = parser.getText().replace("<![CDATA[","").replace("]]>","");
                        break;
                }

                eventType = parser.next();
            }

            // Closing the reader only ends the string source; the database was already closed
            // after the read.
            iSource.close();

        } catch (Exception e) {
            // Database and parsing errors are only logged; the form keeps whatever was applied
            // before the error, and the keyboard step below still runs.
            Log.e("ErgoIBV", e.getMessage());
        }

        // Cerrar el teclado
        View view = this.getCurrentFocus();
        // Hides the soft keyboard only when some view currently has focus; with nothing focused
        // there is no window token to pass.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
