/*
 * Shows the office questionnaire as a list of section titles and checkboxes, lets the user tick
 * answers, and saves them to an XML form file whose path comes in the launching intent. onCreate
 * reads the form_file and ta_id extras and loads the task by id. It then has the adapter restore
 * earlier answers from that file into its boolean array. getView reads and writes that array as
 * checkboxes change, and saving from the menu writes the task data and every non-title row to the
 * same file and returns RESULT_OK. Leaving through home, cancel or back needs two presses within
 * two seconds.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ModuleOficina extends AppCompatActivity {

    ListView listView;
    ModuleOficinaAdapter listAdapter;

    /**
     * Set by the first home, cancel or back press and cleared by a delayed runnable two seconds
     * later. A second press while it is true exits. The menu and back-key handlers share this one
     * flag, so a back press followed by cancel also counts as a double press.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Task loaded in onCreate; getView reads its iso() flag to decide which checkboxes to lock.
     */
    private ErgoIBVTarea tarea;

    /**
     * Task id from the ta_id extra, where -1 means the extra was missing.
     */
    private long ta_id;

    /**
     * Path of the XML form file, taken from the form_file extra. Being static, it is shared by
     * every instance of this activity, and both saving and loading use it.
     */
    private static String mFileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_oficina);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t" + getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Resources res = getResources();

        // Each entry of the Cuestionario array is one list row, and the adapter indexes its
        // selection array by the same positions, so titles and questions share one index space.
        String[] lista = res.getStringArray(R.array.Cuestionario);

        listAdapter = new ModuleOficinaAdapter(this, lista);
        listView =  findViewById(R.id.listViewModuleOficina);
        listView.setAdapter(listAdapter);
        listView.setTextFilterEnabled(true);

        Intent intent = getIntent();
        mFileName = intent.getStringExtra("form_file");
        ta_id = intent.getLongExtra("ta_id", -1);
        // finish() only schedules the close, so execution still continues into the task lookup
        // below.
        if ((mFileName.equals("")) || (ta_id == -1)) {
            finish();
        }

        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
        ds.openR();
        tarea = ds.getTaskById(ta_id);
        ds.close();

        // Runs after tarea is set and the adapter is attached, so the restored selections appear
        // when the list first draws its rows.
        listAdapter.CargarSeleccion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i = new Intent();
        switch (item.getItemId())
        {
            // Home and cancel follow the same double-press rule as onBackPressed: the first press
            // only shows a toast and arms the flag.
            case android.R.id.home:
            case R.id.option_cancel:
                if (doubleBackToExitPressedOnce) {
                    setResult(Activity.RESULT_CANCELED, i);
                    finish();
                    return true;
                }
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
                // Disarms the flag after 2000 ms, so two presses count only if they fall within
                // that window.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
                break;

            case R.id.option_save:
                // RESULT_OK is set and the form closes only when the save succeeded.
                if (listAdapter.GuardarSeleccion()) {
                    setResult(Activity.RESULT_OK,i);
                    finish();
                }
                break;

        }

        // Every case ends here, so the superclass also receives the item after the handling above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Holds one pregunta element read back from the form file. When restoring, CargarSeleccion
     * uses only its value, taken in document order.
     */
    public class ModuleOficinaQuestion
    {
        private int id;
        private boolean value;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }

    public class ModuleOficinaAdapter extends BaseAdapter {
        private final Activity actividad;
        private final String[] lista;
        /**
         * One flag per row of lista, including titles and the hidden row. Indices match list
         * positions, and all flags start false.
         */
        private final boolean[] itemSelection;


        ModuleOficinaAdapter(Activity actividad, String[] lista) {
            this.actividad = actividad;
            this.lista = lista;
            itemSelection = new boolean[lista.length];
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, so each checkbox
         * listener is bound only to its own position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = actividad.getLayoutInflater();
            View view;

            //Las posiciones fijas son titulos de seccion; la 7 es un elemento oculto
            if ((position == 0)||(position == 12)||(position == 24)||(position == 31)||(position == 34)||(position == 41)) {
                view = inflater.inflate(R.layout.module_oficina_title_item, null, true);
                TextView txtTitle = (TextView)view.findViewById(R.id.titulo);
                txtTitle.setText(lista[position]);
            } else if (position == 7) {
                // Position 7 uses the hidden layout, which has no checkbox, so its flag is only
                // changed by loading. It is still saved, as question id 6.
                view = inflater.inflate(R.layout.module_oficina_list_hidden_item, null, true);
            } else {
                view = inflater.inflate(R.layout.module_oficina_list_item, null, true);
                CheckBox view_box = (CheckBox) view.findViewById(R.id.elemento);
                // The listener is attached before setChecked, so restoring the stored state fires
                // it once and writes back the same value.
                view_box.setOnCheckedChangeListener((buttonView, isChecked) -> itemSelection[position] = view_box.isChecked());
                view_box.setChecked(itemSelection[position]);
                view_box.setText(lista[position]);
                // When tarea.iso() is true, the listed question rows are disabled and drawn in the
                // task background colour. Their stored flags are kept and still saved.
                if ((tarea.iso())&&((position == 7) || (position == 11) || (position == 13) || (position == 14) || (position == 26) || (position == 40) || (position == 43))) {
                    view_box.setEnabled(false);
                    view_box.setTextColor(getResources().getColor(R.color.ergo_ibv_main_task_item_background));
                }
            }

            return view;
        }

        public int getCount() {
            return lista.length;
        }

        public Object getItem(int position) {
            return lista[position];
        }

        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        //Metodo para guardar el estatus de seleccion.
        public boolean GuardarSeleccion() {
            try {

                // The task is read again from the database rather than taken from the field, so
                // the file carries the task's current name, company, notes and date.
                ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleOficina.this);
                ds.openR();
                ErgoIBVTarea tarea = ds.getTaskById(ta_id);
                ds.close();

                File file = new File(mFileName);
                // The old file is removed first, so opening it in append mode below starts from an
                // empty file.
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream fos = new FileOutputStream(file, true);
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(fos, "UTF-8");
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startDocument("UTF-8", true);
                // The root element ergoibvtool holds the app version, a tarea block and a modulo
                // block with id oficina. CargarSeleccion expects that id when reading the file
                // back.
                serializer.startTag("", "ergoibvtool");
                //Ponemos el codigo y el nombre de la version
                PackageManager pm = ModuleOficina.this.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(ModuleOficina.this.getPackageName(), 0);
                serializer.startTag("", "versionCode");
                serializer.attribute("", "value", String.valueOf(pi.versionCode));
                serializer.endTag("", "versionCode");
                serializer.startTag("", "versionName");
                serializer.attribute("", "value", pi.versionName);
                serializer.endTag("", "versionName");
                //Empezamos con los datos de la tarea
                serializer.startTag("", "tarea");
                serializer.startTag("", "nombre");
                serializer.attribute("", "value", "text");
                // Free-text task fields go into CDATA sections, so characters such as < or & are
                // written without escaping.
                serializer.cdsect(tarea.getNombre());
                serializer.endTag("", "nombre");
                serializer.startTag("", "empresa");
                serializer.attribute("", "value", "text");
                serializer.cdsect(tarea.getEmpresa());
                serializer.endTag("", "empresa");
                serializer.startTag("", "observaciones");
                serializer.attribute("", "value", "text");
                serializer.cdsect(tarea.getNotas());
                serializer.endTag("", "observaciones");
                serializer.startTag("", "fecha");
                serializer.attribute("", "value", String.valueOf(tarea.getFecha()));
                serializer.endTag("", "fecha");
                serializer.startTag("", "iso");
                serializer.attribute("", "value", String.valueOf(tarea.iso()));
                serializer.endTag("", "iso");
                serializer.endTag("", "tarea");
                //Ahora empezamos con los datos del modulo
                serializer.startTag("", "modulo");
                serializer.attribute("", "id", "oficina");
                serializer.startTag("", "oficina");
                // control numbers only the question rows, skipping titles at 0, 12, 24, 31, 34 and
                // 41. For example, position 1 becomes id 0, position 11 becomes id 10, and
                // position 13 becomes id 11.
                for (int i = 0, control = 0; i < itemSelection.length; i++) {
                    if ((i != 0) && (i != 12) && (i != 24) && (i != 31) && (i != 34) && (i != 41)) {
                        serializer.startTag("", "pregunta");
                        serializer.attribute("", "id", String.valueOf(control));
                        serializer.attribute("", "value", String.valueOf(itemSelection[i]));
                        serializer.endTag("", "pregunta");
                        control++;
                    }
                }
                serializer.endTag("", "oficina");
                serializer.endTag("", "modulo");
                serializer.endDocument();
                serializer.flush();
                fos.close();

                // The written path is passed to Utils.updateScanFiles only after the stream has
                // been closed.
                ArrayList<String> paths = new ArrayList<> ();
                paths.add(file.getAbsolutePath());
                Utils.updateScanFiles(ModuleOficina.this, paths);
                return true;

            } catch (Exception e) {
                // Any failure, from the task lookup to the write, is shown as a long toast and
                // returned as false, which keeps the form open.
                Toast.makeText(ModuleOficina.this, e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        //Carga el estatus de seleccion desde el fichero del formulario.
        private void CargarSeleccion() {
            // questions stays null if the file cannot be opened, because the START_DOCUMENT event
            // that creates it is never reached.
            List<ModuleOficinaQuestion> questions = null;
            ModuleOficinaQuestion question = null;

            try (BufferedReader reader = new BufferedReader(new FileReader (mFileName))) {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(reader);

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            questions = new ArrayList<>();
                            break;

                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            switch (tag) {
                                case "modulo" : {
                                    // A modulo with any other id ends loading at once and leaves
                                    // every flag false; for oficina, parsing continues.
                                    if (parser.getAttributeValue("", "id").equals("oficina")){
                                        break;
                                    } else {
                                        return;
                                    }
                                }
                                case "pregunta": {
                                    // Attributes are read here: at the end tag they are only
                                    // available when the element is self-closing.
                                    question = new ModuleOficinaQuestion();
                                    question.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                                    question.setValue(Boolean.parseBoolean(parser.getAttributeValue(null, "value")));
                                    break;
                                }
                            }
                            break;

                        case XmlPullParser.TEXT:
                            break;

                        case XmlPullParser.END_TAG: {
                            tag = parser.getName();
                            // A pregunta is added to the list when its end tag is reached, using
                            // the attributes already read at its start tag.
                            if (tag.equals("pregunta")) {
                                if (question != null) {
                                    questions.add(question);
                                }
                            }
                            break;
                        }
                    }
                    event = parser.next();
                }

                reader.close();

            } catch (Exception e) {
            }

            // Any error above is ignored. Pregunta elements read before the error are still
            // applied here, and a file that could not be opened leaves questions null and the form
            // blank.
            if (questions != null) {
                //Se saltan las posiciones de los titulos de seccion
                for (int i=0, j=0; i<questions.size(); i++, j++) {
                    // j walks the rows while i walks the questions, and at question indices 0, 11,
                    // 22, 28, 30 and 36 j skips one extra row for a title. For example, i=11
                    // arrives with j=12, a title row, so it is stored at 13, matching how
                    // GuardarSeleccion numbered it.
                    if ((i == 0) || (i == 11) || (i == 22) || (i == 28) || (i == 30) || (i == 36)) {
                        j = j + 1;
                    }
                    // The row is chosen by the order of the pregunta elements; their id attributes
                    // are not consulted.
                    itemSelection[j] = questions.get(i).getValue();
                }
            }
        }
    }
}
