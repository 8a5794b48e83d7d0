/*
 * Captures one lifting subtask's assessment on an Android screen: name, observations, load weight,
 * lift frequency, and seven criteria, each chosen from a group of check boxes. onCreate reads the
 * task id and the optional subtask id from the launching Intent. It wires the check boxes so each
 * group holds at most one tick, then calls loadModuleData to fill the controls from the subtask's
 * stored XML. The seven byte criterion fields are the state shared by the listeners, the loader
 * and saveModuleData. Saving from the menu turns the controls into an XML string and inserts or
 * updates the subtask through ErgoIBVDataSource, then the screen closes; leaving any other way
 * needs two presses within two seconds.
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

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Restoring saved criteria works through the check-box listeners: loadModuleData only ticks boxes,
 * and each box's listener then sets its criterion field. So loadModuleData must run after every
 * listener in onCreate is attached, or the boxes would appear ticked while the fields stayed at
 * -1.
 */
public class ModuleNOM036HSE_Levantamiento
    extends 
        AppCompatActivity
{

/****************************
 * VARIABLES GLOBALES 
 ****************************/

    //Regresar dos veces para salir
    boolean doubleBackToExitPressedOnce = false;

    //Tarea
    private long 			ta_id;

    //Módulos
    private int             subtaskModule = -1;

    //Subtarea
    private long 			st_id;
    /**
     * Its text is written as the nombre element of the XML and is also the first constructor
     * argument of the ErgoIBVSubtarea built in saveModuleData, so the same string is stored in
     * both places.
     */
    private EditText        txt036Subtarea;

    //Criterios
    private byte            distancia_horizontal = -1;
    /**
     * Each criterion field, distancia_horizontal above included, holds the 0-based index of the
     * ticked box in its group, or -1 when no box is ticked. The listeners keep it in step with the
     * boxes, and saveModuleData writes the number as it is, so an unanswered criterion is stored
     * as -1.
     */
    private byte            region_vertical = -1;
    private byte            torsion_lateral = -1;
    private byte            restricciones_posturales = -1;
    private byte            mano_carga = -1;
    private byte            superficie_trabajo = -1;
    private byte            otros_factores = -1;

    //Observaciones
    private EditText        txt036Observaciones;

    //Valores
    private ErgoIBVNumberPicker         np036PesoCarga;
    /**
     * Integer picker; saveModuleData casts its value to int before writing it, so the stored text
     * parses with Integer.parseInt when loadModuleData reads it back.
     */
    private ErgoIBVNumberPickerEntero   np036Frecuencia;

    //Checkboxes de distancia_horizontal:
    private CheckBox        ch036DistHor0,
                            ch036DistHor1,
                            ch036DistHor2,
                            ch036DistHor3;

    //Checkboxes de region_vertical:
    private CheckBox        ch036RegVer0,
                            ch036RegVer1,
                            ch036RegVer2,
                            ch036RegVer3;

    //Checkboxes de torsion_lateral:
    private CheckBox        ch036TorVer0,
                            ch036TorVer1,
                            ch036TorVer2;

    //Checkboxes de restricciones_posturales:
    private CheckBox        ch036ResPos0,
                            ch036ResPos1,
                            ch036ResPos2;

    //Checkboxes de mano_carga:
    private CheckBox        ch036ManCar0,
                            ch036ManCar1,
                            ch036ManCar2;

    //Checkboxes de superficie_trabajo:
    private CheckBox        ch036SupTra0,
                            ch036SupTra1,
                            ch036SupTra2;

    //Checkboxes de otros_factores:
    private CheckBox        ch036OtrFac0,
                            ch036OtrFac1,
                            ch036OtrFac2;

/****************************
 * MÉTODOS DE LA ACTIVIDAD 
 ****************************/

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        //Layout
        setContentView( R.layout.activity_module_nom036_hse_levantamiento );

        //Encontrar la Toolbar y mostrarla
        ActionBar dActionBar = getSupportActionBar();
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home and goes
        // through the same two-press exit as the cancel item.
        if( dActionBar!=null ) {
            //Reemplaza el ícono por una flecha hacia atras
            dActionBar.setHomeAsUpIndicator( R.drawable.icovolver );
            //Pone el nombre de la aplicación con un tab antes
            dActionBar.setTitle( "\t"+getResources().getString( R.string.app_name) );
            //Muestra la flecha hacia atrás y el texto
            dActionBar.setDisplayHomeAsUpEnabled( true );
        }

        //Tomar el valor de la tarea
        Intent dIntent = this.getIntent();
        // When the caller gives no subtask_module extra, R.id.nom_036_lev is used; the value is
        // passed unchanged into each saved ErgoIBVSubtarea.
        subtaskModule = dIntent.getIntExtra("subtask_module", R.id.nom_036_lev );
        this.ta_id = dIntent.getLongExtra("ta_id", -1);
        // A missing ta_id extra yields -1, and the activity is then asked to close.
        if( this.ta_id==-1 ) {
            //La tarea venía invalida: error, salir
            finish();
        }
        // A missing st_id leaves -1, which marks a new subtask: loadModuleData returns without
        // reading anything and saveModuleData inserts rather than updates.
        this.st_id = dIntent.getLongExtra("st_id", -1);

        //Controles
        this.txt036Subtarea = findViewById(R.id.txt_n036h_lev_subtarea);
        this.txt036Observaciones = findViewById(R.id.txt_n036h_lev_observaciones);
        this.np036PesoCarga = findViewById(R.id.np_n036h_lev_pesocarga);
        this.np036Frecuencia = findViewById(R.id.np_n036h_lev_frecuencia);
        this.ch036DistHor0 = findViewById(R.id.ch_n036h_lev_dist_hor_0);
        this.ch036DistHor1 = findViewById(R.id.ch_n036h_lev_dist_hor_1);
        this.ch036DistHor2 = findViewById(R.id.ch_n036h_lev_dist_hor_2);
        this.ch036DistHor3 = findViewById(R.id.ch_n036h_lev_dist_hor_3);
        // Each group of boxes acts like a radio group that may also be empty. Ticking a box
        // records its index and unticks the others. Unticking a box resets the field to -1 only
        // when no box of the group is left ticked.
        this.ch036DistHor0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                //Se dejan los demás sin selección
                distancia_horizontal = 0;
                // Each setChecked(false) here fires that box's own listener with isChecked false.
                // By then this box is already ticked, so that listener's all-unticked test fails
                // and it does not overwrite the 0 just stored.
                ch036DistHor1.setChecked(false);
                ch036DistHor2.setChecked(false);
                ch036DistHor3.setChecked(false);
            }else{
                 //Se comprueban los demás
                if(!ch036DistHor1.isChecked() && !ch036DistHor2.isChecked() && !ch036DistHor3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    distancia_horizontal = -1;
                }
            }   
        });
        // Here box 0 is unticked before the field is set, unlike in box 0's listener. The order
        // makes no difference, because the unticked box's listener sees box 1 already ticked and
        // leaves the field alone.
        this.ch036DistHor1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036DistHor0.setChecked(false);
                distancia_horizontal = 1;
                ch036DistHor2.setChecked(false);
                ch036DistHor3.setChecked(false);
            }else{
                // Reached both when the user clears box 1 directly and when another box of the
                // group unticks it. Only in the first case are all four boxes clear, so only then
                // does the field go to -1.
                if(!ch036DistHor0.isChecked() && !ch036DistHor2.isChecked() && !ch036DistHor3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    distancia_horizontal = -1;
                }
            } 
        });
        // Example: with box 0 ticked and distancia_horizontal at 0, tapping box 2 runs this
        // listener. It unticks box 0, whose listener sees box 2 ticked and does nothing, leaves
        // box 1 clear, stores 2, and keeps box 3 clear.
        this.ch036DistHor2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036DistHor0.setChecked(false);
                ch036DistHor1.setChecked(false);
                distancia_horizontal = 2;
                ch036DistHor3.setChecked(false);
            }else{
                if(!ch036DistHor0.isChecked() && !ch036DistHor1.isChecked() && !ch036DistHor3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    distancia_horizontal = -1;
                }
            } 
        });
        // Last of the four distance boxes, so distancia_horizontal ranges over -1, 0, 1, 2 and 3.
        this.ch036DistHor3.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036DistHor0.setChecked(false);
                ch036DistHor1.setChecked(false);
                ch036DistHor2.setChecked(false);
                distancia_horizontal = 3;
            }else{
                if(!ch036DistHor0.isChecked() && !ch036DistHor1.isChecked() && !ch036DistHor2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    distancia_horizontal = -1;
                }
            } 
        });
        // Region group: four boxes giving 0 to 3 in region_vertical. saveModuleData writes this
        // field under the region_levantamiento tag, and loadModuleData reads it back from that
        // same tag name.
        this.ch036RegVer0 = findViewById(R.id.ch_n036h_lev_reg_ver_0);
        this.ch036RegVer1 = findViewById(R.id.ch_n036h_lev_reg_ver_1);
        this.ch036RegVer2 = findViewById(R.id.ch_n036h_lev_reg_ver_2);
        this.ch036RegVer3 = findViewById(R.id.ch_n036h_lev_reg_ver_3);
        this.ch036RegVer0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                region_vertical = 0;
                ch036RegVer1.setChecked(false);
                ch036RegVer2.setChecked(false);
                ch036RegVer3.setChecked(false);
            }else{
                if(!ch036RegVer1.isChecked() && !ch036RegVer2.isChecked() && !ch036RegVer3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    region_vertical = -1;
                }
            } 
        });
        this.ch036RegVer1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036RegVer0.setChecked(false);
                region_vertical = 1;
                ch036RegVer2.setChecked(false);
                ch036RegVer3.setChecked(false);
            }else{
                if(!ch036RegVer0.isChecked() && !ch036RegVer2.isChecked() && !ch036RegVer3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    region_vertical = -1;
                }
            } 
        });
        this.ch036RegVer2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036RegVer0.setChecked(false);
                ch036RegVer1.setChecked(false);
                region_vertical = 2;
                ch036RegVer3.setChecked(false);
            }else{
                if(!ch036RegVer0.isChecked() && !ch036RegVer1.isChecked() && !ch036RegVer3.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    region_vertical = -1;
                }
            } 
        });
        this.ch036RegVer3.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036RegVer0.setChecked(false);
                ch036RegVer1.setChecked(false);
                ch036RegVer2.setChecked(false);
                region_vertical = 3;
            }else{
                if(!ch036RegVer0.isChecked() && !ch036RegVer1.isChecked() && !ch036RegVer2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    region_vertical = -1;
                }
            } 
        });
        // The remaining five groups have three boxes each, so their fields range over -1, 0, 1 and
        // 2. Their listeners untick the other two boxes before storing the index, which is
        // harmless for the reason given at distance box 1.
        this.ch036TorVer0 = findViewById(R.id.ch_n036h_lev_tor_ver_0);
        this.ch036TorVer1 = findViewById(R.id.ch_n036h_lev_tor_ver_1);
        this.ch036TorVer2 = findViewById(R.id.ch_n036h_lev_tor_ver_2);
        this.ch036TorVer0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036TorVer1.setChecked(false);
                ch036TorVer2.setChecked(false);
                torsion_lateral = 0;
            }else{
                if(!ch036TorVer1.isChecked() && !ch036TorVer2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    torsion_lateral = -1;
                }
            } 
        });
        this.ch036TorVer1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036TorVer0.setChecked(false);
                ch036TorVer2.setChecked(false);
                torsion_lateral = 1;
            }else{
                if(!ch036TorVer0.isChecked() && !ch036TorVer2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    torsion_lateral = -1;
                }
            } 
        });
        this.ch036TorVer2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036TorVer0.setChecked(false);
                ch036TorVer1.setChecked(false);
                torsion_lateral = 2;
            }else{
                if(!ch036TorVer0.isChecked() && !ch036TorVer1.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    torsion_lateral = -1;
                }
            } 
        });
        // Posture-restriction group; unlike the region group, its field name and XML tag name are
        // the same, restricciones_posturales.
        this.ch036ResPos0 = findViewById(R.id.ch_n036h_lev_res_pos_0);
        this.ch036ResPos1 = findViewById(R.id.ch_n036h_lev_res_pos_1);
        this.ch036ResPos2 = findViewById(R.id.ch_n036h_lev_res_pos_2);
        this.ch036ResPos0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ResPos1.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 0;
            }else{
                if(!ch036ResPos1.isChecked() && !ch036ResPos2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    restricciones_posturales = -1;
                }
            } 
        });
        this.ch036ResPos1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ResPos0.setChecked(false);
                ch036ResPos2.setChecked(false);
                restricciones_posturales = 1;
            }else{
                if(!ch036ResPos0.isChecked() && !ch036ResPos2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    restricciones_posturales = -1;
                }
            } 
        });
        this.ch036ResPos2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ResPos0.setChecked(false);
                ch036ResPos1.setChecked(false);
                restricciones_posturales = 2;
            }else{
                if(!ch036ResPos0.isChecked() && !ch036ResPos1.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    restricciones_posturales = -1;
                }
            } 
        });
        // Hand-load group, written and read under the mano_carga tag with the same -1 to 2 range.
        this.ch036ManCar0 = findViewById(R.id.ch_n036h_lev_man_car_0);
        this.ch036ManCar1 = findViewById(R.id.ch_n036h_lev_man_car_1);
        this.ch036ManCar2 = findViewById(R.id.ch_n036h_lev_man_car_2);
        this.ch036ManCar0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ManCar1.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 0;
            }else{
                if(!ch036ManCar1.isChecked() && !ch036ManCar2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    mano_carga = -1;
                }
            } 
        });
        this.ch036ManCar1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ManCar0.setChecked(false);
                ch036ManCar2.setChecked(false);
                mano_carga = 1;
            }else{
                if(!ch036ManCar0.isChecked() && !ch036ManCar2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    mano_carga = -1;
                }
            } 
        });
        this.ch036ManCar2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036ManCar0.setChecked(false);
                ch036ManCar1.setChecked(false);
                mano_carga = 2;
            }else{
                if(!ch036ManCar0.isChecked() && !ch036ManCar1.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    mano_carga = -1;
                }
            } 
        });
        this.ch036SupTra0 = findViewById(R.id.ch_n036h_lev_sup_tra_0);
        this.ch036SupTra1 = findViewById(R.id.ch_n036h_lev_sup_tra_1);
        this.ch036SupTra2 = findViewById(R.id.ch_n036h_lev_sup_tra_2);
        this.ch036SupTra0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036SupTra1.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 0;
            }else{
                if(!ch036SupTra1.isChecked() && !ch036SupTra2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    superficie_trabajo = -1;
                }
            } 
        });
        this.ch036SupTra1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036SupTra0.setChecked(false);
                ch036SupTra2.setChecked(false);
                superficie_trabajo = 1;
            }else{
                if(!ch036SupTra0.isChecked() && !ch036SupTra2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    superficie_trabajo = -1;
                }
            } 
        });
        this.ch036SupTra2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036SupTra0.setChecked(false);
                ch036SupTra1.setChecked(false);
                superficie_trabajo = 2;
            }else{
                if(!ch036SupTra0.isChecked() && !ch036SupTra1.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    superficie_trabajo = -1;
                }
            } 
        });
        // Last group wired before loadModuleData runs. Any group added later must also be wired
        // before that call, or its saved value will not reach its field.
        this.ch036OtrFac0 = findViewById(R.id.ch_n036h_lev_otr_fac_0);
        this.ch036OtrFac1 = findViewById(R.id.ch_n036h_lev_otr_fac_1);
        this.ch036OtrFac2 = findViewById(R.id.ch_n036h_lev_otr_fac_2);
        this.ch036OtrFac0.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036OtrFac1.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 0;
            }else{
                if(!ch036OtrFac1.isChecked() && !ch036OtrFac2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    otros_factores = -1;
                }
            } 
        });
        this.ch036OtrFac1.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036OtrFac0.setChecked(false);
                ch036OtrFac2.setChecked(false);
                otros_factores = 1;
            }else{
                if(!ch036OtrFac0.isChecked() && !ch036OtrFac2.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    otros_factores = -1;
                }
            } 
        });
        this.ch036OtrFac2.setOnCheckedChangeListener((buttonView, isChecked)->{
            if(isChecked){
                ch036OtrFac0.setChecked(false);
                ch036OtrFac1.setChecked(false);
                otros_factores = 2;
            }else{
                if(!ch036OtrFac0.isChecked() && !ch036OtrFac1.isChecked()){
                    //Ninguno seleccionado: valor sin inicializar
                    otros_factores = -1;
                }
            } 
        });

        //Cargar de los datos
        loadModuleData();
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        // Inflates R.menu.menu_save; returning true lets the menu be shown.
        getMenuInflater().inflate( R.menu.menu_save, menu );
        return( true );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        //Id del menu seleccionado
        int dId = item.getItemId();

        //Intent
        Intent dResultIntent = new Intent();

        //Cual de los menus fue
        if( dId==android.R.id.home || dId==R.id.option_cancel ) {
            //Salir de la actividad
            if (doubleBackToExitPressedOnce) {
                //Cancelado
                setResult( RESULT_CANCELED, dResultIntent );
                //Libera memoria de las vistas a atenderse
                finish();
                // A second press of the up arrow or cancel while the flag is still set ends here
                // with RESULT_CANCELED and nothing saved.
                return( true );
            }

            //Debe confirmar
            doubleBackToExitPressedOnce = true;
            // The first press only arms the flag and shows a short hint. The flag is shared with
            // onBackPressed, so a back-key press and a toolbar press within the same two seconds
            // also count as the pair.
            Toast.makeText( this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

            // Disarms the flag 2000 ms later on the thread that created the Handler, so a press
            // after that window starts over.
            new Handler().postDelayed(()-> doubleBackToExitPressedOnce = false, 2000);

        }else if( dId==R.id.option_save ){
                //Guardar los cambios
                setResult( 20367, dResultIntent );
                // The result code is set before saving, and the activity finishes whether or not
                // saveModuleData succeeds; a failure only adds a long toast.
                if( !saveModuleData() ) {
                    Toast.makeText(this, R.string.msg_taskdetail_error_change, Toast.LENGTH_LONG).show();
                }
                finish();
        }
        // Both branches fall through to the superclass, whose return value goes back to the
        // framework; only the confirmed-cancel path returns true itself.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Manejar el botón de regreso
     */
    @Override
    public void onBackPressed() {
        // A second press within two seconds of the first: the default back handling closes the
        // activity, and no result is set here.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText( this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so a single isolated press never exits.
        new Handler().postDelayed(()-> doubleBackToExitPressedOnce = false, 2000);
    }

    /****************************
     * LECTURA Y ESCRITURA DE DATOS
     ****************************/

    /**
     * Salvar los datos de la pantalla en la instancia de este Módulo
     *
     * @return true si fue exitoso, false si hubo error
     */
    private boolean saveModuleData()
    {
        // result starts true and is cleared by any exception or by a failed insert or update.
        // change records whether either picker value was pulled into range.
        boolean result = true;
        boolean change = false;
        try {
            //Subtarea
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            // The XML builds up in an in-memory StringWriter, whose contents are handed to setXml
            // after the flush below.
            serializer.setOutput( writer );

            //Identificador del módulo
            serializer.startTag( "", "modulo" );
            // The id attribute levantamiento is what loadModuleData checks before applying any
            // stored value. The modulo element is closed at once, so the elements after it follow
            // it rather than nest inside it.
            serializer.attribute( "", "id", "levantamiento" );
            serializer.endTag( "", "modulo" );

            //Nombre
            serializer.startTag( "", "nombre" );
            serializer.attribute( "", "value", "text" );
            // Name and observations go into CDATA sections, so the typed text is kept apart from
            // the markup; on reload the parser returns it as a TEXT event.
            serializer.cdsect( txt036Subtarea.getText().toString());
            serializer.endTag( "", "nombre" );

            //Observaciones
            serializer.startTag( "", "observaciones" );
            serializer.attribute( "", "value", "text" );
            serializer.cdsect( txt036Observaciones.getText().toString());
            serializer.endTag( "", "observaciones" );
            
            //peso_carga
            float pesoEnviams = np036PesoCarga.getValue();
            // A reading of -1 is written unchanged, with no range check. Any other value is
            // clamped to the picker's range: with a range of 1 to 50, a reading of 60 is written
            // as 50 and change becomes true. The picker itself is not updated.
            if(pesoEnviams != -1){
                if(pesoEnviams < np036PesoCarga.getMinValue()) {
                    pesoEnviams = np036PesoCarga.getMinValue();
                    change = true;
                }else if(pesoEnviams > np036PesoCarga.getMaxValue()) {
                    pesoEnviams = np036PesoCarga.getMaxValue();
                    change = true;
                }
            }
            
            serializer.startTag( "", "peso_carga" );
            // String.valueOf on a float always keeps a decimal part, so 12 is written as 12.0,
            // which Float.parseFloat accepts on reload.
            serializer.attribute( "", "value", String.valueOf(pesoEnviams));
            serializer.endTag( "", "peso_carga" );
            
            //frecuencia_levantamiento
            float frecuenciaEnviadas = np036Frecuencia.getValue();
            // Same clamping as the weight, with -1 again written unchanged.
            if(frecuenciaEnviadas != -1){
                 if(frecuenciaEnviadas < np036Frecuencia.getMinValue()) {
                    frecuenciaEnviadas = np036Frecuencia.getMinValue();
                    change = true;
                }else if(frecuenciaEnviadas > np036Frecuencia.getMaxValue()) {
                    frecuenciaEnviadas = np036Frecuencia.getMaxValue();
                    change = true;
                }
            }
            serializer.startTag( "", "frecuencia_levantamiento" );
            // The cast drops any fractional part, so 7.0 is written as 7. loadModuleData reads
            // this attribute with Integer.parseInt, which would reject 7.0.
            serializer.attribute( "", "value", String.valueOf((int)frecuenciaEnviadas));
            serializer.endTag( "", "frecuencia_levantamiento" );
            
            //distancia_horizontal
            serializer.startTag( "", "distancia_horizontal" );
            // Byte fields are written as plain integers, so an unanswered criterion appears as -1,
            // and on reload loadModuleData ticks no box for it.
            serializer.attribute( "", "value", String.valueOf(distancia_horizontal));
            serializer.endTag( "", "distancia_horizontal" );
            
            //region_levantamiento
            serializer.startTag( "", "region_levantamiento" );
            // The region_vertical field goes out under the tag name region_levantamiento, and the
            // loader matches this exact name.
            serializer.attribute( "", "value", String.valueOf(region_vertical));
            serializer.endTag( "", "region_levantamiento" );
            
            //torsion_lateral
            serializer.startTag( "", "torsion_lateral" );
            serializer.attribute( "", "value", String.valueOf(torsion_lateral));
            serializer.endTag( "", "torsion_lateral" );
            
            //restricciones_posturales
            serializer.startTag( "", "restricciones_posturales" );
            serializer.attribute( "", "value", String.valueOf(restricciones_posturales));
            serializer.endTag( "", "restricciones_posturales" );
            
            //mano_carga
            serializer.startTag( "", "mano_carga" );
            serializer.attribute( "", "value", String.valueOf(mano_carga));
            serializer.endTag( "", "mano_carga" );
            
            //superficie_trabajo
            serializer.startTag( "", "superficie_trabajo" );
            serializer.attribute( "", "value", String.valueOf(superficie_trabajo));
            serializer.endTag( "", "superficie_trabajo" );
            
            //otros_factores
            serializer.startTag( "", "otros_factores" );
            serializer.attribute( "", "value", String.valueOf(otros_factores));
            serializer.endTag( "", "otros_factores" );
            
            //Fin del serializador
            serializer.flush();

            //Se hizo un cambio de valor por estar fuera del rango
            if(change){
                // Shown before the database write, so the user hears about the clamping even if
                // the save then fails.
                Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }

            //Ahora hacer el update o el insert
            ErgoIBVDataSource dbDatasource = new ErgoIBVDataSource( this );
            // The data source is opened for writing here and closed again below once the insert or
            // update has returned.
            dbDatasource.openW();
            // The row is rebuilt from the screen on each save, with the task id and module id
            // taken from the Intent; its id is set only for updates.
            ErgoIBVSubtarea dSubtarea = new ErgoIBVSubtarea( txt036Subtarea.getText().toString(), "", this.ta_id, subtaskModule, "" );
            dSubtarea.setXml( writer.toString() );

            //Es un insert o un update?
            if( this.st_id==-1 ) {
                //Inserción
                this.st_id = dbDatasource.insertSubtask(dSubtarea);
                // insertSubtask returning -1 counts as failure. On success the new id is kept in
                // st_id, so this instance now refers to the stored row.
                if( this.st_id ==-1 ) {
                    result = false;
                }
            }else {
                //Actualización
                dSubtarea.setId( this.st_id );
                // updateSubtask returning 0 counts as failure; any other count is taken as
                // success.
                if( dbDatasource.updateSubtask(dSubtarea)==0 ) {
                    //Algún error
                    result = false;
                }
            }
            dbDatasource.close();
        }catch( Exception e ) {
            // Any exception from serializing or from the database ends up here and is reported
            // only as false; the caller then shows the error toast.
            result = false;
        }
        return( result );
    }

    /**
     * Fills the controls from the stored XML of subtask st_id. Text elements take the text read
     * just before their end tag, while pickers and criteria use their value attribute at the end
     * tag. Criteria are restored by ticking the box whose index matches, which leaves setting the
     * field to that box's listener.
     */
    private void loadModuleData()
    {
        //Verificar primero que exista la subtarea
        if( this.st_id == -1 ) {
            // New subtask: nothing is loaded, and the keyboard-hiding step at the end is skipped
            // as well.
            return;
        }
        //Xml parser
        try {
            //Parser
            XmlPullParserFactory dFactory = XmlPullParserFactory.newInstance();
            XmlPullParser dParser = dFactory.newPullParser();

            //Cargar la subtarea correspondiente
            ErgoIBVDataSource dbDatasource = new ErgoIBVDataSource(this);
            dbDatasource.openR();
            // The data source is closed as soon as the row is read, and parsing works on the
            // returned XML string alone.
            ErgoIBVSubtarea dSubtarea = dbDatasource.getSubtaskById(this.st_id);
            dbDatasource.close();

            //Leer el módulo
            StringReader reader = new StringReader(dSubtarea.getXml());
            dParser.setInput(reader);
            int eventType = dParser.getEventType();
            // Holds the most recent text node; it starts empty, so a name or observation element
            // with no text sets nothing.
            String texto = "";

            //Identificadores de los tags
            final int FIND_NAME = 0;
            final int FIND_OBSERVATION  = 1;
            final int FIND_PESO_CARGA  = 2;
            final int FIND_FRECUENCIA_LEVANTAMIENTO = 3;
            final int FIND_DISTANCIA_HORIZONTAL = 4;
            final int FIND_REGION_LEVANTAMIENTO = 5;
            final int FIND_TORSION_LATERAL = 6;
            final int FIND_RESTRICCIONES_POSTURALES = 7;
            final int FIND_MANO_CARGA = 8;
            final int FIND_SUPERFICIE_TRABAJO = 9;
            final int FIND_OTROS_FACTORES = 10;
            
            //Avanzar por todo el documento
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = dParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        //Tag inicializador
                        String currtag = dParser.getName();
                        // A modulo element whose id is not levantamiento ends loading at once, so
                        // every control keeps its default. If the id attribute is missing,
                        // getAttributeValue returns null, the equals call throws, and the catch
                        // below handles it.
                        if( currtag.equals("modulo")  ) {
                            //Es el identificador del módulo, ver si es el correcto
                            if( !dParser.getAttributeValue("", "id").equals("levantamiento") ) {
                                //No es el correcto, salir de aquí
                                return;
                            }
                        }
                        break;
                    // Values are applied when each element closes; for nombre and observaciones,
                    // the TEXT event before that has already stored their content in texto.
                    case XmlPullParser.END_TAG:
                        //Ver cual tag es
                        String dCurrTag = dParser.getName();
                        int find_what;
                        // Maps the closing tag's name to one of the codes above. The names must
                        // match those written by saveModuleData exactly, and modulo itself falls
                        // to -1.
                        switch( dCurrTag ) {
                            case "nombre":
                                find_what = FIND_NAME;
                                break;
                            case "observaciones":
                                find_what = FIND_OBSERVATION;
                                break;
                            case "peso_carga":
                                find_what = FIND_PESO_CARGA;
                                break;
                            case "frecuencia_levantamiento":
                                find_what = FIND_FRECUENCIA_LEVANTAMIENTO;
                                break;    
                            case "distancia_horizontal":
                                find_what = FIND_DISTANCIA_HORIZONTAL;
                                break;
                            case "region_levantamiento":
                                find_what = FIND_REGION_LEVANTAMIENTO;
                                break;
                            case "torsion_lateral":
                                find_what = FIND_TORSION_LATERAL;
                                break;
                            case "restricciones_posturales":
                                find_what = FIND_RESTRICCIONES_POSTURALES;
                                break;
                            case "mano_carga":
                                find_what = FIND_MANO_CARGA;
                                break;
                            case "superficie_trabajo":
                                find_what = FIND_SUPERFICIE_TRABAJO;
                                break;
                            case "otros_factores":
                                find_what = FIND_OTROS_FACTORES;
                                break;
                            default:
                                find_what = -1;
                                break;
                        }

                        //Procesar lo leido
                        switch( find_what ) {
                            case FIND_NAME:
                                // Text that is empty or a single newline is ignored, so the field
                                // keeps whatever it already holds.
                                if( texto!=null && texto.length()>0 && !texto.equals("\n")) {
                                    txt036Subtarea.setText(texto);
                                    // Clearing texto after use stops the name being reused: if
                                    // observaciones has no text of its own, texto is still empty
                                    // at its end tag and the observations field is left alone.
                                    texto = "";
                                }
                                break;
                            case FIND_OBSERVATION:
                                if( texto!=null && texto.length()>0 && !texto.equals("\n")) {
                                    txt036Observaciones.setText(texto);
                                    texto = "";
                                }
                                break;
                            case FIND_PESO_CARGA:     
                                String findText = dParser.getAttributeValue("", "value");
                                // Float.parseFloat accepts the 12.0-style text written by
                                // saveModuleData. Unparsable text throws and stops loading, with
                                // the earlier controls already filled.
                                np036PesoCarga.setValue(Float.parseFloat(findText));
                                break;
                            case FIND_FRECUENCIA_LEVANTAMIENTO:     
                                findText = dParser.getAttributeValue("", "value");
                                // Integer.parseInt relies on the integer-only text produced by the
                                // int cast in saveModuleData.
                                np036Frecuencia.setValue(Integer.parseInt(findText));
                                break;
                            case FIND_DISTANCIA_HORIZONTAL:     
                                // Ticking the matching box fires its listener, which sets
                                // distancia_horizontal and unticks the rest. A value of -1, or any
                                // index without a case, ticks nothing, so the field stays at -1.
                                // Example: a value of 2 ticks ch036DistHor2, whose listener sets
                                // the field to 2.
                                byte findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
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
                            // Same pattern for the region group, read from the
                            // region_levantamiento element.
                            case FIND_REGION_LEVANTAMIENTO:     
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
                                    case 0:
                                        ch036RegVer0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036RegVer1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036RegVer2.setChecked(true);
                                        break;
                                    case 3:
                                        ch036RegVer3.setChecked(true);
                                        break;
                                }   
                                break;
                            case FIND_TORSION_LATERAL:          
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                // The three-box groups have no case for 3, so a 3 stored here
                                // ticks nothing, just like -1.
                                switch(findvalue){
                                    case 0:
                                        ch036TorVer0.setChecked(true);
                                        break;
                                    case 1:
                                        ch036TorVer1.setChecked(true);
                                        break;
                                    case 2:
                                        ch036TorVer2.setChecked(true);
                                        break;
                                }   
                                break;
                            case FIND_RESTRICCIONES_POSTURALES:     
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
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
                            case FIND_MANO_CARGA:       
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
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
                            case FIND_SUPERFICIE_TRABAJO:      
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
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
                            case FIND_OTROS_FACTORES:           
                                findvalue = Byte.parseByte(dParser.getAttributeValue("", "value"));
                                switch(findvalue){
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
                            default:
                                break;
                        }
                        break;

                    // Each TEXT event replaces texto. The CDATA written by saveModuleData arrives
                    // here as ordinary text, because next() reports CDATA sections as TEXT.
                    case XmlPullParser.TEXT:
                        //Texto del tag
                        texto = dParser.getText();
                        // Removes any literal CDATA start and end markers wherever they appear in
                        // the text, including inside what the user typed.
                        texto = texto.replace("<![CDATA[", "");
                        texto = texto.replace("]]>", "");
                        break;

                    default:
                        //Nada que hacer en los demás eventos
                        break;
                }
            }
            reader.close();
        }catch( Exception e ) {
            // Any parse, number-format or data-source error ends loading here. Controls already
            // filled keep their values, and the rest keep their defaults.
            Log.e("ErgoIBV", e.getMessage());
        }
        //Por si tenía el foco un componente
        View view = this.getCurrentFocus();
        // Hides the soft keyboard if a view holds focus after the controls were filled;
        // getCurrentFocus returns null when nothing is focused.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
