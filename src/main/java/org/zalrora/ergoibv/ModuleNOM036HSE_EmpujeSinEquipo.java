/*
 * Provides an Android screen that edits one subtask form: a name, observations, a load weight from
 * a number picker and eight three-option answers, each held in a byte field. onCreate reads the
 * parent task and subtask ids from the launching Intent and binds the views. It then makes every
 * trio of check boxes behave as a single choice that writes 0, 1 or 2 into its field, or -1 when
 * none is ticked, and finally calls loadModuleData. loadModuleData parses the subtask's stored XML
 * and ticks boxes, so the listeners must already be attached for the byte fields to be restored.
 * The save menu item runs saveModuleData, which writes the same fields back as XML and inserts or
 * updates the subtask through ErgoIBVDataSource. Cancel, home and back each need two presses
 * within two seconds.
 */
package org.zalrora.ergoibv;

import android.annotation.SuppressLint;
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

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("FieldCanBeLocal")
public class ModuleNOM036HSE_EmpujeSinEquipo extends AppCompatActivity {
    /**
     * Set by the first cancel, home or back press and cleared by a Handler callback 2000 ms later;
     * a press while it is true leaves the screen. onBackPressed and the menu items share it, so a
     * menu cancel followed quickly by the back key also exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Module identifier stored with the subtask; it comes from the launching Intent and falls back
     * to R.id.nom_036_ese when the extra is absent.
     */
    private int subtaskModule = -1;
    /**
     * Parent task id and subtask id from the Intent. An st_id of -1 marks a new subtask, so
     * saveModuleData inserts instead of updating and loadModuleData has nothing to read; after a
     * successful insert it holds the new row id.
     */
    private long ta_id,st_id;

    /**
     * Each byte field records the choice of one three-box group: 0, 1 or 2 for the ticked box, -1
     * when none is ticked. Only the check box listeners write them, so restoring saved data has to
     * go through setChecked.
     */
    private byte tipo_actividad = -1;
    private byte postura = -1;
    private byte mano_carga = -1;
    private byte patron_trabajo = -1;
    private byte distancia_viaje = -1;
    private byte superficie_trabajo = -1;
    private byte obstaculos_ruta = -1;
    private byte otros_factores = -1;

    private EditText txt036Subtarea, txt036Observaciones;
    private CheckBox ch036TipAct0, ch036TipAct1, ch036TipAct2, ch036Pos0, ch036Pos1, ch036Pos2;
    private CheckBox ch036PatTra0, ch036PatTra1, ch036PatTra2, ch036DisVje0, ch036DisVje1, ch036DisVje2;
    private CheckBox ch036SupTra0, ch036SupTra1, ch036SupTra2, ch036ObsRut0, ch036ObsRut1, ch036ObsRut2;
    private CheckBox ch036OtrFac0, ch036OtrFac1, ch036OtrFac2, ch036ManCar0, ch036ManCar1, ch036ManCar2;
    /**
     * Load weight input; on save its value is clamped to the picker's range unless it is the -1
     * sentinel.
     */
    private ErgoIBVNumberPicker np036PesoCarga;

    // region Lifecycle Override Methods
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_nom036_hse_empuje_sin_equipo);

        //Graphic toolbar creation section
        ActionBar myActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar, and the toolbar
        // setup is skipped in that case.
        if(myActionBar != null) {
            myActionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            myActionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            myActionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Find views and respective values
        Intent intent = getIntent();
        subtaskModule = intent.getIntExtra("subtask_module", R.id.nom_036_ese);
        ta_id = intent.getLongExtra("ta_id",-1);
        // Without a parent task id there is nothing to attach the subtask to, so the activity is
        // closed; finish() only requests the close, so the rest of this method still runs.
        if(ta_id == -1) {finish();}
        // When the extra is absent, st_id stays -1 and the screen starts as a new, blank subtask.
        st_id = intent.getLongExtra("st_id",-1);
        txt036Subtarea = findViewById(R.id.txt_n036h_ese_subtarea);
        txt036Observaciones = findViewById(R.id.txt_n036h_ese_observaciones);
        np036PesoCarga = findViewById(R.id.np_n036h_ese_pesocarga);
        ch036TipAct0 = findViewById(R.id.ch_n036h_ese_tip_act_0);
        ch036TipAct1 = findViewById(R.id.ch_n036h_ese_tip_act_1);
        ch036TipAct2 = findViewById(R.id.ch_n036h_ese_tip_act_2);

        // The three boxes of each group act like radio buttons. Ticking box 0 unticks the other
        // two and stores 0. Those setChecked(false) calls fire the sibling listeners with b false,
        // but they see box 0 ticked and leave the field alone. A box that is already unticked
        // fires nothing, since the listener runs only on a state change. Unticking box 0 by hand
        // while no sibling is ticked resets the field to -1.
        ch036TipAct0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036TipAct1.setChecked(false);
                ch036TipAct2.setChecked(false);
                // The assignment comes after the sibling unticks, so the field ends at this box's
                // index whatever the cascaded listeners did.
                tipo_actividad = 0;
            }
            else{
                if(!(ch036TipAct1.isChecked() || ch036TipAct2.isChecked())){
                    tipo_actividad = -1;
                }
            }
        });

        // Trace: with box 0 ticked, ticking box 1 unticks box 0, whose listener finds box 1 ticked
        // and keeps the field. It then unticks box 2 with no callback, because box 2 was already
        // unticked, and finally stores 1.
        ch036TipAct1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036TipAct0.setChecked(false);
                ch036TipAct2.setChecked(false);
                tipo_actividad = 1;
            }
            else{
                if(!(ch036TipAct0.isChecked() || ch036TipAct2.isChecked())){
                    tipo_actividad = -1;
                }
            }
        });

        ch036TipAct2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036TipAct0.setChecked(false);
                ch036TipAct1.setChecked(false);
                tipo_actividad = 2;
            }
            else{
                if(!(ch036TipAct0.isChecked() || ch036TipAct1.isChecked())){
                    tipo_actividad = -1;
                }
            }
        });

        ch036Pos0 = findViewById(R.id.ch_n036h_ese_pos_0);
        ch036Pos1 = findViewById(R.id.ch_n036h_ese_pos_1);
        ch036Pos2 = findViewById(R.id.ch_n036h_ese_pos_2);

        // Posture group, same single-choice pattern, writing postura; loadModuleData restores it
        // by ticking one of these three boxes.
        ch036Pos0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036Pos1.setChecked(false);
                ch036Pos2.setChecked(false);
                postura = 0;
            }
            else{
                if(!(ch036Pos1.isChecked() || ch036Pos2.isChecked())){
                    postura = -1;
                }
            }
        });

        ch036Pos1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036Pos0.setChecked(false);
                ch036Pos2.setChecked(false);
                postura = 1;
            }
            else{
                if(!(ch036Pos0.isChecked() || ch036Pos2.isChecked())){
                    postura = -1;
                }
            }
        });

        ch036Pos2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036Pos0.setChecked(false);
                ch036Pos1.setChecked(false);
                postura = 2;
            }
            else{
                if(!(ch036Pos0.isChecked() || ch036Pos1.isChecked())){
                    postura = -1;
                }
            }
        });

        ch036ManCar0 = findViewById(R.id.ch_n036h_ese_man_car_0);
        ch036ManCar1 = findViewById(R.id.ch_n036h_ese_man_car_1);
        ch036ManCar2 = findViewById(R.id.ch_n036h_ese_man_car_2);

        // Mano_carga group, same pattern; the field holds the index of the ticked box or -1.
        ch036ManCar0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ManCar1.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 0;
            }
            else{
                if(!(ch036ManCar1.isChecked() || ch036ManCar2.isChecked())){
                    mano_carga = -1;
                }
            }
        });

        ch036ManCar1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ManCar0.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 1;
            }
            else{
                if(!(ch036ManCar0.isChecked() || ch036ManCar2.isChecked())){
                    mano_carga = -1;
                }
            }
        });

        ch036ManCar2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ManCar0.setChecked(false);
                ch036ManCar1.setChecked(false);
                mano_carga = 2;
            }
            else{
                if(!(ch036ManCar0.isChecked() || ch036ManCar1.isChecked())){
                    mano_carga = -1;
                }
            }
        });

        ch036PatTra0 = findViewById(R.id.ch_n036h_ese_pat_tra_0);
        ch036PatTra1 = findViewById(R.id.ch_n036h_ese_pat_tra_1);
        ch036PatTra2 = findViewById(R.id.ch_n036h_ese_pat_tra_2);

        // Patron_trabajo group, same pattern and the same -1 rule when the last ticked box is
        // cleared.
        ch036PatTra0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036PatTra1.setChecked(false);
                ch036PatTra2.setChecked(false);
                patron_trabajo = 0;
            }
            else{
                if(!(ch036PatTra1.isChecked() || ch036PatTra2.isChecked())){
                    patron_trabajo = -1;
                }
            }
        });

        ch036PatTra1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036PatTra0.setChecked(false);
                ch036PatTra2.setChecked(false);
                patron_trabajo = 1;
            }
            else{
                if(!(ch036PatTra0.isChecked() || ch036PatTra2.isChecked())){
                    patron_trabajo = -1;
                }
            }
        });

        ch036PatTra2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036PatTra0.setChecked(false);
                ch036PatTra1.setChecked(false);
                patron_trabajo = 2;
            }
            else{
                if(!(ch036PatTra0.isChecked() || ch036PatTra1.isChecked())){
                    patron_trabajo = -1;
                }
            }
        });

        ch036DisVje0 = findViewById(R.id.ch_n036h_ese_dis_vje_0);
        ch036DisVje1 = findViewById(R.id.ch_n036h_ese_dis_vje_1);
        ch036DisVje2 = findViewById(R.id.ch_n036h_ese_dis_vje_2);

        // Distancia_viaje group, same pattern; only the box whose listener fires with b true
        // changes the stored index.
        ch036DisVje0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036DisVje1.setChecked(false);
                ch036DisVje2.setChecked(false);
                distancia_viaje = 0;
            }
            else{
                if(!(ch036DisVje1.isChecked() || ch036DisVje2.isChecked())){
                    distancia_viaje = -1;
                }
            }
        });

        ch036DisVje1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036DisVje0.setChecked(false);
                ch036DisVje2.setChecked(false);
                distancia_viaje = 1;
            }
            else{
                if(!(ch036DisVje0.isChecked() || ch036DisVje2.isChecked())){
                    distancia_viaje = -1;
                }
            }
        });

        ch036DisVje2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036DisVje0.setChecked(false);
                ch036DisVje1.setChecked(false);
                distancia_viaje = 2;
            }
            else{
                if(!(ch036DisVje0.isChecked() || ch036DisVje1.isChecked())){
                    distancia_viaje = -1;
                }
            }
        });

        ch036SupTra0 = findViewById(R.id.ch_n036h_ese_sup_tra_0);
        ch036SupTra1 = findViewById(R.id.ch_n036h_ese_sup_tra_1);
        ch036SupTra2 = findViewById(R.id.ch_n036h_ese_sup_tra_2);

        // Superficie_trabajo group, same pattern.
        ch036SupTra0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036SupTra1.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 0;
            }
            else{
                if(!(ch036SupTra1.isChecked() || ch036SupTra2.isChecked())){
                    superficie_trabajo = -1;
                }
            }
        });

        ch036SupTra1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036SupTra0.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 1;
            }
            else{
                if(!(ch036SupTra0.isChecked() || ch036SupTra2.isChecked())){
                    superficie_trabajo = -1;
                }
            }
        });

        ch036SupTra2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036SupTra0.setChecked(false);
                ch036SupTra1.setChecked(false);
                superficie_trabajo = 2;
            }
            else{
                if(!(ch036SupTra0.isChecked() || ch036SupTra1.isChecked())){
                    superficie_trabajo = -1;
                }
            }
        });

        ch036ObsRut0 = findViewById(R.id.ch_n036h_ese_obs_rut_0);
        ch036ObsRut1 = findViewById(R.id.ch_n036h_ese_obs_rut_1);
        ch036ObsRut2 = findViewById(R.id.ch_n036h_ese_obs_rut_2);

        // Obstaculos_ruta group, same pattern.
        ch036ObsRut0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ObsRut1.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 0;
            }
            else{
                if(!(ch036ObsRut1.isChecked() || ch036ObsRut2.isChecked())){
                    obstaculos_ruta = -1;
                }
            }
        });

        ch036ObsRut1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ObsRut0.setChecked(false);
                ch036ObsRut2.setChecked(false);
                obstaculos_ruta = 1;
            }
            else{
                if(!(ch036ObsRut0.isChecked() || ch036ObsRut2.isChecked())){
                    obstaculos_ruta = -1;
                }
            }
        });

        ch036ObsRut2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036ObsRut0.setChecked(false);
                ch036ObsRut1.setChecked(false);
                obstaculos_ruta = 2;
            }
            else{
                if(!(ch036ObsRut0.isChecked() || ch036ObsRut1.isChecked())){
                    obstaculos_ruta = -1;
                }
            }
        });

        ch036OtrFac0 = findViewById(R.id.ch_n036h_ese_otr_fac_0);
        ch036OtrFac1 = findViewById(R.id.ch_n036h_ese_otr_fac_1);
        ch036OtrFac2 = findViewById(R.id.ch_n036h_ese_otr_fac_2);

        // Otros_factores group, same pattern; this is the last group serialized by saveModuleData.
        ch036OtrFac0.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036OtrFac1.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 0;
            }
            else{
                if(!(ch036OtrFac1.isChecked() || ch036OtrFac2.isChecked())){
                    otros_factores = -1;
                }
            }
        });

        ch036OtrFac1.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036OtrFac0.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 1;
            }
            else{
                if(!(ch036OtrFac0.isChecked() || ch036OtrFac2.isChecked())){
                    otros_factores = -1;
                }
            }
        });

        ch036OtrFac2.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                ch036OtrFac0.setChecked(false);
                ch036OtrFac1.setChecked(false);
                otros_factores = 2;
            }
            else{
                if(!(ch036OtrFac0.isChecked() || ch036OtrFac1.isChecked())){
                    otros_factores = -1;
                }
            }
        });

        // Must run after every listener is attached: loading ticks boxes with setChecked(true),
        // and only the listeners copy those choices into the byte fields. Loading earlier would
        // leave the fields at -1, and a later save would then write -1 for every group.
        loadModuleData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Show the save menu in action bar
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returning true makes the inflated save and cancel items appear in the action bar.
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        Intent resultForTaskDetail = new Intent();
        switch(mi.getItemId()) {
            case android.R.id.home:
            case R.id.option_cancel:
                // Second press within 2000 ms of the first: report RESULT_CANCELED with an empty
                // Intent and close.
                if (doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED, resultForTaskDetail);
                    finish();
                    return true;
                }
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                // Clears the flag after 2000 ms, so two presses further apart than that each only
                // show the toast again.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                break;
            case R.id.option_save:
                // The result code 20367 is set before saving, so the caller receives it even when
                // saveModuleData returns false. The error toast is the only sign of failure, and
                // the screen closes in either case.
                setResult(20367, resultForTaskDetail);
                if(!saveModuleData()){
                    Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onBackPressed() {
        // Only the second press within 2000 ms runs the default back behavior, which finishes the
        // activity without setResult being called here.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }

    }

    //endregion

    private boolean saveModuleData(){
        try
        {
            // Stays true unless the database insert or update reports failure; an exception skips
            // it and returns false instead.
            boolean isOk = true;

            //Generating the XML For Storage
            XmlSerializer xml = Xml.newSerializer();
            StringWriter xmlGen = new StringWriter();
            xml.setOutput(xmlGen);

            // loadModuleData compares this id and stops on any other value, so both strings must
            // stay identical.
            xml.startTag("","modulo");
            xml.attribute("","id","empuje_sin");
            xml.endTag("","modulo");

            xml.startTag("","nombre");
            xml.attribute("","value","text");
            // CDATA keeps markup characters typed by the user, such as < or &, from being parsed
            // as XML when the form is loaded.
            xml.cdsect(txt036Subtarea.getText().toString());
            xml.endTag("","nombre");

            xml.startTag("","observaciones");
            xml.attribute("","value","text");
            xml.cdsect(txt036Observaciones.getText().toString());
            xml.endTag("","observaciones");

            // -1 is kept as is and means no weight; any other value is clamped to the picker's
            // range. For example, with a maximum of 100 a value of 130 is stored as 100, and
            // oChange makes a toast appear after serialization.
            float pesoCarga = np036PesoCarga.getValue();
            boolean oChange = false;
            if(pesoCarga != -1){
                if(pesoCarga < np036PesoCarga.getMinValue()) {
                    pesoCarga = np036PesoCarga.getMinValue();
                    oChange = true;
                }
                else {
                    if(pesoCarga > np036PesoCarga.getMaxValue()) {
                        pesoCarga = np036PesoCarga.getMaxValue();
                        oChange = true;
                    }
                }
            }

            xml.startTag("","peso_carga");
            // String.valueOf on a float always includes a decimal point, so 25 is written as
            // "25.0", which Float.parseFloat reads back on load.
            xml.attribute("","value",String.valueOf(pesoCarga));
            xml.endTag("","peso_carga");

            // Bytes are written as decimal text, -1 included, so a group with no choice comes back
            // with no box ticked.
            xml.startTag("","tipo_actividad");
            xml.attribute("","value",String.valueOf(tipo_actividad));
            xml.endTag("","tipo_actividad");

            xml.startTag("","postura");
            xml.attribute("","value",String.valueOf(postura));
            xml.endTag("","postura");

            xml.startTag("","mano_carga");
            xml.attribute("","value",String.valueOf(mano_carga));
            xml.endTag("","mano_carga");

            xml.startTag("","patron_trabajo");
            xml.attribute("","value",String.valueOf(patron_trabajo));
            xml.endTag("","patron_trabajo");

            xml.startTag("","distancia_viaje");
            xml.attribute("","value",String.valueOf(distancia_viaje));
            xml.endTag("","distancia_viaje");

            xml.startTag("","superficie_trabajo");
            xml.attribute("","value",String.valueOf(superficie_trabajo));
            xml.endTag("","superficie_trabajo");

            xml.startTag("","obstaculos_ruta");
            xml.attribute("","value",String.valueOf(obstaculos_ruta));
            xml.endTag("","obstaculos_ruta");

            xml.startTag("","otros_factores");
            xml.attribute("","value",String.valueOf(otros_factores));
            xml.endTag("","otros_factores");

            // Pushes any buffered output into xmlGen; without it, toString could miss the last
            // elements.
            xml.flush();

            // The toast tells the user that the weight was adjusted to the picker's range before
            // storing.
            if(oChange) Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();

            ErgoIBVDataSource subtaskDataSource = new ErgoIBVDataSource(this);
            // Opened writable for this save and closed again on the normal path before returning.
            subtaskDataSource.openW();

            //Creating a new subtask
            ErgoIBVSubtarea subtask = new ErgoIBVSubtarea(txt036Subtarea.getText().toString(),"", ta_id, subtaskModule, "");
            subtask.setXml(xmlGen.toString());

            // New subtask: insertSubtask returns the new id or -1. Keeping the id in st_id makes a
            // second save on this screen update that row instead of inserting again.
            if(st_id == -1) {
                st_id = subtaskDataSource.insertSubtask(subtask);
                if(st_id == -1) {isOk = false;}
            }
            else{
                subtask.setId(st_id);
                // An update count of 0 means no row matched st_id, and the save is reported as
                // failed.
                if(subtaskDataSource.updateSubtask(subtask) == 0) {isOk = false;}
            }
            subtaskDataSource.close();

            return isOk;
        }
        catch (Exception e)
        {
            // Any exception from serialization or the database makes the save report failure,
            // which shows the error toast in onOptionsItemSelected.
            return false;
        }
    }

    @SuppressLint("Recycle")
    private void loadModuleData(){
        // A new subtask has nothing stored yet, so the form keeps its blank defaults and the
        // keyboard code below is skipped.
        if(st_id == -1){
            return;
        }
        else{
            try {
                //Recovering subtask parameters
                XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
                ErgoIBVDataSource subtaskDataSource = new ErgoIBVDataSource(this);
                subtaskDataSource.openR();
                ErgoIBVSubtarea subtask = subtaskDataSource.getSubtaskById(st_id);
                // The data source is closed before parsing; only the XML string is needed after
                // this point.
                subtaskDataSource.close();
                StringReader xmlData = new StringReader(subtask.getXml());
                xmlParser.setInput(xmlData);

                // Walks every parser event. Text is buffered in txtTmp on TEXT and applied when
                // the nombre or observaciones end tag arrives; every other field is read from the
                // value attribute when its end tag is reached.
                int eventor = xmlParser.getEventType();
                String txtTmp = "";

                while (eventor != XmlPullParser.END_DOCUMENT){
                    switch (eventor){
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if(xmlParser.getName().equals("modulo")){
                                // A different module id means the XML belongs to another form
                                // type, so loading stops and the fields keep their defaults; this
                                // return also skips hiding the keyboard.
                                if (!xmlParser.getAttributeValue("", "id").equals("empuje_sin")){
                                    return;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            switch (xmlParser.getName()) {
                                case "nombre":
                                    // Empty text or a lone newline leaves the view untouched;
                                    // txtTmp is cleared so the text cannot carry over to the next
                                    // text element.
                                    if (txtTmp.length() > 0 && !txtTmp.equals("\n")) {
                                        txt036Subtarea.setText(txtTmp);
                                    }
                                    txtTmp = "";
                                    break;
                                case "observaciones":
                                    if (txtTmp.length() > 0 && !txtTmp.equals("\n")) {
                                        txt036Observaciones.setText(txtTmp);
                                    }
                                    txtTmp = "";
                                    break;
                                case "peso_carga":
                                    // The picker receives the stored float, which is -1 when no
                                    // weight was saved.
                                    np036PesoCarga.setValue(Float.parseFloat(xmlParser.getAttributeValue("", "value")));
                                    break;
                                case "tipo_actividad":
                                    // setChecked(true) fires the group listener, which unticks the
                                    // siblings and stores the index in the byte field. A stored
                                    // -1, or any value outside 0 to 2, ticks nothing and the field
                                    // stays -1.
                                    byte tipoAct = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (tipoAct){
                                        case 0:
                                            ch036TipAct0.setChecked(true);
                                            break;
                                        case 1:
                                            ch036TipAct1.setChecked(true);
                                            break;
                                        case 2:
                                            ch036TipAct2.setChecked(true);
                                            break;
                                    }
                                    break;
                                case "postura":
                                    // This local shadows the field of the same name; the field is
                                    // still set, by the listener that setChecked fires.
                                    byte postura = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (postura){
                                        case 0:
                                            ch036Pos0.setChecked(true);
                                            break;
                                        case 1:
                                            ch036Pos1.setChecked(true);
                                            break;
                                        case 2:
                                            ch036Pos2.setChecked(true);
                                            break;
                                    }
                                    break;
                                case "mano_carga":
                                    byte manoCarga = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (manoCarga){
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
                                case "patron_trabajo":
                                    byte patronTrabajo = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (patronTrabajo){
                                        case 0:
                                            ch036PatTra0.setChecked(true);
                                            break;
                                        case 1:
                                            ch036PatTra1.setChecked(true);
                                            break;
                                        case 2:
                                            ch036PatTra2.setChecked(true);
                                            break;
                                    }
                                    break;
                                case "distancia_viaje":
                                    byte distanciaViaje = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (distanciaViaje){
                                        case 0:
                                            ch036DisVje0.setChecked(true);
                                            break;
                                        case 1:
                                            ch036DisVje1.setChecked(true);
                                            break;
                                        case 2:
                                            ch036DisVje2.setChecked(true);
                                            break;
                                    }
                                    break;
                                case "superficie_trabajo":
                                    byte supTrab = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (supTrab){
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
                                case "obstaculos_ruta":
                                    byte obsRuta = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (obsRuta){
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
                                case "otros_factores":
                                    byte factoresExtra = Byte.parseByte(xmlParser.getAttributeValue("", "value"));
                                    switch (factoresExtra){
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
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Any literal CDATA markers inside the text are removed, so only the
                            // enclosed characters reach the views.
                            txtTmp = xmlParser.getText().replace("<![CDATA[","");
                            txtTmp = txtTmp.replace("]]>","");
                            break;
                    }
                    // next() advances one event at a time; the loop ends once END_DOCUMENT is
                    // reported.
                    xmlParser.next();
                    eventor = xmlParser.getEventType();
                }
                xmlData.close();
            }
            catch (Exception e){
                // Parse or lookup failures are logged, and the form keeps whatever was applied
                // before the error.
                Log.e("ErgoIBV", e.getMessage());
            }

            //Hide Virtual Keyboard
            View focus = this.getCurrentFocus();
            if (focus != null){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(),0);
            }
        }
    }
}
