/*
 * Lets the user create or edit one event of a task by choosing an event type from a spinner and
 * entering a numeric duration. onCreate reads the task id and an optional event id from the
 * launching intent, then loads the task's events and subtasks. From these it builds the type list
 * behind the spinner; when editing, it also fills in the stored duration and selects the stored
 * type. saveData checks the choice and the number, maps a subtask entry back to its subtask id,
 * then inserts or updates the event and returns RESULT_OK. The nested type class and adapter hold
 * and draw the spinner rows.
 */
package org.zalrora.ergoibv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MovRepNewEvent extends AppCompatActivity {

    /**
     * Task id from the intent; -1 means the extra was not passed.
     */
    private long ta_id;
    /**
     * Id of the event being edited, or -1 when a new event is being created; saveData chooses
     * insert or update from it.
     */
    private long ev_id;
    /**
     * Position of the event within the task, passed through unchanged on save: taken from the
     * stored event when editing, otherwise from the ev_order extra.
     */
    private int order;
    private List<ErgoIBVSubtarea> subtareas;
    private ErgoIBVRepEvento evento;
    /**
     * Spinner entries; an entry's index here equals its spinner position, which saveData uses to
     * read the selection back.
     */
    private List<ErgoIBVRepEventosTipo> tipoEventos;
    private Spinner spinner;
    private ErgoIBVMovRepEventosTiposAdapter listAdapterEventosTipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mov_rep_new_event);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
            actionBar.setTitle("\t"+getResources().getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();

        ta_id = i.getLongExtra("ta_id", -1);
        ev_id = i.getLongExtra("ev_id", -1);

        if (ta_id == -1) {
            finish();
        }

        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);
        // One read-only session covers all the loads below and is closed before the list is built.
        ds.openR();

        List<ErgoIBVRepEvento> eventos = ds.getEventos(ta_id);
        subtareas = ds.getSubtareas(ta_id);

        if (ev_id != -1) {
            evento = ds.getEventById(ev_id);

            if (evento != null) {
                order = evento.getOrden();

                EditText fduration = findViewById(R.id.txtEventValue);
                fduration.setText(String.valueOf(evento.getXml_value()));
            }
        } else {
            order = i.getIntExtra("ev_order", -1);
        }

        ds.close();

        // The meal type "c" is offered unless another event of this task already uses it, and only
        // the first "c" event found is checked. Example: the task has event 5 of type "r" and
        // event 7 of type "c". Editing event 7 keeps hasComida true, so its own type can stay
        // selected, while a new event (ev_id -1) gets false.
        boolean hasComida = true;

        for (ErgoIBVRepEvento e : eventos) {
            if (e.getXml_id().equals("c"))
            {
                if (e.getId() != ev_id) hasComida = false;
                break;
            }
        }

        tipoEventos = new ArrayList<>();

        // Placeholder at position 0, the spinner's initial selection; saveData rejects its acronym
        // "-1".
        tipoEventos.add(new ErgoIBVRepEventosTipo("-1", getResources().getString(R.string.lb_movrep_type_selection)));
        tipoEventos.add(new ErgoIBVRepEventosTipo("r", getResources().getString(R.string.lb_movrep_event_type_recuperacion)));
        tipoEventos.add(new ErgoIBVRepEventosTipo("nr", getResources().getString(R.string.lb_movrep_event_type_norepet)));

        if (hasComida)
            tipoEventos.add(new ErgoIBVRepEventosTipo("c", getResources().getString(R.string.lb_movrep_event_type_comida)));

        // Subtask entries get acronyms counting from 1: the third subtask (x = 2) gets "3", and
        // saveData subtracts one to find it again in subtareas.
        for(int x=0; x< subtareas.size(); x++)
        {
            tipoEventos.add(new ErgoIBVRepEventosTipo(String.valueOf(x+1), getResources().getString(R.string.lb_movrep_subtask) +" "+ Utils.getLetterAcronym(x)));
        }

        spinner = findViewById(R.id.spinnerEvents);

        listAdapterEventosTipo = new MovRepNewEvent.ErgoIBVMovRepEventosTiposAdapter(MovRepNewEvent.this, tipoEventos);
        spinner.setAdapter(listAdapterEventosTipo);

        // Selects the entry whose acronym equals the stored type; if none matches, the placeholder
        // stays selected. The false argument turns off the selection animation.
        if (evento != null)
        {
            for (int j=0; j< tipoEventos.size(); j++)
            {
                if (tipoEventos.get(j).getAcronym().equals(evento.getXml_id())) {
                    spinner.setSelection(j, false);
                    break;
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent = new Intent();
        switch (item.getItemId()){
            // Cancel and the up arrow share one path that reports RESULT_CANCELED.
            case R.id.option_cancel:
            case android.R.id.home:
                setResult(RESULT_CANCELED,returnIntent);
                finish();
                return true;
            case R.id.option_save:
                // saveData finishes the activity only when the input passes its checks; otherwise
                // it shows a toast and the form stays open.
                saveData();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveData()
    {
        Intent returnIntent = new Intent();

        ErgoIBVDataSource ds = new ErgoIBVDataSource(this);

        // The adapter was built over tipoEventos, so the selected position indexes the same entry
        // here.
        ErgoIBVRepEventosTipo t = tipoEventos.get(spinner.getSelectedItemPosition());
        EditText fduration = findViewById(R.id.txtEventValue);

        if (t.getAcronym().equals("-1")) {
            Toast.makeText(this, getResources().getString(R.string.lb_movrep_error_type), Toast.LENGTH_SHORT).show();
            return;
        }

        if (fduration.getText().toString().equals(""))
        {
            Toast.makeText(this, getResources().getString(R.string.lb_movrep_error_duration), Toast.LENGTH_SHORT).show();
            fduration.requestFocus();
            return;
        }

        // This numeric check comes before the Integer.parseInt calls on the same text below.
        if (!Utils.isNumeric(fduration.getText().toString()))
        {
            Toast.makeText(this, getResources().getString(R.string.lb_movrep_error_duration), Toast.LENGTH_SHORT).show();
            fduration.requestFocus();
            return;
        }

        // The database is opened for writing only after every check has passed, so the early
        // returns above leave nothing open.
        ds.openW();

        ErgoIBVSubtarea st;
        long st_x_id = -1;
        ErgoIBVRepEvento event;

        // Subtask entries use numeric acronyms; for the other types st_x_id stays -1.
        if (Utils.isNumeric(t.getAcronym())) {
            st = subtareas.get(Integer.parseInt(t.getAcronym())-1);
            st_x_id = st.getId();
        }

        // With ev_id -1 an event is built without an id and inserted; otherwise the constructor
        // carries ev_id and the stored event is updated.
        if (ev_id == -1)
        {
            event = new ErgoIBVRepEvento(ta_id, st_x_id, t.getAcronym(), Integer.parseInt(fduration.getText().toString()), order);
            ds.insertEvent(event);
        }
        else
        {
            event = new ErgoIBVRepEvento(ev_id, ta_id, st_x_id, t.getAcronym(), Integer.parseInt(fduration.getText().toString()), order);
            ds.updateEvent(event);
        }

        ds.close();

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Spinner entry pairing the code stored on the event (acronym) with the label shown to the
     * user.
     */
    public class ErgoIBVRepEventosTipo {

        private String acronym;
        private String name;

        public ErgoIBVRepEventosTipo( String acronym, String name){

            this.acronym = acronym;
            this.name = name;

        }

        public String getAcronym() { return acronym; }
        public void setAcronym(String s) { acronym = s; }

        public String getName(){ return name; }
        public void setName(String n) { name = n; }
    }

    /**
     * Draws each type as an event_spinner_item row with the acronym beside the name, for both the
     * closed spinner and its drop-down list.
     */
    public class ErgoIBVMovRepEventosTiposAdapter extends ArrayAdapter<ErgoIBVRepEventosTipo> {

        private final Context context;
        private List<ErgoIBVRepEventosTipo> events;

        public ErgoIBVMovRepEventosTiposAdapter(Context context, List<ErgoIBVRepEventosTipo> values){
            super(context, R.layout.event_spinner_item, values);
            this.context=context;
            this.events = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint({"InflateParams","ViewHolder"}) View rowView = inflater.inflate(R.layout.event_spinner_item, parent, false);

            TextView txtAcronym, txtName;

            txtAcronym = (TextView)rowView.findViewById(R.id.event_acronym);
            txtName = (TextView)rowView.findViewById(R.id.event_name);

            txtAcronym.setText(events.get(position).getAcronym());
            txtName.setText(events.get(position).getName());

            return rowView;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // Uses the same row layout and binding as getView, so the open list looks like the
            // closed spinner.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @SuppressLint({"InflateParams","ViewHolder"}) View rowView = inflater.inflate(R.layout.event_spinner_item, parent, false);

            TextView txtAcronym, txtName;

            txtAcronym = (TextView)rowView.findViewById(R.id.event_acronym);
            txtName = (TextView)rowView.findViewById(R.id.event_name);

            txtAcronym.setText(events.get(position).getAcronym());
            txtName.setText(events.get(position).getName());

            return rowView;
        }
    }
}
