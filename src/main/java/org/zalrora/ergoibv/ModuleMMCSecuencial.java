/*
 * Edits one module form kept as an XML file, whose path and task id come from the launching
 * Intent. onCreate checks both extras, pairs four checkboxes into two exclusive choices that set
 * poblacion and grupo_edad, and binds a fifth to tarea_ad. It then calls loadModuleData, whose
 * setChecked calls fire those listeners, so the fields take the stored values. Save rebuilds the
 * whole file in saveModuleData from these fields plus the task row read through ErgoIBVDataSource.
 * Cancel, home and back each need a second press within two seconds.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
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

public class ModuleMMCSecuencial extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this activity; each onCreate overwrites it with
     * its own Intent extra.
     */
    private static String mFileName;

    private CheckBox chMMCSecPobHombres, chMMCSecPobMujeres, chMMCSecGrupoEdad2045, chMMCSecGrupoEdadOtros, chMMCSecTareaAd;

    /**
     * Holds -1 when the Intent has no "ta_id" extra, which onCreate treats as missing input.
     */
    private long ta_id;
    /**
     * Set by the first cancel, home or back press and cleared by a delayed Handler task; only a
     * press while it is true actually leaves.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * -1 means no answer, 0 is set by chMMCSecPobHombres and 1 by chMMCSecPobMujeres; the byte is
     * written to the file as-is.
     */
    private byte poblacion = -1;
    /**
     * Same scheme as poblacion: -1 no answer, 0 from chMMCSecGrupoEdad2045, 1 from
     * chMMCSecGrupoEdadOtros.
     */
    private byte grupo_edad = -1;
    private boolean tarea_ad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_mmcsecuencial);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        mFileName = intent.getStringExtra("form_file");
        ta_id = intent.getLongExtra("ta_id", -1);
        // An empty or missing path, or a missing id, ends the activity before any view lookup; the
        // return stops the rest of onCreate from running on a finishing activity.
        if (mFileName == null || mFileName.equals("") || ta_id == -1) {
            finish();
            return;
        }

        chMMCSecPobHombres = findViewById(R.id.ch_mmc_sec_pob_hombres);
        chMMCSecPobMujeres = findViewById(R.id.ch_mmc_sec_pob_mujeres);
        chMMCSecGrupoEdad2045 = findViewById(R.id.ch_mmc_sec_grupo_edad_2045);
        chMMCSecGrupoEdadOtros = findViewById(R.id.ch_mmc_sec_grupo_edad_otros);

        // Checking one box clears its partner first, whose listener then sees this box checked and
        // keeps the value, so checking Hombres while Mujeres is on ends with poblacion 0.
        // Unchecking the only checked box resets the value to -1.
        chMMCSecPobHombres.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                chMMCSecPobMujeres.setChecked(false);
                poblacion = 0;
            } else {
                if (!chMMCSecPobMujeres.isChecked())
                    poblacion = -1;
            }
        });

        chMMCSecPobMujeres.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                chMMCSecPobHombres.setChecked(false);
                poblacion = 1;
            } else {
                if (!chMMCSecPobHombres.isChecked())
                    poblacion = -1;
            }
        });

        // Same exclusive-pair logic as the population boxes, driving grupo_edad instead.
        chMMCSecGrupoEdad2045.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                chMMCSecGrupoEdadOtros.setChecked(false);
                grupo_edad = 0;
            } else {
                if (!chMMCSecGrupoEdadOtros.isChecked())
                    grupo_edad = -1;
            }
        });

        chMMCSecGrupoEdadOtros.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                chMMCSecGrupoEdad2045.setChecked(false);
                grupo_edad = 1;
            } else {
                if (!chMMCSecGrupoEdad2045.isChecked())
                    grupo_edad = -1;
            }
        });

        chMMCSecTareaAd = findViewById(R.id.ch_mmc_sec_tarea_ad);
        chMMCSecTareaAd.setOnCheckedChangeListener((compoundButton, checked) -> tarea_ad = checked);

        // Must run after the listeners are attached, because loading works only by calling
        // setChecked and relies on the listeners to copy the answers into the fields.
        loadModuleData();

        // ¿Es una tarea certificada?
        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
        // The data source is opened just for this lookup and closed right away; saveModuleData
        // repeats the same lookup at save time.
        ds.openR();
        ErgoIBVTarea tarea = ds.getTaskById(ta_id);
        ds.close();
        // A task that is not found closes the form. Hiding the box does not reset tarea_ad. A
        // value loaded from the file is still written back on save.
        if (tarea == null)
            finish();
        else if (tarea.iso())
            chMMCSecTareaAd.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent = new Intent();
        switch (item.getItemId()) {
            // Home and the cancel item share one path: the first press only warns, a second within
            // two seconds returns RESULT_CANCELED and finishes.
            case android.R.id.home:
            case R.id.option_cancel:
                if (doubleBackToExitPressedOnce) {
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                    return true;
                }

                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

                // The Handler posts to the looper of the current thread, here the UI thread, and
                // clears the flag after 2000 ms so a late second press starts over.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                break;
            case R.id.option_save:
                // The result is set and the activity finishes only if saveModuleData succeeded.
                // On an error the form stays open with its answers.
                if (saveModuleData()) {
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                break;
        }
        // Handled items still fall through to the superclass, whose result is returned to the
        // menu.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unlike the menu path, no result is set here; super.onBackPressed finishes with whatever
        // result the activity already has.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    private void loadModuleData() {
        // Any exception, such as a file that does not exist yet for a new form, is logged below
        // and leaves all boxes unchecked with the fields at their defaults.
        try (BufferedReader buffer = new BufferedReader(new FileReader(mFileName))) {

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(buffer);

            int eventType = parser.getEventType();

            String tagName = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only the start of a "modulo" element is checked, so a file tagged for
                        // another module stops loading before any answer is applied.
                        tagName = parser.getName();
                        // The file belongs to another module: stop reading
                        if (tagName.equals("modulo") && !parser.getAttributeValue("", "id").equals("mmc-sliV2") && !parser.getAttributeValue("", "id").equals(("mmc-sli")))
                            return;
                        break;
                    // Answers are applied when their element ends.
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if ("poblacion".equals(tagName)) {
                            // A stored -1 matches no case, so both boxes stay unchecked and
                            // poblacion stays -1. A non-numeric value throws, which aborts the
                            // read of all later elements.
                            byte b = Byte.parseByte(parser.getAttributeValue("", "value"));
                            switch (b) {
                                case 0:
                                    chMMCSecPobHombres.setChecked(true);
                                    break;
                                case 1:
                                    chMMCSecPobMujeres.setChecked(true);
                                    break;
                            }
                        } else if ("grupo_edad".equals(tagName)) {
                            // Same mapping as poblacion: 0 checks the 20–45 box, 1 the other box,
                            // anything else checks neither.
                            byte b = Byte.parseByte(parser.getAttributeValue("", "value"));
                            switch (b) {
                                case 0:
                                    chMMCSecGrupoEdad2045.setChecked(true);
                                    break;
                                case 1:
                                    chMMCSecGrupoEdadOtros.setChecked(true);
                                    break;
                            }
                        } else if ("tarea_ad".equals(tagName)) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // any other value, or a missing one, clears the box.
                            chMMCSecTareaAd.setChecked(Boolean.parseBoolean(parser.getAttributeValue("", "value")));
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            buffer.close();
        } catch (Exception e) {
            Log.e("ErgoIBV", e.getMessage());
        }

        // Hides the soft keyboard if a view holds focus once loading ends.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean saveModuleData() {
        try {
            // The task row is read again so its current name, company, notes, date and iso flag go
            // into the file header; a missing task makes the later getNombre call throw.
            ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
            ds.openR();
            ErgoIBVTarea Tarea = ds.getTaskById(ta_id);
            ds.close();

            XmlSerializer serializer;

            // Deleting first means the append-mode stream below starts from an empty file, so each
            // save replaces the whole document rather than adding to it.
            File file = new File(mFileName);
            if (file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.delete();

            FileOutputStream outStream = new FileOutputStream(file, true);
            serializer = Xml.newSerializer();
            serializer.setOutput(outStream, "UTF-8");
            // Asks the serializer to indent nested tags so the saved file is readable.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            {
                serializer.startTag("", "ergoibvtool");
                {
                    // The app's versionCode and versionName are recorded with every save.
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    serializer.startTag("", "versionCode");
                    serializer.attribute("", "value", String.valueOf(pinfo.versionCode));
                    serializer.endTag("", "versionCode");

                    serializer.startTag("", "versionName");
                    serializer.attribute("", "value", pinfo.versionName);
                    serializer.endTag("", "versionName");

                    serializer.startTag("", "tarea");
                    {
                        serializer.startTag("", "nombre");
                        serializer.attribute("", "value", "text");
                        // Task text goes into CDATA sections, so markup characters in user text do
                        // not have to be escaped.
                        serializer.cdsect(Tarea.getNombre());
                        serializer.endTag("", "nombre");

                        serializer.startTag("", "empresa");
                        serializer.attribute("", "value", "text");
                        serializer.cdsect(Tarea.getEmpresa());
                        serializer.endTag("", "empresa");

                        serializer.startTag("", "observaciones");
                        serializer.attribute("", "value", "text");
                        serializer.cdsect(Tarea.getNotas());
                        serializer.endTag("", "observaciones");

                        serializer.startTag("", "fecha");
                        serializer.attribute("", "value", String.valueOf(Tarea.getFecha()));
                        serializer.endTag("", "fecha");

                        serializer.startTag("", "iso");
                        serializer.attribute("", "value", String.valueOf(Tarea.iso()));
                        serializer.endTag("", "iso");
                    }
                    serializer.endTag("", "tarea");
                }
                // The id "mmc-sliV2" is one of the two ids loadModuleData accepts, so a saved file
                // reloads into this form.
                serializer.startTag("", "modulo");
                serializer.attribute("", "id", "mmc-sliV2");
                {
                    serializer.startTag("", "mmc-sliV2");
                    {
                        serializer.startTag("", "poblacion");
                        // Unanswered choices are written as -1, which loadModuleData maps back to
                        // no checked box.
                        serializer.attribute("", "value", String.valueOf(poblacion));
                        serializer.endTag("", "poblacion");
                        serializer.startTag("", "grupo_edad");
                        serializer.attribute("", "value", String.valueOf(grupo_edad));
                        serializer.endTag("", "grupo_edad");
                        serializer.startTag("", "tarea_ad");
                        serializer.attribute("", "value", String.valueOf(tarea_ad));
                        serializer.endTag("", "tarea_ad");
                    }
                    serializer.endTag("", "mmc-sliV2");
                }
                serializer.endTag("", "modulo");
            }

            serializer.endDocument();
            serializer.flush();

            outStream.close();

            // The saved file's absolute path is passed in a list to Utils.updateScanFiles after
            // the stream is closed.
            ArrayList<String> files = new ArrayList<>();
            files.add(file.getAbsolutePath());
            Utils.updateScanFiles(this, files);
            return true;
        } catch (Exception e) {
            // Any failure, from a missing task to an I/O error, is shown as a long toast, and
            // false keeps the activity open with its answers.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
