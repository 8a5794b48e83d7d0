/*
 * Lets the user fill in a form for one stored subtask and writes the answers back into that
 * subtask's XML. Five groups of checkboxes each act as a single choice that may also be left
 * empty. Their listeners keep one byte field per group in step with the checked box, and a number
 * picker holds the fuerza value. onCreate registers every listener before calling loadModuleData,
 * which checks boxes from the stored XML so the listeners fill the fields. Save calls
 * saveModuleData, which rebuilds the whole XML from those fields plus the stored name and notes;
 * leaving without saving needs two cancel or back presses within two seconds.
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
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ModuleUNEFuerzasSubtask extends AppCompatActivity{
    /**
     * Database id of the subtask being edited, taken from the launching Intent; both
     * loadModuleData and saveModuleData look the subtask up by it.
     */
    private long st_id;

    CheckBox chUNEFueSubtaskDuracion0;
    CheckBox chUNEFueSubtaskDuracion1;
    CheckBox chUNEFueSubtaskDuracion2;

    CheckBox chUNEFueSubtaskActividad0;
    CheckBox chUNEFueSubtaskActividad1;
    CheckBox chUNEFueSubtaskActividad2;
    CheckBox chUNEFueSubtaskActividad3;
    CheckBox chUNEFueSubtaskActividad4;
    CheckBox chUNEFueSubtaskActividad5;
    CheckBox chUNEFueSubtaskActividad6;
    CheckBox chUNEFueSubtaskActividad7;
    CheckBox chUNEFueSubtaskActividad8;
    CheckBox chUNEFueSubtaskActividad9;
    CheckBox chUNEFueSubtaskActividad10;
    CheckBox chUNEFueSubtaskActividad11;
    CheckBox chUNEFueSubtaskActividad12;
    /**
     * The array index of each box is the value stored for actividad, so the box at index 7 stands
     * for the value 7 in both loading and saving.
     */
    CheckBox[] chGroupActividad;

    CheckBox chUNEFueSubtaskVelocidad0;
    CheckBox chUNEFueSubtaskVelocidad1;

    CheckBox chUNEFueSubtaskFrecuencia0;
    CheckBox chUNEFueSubtaskFrecuencia1;
    CheckBox chUNEFueSubtaskFrecuencia2;
    CheckBox chUNEFueSubtaskFrecuencia3;
    /**
     * As with chGroupActividad, the index of a box is the value stored for frecuencia_acc, from 0
     * to 3.
     */
    CheckBox[] chGroupFrecuenciaAcc;

    CheckBox chUNEFueSubtaskFrecuenciaDurAcc0;
    CheckBox chUNEFueSubtaskFrecuenciaDurAcc1;

    /**
     * Holds the fuerza value as a float; saveModuleData clamps it to the picker's own minimum and
     * maximum.
     */
    ErgoIBVNumberPicker npUNEFueSubtaskFuerza;

    /**
     * Shared by the action bar home and cancel items and by the hardware back key, so a press of
     * one followed by the other within two seconds also closes the screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    // VALUES FROM FORM ELEMENTS
    private byte duracion = -1;
    /**
     * Each of these holds the position of the checked box in its group, or -1 when none is
     * checked. Only the checkbox listeners write them, and saveModuleData writes them out
     * unchanged.
     */
    private byte actividad = -1;
    private byte velocidad = -1;
    private byte frecuencia_acc = -1;
    private byte duracion_acc = -1;

    /**
     * Listeners must be attached before loadModuleData runs, because loading only checks boxes and
     * relies on these listeners to set the matching byte fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_unefuerzas_subtask);

        // PERSONALIZE SUPPORTACTIONBAR
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // INIT WIDGETS
        Intent incoming = getIntent();
        // Without an "st_id" extra the id is -1, and the lookups in loadModuleData and
        // saveModuleData use that value as given.
        st_id = incoming.getLongExtra("st_id",-1);

        chUNEFueSubtaskDuracion0 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_duracion_1h);
        chUNEFueSubtaskDuracion1 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_duracion_1_2h);
        chUNEFueSubtaskDuracion2 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_duracion_2h);
        // The three duracion boxes act like radio buttons that can also all be cleared. Checking
        // one unchecks the other two and stores its position 0, 1 or 2; unchecking the last
        // checked one resets duracion to -1.
        chUNEFueSubtaskDuracion0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskDuracion1.setChecked(false);
                    chUNEFueSubtaskDuracion2.setChecked(false);
                    // The assignment comes after the sibling boxes are unchecked, so any -1
                    // written by their own listeners during that step is overwritten.
                    duracion = 0;
                }else {
                    // This runs both for a user untick and when a sibling's listener unchecks this
                    // box. duracion becomes -1 only if neither other box is still checked.
                    if (!chUNEFueSubtaskDuracion1.isChecked() && !chUNEFueSubtaskDuracion2.isChecked())
                        duracion = -1;
                }
            }
        });
        chUNEFueSubtaskDuracion1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskDuracion0.setChecked(false);
                    chUNEFueSubtaskDuracion2.setChecked(false);
                    duracion = 1;
                }else {
                    if (!chUNEFueSubtaskDuracion0.isChecked() && !chUNEFueSubtaskDuracion2.isChecked())
                        duracion = -1;
                }
            }
        });
        chUNEFueSubtaskDuracion2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskDuracion0.setChecked(false);
                    chUNEFueSubtaskDuracion1.setChecked(false);
                    duracion = 2;
                }else {
                    if (!chUNEFueSubtaskDuracion0.isChecked() && !chUNEFueSubtaskDuracion1.isChecked())
                        duracion = -1;
                }
            }
        });

        chUNEFueSubtaskActividad0 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_0);
        chUNEFueSubtaskActividad1 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_1);
        chUNEFueSubtaskActividad2 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_2);
        chUNEFueSubtaskActividad3 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_3);
        chUNEFueSubtaskActividad4 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_4);
        chUNEFueSubtaskActividad5 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_5);
        chUNEFueSubtaskActividad6 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_6);
        chUNEFueSubtaskActividad7 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_7);
        chUNEFueSubtaskActividad8 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_8);
        chUNEFueSubtaskActividad9 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_9);
        chUNEFueSubtaskActividad10 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_10);
        chUNEFueSubtaskActividad11 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_11);
        chUNEFueSubtaskActividad12 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_actividad_12);
        chGroupActividad = new CheckBox[]{chUNEFueSubtaskActividad0, chUNEFueSubtaskActividad1, chUNEFueSubtaskActividad2,
                                             chUNEFueSubtaskActividad3, chUNEFueSubtaskActividad4, chUNEFueSubtaskActividad5,
                                             chUNEFueSubtaskActividad6, chUNEFueSubtaskActividad7, chUNEFueSubtaskActividad8,
                                             chUNEFueSubtaskActividad9, chUNEFueSubtaskActividad10, chUNEFueSubtaskActividad11,
                                             chUNEFueSubtaskActividad12};
        // Attaches the same exclusive-choice listener to all 13 boxes, so one loop replaces
        // thirteen hand-written listeners.
        for (byte i = 0; i < chGroupActividad.length; i++) {
            // The anonymous listener needs an unchanging copy of the loop index, so each box keeps
            // its own position.
            final byte actividadPos = i;
            chGroupActividad[i].setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()  {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        // Each setChecked(false) fires that box's listener with isChecked false.
                        // That listener finds this box still checked and returns early, so it does
                        // not reset actividad.
                        for (byte e = 0; e < chGroupActividad.length; e++) {
                            if (e != actividadPos) {
                                chGroupActividad[e].setChecked(false);
                            }
                        }
                        // Example: ticking the box at index 4 unchecks the other twelve and leaves
                        // actividad at 4.
                        actividad = actividadPos;
                    }else {
                        // On untick, actividad is cleared only if no other box in the group is
                        // checked; finding any checked one returns without changes.
                        for (byte e = 0; e < chGroupActividad.length; e++){
                            if (e != actividadPos && chGroupActividad[e].isChecked()) return;
                        }
                        actividad = -1;
                    }
                }
            });
        }

        chUNEFueSubtaskVelocidad0 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_velocidad_0);
        chUNEFueSubtaskVelocidad1 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_velocidad_1);
        // The two velocidad boxes follow the same pair rule: checking one clears the other and
        // stores 0 or 1, and unchecking both leaves -1.
        chUNEFueSubtaskVelocidad0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskVelocidad1.setChecked(false);
                    velocidad = 0;
                }else {
                    if (!chUNEFueSubtaskVelocidad1.isChecked()) velocidad = -1;
                }
            }
        });
        chUNEFueSubtaskVelocidad1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskVelocidad0.setChecked(false);
                    velocidad = 1;
                }else {
                    if (!chUNEFueSubtaskVelocidad0.isChecked()) velocidad = -1;
                }
            }
        });

        chUNEFueSubtaskFrecuencia0 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_0);
        chUNEFueSubtaskFrecuencia1 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_1);
        chUNEFueSubtaskFrecuencia2 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_2);
        chUNEFueSubtaskFrecuencia3 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_3);
        chGroupFrecuenciaAcc = new CheckBox[]{chUNEFueSubtaskFrecuencia0, chUNEFueSubtaskFrecuencia1,
                                                  chUNEFueSubtaskFrecuencia2, chUNEFueSubtaskFrecuencia3};

        // Same exclusive-choice pattern as the actividad loop, applied to the four frecuencia_acc
        // boxes and giving values 0 to 3.
        for (byte e = 0; e < chGroupFrecuenciaAcc.length; e++){
            final byte frecuenciaPos = e;
            chGroupFrecuenciaAcc[e].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        for (byte i = 0; i < chGroupFrecuenciaAcc.length; i++) {
                            if (i != frecuenciaPos) {
                                chGroupFrecuenciaAcc[i].setChecked(false);
                            }
                        }
                        frecuencia_acc = frecuenciaPos;
                    }else {
                        for (byte i = 0; i < chGroupFrecuenciaAcc.length; i++){
                            if (i != frecuenciaPos && chGroupFrecuenciaAcc[i].isChecked()) return;
                        }
                        frecuencia_acc = -1;
                    }
                }
            });
        }

        chUNEFueSubtaskFrecuenciaDurAcc0 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_dur_acc_0);
        chUNEFueSubtaskFrecuenciaDurAcc1 = (CheckBox) findViewById(R.id.ch_une_fue_subtask_frecuencia_dur_acc_1);
        // The duracion_acc pair works like the velocidad pair, storing 0 or 1, or -1 when both are
        // clear.
        chUNEFueSubtaskFrecuenciaDurAcc0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskFrecuenciaDurAcc1.setChecked(false);
                    duracion_acc = 0;
                }else {
                    if (!chUNEFueSubtaskFrecuenciaDurAcc1.isChecked()) duracion_acc = -1;
                }
            }
        });
        chUNEFueSubtaskFrecuenciaDurAcc1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    chUNEFueSubtaskFrecuenciaDurAcc0.setChecked(false);
                    duracion_acc = 1;
                }else {
                    if (!chUNEFueSubtaskFrecuenciaDurAcc0.isChecked()) duracion_acc = -1;
                }
            }
        });

        npUNEFueSubtaskFuerza = (ErgoIBVNumberPicker) findViewById(R.id.np_une_fue_subtask_fuerza);

        // Must come after every listener above is registered; otherwise the loaded checks would
        // show on screen but the byte fields would stay -1 and be saved that way.
        loadModuleData();

        // FOCUS LABEL TEXT TO AVOID OPEN KEYBOARD
        TextView lbDur = findViewById(R.id.lb_une_fue_subtask_duracion);
        if (lbDur != null) {
            lbDur.setFocusable(true);
            lbDur.setFocusableInTouchMode(true);
            lbDur.requestFocus();
        }
    }

    /**
     * Adds the save and cancel items from menu_save; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Carries no extras; only the result code tells the caller whether the user saved.
        Intent resultIntent = new Intent();
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home || id == R.id.option_cancel) {
            // if key CANCEL/BACK are pressed again to close,
            // do it and don't show any message.
            if (doubleBackToExitPressedOnce) {
                // A second press inside the two-second window closes the screen at once, reporting
                // RESULT_CANCELED and saving nothing.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
                return true;
            }

            // if first time CANCEL/BACK key is pressed,
            // show a Toast with instructions and set flag.
            this.doubleBackToExitPressedOnce = true;
            // A first press only warns and arms the flag; the activity stays open.
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            // reset 'doubleBackToExitPressedOnce' flag after 2 seconds
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Disarms the flag once the window ends, so a later single press warns again
                    // instead of closing.
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else if (id == R.id.option_save){
            // The result code is set before finish so the caller receives RESULT_OK; the data
            // itself is written by saveModuleData.
            setResult(RESULT_OK, resultIntent);
            saveModuleData();
            finish();
        }

        // Every branch, including save and the first cancel press, still passes the item on to the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // if back arrow on ActionBar is pressed again to close,
        // do it and don't show any message
        if (doubleBackToExitPressedOnce) {
            // The default back handling closes the activity without setting a result, and nothing
            // is saved.
            super.onBackPressed();
            return;
        }

        // if first time back arrow on ActionBar is pressed,
        // show a Toast with instructions and set flag.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

        // reset 'doubleBackToExitPressedOnce' flag after 2 seconds
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Reads the subtask's stored XML and checks the box named by each known element's value
     * attribute. The checks fire the listeners, which fill the byte fields; fuerza is set on the
     * picker directly.
     */
    private void loadModuleData(){
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            StringReader srdr;

            // RETRIEVE SUBTASK INFO
            final ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openR();
            // The database is opened read-only just long enough to fetch this one subtask.
            ErgoIBVSubtarea st = dataSource.getSubtaskById(st_id);
            dataSource.close();

            srdr = new StringReader(st.getXml());
            parser.setInput(srdr);
            String att = "";
            int tagCode;
            int eventType = parser.getEventType();
            // Local final bytes with constant initializers are compile-time constants, so the
            // switch below can use them as case labels.
            final byte DURACION = 0;
            final byte ACTIVIDAD = 1;
            final byte VELOCIDAD = 2;
            final byte FRECUENCIA_ACC = 3;
            final byte DURACION_ACC = 4;
            final byte FUERZA = 5;
            byte i;
            // Only END_TAG events are acted on; every other event type just advances the parser.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.END_TAG) {
                    // Element names outside the six known ones map to -1, which matches no case
                    // below, so elements such as nombre and observaciones are skipped here.
                    switch (parser.getName()) {
                        case "duracion":
                            tagCode = DURACION;
                            break;
                        case "actividad":
                            tagCode = ACTIVIDAD;
                            break;
                        case "velocidad":
                            tagCode = VELOCIDAD;
                            break;
                        case "frecuencia_acc":
                            tagCode = FRECUENCIA_ACC;
                            break;
                        case "duracion_acc":
                            tagCode = DURACION_ACC;
                            break;
                        case "fuerza":
                            tagCode = FUERZA;
                            break;
                        default:
                            tagCode = -1;
                            break;
                    }
                    switch (tagCode) {
                        case DURACION:
                            // Byte.parseByte throws on text that is not a number from -128 to 127.
                            // The exception leaves the loop, so no element after that one is
                            // applied.
                            i = Byte.parseByte(parser.getAttributeValue("", "value"));
                            // Values outside 0 to 2 check nothing. For example, a saved -1 for "no
                            // choice" leaves all three boxes clear and duracion at -1.
                            switch (i) {
                                case 0:
                                    chUNEFueSubtaskDuracion0.setChecked(true);
                                    break;
                                case 1:
                                    chUNEFueSubtaskDuracion1.setChecked(true);
                                    break;
                                case 2:
                                    chUNEFueSubtaskDuracion2.setChecked(true);
                                    break;
                            }
                            break;
                        case ACTIVIDAD:
                            i = Byte.parseByte(parser.getAttributeValue("", "value"));
                            // The range check keeps a stored -1 or an out-of-range number from
                            // indexing past the array; such values check nothing.
                            if (i >= 0 && i < chGroupActividad.length) {
                                chGroupActividad[i].setChecked(true);
                            }
                            break;
                        case VELOCIDAD:
                            i = Byte.parseByte(parser.getAttributeValue("", "value"));
                            switch (i) {
                                case 0:
                                    chUNEFueSubtaskVelocidad0.setChecked(true);
                                    break;
                                case 1:
                                    chUNEFueSubtaskVelocidad1.setChecked(true);
                                    break;
                            }
                            break;

                        case FRECUENCIA_ACC:
                            i = Byte.parseByte(parser.getAttributeValue("", "value"));
                            // As for actividad, values outside 0 to 3 check no box.
                            if (i >= 0 && i < chGroupFrecuenciaAcc.length) {
                                    chGroupFrecuenciaAcc[i].setChecked(true);
                            }
                            break;
                        case DURACION_ACC:
                            i = Byte.parseByte(parser.getAttributeValue("", "value"));
                            switch (i) {
                                case 0:
                                    chUNEFueSubtaskFrecuenciaDurAcc0.setChecked(true);
                                    break;
                                case 1:
                                    chUNEFueSubtaskFrecuenciaDurAcc1.setChecked(true);
                                    break;
                            }
                            break;
                        case FUERZA:
                            att = parser.getAttributeValue("", "value");
                            // Reads back what saveModuleData wrote with String.valueOf(float); an
                            // unset value is stored as "-1.0".
                            npUNEFueSubtaskFuerza.setValue(Float.parseFloat(att));
                            break;
                    }
                }
                eventType = parser.next();
            }
            srdr.close();
        }catch(Exception e){
            // Any lookup, parse or widget error is only logged, so the screen opens with whatever
            // was loaded before the failure.
            Log.e("ErgoIBV", e.getMessage());
        }

        // HIDE SOFTKEYBOARD IF IT IS OPEN (AVOID LOADING SUBACTIVITY WITH OPEN KEYBOARD)
        View view = getCurrentFocus();
        // The keyboard is hidden only when some view holds focus; otherwise there is nothing to
        // dismiss.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a fresh XML string covering name, notes, the five choice values and fuerza, then
     * replaces the subtask's stored XML with it.
     */
    private void saveModuleData(){
        float attFloat;
        // Set when the fuerza value had to be clamped, so the user is told that the saved value
        // differs from the one entered.
        boolean wrong_value = false;

        try {
            // RETRIEVE SUBTASK INFO
            final ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);
            dataSource.openR();
            // The whole XML is replaced, so the current name and notes are read from the stored
            // record and written back; otherwise they would be lost.
            ErgoIBVSubtarea st = dataSource.getSubtaskById(st_id);
            dataSource.close();

            // COMPOSE XML
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);

            // Name and notes go in CDATA sections with a fixed value attribute of "text", so any
            // markup characters in them do not break the XML.
            xmlSerializer.startTag("", "nombre");
            xmlSerializer.attribute("", "value", "text");
            xmlSerializer.cdsect(st.getNombre());
            xmlSerializer.endTag("", "nombre");

            xmlSerializer.startTag("", "observaciones");
            xmlSerializer.attribute("", "value", "text");
            xmlSerializer.cdsect(st.getNotas());
            xmlSerializer.endTag("", "observaciones");

            xmlSerializer.startTag("", "duracion");
            // Each byte field is written as its decimal text, so an empty group is saved as "-1",
            // which loadModuleData later ignores.
            xmlSerializer.attribute("", "value", String.valueOf(duracion));
            xmlSerializer.endTag("", "duracion");

            xmlSerializer.startTag("", "actividad");
            xmlSerializer.attribute("", "value", String.valueOf(actividad));
            xmlSerializer.endTag("", "actividad");

            xmlSerializer.startTag("", "velocidad");
            xmlSerializer.attribute("", "value", String.valueOf(velocidad));
            xmlSerializer.endTag("", "velocidad");

            xmlSerializer.startTag("", "frecuencia_acc");
            xmlSerializer.attribute("", "value", String.valueOf(frecuencia_acc));
            xmlSerializer.endTag("", "frecuencia_acc");

            xmlSerializer.startTag("", "duracion_acc");
            xmlSerializer.attribute("", "value", String.valueOf(duracion_acc));
            xmlSerializer.endTag("", "duracion_acc");

            attFloat=npUNEFueSubtaskFuerza.getValue();
            // -1 means no value, so it is written as is and never clamped, even if the picker's
            // minimum is above -1.
            if (attFloat != -1) {
                // Example: with a minimum of 0 and a maximum of 100, an entered 150 is saved as
                // 100.0 and wrong_value is set.
                if (attFloat < npUNEFueSubtaskFuerza.getMinValue()) {
                    attFloat = npUNEFueSubtaskFuerza.getMinValue();
                    wrong_value = true;
                } else if (attFloat > npUNEFueSubtaskFuerza.getMaxValue()) {
                    attFloat = npUNEFueSubtaskFuerza.getMaxValue();
                    wrong_value = true;
                }
            }
            xmlSerializer.startTag("", "fuerza");
            xmlSerializer.attribute("", "value", String.valueOf(attFloat));
            xmlSerializer.endTag("", "fuerza");

            // Flushing pushes all buffered output into the StringWriter before its text is read
            // for the update.
            xmlSerializer.flush();

            // WRITE XML TO DB
            dataSource.openW();
            // Opened for writing only for this single update, then closed at once.
            dataSource.updateSubtaskXML(st_id, writer.toString());
            dataSource.close();

            // ALERT IF WRONG VALUES ENTERED
            if (wrong_value) {
                // Shown after the write, so the clamped value is already stored when the user sees
                // the message.
                Toast.makeText(this,
                        getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e1) {
            // A failed lookup, serialization or update is reported only as a toast with the
            // exception message.
            Toast.makeText(this, e1.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
