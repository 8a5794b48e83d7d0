/*
 * Shows a questionnaire as a list, fills it from an XML answers file named in the launching
 * intent, and rewrites that file from the edited answers on save. onCreate resets every answer
 * field to -1 (or "-1"), builds the adapter, then CargarSeleccion parses the file into those
 * fields and the checkbox array. Later, getView builds each row from the string-array entry at its
 * position and binds widgets to the same fields, and their listeners write user changes straight
 * back. GuardarSeleccion reads the task record from the database and serialises the task data and
 * all answer fields under a module tagged materV2; the activity returns RESULT_OK only when that
 * succeeds. Leaving through back, home or cancel needs two presses within two seconds, tracked by
 * one flag shared by those paths.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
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

/**
 * The inner adapter is a non-static inner class and reads and writes the answer fields below
 * directly: its load method fills them, its row listeners change them, and its save method writes
 * them out.
 */
public class ModuleErgoMater extends AppCompatActivity {

	/**
	 * Set in onCreate from the layout; the adapter is attached only if the view was found.
	 */
	private ListView listView=null;
	/**
	 * Path of the answers file from the "form_file" extra; being static it is one value shared by
	 * all instances of this activity, overwritten by each onCreate.
	 */
	private static String mFileName;
	/**
	 * Task id from the "ta_id" extra, -1 when the extra is absent; GuardarSeleccion looks the task
	 * up by it.
	 */
	private long ta_id;
	/**
	 * Answer fields use -1, or the string "-1", for unanswered. The weight is a string because it
	 * arrives from a digit-picker callback and is written to the file as received.
	 */
	private String peso_aceptable_peso;
	/**
	 * Spinner answers are stored as the selected position minus one, so position 0 maps to -1 and
	 * position 3 to 2; setSelection(value + 1) reverses that when a row is rebuilt.
	 */
	private int peso_aceptable_altura_manejo,peso_aceptable_profundidad_manejo;
	private int peso_aceptable_desplazamiento_vertical,peso_aceptable_giro_tronco,peso_aceptable_agarre;
	/**
	 * Duration and frequency arrive from digit-picker callbacks as strings and are saved and
	 * reloaded unchanged.
	 */
	private String peso_aceptable_duracion,peso_aceptable_frequencia;
	/**
	 * tipoDeEmbarazo follows the same position-minus-one rule; the tronco pair belongs to the
	 * two-dropdown row at position 6 and the sedestacion pair to the one at position 9.
	 */
	private int tipoDeEmbarazo,tronco_frecuencia,tronco_exposicion,sedestacion_tipo,sedestacion_exposicion;
	/**
	 * One field per dropdown of the two-dropdown rows at positions 18 (superficies) and 19
	 * (escaleras).
	 */
	private int superficies_elevadas_altura,superficies_elevadas_frecuencia,escaleras_manuales_altura,escaleras_manuales_frecuencia;
	/**
	 * Bound to the single-dropdown rows at positions 3 (estatica) and 4 (dinamica).
	 */
	private int bipedestacion_estatica_exposicion,bipedestacion_dinamica_exposicion;

	/**
	 * Week value from the two-digit picker at position 0, kept as the string the picker reports;
	 * "-1" means unset.
	 */
	private String semanaDeEmbarazo;

	/**
	 * Created in onCreate before the list is laid out; loading and saving are reached through it.
	 */
	private ModuleErgoMaterAdapter listAdapter;

	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_ergo_mater);

		// Every answer starts at -1 so that anything the file lacks, or a missing or unreadable
		// file, shows up as unanswered; CargarSeleccion overwrites only what it finds.
		semanaDeEmbarazo="-1";
		tipoDeEmbarazo=-1;
		bipedestacion_dinamica_exposicion = -1;
		bipedestacion_estatica_exposicion = -1;
		tronco_exposicion = -1;
		tronco_frecuencia = -1;
		sedestacion_exposicion = -1;
		sedestacion_tipo = -1;
		superficies_elevadas_frecuencia = -1;
		superficies_elevadas_altura = -1;
		escaleras_manuales_frecuencia = -1;
		escaleras_manuales_altura = -1;
		peso_aceptable_peso = "-1";
		peso_aceptable_profundidad_manejo = -1;
		peso_aceptable_altura_manejo = -1;
		peso_aceptable_agarre = -1;
		peso_aceptable_giro_tronco = -1;
		peso_aceptable_desplazamiento_vertical = -1;
		peso_aceptable_duracion = "-1";
		peso_aceptable_frequencia = "-1";

		// getSupportActionBar returns null when the activity has no action bar, hence the check;
		// the home-as-up arrow is handled by the cancel logic in onOptionsItemSelected.
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setHomeAsUpIndicator(R.drawable.icovolver);
			actionBar.setTitle("\t"+getResources().getString(R.string.app_name));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Each entry has the form "id#text": the number before # indexes itemSelection and selects
		// the help page, and the text is the row label. Row layouts are chosen by array position,
		// not by this id.
		String[] lista=getResources().getStringArray(R.array.CuestionarioErgoMater);
		listAdapter=new ModuleErgoMaterAdapter(ModuleErgoMater.this, lista);

		listView=findViewById(R.id.listViewModuleErgoMater);
		if (listView!=null)
		{
			listView.setAdapter(listAdapter);
			listView.setTextFilterEnabled(true);
		}

		// The path and task id are read after the adapter exists but before anything is loaded,
		// since CargarSeleccion opens mFileName.
		final Intent intent = getIntent();
		mFileName = intent.getStringExtra("form_file");
		ta_id = intent.getLongExtra("ta_id", -1);
		// finish() only schedules closing; onCreate carries on and CargarSeleccion still runs.
		if (mFileName.equals("") || ta_id==-1) finish();

		// Loading fills the fields and itemSelection now; rows are built later, when the list is
		// laid out after onCreate returns, so they pick up the loaded values.
		listAdapter.CargarSeleccion();
	}

	/**
	 * Passes -1 instead of a question id, so the info screen receives pos = -1 for the general
	 * button.
	 */
	public void btnInfoClick(View view)
	{
		lanzarInfo(-1, view);
	}

	/**
	 * Opens ErgoMaterInfo with the given id as the "pos" extra; row help buttons pass the question
	 * id parsed from the string array.
	 */
	public void lanzarInfo( int pos, View v ) {
		final Intent intent = new Intent(ModuleErgoMater.this, ErgoMaterInfo.class);
		intent.putExtra("pos", pos);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the save/cancel menu whose item ids onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}

	/**
	 * Shared by onBackPressed and the home/cancel items, so one back press followed by a cancel
	 * within the window also counts as two presses.
	 */
	boolean doubleBackToExitPressedOnce=false;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Carries no extras; only the result code tells the caller whether the file was saved.
		Intent data=new Intent();
		switch (item.getItemId())
		{
			case android.R.id.home:
			case R.id.option_cancel:
				// Second press within the two-second window: report RESULT_CANCELED and close
				// without saving, so the file on disk keeps its previous content.
				if (doubleBackToExitPressedOnce)
				{
					setResult(Activity.RESULT_CANCELED,data);
					finish();
					return true;
				}
				// A first press only arms the flag and shows the hint; edits stay in memory.
				doubleBackToExitPressedOnce=true;
				Toast.makeText(ModuleErgoMater.this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

				// Disarms the flag after 2000 ms on this thread's looper; a press after that
				// starts over as a first press.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						doubleBackToExitPressedOnce=false;
					}}, 2000);
				break;
			// Saving rewrites the file, then returns RESULT_OK and finishes only if that succeeded.
			// A single press is enough, with no confirmation step.
			case R.id.option_save:
				// On failure GuardarSeleccion has already shown the error toast, and the activity
				// stays open with the answers still in memory.
				if (listAdapter.GuardarSeleccion())
				{
					setResult(Activity.RESULT_OK,data);
					finish();
				}
				break;
		}
		// Reached by every case that did not return early, including a first cancel press and a
		// save.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// A second back press within two seconds leaves through the default handling, which sets
		// no explicit result, so the caller receives RESULT_CANCELED.
		if (doubleBackToExitPressedOnce)
		{
			super.onBackPressed();
			return;
		}

		// A first press only arms the shared flag; the posted runnable clears it after 2000 ms.
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce=false;
			}
		}, 2000);
	}

	/**
	 * Pairs a question id with a boolean answer. getView builds one per row just to carry the id
	 * parsed from the string array; CargarSeleccion builds one per pregunta element to carry its
	 * value.
	 */
	public class ModuleErgoMaterQuestion
	{
		private int id;
		private boolean value;

		public ModuleErgoMaterQuestion(int id, boolean value) {
			this.id = id;
			this.value = value;
		}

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

	/**
	 * Builds one row per string-array entry, choosing the layout by list position, and keeps
	 * checkbox answers in itemSelection. It also holds loading and saving, which need those
	 * answers together with the activity's fields.
	 */
	public class ModuleErgoMaterAdapter extends BaseAdapter
	{
		/**
		 * Used for its layout inflater when rows are built.
		 */
		private final Activity actividad;
		private final String[] lista;
		/**
		 * Checkbox answers indexed by question id; sub-form rows also own a slot, which is set to
		 * false each time their row is built.
		 */
		private final boolean[] itemSelection;

		public ModuleErgoMaterAdapter(Activity actividad, String[] lista)
		{
			super();
			this.actividad = actividad;
			this.lista = lista;
			// Six rows (positions 0, 1, 2, 13, 17 and 22) never touch itemSelection, so it gets
			// one slot per remaining row, and question ids in the string array must stay below
			// lista.length - 6. For example, 30 entries give 24 slots, ids 0 to 23.
			this.itemSelection=new boolean[lista.length-6];
		}

		/// funcion que crea la linea a mostrar
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = actividad.getLayoutInflater();
			// convertView is not reused: each call inflates a fresh row and attaches new
			// listeners, so widget state comes only from the fields and itemSelection.
			View view=null;

			// fila[0] must parse as an int for all rows, title rows included, because the parse
			// below runs before the switch.
			String[] fila=lista[position].split("#");
			final ModuleErgoMaterQuestion moduleErgoMaterQuestion = new ModuleErgoMaterQuestion(Integer.parseInt(fila[0]), false);

			// Layouts follow list positions, so reordering the string array means updating these
			// case labels along with the sub-form bindings.
			switch(position)
			{
				case 0:
					view = inflater.inflate(R.layout.module_ergomater_semana_item, null, true);
					TextView titulo = view.findViewById(R.id.ergomater_semana_title);
					titulo.setText(fila[1]);

					// Digit pickers show index 0 as a dash and index i as digit i - 1. Here the
					// tens picker spans 0 to 5 (dash, then 0 to 4) and the units picker 0 to 10
					// (dash, then 0 to 9), so units index 4 shows 3.
					NumberPicker dezenas = view.findViewById(R.id.ergomater_semana_d_number_picker);
					dezenas.setMinValue(0);
					dezenas.setMaxValue(5);
					String[] dezenasValues = new String[dezenas.getMaxValue() - dezenas.getMinValue() + 1];
					for(int i=dezenas.getMinValue() ; i <= dezenas.getMaxValue(); i++)
					{
						if(i==0) dezenasValues[i] = getString(R.string.dash);
						else dezenasValues[i] = String.valueOf(i-1);
					}
					dezenas.setDisplayedValues(dezenasValues);

					NumberPicker unidades = view.findViewById(R.id.ergomater_semana_u_number_picker);
					unidades.setMinValue(0);
					unidades.setMaxValue(10);
					String[] unidadeValues = new String[unidades.getMaxValue() - unidades.getMinValue() + 1];
					for(int i=unidades.getMinValue() ; i <= unidades.getMaxValue(); i++)
					{
						if(i==0) unidadeValues[i] = getString(R.string.dash);
						else unidadeValues[i] = String.valueOf(i-1);
					}
					unidades.setDisplayedValues(unidadeValues);

					// Built from both digit pickers and the current week string; its onValueUpdate
					// callback is the link back, storing each new string in semanaDeEmbarazo.
					NeoFloatNumberPicker semana = new NeoFloatNumberPicker(new NumberPicker[]{dezenas, unidades}, 0, semanaDeEmbarazo, 1.0f, 40.0f) {
						@Override
						public void onValueUpdate(String newValue) {
							semanaDeEmbarazo = newValue;
							Log.e("Tamsin", "UPDATED SEMANA : " + newValue);
						}
					};

					break;

				case 1:
					view = inflater.inflate(R.layout.module_ergomater_tipo_item, null, true);
					TextView spinnerTextView = view.findViewById(R.id.ergomater_tipo_title);
					spinnerTextView.setText(fila[1]);

					Spinner spinnerTipo = view.findViewById(R.id.ergomater_tipo_spinner);
					// Spinner options come from the Tipo array; position 0 corresponds to a stored
					// -1.
					ArrayAdapter<CharSequence> adapterTipo = ArrayAdapter.createFromResource(getApplicationContext(), R.array.Tipo, android.R.layout.simple_spinner_item);
					adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerTipo.setAdapter(adapterTipo);

					// A selection is applied only for a stored value of 0 or more; with -1 the
					// spinner stays at position 0, and a selection event there stores 0 - 1 = -1,
					// leaving the value as it was.
					if( tipoDeEmbarazo >= 0 ) spinnerTipo.setSelection(tipoDeEmbarazo+1);

					spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position1, long id) {
							// Stores position minus one: position 2 becomes 1, position 0 becomes
							// -1.
							tipoDeEmbarazo = position1 - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) { }
					});

					break;
				// Section title rows: plain text, with no help button and no itemSelection slot.
				case 2:
				case 13:
				case 17:
				case 22:
					{
						view = inflater.inflate(R.layout.module_ergomater_title_item, null, true);
						TextView textView = view.findViewById(R.id.titulo);
						textView.setText(fila[1]);
						break;
					}
				// Single-dropdown rows: help button, slot cleared to false, then the label and a
				// spinner bound to the matching field.
				case 3:
				case 4:
					view = inflater.inflate(R.layout.module_ergomater_pregunta_un_desplegable, null, true);
					activateHelpButton(view, moduleErgoMaterQuestion.getId() );
					// Clears the slot of a sub-form row; its real answer lives in the fields, and
					// this false is what gets saved under its id.
					itemSelection[moduleErgoMaterQuestion.getId()]=false;
					switch ( position ) {
						case 3: {
							generarSubFormularioConUnDesplegable(view, fila[1], R.string.pregunta_uno_uno, R.array.respuesta_uno_uno, position);
							break;
						}
						case 4: {
							generarSubFormularioConUnDesplegable(view, fila[1], R.string.pregunta_dos_uno, R.array.respuesta_dos_uno, position);
							break;
						}
					}
					break;
				case 6:
				case 9:
				case 18:
				case 19:
					// Two-dropdown rows follow the same pattern, with one field per spinner.
					view = inflater.inflate(R.layout.module_ergomater_pregunta_dos_desplegables, null, true);
					activateHelpButton(view, moduleErgoMaterQuestion.getId() );
					itemSelection[moduleErgoMaterQuestion.getId()]=false;
					switch ( position ) {
						case 6: {
							generarSubFormularioConDosDesplegables(view, fila[1], R.string.pregunta_cuatro_uno, R.array.respuesta_cuatro_uno, R.string.pregunta_cuatro_dos, R.array.respuesta_cuatro_dos, position);
							break;
						}
						case 9: {
							generarSubFormularioConDosDesplegables(view, fila[1], R.string.pregunta_siete_uno, R.array.respuesta_siete_uno, R.string.pregunta_siete_dos, R.array.respuesta_siete_dos, position);
							break;
						}
						case 18: {
							generarSubFormularioConDosDesplegables(view, fila[1], R.string.pregunta_catorce_uno, R.array.respuesta_catorce_uno, R.string.pregunta_catorce_dos, R.array.respuesta_catorce_dos, position);
							break;
						}
						case 19: {
							generarSubFormularioConDosDesplegables(view, fila[1], R.string.pregunta_quince_uno, R.array.respuesta_quince_uno, R.string.pregunta_quince_dos, R.array.respuesta_quince_dos, position);
							break;
						}
					}
					break;
				// The large sub-form at position 14 feeds all peso_aceptable fields.
				case 14:
					view = inflater.inflate(R.layout.module_ergomater_pregunta_peso_aceptable, null, true);
					activateHelpButton(view, moduleErgoMaterQuestion.getId() );
					itemSelection[moduleErgoMaterQuestion.getId()]=false;
					generarSubFormularioLargo(view,fila[1]);
					break;
				// Any other position is a checkbox row whose checked state is itemSelection at the
				// row's id.
				default:
					view = inflater.inflate(R.layout.module_ergomater_list_item, null, true);
					activateHelpButton(view, moduleErgoMaterQuestion.getId() );
					final CheckBox chkBox = view.findViewById(R.id.elemento);
					// The listener is attached before setChecked, so the initial setChecked also
					// fires it and writes the same value back.
					chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							itemSelection[moduleErgoMaterQuestion.getId()]=chkBox.isChecked();
						}
					});
					chkBox.setChecked(itemSelection[moduleErgoMaterQuestion.getId()]);
					chkBox.setText(fila[1]);
					break;
			}

			return view;
		}

		/**
		 * Wires the row's help button to open the info screen for the given question id.
		 */
		private void activateHelpButton(View view, int id ) {
			ImageButton helpButton = view.findViewById( R.id.btnErgoMaterItemShowHelp );
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					lanzarInfo( id, v );
				}
			});
		}


		/***
		 * Generar sub formulario
		 *
		 * @param view                              view
		 * @param preguntaTextoCompleto      		pregunta
		 * @param preguntaTexto1                  	pregunta de la dropdown
		 * @param dropdownRespuestas                respuesta de la dropdown
		 */
		private void generarSubFormularioConUnDesplegable(View view, String preguntaTextoCompleto, int preguntaTexto1, int dropdownRespuestas, final int position) {

			TextView textCompletoView = view.findViewById(R.id.pregunta_texto);
			textCompletoView.setText(preguntaTextoCompleto);

			TextView texto1View = view.findViewById(R.id.pregunta_texto_1);
			texto1View.setText(preguntaTexto1);

			// Options come from the given array resource; spinner position 0 corresponds to a
			// stored -1.
			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getApplicationContext(), dropdownRespuestas, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner1 = view.findViewById(R.id.pregunta_spinner_1);
			spinner1.setAdapter(adapter1);

			// Only positions 3 and 4 bind a field; at any other position the spinner stays
			// unbound.
			switch ( position )
			{
				case 3:
					// Restores the selection before attaching the listener: stored 2 selects
					// position 3, stored -1 selects position 0.
					spinner1.setSelection(bipedestacion_estatica_exposicion + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							bipedestacion_estatica_exposicion = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;
				case 4:
					spinner1.setSelection(bipedestacion_dinamica_exposicion + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							bipedestacion_dinamica_exposicion = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;
			}

			// The question block starts hidden; the toggle image shows or hides it.
			View hidableContent1 = view.findViewById(R.id.pregunta_1);
			hidableContent1.setVisibility(View.GONE);
			setupShowOrHideQuestionnaire( view, new View[] { hidableContent1 });
		}

		/*****
		 * Generar sub formulario 2 desplegables
		 *
		 * @param view                              view
		 * @param preguntaTextoCompleto      		pregunta
		 * @param preguntaTexto1                  	pregunta de la dropdown 1
		 * @param dropdownRespuestas                respuesta de la dropdown 1
		 * @param preguntaTexto2                  	pregunta de la dropdown 2
		 * @param dropdownRespuestas2                respuesta de la dropdown
		 */
		private void generarSubFormularioConDosDesplegables(View view, String preguntaTextoCompleto, int preguntaTexto1, int dropdownRespuestas, int preguntaTexto2, int dropdownRespuestas2, final int position) {
			TextView textCompletoView = view.findViewById(R.id.pregunta_texto);
			textCompletoView.setText(preguntaTextoCompleto);

			TextView texto1View = view.findViewById(R.id.pregunta_texto_1);
			texto1View.setText(preguntaTexto1);

			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getApplicationContext(), dropdownRespuestas, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner1 = view.findViewById(R.id.pregunta_spinner_1);
			spinner1.setAdapter(adapter1);

			TextView texto2View = view.findViewById(R.id.pregunta_texto_2);
			texto2View.setText(preguntaTexto2);

			ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getApplicationContext(), dropdownRespuestas2, android.R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner2 = view.findViewById(R.id.pregunta_spinner_2);
			spinner2.setAdapter(adapter2);

			// Binds each spinner to its own field; at positions other than 6, 9, 18 and 19 both
			// spinners stay unbound.
			switch ( position )
			{
				case 6:
					spinner1.setSelection(tronco_frecuencia + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							tronco_frecuencia = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					spinner2.setSelection(tronco_exposicion + 1);
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							tronco_exposicion = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) { }
					});
					break;
				case 9:
					spinner1.setSelection(sedestacion_tipo + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							sedestacion_tipo = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					spinner2.setSelection(sedestacion_exposicion + 1);
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							sedestacion_exposicion = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;
				case 18:
					spinner1.setSelection(superficies_elevadas_altura + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							superficies_elevadas_altura = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					spinner2.setSelection(superficies_elevadas_frecuencia + 1);
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							superficies_elevadas_frecuencia = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					break;
				case 19:
					spinner1.setSelection(escaleras_manuales_altura + 1);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							escaleras_manuales_altura = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});

					spinner2.setSelection(escaleras_manuales_frecuencia + 1);
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							escaleras_manuales_frecuencia = pos - 1;
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					break;
			}

			// Both question blocks start hidden and toggle together.
			View hidableContent1 = view.findViewById(R.id.pregunta_1);
			View hidableContent2 = view.findViewById(R.id.pregunta_2);

			hidableContent1.setVisibility(View.GONE);
			hidableContent2.setVisibility(View.GONE);
			setupShowOrHideQuestionnaire( view, new View[] { hidableContent1, hidableContent2 });
		}

		/**
		 * Keeps the open or closed state in the image's tag as a localized string; the tag starts
		 * as the mostrar text, matching content the caller has already hidden.
		 */
		private void setupShowOrHideQuestionnaire( View mainView, final View[] hidableViews) {
			final ImageView imageView = mainView.findViewById(R.id.imageview);
			imageView.setImageResource(R.drawable.ic_unhide);
			imageView.setTag(getString(R.string.mostrar));
			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tag equal to the ocultar text means the content is showing, so it is
					// hidden and the icon and tag go back to mostrar; otherwise the content is
					// shown and the tag becomes ocultar.
					if (getString(R.string.ocultar).equals(imageView.getTag())) {
						imageView.setImageResource(R.drawable.ic_unhide);
						imageView.setTag(getString(R.string.mostrar));
						for ( View viewToHide : hidableViews ) {
							viewToHide.setVisibility(View.GONE);
						}
					} else {
						imageView.setImageResource(R.drawable.ic_hide);
						imageView.setTag(getString(R.string.ocultar));
						for ( View viewToHide : hidableViews ) {
							viewToHide.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}

		/**
		 * Builds the position 14 sub-form: labels, a four-digit weight picker, five spinners, a
		 * duration picker and a frequency picker, each bound to one peso_aceptable field, with the
		 * whole block hidden until toggled.
		 */
		private void generarSubFormularioLargo(View vista, String pregunta)
		{
			TextView textView=vista.findViewById(R.id.pregunta_texto);
			textView.setText(pregunta);

			TextView txtPregunta=vista.findViewById(R.id.pregunta_1_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_uno));

			txtPregunta=vista.findViewById(R.id.pregunta_2_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_dos));

			txtPregunta=vista.findViewById(R.id.pregunta_3_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_tres));

			txtPregunta=vista.findViewById(R.id.pregunta_4_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_cuatro));

			txtPregunta=vista.findViewById(R.id.pregunta_5_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_cinco));

			txtPregunta=vista.findViewById(R.id.pregunta_6_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_seis));

			txtPregunta=vista.findViewById(R.id.pregunta_7_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_siete));

			txtPregunta=vista.findViewById(R.id.pregunta_8_texto);
			txtPregunta.setText(getString(R.string.pregunta_once_ocho));

			((TextView)vista.findViewById(R.id.ergomater_peso_seperador)).setText(getString(R.string.pregunta_once_separador));
			((TextView)vista.findViewById(R.id.respuesta_7_seperador)).setText(getString(R.string.pregunta_once_separador));
			((TextView)vista.findViewById(R.id.respuesta_8_seperador)).setText(getString(R.string.pregunta_once_separador));

			// The weight tens picker spans 0 to 3, showing dash, 0, 1 and 2.
			NumberPicker dezenas = vista.findViewById(R.id.ergomater_peso_entero_d);
			dezenas.setMinValue(0);
			dezenas.setMaxValue(3);
			String[] dezenasValues = new String[dezenas.getMaxValue() - dezenas.getMinValue() + 1];
			for(int i=dezenas.getMinValue() ; i <= dezenas.getMaxValue(); i++)
			{
				if(i==0) dezenasValues[i] = getString(R.string.dash);
				else dezenasValues[i] = String.valueOf(i-1);
			}
			dezenas.setDisplayedValues(dezenasValues);

			NumberPicker unidades = vista.findViewById(R.id.ergomater_peso_entero_u);
			unidades.setMinValue(0);
			unidades.setMaxValue(10);
			String[] unidadeValues = new String[unidades.getMaxValue() - unidades.getMinValue() + 1];
			for(int i=unidades.getMinValue() ; i <= unidades.getMaxValue(); i++)
			{
				if(i==0) unidadeValues[i] = getString(R.string.dash);
				else unidadeValues[i] = String.valueOf(i-1);
			}
			unidades.setDisplayedValues(unidadeValues);

			// The two decimal pickers reuse the units labels, so their range must stay 0 to 10 to
			// match that eleven-entry array.
			NumberPicker decimales_d = vista.findViewById(R.id.ergomater_peso_decimal_d);
			decimales_d.setMinValue(0);
			decimales_d.setMaxValue(10);
			decimales_d.setDisplayedValues(unidadeValues);

			NumberPicker decimales_c = vista.findViewById(R.id.ergomater_peso_decimal_c);
			decimales_c.setMinValue(0);
			decimales_c.setMaxValue(10);
			decimales_c.setDisplayedValues(unidadeValues);

			// Four pickers and the current weight string; each update replaces
			// peso_aceptable_peso.
			NeoFloatNumberPicker peso= new NeoFloatNumberPicker(new NumberPicker[] {dezenas, unidades, decimales_d, decimales_c}, 2, peso_aceptable_peso, 0.01f, 25.0f)
			{
				@Override
				public void onValueUpdate(String newValue) {
					peso_aceptable_peso = newValue;
					Log.e("Tamsin", "Peso acceptable received :: " + newValue);
				}
			};

			// Each spinner restores the stored value plus one and stores position minus one, as in
			// the other rows.
			ArrayAdapter<CharSequence> adapterAlturaManejo = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_once_dos, android.R.layout.simple_spinner_item);
			adapterAlturaManejo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner alturaManejoSpinner = vista.findViewById(R.id.pregunta_2_spinner);
			alturaManejoSpinner.setAdapter(adapterAlturaManejo);
			alturaManejoSpinner.setSelection(peso_aceptable_altura_manejo+1);
			alturaManejoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					peso_aceptable_altura_manejo = position - 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<CharSequence> adapterProfundidadManejo = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_once_tres, android.R.layout.simple_spinner_item);
			adapterProfundidadManejo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner profundidadManejoSpinner = vista.findViewById(R.id.pregunta_3_spinner);
			profundidadManejoSpinner.setAdapter(adapterProfundidadManejo);
			profundidadManejoSpinner.setSelection(peso_aceptable_profundidad_manejo+1);
			profundidadManejoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					peso_aceptable_profundidad_manejo = position - 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<CharSequence> adapterDesplazamientoVertical = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_once_cuatro, android.R.layout.simple_spinner_item);
			adapterDesplazamientoVertical.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner desplazamientoVerticalSpinner = vista.findViewById(R.id.pregunta_4_spinner);
			desplazamientoVerticalSpinner.setAdapter(adapterDesplazamientoVertical);
			desplazamientoVerticalSpinner.setSelection(peso_aceptable_desplazamiento_vertical+1);
			desplazamientoVerticalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					peso_aceptable_desplazamiento_vertical = position - 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<CharSequence> adapterGiroTronco = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_once_cinco, android.R.layout.simple_spinner_item);
			adapterGiroTronco.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner giroTroncoSpinner = vista.findViewById(R.id.pregunta_5_spinner);
			giroTroncoSpinner.setAdapter(adapterGiroTronco);
			giroTroncoSpinner.setSelection(peso_aceptable_giro_tronco+1);
			giroTroncoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					peso_aceptable_giro_tronco = position - 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			ArrayAdapter<CharSequence> adapterAgarre = ArrayAdapter.createFromResource(getApplicationContext(), R.array.respuesta_once_seis, android.R.layout.simple_spinner_item);
			adapterAgarre.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner agarreSpinner = vista.findViewById(R.id.pregunta_6_spinner);
			agarreSpinner.setAdapter(adapterAgarre);
			agarreSpinner.setSelection(peso_aceptable_agarre+1);
			agarreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					peso_aceptable_agarre = position - 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			// The duration integer picker spans 0 to 9, showing dash and 0 to 8; its decimal
			// picker shows dash and 0 to 9.
			NumberPicker decena = vista.findViewById(R.id.respuesta_7_entero);
			decena.setMinValue(0);
			decena.setMaxValue(9);
			String[] decenaValues = new String[decena.getMaxValue() - decena.getMinValue() + 1];
			for(int i=decena.getMinValue() ; i <= decena.getMaxValue(); i++)
			{
				if(i==0) decenaValues[i] = getString(R.string.dash);
				else decenaValues[i] = String.valueOf(i-1);
			}
			decena.setDisplayedValues(decenaValues);

			NumberPicker unidad = vista.findViewById(R.id.respuesta_7_decimal);
			unidad.setMinValue(0);
			unidad.setMaxValue(10);
			String[] unidadValues = new String[unidad.getMaxValue() - unidad.getMinValue() + 1];
			for(int i=unidad.getMinValue() ; i <= unidad.getMaxValue(); i++)
			{
				if(i==0) unidadValues[i] = getString(R.string.dash);
				else unidadValues[i] = String.valueOf(i-1);
			}
			unidad.setDisplayedValues(unidadValues);

			// Two pickers and the current duration string; updates go to peso_aceptable_duracion.
			NeoFloatNumberPicker duracion= new NeoFloatNumberPicker(new NumberPicker[] {decena, unidad}, 1, peso_aceptable_duracion, 0.1f, 8.0f)
			{
				@Override
				public void onValueUpdate(String newValue) {
					peso_aceptable_duracion = newValue;
					Log.e("Tamsin", "Updated duration :: "+ newValue);
				}
			};

			// The frequency tens picker spans 0 to 2, showing dash, 0 and 1; the units picker and
			// the three decimal pickers share the eleven labels of frecuencia_u_Values.
			NumberPicker frecuencia_d = vista.findViewById(R.id.respuesta_8_entero_d);
			frecuencia_d.setMinValue(0);
			frecuencia_d.setMaxValue(2);
			String[] frecuencia_d_Values = new String[frecuencia_d.getMaxValue() - frecuencia_d.getMinValue() + 1];
			for(int i=frecuencia_d.getMinValue() ; i <= frecuencia_d.getMaxValue(); i++)
			{
				if(i==0) frecuencia_d_Values[i] = getString(R.string.dash);
				else frecuencia_d_Values[i] = String.valueOf(i-1);
			}
			frecuencia_d.setDisplayedValues(frecuencia_d_Values);

			NumberPicker frecuencia_u = vista.findViewById(R.id.respuesta_8_entero_u);
			frecuencia_u.setMinValue(0);
			frecuencia_u.setMaxValue(10);
			String[] frecuencia_u_Values = new String[frecuencia_u.getMaxValue() - frecuencia_u.getMinValue() + 1];
			for(int i=frecuencia_u.getMinValue() ; i <= frecuencia_u.getMaxValue(); i++)
			{
				if(i==0) frecuencia_u_Values[i] = getString(R.string.dash);
				else frecuencia_u_Values[i] = String.valueOf(i-1);
			}
			frecuencia_u.setDisplayedValues(frecuencia_u_Values);

			NumberPicker frecuencia_d_d = vista.findViewById(R.id.respuesta_8_decimal_d);
			frecuencia_d_d.setMinValue(0);
			frecuencia_d_d.setMaxValue(10);
			frecuencia_d_d.setDisplayedValues(frecuencia_u_Values);

			NumberPicker frecuencia_d_c = vista.findViewById(R.id.respuesta_8_decimal_c);
			frecuencia_d_c.setMinValue(0);
			frecuencia_d_c.setMaxValue(10);
			frecuencia_d_c.setDisplayedValues(frecuencia_u_Values);

			NumberPicker frecuencia_d_m = vista.findViewById(R.id.respuesta_8_decimal_m);
			frecuencia_d_m.setMinValue(0);
			frecuencia_d_m.setMaxValue(10);
			frecuencia_d_m.setDisplayedValues(frecuencia_u_Values);

			// Five pickers and the current frequency string; updates go to
			// peso_aceptable_frequencia, which is saved under the tag peso_aceptable_frecuencia.
			NeoFloatNumberPicker frequencia= new NeoFloatNumberPicker(new NumberPicker[] {frecuencia_d, frecuencia_u, frecuencia_d_d, frecuencia_d_c, frecuencia_d_m}, 3, peso_aceptable_frequencia, 0.001f, 15.999f)
			{
				@Override
				public void onValueUpdate(String newValue) {
					peso_aceptable_frequencia = newValue;
					Log.e("Tamsin", "Frequency updated :: "+newValue);
				}
			};

			// The whole sub-form body starts hidden and is toggled by the row's image.
			View hidableContent = vista.findViewById(R.id.hidableContent);
			hidableContent.setVisibility(View.GONE);
			setupShowOrHideQuestionnaire( vista, new View[] { hidableContent });
		}

		/**
		 * Counts all entries, title rows included.
		 */
		@Override
		public int getCount() {
			return lista.length;
		}

		@Override
		public Object getItem(int position) {
			return lista[position];
		}

		@Override
		public long getItemId(int position) {
			// The row id is the list position, not the question id from the string.
			return position;
		}



		/**
		 * Rewrites the file with task data from the database, then every answer field. All errors,
		 * including a missing task, end in a long toast with the exception message and return false.
		 */
		public boolean GuardarSeleccion() {

			try
			{
				// The data source is opened just for the task lookup and closed again before
				// writing starts.
				ErgoIBVDataSource ds = new ErgoIBVDataSource(ModuleErgoMater.this);
				ds.openR();
				ErgoIBVTarea reg_tarea = ds.getTaskById(ta_id);
				ds.close();

				// The old file is deleted and the stream opened for append, so each save starts
				// from an empty file; an error after this point leaves a partly written file in
				// its place.
				File archivo=new File(mFileName);
				if (archivo.exists())
					archivo.delete();
				FileOutputStream fout = new FileOutputStream(archivo, true);

				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(fout, "UTF-8");
				// Pretty-printing is requested through the standard XmlPull indent feature.
				xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				xml.startDocument("UTF-8", true);
				xml.startTag("", "ergoibvtool");
				// The app's versionCode and versionName go into the header.
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(
						getPackageName(), 0);
				xml.startTag("", "versionCode");
				xml.attribute("", "value", String.valueOf(info.versionCode));
				xml.endTag("", "versionCode");
				xml.startTag("", "versionName");
				xml.attribute("", "value", info.versionName);
				xml.endTag("", "versionName");

				xml.startTag("", "tarea");

				xml.startTag("", "nombre");
				xml.attribute("", "value", "text");
				// Task texts go into CDATA sections so their characters are written unescaped; the
				// value attribute only marks them as text.
				xml.cdsect(reg_tarea.getNombre());
				xml.endTag("", "nombre");

				xml.startTag("", "empresa");
				xml.attribute("", "value", "text");
				xml.cdsect(reg_tarea.getEmpresa());
				xml.endTag("", "empresa");

				xml.startTag("", "observaciones");
				xml.attribute("", "value", "text");
				xml.cdsect(reg_tarea.getNotas());
				xml.endTag("", "observaciones");

				xml.startTag("", "fecha");
				// Date and iso are written as String.valueOf of whatever the task returns.
				xml.attribute("", "value", String.valueOf(reg_tarea.getFecha()));
				xml.endTag("", "fecha");

				xml.startTag("", "iso");
				xml.attribute("", "value", String.valueOf(reg_tarea.iso()));
				xml.endTag("", "iso");
				xml.endTag("", "tarea");

				// CargarSeleccion checks for this id attribute and stops reading at a module with
				// any other id.
				xml.startTag("", "modulo");
				xml.attribute("", "id", "materV2");

				xml.startTag("", "materV2");

				//			Semana y tipo de embarazo //

				xml.startTag("", "semana_embarazo");
				// Written exactly as the picker reported it, "-1" when unset.
				xml.attribute("", "value", semanaDeEmbarazo);
				xml.endTag("", "semana_embarazo");

				xml.startTag("", "tipo_embarazo");
				xml.attribute("", "value", String.valueOf(tipoDeEmbarazo));
				xml.endTag("", "tipo_embarazo");

				// Preguntas //

				xml.startTag("", "preguntas");

				// Questions are written in array order with id equal to the index; CargarSeleccion
				// reads them back by order, so the two must stay aligned.
				int counter=0;
				for( boolean bool : itemSelection ) {
					xml.startTag("", "pregunta");
					xml.attribute("", "id", String.valueOf(counter) );
					xml.attribute("", "value", String.valueOf(bool) );
					xml.endTag("", "pregunta");
					counter++;
				}

				xml.endTag("", "preguntas");

				// Subformularios //

				// PREGUNTA 3 //
				xml.startTag("", "bipedestacion_estatica");
				// Each group wraps its values; on load a group's start tag resets its fields and
				// each child's end tag sets one of them.
				xml.startTag("", "bipedestacion_estatica_exposicion");
				xml.attribute("", "value", String.valueOf(bipedestacion_estatica_exposicion));
				xml.endTag("", "bipedestacion_estatica_exposicion");
				xml.endTag("", "bipedestacion_estatica");

				// PREGUNTA 4 //
				xml.startTag("", "bipedestacion_dinamica");
				xml.startTag("", "bipedestacion_dinamica_exposicion");
				xml.attribute("", "value", String.valueOf(bipedestacion_dinamica_exposicion));
				xml.endTag("", "bipedestacion_dinamica_exposicion");
				xml.endTag("", "bipedestacion_dinamica");

				// PREGUNTA 6 //
				xml.startTag("", "tronco");
				xml.startTag("", "tronco_frecuencia");
				xml.attribute("", "value", String.valueOf(tronco_frecuencia));
				xml.endTag("", "tronco_frecuencia");
				xml.startTag("", "tronco_exposicion");
				xml.attribute("", "value", String.valueOf(tronco_exposicion));
				xml.endTag("", "tronco_exposicion");
				xml.endTag("", "tronco");

				// PREGUNTA 9 //
				xml.startTag("", "sedestacion");
				xml.startTag("", "sedestacion_tipo");
				xml.attribute("", "value", String.valueOf(sedestacion_tipo));
				xml.endTag("", "sedestacion_tipo");
				xml.startTag("", "sedestacion_exposicion");
				xml.attribute("", "value", String.valueOf(sedestacion_exposicion));
				xml.endTag("", "sedestacion_exposicion");
				xml.endTag("", "sedestacion");

				// PREGUNTA 14 //
				xml.startTag("", "peso_aceptable");
				xml.startTag("", "peso_aceptable_peso_manejado");
				// String fields go out as stored and int fields through String.valueOf, -1 for
				// unanswered.
				xml.attribute("", "value", peso_aceptable_peso);
				xml.endTag("", "peso_aceptable_peso_manejado");
				xml.startTag("", "peso_aceptable_altura_manejo");
				xml.attribute("", "value", String.valueOf(peso_aceptable_altura_manejo));
				xml.endTag("", "peso_aceptable_altura_manejo");
				xml.startTag("", "peso_aceptable_profundidad_manejo");
				xml.attribute("", "value", String.valueOf(peso_aceptable_profundidad_manejo));
				xml.endTag("", "peso_aceptable_profundidad_manejo");
				xml.startTag("", "peso_aceptable_desplazamiento_vertical");
				xml.attribute("", "value", String.valueOf(peso_aceptable_desplazamiento_vertical));
				xml.endTag("", "peso_aceptable_desplazamiento_vertical");
				xml.startTag("", "peso_aceptable_giro_tronco");
				xml.attribute("", "value", String.valueOf(peso_aceptable_giro_tronco));
				xml.endTag("", "peso_aceptable_giro_tronco");
				xml.startTag("", "peso_aceptable_agarre");
				xml.attribute("", "value", String.valueOf(peso_aceptable_agarre));
				xml.endTag("", "peso_aceptable_agarre");
				xml.startTag("", "peso_aceptable_duracion");
				xml.attribute("", "value", peso_aceptable_duracion);
				xml.endTag("", "peso_aceptable_duracion");
				xml.startTag("", "peso_aceptable_frecuencia");
				xml.attribute("", "value", peso_aceptable_frequencia);
				xml.endTag("", "peso_aceptable_frecuencia");
				xml.endTag("", "peso_aceptable");

				// PREGUNTA 18 //
				xml.startTag("", "superficies_elevadas");
				xml.startTag("", "superficies_elevadas_altura");
				xml.attribute("", "value", String.valueOf(superficies_elevadas_altura));
				xml.endTag("", "superficies_elevadas_altura");
				xml.startTag("", "superficies_elevadas_frecuencia");
				xml.attribute("", "value", String.valueOf(superficies_elevadas_frecuencia));
				xml.endTag("", "superficies_elevadas_frecuencia");
				xml.endTag("", "superficies_elevadas");

				// PREGUNTA 19 //
				xml.startTag("", "escaleras_manuales");
				xml.startTag("", "escaleras_manuales_altura");
				xml.attribute("", "value", String.valueOf(escaleras_manuales_altura));
				xml.endTag("", "escaleras_manuales_altura");
				xml.startTag("", "escaleras_manuales_frecuencia");
				xml.attribute("", "value", String.valueOf(escaleras_manuales_frecuencia));
				xml.endTag("", "escaleras_manuales_frecuencia");
				xml.endTag("", "escaleras_manuales");

				xml.endTag("", "materV2");

				xml.endTag("", "modulo");
				xml.endDocument();

				// Flushing before closing makes buffered serializer output reach the file.
				xml.flush();
				fout.close();

				// Once the file is complete, its absolute path is handed to Utils.updateScanFiles
				// in a one-element list.
				ArrayList<String> f=new ArrayList<String>();
				f.add(archivo.getAbsolutePath());
				Utils.updateScanFiles(ModuleErgoMater.this, f);
				return true;
			}
			catch (Exception e) {
				// Any exception ends here, with its message shown in a long toast.
				Toast.makeText(ModuleErgoMater.this, e.getMessage(), Toast.LENGTH_LONG).show();
				return false;
			}
		}

		/**
		 * Parses mFileName into the activity's fields and itemSelection. A missing file, a bad
		 * number or any other exception is logged and ends the parse, keeping whatever was read up
		 * to that point.
		 */
		private void CargarSeleccion() {

			// Stays null if the parse never reaches START_DOCUMENT, for example when the file
			// cannot be opened; itemSelection is then left untouched.
			List<ModuleErgoMaterQuestion> questions = null;

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();

				BufferedReader entrada=new BufferedReader(new FileReader(mFileName));

				parser.setInput(entrada);
				int eventType = parser.getEventType();
				ModuleErgoMaterQuestion moduleErgoMaterQuestion = null;

				while (eventType != XmlPullParser.END_DOCUMENT){
					String name=null;

					switch (eventType){
						case XmlPullParser.START_DOCUMENT:
							// The list is created on the first event, so it exists before any
							// pregunta tag.
							questions = new ArrayList<>();
							break;

						case XmlPullParser.START_TAG:
							name = parser.getName();

							// A module with a different id returns at once: fields already read
							// are kept, but the question list is never copied into itemSelection.
							// A modulo without an id attribute throws here and goes to the catch.
							if ( (name.equals("modulo")) && !parser.getAttributeValue("", "id").equals("materV2") ) return;

							if (name.equals("pregunta")) {
								// The provisional id is the current list size; the end tag
								// replaces it with the id attribute.
								moduleErgoMaterQuestion = new ModuleErgoMaterQuestion(questions!=null?questions.size():0, false);
							}
							// Start tags reset a group's fields to -1 before its end tags fill
							// them, so a group present in the file but missing a child leaves that
							// child unanswered.
							if (name.equals("tipo_embarazo")) tipoDeEmbarazo = -1;
							if (name.equals("semana_embarazo")) semanaDeEmbarazo = "-1";
							if (name.equals("tronco")) {
								tronco_frecuencia = -1;
								tronco_exposicion = -1;
							}
							if (name.equals("sedestacion")) {
								sedestacion_tipo = -1;
								sedestacion_exposicion = -1;
							}
							if (name.equals("superficies_elevadas")) {
								superficies_elevadas_altura = -1;
								superficies_elevadas_frecuencia = -1;
							}
							if (name.equals("escaleras_manuales")) {
								escaleras_manuales_altura = -1;
								escaleras_manuales_frecuencia = -1;
							}
							if (name.equals("bipedestacion_estatica_exposicion")) {
								bipedestacion_estatica_exposicion = -1;
							}
							if (name.equals("bipedestacion_dinamica_exposicion")) {
								bipedestacion_dinamica_exposicion = -1;
							}
							if (name.equals("peso_aceptable")) {
								peso_aceptable_peso = "-1";
								peso_aceptable_altura_manejo = -1;
								peso_aceptable_profundidad_manejo = -1;
								peso_aceptable_desplazamiento_vertical = -1;
								peso_aceptable_giro_tronco = -1;
								peso_aceptable_agarre = -1;
								peso_aceptable_duracion = "-1";
								peso_aceptable_frequencia = "-1";
							}
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();
							// Id and value are taken from the attributes at the end tag, and the
							// question is added only if a pregunta start tag created one.
							if (name.equals("pregunta") && moduleErgoMaterQuestion!=null) {
								moduleErgoMaterQuestion.setId( Integer.parseInt(parser.getAttributeValue(null, "id")) );
								moduleErgoMaterQuestion.setValue ( Boolean.parseBoolean(parser.getAttributeValue(null, "value")) );
								questions.add(moduleErgoMaterQuestion);
							}
							// Integer fields go through parseInt, so a non-numeric value throws
							// and ends the parse through the catch; string fields are taken as
							// written.
							if (name.equals("tipo_embarazo")) tipoDeEmbarazo = Integer.parseInt(parser.getAttributeValue(null, "value"));
							if (name.equals("semana_embarazo")) {
								semanaDeEmbarazo = parser.getAttributeValue(null, "value");
							}
							if (name.equals("tronco_frecuencia")) {
								tronco_frecuencia = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("tronco_exposicion")) {
								tronco_exposicion = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("sedestacion_tipo")) {
								sedestacion_tipo = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("sedestacion_exposicion")) {
								sedestacion_exposicion = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("superficies_elevadas_altura")) {
								superficies_elevadas_altura = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("superficies_elevadas_frecuencia")) {
								superficies_elevadas_frecuencia = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("escaleras_manuales_altura")) {
								escaleras_manuales_altura = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("escaleras_manuales_frecuencia")) {
								escaleras_manuales_frecuencia = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("bipedestacion_estatica_exposicion")) {
								bipedestacion_estatica_exposicion = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("bipedestacion_dinamica_exposicion")) {
								bipedestacion_dinamica_exposicion = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_peso_manejado")) {
								peso_aceptable_peso = parser.getAttributeValue(null, "value");
							}
							if (name.equals("peso_aceptable_altura_manejo")) {
								peso_aceptable_altura_manejo = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_profundidad_manejo")) {
								peso_aceptable_profundidad_manejo = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_desplazamiento_vertical")) {
								peso_aceptable_desplazamiento_vertical = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_giro_tronco")) {
								peso_aceptable_giro_tronco = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_agarre")) {
								peso_aceptable_agarre = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
							if (name.equals("peso_aceptable_duracion")) {
								peso_aceptable_duracion = parser.getAttributeValue(null, "value");
							}
							if (name.equals("peso_aceptable_frecuencia")) {
								peso_aceptable_frequencia = parser.getAttributeValue(null, "value");
							}
							break;
					}
					// Advances to the next event; text and any other event types pass through the
					// switch without effect.
					eventType = parser.next();
				}
				entrada.close();
			} catch (Exception e) {
				// Errors are only logged; the screen opens with -1 defaults for anything not yet
				// read.
				Log.e("XML READ ERROR", e.toString());
			}

			// Copies by list order: the k-th pregunta element fills slot k whatever its id
			// attribute says. The file may hold at most as many pregunta elements as itemSelection
			// has slots.
			if ( questions != null ) {
				int a=0;
				for ( int b=0;b<questions.size();b++ ) {
					itemSelection[a]=questions.get(b).getValue();
					a++;
				}
			}
		}
	}
}
