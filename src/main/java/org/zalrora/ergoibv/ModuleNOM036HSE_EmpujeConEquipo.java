/*
 * Backs a form screen that records one subtask of a task as a set of answers: two free-text
 * fields, a numeric picker and ten groups of checkboxes that act as single-choice questions.
 * onCreate reads the task and subtask ids from the launching Intent, binds the views and registers
 * listeners that keep each group's byte field in step with its boxes, then calls loadModuleData to
 * restore a saved subtask. The save menu option calls saveModuleData, which writes the field
 * values to an XML string and inserts or updates the subtask through ErgoIBVDataSource. Back and
 * cancel share one flag, so leaving without saving takes two presses within two seconds.
 */
package org.zalrora.ergoibv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each checkbox group is paired with a byte field that holds the index of the checked box, or -1
 * when none is checked. Only the listeners write those fields, and saveModuleData reads them, so
 * the fields and the boxes must stay in step.
 */
public class ModuleNOM036HSE_EmpujeConEquipo extends AppCompatActivity {
    /**
     * ta_id is the parent task the subtask belongs to. st_id is the stored subtask, or -1 until
     * the first successful insert.
     */
    private long ta_id, st_id;
    /**
     * Shared by onBackPressed and the cancel/home menu items: the first press sets it and the
     * second press within 2000 ms closes the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Passed unchanged into the ErgoIBVSubtarea that is saved.
     */
    private int subtaskModule = -1;

    //Elements
    private EditText txt036Subtarea, txt036Observaciones;

    /**
     * Its value is clamped to the picker's minimum and maximum when saving, unless it is -1.
     */
    private ErgoIBVNumberPicker np036PesoCarga;

    private CheckBox ch036CarExc0, ch036CarExc1;
    /**
     * Unlike the other groups, this one has only two boxes, so its value is 0, 1 or -1.
     */
    private byte carga_excede = -1;

    private CheckBox ch036TipEqp0, ch036TipEqp1, ch036TipEqp2;
    /**
     * Every three-box group below follows the same pattern: 0, 1 or 2 for the checked box, and -1
     * for none.
     */
    private byte tipo_equipo = -1;

    private CheckBox ch036Pos0, ch036Pos1, ch036Pos2;
    private byte postura = -1;

    private CheckBox ch036ManCar0, ch036ManCar1, ch036ManCar2;
    private byte mano_carga = -1;

    private CheckBox ch036PatTra0, ch036PatTra1, ch036PatTra2;
    private byte patron_trabajo = -1;

    private CheckBox ch036DisVje0, ch036DisVje1, ch036DisVje2;
    private byte distancia_viaje = -1;

    private CheckBox ch036ConEqp0, ch036ConEqp1, ch036ConEqp2;
    private byte condicion_equipo = -1;

    private CheckBox ch036SupTra0, ch036SupTra1, ch036SupTra2;
    private byte superficie_trabajo = -1;

    private CheckBox ch036ObsRut0, ch036ObsRut1, ch036ObsRut2;
    private byte obstaculos_ruta = -1;

    private CheckBox ch036OtrFac0, ch036OtrFac1, ch036OtrFac2;
    private byte otros_factores = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_nom036_hse_empuje_con_equipo);

        //Get task and subtask reference
        Intent intent = getIntent();
        // If the extra is missing, the default is the id of this screen's own module entry.
        this.subtaskModule = intent.getIntExtra("subtask_module", R.id.nom_036_ece);
        this.ta_id = intent.getLongExtra("ta_id", -1);
        // finish() only schedules the close, so the setup below still runs on this instance.
        if (this.ta_id == -1) finish();
        // A value of -1 means a new subtask: loadModuleData then returns at once, and the first
        // save inserts a row.
        this.st_id = intent.getLongExtra("st_id", -1);

        txt036Subtarea = (EditText) findViewById(R.id.txt_n036h_ece_subtarea);
        txt036Observaciones = (EditText) findViewById(R.id.txt_n036h_ece_observaciones);

        np036PesoCarga = (ErgoIBVNumberPicker) findViewById(R.id.np_n036h_ece_pesocarga);

        ch036CarExc0 = (CheckBox) findViewById(R.id.ch_n036h_ece_car_exc_0);
        ch036CarExc1 = (CheckBox) findViewById(R.id.ch_n036h_ece_car_exc_1);
        // Checking a box unchecks its partner before storing its own index. Unchecking the partner
        // fires the partner's listener with isChecked false. That listener sees this box already
        // checked, so it does not reset the field to -1. The assignment also comes last, so the
        // stored index wins either way.
        ch036CarExc0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036CarExc1.setChecked(false);
                carga_excede = 0;
            } else {
                // The field goes back to -1 only when the user clears the last checked box of the
                // group. An uncheck caused by the other box being checked leaves it alone.
                if(ch036CarExc1.isChecked()==false) carga_excede = -1;
            }
        });
        // This is the mirror of the listener above. For example, with box 0 checked, tapping box 1
        // unchecks box 0, that listener finds box 1 checked and keeps the field, and then the
        // field becomes 1.
        ch036CarExc1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036CarExc0.setChecked(false);
                carga_excede = 1;
            } else {
                if(ch036CarExc0.isChecked()==false) carga_excede = -1;
            }
        });

        ch036TipEqp0 = (CheckBox) findViewById(R.id.ch_n036h_ece_tip_eqp_0);
        ch036TipEqp1 = (CheckBox) findViewById(R.id.ch_n036h_ece_tip_eqp_1);
        ch036TipEqp2 = (CheckBox) findViewById(R.id.ch_n036h_ece_tip_eqp_2);
        // For three boxes, checking one clears the other two. Each cleared sibling's listener sees
        // a checked box in the group, so only the last assignment here decides the value.
        ch036TipEqp0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TipEqp1.setChecked(false);
                ch036TipEqp2.setChecked(false);
                tipo_equipo = 0;
            } else {
                // The field is reset only if neither of the other two boxes is checked, meaning
                // the group is now empty.
                if(ch036TipEqp1.isChecked()==false && ch036TipEqp2.isChecked()==false) tipo_equipo = -1;
            }
        });
        ch036TipEqp1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TipEqp0.setChecked(false);
                ch036TipEqp2.setChecked(false);
                tipo_equipo = 1;
            } else {
                if(ch036TipEqp0.isChecked()==false && ch036TipEqp2.isChecked()==false) tipo_equipo = -1;
            }
        });
        ch036TipEqp2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036TipEqp0.setChecked(false);
                ch036TipEqp1.setChecked(false);
                tipo_equipo = 2;
            } else {
                if(ch036TipEqp0.isChecked()==false && ch036TipEqp1.isChecked()==false) tipo_equipo = -1;
            }
        });

        // Same single-choice pattern as the equipment-type group, with the indices 0 to 2 stored
        // in postura.
        ch036Pos0 = (CheckBox) findViewById(R.id.ch_n036h_ece_pos_0);
        ch036Pos1 = (CheckBox) findViewById(R.id.ch_n036h_ece_pos_1);
        ch036Pos2 = (CheckBox) findViewById(R.id.ch_n036h_ece_pos_2);
        ch036Pos0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036Pos1.setChecked(false);
                ch036Pos2.setChecked(false);
                postura = 0;
            } else {
                if(ch036Pos1.isChecked()==false && ch036Pos2.isChecked()==false) postura = -1;
            }
        });
        ch036Pos1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036Pos0.setChecked(false);
                ch036Pos2.setChecked(false);
                postura = 1;
            } else {
                if(ch036Pos0.isChecked()==false && ch036Pos2.isChecked()==false) postura = -1;
            }
        });
        ch036Pos2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036Pos0.setChecked(false);
                ch036Pos1.setChecked(false);
                postura = 2;
            } else {
                if(ch036Pos0.isChecked()==false && ch036Pos1.isChecked()==false) postura = -1;
            }
        });

        ch036ManCar0 = (CheckBox) findViewById(R.id.ch_n036h_ece_man_car_0);
        ch036ManCar1 = (CheckBox) findViewById(R.id.ch_n036h_ece_man_car_1);
        ch036ManCar2 = (CheckBox) findViewById(R.id.ch_n036h_ece_man_car_2);

        // Same pattern, storing 0 to 2 in mano_carga.
        ch036ManCar0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar1.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 0;
            } else {
                if(ch036ManCar1.isChecked()==false && ch036ManCar2.isChecked()==false) mano_carga = -1;
            }
        });
        ch036ManCar1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 1;
            } else {
                if(ch036ManCar0.isChecked()==false && ch036ManCar2.isChecked()==false) mano_carga = -1;
            }
        });
        ch036ManCar2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ManCar0.setChecked(false);
                ch036ManCar1.setChecked(false);
                mano_carga = 2;
            } else {
                if(ch036ManCar0.isChecked()==false && ch036ManCar1.isChecked()==false) mano_carga = -1;
            }
        });

        ch036PatTra0 = (CheckBox) findViewById(R.id.ch_n036h_ece_pat_tra_0);
        ch036PatTra1 = (CheckBox) findViewById(R.id.ch_n036h_ece_pat_tra_1);
        ch036PatTra2 = (CheckBox) findViewById(R.id.ch_n036h_ece_pat_tra_2);
        // Same pattern, storing 0 to 2 in patron_trabajo.
        ch036PatTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036PatTra1.setChecked(false);
                ch036PatTra2.setChecked(false);
                patron_trabajo = 0;
            } else {
                if(ch036PatTra1.isChecked()==false && ch036PatTra2.isChecked()==false) patron_trabajo = -1;
            }
        });
        ch036PatTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036PatTra0.setChecked(false);
                ch036PatTra2.setChecked(false);
                patron_trabajo = 1;
            } else {
                if(ch036PatTra0.isChecked()==false && ch036PatTra2.isChecked()==false) patron_trabajo = -1;
            }
        });
        ch036PatTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036PatTra0.setChecked(false);
                ch036PatTra1.setChecked(false);
                patron_trabajo = 2;
            } else {
                if(ch036PatTra0.isChecked()==false && ch036PatTra1.isChecked()==false) patron_trabajo = -1;
            }
        });

        ch036DisVje0 = (CheckBox) findViewById(R.id.ch_n036h_ece_dis_vje_0);
        ch036DisVje1 = (CheckBox) findViewById(R.id.ch_n036h_ece_dis_vje_1);
        ch036DisVje2 = (CheckBox) findViewById(R.id.ch_n036h_ece_dis_vje_2);
        // Same pattern, storing 0 to 2 in distancia_viaje.
        ch036DisVje0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisVje1.setChecked(false);
                ch036DisVje2.setChecked(false);
                distancia_viaje = 0;
            } else {
                if(ch036DisVje1.isChecked()==false && ch036DisVje2.isChecked()==false) distancia_viaje = -1;
            }
        });
        ch036DisVje1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisVje0.setChecked(false);
                ch036DisVje2.setChecked(false);
                distancia_viaje = 1;
            } else {
                if(ch036DisVje0.isChecked()==false && ch036DisVje2.isChecked()==false) distancia_viaje = -1;
            }
        });
        ch036DisVje2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036DisVje0.setChecked(false);
                ch036DisVje1.setChecked(false);
                distancia_viaje = 2;
            } else {
                if(ch036DisVje0.isChecked()==false && ch036DisVje1.isChecked()==false) distancia_viaje = -1;
            }
        });

        // These boxes use the eqp_aux view ids but feed condicion_equipo, which is saved under the
        // condicion_equipo tag.
        ch036ConEqp0 = (CheckBox) findViewById(R.id.ch_n036h_ece_eqp_aux_0);
        ch036ConEqp1 = (CheckBox) findViewById(R.id.ch_n036h_ece_eqp_aux_1);
        ch036ConEqp2 = (CheckBox) findViewById(R.id.ch_n036h_ece_eqp_aux_2);
        ch036ConEqp0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ConEqp1.setChecked(false);
                ch036ConEqp2.setChecked(false);
                condicion_equipo = 0;
            } else {
                if(ch036ConEqp1.isChecked()==false && ch036ConEqp2.isChecked()==false) condicion_equipo = -1;
            }
        });
        ch036ConEqp1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ConEqp0.setChecked(false);
                ch036ConEqp2.setChecked(false);
                condicion_equipo = 1;
            } else {
                if(ch036ConEqp0.isChecked()==false && ch036ConEqp2.isChecked()==false) condicion_equipo = -1;
            }
        });
        ch036ConEqp2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ConEqp0.setChecked(false);
                ch036ConEqp1.setChecked(false);
                condicion_equipo = 2;
            } else {
                if(ch036ConEqp0.isChecked()==false && ch036ConEqp1.isChecked()==false) condicion_equipo = -1;
            }
        });

        ch036SupTra0 = (CheckBox) findViewById(R.id.ch_n036h_ece_sup_tra_0);
        ch036SupTra1 = (CheckBox) findViewById(R.id.ch_n036h_ece_sup_tra_1);
        ch036SupTra2 = (CheckBox) findViewById(R.id.ch_n036h_ece_sup_tra_2);
        // Same pattern, storing 0 to 2 in superficie_trabajo.
        ch036SupTra0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra1.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 0;
            } else {
                if(ch036SupTra1.isChecked()==false && ch036SupTra2.isChecked()==false) superficie_trabajo = -1;
            }
        });
        ch036SupTra1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 1;
            } else {
                if(ch036SupTra0.isChecked()==false && ch036SupTra2.isChecked()==false) superficie_trabajo = -1;
            }
        });
        ch036SupTra2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036SupTra0.setChecked(false);
                ch036SupTra1.setChecked(false);
                superficie_trabajo = 2;
            } else {
                if(ch036SupTra0.isChecked()==false && ch036SupTra1.isChecked()==false) superficie_trabajo = -1;
            }
        });

        ch036ObsRut0 = (CheckBox) findViewById(R.id.ch_n036h_ece_obs_rut_0);
        ch036ObsRut1 = (CheckBox) findViewById(R.id.ch_n036h_ece_obs_rut_1);
        ch036ObsRut2 = (CheckBox) findViewById(R.id.ch_n036h_ece_obs_rut_2);
        // Same pattern, storing 0 to 2 in obstaculos_ruta.
        ch036ObsRut0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut1.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 0;
            } else {
                if(ch036ObsRut1.isChecked()==false && ch036ObsRut2.isChecked()==false) obstaculos_ruta = -1;
            }
        });
        ch036ObsRut1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 1;
            } else {
                if(ch036ObsRut0.isChecked()==false && ch036ObsRut2.isChecked()==false) obstaculos_ruta = -1;
            }
        });
        ch036ObsRut2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036ObsRut0.setChecked(false);
                ch036ObsRut1.setChecked(false);
                obstaculos_ruta = 2;
            } else {
                if(ch036ObsRut0.isChecked()==false && ch036ObsRut1.isChecked()==false) obstaculos_ruta = -1;
            }
        });

        ch036OtrFac0 = (CheckBox) findViewById(R.id.ch_n036h_ece_otr_fac_0);
        ch036OtrFac1 = (CheckBox) findViewById(R.id.ch_n036h_ece_otr_fac_1);
        ch036OtrFac2 = (CheckBox) findViewById(R.id.ch_n036h_ece_otr_fac_2);
        // Same pattern, storing 0 to 2 in otros_factores.
        ch036OtrFac0.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac1.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 0;
            } else {
                if(ch036OtrFac1.isChecked()==false && ch036OtrFac2.isChecked()==false) otros_factores = -1;
            }
        });
        ch036OtrFac1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 1;
            } else {
                if(ch036OtrFac0.isChecked()==false && ch036OtrFac2.isChecked()==false) otros_factores = -1;
            }
        });
        ch036OtrFac2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                ch036OtrFac0.setChecked(false);
                ch036OtrFac1.setChecked(false);
                otros_factores = 2;
            } else {
                if(ch036OtrFac0.isChecked()==false && ch036OtrFac1.isChecked()==false) otros_factores = -1;
            }
        });

        // This must run after every listener is registered. Restoring the data works by calling
        // setChecked on the boxes, and the listeners then set the byte fields that a later save
        // writes out.
        loadModuleData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returning true makes the inflated save/cancel menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Intent carries no extras and serves only as the result payload for setResult.
        Intent result = new Intent();
        switch (id){
            case R.id.option_cancel:
            case android.R.id.home:
                // This is the second press within the window: the screen closes with
                // RESULT_CANCELED and nothing is saved.
                if (this.doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED, result);
                    finish();
                    return true;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                // After 2000 ms the flag clears, so a later single press only shows the toast
                // again.
                new android.os.Handler().postDelayed(
                        () -> doubleBackToExitPressedOnce = false, 2000);
                // After a first press, control falls through to the superclass call below.
                break;

            case R.id.option_save:
                // The result code 20367 is set before the save and is delivered whether or not the
                // save succeeds. Only the toast tells the user about a failure.
                setResult(20367, result);
                if (saveModuleData() == false){
                    ///Error on sending info for BD
                    Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                }
                // The screen closes after the save attempt whether it succeeded or not.
                finish();
                break;

        }

        // Reached after the first cancel press, after a save, and for any other item id.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same two-press rule as the cancel menu item, but it closes
        // through the default back handling instead of an explicit setResult.
        if (this.doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new android.os.Handler().postDelayed(
                () -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Returns true only if the XML is built and the insert or update succeeds. Any exception,
     * including one from the data source, returns false. On a first insert it also sets st_id, so
     * later saves update the same row.
     */
    private boolean saveModuleData() {
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            // The modulo element is written and closed at once, and the other elements follow it
            // as siblings. loadModuleData only checks its id attribute, so order and nesting
            // matter only for that check.
            xmlSerializer.startTag("", "modulo");
            xmlSerializer.attribute("", "id", "empuje_con");
            // loadModuleData matches this id exactly and ignores stored XML that carries any other
            // id.
            xmlSerializer.endTag("", "modulo");

            xmlSerializer.startTag("", "nombre");
            xmlSerializer.attribute("", "value", "text");
            // The text is written as CDATA, so characters such as < or & need no escaping. On
            // load, any literal CDATA markers found in text are stripped.
            xmlSerializer.cdsect(txt036Subtarea.getText().toString());
            xmlSerializer.endTag("", "nombre");

            xmlSerializer.startTag("", "observaciones");
            xmlSerializer.attribute("", "value", "text");
            xmlSerializer.cdsect(txt036Observaciones.getText().toString());
            xmlSerializer.endTag("", "observaciones");

            // -1 is treated as "no value" and written as is. Any other value is clamped into the
            // picker's range.
            float pesoCarga = np036PesoCarga.getValue();
            boolean hasChanges = false;
            if (pesoCarga != -1) {
                // Example: if the picker's range were 0 to 50, a value of 62.5 would be written as
                // 50.0 and hasChanges would trigger the toast below.
                if (pesoCarga < np036PesoCarga.getMinValue()) {
                    pesoCarga = np036PesoCarga.getMinValue();
                    hasChanges = true;
                } else {
                    if (pesoCarga > np036PesoCarga.getMaxValue()) {
                        pesoCarga = np036PesoCarga.getMaxValue();
                        hasChanges = true;
                    }
                }
            }
            xmlSerializer.startTag("", "peso_carga");
            // String.valueOf on a float always writes a decimal, for example 20.0, which
            // Float.parseFloat reads back on load.
            xmlSerializer.attribute("", "value", String.valueOf(pesoCarga));
            xmlSerializer.endTag("", "peso_carga");

            xmlSerializer.startTag("", "carga_excede");
            // Written as the text of the byte, so an empty group is stored as "-1". On load, that
            // value matches no case and leaves every box unchecked.
            xmlSerializer.attribute("", "value", String.valueOf(carga_excede));
            xmlSerializer.endTag("", "carga_excede");

            xmlSerializer.startTag("", "tipo_equipo");
            xmlSerializer.attribute("", "value", String.valueOf(tipo_equipo));
            xmlSerializer.endTag("", "tipo_equipo");

            xmlSerializer.startTag("", "postura");
            xmlSerializer.attribute("", "value", String.valueOf(postura));
            xmlSerializer.endTag("", "postura");

            xmlSerializer.startTag("", "mano_carga");
            xmlSerializer.attribute("", "value", String.valueOf(mano_carga));
            xmlSerializer.endTag("", "mano_carga");

            xmlSerializer.startTag("", "patron_trabajo");
            xmlSerializer.attribute("", "value", String.valueOf(patron_trabajo));
            xmlSerializer.endTag("", "patron_trabajo");

            xmlSerializer.startTag("", "distancia_viaje");
            xmlSerializer.attribute("", "value", String.valueOf(distancia_viaje));
            xmlSerializer.endTag("", "distancia_viaje");

            xmlSerializer.startTag("", "condicion_equipo");
            xmlSerializer.attribute("", "value", String.valueOf(condicion_equipo));
            xmlSerializer.endTag("", "condicion_equipo");

            xmlSerializer.startTag("", "superficie_trabajo");
            xmlSerializer.attribute("", "value", String.valueOf(superficie_trabajo));
            xmlSerializer.endTag("", "superficie_trabajo");

            xmlSerializer.startTag("", "obstaculos_ruta");
            xmlSerializer.attribute("", "value", String.valueOf(obstaculos_ruta));
            xmlSerializer.endTag("", "obstaculos_ruta");

            xmlSerializer.startTag("", "otros_factores");
            xmlSerializer.attribute("", "value", String.valueOf(otros_factores));
            xmlSerializer.endTag("", "otros_factores");

            // Flushing pushes all buffered output into the StringWriter before writer.toString()
            // is read below.
            xmlSerializer.flush();

            // Tells the user that the saved weight differs from what the picker showed.
            if (hasChanges) {
                Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }


            boolean result = true;
            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openW();
            // The subtask name is repeated here from the same text field that fills the nombre
            // element.
            ErgoIBVSubtarea subtask = new ErgoIBVSubtarea(txt036Subtarea.getText().toString(), "", this.ta_id,
                    this.subtaskModule, "");
            // The whole form is stored as this single XML string. loadModuleData parses the same
            // string back into the views.
            subtask.setXml(writer.toString());
            if (this.st_id == -1) {
                // The returned id is kept in st_id, so a second save in the same session takes the
                // update branch. A result of -1 is treated as a failed insert.
                this.st_id = dataSource.insertSubtask(subtask);
                if (this.st_id == -1) result = false;
            } else {
                subtask.setId(this.st_id);
                // An update count of 0 is treated as failure, for example when no row has that id.
                if (dataSource.updateSubtask(subtask) == 0) result = false;
            }

            dataSource.close();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores a stored subtask into the views. Text fields are set directly, and checkbox groups
     * are set through setChecked, so their listeners rebuild the byte fields. An exception is
     * logged and leaves whatever was already restored in place.
     */
    private void loadModuleData() {
        // A new subtask has nothing to load. This early return also skips the keyboard-hiding step
        // at the end.
        if(st_id == -1) return;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();



            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openR();
            // The data source is closed as soon as the row is read, because parsing only needs the
            // XML string.
            ErgoIBVSubtarea subtask =  dataSource.getSubtaskById(this.st_id);
            dataSource.close();
            Reader subtaskXML = new StringReader(subtask.getXml());

            parser.setInput(subtaskXML);

            // The parser is driven as a pull loop: each pass handles the current event and then
            // calls next() until END_DOCUMENT.
            int eventType = parser.getEventType();
            // Holds the most recent text content until the closing tag of nombre or observaciones
            // consumes it and clears it.
            String value = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only the modulo element is checked at the start tag. All other fields
                        // are applied at their end tags.
                        if(parser.getName().equals("modulo")){
                            // If the id does not match, the method returns without restoring any
                            // more fields and without hiding the keyboard.
                            if(parser.getAttributeValue("", "id").equals("empuje_con") == false){
                                //Means that its the incorrect task
                                return;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text events also occur for whitespace between elements, so value may
                        // hold a newline when an empty element closes.
                        value = parser.getText();
                        // Removes any literal CDATA markers that survive as text, leaving only the
                        // content.
                        value = value.replace("<![CDATA[", "").replace("]]>", "");
                        break;
                    case XmlPullParser.END_TAG:
                        switch (parser.getName()) {
                            case "nombre":
                                // An empty value or a lone newline leaves the field as it is, so
                                // an empty stored name does not overwrite the view.
                                if (value.length() > 0 && value.equals("\n") == false)
                                    txt036Subtarea.setText(value);
                                // Clearing value here keeps this text from carrying over into the
                                // next text field's end tag.
                                value = "";
                                break;
                            case "observaciones":
                                if (value.length() > 0 && value.equals("\n") == false)
                                    txt036Observaciones.setText(value);
                                value = "";
                                break;
                            case "peso_carga":
                                // The attribute is read when the element's end tag arrives.
                                // Float.parseFloat throws on an unparsable value, which sends
                                // control to the catch block and stops the restore.
                                String pesoCarga = parser.getAttributeValue("", "value");
                                this.np036PesoCarga.setValue(Float.parseFloat(pesoCarga));
                                break;
                            case "carga_excede":
                                // Stored values 0 and 1 check the matching box. Any other value,
                                // including -1, leaves the group unchecked, so carga_excede keeps
                                // its initial -1.
                                byte auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                // Checking a box here fires its listener, which clears the partner
                                // and sets carga_excede to the same index.
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036CarExc0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036CarExc1.setChecked(true);
                                        break;
                                }
                                break;
                            case "tipo_equipo":
                                // auxIndex was declared in the carga_excede case. It is reused by
                                // every later case because the cases share one switch scope.
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036TipEqp0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036TipEqp1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036TipEqp2.setChecked(true);
                                        break;
                                }
                                break;
                            case "postura":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036Pos0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036Pos1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036Pos2.setChecked(true);
                                        break;
                                }
                                break;
                            case "mano_carga":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036ManCar0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036ManCar1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036ManCar2.setChecked(true);
                                        break;
                                }
                                break;
                            case "patron_trabajo":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036PatTra0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036PatTra1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036PatTra2.setChecked(true);
                                        break;
                                }
                                break;
                            case "distancia_viaje":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036DisVje0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036DisVje1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036DisVje2.setChecked(true);
                                        break;
                                }
                                break;
                            case "condicion_equipo":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036ConEqp0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036ConEqp1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036ConEqp2.setChecked(true);
                                        break;
                                }
                                break;
                            case "superficie_trabajo":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036SupTra0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036SupTra1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036SupTra2.setChecked(true);
                                        break;
                                }
                                break;
                            case "obstaculos_ruta":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036ObsRut0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036ObsRut1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036ObsRut2.setChecked(true);
                                        break;
                                }
                                break;
                            case "otros_factores":
                                auxIndex = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (auxIndex) {
                                    case 0:
                                        this.ch036OtrFac0.setChecked(true);
                                        break;
                                    case 1:
                                        this.ch036OtrFac1.setChecked(true);
                                        break;
                                    case 2:
                                        this.ch036OtrFac2.setChecked(true);
                                        break;
                                }
                                break;

                        }
                        break;
                }
                eventType = parser.next();
            }
            // This is reached only when parsing runs to END_DOCUMENT, not after the early return
            // or an exception.
            subtaskXML.close();
        }catch (Exception e) {
            // Only the exception message is logged, so a failure here leaves the form partly
            // filled with no message shown to the user.
            Log.e("ErgoIBV", e.getMessage());
        }


        // Hides the soft keyboard that restoring the fields could leave open, but only if some
        // view currently has focus.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    focus.getWindowToken(),
                    0
            );
        }
    }
}
