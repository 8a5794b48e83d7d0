/*
 * Runs an Android form for one lifting module that reads and writes a "modulo" XML element with id
 * mmc-levantamientoV2. onCreate checks the intent extras, binds the views and wires listeners that
 * keep each group of boxes down to one choice, and copies that choice into a byte or boolean
 * field. It then fills the form through loadModuleData, either from a subtask's XML string in
 * ErgoIBVDataSource or from the form_file path. The save menu item calls saveModuleData. That
 * method serializes the fields and the picker values, clamped to each picker's range, back to the
 * same store. Leaving the form by back, home or cancel takes two presses within 2000 ms.
 */
package org.zalrora.ergoibv;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each group of boxes acts like a radio group whose listener keeps a field with the checked box's
 * index, or -1 when no box in the group is checked. The number pickers have no listeners and are
 * read only when saving. The store used depends on isSubtask: a subtask's XML kept in the database
 * through st_id, or a standalone XML file named by mFileName.
 */
public class ModuleMMCSimpleLevantamiento extends AppCompatActivity {

    private long ta_id;                 // ID de la tarea relacionada (si existe)
    private long st_id;                 // ID de la subtarea relacionada (si existe)
    private boolean isSubtask = false;  // Subtarea
    private static String mFileName;    // Nombre del fichero con path complete en caso de no ser subtarea
    /**
     * Set by the first back, home or cancel press and cleared by a Handler 2000 ms later.
     * onBackPressed and onOptionsItemSelected share it, so a back press followed by a cancel press
     * within that window also closes the form.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Index of the checked box in each group, or -1 for none. The ranges are 0..1 for poblacion
     * and grupo_edad, 0..2 for duracion and both agarre fields, and 0..4 for jornada_ext.
     * saveModuleData writes these values unchanged, so an unanswered group is stored as "-1".
     */
    private byte poblacion = -1;
    private byte grupo_edad = -1;
    private byte duracion = -1;
    private byte jornada_ext = -1;
    private byte agarre_org = -1;
    private byte agarre_dst = -1;
    /**
     * These booleans are updated only by the box listeners and are what saveModuleData writes. The
     * boxes themselves are never read back at save time.
     */
    private boolean control_dst = false;
    private boolean mano1 = false;
    private boolean personas2 = false;
    private boolean personas3 = false;
    private boolean tarea_ad = false;

    private CheckBox chMMCLevPobHombres, chMMCLevPobMujeres;
    private CheckBox chMMCLevGrupoEdad2045, chMMCLevGrupoEdadOtros;
    private CheckBox chMMCLevDurCorta, chMMCLevDurMedia, chMMCLevDurLarga;
    private CheckBox chMMCLevJornadaExtNoApli, chMMCLevJornadaExt8_9h, chMMCLevJornadaExt9_10h, chMMCLevJornadaExt10_11h, chMMCLevJornadaExt11_12h;
    /**
     * At save time, a picker value of exactly -1F counts as empty and is not clamped.
     * enableDstFields writes that value when the destination section is turned off.
     */
    private ErgoIBVNumberPicker npMMCLevPeso, npMMCLevFrecuencia;
    private CheckBox chMMCLevControlDst;
    private CheckBox chMMCLevAgarreOrgBueno, chMMCLevAgarreOrgRegular, chMMCLevAgarreOrgMalo;
    private CheckBox chMMCLevAgarreDstBueno, chMMCLevAgarreDstRegular, chMMCLevAgarreDstMalo;
    private ErgoIBVNumberPicker npMMCLevHorizontalOrg, npMMCLevVerticalOrg, npMMCLevAnguloOrg;
    private ErgoIBVNumberPicker npMMCLevHorizontalDst, npMMCLevVerticalDst, npMMCLevAnguloDst;
    private CheckBox chMMCLevMano1;
    private CheckBox chMMCLevPersonas2,chMMCLevPersonas3;
    private CheckBox chMMCLevTareaAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_mmcsimple_levantamiento);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();
        // -1 is the sentinel for a missing extra here and for st_id below.
        ta_id = intent.getLongExtra("ta_id", -1);
        // A missing id closes the activity and skips the rest of onCreate.
        if (ta_id == -1) {
            this.finish();
            return;
        }
        // The subtask flag chooses the store. With it, st_id picks a database record; without it,
        // form_file must name the XML file to read and overwrite.
        isSubtask = intent.getBooleanExtra("subtask", false);
        if (isSubtask) {
            st_id = intent.getLongExtra("st_id", -1);
            if (st_id == -1) {
                this.finish();
                return;
            }
        } else {
            mFileName = intent.getStringExtra("form_file");
            if (mFileName == null || mFileName.equals("")) {
                this.finish();
                return;
            }
        }

        // All views must be bound before any listener or loadModuleData runs, because the
        // listeners call setChecked and setEnabled on boxes in other groups.
        chMMCLevPobHombres = findViewById(R.id.ch_mmc_lev_pob_hombres);
        chMMCLevPobMujeres = findViewById(R.id.ch_mmc_lev_pob_mujeres);
        chMMCLevGrupoEdad2045 = findViewById(R.id.ch_mmc_lev_grupo_edad_2045);
        chMMCLevGrupoEdadOtros = findViewById(R.id.ch_mmc_lev_grupo_edad_otros);
        chMMCLevDurCorta = findViewById(R.id.ch_mmc_lev_dur_corta);
        chMMCLevDurMedia = findViewById(R.id.ch_mmc_lev_dur_media);
        chMMCLevDurLarga = findViewById(R.id.ch_mmc_lev_dur_larga);
        chMMCLevJornadaExtNoApli = findViewById(R.id.ch_mmc_lev_jornada_ext_noapli);
        chMMCLevJornadaExt8_9h = findViewById(R.id.ch_mmc_lev_jornada_ext_8_9h);
        chMMCLevJornadaExt9_10h = findViewById(R.id.ch_mmc_lev_jornada_ext_9_10h);
        chMMCLevJornadaExt10_11h = findViewById(R.id.ch_mmc_lev_jornada_ext_10_11h);
        chMMCLevJornadaExt11_12h = findViewById(R.id.ch_mmc_lev_jornada_ext_11_12h);
        chMMCLevAgarreOrgBueno = findViewById(R.id.ch_mmc_lev_agarre_org_bueno);
        chMMCLevAgarreOrgRegular = findViewById(R.id.ch_mmc_lev_agarre_org_regular);
        chMMCLevAgarreOrgMalo = findViewById(R.id.ch_mmc_lev_agarre_org_malo);
        chMMCLevAgarreDstBueno = findViewById(R.id.ch_mmc_lev_agarre_dst_bueno);
        chMMCLevAgarreDstRegular = findViewById(R.id.ch_mmc_lev_agarre_dst_regular);
        chMMCLevAgarreDstMalo = findViewById(R.id.ch_mmc_lev_agarre_dst_malo);

        chMMCLevControlDst = findViewById(R.id.ch_mmc_lev_control_dst);
        // Checking turns the destination inputs on. Unchecking turns them off and also clears
        // their values and grip boxes through enableDstFields.
        chMMCLevControlDst.setOnCheckedChangeListener((buttonView, isChecked) -> {
            control_dst = isChecked;
            enableDstFields(isChecked);
        });
        // setChecked on a CompoundButton notifies the listener only when the state actually
        // changes, so this call on a new unchecked box fires nothing. The explicit
        // enableDstFields(false) further down does the initial disabling.
        chMMCLevControlDst.setChecked(false);

        chMMCLevMano1 = findViewById(R.id.ch_mmc_lev_mano1);
        chMMCLevMano1.setOnCheckedChangeListener((buttonView, isChecked) -> mano1 = isChecked);

        chMMCLevPersonas2 = findViewById(R.id.ch_mmc_lev_personas2);
        chMMCLevPersonas3 = findViewById(R.id.ch_mmc_lev_personas3);

        chMMCLevPersonas2.setOnCheckedChangeListener((buttonView, isChecked) -> personas2 = isChecked);

        chMMCLevTareaAd = findViewById(R.id.ch_mmc_lev_tarea_ad);
        chMMCLevTareaAd.setOnCheckedChangeListener((buttonView, isChecked) -> tarea_ad = isChecked);

        // Checking one box of the pair unchecks the other. That second box's listener then runs
        // with isChecked false, but it sees this box already checked and leaves poblacion alone.
        // For example, checking Mujeres while Hombres is checked gives poblacion 1. Unchecking the
        // only checked box gives -1.
        chMMCLevPobHombres.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevPobMujeres.setChecked(false);
                poblacion = 0;
            } else {
                if (!chMMCLevPobMujeres.isChecked()) {
                    poblacion = -1;
                }
            }
        });

        chMMCLevPobMujeres.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevPobHombres.setChecked(false);
                poblacion = 1;
            } else {
                if (!chMMCLevPobHombres.isChecked()) {
                    poblacion = -1;
                }
            }
        });

        // Same pair logic as population: 0 for the 2045 box, 1 for the Otros box, -1 when neither
        // is checked.
        chMMCLevGrupoEdad2045.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevGrupoEdadOtros.setChecked(false);
                grupo_edad = 0;
            } else {
                if (!chMMCLevGrupoEdadOtros.isChecked()) {
                    grupo_edad = -1;
                }
            }
        });

        chMMCLevGrupoEdadOtros.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevGrupoEdad2045.setChecked(false);
                grupo_edad = 1;
            } else {
                if (!chMMCLevGrupoEdad2045.isChecked()) {
                    grupo_edad = -1;
                }
            }
        });

        // Duration is a three-way group whose listeners each end by calling enableJornadaExtFields
        // with the current duracion. Trace from Larga checked (duracion 2) to checking Corta.
        // Unchecking Larga fires Larga's listener, which keeps duracion at 2 because Corta is
        // already checked. Then duracion becomes 0, and enableJornadaExtFields(0) disables the
        // workday boxes and forces NoApli on, which sets jornada_ext to 0.
        chMMCLevDurCorta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevDurMedia.setChecked(false);
                chMMCLevDurLarga.setChecked(false);
                duracion = 0;
            } else {
                if (!chMMCLevDurMedia.isChecked() && !chMMCLevDurLarga.isChecked()) {
                    duracion = -1;
                }
            }
            // This runs on both check and uncheck. When the last duration box is cleared, duracion
            // is -1: the workday boxes become disabled, but their checks and jornada_ext stay as
            // they were.
            enableJornadaExtFields(duracion);

        });

        chMMCLevDurMedia.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevDurCorta.setChecked(false);
                chMMCLevDurLarga.setChecked(false);
                duracion = 1;
            } else {
                if (!chMMCLevDurCorta.isChecked() && !chMMCLevDurLarga.isChecked()) {
                    duracion = -1;
                }
            }
            enableJornadaExtFields(duracion);
        });

        chMMCLevDurLarga.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevDurCorta.setChecked(false);
                chMMCLevDurMedia.setChecked(false);
                duracion = 2;
            } else {
                if (!chMMCLevDurCorta.isChecked() && !chMMCLevDurMedia.isChecked()) {
                    duracion = -1;
                }
            }
            enableJornadaExtFields(duracion);
        });

        // Five-way group for jornada_ext, with values 0 (NoApli) through 4 (11_12h). Each listener
        // unchecks the other four before storing its own index. The field falls back to -1 only
        // when all five boxes are clear.
        chMMCLevJornadaExtNoApli.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevJornadaExt8_9h.setChecked(false);
                chMMCLevJornadaExt9_10h.setChecked(false);
                chMMCLevJornadaExt10_11h.setChecked(false);
                chMMCLevJornadaExt11_12h.setChecked(false);
                jornada_ext = 0;
            } else {
                if (!chMMCLevJornadaExt8_9h.isChecked() && !chMMCLevJornadaExt9_10h.isChecked() && !chMMCLevJornadaExt10_11h.isChecked() && !chMMCLevJornadaExt11_12h.isChecked()) {
                    jornada_ext = -1;
                }
            }
        });

        // Checking this box gives jornada_ext 1. The box can only be clicked while duracion is 2,
        // because enableJornadaExtFields keeps it disabled otherwise.
        chMMCLevJornadaExt8_9h.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevJornadaExtNoApli.setChecked(false);
                chMMCLevJornadaExt9_10h.setChecked(false);
                chMMCLevJornadaExt10_11h.setChecked(false);
                chMMCLevJornadaExt11_12h.setChecked(false);
                jornada_ext = 1;
            } else {
                if (!chMMCLevJornadaExtNoApli.isChecked() && !chMMCLevJornadaExt9_10h.isChecked() && !chMMCLevJornadaExt10_11h.isChecked() && !chMMCLevJornadaExt11_12h.isChecked()) {
                    jornada_ext = -1;
                }
            }
        });

        chMMCLevJornadaExt9_10h.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevJornadaExtNoApli.setChecked(false);
                chMMCLevJornadaExt8_9h.setChecked(false);
                chMMCLevJornadaExt10_11h.setChecked(false);
                chMMCLevJornadaExt11_12h.setChecked(false);
                jornada_ext = 2;
            } else {
                if (!chMMCLevJornadaExtNoApli.isChecked() && !chMMCLevJornadaExt8_9h.isChecked() && !chMMCLevJornadaExt10_11h.isChecked() && !chMMCLevJornadaExt11_12h.isChecked()) {
                    jornada_ext = -1;
                }
            }
        });

        chMMCLevJornadaExt10_11h.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevJornadaExtNoApli.setChecked(false);
                chMMCLevJornadaExt8_9h.setChecked(false);
                chMMCLevJornadaExt9_10h.setChecked(false);
                chMMCLevJornadaExt11_12h.setChecked(false);
                jornada_ext = 3;
            } else {
                if (!chMMCLevJornadaExtNoApli.isChecked() && !chMMCLevJornadaExt8_9h.isChecked() && !chMMCLevJornadaExt9_10h.isChecked() && !chMMCLevJornadaExt11_12h.isChecked()) {
                    jornada_ext = -1;
                }
            }
        });

        chMMCLevJornadaExt11_12h.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevJornadaExtNoApli.setChecked(false);
                chMMCLevJornadaExt8_9h.setChecked(false);
                chMMCLevJornadaExt9_10h.setChecked(false);
                chMMCLevJornadaExt10_11h.setChecked(false);
                jornada_ext = 4;
            } else {
                if (!chMMCLevJornadaExtNoApli.isChecked() && !chMMCLevJornadaExt8_9h.isChecked() && !chMMCLevJornadaExt9_10h.isChecked() && !chMMCLevJornadaExt10_11h.isChecked()) {
                    jornada_ext = -1;
                }
            }
        });

        // Origin grip group: 0 for Bueno, 1 for Regular, 2 for Malo, -1 for none. It uses the same
        // uncheck-the-others pattern as the duration group.
        chMMCLevAgarreOrgBueno.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreOrgRegular.setChecked(false);
                chMMCLevAgarreOrgMalo.setChecked(false);
                agarre_org = 0;
            } else {
                if (!chMMCLevAgarreOrgRegular.isChecked() && !chMMCLevAgarreOrgMalo.isChecked()) {
                    agarre_org = -1;
                }
            }
        });

        chMMCLevAgarreOrgRegular.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreOrgBueno.setChecked(false);
                chMMCLevAgarreOrgMalo.setChecked(false);
                agarre_org = 1;
            } else {
                if (!chMMCLevAgarreOrgBueno.isChecked() && !chMMCLevAgarreOrgMalo.isChecked()) {
                    agarre_org = -1;
                }
            }
        });

        chMMCLevAgarreOrgMalo.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreOrgBueno.setChecked(false);
                chMMCLevAgarreOrgRegular.setChecked(false);
                agarre_org = 2;
            } else {
                if (!chMMCLevAgarreOrgBueno.isChecked() && !chMMCLevAgarreOrgRegular.isChecked()) {
                    agarre_org = -1;
                }
            }
        });

        // Destination grip group with the same 0..2 mapping as the origin group. enableDstFields
        // unchecks all three boxes when control_dst is turned off, which brings agarre_dst back to
        // -1.
        chMMCLevAgarreDstBueno.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreDstRegular.setChecked(false);
                chMMCLevAgarreDstMalo.setChecked(false);
                agarre_dst = 0;
            } else {
                if (!chMMCLevAgarreDstRegular.isChecked() && !chMMCLevAgarreDstMalo.isChecked()) {
                    agarre_dst = -1;
                }
            }
        });

        chMMCLevAgarreDstRegular.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreDstBueno.setChecked(false);
                chMMCLevAgarreDstMalo.setChecked(false);
                agarre_dst = 1;
            } else {
                if (!chMMCLevAgarreDstBueno.isChecked() && !chMMCLevAgarreDstMalo.isChecked()) {
                    agarre_dst = -1;
                }
            }
        });

        chMMCLevAgarreDstMalo.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevAgarreDstBueno.setChecked(false);
                chMMCLevAgarreDstRegular.setChecked(false);
                agarre_dst = 2;
            } else {
                if (!chMMCLevAgarreDstBueno.isChecked() && !chMMCLevAgarreDstRegular.isChecked()) {
                    agarre_dst = -1;
                }
            }
        });

        // personas2 and personas3 are mutually exclusive flags rather than an index, and both are
        // false when neither box is checked. For example, checking Personas3 while Personas2 is
        // checked first unchecks Personas2. That listener sees Personas3 checked and changes
        // nothing, and the result is personas2 false, personas3 true.
        chMMCLevPersonas2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevPersonas3.setChecked(false);
                personas2 = true;
                personas3 = false;
            } else {
                if (!chMMCLevPersonas3.isChecked()) {
                    personas2 = false;
                    personas3 = false;
                }
            }
        });
        chMMCLevPersonas3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chMMCLevPersonas2.setChecked(false);
                personas2 = false;
                personas3 = true;
            } else {
                if (!chMMCLevPersonas2.isChecked()) {
                    personas2 = false;
                    personas3 = false;
                }
            }
        });

        // The pickers are bound only now, so enableDstFields, which sets values on the destination
        // pickers, must not run before this point.
        npMMCLevPeso = findViewById(R.id.np_mmc_lev_pesocarga);
        npMMCLevFrecuencia = findViewById(R.id.np_mmc_lev_frecuencia);

        npMMCLevHorizontalOrg = findViewById(R.id.np_mmc_lev_horizontal_org);
        npMMCLevHorizontalDst = findViewById(R.id.np_mmc_lev_horizontal_dst);
        npMMCLevVerticalOrg = findViewById(R.id.np_mmc_lev_vertical_org);
        npMMCLevVerticalDst = findViewById(R.id.np_mmc_lev_vertical_dst);
        npMMCLevAnguloOrg = findViewById(R.id.np_mmc_lev_angulo_org);
        npMMCLevAnguloDst = findViewById(R.id.np_mmc_lev_angulo_dst);

        // Starts the form with the destination inputs off and their pickers at -1F. loadModuleData
        // can turn them back on when the stored control_dst is true.
        enableDstFields(false);

        // duracion is still -1 here, so all workday boxes start disabled with no forced check.
        enableJornadaExtFields(duracion);

        // Loading runs after every listener is attached, so each stored value passes through the
        // same listeners as a user click. That updates the fields and the dependent enabled states
        // in the order the elements appear in the XML.
        loadModuleData();

        // Subtasks hide the population, age, duration, workday and tarea_ad inputs. This happens
        // after loading, so values read from the subtask XML stay in the fields and are written
        // back unchanged on save.
        if (isSubtask) {
            TextView lbPobLev = findViewById(R.id.lb_mmc_lev_poblacion);
            if (lbPobLev != null) lbPobLev.setVisibility(View.GONE);
            chMMCLevPobHombres.setEnabled(false);
            chMMCLevPobHombres.setVisibility(View.GONE);
            chMMCLevPobMujeres.setEnabled(false);
            chMMCLevPobMujeres.setVisibility(View.GONE);

            TextView lbGrupoEdad = findViewById(R.id.lb_mmc_lev_grupo_edad);
            if (lbGrupoEdad != null) lbGrupoEdad.setVisibility(View.GONE);
            chMMCLevGrupoEdad2045.setEnabled(false);
            chMMCLevGrupoEdad2045.setVisibility(View.GONE);
            chMMCLevGrupoEdadOtros.setEnabled(false);
            chMMCLevGrupoEdadOtros.setVisibility(View.GONE);

            TextView lbDurLev = findViewById(R.id.lb_mmc_lev_duracion);
            if (lbDurLev != null) lbDurLev.setVisibility(View.GONE);
            chMMCLevDurCorta.setEnabled(false);
            chMMCLevDurCorta.setVisibility(View.GONE);
            chMMCLevDurMedia.setEnabled(false);
            chMMCLevDurMedia.setVisibility(View.GONE);
            chMMCLevDurLarga.setEnabled(false);
            chMMCLevDurLarga.setVisibility(View.GONE);

            TextView lbJornadaExt = findViewById(R.id.lb_mmc_lev_jornada_ext);
            if (lbJornadaExt != null) lbJornadaExt.setVisibility(View.GONE);
            chMMCLevJornadaExtNoApli.setEnabled(false);
            chMMCLevJornadaExtNoApli.setVisibility(View.GONE);
            chMMCLevJornadaExt8_9h.setEnabled(false);
            chMMCLevJornadaExt8_9h.setVisibility(View.GONE);
            chMMCLevJornadaExt9_10h.setEnabled(false);
            chMMCLevJornadaExt9_10h.setVisibility(View.GONE);
            chMMCLevJornadaExt10_11h.setEnabled(false);
            chMMCLevJornadaExt10_11h.setVisibility(View.GONE);
            chMMCLevJornadaExt11_12h.setEnabled(false);
            chMMCLevJornadaExt11_12h.setVisibility(View.GONE);

            TextView lbPeso = findViewById(R.id.lb_mmc_lev_pesocarga);
            if (lbPeso != null) {
                // The weight label is made focusable and given focus, so the form opens with focus
                // on a label rather than on an input.
                lbPeso.setFocusableInTouchMode(true);
                lbPeso.requestFocus();
            }

            chMMCLevTareaAd.setEnabled(false);
            chMMCLevTareaAd.setVisibility(View.GONE);
        } else {
            // For a standalone form, the population label gets the initial focus instead.
            TextView lbPobLev = findViewById(R.id.lb_mmc_lev_poblacion);
            if (lbPobLev != null) {
                lbPobLev.setFocusableInTouchMode(true);
                lbPobLev.requestFocus();
            }
        }

        // Si en la tarea padre se incluye el apéndice ISO, no mostrar el check correspondiente en módulo MMC
        final ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleMMCSimpleLevantamiento.this);
        // The data source is opened with openR only for this lookup and closed straight after. Any
        // exception here is not caught inside onCreate.
        ds.openR();
        final ErgoIBVTarea mTarea = ds.getTaskById(ta_id);
        ds.close();
        // A task that is not found closes the form. The box is only hidden. tarea_ad keeps any
        // loaded value and is still written on save.
        if (mTarea == null) this.finish(); else if (mTarea.iso()) chMMCLevTareaAd.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returning true shows the inflated menu_save items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The returned intent carries no extras. Callers learn only the result code.
        Intent returnIntent = new Intent();
        switch (item.getItemId()) {
            // Home and cancel follow the same two-press rule as the hardware back button and share
            // its flag. The first press only arms the flag and shows the toast.
            case android.R.id.home:
            case R.id.option_cancel:
                if (doubleBackToExitPressedOnce) {
                    setResult(RESULT_CANCELED, returnIntent);
                    this.finish();
                    return true;
                } else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                    // A Handler built with no arguments uses the current thread's Looper, here the
                    // main thread, so the 2000 ms reset runs on the UI thread where the flag is
                    // also read.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;  // Reseteamos la variable de pulsación de ir atrás
                        }
                    }, 2000);                    // A los 2 segundos la reseteamos (en ms)
                }
                break;
            case R.id.option_save:
                // saveModuleData reports its own errors with a toast and returns false; the form
                // then stays open, and RESULT_OK is set only for a successful save.
                if (saveModuleData()) {
                    setResult(RESULT_OK, returnIntent);
                    this.finish();
                }
                break;
        }
        // Every branch, including the ones that already finished the activity, returns the
        // superclass result for the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The second press within 2000 ms calls super.onBackPressed without calling setResult, so the
     * caller receives the activity default result, RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;  // Reseteamos la variable de pulsación de ir atrás
            }
        }, 2000);                    // A los 2 segundos la reseteamos (en ms)
    }

    /**
     * Turns the horizontal and angle destination pickers and the three destination grip boxes on
     * or off. Turning them off also sets both pickers to -1F, which saveModuleData writes
     * unclamped. It also unchecks the grip boxes; for example, unchecking Bueno with the other two
     * clear brings agarre_dst from 0 to -1.
     */
    private void enableDstFields(boolean enable) {
        npMMCLevHorizontalDst.setEnabled(enable);
        npMMCLevAnguloDst.setEnabled(enable);
        chMMCLevAgarreDstBueno.setEnabled(enable);
        chMMCLevAgarreDstRegular.setEnabled(enable);
        chMMCLevAgarreDstMalo.setEnabled(enable);
        if (!enable) {
            npMMCLevHorizontalDst.setValue(-1F);
            npMMCLevAnguloDst.setValue(-1F);
            chMMCLevAgarreDstBueno.setChecked(false);
            chMMCLevAgarreDstRegular.setChecked(false);
            chMMCLevAgarreDstMalo.setChecked(false);
        }
    }

    // La jornada extendida solo se puede elegir con duración larga (2)
    private void enableJornadaExtFields(byte dur_value) {
        // The boxes are clickable only for duracion 2. Values 0 and 1 also force NoApli on. Values
        // -1 and 2 leave the current checks alone, so going from short to long keeps NoApli
        // checked until the user picks another box.
        chMMCLevJornadaExtNoApli.setEnabled(dur_value == 2);
        chMMCLevJornadaExt8_9h.setEnabled(dur_value == 2);
        chMMCLevJornadaExt9_10h.setEnabled(dur_value == 2);
        chMMCLevJornadaExt10_11h.setEnabled(dur_value == 2);
        chMMCLevJornadaExt11_12h.setEnabled(dur_value == 2);
        if (dur_value == 0 || dur_value == 1) {
            // setChecked still runs the listener on a disabled box. NoApli's listener unchecks the
            // other four and sets jornada_ext to 0, so the four calls below only confirm that
            // state.
            chMMCLevJornadaExtNoApli.setChecked(true);
            chMMCLevJornadaExt8_9h.setChecked(false);
            chMMCLevJornadaExt9_10h.setChecked(false);
            chMMCLevJornadaExt10_11h.setChecked(false);
            chMMCLevJornadaExt11_12h.setChecked(false);
        }
    }

    /**
     * Reads the stored XML and pushes each value into the matching box or picker, so the listeners
     * rebuild the fields. The source is the subtask's XML string when isSubtask is set, otherwise
     * the file at mFileName. Any exception is logged and ends the load, and values already applied
     * stay in place.
     */
    private void loadModuleData() {
        try {
            final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            final XmlPullParser myparser = xmlFactoryObject.newPullParser();

            BufferedReader bufReader = null;
            StringReader strReader = null;
            if (isSubtask) {
                final ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleMMCSimpleLevantamiento.this);
                ds.openR();
                final ErgoIBVSubtarea mSubtarea = ds.getSubtaskById(st_id);
                ds.close();

                // For subtasks the string is what saveModuleData writes: a nombre element followed
                // by a modulo element, with no XML declaration.
                strReader = new StringReader(mSubtarea.getXml());
                myparser.setInput(strReader);
            } else {
                bufReader = new BufferedReader(new FileReader(mFileName));
                myparser.setInput(bufReader);
            }

            // getName is read on every event but used only in the START_TAG and END_TAG branches,
            // where it names the current element.
            int event = myparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myparser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Only a modulo with id mmc-levantamientoV2 or mmc-levantamiento is
                        // accepted. Any other id returns at once. The values sit inside the modulo
                        // element, so none of them are applied in that case.
                        if (name.equals("modulo")) {
                            if (!myparser.getAttributeValue("", "id").equals("mmc-levantamientoV2") && !myparser.getAttributeValue("", "id").equals("mmc-levantamiento"))
                                return;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "poblacion":
                                // Byte.parseByte throws on a non-numeric value, and the catch
                                // below then stops the load. A value outside the listed cases,
                                // such as the "-1" written for an unanswered group, checks no box.
                                byte poblint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (poblint) {
                                    case 0:
                                        chMMCLevPobHombres.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevPobMujeres.setChecked(true);
                                        break;
                                }
                                break;
                            case "grupo_edad":
                                byte grupoedadint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (grupoedadint) {
                                    case 0:
                                        chMMCLevGrupoEdad2045.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevGrupoEdadOtros.setChecked(true);
                                        break;
                                }
                                break;
                            case "duracion":
                                // Checking a duration box runs enableJornadaExtFields. Stored 0 or
                                // 1 forces NoApli on before jornada_ext is read; stored 2 enables
                                // the workday boxes so the stored choice can follow.
                                byte duracionint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (duracionint) {
                                    case 0:
                                        chMMCLevDurCorta.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevDurMedia.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLevDurLarga.setChecked(true);
                                        break;
                                }
                                break;
                            case "jornada_ext":
                                // Files written by this form put jornada_ext after duracion, so
                                // the check here overrides any choice forced by the duration
                                // listener.
                                byte jornadaextint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (jornadaextint) {
                                    case 0:
                                        chMMCLevJornadaExtNoApli.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevJornadaExt8_9h.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLevJornadaExt9_10h.setChecked(true);
                                        break;
                                    case 3:
                                        chMMCLevJornadaExt10_11h.setChecked(true);
                                        break;
                                    case 4:
                                        chMMCLevJornadaExt11_12h.setChecked(true);
                                        break;
                                }
                                break;
                            case "peso":
                                final String pesostr = myparser.getAttributeValue("", "value");
                                // A stored "-1.0" puts the picker back at the -1F empty value,
                                // which saveModuleData then writes unchanged.
                                final float pesofloat = Float.parseFloat(pesostr);
                                npMMCLevPeso.setValue(pesofloat);
                                break;
                            case "frecuencia":
                                final String frecuenciastr = myparser.getAttributeValue("", "value");
                                final float frecuenciafloat = Float.parseFloat(frecuenciastr);
                                npMMCLevFrecuencia.setValue(frecuenciafloat);
                                break;
                            case "control_dst":
                                // Boolean.parseBoolean returns true only for "true", ignoring
                                // case. A false value on a box that is already unchecked fires no
                                // listener, so the destination inputs stay off.
                                boolean controlDst = Boolean.parseBoolean(myparser.getAttributeValue("", "value"));
                                chMMCLevControlDst.setChecked(controlDst);
                                break;
                            case "mano1":
                                boolean mUnaMano = Boolean.parseBoolean(myparser.getAttributeValue("", "value"));
                                chMMCLevMano1.setChecked(mUnaMano);
                                break;
                            case "personas2":
                                boolean m2Personas = Boolean.parseBoolean(myparser.getAttributeValue("", "value"));
                                // personas2 and personas3 load through their exclusive listeners.
                                // If both were stored as true, personas3 is applied later and ends
                                // up as the only one checked.
                                chMMCLevPersonas2.setChecked(m2Personas);
                                break;
                            case "personas3":
                                boolean m3Personas = Boolean.parseBoolean(myparser.getAttributeValue("", "value"));
                                chMMCLevPersonas3.setChecked(m3Personas);
                                break;
                            case "tarea_ad":
                                boolean mtareaad = Boolean.parseBoolean(myparser.getAttributeValue("", "value"));
                                // tarea_ad is applied even when onCreate hides its box afterwards,
                                // and that value is still saved.
                                chMMCLevTareaAd.setChecked(mtareaad);
                                break;
                            case "vertical_org":
                                final String verticalorg = myparser.getAttributeValue("", "value");
                                final float verticalorgfloat = Float.parseFloat(verticalorg);
                                npMMCLevVerticalOrg.setValue(verticalorgfloat);
                                break;
                            case "horizontal_org":
                                final String horizontalorg = myparser.getAttributeValue("", "value");
                                final float horizontalorgfloat = Float.parseFloat(horizontalorg);
                                npMMCLevHorizontalOrg.setValue(horizontalorgfloat);
                                break;
                            case "angulo_org":
                                final String anguloorg = myparser.getAttributeValue("", "value");
                                final float anguloorgfloat = Float.parseFloat(anguloorg);
                                npMMCLevAnguloOrg.setValue(anguloorgfloat);
                                break;
                            case "agarre_org":
                                // Same 0..2 mapping as the origin grip listeners. Other values
                                // leave agarre_org at -1.
                                byte agarreorgint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (agarreorgint) {
                                    case 0:
                                        chMMCLevAgarreOrgBueno.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevAgarreOrgRegular.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLevAgarreOrgMalo.setChecked(true);
                                        break;
                                }
                                break;
                            case "vertical_dst":
                                final String verticaldst = myparser.getAttributeValue("", "value");
                                final float verticaldstfloat = Float.parseFloat(verticaldst);
                                npMMCLevVerticalDst.setValue(verticaldstfloat);
                                break;
                            case "horizontal_dst":
                                final String horizontaldst = myparser.getAttributeValue("", "value");
                                final float horizontaldstfloat = Float.parseFloat(horizontaldst);
                                // Written files put control_dst before the destination values.
                                // When it is true the pickers are enabled before their values
                                // arrive; when it is false the values are still set on the
                                // disabled pickers.
                                npMMCLevHorizontalDst.setValue(horizontaldstfloat);
                                break;
                            case "angulo_dst":
                                final String angulodst = myparser.getAttributeValue("", "value");
                                final float angulodstfloat = Float.parseFloat(angulodst);
                                npMMCLevAnguloDst.setValue(angulodstfloat);
                                break;
                            case "agarre_dst":
                                // Checking a destination grip box works even while the box is
                                // disabled. agarre_dst then takes the stored index whether or not
                                // control_dst is on.
                                byte agarredstint = Byte.parseByte(myparser.getAttributeValue("", "value"));
                                switch (agarredstint) {
                                    case 0:
                                        chMMCLevAgarreDstBueno.setChecked(true);
                                        break;
                                    case 1:
                                        chMMCLevAgarreDstRegular.setChecked(true);
                                        break;
                                    case 2:
                                        chMMCLevAgarreDstMalo.setChecked(true);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                // next advances to the following event. The loop ends at END_DOCUMENT.
                event = myparser.next();
            }
            // Whichever reader was opened for the chosen source is closed once the whole document
            // has been read.
            if (isSubtask) {
                strReader.close();
            } else {
                bufReader.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, an unparsable number or an unknown structure,
            // only logs here. The form stays open with whatever was loaded so far.
            Log.e("ErgoIBV", e.getMessage());
        }
        // getCurrentFocus can be null, and the keyboard is hidden only when some view holds focus.
        View focusView = this.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Both branches write the same sequence of module elements. The subtask branch builds a string
     * (nombre plus modulo) and stores it with updateSubtaskXML. The file branch rewrites the whole
     * file with a task header first. Returns true on success. Any exception shows its message in a
     * toast and returns false, and the caller then keeps the form open.
     */
    private boolean saveModuleData() {
        if (isSubtask) {
            try {
                final ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleMMCSimpleLevantamiento.this);
                ds.openR();
                final ErgoIBVSubtarea mSubtarea = ds.getSubtaskById(st_id);
                ds.close();

                // This XML goes to a StringWriter without startDocument, so the stored string has
                // no declaration and no single root element.
                XmlSerializer xmlSerializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                xmlSerializer.setOutput(writer);

                // The subtask name is written as CDATA content, with a value attribute of "text",
                // inside a nombre element ahead of the module.
                xmlSerializer.startTag("", "nombre");
                xmlSerializer.attribute("", "value", "text");
                xmlSerializer.cdsect(mSubtarea.getNombre());
                xmlSerializer.endTag("", "nombre");

                xmlSerializer.startTag("", "modulo");
                xmlSerializer.attribute("", "id", "mmc-levantamientoV2");
                xmlSerializer.startTag("", "mmc-levantamientoV2");

                xmlSerializer.startTag("", "poblacion");
                // String.valueOf of a byte gives "-1" for an unanswered group and "0" through "4"
                // otherwise, which loadModuleData reads back with Byte.parseByte.
                xmlSerializer.attribute("", "value", String.valueOf(poblacion));
                xmlSerializer.endTag("", "poblacion");

                xmlSerializer.startTag("", "grupo_edad");
                xmlSerializer.attribute("", "value", String.valueOf(grupo_edad));
                xmlSerializer.endTag("", "grupo_edad");

                xmlSerializer.startTag("", "duracion");
                xmlSerializer.attribute("", "value", String.valueOf(duracion));
                xmlSerializer.endTag("", "duracion");

                xmlSerializer.startTag("", "jornada_ext");
                xmlSerializer.attribute("", "value", String.valueOf(jornada_ext));
                xmlSerializer.endTag("", "jornada_ext");

                // changed becomes true when any picker value was clamped, and a toast reports it
                // after a successful write.
                boolean changed = false;

                // -1F means empty and is written as-is. Any other value is clamped to the picker's
                // range. For example, with minimum 1 and maximum 50, 62.5 is written as "50.0" and
                // changed becomes true. Only the written value changes; the picker keeps 62.5.
                float pesov = npMMCLevPeso.getValue();
                if (pesov != -1F) {
                    if (pesov < npMMCLevPeso.getMinValue()) {
                        pesov = npMMCLevPeso.getMinValue();
                        changed = true;
                    } else if (pesov > npMMCLevPeso.getMaxValue()) {
                        pesov = npMMCLevPeso.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "peso");
                xmlSerializer.attribute("", "value", String.valueOf(pesov));
                xmlSerializer.endTag("", "peso");

                float frecuenciav = npMMCLevFrecuencia.getValue();
                if (frecuenciav != -1F) {
                    if (frecuenciav < npMMCLevFrecuencia.getMinValue()) {
                        frecuenciav = npMMCLevFrecuencia.getMinValue();
                        changed = true;
                    } else if (frecuenciav > npMMCLevFrecuencia.getMaxValue()) {
                        frecuenciav = npMMCLevFrecuencia.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "frecuencia");
                xmlSerializer.attribute("", "value", String.valueOf(frecuenciav));
                xmlSerializer.endTag("", "frecuencia");

                xmlSerializer.startTag("", "control_dst");
                // Booleans are written as "true" or "false", which Boolean.parseBoolean reads back
                // on load.
                xmlSerializer.attribute("", "value", String.valueOf(control_dst));
                xmlSerializer.endTag("", "control_dst");

                xmlSerializer.startTag("", "mano1");
                xmlSerializer.attribute("", "value", String.valueOf(mano1));
                xmlSerializer.endTag("", "mano1");

                xmlSerializer.startTag("", "personas2");
                xmlSerializer.attribute("", "value", String.valueOf(personas2));
                xmlSerializer.endTag("", "personas2");

                xmlSerializer.startTag("", "personas3");
                xmlSerializer.attribute("", "value", String.valueOf(personas3));
                xmlSerializer.endTag("", "personas3");

                xmlSerializer.startTag("", "tarea_ad");
                // tarea_ad is written even when its box was hidden, keeping whatever value was
                // loaded.
                xmlSerializer.attribute("", "value", String.valueOf(tarea_ad));
                xmlSerializer.endTag("", "tarea_ad");

                float v_org = npMMCLevVerticalOrg.getValue();
                if (v_org != -1F) {
                    if (v_org < npMMCLevVerticalOrg.getMinValue()) {
                        v_org = npMMCLevVerticalOrg.getMinValue();
                        changed = true;
                    } else if (v_org > npMMCLevVerticalOrg.getMaxValue()) {
                        v_org = npMMCLevVerticalOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "vertical_org");
                xmlSerializer.attribute("", "value", String.valueOf(v_org));
                xmlSerializer.endTag("", "vertical_org");

                float h_org = npMMCLevHorizontalOrg.getValue();
                if (h_org != -1F) {
                    if (h_org < npMMCLevHorizontalOrg.getMinValue()) {
                        h_org = npMMCLevHorizontalOrg.getMinValue();
                        changed = true;
                    } else if (h_org > npMMCLevHorizontalOrg.getMaxValue()) {
                        h_org = npMMCLevHorizontalOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "horizontal_org");
                xmlSerializer.attribute("", "value", String.valueOf(h_org));
                xmlSerializer.endTag("", "horizontal_org");

                float a_org = npMMCLevAnguloOrg.getValue();
                if (a_org != -1F) {
                    if (a_org < npMMCLevAnguloOrg.getMinValue()) {
                        a_org = npMMCLevAnguloOrg.getMinValue();
                        changed = true;
                    } else if (a_org > npMMCLevAnguloOrg.getMaxValue()) {
                        a_org = npMMCLevAnguloOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "angulo_org");
                xmlSerializer.attribute("", "value", String.valueOf(a_org));
                xmlSerializer.endTag("", "angulo_org");

                xmlSerializer.startTag("", "agarre_org");
                // Grip indices are written straight from the fields, so "-1" means no grip box was
                // checked, including after enableDstFields cleared the destination grip.
                xmlSerializer.attribute("", "value", String.valueOf(agarre_org));
                xmlSerializer.endTag("", "agarre_org");

                float v_dst = npMMCLevVerticalDst.getValue();
                if (v_dst != -1F) {
                    if (v_dst < npMMCLevVerticalDst.getMinValue()) {
                        v_dst = npMMCLevVerticalDst.getMinValue();
                        changed = true;
                    } else if (v_dst > npMMCLevVerticalDst.getMaxValue()) {
                        v_dst = npMMCLevVerticalDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "vertical_dst");
                xmlSerializer.attribute("", "value", String.valueOf(v_dst));
                xmlSerializer.endTag("", "vertical_dst");

                float h_dst = npMMCLevHorizontalDst.getValue();
                if (h_dst != -1F) {
                    if (h_dst < npMMCLevHorizontalDst.getMinValue()) {
                        h_dst = npMMCLevHorizontalDst.getMinValue();
                        changed = true;
                    } else if (h_dst > npMMCLevHorizontalDst.getMaxValue()) {
                        h_dst = npMMCLevHorizontalDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "horizontal_dst");
                xmlSerializer.attribute("", "value", String.valueOf(h_dst));
                xmlSerializer.endTag("", "horizontal_dst");

                float a_dst = npMMCLevAnguloDst.getValue();
                if (a_dst != -1F) {
                    if (a_dst < npMMCLevAnguloDst.getMinValue()) {
                        a_dst = npMMCLevAnguloDst.getMinValue();
                        changed = true;
                    } else if (a_dst > npMMCLevAnguloDst.getMaxValue()) {
                        a_dst = npMMCLevAnguloDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "angulo_dst");
                xmlSerializer.attribute("", "value", String.valueOf(a_dst));
                xmlSerializer.endTag("", "angulo_dst");

                xmlSerializer.startTag("", "agarre_dst");
                xmlSerializer.attribute("", "value", String.valueOf(agarre_dst));
                xmlSerializer.endTag("", "agarre_dst");

                // The tags close in reverse order of opening: the inner element first, then
                // modulo.
                xmlSerializer.endTag("", "mmc-levantamientoV2");
                xmlSerializer.endTag("", "modulo");

                // flush pushes any buffered output into the StringWriter before its contents are
                // read.
                xmlSerializer.flush();

                ds.openW();
                // openW is used for this write, in contrast to the openR lookup above, and the
                // stored string replaces the subtask's previous XML.
                ds.updateSubtaskXML(st_id, writer.toString());
                ds.close();

                if (changed) {
                    Toast.makeText(ModuleMMCSimpleLevantamiento.this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
                }
                return true;
            } catch (Exception e) {
                Toast.makeText(ModuleMMCSimpleLevantamiento.this, e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            try {
                // Obtenemos la tarea con la que trabajar
                final ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleMMCSimpleLevantamiento.this);
                ds.openR();
                // The task record provides the header fields written into the file below.
                final ErgoIBVTarea mTask = ds.getTaskById(ta_id);
                ds.close();

                File xmlFile = new File(mFileName);
                // The old file is deleted first, so opening the stream in append mode still starts
                // from an empty file and the previous content is never kept.
                if (xmlFile.exists()) {
                    xmlFile.delete();
                }
                FileOutputStream fileOS = new FileOutputStream(xmlFile, true);
                XmlSerializer xmlSerializer = Xml.newSerializer();
                xmlSerializer.setOutput(fileOS, "UTF-8");
                // Output is UTF-8 with indentation turned on through the standard XmlPull feature
                // name. The declaration marks the document as standalone.
                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.startTag("", "ergoibvtool");
                // The installed package's versionCode and versionName are written ahead of the
                // task. A lookup failure falls into the catch below.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                xmlSerializer.startTag("", "versionCode");
                xmlSerializer.attribute("", "value", String.valueOf(pInfo.versionCode));
                xmlSerializer.endTag("", "versionCode");
                xmlSerializer.startTag("", "versionName");
                xmlSerializer.attribute("", "value", pInfo.versionName);
                xmlSerializer.endTag("", "versionName");
                // The task header holds nombre, empresa and observaciones as CDATA, plus fecha and
                // iso. loadModuleData skips all of these and reads only what is inside modulo.
                xmlSerializer.startTag("", "tarea");
                xmlSerializer.startTag("", "nombre");
                xmlSerializer.attribute("", "value", "text");
                xmlSerializer.cdsect(mTask.getNombre());
                xmlSerializer.endTag("", "nombre");
                xmlSerializer.startTag("", "empresa");
                xmlSerializer.attribute("", "value", "text");
                xmlSerializer.cdsect(mTask.getEmpresa());
                xmlSerializer.endTag("", "empresa");
                xmlSerializer.startTag("", "observaciones");
                xmlSerializer.attribute("", "value", "text");
                xmlSerializer.cdsect(mTask.getNotas());
                xmlSerializer.endTag("", "observaciones");
                xmlSerializer.startTag("", "fecha");
                xmlSerializer.attribute("", "value", String.valueOf(mTask.getFecha()));
                xmlSerializer.endTag("", "fecha");
                xmlSerializer.startTag("", "iso");
                xmlSerializer.attribute("", "value", String.valueOf(mTask.iso()));
                xmlSerializer.endTag("", "iso");
                xmlSerializer.endTag("", "tarea");

                // The body here must match the subtask branch element for element. loadModuleData
                // relies on duracion coming before jornada_ext and control_dst coming before the
                // destination values.
                xmlSerializer.startTag("", "modulo");
                xmlSerializer.attribute("", "id", "mmc-levantamientoV2");
                xmlSerializer.startTag("", "mmc-levantamientoV2");

                xmlSerializer.startTag("", "poblacion");
                xmlSerializer.attribute("", "value", String.valueOf(poblacion));
                xmlSerializer.endTag("", "poblacion");

                xmlSerializer.startTag("", "grupo_edad");
                xmlSerializer.attribute("", "value", String.valueOf(grupo_edad));
                xmlSerializer.endTag("", "grupo_edad");

                xmlSerializer.startTag("", "duracion");
                xmlSerializer.attribute("", "value", String.valueOf(duracion));
                xmlSerializer.endTag("", "duracion");

                xmlSerializer.startTag("", "jornada_ext");
                xmlSerializer.attribute("", "value", String.valueOf(jornada_ext));
                xmlSerializer.endTag("", "jornada_ext");

                boolean changed = false;

                // Same clamping rule as the subtask branch: -1F passes through, and any other
                // value is limited to the picker's min and max, setting changed.
                float pesov = npMMCLevPeso.getValue();
                if (pesov != -1F) {
                    if (pesov < npMMCLevPeso.getMinValue()) {
                        pesov = npMMCLevPeso.getMinValue();
                        changed = true;
                    } else if (pesov > npMMCLevPeso.getMaxValue()) {
                        pesov = npMMCLevPeso.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "peso");
                xmlSerializer.attribute("", "value", String.valueOf(pesov));
                xmlSerializer.endTag("", "peso");

                float frecuenciav = npMMCLevFrecuencia.getValue();
                if (frecuenciav != -1F) {
                    if (frecuenciav < npMMCLevFrecuencia.getMinValue()) {
                        frecuenciav = npMMCLevFrecuencia.getMinValue();
                        changed = true;
                    } else if (frecuenciav > npMMCLevFrecuencia.getMaxValue()) {
                        frecuenciav = npMMCLevFrecuencia.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "frecuencia");
                xmlSerializer.attribute("", "value", String.valueOf(frecuenciav));
                xmlSerializer.endTag("", "frecuencia");

                xmlSerializer.startTag("", "control_dst");
                xmlSerializer.attribute("", "value", String.valueOf(control_dst));
                xmlSerializer.endTag("", "control_dst");

                xmlSerializer.startTag("", "mano1");
                xmlSerializer.attribute("", "value", String.valueOf(mano1));
                xmlSerializer.endTag("", "mano1");

                xmlSerializer.startTag("", "personas2");
                xmlSerializer.attribute("", "value", String.valueOf(personas2));
                xmlSerializer.endTag("", "personas2");

                xmlSerializer.startTag("", "personas3");
                xmlSerializer.attribute("", "value", String.valueOf(personas3));
                xmlSerializer.endTag("", "personas3");

                xmlSerializer.startTag("", "tarea_ad");
                xmlSerializer.attribute("", "value", String.valueOf(tarea_ad));
                xmlSerializer.endTag("", "tarea_ad");

                float v_org = npMMCLevVerticalOrg.getValue();
                if (v_org != -1F) {
                    if (v_org < npMMCLevVerticalOrg.getMinValue()) {
                        v_org = npMMCLevVerticalOrg.getMinValue();
                        changed = true;
                    } else if (v_org > npMMCLevVerticalOrg.getMaxValue()) {
                        v_org = npMMCLevVerticalOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "vertical_org");
                xmlSerializer.attribute("", "value", String.valueOf(v_org));
                xmlSerializer.endTag("", "vertical_org");

                float h_org = npMMCLevHorizontalOrg.getValue();
                if (h_org != -1F) {
                    if (h_org < npMMCLevHorizontalOrg.getMinValue()) {
                        h_org = npMMCLevHorizontalOrg.getMinValue();
                        changed = true;
                    } else if (h_org > npMMCLevHorizontalOrg.getMaxValue()) {
                        h_org = npMMCLevHorizontalOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "horizontal_org");
                xmlSerializer.attribute("", "value", String.valueOf(h_org));
                xmlSerializer.endTag("", "horizontal_org");

                float a_org = npMMCLevAnguloOrg.getValue();
                if (a_org != -1F) {
                    if (a_org < npMMCLevAnguloOrg.getMinValue()) {
                        a_org = npMMCLevAnguloOrg.getMinValue();
                        changed = true;
                    } else if (a_org > npMMCLevAnguloOrg.getMaxValue()) {
                        a_org = npMMCLevAnguloOrg.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "angulo_org");
                xmlSerializer.attribute("", "value", String.valueOf(a_org));
                xmlSerializer.endTag("", "angulo_org");

                xmlSerializer.startTag("", "agarre_org");
                xmlSerializer.attribute("", "value", String.valueOf(agarre_org));
                xmlSerializer.endTag("", "agarre_org");

                float v_dst = npMMCLevVerticalDst.getValue();
                if (v_dst != -1F) {
                    if (v_dst < npMMCLevVerticalDst.getMinValue()) {
                        v_dst = npMMCLevVerticalDst.getMinValue();
                        changed = true;
                    } else if (v_dst > npMMCLevVerticalDst.getMaxValue()) {
                        v_dst = npMMCLevVerticalDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "vertical_dst");
                xmlSerializer.attribute("", "value", String.valueOf(v_dst));
                xmlSerializer.endTag("", "vertical_dst");

                float h_dst = npMMCLevHorizontalDst.getValue();
                if (h_dst != -1F) {
                    if (h_dst < npMMCLevHorizontalDst.getMinValue()) {
                        h_dst = npMMCLevHorizontalDst.getMinValue();
                        changed = true;
                    } else if (h_dst > npMMCLevHorizontalDst.getMaxValue()) {
                        h_dst = npMMCLevHorizontalDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "horizontal_dst");
                xmlSerializer.attribute("", "value", String.valueOf(h_dst));
                xmlSerializer.endTag("", "horizontal_dst");

                float a_dst = npMMCLevAnguloDst.getValue();
                if (a_dst != -1F) {
                    if (a_dst < npMMCLevAnguloDst.getMinValue()) {
                        a_dst = npMMCLevAnguloDst.getMinValue();
                        changed = true;
                    } else if (a_dst > npMMCLevAnguloDst.getMaxValue()) {
                        a_dst = npMMCLevAnguloDst.getMaxValue();
                        changed = true;
                    }
                }
                xmlSerializer.startTag("", "angulo_dst");
                xmlSerializer.attribute("", "value", String.valueOf(a_dst));
                xmlSerializer.endTag("", "angulo_dst");

                xmlSerializer.startTag("", "agarre_dst");
                xmlSerializer.attribute("", "value", String.valueOf(agarre_dst));
                xmlSerializer.endTag("", "agarre_dst");

                xmlSerializer.endTag("", "mmc-levantamientoV2");
                xmlSerializer.endTag("", "modulo");

                // endDocument closes any tags still open and flushes the serializer. The explicit
                // flush and close then release the file stream.
                xmlSerializer.endDocument();

                xmlSerializer.flush();
                fileOS.close();

                ArrayList<String> paths = new ArrayList<>();
                // The absolute path of the file just written is passed to Utils.updateScanFiles as
                // a one-element list.
                paths.add(xmlFile.getAbsolutePath());
                Utils.updateScanFiles(ModuleMMCSimpleLevantamiento.this, paths);

                // The clamp warning is shown only after the file has been fully written and
                // closed.
                if (changed) {
                    Toast.makeText(ModuleMMCSimpleLevantamiento.this, getResources().getString(R.string.dialog_form_changed_value), Toast.LENGTH_LONG).show();
                }
                return true;
            } catch (Exception e) {
                // Any failure here, including a missing task or an I/O error, shows its message
                // and returns false. The file may then be left deleted or partly written.
                Toast.makeText(ModuleMMCSimpleLevantamiento.this, e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }
}
