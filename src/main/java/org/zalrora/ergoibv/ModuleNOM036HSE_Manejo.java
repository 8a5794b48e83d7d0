/*
 * Edits one subtask of a task through a form with two text fields, a weight picker and eleven
 * groups of three mutually exclusive check boxes, and stores the form as XML text through
 * ErgoIBVDataSource. onCreate reads the task id, subtask id and module id from the launching
 * Intent. It then wires every check box group so that its byte field follows the checked box,
 * shows or hides the layout_hse_mjo_controls block depending on the module id, and finally calls
 * loadModuleData. Loading re-checks boxes, which runs the same listeners whose fields
 * saveModuleData later writes, so the XML tag names must match in both methods. Save inserts a new
 * subtask when st_id is -1 and otherwise updates it; cancel and back need two presses within two
 * seconds.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The activity keeps the selected options in its byte fields and not in the views, so
 * saveModuleData reads the fields while loadModuleData writes the views. The listeners keep the
 * two in step.
 */
public class ModuleNOM036HSE_Manejo extends AppCompatActivity {

    /**
     * Shared by the home/cancel menu items and the back button, so a first press on one and a
     * second press on the other within two seconds also closes the screen. A delayed task posted
     * after each first press sets it back to false.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Holds a resource id rather than a small code: it is compared with R.id.hse_mjo to choose the
     * visible controls and is passed unchanged to the ErgoIBVSubtarea constructor when saving.
     */
    private int subtaskModule = -1;    // El modulo de la subtarea: NOM_036 ó HSE
    private EditText txt036Subtarea, txt036Observaciones;
    /**
     * Its value is clamped to the picker's own minimum and maximum before saving, except when it
     * is -1, which is written as it is.
     */
    private ErgoIBVNumberPicker np036PesoCarga;
    /**
     * Each line declares one group whose boxes act like radio buttons; the digit suffix is the
     * value stored in the matching byte field when that box is checked.
     */
    private CheckBox ch036NumOpe0, ch036NumOpe1, ch036NumOpe2;
    private CheckBox ch036DistHor0, ch036DistHor1, ch036DistHor2;
    private CheckBox ch036RegVer0, ch036RegVer1, ch036RegVer2, ch036RegVer3;
    private CheckBox ch036TorLat0, ch036TorLat1, ch036TorLat2;
    private CheckBox ch036ResPos0, ch036ResPos1, ch036ResPos2;
    private CheckBox ch036ManCar0, ch036ManCar1, ch036ManCar2;
    private CheckBox ch036SupTra0, ch036SupTra1, ch036SupTra2;
    private CheckBox ch036OtrFac0, ch036OtrFac1, ch036OtrFac2;
    private CheckBox ch036ComCon0, ch036ComCon1, ch036ComCon2;
    private CheckBox ch036DisTra0, ch036DisTra1, ch036DisTra2;
    private CheckBox ch036ObsRut0, ch036ObsRut1, ch036ObsRut2;

    // Todo para almacenar o recuperar los datos del XML relacionado a la base de datos
    private long st_id, ta_id;

    /**
     * Each field is -1 while no box of its group is checked, and 0, 1 or 2 for the checked box.
     * Each value is written to the XML by String.valueOf, so it appears there as "-1", "0", "1" or
     * "2".
     */
    private byte numero_operadores = -1, distancia_horizontal = -1, region_vertical = -1, torsion_lateral = -1, restricciones_posturales = -1, mano_carga = -1, superficie_trabajo = -1, otros_factores = -1, comunicacion_control = -1, distancia_transporte = -1, obstaculos_ruta = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById call below, or every lookup returns null
        // and the first setOnCheckedChangeListener call throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_nom036_hse_manejo);

        // The support action bar may be absent with some themes, hence the null check before
        // changing its icon and title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Para recibir la tarea activa y si es consulta o edición
        Intent parentIntent = getIntent();
        // When the caller sends no module id, the screen behaves as the non-HSE module, and the
        // HSE control block is hidden further down.
        subtaskModule = parentIntent.getIntExtra("subtask_module", R.id.nom_036_mjo);   // Es 036 por default
        // A subtask cannot be saved without the task it belongs to; ta_id is passed into every
        // ErgoIBVSubtarea built in saveModuleData.
        ta_id = parentIntent.getLongExtra("ta_id", -1);
        if(ta_id == -1)
            finish();           // Error grave
        // -1 marks a subtask that is not yet in the database: loadModuleData then loads nothing
        // and saveModuleData inserts instead of updating.
        st_id = parentIntent.getLongExtra("st_id", -1);

        // Inicializamos todos los objetos de la interfaz
        txt036Subtarea = findViewById(R.id.txt_n036h_mjo_subtarea);
        // Both text fields are read again at save time; the subtask field feeds both the XML
        // nombre element and the ErgoIBVSubtarea name argument.
        txt036Observaciones = findViewById(R.id.txt_n036h_mjo_observaciones);
        np036PesoCarga = findViewById(R.id.np_n036h_mjo_pesocarga);

        // Every group below repeats this wiring with three boxes; only the ids and the byte field
        // change.
        ch036NumOpe0 = findViewById(R.id.ch_n036h_mjo_num_ope_0);
        ch036NumOpe1 = findViewById(R.id.ch_n036h_mjo_num_ope_1);
        ch036NumOpe2 = findViewById(R.id.ch_n036h_mjo_num_ope_2);
        // Checking a box unchecks its two siblings first, and then sets the field. Unchecking a
        // sibling fires that sibling's listener with isChecked false. Its else branch sees this
        // box already checked and leaves the field alone, so the field ends at this box's value.
        // Example: with box 1 checked, tapping box 0 unchecks box 1 (field stays), unchecks box 2
        // (no change), then sets numero_operadores to 0.
        ch036NumOpe0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036NumOpe1.setChecked(false);
                ch036NumOpe2.setChecked(false);
                numero_operadores = 0;
            } else {
                // Reached when the user unchecks the checked box directly. Only if neither sibling
                // is checked does the group fall back to -1, meaning no option chosen.
                if(!ch036NumOpe1.isChecked() && !ch036NumOpe2.isChecked())
                    numero_operadores = -1;
            }
        });
        // Same rule as box 0, with the value 1; the order of the sibling unchecks does not change
        // the result.
        ch036NumOpe1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036NumOpe0.setChecked(false);
                ch036NumOpe2.setChecked(false);
                numero_operadores = 1;
            } else {
                if(!ch036NumOpe0.isChecked() && !ch036NumOpe2.isChecked())
                    numero_operadores = -1;
            }
        });
        ch036NumOpe2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036NumOpe0.setChecked(false);
                ch036NumOpe1.setChecked(false);
                numero_operadores = 2;
            } else {
                if(!ch036NumOpe0.isChecked() && !ch036NumOpe1.isChecked())
                    numero_operadores = -1;
            }
        });

        // Same three-box pattern, which drives distancia_horizontal.
        ch036DistHor0 = findViewById(R.id.ch_n036h_mjo_dis_hor_0);
        ch036DistHor1 = findViewById(R.id.ch_n036h_mjo_dis_hor_1);
        ch036DistHor2 = findViewById(R.id.ch_n036h_mjo_dis_hor_2);
        ch036DistHor0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor1.setChecked(false);
                ch036DistHor2.setChecked(false);
                distancia_horizontal = 0;
            } else {
                if(!ch036DistHor1.isChecked() && !ch036DistHor2.isChecked())
                    distancia_horizontal = -1;
            }
        });
        ch036DistHor1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor0.setChecked(false);
                ch036DistHor2.setChecked(false);
                distancia_horizontal = 1;
            } else {
                if(!ch036DistHor0.isChecked() && !ch036DistHor2.isChecked())
                    distancia_horizontal = -1;
            }
        });
        ch036DistHor2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DistHor0.setChecked(false);
                ch036DistHor1.setChecked(false);
                distancia_horizontal = 2;
            } else {
                if(!ch036DistHor0.isChecked() && !ch036DistHor1.isChecked())
                    distancia_horizontal = -1;
            }
        });

        // Same three-box pattern, which drives region_vertical; its value is saved under the tag
        // region_levantamiento, not region_vertical.
        ch036RegVer0 = findViewById(R.id.ch_n036h_mjo_reg_ver_0);
        ch036RegVer1 = findViewById(R.id.ch_n036h_mjo_reg_ver_1);
        ch036RegVer2 = findViewById(R.id.ch_n036h_mjo_reg_ver_2);
        ch036RegVer0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036RegVer1.setChecked(false);
                ch036RegVer2.setChecked(false);
                region_vertical = 0;
            } else {
                if(!ch036RegVer1.isChecked() && !ch036RegVer2.isChecked())
                    region_vertical = -1;
            }
        });
        ch036RegVer1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036RegVer0.setChecked(false);
                ch036RegVer2.setChecked(false);
                region_vertical = 1;
            } else {
                if(!ch036RegVer0.isChecked() && !ch036RegVer2.isChecked())
                    region_vertical = -1;
            }
        });
        ch036RegVer2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036RegVer0.setChecked(false);
                ch036RegVer1.setChecked(false);
                region_vertical = 2;
            } else {
                if(!ch036RegVer0.isChecked() && !ch036RegVer1.isChecked())
                    region_vertical = -1;
            }
        });

        // Same three-box pattern, which drives torsion_lateral.
        ch036TorLat0 = findViewById(R.id.ch_n036h_mjo_tor_lat_0);
        ch036TorLat1 = findViewById(R.id.ch_n036h_mjo_tor_lat_1);
        ch036TorLat2 = findViewById(R.id.ch_n036h_mjo_tor_lat_2);
        ch036TorLat0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TorLat1.setChecked(false);
                ch036TorLat2.setChecked(false);
                torsion_lateral = 0;
            } else {
                if(!ch036TorLat1.isChecked() && !ch036TorLat2.isChecked())
                    torsion_lateral = -1;
            }
        });
        ch036TorLat1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TorLat0.setChecked(false);
                ch036TorLat2.setChecked(false);
                torsion_lateral = 1;
            } else {
                if(!ch036TorLat0.isChecked() && !ch036TorLat2.isChecked())
                    torsion_lateral = -1;
            }
        });
        ch036TorLat2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TorLat0.setChecked(false);
                ch036TorLat1.setChecked(false);
                torsion_lateral = 2;
            } else {
                if(!ch036TorLat0.isChecked() && !ch036TorLat1.isChecked())
                    torsion_lateral = -1;
            }
        });

        // Same three-box pattern, which drives restricciones_posturales.
        ch036ResPos0 = findViewById(R.id.ch_n036h_mjo_res_pos_0);
        ch036ResPos1 = findViewById(R.id.ch_n036h_mjo_res_pos_1);
        ch036ResPos2 = findViewById(R.id.ch_n036h_mjo_res_pos_2);
        ch036ResPos0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos1.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 0;
            } else {
                if(!ch036ResPos1.isChecked() && !ch036ResPos2.isChecked())
                    restricciones_posturales = -1;
            }
        });
        ch036ResPos1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos0.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 1;
            } else {
                if(!ch036ResPos0.isChecked() && !ch036ResPos2.isChecked())
                    restricciones_posturales = -1;
            }
        });
        ch036ResPos2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ResPos0.setChecked(false);
                ch036ResPos1.setChecked(false);
                restricciones_posturales = 2;
            } else {
                if(!ch036ResPos0.isChecked() && !ch036ResPos1.isChecked())
                    restricciones_posturales = -1;
            }
        });

        // Same three-box pattern, which drives mano_carga.
        ch036ManCar0 = findViewById(R.id.ch_n036h_mjo_man_car_0);
        ch036ManCar1 = findViewById(R.id.ch_n036h_mjo_man_car_1);
        ch036ManCar2 = findViewById(R.id.ch_n036h_mjo_man_car_2);
        ch036ManCar0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar1.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 0;
            } else {
                if(!ch036ManCar1.isChecked() && !ch036ManCar2.isChecked())
                    mano_carga = -1;
            }
        });
        ch036ManCar1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 1;
            } else {
                if(!ch036ManCar0.isChecked() && !ch036ManCar2.isChecked())
                    mano_carga = -1;
            }
        });
        ch036ManCar2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar1.setChecked(false);
                mano_carga = 2;
            } else {
                if(!ch036ManCar0.isChecked() && !ch036ManCar1.isChecked())
                    mano_carga = -1;
            }
        });

        // Same three-box pattern, which drives superficie_trabajo, although the view ids use the
        // sup_mjo prefix.
        ch036SupTra0 = findViewById(R.id.ch_n036h_mjo_sup_mjo_0);
        ch036SupTra1 = findViewById(R.id.ch_n036h_mjo_sup_mjo_1);
        ch036SupTra2 = findViewById(R.id.ch_n036h_mjo_sup_mjo_2);
        ch036SupTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra1.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 0;
            } else {
                if(!ch036SupTra1.isChecked() && !ch036SupTra2.isChecked())
                    superficie_trabajo = -1;
            }
        });
        ch036SupTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 1;
            } else {
                if(!ch036SupTra0.isChecked() && !ch036SupTra2.isChecked())
                    superficie_trabajo = -1;
            }
        });
        ch036SupTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra1.setChecked(false);
                superficie_trabajo = 2;
            } else {
                if(!ch036SupTra0.isChecked() && !ch036SupTra1.isChecked())
                    superficie_trabajo = -1;
            }
        });

        // Same three-box pattern, which drives otros_factores.
        ch036OtrFac0 = findViewById(R.id.ch_n036h_mjo_otr_fac_0);
        ch036OtrFac1 = findViewById(R.id.ch_n036h_mjo_otr_fac_1);
        ch036OtrFac2 = findViewById(R.id.ch_n036h_mjo_otr_fac_2);
        ch036OtrFac0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac1.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 0;
            } else {
                if(!ch036OtrFac1.isChecked() && !ch036OtrFac2.isChecked())
                    otros_factores = -1;
            }
        });
        ch036OtrFac1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 1;
            } else {
                if(!ch036OtrFac0.isChecked() && !ch036OtrFac2.isChecked())
                    otros_factores = -1;
            }
        });
        ch036OtrFac2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac1.setChecked(false);
                otros_factores = 2;
            } else {
                if(!ch036OtrFac0.isChecked() && !ch036OtrFac1.isChecked())
                    otros_factores = -1;
            }
        });

        // Same three-box pattern, which drives comunicacion_control, with view ids using the
        // com_ccc prefix.
        ch036ComCon0 = findViewById(R.id.ch_n036h_mjo_com_ccc_0);
        ch036ComCon1 = findViewById(R.id.ch_n036h_mjo_com_ccc_1);
        ch036ComCon2 = findViewById(R.id.ch_n036h_mjo_com_ccc_2);
        ch036ComCon0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ComCon1.setChecked(false);
                ch036ComCon2.setChecked(false);
                comunicacion_control = 0;
            } else {
                if(!ch036ComCon1.isChecked() && !ch036ComCon2.isChecked())
                    comunicacion_control = -1;
            }
        });
        ch036ComCon1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ComCon0.setChecked(false);
                ch036ComCon2.setChecked(false);
                comunicacion_control = 1;
            } else {
                if(!ch036ComCon0.isChecked() && !ch036ComCon2.isChecked())
                    comunicacion_control = -1;
            }
        });
        ch036ComCon2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ComCon0.setChecked(false);
                ch036ComCon1.setChecked(false);
                comunicacion_control = 2;
            } else {
                if(!ch036ComCon0.isChecked() && !ch036ComCon1.isChecked())
                    comunicacion_control = -1;
            }
        });

        // These boxes carry hse ids but are wired for every module; when their block is hidden
        // they keep -1 unless loaded data checks them.
        ch036DisTra0 = findViewById(R.id.ch_hse_mjo_dis_tra_0);
        ch036DisTra1 = findViewById(R.id.ch_hse_mjo_dis_tra_1);
        ch036DisTra2 = findViewById(R.id.ch_hse_mjo_dis_tra_2);
        ch036DisTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra1.setChecked(false);
                ch036DisTra2.setChecked(false);
                distancia_transporte = 0;
            } else {
                if(!ch036DisTra1.isChecked() && !ch036DisTra2.isChecked())
                    distancia_transporte = -1;
            }
        });
        ch036DisTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra0.setChecked(false);
                ch036DisTra2.setChecked(false);
                distancia_transporte = 1;
            } else {
                if(!ch036DisTra0.isChecked() && !ch036DisTra2.isChecked())
                    distancia_transporte = -1;
            }
        });
        ch036DisTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisTra0.setChecked(false);
                ch036DisTra1.setChecked(false);
                distancia_transporte = 2;
            } else {
                if(!ch036DisTra0.isChecked() && !ch036DisTra1.isChecked())
                    distancia_transporte = -1;
            }
        });


        // Same three-box pattern, which drives obstaculos_ruta, again with hse view ids.
        ch036ObsRut0 = findViewById(R.id.ch_hse_mjo_obs_rut_0);
        ch036ObsRut1 = findViewById(R.id.ch_hse_mjo_obs_rut_1);
        ch036ObsRut2 = findViewById(R.id.ch_hse_mjo_obs_rut_2);
        ch036ObsRut0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut1.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 0;
            } else {
                if(!ch036ObsRut1.isChecked() && !ch036ObsRut2.isChecked())
                    obstaculos_ruta = -1;
            }
        });
        ch036ObsRut1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 1;
            } else {
                if(!ch036ObsRut0.isChecked() && !ch036ObsRut2.isChecked())
                    obstaculos_ruta = -1;
            }
        });
        ch036ObsRut2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut1.setChecked(false);
                obstaculos_ruta = 2;
            } else {
                if(!ch036ObsRut0.isChecked() && !ch036ObsRut1.isChecked())
                    obstaculos_ruta = -1;
            }
        });

        // Verificamos el módulo de la subtarea y ocultamos o cambiamos parte de la interfaz
        RelativeLayout relativeControls = findViewById(R.id.layout_hse_mjo_controls);
        // The module id from the Intent decides the visibility. Each branch only changes the block
        // when it is in the opposite state, so a layout that already matches is left untouched.
        if(subtaskModule == R.id.hse_mjo) {
            // Mantenemos visibles los controles exclusivos de HSE
            if(relativeControls.getVisibility() == View.GONE) {
                relativeControls.setVisibility(View.VISIBLE);
            }
        } else {
            // Ocultamos los controles exclusivos de HSE
            if(relativeControls.getVisibility() == View.VISIBLE) {
                relativeControls.setVisibility(View.GONE);
            }
        }

        // Must run after every listener above is attached: loading checks boxes, and only the
        // listeners copy those choices into the byte fields that saving reads.
        loadModuleData();   // Para cargar la información de la base de datos

    }

    /**
     * The save menu supplies the option_save and option_cancel items handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflar el menú; esto agrega los ítems a la barra de acción si está presente
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returning true makes the inflated menu visible.
        return true;

    }

    /**
     * Home and cancel share the two-press exit rule with onBackPressed, while save writes the data
     * and always closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Maneja los clics del botón de la barra de acción aquí.
        Intent data = new Intent();
        int id = item.getItemId();

        // The toolbar up arrow and the cancel item are treated alike.
        if (id == android.R.id.home || id == R.id.option_cancel) {
            // A second press within the two-second window ends the screen with RESULT_CANCELED and
            // an empty Intent, without saving.
            if(doubleBackToExitPressedOnce) {
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                return true;
            }
            // The first press only arms the flag and shows the hint; the screen stays open.
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            // The Handler is created on the UI thread, so the reset runs there after 2000 ms and
            // cannot race with the press handlers.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        } else if (id == R.id.option_save) {
            // The result code is set before saving, so the caller receives this custom code even
            // when saveModuleData returns false; only the toast tells the user that the save
            // failed.
            setResult(20367, data);
            // saveModuleData may also show its own clamping toast before this one.
            if(!saveModuleData()) {
                // Se muestra mensaje de regreso si los cambios no pudieron ser grabados
                Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
            }
            // The screen closes after a save attempt whatever its outcome.
            finish();
        }

        // Both handled branches still pass the item to the superclass, and its return value is
        // what this method returns.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Uses the same flag and two-second window as the home/cancel items. When super.onBackPressed
     * finishes the activity, setResult has not been called, so the caller sees the default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        // The second press within the window hands over to the normal back handling and stops
        // here.
        if(doubleBackToExitPressedOnce) {
            super.onBackPressed(); return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        // Clears the flag after two seconds, so a later single press only shows the hint again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);

    }

    // MÉTODO PARA GUARDAR LA INFORMACIÓN DEL MÓDULO - árbol de etiquetas XML en la base de datos
    private boolean saveModuleData() {

        // Builds the XML as a flat series of elements, with no enclosing root and no XML
        // declaration, then stores it with the subtask. Any exception from serializing or from the
        // database makes the method return false.
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter xmlStringWriter = new StringWriter();
            xmlSerializer.setOutput(xmlStringWriter);
            // An empty modulo element whose id attribute loadModuleData checks first; stored XML
            // whose id differs is not loaded into this form.
            xmlSerializer.startTag("", "modulo");
            xmlSerializer.attribute("", "id", "levantamiento_equipo");
            xmlSerializer.endTag("", "modulo");
            // The free text goes in CDATA sections, so characters such as < or & survive without
            // escaping. The value="text" attribute is not read back by loadModuleData.
            xmlSerializer.startTag("", "nombre");
            xmlSerializer.attribute("", "value", "text");
            xmlSerializer.cdsect(txt036Subtarea.getText().toString());
            xmlSerializer.endTag("", "nombre");
            xmlSerializer.startTag("", "observaciones");
            xmlSerializer.attribute("", "value", "text");
            xmlSerializer.cdsect(txt036Observaciones.getText().toString());
            xmlSerializer.endTag("", "observaciones");

            // Out-of-range weights are pulled to the nearest bound; -1 bypasses the check.
            // Example: with a range of 0 to 25, a value of 30 is saved as 25.0 and triggers the
            // notice toast.
            float peso_carga = np036PesoCarga.getValue();
            boolean lo_fuera_de_rango = false;
            if(peso_carga != -1) {
                if(peso_carga < np036PesoCarga.getMinValue()) {
                    peso_carga = np036PesoCarga.getMinValue();
                    lo_fuera_de_rango = true;
                } else if(peso_carga > np036PesoCarga.getMaxValue()) {
                    peso_carga = np036PesoCarga.getMaxValue();
                    lo_fuera_de_rango = true;
                }
            }

            // Written with String.valueOf(float), so 25 becomes "25.0"; loadModuleData reads it
            // back with Float.parseFloat.
            xmlSerializer.startTag("", "peso_carga");
            xmlSerializer.attribute("", "value", String.valueOf(peso_carga));
            xmlSerializer.endTag("", "peso_carga");

            // Each option element carries only a value attribute holding the byte field, for
            // example value="-1" when nothing in the group is checked.
            xmlSerializer.startTag("", "numero_operadores");
            xmlSerializer.attribute("", "value", String.valueOf(numero_operadores));
            xmlSerializer.endTag("", "numero_operadores");
            xmlSerializer.startTag("", "distancia_horizontal");
            xmlSerializer.attribute("", "value", String.valueOf(distancia_horizontal));
            xmlSerializer.endTag("", "distancia_horizontal");
            // The tag name differs from the field name; loadModuleData matches on
            // region_levantamiento, so both places must change together.
            xmlSerializer.startTag("", "region_levantamiento");
            xmlSerializer.attribute("", "value", String.valueOf(region_vertical));
            xmlSerializer.endTag("", "region_levantamiento");

            xmlSerializer.startTag("", "torsion_lateral");
            xmlSerializer.attribute("", "value", String.valueOf(torsion_lateral));
            xmlSerializer.endTag("", "torsion_lateral");
            xmlSerializer.startTag("", "restricciones_posturales");
            xmlSerializer.attribute("", "value", String.valueOf(restricciones_posturales));
            xmlSerializer.endTag("", "restricciones_posturales");
            xmlSerializer.startTag("", "mano_carga");
            xmlSerializer.attribute("", "value", String.valueOf(mano_carga));
            xmlSerializer.endTag("", "mano_carga");
            xmlSerializer.startTag("", "superficie_trabajo");
            xmlSerializer.attribute("", "value", String.valueOf(superficie_trabajo));
            xmlSerializer.endTag("", "superficie_trabajo");
            xmlSerializer.startTag("", "otros_factores");
            xmlSerializer.attribute("", "value", String.valueOf(otros_factores));
            xmlSerializer.endTag("", "otros_factores");

            // These three groups are written for every module, not only HSE; in the non-HSE screen
            // they normally stay at -1.
            xmlSerializer.startTag("", "comunicacion_control");
            xmlSerializer.attribute("", "value", String.valueOf(comunicacion_control));
            xmlSerializer.endTag("", "comunicacion_control");
            xmlSerializer.startTag("", "distancia_transporte");
            xmlSerializer.attribute("", "value", String.valueOf(distancia_transporte));
            xmlSerializer.endTag("", "distancia_transporte");
            xmlSerializer.startTag("", "obstaculos_ruta");
            xmlSerializer.attribute("", "value", String.valueOf(obstaculos_ruta));
            xmlSerializer.endTag("", "obstaculos_ruta");

            // Flushing pushes all buffered output into the StringWriter before its text is read
            // for setXml.
            xmlSerializer.flush();

            // The clamping notice is shown before the database write, so it appears even if the
            // write later fails.
            if(lo_fuera_de_rango) {
                Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }

            // The data source is opened for writing here and closed after the insert or update; an
            // exception in between skips the close and goes to the catch.
            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openW();

            // The subtask name is taken from the form, and the task id and module id come from the
            // Intent values read in onCreate.
            ErgoIBVSubtarea ergoIBVSubtarea = new ErgoIBVSubtarea(txt036Subtarea.getText().toString(),"",ta_id, subtaskModule, "");
            boolean m_Result = true;
            ergoIBVSubtarea.setXml(xmlStringWriter.toString());
            // A -1 id means this screen was opened for a new subtask. A successful insert replaces
            // st_id with the new row id, so any later save from the same screen updates that row.
            if(st_id == -1) {
                st_id = dataSource.insertSubtask(ergoIBVSubtarea);
                // insertSubtask reporting -1 is taken as a failed insert.
                if (st_id == -1) {
                    m_Result = false;   // Operación no exitosa
                }
            } else {
                // The id must be set on the object before updateSubtask, since the same
                // constructor is used for both inserts and updates.
                ergoIBVSubtarea.setId(st_id);
                long result = dataSource.updateSubtask(ergoIBVSubtarea);
                // A result of 0 is taken as a failed update; any other number counts as success.
                if (result == 0L) {
                    m_Result = false;   // Operación no exitosa
                }
            }

            dataSource.close();

            // true only when the insert returned a row id or the update returned a nonzero count.
            return m_Result;

        } catch (Exception e) {
            // The caller then shows its error toast but still finishes the activity.
            return false;   // Error al generar el XML o de base de datos
        }

    }

    // MÉTODO PARA CARGAR LA INFORMACIÓN DEL MÓDULO - árbol de etiquetas XML en la base de datos
    private void loadModuleData() {

        // Salimos del método sin cargar datos puesto que no está ligado a la base de datos
        if(st_id == -1)
            return;

        // Reads the stored XML with a pull parser and writes the values back into the views. Each
        // value ends up in the fields through the check box listeners, not by direct assignment.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openR();

            String str_xml;
            int event;
            // The database is used only to fetch the subtask, so it is closed at once and the
            // parsing works on the in-memory string.
            ErgoIBVSubtarea ergoIBVSubtarea = dataSource.getSubtaskById(st_id);

            dataSource.close();

            // The parser takes the XML produced by saveModuleData, so the element names handled
            // below are exactly the ones written there.
            StringReader strReader = new StringReader(ergoIBVSubtarea.getXml());
            xpp.setInput(strReader);
            event = xpp.getEventType();
            str_xml = "";
            String tagName = "";

            // Element text is collected in str_xml on TEXT events and used when the matching
            // nombre or observaciones end tag arrives. Option and weight values come from
            // attributes.
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        tagName = xpp.getName();
                        // modulo is the first element written by saveModuleData, so this check
                        // runs before any view is changed.
                        if (tagName.equals("modulo")) {
                            // Verificamos el MODULO al comienzo del XML para salir en forma inmediata
                            if (!xpp.getAttributeValue("", "id").equals("levantamiento_equipo")) {
                                // Leaving here skips the rest of the parse and also the keyboard
                                // hiding at the end of the method, because it returns from inside
                                // the try block.
                                return;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Keeps only the latest text run, so a text field is set from the text
                        // that came just before its closing tag.
                        str_xml = xpp.getText();
                        // Removes any literal CDATA markers that reach the text, so only the inner
                        // text is placed in the field.
                        str_xml = str_xml.replace("<![CDATA[", "").replace("]]>", "");
                        break;
                    // Values are applied when an element closes; an unknown tag name matches no
                    // case and is ignored.
                    case XmlPullParser.END_TAG:
                        tagName = xpp.getName();
                        switch (tagName) {
                            case "nombre":
                                // Empty text and a lone newline are skipped, which leaves the
                                // field with its layout default. Clearing str_xml after use keeps
                                // this text from being applied to a later element.
                                if(str_xml.length() > 0 && !str_xml.equals("\n")) {
                                    txt036Subtarea.setText(str_xml);
                                    str_xml = "";
                                }
                                break;
                            case "observaciones":
                                if(str_xml.length() > 0 && !str_xml.equals("\n")) {
                                    txt036Observaciones.setText(str_xml);
                                    str_xml = "";
                                }
                                break;

                            // A non-numeric value makes Float.parseFloat throw, and the whole
                            // parse stops in the catch, leaving the elements after it unloaded.
                            case "peso_carga":
                                String strPesoCarga = xpp.getAttributeValue("", "value");
                                float fTemp = Float.parseFloat(strPesoCarga);
                                np036PesoCarga.setValue(fTemp);
                                break;

                            case "numero_operadores":
                                // Checking the box fires its listener, which unchecks the siblings
                                // and sets numero_operadores. A stored -1 matches no case, so the
                                // group stays empty and its field stays -1.
                                byte opcion_numero_operadores = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_numero_operadores) {
                                    case 0:
                                        ch036NumOpe0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036NumOpe1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036NumOpe2.setChecked(true);
                                        break;
                                    // Any value outside 0 to 2, including -1, leaves every box in
                                    // the group as it is.
                                    default:
                                        break;
                                }
                                break;

                            case "distancia_horizontal":
                                byte opcion_dist_horizontal = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_dist_horizontal) {
                                    case 0:
                                        ch036DistHor0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036DistHor1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036DistHor2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            // Reads the tag written for region_vertical; the matching listener,
                            // not this code, updates that field.
                            case "region_levantamiento":
                                byte opcion_region_levantamiento = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_region_levantamiento) {
                                    case 0:
                                        ch036RegVer0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036RegVer1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036RegVer2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "torsion_lateral":
                                byte opcion_torsion_lateral = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_torsion_lateral) {
                                    case 0:
                                        ch036TorLat0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036TorLat1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036TorLat2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "restricciones_posturales":
                                byte opcion_restricciones_posturales = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_restricciones_posturales) {
                                    case 0:
                                        ch036ResPos0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ResPos1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ResPos2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "mano_carga":
                                byte opcion_mano_carga = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_mano_carga) {
                                    case 0:
                                        ch036ManCar0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ManCar1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ManCar2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "superficie_trabajo":
                                byte opcion_superficie_trabajo = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_superficie_trabajo) {
                                    case 0:
                                        ch036SupTra0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036SupTra1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036SupTra2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "otros_factores":
                                byte opcion_otros_factores = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_otros_factores) {
                                    case 0:
                                        ch036OtrFac0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036OtrFac1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036OtrFac2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "comunicacion_control":
                                byte opcion_comunicacion_control = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_comunicacion_control) {
                                    case 0:
                                        ch036ComCon0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ComCon1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ComCon2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            // This and the next group are restored for any module, even though
                            // their block is hidden outside HSE.
                            case "distancia_transporte":
                                byte opcion_distancia_transporte = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_distancia_transporte) {
                                    case 0:
                                        ch036DisTra0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036DisTra1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036DisTra2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case "obstaculos_ruta":
                                byte opcion_obstaculos_ruta = Byte.parseByte(xpp.getAttributeValue("", "value"));        // "0", "1" ó "2"
                                switch (opcion_obstaculos_ruta) {
                                    case 0:
                                        ch036ObsRut0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036ObsRut1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036ObsRut2.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                        }
                        break;

                }
                // Moving to the next event after the switch lets every branch share one loop step;
                // END_DOCUMENT ends the loop.
                event = xpp.next();
            }

            // Closed only after a complete parse; an early return or exception skips this line.
            strReader.close();

        } catch (Exception e) {
            // Any parse, number format or database error is only logged, so the form keeps
            // whatever values were applied before the failure.
            Log.e("ErgoIBV", e.getMessage());
        }

        // Se oculta el teclado SIEMPRE
        View inputView = this.getCurrentFocus();
        // Runs after a successful load, after a caught error, or when st_id is -1 and nothing was
        // loaded. The early return for a different module id does not reach it.
        if (inputView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs the window token of the view that has focus, which is why a focused
            // view is required.
            inputManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }

    }

}
