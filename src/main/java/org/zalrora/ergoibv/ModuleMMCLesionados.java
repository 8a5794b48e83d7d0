/*
 * Edits one module of a form that is stored as an XML file: a load-weight picker plus three
 * checkbox groups for horizontal position, vertical position and trunk twist, each working as a
 * single-choice group. onCreate reads the file path and task id from the launching Intent and
 * closes the screen if either is missing. It then wires listeners that keep one byte field per
 * group in step with the boxes, where -1 means nothing is chosen, and calls loadModuleData to
 * restore earlier answers from the file. Saving from the menu rewrites the whole file from the
 * task record and the current values. Leaving by back or cancel needs two presses within two
 * seconds.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class ModuleMMCLesionados extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this activity; each onCreate overwrites it with
     * the path from its own Intent, and loadModuleData and saveModuleData both use it.
     */
    private static String mFileName;
    /**
     * Task id from the Intent, used by saveModuleData to fetch the task record; -1 is the default
     * when the extra is absent.
     */
    private long ta_id;
    private ErgoIBVNumberPicker npMMCLesPesoCarga;
    private CheckBox chMMCLesPosHorCerca;
    private CheckBox chMMCLesPosHorLejos;
    private CheckBox chMMCLesPosVerSuelo;
    private CheckBox chMMCLesPosVerRodilla;
    private CheckBox chMMCLesPosVerCintura;
    private CheckBox chMMCLesPosVerHombro;
    private CheckBox chMMCLesGiroTronco0030;
    private CheckBox chMMCLesGiroTronco3060;
    private CheckBox chMMCLesGiroTronco6090;

    /**
     * 0 for the near box, 1 for the far box, -1 when neither is checked; only the checkbox
     * listeners change it, and saveModuleData writes it unchanged.
     */
    private byte horizontal = -1;
    /**
     * 0 to 3 follow the box order floor, knee, waist, shoulder; -1 when no box is checked.
     */
    private byte vertical = -1;
    /**
     * 0 to 2 for the three twist ranges in declaration order; -1 when no box is checked.
     */
    private byte giro = -1;

    /**
     * Set by a first back or cancel press and cleared by a delayed task 2000 ms later;
     * onBackPressed and onOptionsItemSelected share it, so a first press in one and a second press
     * in the other also exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_mmclesionados);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.icovolver);
            ab.setTitle("\t" + getResources().getString(R.string.app_name));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Intent sender = getIntent();
        mFileName = sender.getStringExtra("form_file");
        ta_id = sender.getLongExtra("ta_id", -1);

        // The return is needed because finish() does not stop this method; without it the view
        // lookups, listeners and file loading would still run for a form that has no file or task.
        if (mFileName == null || mFileName.equals("") || ta_id == -1) {
            finish();
            return;
        }

        npMMCLesPesoCarga = (ErgoIBVNumberPicker) findViewById(R.id.np_mmc_les_pesocarga);

        chMMCLesPosHorCerca = (CheckBox) findViewById(R.id.ch_mmc_les_pos_hor_cerca);
        chMMCLesPosHorLejos = (CheckBox) findViewById(R.id.ch_mmc_les_pos_hor_lejos);

        // Checking one box unchecks the other, which fires that box's listener with isChecked
        // false; that listener sees this box already checked and leaves horizontal alone, and the
        // next line then sets the new value. Unchecking the only checked box resets horizontal to
        // -1.
        chMMCLesPosHorCerca.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosHorLejos.setChecked(false);
                    horizontal = 0;
                } else if (!chMMCLesPosHorLejos.isChecked())
                    horizontal = -1;
            }
        });

        chMMCLesPosHorLejos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosHorCerca.setChecked(false);
                    horizontal = 1;
                } else if (!chMMCLesPosHorCerca.isChecked())
                    horizontal = -1;
            }
        });

        chMMCLesPosVerSuelo = (CheckBox) findViewById(R.id.ch_mmc_les_pos_ver_suelo);
        chMMCLesPosVerRodilla = (CheckBox) findViewById(R.id.ch_mmc_les_pos_ver_rodilla);
        chMMCLesPosVerCintura = (CheckBox) findViewById(R.id.ch_mmc_les_pos_ver_cintura);
        chMMCLesPosVerHombro = (CheckBox) findViewById(R.id.ch_mmc_les_pos_ver_hombro);

        // Same exclusive pattern for four boxes. Example: knee is checked and the user taps waist;
        // the waist listener unchecks knee, whose listener sees waist checked and keeps vertical,
        // then vertical becomes 2.
        chMMCLesPosVerSuelo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosVerRodilla.setChecked(false);
                    chMMCLesPosVerCintura.setChecked(false);
                    chMMCLesPosVerHombro.setChecked(false);
                    vertical = 0;
                } else {
                    // Reset only when all four boxes are clear, so an uncheck caused by checking a
                    // sibling never overwrites the sibling's value.
                    if (!chMMCLesPosVerRodilla.isChecked() && !chMMCLesPosVerCintura.isChecked() && !chMMCLesPosVerHombro.isChecked())
                        vertical = -1;
                }
            }
        });
        chMMCLesPosVerRodilla.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosVerSuelo.setChecked(false);
                    chMMCLesPosVerCintura.setChecked(false);
                    chMMCLesPosVerHombro.setChecked(false);
                    vertical = 1;
                } else {
                    if (!chMMCLesPosVerSuelo.isChecked() && !chMMCLesPosVerCintura.isChecked() && !chMMCLesPosVerHombro.isChecked())
                        vertical = -1;
                }
            }
        });
        chMMCLesPosVerCintura.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosVerSuelo.setChecked(false);
                    chMMCLesPosVerRodilla.setChecked(false);
                    chMMCLesPosVerHombro.setChecked(false);
                    vertical = 2;
                } else {
                    if (!chMMCLesPosVerSuelo.isChecked() && !chMMCLesPosVerRodilla.isChecked() && !chMMCLesPosVerHombro.isChecked())
                        vertical = -1;
                }
            }
        });
        chMMCLesPosVerHombro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesPosVerSuelo.setChecked(false);
                    chMMCLesPosVerRodilla.setChecked(false);
                    chMMCLesPosVerCintura.setChecked(false);
                    vertical = 3;
                } else {
                    if (!chMMCLesPosVerSuelo.isChecked() && !chMMCLesPosVerRodilla.isChecked() && !chMMCLesPosVerCintura.isChecked())
                        vertical = -1;
                }
            }
        });

        chMMCLesGiroTronco0030 = (CheckBox) findViewById(R.id.ch_mmc_les_giro_tronco_0_30);
        chMMCLesGiroTronco3060 = (CheckBox) findViewById(R.id.ch_mmc_les_giro_tronco_30_60);
        chMMCLesGiroTronco6090 = (CheckBox) findViewById(R.id.ch_mmc_les_giro_tronco_60_90);

        // Three-way version of the same pattern; giro always matches the single checked box, or -1
        // if none is checked.
        chMMCLesGiroTronco0030.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesGiroTronco3060.setChecked(false);
                    chMMCLesGiroTronco6090.setChecked(false);
                    giro = 0;
                } else if (!chMMCLesGiroTronco3060.isChecked() && !chMMCLesGiroTronco6090.isChecked())
                    giro = -1;
            }
        });
        chMMCLesGiroTronco3060.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesGiroTronco0030.setChecked(false);
                    chMMCLesGiroTronco6090.setChecked(false);
                    giro = 1;
                } else if (!chMMCLesGiroTronco0030.isChecked() && !chMMCLesGiroTronco6090.isChecked())
                    giro = -1;
            }
        });
        chMMCLesGiroTronco6090.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chMMCLesGiroTronco0030.setChecked(false);
                    chMMCLesGiroTronco3060.setChecked(false);
                    giro = 2;
                } else if (!chMMCLesGiroTronco0030.isChecked() && !chMMCLesGiroTronco3060.isChecked())
                    giro = -1;
            }
        });

        // Runs after every listener is attached, because loading restores answers with setChecked
        // and relies on the listeners to set horizontal, vertical and giro; loading earlier would
        // leave the boxes checked while the fields stayed -1.
        loadModuleData();

        // The label is made focusable in touch mode only so that it can take focus here, after
        // loading has finished.
        TextView lb = (TextView) findViewById(R.id.lb_mmc_les_pesocarga);
        lb.setFocusableInTouchMode(true);
        lb.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies option_save and option_cancel, which onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result Intent carries no extras; the caller only gets the result code.
        Intent i = new Intent();

        switch (item.getItemId()) {
            case R.id.option_save:
                // The result is set and the form finishes only when saving succeeded, so the caller
                // receives RESULT_OK only for a stored form.
                if (saveModuleData()) {
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
            // Cancel and the Up arrow share the double-press rule: the first press shows a toast
            // and arms the flag for 2000 ms, and a second press inside that window sets
            // RESULT_CANCELED and finishes.
            case R.id.option_cancel:
            case android.R.id.home:
                if (doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED, i);
                    finish();
                    return true;
                } else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
        }

        // Reached for save (whether or not it succeeded), for a first cancel or Up press, and for
        // any other item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only a second press within the 2000 ms window passes on to the default back handling; it
        // sets no result of its own.
        if (doubleBackToExitPressedOnce) super.onBackPressed();
        else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Walks the whole file with a pull parser. Each field is applied when its element ends: the
     * value attribute is parsed and the weight is set on the picker or the matching box is
     * checked. Elements with other names, such as the task details, are skipped.
     */
    private void loadModuleData() {
        try (BufferedReader in = new BufferedReader(new FileReader(mFileName))) {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in);

            int eventType = parser.getEventType();

            byte n;
            String mFieldName, valueStr;
            float valueFloat;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A module with another id ends loading at once; the return leaves the
                        // method, so the keyboard-hiding step at the end is skipped as well. A
                        // module element without an id yields null here and lands in the catch
                        // below.
                        if (parser.getName().equals("modulo")) {
                            if (!parser.getAttributeValue("", "id").equals("mmc-lesionados"))
                                return;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        mFieldName = parser.getName();

                        // Maps the element name to a field index; any other name leaves -1, and
                        // the switch below then does nothing for it.
                        int field = -1;
                        switch (mFieldName) {
                            case "peso":
                                field = 0;
                                break;
                            case "horizontal":
                                field = 1;
                                break;
                            case "vertical":
                                field = 2;
                                break;
                            case "giro":
                                field = 3;
                        }

                        switch (field) {
                            case 0: //peso carga
                                valueStr = parser.getAttributeValue("", "value");
                                // A value that is not a number throws, which ends loading at this
                                // element; fields restored before it keep their values.
                                valueFloat = Float.parseFloat(valueStr);
                                npMMCLesPesoCarga.setValue(valueFloat);
                                break;
                            case 1: //postura horizontal
                                n = Byte.parseByte(parser.getAttributeValue("", "value"));
                                // Values with no matching case, including the -1 that saving
                                // writes when no box was chosen, check nothing, so the group stays
                                // at -1.
                                switch (n) {
                                    case 0:
                                        chMMCLesPosHorCerca.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLesPosHorLejos.setChecked(true);
                                        break;
                                }
                                break;
                            case 2: //postura vertical
                                n = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (n) {
                                    case 0:
                                        chMMCLesPosVerSuelo.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLesPosVerRodilla.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLesPosVerCintura.setChecked(true);
                                        break;
                                    case 3:
                                        chMMCLesPosVerHombro.setChecked(true);
                                        break;
                                }
                                break;
                            case 3: //giro tronco
                                n = Byte.parseByte(parser.getAttributeValue("", "value"));
                                switch (n) {
                                    case 0:
                                        chMMCLesGiroTronco0030.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLesGiroTronco3060.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLesGiroTronco6090.setChecked(true);
                                        break;
                                }
                                break;
                        }
                        break;
                }

                eventType = parser.next();
            }

            in.close();
        } catch (Exception e) {
            Log.e("ErgoIBV", e.getMessage());
        }

        // Hides the soft keyboard from whichever view holds focus after loading, so the form opens
        // without it.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns true only if the whole file was written. The data source is opened and closed around
     * the single task lookup, before the file is touched.
     */
    private boolean saveModuleData() {
        try {
            ErgoIBVDataSource dataSource = new ErgoIBVDataSource(this);

            dataSource.openR();

            ErgoIBVTarea tarea = dataSource.getTaskById(ta_id);

            dataSource.close();

            File f = new File(mFileName);
            // The old file is deleted first, so the append-mode stream below starts an empty file
            // rather than adding to the old content.
            if (f.exists()) f.delete();

            FileOutputStream output = new FileOutputStream(f, true);

            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(output, "UTF-8");
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "ergoibvtool");
            PackageManager manager = this.getPackageManager();
            PackageInfo pinfo = manager.getPackageInfo(this.getPackageName(), 0);

            // Set when the weight had to be clamped into the picker's range; used only for the
            // warning shown after a successful write.
            boolean outOfRange = false;
            xml.startTag("", "versionCode");
            // The installed package's version code and name are written to every saved form.
            xml.attribute("", "value", String.valueOf(pinfo.versionCode));
            xml.endTag("", "versionCode");

            xml.startTag("", "versionName");
            xml.attribute("", "value", pinfo.versionName);
            xml.endTag("", "versionName");

            xml.startTag("", "tarea");

            xml.startTag("", "nombre");
            xml.attribute("", "value", "text");
            // Free text goes into CDATA sections rather than attributes; every text element
            // carries the literal value "text".
            xml.cdsect(tarea.getNombre());
            xml.endTag("", "nombre");

            xml.startTag("", "empresa");
            xml.attribute("", "value", "text");
            xml.cdsect(tarea.getEmpresa());
            xml.endTag("", "empresa");

            xml.startTag("", "observaciones");
            xml.attribute("", "value", "text");
            xml.cdsect(tarea.getNotas());
            xml.endTag("", "observaciones");

            xml.startTag("", "fecha");
            xml.attribute("", "value", String.valueOf(tarea.getFecha()));
            xml.endTag("", "fecha");

            xml.startTag("", "iso");
            xml.attribute("", "value", String.valueOf(tarea.iso()));
            xml.endTag("", "iso");

            xml.endTag("", "tarea");

            // This id is the value that loadModuleData checks before it restores any field.
            xml.startTag("", "modulo");
            xml.attribute("", "id", "mmc-lesionados");
            xml.startTag("", "mmc-lesionados");

            xml.startTag("", "peso");
            // -1 is written unchanged; any other value is clamped to the picker's range. Example:
            // if getMaxValue() returned 25 and the picker held 30, 25.0 would be written and
            // outOfRange set.
            float value1 = npMMCLesPesoCarga.getValue();
            if (value1 != -1) {
                if (value1 < npMMCLesPesoCarga.getMinValue()){
                    value1 = npMMCLesPesoCarga.getMinValue();
                    outOfRange = true;
                }else if (value1 > npMMCLesPesoCarga.getMaxValue()) {
                    value1 = npMMCLesPesoCarga.getMaxValue();
                    outOfRange = true;
                }
            }
            // String.valueOf gives text such as "12.5", which loadModuleData reads back with
            // Float.parseFloat.
            xml.attribute("", "value", String.valueOf(value1));
            xml.endTag("", "peso");

            xml.startTag("", "horizontal");
            // Written as a plain number, "-1" when nothing is chosen; the loader matches only 0
            // and 1 for this field.
            xml.attribute("", "value", String.valueOf(horizontal));
            xml.endTag("", "horizontal");

            xml.startTag("", "vertical");
            xml.attribute("", "value", String.valueOf(vertical));
            xml.endTag("", "vertical");

            xml.startTag("", "giro");
            xml.attribute("", "value", String.valueOf(giro));
            xml.endTag("", "giro");

            xml.endTag("", "mmc-lesionados");
            xml.endTag("", "modulo");

            xml.endDocument();
            // Flushing before close pushes the serializer's buffered output into the stream so the
            // file is complete.
            xml.flush();
            output.close();

            // Utils.updateScanFiles gets the absolute path of the written file only after the
            // stream is closed.
            ArrayList<String> paths = new ArrayList<>();
            paths.add(f.getAbsolutePath());
            Utils.updateScanFiles(this, paths);

            // The save still counts as successful, so the form closes with the clamped weight
            // stored, and the toast tells the user that a value was changed.
            if (outOfRange)
                Toast.makeText(this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            // Any failure while reading the task or writing the file is shown to the user as a
            // toast, and the form stays open.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
