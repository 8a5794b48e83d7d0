/*
 * Edits one module form of a task as an Android activity, keeping the answers in an XML file whose
 * path and task id come from the launching intent. Checkbox groups behave as single-choice groups
 * whose listeners mirror the choice into byte fields, with -1 meaning no choice. loadModuleData
 * fills the form by checking boxes, so it relies on those listeners being attached first.
 * saveModuleData rewrites the whole file from the byte fields, the time picker and task data read
 * from the database. Leaving without saving takes a second back or cancel press within two
 * seconds, and only a successful write returns RESULT_OK.
 */
package org.zalrora.ergoibv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class ModuleMMCVariable extends AppCompatActivity {

    /**
     * Static, so every instance of this activity shares it and each onCreate replaces it with the
     * path from its own intent.
     */
    private static String			mFileName;

    private CheckBox				chMMCVarPobHombres;
    private CheckBox				chMMCVarPobMujeres;
    private CheckBox				chMMCVarGrupoEdad2045;
    private CheckBox				chMMCVarGrupoEdadOtros;
    private CheckBox				chMMCVarDurCorta;
    private CheckBox				chMMCVarDurMedia;
    private CheckBox				chMMCVarDurLarga;
    private CheckBox				chMMCVarJornadaExtNoApli;
    private CheckBox				chMMCVarJornadaExt8_9h;
    private CheckBox				chMMCVarJornadaExt9_10h;
    private CheckBox				chMMCVarJornadaExt10_11h;
    private CheckBox				chMMCVarJornadaExt11_12h;
    private ErgoIBVNumberPickerEntero npMMCVarTiempo;
    private CheckBox                chMMCVarTareaAd;
    private long			        ta_id;

    // Pulsación previa de volver pendiente de confirmar la salida
    boolean 				doubleBackToExitPressedOnce = false;

    /**
     * Answer codes as written to and read from the file: poblacion 0 or 1, grupo_edad 0 or 1,
     * duracion 0 to 2, jornada_ext 0 to 4, each -1 while no box of its group is checked.
     */
    private byte 						poblacion=-1;
    private byte 						grupo_edad=-1;
    private byte 						duracion=-1;
    private byte 						jornada_ext=-1;
    private boolean                     tarea_ad=false;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Establecer el layout que ha de usar esta actividad
        setContentView(R.layout.activity_module_mmcvariable);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Asignar la imagen para el action bar icon home
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("	"+getResources().getString(R.string.app_name));
            // Botón para volver/subir (atrás)
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Obtener el fichero que contiene el formulario
        Intent intObj = getIntent();
        // An absent, empty or -1 extra closes the activity at once, before any view is looked up,
        // so the rest of onCreate can assume a file path and task id.
        mFileName=intObj.getStringExtra("form_file");
        // Obtener id de la tarea
        ta_id=intObj.getLongExtra("ta_id", -1);

        // Verificar que se ha cargado correctamente el estado de la actividad
        if ((mFileName==null) || (mFileName.equals("")) || (ta_id==-1)) { finish(); return; }

        // The listeners below are attached before loadModuleData runs, because loading only checks
        // boxes and the byte fields are filled solely by these listeners.
        chMMCVarPobHombres=findViewById(R.id.ch_mmc_var_pob_hombres);
        chMMCVarPobMujeres=findViewById(R.id.ch_mmc_var_pob_mujeres);
        chMMCVarGrupoEdad2045=findViewById(R.id.ch_mmc_var_grupo_edad_2045);
        chMMCVarGrupoEdadOtros=findViewById(R.id.ch_mmc_var_grupo_edad_otros);
        chMMCVarDurCorta=findViewById(R.id.ch_mmc_var_dur_corta);
        chMMCVarDurMedia=findViewById(R.id.ch_mmc_var_dur_media);
        chMMCVarDurLarga=findViewById(R.id.ch_mmc_var_dur_larga);
        chMMCVarJornadaExtNoApli=findViewById(R.id.ch_mmc_var_jornada_ext_noapli);
        chMMCVarJornadaExt8_9h=findViewById(R.id.ch_mmc_var_jornada_ext_8_9h);
        chMMCVarJornadaExt9_10h=findViewById(R.id.ch_mmc_var_jornada_ext_9_10h);
        chMMCVarJornadaExt10_11h=findViewById(R.id.ch_mmc_var_jornada_ext_10_11h);
        chMMCVarJornadaExt11_12h=findViewById(R.id.ch_mmc_var_jornada_ext_11_12h);

        // Checking one box unchecks its sibling, and that fires the sibling's listener with
        // isChecked false. The sibling sees this box already checked, so it leaves poblacion
        // alone, and then this branch sets the new code. Unchecking the only checked box of the
        // pair resets the field to -1.
        chMMCVarPobHombres.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarPobMujeres.setChecked(false); poblacion=0; }
            else if (!chMMCVarPobMujeres.isChecked()) poblacion=-1;
        });
        chMMCVarPobMujeres.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarPobHombres.setChecked(false); poblacion=1; }
            else if (!chMMCVarPobHombres.isChecked()) poblacion=-1;
        });
        chMMCVarGrupoEdad2045.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarGrupoEdadOtros.setChecked(false); grupo_edad=0; }
            else if (!chMMCVarGrupoEdadOtros.isChecked()) grupo_edad=-1;
        });
        chMMCVarGrupoEdadOtros.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarGrupoEdad2045.setChecked(false); grupo_edad=1; }
            else if (!chMMCVarGrupoEdad2045.isChecked()) grupo_edad=-1;
        });
        // Each duration listener ends by calling enableJornadaExtFields with the current code.
        // Checking Corta while Media was checked first runs Media's listener, which keeps the old
        // code 1 and forces "no aplica". Then duracion becomes 0, and the jornada boxes end up
        // disabled with "no aplica" checked and jornada_ext equal to 0.
        chMMCVarDurCorta.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarDurMedia.setChecked(false); chMMCVarDurLarga.setChecked(false); duracion=0; }
            else if ((!chMMCVarDurMedia.isChecked()) && (!chMMCVarDurLarga.isChecked())) duracion=-1;
            enableJornadaExtFields(duracion);
        });
        chMMCVarDurMedia.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarDurCorta.setChecked(false); chMMCVarDurLarga.setChecked(false); duracion=1; }
            else if ((!chMMCVarDurCorta.isChecked()) && (!chMMCVarDurLarga.isChecked())) duracion=-1;
            enableJornadaExtFields(duracion);
        });
        chMMCVarDurLarga.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarDurCorta.setChecked(false); chMMCVarDurMedia.setChecked(false); duracion=2; }
            else if ((!chMMCVarDurCorta.isChecked()) && (!chMMCVarDurMedia.isChecked())) duracion=-1;
            enableJornadaExtFields(duracion);
        });

        // This is a five-way single-choice group for jornada_ext, with codes 0 for "no aplica" and
        // 1 to 4 for the hour ranges in box order. Unchecking the last checked box gives -1.
        chMMCVarJornadaExtNoApli.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarJornadaExt8_9h.setChecked(false);
                chMMCVarJornadaExt9_10h.setChecked(false);
                chMMCVarJornadaExt10_11h.setChecked(false);
                chMMCVarJornadaExt11_12h.setChecked(false);
                jornada_ext = 0; }
            else if ((!chMMCVarJornadaExt8_9h.isChecked()) && (!chMMCVarJornadaExt9_10h.isChecked()) && (!chMMCVarJornadaExt10_11h.isChecked()) && (!chMMCVarJornadaExt11_12h.isChecked())) jornada_ext=-1;
        });
        chMMCVarJornadaExt8_9h.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarJornadaExtNoApli.setChecked(false);
                chMMCVarJornadaExt9_10h.setChecked(false);
                chMMCVarJornadaExt10_11h.setChecked(false);
                chMMCVarJornadaExt11_12h.setChecked(false);
                jornada_ext = 1; }
            else if ((!chMMCVarJornadaExtNoApli.isChecked()) && (!chMMCVarJornadaExt9_10h.isChecked()) && (!chMMCVarJornadaExt10_11h.isChecked()) && (!chMMCVarJornadaExt11_12h.isChecked())) jornada_ext=-1;
        });
        chMMCVarJornadaExt9_10h.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarJornadaExtNoApli.setChecked(false);
                chMMCVarJornadaExt8_9h.setChecked(false);
                chMMCVarJornadaExt10_11h.setChecked(false);
                chMMCVarJornadaExt11_12h.setChecked(false);
                jornada_ext = 2; }
            else if ((!chMMCVarJornadaExtNoApli.isChecked()) && (!chMMCVarJornadaExt8_9h.isChecked()) && (!chMMCVarJornadaExt10_11h.isChecked()) && (!chMMCVarJornadaExt11_12h.isChecked()))  jornada_ext=-1;
        });
        chMMCVarJornadaExt10_11h.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarJornadaExtNoApli.setChecked(false);
                chMMCVarJornadaExt8_9h.setChecked(false);
                chMMCVarJornadaExt9_10h.setChecked(false);
                chMMCVarJornadaExt11_12h.setChecked(false);
                jornada_ext = 3; }
            else if ((!chMMCVarJornadaExtNoApli.isChecked()) && (!chMMCVarJornadaExt8_9h.isChecked()) && (!chMMCVarJornadaExt9_10h.isChecked()) && (!chMMCVarJornadaExt11_12h.isChecked()))  jornada_ext=-1;
        });
        chMMCVarJornadaExt11_12h.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) { chMMCVarJornadaExtNoApli.setChecked(false);
                chMMCVarJornadaExt8_9h.setChecked(false);
                chMMCVarJornadaExt9_10h.setChecked(false);
                chMMCVarJornadaExt10_11h.setChecked(false);
                jornada_ext = 4; }
            else if ((!chMMCVarJornadaExtNoApli.isChecked()) && (!chMMCVarJornadaExt8_9h.isChecked()) && (!chMMCVarJornadaExt9_10h.isChecked()) && (!chMMCVarJornadaExt10_11h.isChecked()))  jornada_ext=-1;
        });

        chMMCVarTareaAd=findViewById(R.id.ch_mmc_var_tarea_ad);
        // tarea_ad follows the box directly, with no grouping, so loading a stored true only needs
        // to check the box.
        chMMCVarTareaAd.setOnCheckedChangeListener((buttonView, isChecked) -> tarea_ad=isChecked);

        // The picker's value is saved as it stands or clamped to the picker's range in
        // saveModuleData.
        npMMCVarTiempo=findViewById(R.id.np_mmc_var_tiempo);

        // At this point duracion is still -1, so the jornada boxes start disabled until a loaded
        // or chosen duration of 2 enables them.
        enableJornadaExtFields(duracion);

        // Cargar los datos del fichero en el formulario
        loadModuleData();

        // Forzar ocultar el 1º campo por si el teclado virtual hubiera sido forzado a mostrarse
        TextView lbFirst=findViewById(R.id.lb_mmc_var_poblacion);
        // Focus moves to a label so that no input field takes it and opens the virtual keyboard.
        lbFirst.setFocusableInTouchMode(true);
        lbFirst.requestFocus();

        // Verificar si la tarea está validada con el algoritmo ISO
        ErgoIBVDataSource dataSource=new ErgoIBVDataSource(this);
        // The data source is opened only around the single task lookup and closed before the
        // result is used.
        dataSource.openR();
        ErgoIBVTarea ta_obj=dataSource.getTaskById(ta_id);
        dataSource.close();

        // A task that is not found closes the form. For ISO-validated tasks the checkbox is only
        // hidden. tarea_ad keeps any loaded value and is still saved.
        if (ta_obj==null) finish(); else if (ta_obj.iso()) chMMCVarTareaAd.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The save menu supplies the option_save and option_cancel items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent resultIntent=new Intent();
        int itemId = item.getItemId();

        // Home and cancel share the double-press exit. The first press sets the flag, shows a hint
        // and posts a reset after 2000 ms. A second press inside that window returns
        // RESULT_CANCELED with an empty intent and finishes.
        if (itemId == android.R.id.home || itemId == R.id.option_cancel) {

            if (doubleBackToExitPressedOnce) { setResult(RESULT_CANCELED, resultIntent); finish(); return true; }
            doubleBackToExitPressedOnce = true;

            Toast.makeText(ModuleMMCVariable.this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);

        } else if (itemId == R.id.option_save) {

            // The caller receives RESULT_OK and the activity closes only if the file was written.
            // On an error the form stays open with its answers.
            if (saveModuleData()) {
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
        // The superclass is called for every item, including after finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // This uses the same two-press window as the menu, but the second press goes to the
        // default back handling instead of setting a result here.
        if (doubleBackToExitPressedOnce) { super.onBackPressed(); return; }
        this.doubleBackToExitPressedOnce = true;

        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * The jornada boxes can be edited only for duration 2. Codes 0 and 1 check "no aplica", whose
     * own listener unchecks the others and sets jornada_ext to 0. Code -1 only disables the boxes
     * and leaves their checks and jornada_ext as they are.
     */
    private void enableJornadaExtFields(byte duration) {

        chMMCVarJornadaExtNoApli.setEnabled(duration==2);
        chMMCVarJornadaExt8_9h.setEnabled(duration==2);
        chMMCVarJornadaExt9_10h.setEnabled(duration==2);
        chMMCVarJornadaExt10_11h.setEnabled(duration==2);
        chMMCVarJornadaExt11_12h.setEnabled(duration==2);

        if (duration==0 || duration==1) {

            chMMCVarJornadaExtNoApli.setChecked(true);
            chMMCVarJornadaExt8_9h.setChecked(false);
            chMMCVarJornadaExt9_10h.setChecked(false);
            chMMCVarJornadaExt10_11h.setChecked(false);
            chMMCVarJornadaExt11_12h.setChecked(false);
        }
    }

    /**
     * Reads the file as a stream of pull-parser events. Only end tags with known names are acted
     * on, and each takes its "value" attribute and checks the matching box or sets the picker. The
     * listeners then update the byte fields. A stored -1 or any code without a case leaves its
     * group unchecked.
     */
    private void loadModuleData() {

        try (BufferedReader fileReader=new BufferedReader(new FileReader(mFileName))) {

            // Crear el objeto que recibirá el contenido del fichero XML
            XmlPullParserFactory xmlFactoryObject=XmlPullParserFactory.newInstance();
            XmlPullParser xpp=xmlFactoryObject.newPullParser();

            // Asignar el fichero
            xpp.setInput(fileReader);

            int eventType=xpp.getEventType();
            String tagname;
            String attName;
            String attValue;
            byte   intValue;

            while (eventType!=XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        tagname= xpp.getName();
                        // A modulo tag whose id is neither of the two accepted ids stops loading
                        // and leaves the form at its defaults. The reader is still closed by
                        // try-with-resources, but the keyboard hiding after the try is skipped on
                        // this return.
                        if ((tagname.equals("modulo")) && (!xpp.getAttributeValue("","id").equals("mmc-vliV2")) && (!xpp.getAttributeValue("","id").equals("mmc-vli"))) { return; }
                        break;

                    case XmlPullParser.END_TAG:

                        // Tag names are first mapped to 0 to 5, and any other tag, such as tarea
                        // or mmc-vliV2, keeps -1 and matches no case below.
                        int tagType = -1;

                        tagname=xpp.getName();

                        switch (tagname) {

                            case "poblacion": tagType=0; break;
                            case "grupo_edad": tagType=1;break;
                            case "duracion": tagType=2; break;
                            case "jornada_ext": tagType=3; break;
                            case "tiempo": tagType=4; break;
                            case "tarea_ad": tagType=5; break;
                        }

                        switch(tagType)
                        {
                            case 0:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                // Byte.parseByte throws on a missing or non-numeric value. The
                                // catch below then ends loading, and groups not yet read stay
                                // unchecked.
                                intValue=Byte.parseByte(attValue);
                                switch (intValue)
                                {
                                    case 0:
                                        chMMCVarPobHombres.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCVarPobMujeres.setChecked(true);
                                        break;
                                }
                                break;

                            case 1:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                intValue=Byte.parseByte(attValue);
                                switch (intValue)
                                {
                                    case 0:
                                        chMMCVarGrupoEdad2045.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCVarGrupoEdadOtros.setChecked(true);
                                        break;
                                }
                                break;

                            case 2:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                intValue=Byte.parseByte(attValue);
                                switch (intValue)
                                {
                                    case 0:
                                        chMMCVarDurCorta.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCVarDurMedia.setChecked(true);
                                        break;
                                    case 2:
                                        // Restoring duration 2 enables the jornada boxes through
                                        // the listener. Because duracion precedes jornada_ext in
                                        // saved files, the stored jornada choice is applied after
                                        // that.
                                        chMMCVarDurLarga.setChecked(true);
                                        break;
                                }
                                break;

                            case 3:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                intValue=Byte.parseByte(attValue);
                                switch (intValue)
                                {
                                    case 0:
                                        chMMCVarJornadaExtNoApli.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCVarJornadaExt8_9h.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCVarJornadaExt9_10h.setChecked(true);
                                        break;
                                    case 3:
                                        chMMCVarJornadaExt10_11h.setChecked(true);
                                        break;
                                    case 4:
                                        chMMCVarJornadaExt11_12h.setChecked(true);
                                        break;
                                }
                                break;

                            case 4:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                // The stored number, which can be -1 when no time was entered, is
                                // handed to the picker unchanged.
                                npMMCVarTiempo.setValue(Integer.parseInt(attValue));
                                break;

                            case 5:

                                attName="value";
                                attValue=xpp.getAttributeValue("",attName);
                                // Boolean.parseBoolean yields true only for "true" in any letter
                                // case. A missing or different value unchecks the box.
                                chMMCVarTareaAd.setChecked(Boolean.parseBoolean(attValue));
                                break;
                        }
                        break;
                }

                eventType=xpp.next();
            }
            fileReader.close();

        } catch (Exception e) {

            // Any failure, such as a missing file, malformed XML or a bad number, is only logged.
            // Answers read before the failure stay in the form.
            Log.e("ErgoIBV",e.getMessage());
        }

        View currentFocus = getCurrentFocus();

        if (currentFocus!=null) {

            // The soft keyboard is hidden from whatever view holds focus after loading.
            InputMethodManager inputMethod=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);
        }
    }

    /**
     * Writes the whole file anew and returns false on any exception, after showing its message.
     * The root element ergoibvtool holds the app version, a copy of the task fields and a modulo
     * with id mmc-vliV2. That id is one of the two that loadModuleData accepts, so saved files
     * load back.
     */
    private boolean saveModuleData() {

        try {

            // Antes que nada, obtenemos los datos de la tarea para poder utilizarlos después
            ErgoIBVDataSource dataSource=new ErgoIBVDataSource(this);
            dataSource.openR();
            // The task is read again here, and if it is not found, the first getter call below
            // throws and the save reports failure through the catch.
            ErgoIBVTarea ta_obj=dataSource.getTaskById(ta_id);
            dataSource.close();

            // Crear un archivo de texto con el origen de datos
            File textFile=new File(mFileName);
            // Because the old file is deleted first, append mode starts from an empty file, and
            // the output holds only this document.
            if (textFile.exists()) textFile.delete();

            // Utilizar el objectivo existente para poder añadir información
            FileOutputStream stream = new FileOutputStream(textFile,true);

            // Crear el XML serializador que se encargará de crear el contenido XML que se caguará en el fichero de texto
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(stream,"UTF-8");
            // This feature string asks the XmlPullParser serializer to indent its output.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
            serializer.startDocument("UTF-8",true);

            // El tag principal identificativo de la herramienta
            serializer.startTag("","ergoibvtool");

            // Obtener el nombre de la aplicación: versión y versión code
            PackageManager pm=getPackageManager();
            String packageName=getPackageName();

            PackageInfo pInfo=pm.getPackageInfo(packageName,0);

            // El versionCode de la aplicación
            serializer.startTag("","versionCode");
            serializer.attribute("","value",String.valueOf(pInfo.versionCode));
            serializer.endTag("","versionCode");

            // El versionName de la aplicación
            serializer.startTag("","versionName");
            serializer.attribute("","value",pInfo.versionName);
            serializer.endTag("","versionName");

            // Guardar los datos de la tarea
            serializer.startTag("","tarea");

            serializer.startTag("","nombre");
            // The "value" attribute holds the literal "text", and the actual task text goes in the
            // CDATA section that follows.
            serializer.attribute("","value","text");
            serializer.cdsect(ta_obj.getNombre());
            serializer.endTag("","nombre");

            serializer.startTag("","empresa");
            serializer.attribute("","value","text");
            serializer.cdsect(ta_obj.getEmpresa());
            serializer.endTag("","empresa");

            serializer.startTag("","observaciones");
            serializer.attribute("","value","text");
            serializer.cdsect(ta_obj.getNotas());
            serializer.endTag("","observaciones");

            serializer.startTag("","fecha");
            serializer.attribute("","value",String.valueOf(ta_obj.getFecha()));
            serializer.endTag("","fecha");

            serializer.startTag("","iso");
            serializer.attribute("","value",String.valueOf(ta_obj.iso()));
            serializer.endTag("","iso");

            serializer.endTag("","tarea");

            // El nombre del módulo
            serializer.startTag("","modulo");
            // The id written here must match one of the ids checked in loadModuleData, or
            // reloading the file stops at this tag.
            serializer.attribute("","id","mmc-vliV2");

            // Los datos del módulo
            serializer.startTag("","mmc-vliV2");

            // Poblacion
            serializer.startTag("","poblacion");
            // The byte codes are written as decimal strings, so a group with no answer is stored
            // as "-1".
            serializer.attribute("","value",String.valueOf(poblacion));
            serializer.endTag("","poblacion");

            // Grupo edad
            serializer.startTag("","grupo_edad");
            serializer.attribute("","value",String.valueOf(grupo_edad));
            serializer.endTag("","grupo_edad");

            // Duracion
            serializer.startTag("","duracion");
            serializer.attribute("","value",String.valueOf(duracion));
            serializer.endTag("","duracion");

            // Jornada extenda
            serializer.startTag("","jornada_ext");
            serializer.attribute("","value",String.valueOf(jornada_ext));
            serializer.endTag("","jornada_ext");

            // Tiempo
            boolean errorDetectado=false;
            // A value of -1 is written unchanged. Any other value outside the picker's range is
            // clamped and flagged. For example, with a maximum of 60, an entered 75 is stored as
            // 60 and the user is told afterwards.
            int     tiempo_ = npMMCVarTiempo.getValue();

            if (tiempo_!=-1)
            {
                if (tiempo_ < npMMCVarTiempo.getMinValue()) { tiempo_ = npMMCVarTiempo.getMinValue(); errorDetectado=true; }
                else if (tiempo_ > npMMCVarTiempo.getMaxValue())  { tiempo_ = npMMCVarTiempo.getMaxValue(); errorDetectado=true; }
            }

            serializer.startTag("","tiempo");
            serializer.attribute("","value",String.valueOf(tiempo_));
            serializer.endTag("","tiempo");

            // La tarea figura como un AD
            serializer.startTag("","tarea_ad");
            serializer.attribute("","value",String.valueOf(tarea_ad));
            serializer.endTag("","tarea_ad");

            serializer.endTag("","mmc-vliV2");
            serializer.endTag("","modulo");

            // endDocument closes any tags still open, which here is the ergoibvtool root, before
            // the buffer is flushed.
            serializer.endDocument();
            serializer.flush();

            stream.close();

            // Actualizar el escaneo del fichero generado
            ArrayList<String> fileList=new ArrayList<>();
            // The file is passed to Utils.updateScanFiles as a one-element list holding its
            // absolute path.
            fileList.add(textFile.getAbsolutePath());

            Utils.updateScanFiles(this,fileList);

            // Verificar si se ha realizado alguna corrección
            if (errorDetectado) { Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show(); }
            // Clamping does not count as a failure: the file is saved and true is returned, with
            // only the toast telling the user that the time was changed.
            return true;

        } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); return false; }
    }
}
