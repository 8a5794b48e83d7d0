/*
 * Runs a checklist form for one task with four tabs: a task sheet of free-text fields, a level 1
 * checklist, a level 2 checklist built from the checked level 1 items, and a list of recommended
 * modules. onCreate reads the level 1 questions, the task and the extra module rules from the
 * databases. loadModuleData then restores earlier answers from the XML file named in the Intent
 * into the text fields and into two SparseBooleanArrays keyed by question index, which the
 * adapters copy into their rows. Every tab button goes through pressButton to swap the visible
 * view. The level 2 and results buttons first rebuild the level 2 list from the current level 1
 * answers, and the results button also runs checkLevel2Responses before collecting module ids.
 * saveModuleData writes the task data, the sheet text and the answers back to the same file.
 */
package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalrora.ergoibv.ErgoCheckDataSource.ErgoCheckLevel1Question;
import org.zalrora.ergoibv.ErgoCheckDataSource.ErgoCheckLevel2Question;
import org.zalrora.ergoibv.ErgoCheckDataSource.ErgoCheckOtrosModulos;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The activity owns all shared state: the question lists, the loaded-answer maps and the adapters.
 * The three inner adapter classes are non-static, so they read and write those maps and the level
 * 2 ListView directly.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ModuleErgoCheck extends AppCompatActivity {
	
	// Controles UI
	private Button btnTaskSheet;
	private Button btnLevel1;
	private Button btnLevel2;
	private Button btnResults;

	/**
	 * One view per tab; pressButton switches these between VISIBLE and INVISIBLE rather than GONE.
	 */
	ListView listViewLevel1;
	ListView listViewLevel2;
	ListView listViewModules;

	ScrollView scrollViewTaskSheet;

	private TextView txtTitleModules;
	private TextView txtTitleLeve2;
	
	
	// Tab definition (order is very important)
	private static final int TASKSHEET = 0;
	/**
	 * selectedButton always holds one of these values, and each of the two switches in pressButton
	 * maps a value to one button and one view.
	 */
	private static final int LEVEL1	   = 1;
	private static final int LEVEL2	   = 2;
	private static final int RESULTS   = 3;

	// Script file name
	private static String mFileName;

	// Task id (linked to form_file)
	private long ta_id;

	// Selected tab
	private int selectedButton;
	
	// List of level1 questions
	private List<ErgoCheckLevel1Question> level1Questions;

	
	// List to keep track of modified level1 questions
	private SparseBooleanArray loadedLevel1Questions;

	// List of level2 questions
	private List<ErgoCheckLevel2Question> level2Questions;

	// List of other modules
	private List<ErgoCheckOtrosModulos> otrosModulos;

	// List to keep track of modified level2 questions
	private SparseBooleanArray loadedLevel2Questions;

	// Current task
	private ErgoIBVTarea tarea;
	
	// Adapters for list views
	private ModuleErgoCheckLevel1Adapter listAdapterLevel1;

	/**
	 * Replaced by a new adapter each time the level 2 or results tab is entered from another tab,
	 * so code must read this field again rather than keep an earlier adapter.
	 */
	private ModuleErgoCheckLevel2Adapter listAdapterLevel2;

	// Task sheet
	private EditText txtErgoCheckTS_Location;
	/**
	 * loadModuleData fills these sheet fields and saveModuleData reads them, so they have to be
	 * looked up before loadModuleData runs in onCreate.
	 */
	private EditText txtErgoCheckTS_Description;
	private EditText txtErgoCheckTS_nWorkers;
	private EditText txtErgoCheckTS_Aspects;
	private EditText txtErgoCheckTS_Incidents;
	private EditText txtErgoCheckTS_Interventions;
	private EditText txtErgoCheckTS_Observations;

	/**
	 * Set by the first back, home or cancel press and cleared by a delayed task 2000 ms later;
	 * only a second press inside that window leaves the activity.
	 */
	boolean doubleBackToExitPressedOnce = false;

	// Level 2 validation results
	protected static final int LEVEL2_OK = 0;
	/**
	 * checkLevel2Responses returns one of these values. btnRecomModulesClick shows modules only
	 * for LEVEL2_OK and treats any larger value as an incomplete level 2.
	 */
	protected static final int LEVEL2_ERROR_NOQUESTIONS = 1;
	protected static final int LEVEL2_ERROR_NORISKTYPES = 2;
	protected static final int LEVEL2_ERROR_NOSUBGROUPS = 3;

	/**
	 * Order matters here: the task sheet views must exist and both answer maps must be created
	 * before loadModuleData runs, and both adapters are built after it so they can apply the
	 * restored answers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_module_ergo_check);

		// Sets the toolbar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.icovolver);

			String title = "\t" + getResources().getString(R.string.app_name);
			actionBar.setTitle(title);

			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ErgoCheckDataSource db = new ErgoCheckDataSource(this);

		db.openR();
		level1Questions = db.getLevel1Questions();
		db.close();

		// Loads default layouts
		listViewLevel2 = (ListView) findViewById(R.id.listViewModuleErgoCheckLevel2);
		listViewModules = (ListView) findViewById(R.id.listViewModuleErgoCheckModules);

		scrollViewTaskSheet = (ScrollView) findViewById(R.id.scrollViewErgoCheck);
		
		// Retrieves info sent in the Intent
		Intent caller = getIntent();

		mFileName = caller.getStringExtra("form_file");
		// -1 is the value returned when the extra is absent, and it is treated as invalid below.
		ta_id = caller.getLongExtra("ta_id", -1);

		if (mFileName.equals("") || ta_id == -1) {
			// Close this activity since something is very wrong
			finish();
		}

		// Retrieves task info
		ErgoIBVDataSource ibvdb = new ErgoIBVDataSource(this);

		ibvdb.openR();
		tarea = ibvdb.getTaskById(ta_id);
		ibvdb.close();
		
		// Retrieves other modules info
		db = new ErgoCheckDataSource(this);

		db.openR();
		// Each rule names two level 2 questions and a module; it is used only when the results tab
		// is built.
		otrosModulos = db.getOtherModules();
		db.close();

		// Task sheet
		txtErgoCheckTS_Location = (EditText) findViewById(R.id.txtErgoCheckTS_location);
		txtErgoCheckTS_Description = (EditText) findViewById(R.id.txtErgoCheckTS_Description);
		txtErgoCheckTS_nWorkers = (EditText) findViewById(R.id.txtErgoCheckTS_nWorkers);
		txtErgoCheckTS_Aspects = (EditText) findViewById(R.id.txtErgoCheckTS_Aspects);
		txtErgoCheckTS_Incidents = (EditText) findViewById(R.id.txtErgoCheckTS_Incidents);
		txtErgoCheckTS_Interventions = (EditText) findViewById(R.id.txtErgoCheckTS_Interventions);
		txtErgoCheckTS_Observations = (EditText) findViewById(R.id.txtErgoCheckTS_Observations);

		btnTaskSheet = (Button) findViewById(R.id.btnTaskSheetShow);
		btnLevel1 = (Button) findViewById(R.id.btnLevel1Show);
		btnLevel2 = (Button) findViewById(R.id.btnLevel2Show);
		btnResults = (Button) findViewById(R.id.btnRecomModuleShow);

		// Already selected button
		selectedButton = LEVEL1;

		// Created empty before loadModuleData, which replaces each map when the file has an
		// ergocheck_I or ergocheck_II section. If the file is missing or unreadable they stay
		// empty, and the questions keep the values they were loaded with.
		loadedLevel1Questions = new SparseBooleanArray();
		loadedLevel2Questions = new SparseBooleanArray();

		// Fills the sheet fields and both answer maps from mFileName; any parse failure is only
		// logged, so the form still opens.
		loadModuleData();
		
		// Creates the list adapter
		listAdapterLevel1 = new ModuleErgoCheckLevel1Adapter(this, level1Questions);
		
		// Applies saved level 1 answers by getIndex() before the checked level 1 ids below are collected
		// from them.
		if (loadedLevel1Questions != null) {
			for (ErgoCheckLevel1Question e : listAdapterLevel1.getPreguntas()) {
				if (loadedLevel1Questions.indexOfKey(e.getIndex()) >= 0)
					e.setValue(loadedLevel1Questions.get(e.getIndex()));
			}
		}

		
		listViewLevel1 = (ListView) findViewById(R.id.listViewModuleErgoCheckLevel1);

		// Finally we set the adapter
		if (listViewLevel1 != null) {

			listViewLevel1.setAdapter(listAdapterLevel1);
			listViewLevel1.setTextFilterEnabled(true);
		}

		db.openR();

		// Ids of checked level 1 questions are passed to the level 2 query,
		// so the first level 2 list already follows the restored level 1 answers.
		List<String> checkedLevel1Ids = new ArrayList<>();

		for (ErgoCheckLevel1Question e : listAdapterLevel1.getPreguntas()) {

			if (e.getValue())
				checkedLevel1Ids.add(e.getId());
		}
		
		// The query is keyed by the question ids from getId, while the saved-answer maps are keyed
		// by getIndex; both values come from the same question objects.
		level2Questions = db.getLevel2QuestionsAndRisks(checkedLevel1Ids);

		db.close();
		
		// Creates the list adapter
		listAdapterLevel2 = new ModuleErgoCheckLevel2Adapter(this, level2Questions);
		
		if (loadedLevel2Questions != null) {
			for (ErgoCheckLevel2Question e : listAdapterLevel2.getPreguntas()) {
				if (loadedLevel2Questions.indexOfKey(e.getIndex()) >= 0)
					e.setValue(loadedLevel2Questions.get(e.getIndex()));
			}
		}

		// Finally we set the adapter

		listViewLevel2.setAdapter(listAdapterLevel2);
		listViewLevel2.setTextFilterEnabled(true);
		
		// Title
		txtTitleLeve2 = (TextView) findViewById(R.id.titleModuleErgoCheckLevel2);
		txtTitleModules = (TextView) findViewById(R.id.titleModuleErgoCheckModules);

		// prevent keyboard to auto-display
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Instantiate the menu XML file.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent result = new Intent();
		int itemId = item.getItemId();
		// Home and cancel use the same two-press rule as onBackPressed: the first press only shows
		// a hint, and a second press within 2000 ms returns RESULT_CANCELED.
		if (itemId == android.R.id.home || itemId == R.id.option_cancel) {
			if (doubleBackToExitPressedOnce) {
				setResult(Activity.RESULT_CANCELED, result);
				finish();
				return true;
			}
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.msg_go_back_twice, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
		} else if (itemId == R.id.option_save) {
			// The OK result is set and the form closes only when saveModuleData succeeded; on an
			// error the form stays open with its answers.
			if (saveModuleData()) {
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back leaves only on a second press within 2000 ms; this path calls the superclass
		// without setting a result itself.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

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
	 * Switches the visible tab. It returns false and changes nothing when iButton is already shown
	 * or any tab button was not found. Otherwise it marks the old tab disabled and hides its view,
	 * then marks the new tab enabled, shows its view and records it. Callers use the return value
	 * to decide whether to hide the soft keyboard. Example: going from LEVEL1 to RESULTS makes
	 * listViewLevel1 INVISIBLE and listViewModules VISIBLE, and shows the modules title.
	 */
	private boolean pressButton(int iButton) {

		if (iButton == selectedButton) return false;

		if (btnTaskSheet == null || btnLevel1 == null || btnLevel2 == null || btnResults == null) return false;

		// Show or hide headings		
		if (iButton != LEVEL2) {
			// Only hiding happens here. btnLevel2QuestionsClick decides when this title is shown,
			// because that depends on whether the rebuilt list is empty.
			if (txtTitleLeve2 != null)
				txtTitleLeve2.setVisibility(RelativeLayout.GONE);
		}

		if (iButton == RESULTS) {
			if (txtTitleModules != null)
				txtTitleModules.setVisibility(View.VISIBLE);
		} else {
			if (txtTitleModules != null)
				txtTitleModules.setVisibility(View.GONE);
		}

		// Disable current button (swicth off)
		switch (selectedButton) {

			case TASKSHEET:

				btnTaskSheet.setBackgroundResource(R.drawable.tab_disabled);
				scrollViewTaskSheet.setVisibility(View.INVISIBLE);
				break;

			case LEVEL1:

				btnLevel1.setBackgroundResource(R.drawable.tab_disabled);
				listViewLevel1.setVisibility(View.INVISIBLE);
				break;

			case LEVEL2:

				btnLevel2.setBackgroundResource(R.drawable.tab_disabled);
				listViewLevel2.setVisibility(View.INVISIBLE);
				break;

			case RESULTS:

				btnResults.setBackgroundResource(R.drawable.tab_disabled);
				listViewModules.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
		}
		
		// Enable button selected (swicth on)
		switch (iButton) {

			case TASKSHEET:

				btnTaskSheet.setBackgroundResource(R.drawable.tab_enabled);
				scrollViewTaskSheet.setVisibility(View.VISIBLE);
				break;

			case LEVEL1:

				btnLevel1.setBackgroundResource(R.drawable.tab_enabled);
				listViewLevel1.setVisibility(View.VISIBLE);
				break;

			case LEVEL2:

				btnLevel2.setBackgroundResource(R.drawable.tab_enabled);
				listViewLevel2.setVisibility(View.VISIBLE);
				break;

			case RESULTS:

				btnResults.setBackgroundResource(R.drawable.tab_enabled);
				listViewModules.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}

		// Updated last, so the next call knows which view to hide.
		selectedButton = iButton;
		return true;
	}

	/**
	 * Hides the soft keyboard only when the tab actually changed, which is when pressButton
	 * returns true.
	 */
	public void btnTaskSheetClick(@SuppressWarnings("UnusedParameters") View v) {

		if (pressButton(TASKSHEET)) {
			// hide virtual keyboard
			View view = getCurrentFocus();
			if (view != null) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public void btnLevel1QuestionsClick(@SuppressWarnings("UnusedParameters") View v) {

		if (pressButton(LEVEL1))
		{
			// hide virtual keyboard
			View view = getCurrentFocus();
			if (view != null) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Rebuilds the level 2 list from the current level 1 checks whenever this tab is entered from
	 * another tab, so unchecking a level 1 item removes its level 2 questions. Answers survive the
	 * rebuild because the new adapter's constructor copies loadedLevel2Questions, by index, into
	 * the fresh question objects.
	 */
	public void btnLevel2QuestionsClick(@SuppressWarnings("UnusedParameters") View v) {

		if (selectedButton != LEVEL2) {
			ErgoCheckDataSource db = new ErgoCheckDataSource(this);

			db.openR();

			List<String> checkedLevel1Ids = new ArrayList<>();

			for (ErgoCheckLevel1Question e : listAdapterLevel1.getPreguntas()) {

				if (e.getValue())
					checkedLevel1Ids.add(e.getId());
			}

			// Retrieves level2Questions
			level2Questions = db.getLevel2QuestionsAndRisks(checkedLevel1Ids);

			db.close();

			listAdapterLevel2 = new ModuleErgoCheckLevel2Adapter(this, level2Questions);
			
			// An empty result shows txtTitleLeve2 instead of leaving the tab blank.
			if (level2Questions.size() == 0) { // Level2 empty
				if (txtTitleLeve2 != null)
					txtTitleLeve2.setVisibility(RelativeLayout.VISIBLE);
			} else {
				if (txtTitleLeve2 != null)
					txtTitleLeve2.setVisibility(RelativeLayout.GONE);
			}
			
			listViewLevel2.setAdapter(listAdapterLevel2);
			listViewLevel2.setTextFilterEnabled(true);
		}
			
		if (pressButton(LEVEL2)) {

			// hide virtual keyboard
			View view = getCurrentFocus();
			if (view != null) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Does nothing while results is already shown. Otherwise it rebuilds the level 2 list the same
	 * way btnLevel2QuestionsClick does, validates it, fills listViewModules with recommended
	 * modules or an empty list, and then switches to the results tab.
	 */
	public void btnRecomModulesClick(@SuppressWarnings("UnusedParameters") View v) {

		if (selectedButton != RESULTS) {
			
			// This is the same view as txtTitleModules; the text set below shows which of the
			// three outcomes was reached.
			TextView txtrecom = (TextView) findViewById(R.id.titleModuleErgoCheckModules);

			// Updates LEVEL2
			ErgoCheckDataSource db = new ErgoCheckDataSource(this);

			db.openR();

			List<String> checkedLevel1Ids = new ArrayList<>();

			for (ErgoCheckLevel1Question e : listAdapterLevel1.getPreguntas()) {

				if (e.getValue())
					checkedLevel1Ids.add(e.getId());
			}

			// Retrieves level2Questions
			level2Questions = db.getLevel2QuestionsAndRisks(checkedLevel1Ids);

			db.close();

			listAdapterLevel2 = new ModuleErgoCheckLevel2Adapter(this, level2Questions);
			
			if (level2Questions.size() == 0) { // Level2 empty
				if (txtTitleLeve2 != null)
					txtTitleLeve2.setVisibility(RelativeLayout.VISIBLE);
			} else {
				if (txtTitleLeve2 != null)
					txtTitleLeve2.setVisibility(RelativeLayout.GONE);
			}

			listViewLevel2.setAdapter(listAdapterLevel2);
			listViewLevel2.setTextFilterEnabled(true);

			int valn = checkLevel2Responses();

			if (valn == LEVEL2_OK) {

				if (txtrecom != null)
					txtrecom.setText(R.string.lb_ergocheck_module_introductory_text);

				// Collects distinct module ids, in first-seen order, from checked questions whose
				// getModulo_recom is not -1. Example: checked A with module 3, checked B with
				// module 3 and unchecked C with module 5 give [3].
				List<Integer> modulosRecom = new ArrayList<>();
				
				for (int i = 0; i < listAdapterLevel2.getPreguntas().size(); i++) {

					if (listAdapterLevel2.getPreguntas().get(i).getValue() && listAdapterLevel2.getPreguntas().get(i).getModulo_recom() != -1) {

						if (!modulosRecom.contains(listAdapterLevel2.getPreguntas().get(i).getModulo_recom()))
							modulosRecom.add(listAdapterLevel2.getPreguntas().get(i).getModulo_recom());
					}
				}

				// Consider other modules
				for (int i = 0; i < otrosModulos.size(); i++) {

					// A rule adds its module only when both its question and its filter question
					// are in the current level 2 list and both are checked; a rule whose question
					// is missing is skipped. An id that is already collected is not added again.
					ErgoCheckLevel2Question q1 = listAdapterLevel2.getPreguntaById(otrosModulos.get(i).getLevel2_id());
					ErgoCheckLevel2Question q2 = listAdapterLevel2.getPreguntaById(otrosModulos.get(i).getLevel2_filtro_id());

					if (q1 != null && q2 != null) {
						if (q1.getValue() && q2.getValue()) {

							// Module add
							if (!modulosRecom.contains(otrosModulos.get(i).getModulo()))
								modulosRecom.add(otrosModulos.get(i).getModulo());
						}
					}

				}

				ErgoIBVApplication eibvapp = (ErgoIBVApplication) getApplication();

				// The application object turns the collected ids into module objects for the list.
				final List<ErgoIBVModulo> modulos = eibvapp.getModulosErgoCheckByErgoIBVId(modulosRecom);

				// Creates the list adapter
				final ModuleErgoCheckRecomModuleAdapter listAdapterRecomModules = new ModuleErgoCheckRecomModuleAdapter(this, modulos);
				listAdapterRecomModules.notifyDataSetChanged();
				
				// Finally we set the adapter
				listViewModules.setAdapter(listAdapterRecomModules);

				// A valid level 2 can still yield no module, for example when no checked question
				// carries a module id; the no-results text then replaces the introduction.
				if (txtrecom != null && listAdapterRecomModules.modulos.size() == 0)
					txtrecom.setText(R.string.lb_ergocheck_no_results_found);

			} else {
				
				// Validation failed while questions exist, so the user is asked to finish level 2
				// and the module list is cleared. With an empty level 2 list the else branch shows
				// no results instead.
				if (valn > LEVEL2_OK && level2Questions.size() > 0) {

					if (txtrecom != null)
						txtrecom.setText(R.string.lb_ergocheck_level2_section_msg);
					
					// List of results
					final List<ErgoIBVModulo> modulos = new ArrayList<>();

					// Creates an empty list adapter
					final ModuleErgoCheckRecomModuleAdapter listAdapterRecomModules = new ModuleErgoCheckRecomModuleAdapter(this, modulos);
					listAdapterRecomModules.notifyDataSetChanged();
					
					// Finally we set the adapter
					listViewModules.setAdapter(listAdapterRecomModules);
				} else {
					
					if (txtrecom != null)
						txtrecom.setText(R.string.lb_ergocheck_no_results_found);

					// List of results
					final List<ErgoIBVModulo> modulos = new ArrayList<>();

					// Creates an empty list adapter
					final ModuleErgoCheckRecomModuleAdapter listAdapterRecomModules = new ModuleErgoCheckRecomModuleAdapter(this, modulos);
					listAdapterRecomModules.notifyDataSetChanged();
					
					// Finally we set the adapter
					listViewModules.setAdapter(listAdapterRecomModules);
				}
			}

			// Its return value is ignored, because selectedButton != RESULTS was already checked
			// above.
			pressButton(RESULTS);
		}
	}
	
	/**
	 * Checks level 2 in stages and returns at the first failure: a missing or empty list, then any
	 * risk type with no checked question, then a subgroup with nothing checked. Each subgroup rule
	 * applies only when at least one of its ids is in the list; if none of them is present, that
	 * rule is passed.
	 */
	protected int checkLevel2Responses() {
		
		// Validar las respuestas para saber si el nivel II es completo
		if (listAdapterLevel2 == null || listAdapterLevel2.getCount() == 0) {
			return LEVEL2_ERROR_NOQUESTIONS;
		}

		// Comprobar primero si se han respondido una por cada tipología de riesgo debe haber al menos una por tipología
		SparseBooleanArray riesgos = new SparseBooleanArray();

		// A risk type ends up true once any of its questions is checked, because a stored true is
		// never overwritten. Example: a type whose answers come in as false, true, false is stored
		// as false, then true, and stays true.
		for (ErgoCheckLevel2Question q : listAdapterLevel2.getPreguntas()) {
			if (riesgos.get(q.getTipo_riesgo_id()) == false) {
				riesgos.put(q.getTipo_riesgo_id(), q.getValue());
			} else if (riesgos.get(q.getTipo_riesgo_id()) == false && q.getValue()) {
				riesgos.put(q.getTipo_riesgo_id(), q.getValue());
			}
		}

		// One risk type with no checked question fails the whole level.
		for (int i = 0; i < riesgos.size(); i++) {
			if (riesgos.valueAt(i) == false) return LEVEL2_ERROR_NORISKTYPES;
		}

		// Situaciones
		String[] situaciones = {"E901", "E902", "E903", "E904", "E905", "E906", "E907"};
		HashMap<String, Boolean> valorSituaciones = new HashMap<>();

		for (String s : situaciones) {
			if (listAdapterLevel2.getPreguntaById(s) != null) {
				valorSituaciones.put(s, listAdapterLevel2.getPreguntaById(s).getValue());
			}
		}

		// The organisation rule runs unless the situation answers are exactly E907 checked and
		// E901 to E906 unchecked. A situation id missing from the list is neither TRUE nor FALSE
		// here, so it also triggers the rule. Example: only E907 checked skips the rule, while
		// E901 checked requires one of E908 to E911.
		if (valorSituaciones.size() > 0 && (!Boolean.TRUE.equals(valorSituaciones.get("E907")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E906")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E905")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E904")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E903")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E902")) ||
										 !Boolean.FALSE.equals(valorSituaciones.get("E901")))) {

			// Organización del trabajo
			String[] organizacion = {"E908", "E909", "E910", "E911"};
			HashMap<String, Boolean> valorOrganizacion = new HashMap<>();

			for (String s : organizacion) {
				if (listAdapterLevel2.getPreguntaById(s) != null) {
					valorOrganizacion.put(s, listAdapterLevel2.getPreguntaById(s).getValue());
				}
			}

			// Of the organisation ids present, at least one must be checked; present but all
			// unchecked gives LEVEL2_ERROR_NOSUBGROUPS.
			if (valorOrganizacion.size() > 0) {
				boolean valido = false;

				for (Map.Entry<String, Boolean> entry : valorOrganizacion.entrySet()) {
					if (entry.getValue()) {
						valido = true;
						break;
					}
				}

				if (!valido) return LEVEL2_ERROR_NOSUBGROUPS;
			}
		}

		// Tipo de tarea
		String[] tipoTarea = {"E315", "E316", "E317", "E318"};
		HashMap<String, Boolean> valorTipoTarea = new HashMap<>();

		for (String s : tipoTarea) {
			if (listAdapterLevel2.getPreguntaById(s) != null) {
				valorTipoTarea.put(s, listAdapterLevel2.getPreguntaById(s).getValue());
			}
		}

		// Same rule for the task type ids. Checking one of them in the level 2 list clears the
		// others, so the UI leaves at most one of them set.
		if (valorTipoTarea.size() > 0) {
			boolean valido = false;

			for (Map.Entry<String, Boolean> entry : valorTipoTarea.entrySet()) {
				if (entry.getValue()) {
					valido = true;
					break;
				}
			}

			if (!valido) return LEVEL2_ERROR_NOSUBGROUPS;
		}

		// Posturas
		String[] posturas = {"E301", "E303", "E304", "E305", "E306", "E307", "E308", "E309", "E310",
								"E311", "E312", "E313", "E314"};

		HashMap<String, Boolean> valorPosturas = new HashMap<>();

		for (String s : posturas) {
			if (listAdapterLevel2.getPreguntaById(s) != null) {
				valorPosturas.put(s, listAdapterLevel2.getPreguntaById(s).getValue());
			}
		}

		// Same rule for the posture ids listed above.
		if (valorPosturas.size() > 0) {
			boolean valido = false;

			for (Map.Entry<String, Boolean> entry : valorPosturas.entrySet()) {
				if (entry.getValue()) {
					valido = true;
					break;
				}
			}

			if (!valido) return LEVEL2_ERROR_NOSUBGROUPS;
		}

		return LEVEL2_OK;
	}
	
	// Saves user data to a xml file
	public boolean saveModuleData()
	{	
		// Writes the whole form to mFileName as XML and returns true on success. The task block is
		// read fresh from the database, the sheet comes from the text fields and the answers from
		// the current adapters. Any exception shows its message in a toast and returns false.
		try {
			// Retrieves tarea information
			ErgoIBVDataSource db = new ErgoIBVDataSource(this);

			db.openR();
			ErgoIBVTarea t = db.getTaskById(ta_id);
			db.close();
			
			File xmlFile = new File(mFileName);

			// Deleting first means the append-mode stream starts an empty file instead of adding
			// to the previous content.
			if (xmlFile.exists()) {
				xmlFile.delete();
			}

			FileOutputStream stream = new FileOutputStream(xmlFile, true);

			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(stream, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "ergoibvtool");

			PackageInfo pinfo;
			// The version code and name of the running package are stored as attributes of their
			// own elements.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// Include version and task information
			serializer.startTag("", "versionCode");
			serializer.attribute("", "value", String.valueOf(pinfo.versionCode));
			serializer.endTag("", "versionCode");

			serializer.startTag("", "versionName");
			serializer.attribute("", "value", pinfo.versionName);
			serializer.endTag("", "versionName");

			// Task text goes into CDATA sections so it needs no escaping, while fecha and iso are
			// written as attribute values.
			serializer.startTag("", "tarea");
			serializer.startTag("", "nombre");
			serializer.attribute("", "value", "text");

			serializer.cdsect(t.getNombre());
			serializer.endTag("", "nombre");

			serializer.startTag("", "empresa");
			serializer.attribute("", "value", "text");

			serializer.cdsect(t.getEmpresa());
			serializer.endTag("", "empresa");

			serializer.startTag("", "observaciones");
			serializer.attribute("", "value", "text");

			serializer.cdsect(t.getNotas());
			serializer.endTag("", "observaciones");

			serializer.startTag("", "fecha");
			serializer.attribute("", "value", String.valueOf(t.getFecha()));
			serializer.endTag("", "fecha");

			serializer.startTag("", "iso");
			serializer.attribute("", "value", String.valueOf(t.iso()));
			serializer.endTag("", "iso");

			serializer.endTag("", "tarea");

			// Save info
			serializer.startTag("", "modulo");
			serializer.attribute("", "id", "ergocheck");

			// loadModuleData checks the id attribute written on modulo above; any other value
			// makes it stop reading.
			serializer.startTag("", "ergocheck"); // Module data			
			
			// Task sheet
			serializer.startTag("", "ficha_tarea");
			// These tag names must match the cases in loadModuleData, which uses them to send each
			// text back to the same field.
			serializer.startTag("", "UbicacionTarea");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Location.getText().toString());
			serializer.endTag("", "UbicacionTarea");
			
			serializer.startTag("", "DescripcionTarea");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Description.getText().toString());
			serializer.endTag("", "DescripcionTarea");
			
			serializer.startTag("", "NumeroTrabajadores");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_nWorkers.getText().toString());
			serializer.endTag("", "NumeroTrabajadores");
			
			serializer.startTag("", "Organizacion");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Aspects.getText().toString());
			serializer.endTag("", "Organizacion");
			
			serializer.startTag("", "Incidencias");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Incidents.getText().toString());
			serializer.endTag("", "Incidencias");
			
			serializer.startTag("", "Intervenciones");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Interventions.getText().toString());
			serializer.endTag("", "Intervenciones");
			
			serializer.startTag("", "ObservacionesAnalisis");
			serializer.attribute("", "value", "text");

			serializer.cdsect(txtErgoCheckTS_Observations.getText().toString());
			serializer.endTag("", "ObservacionesAnalisis");
			
			serializer.endTag("", "ficha_tarea");

			// Save Level 1 questions
			serializer.startTag("", "ergocheck_I");
			
			// Level 1 answers are keyed by getIndex, the same key loadedLevel1Questions uses when
			// the file is read back.
			if (listAdapterLevel1 != null && listAdapterLevel1.getPreguntas() != null) {

				for (ErgoCheckLevel1Question e : listAdapterLevel1.getPreguntas()) {
					
					serializer.startTag("", "pregunta");
					serializer.attribute("", "id", String.valueOf(e.getIndex()));
					serializer.attribute("", "value", String.valueOf(e.getValue()));
					serializer.endTag("", "pregunta");
				}
			}

			serializer.endTag("", "ergocheck_I");
			
			// Save Level 2 questions
			serializer.startTag("", "ergocheck_II");

			// Every level 2 question from the database is written, not only those in the current
			// list. A question filtered out by level 1 is saved as false even if it was checked
			// earlier, so the file always holds the full set.
			ErgoCheckDataSource db2 = new ErgoCheckDataSource(this);

			db2.openR();

			// Retrieves level2Questions
			List<ErgoCheckLevel2Question> masterQuestions = db2.getAllLevel2Questions();

			db2.close();
			
			if (listAdapterLevel2 != null && listAdapterLevel2.getPreguntas() != null && masterQuestions != null) {

				for (ErgoCheckLevel2Question e : masterQuestions) {
					
					serializer.startTag("", "pregunta");
					serializer.attribute("", "id", String.valueOf(e.getIndex()));

					String value = "false";

					// The lookup uses the question id, while the attribute written above is the
					// index.
					ErgoCheckLevel2Question ef = listAdapterLevel2.getPreguntaById(e.getId());

					if (ef != null)
						value = String.valueOf(ef.getValue());

					serializer.attribute("", "value", value);
					serializer.endTag("", "pregunta");
				}
			}

			serializer.endTag("", "ergocheck_II");

			serializer.endTag("", "ergocheck"); // Fin

			serializer.endTag("", "modulo");
			
			serializer.endDocument();
			serializer.flush();

			stream.close();

			// The absolute path of the finished file is passed to Utils.updateScanFiles only after
			// the stream is closed.
			ArrayList<String> paths = new ArrayList<>();
			paths.add(xmlFile.getAbsolutePath());
			Utils.updateScanFiles(this, paths);
			return true;

		} catch (Exception e) {

			// Any failure, including missing package info, shows its message and returns false,
			// so onOptionsItemSelected keeps the form open.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	// Loads user last saved data
	public void loadModuleData() {

		// Reads the file written by saveModuleData as a small state machine. A start tag sets a
		// flag, the next text event fills the matching field, and pregunta tags add to the level 1
		// or level 2 map depending on which section is open. A missing or malformed file is only
		// logged, and anything read before the error stays applied.
		XmlPullParser parser;

		// try-with-resources closes the reader on every exit, including the early return below.
		try (BufferedReader buffer = new BufferedReader(new FileReader(mFileName))) {
			parser = XmlPullParserFactory.newInstance().newPullParser();

			parser.setInput(buffer);
			int eventType = parser.getEventType();

			boolean inLocation = false;
			boolean inDescription = false;
			boolean inWorkers = false;
			boolean inAspects = false;
			boolean inIncidents = false;
			boolean inInterventions = false;
			boolean inObservations = false;
			boolean inLevel1 = false;
			boolean inLevel2 = false;

			// Parsing
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

					case XmlPullParser.START_TAG:

						String strTag = parser.getName();

						// A modulo element for another module ends the load; fields and answers
						// read before it stay set.
						if (strTag.equals("modulo")) {

							if (!parser.getAttributeValue("", "id").equals("ergocheck"))
								return;
						}

						switch (strTag) {
							case "UbicacionTarea":

								inLocation = true;
								break;

							case "DescripcionTarea":

								inDescription = true;
								break;

							case "NumeroTrabajadores":

								inWorkers = true;
								break;

							case "Organizacion":

								inAspects = true;
								break;

							case "Incidencias":

								inIncidents = true;
								break;

							case "Intervenciones":

								inInterventions = true;
								break;

							case "ObservacionesAnalisis":

								inObservations = true;
								break;

							case "ergocheck_I":

								inLevel1 = true;
								// Starting a section replaces its map, so the section overrides
								// anything loaded before it; entries are keyed by question index.
								loadedLevel1Questions = new SparseBooleanArray();
								break;

							case "ergocheck_II":

								inLevel2 = true;
								loadedLevel2Questions = new SparseBooleanArray();
								break;

							default:
								break;
						}
						break;

					case XmlPullParser.END_TAG:

						strTag = parser.getName();

						// Finalize
						switch (strTag) {

							case "ergocheck_I":

								inLevel1 = false;
								break;

							case "ergocheck_II":

								inLevel2 = false;
								break;

							case "pregunta":

								// Question entries are written as empty tags, so their attributes are read here
								if (loadedLevel1Questions != null) {
									String id = parser.getAttributeValue("", "id");
									String value = parser.getAttributeValue("", "value");

									// The section flags, cleared at the section end tags, decide
									// which map receives the entry, and a pregunta outside both
									// sections is ignored. A non-numeric id makes parseInt throw,
									// which ends the load through the catch below.
									if (inLevel1) {
										loadedLevel1Questions.append(Integer.parseInt(id), Boolean.parseBoolean(value));
									} else if (inLevel2) {
										loadedLevel2Questions.append(Integer.parseInt(id), Boolean.parseBoolean(value));
									}
								}
								break;

							default:
								break;
						}
						break;

					case XmlPullParser.TEXT:

						// Each flag is cleared by the first text event after its start tag, so
						// only that one text is taken. Any CDATA markers in the text are stripped,
						// and surrounding whitespace is trimmed.
						if (inLocation) {

							txtErgoCheckTS_Location.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inLocation = false;
						} else if (inDescription) {

							txtErgoCheckTS_Description.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inDescription = false;
						} else if (inWorkers) {

							txtErgoCheckTS_nWorkers.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inWorkers = false;
						} else if (inAspects) {

							txtErgoCheckTS_Aspects.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inAspects = false;
						} else if (inIncidents) {

							txtErgoCheckTS_Incidents.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inIncidents = false;
						} else if (inInterventions) {

							txtErgoCheckTS_Interventions.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inInterventions = false;
						} else if (inObservations) {

							txtErgoCheckTS_Observations.setText(parser.getText().replace("<![CDATA[", "").replace("]]>", "").trim());
							inObservations = false;
						}

						break;

					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
					default:
						break;
				}

				eventType = parser.next();
			}

			buffer.close();

		} catch (Exception e) {
			// Log error
			Log.e("ErgoIBV", e.getMessage());
		}
		
		// Prevent automatically keyboard show up
		View view = getCurrentFocus();
		if (view != null) {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}


	}
	
	// Creating the adapter for ListView of level1 questions
	public class ModuleErgoCheckLevel1Adapter extends BaseAdapter {
		/**
		 * Row adapter over the level 1 list. It holds the activity's question objects, so checking
		 * a row changes the same objects that the level 2 query and saveModuleData read.
		 */
		private final Activity actividad;
		private List<ErgoCheckLevel1Question> preguntas;

		ModuleErgoCheckLevel1Adapter(Activity actividad, List<ErgoCheckLevel1Question> preguntas) {

			this.actividad = actividad;
			this.preguntas = preguntas;
		}

		/**
		 * Inflates a new row on every call instead of reusing the recycled view, then binds the
		 * question text, its id and the checkbox.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			LayoutInflater inflater = actividad.getLayoutInflater();
			//noinspection RedundantCast
			view = inflater.inflate(R.layout.module_ergocheck_question_item, (ViewGroup) null, true);

			final CheckBox txtNombre = (CheckBox) view.findViewById(R.id.pregunta);
			final TextView txtId = (TextView) view.findViewById(R.id.id);

			txtNombre.setText(preguntas.get(position).getPregunta());
			txtId.setText(preguntas.get(position).getId());

			// The listener is attached before the box is set, so setting it below also updates the
			// model and the map. Example: a question with value true and no map entry gets
			// setChecked(true), which puts true into the map, so the following get returns true
			// and the box stays checked. A question with value false and no entry reads the map
			// default, false.
			txtNombre.setOnCheckedChangeListener((buttonView, isChecked) -> {
				preguntas.get(position).setValue(txtNombre.isChecked());

				if (loadedLevel1Questions != null)
					loadedLevel1Questions.put(preguntas.get(position).getIndex(), isChecked);
			});

			if (preguntas.get(position).getValue())
				txtNombre.setChecked(true);

			if (loadedLevel1Questions != null)
				txtNombre.setChecked(loadedLevel1Questions.get(preguntas.get(position).getIndex()));

			return view;
		}

		@Override
		public int getCount() {
			return preguntas.size();
		}

		@Override
		public ErgoCheckLevel1Question getItem(int arg0) {
			return preguntas.get(arg0);
		}

		/**
		 * Linear search by getId; it returns null when no question has that id.
		 */
		public ErgoCheckLevel1Question getPreguntaById(String id) {

			for (ErgoCheckLevel1Question q : preguntas) {
				if (q.getId().equals(id))
					return q;
			}

			return null;
		}

		public List<ErgoCheckLevel1Question> getPreguntas() {
            return preguntas;
        }


		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	// Creating the adapter for ListView of level 2 questions
	public class ModuleErgoCheckLevel2Adapter extends BaseAdapter {

		/**
		 * Row adapter over the level 2 list, which mixes heading rows with question rows. It
		 * writes answers straight into loadedLevel2Questions, so they persist when the list is
		 * rebuilt.
		 */
		private Context context;
		/**
		 * Records only which of E301, E311 and E312 exist in this list, so getView can put the
		 * postures heading on the first one present.
		 */
		private HashMap<String, Boolean> grupoPosturasActivo;

		/**
		 * Task type ids of which at most one stays checked: checking one clears the rest.
		 */
		private List<String> excluyentesTipoTarea;
		private List<ErgoCheckLevel2Question> preguntas;

		ModuleErgoCheckLevel2Adapter(Context context, List<ErgoCheckLevel2Question> preguntas) {
			this.context = context;
			this.preguntas = preguntas;
			grupoPosturasActivo = new HashMap<>();
			// lista de preguntas excluyentes
			excluyentesTipoTarea = new ArrayList<String>() {
				{
					add("E315");
					add("E316");
					add("E317");
					add("E318");
				}
			};

			// Saved answers are copied, by index, into the question objects, which carries answers
			// across list rebuilds.
			for (ErgoCheckLevel2Question e : preguntas) {
				if (loadedLevel2Questions != null && loadedLevel2Questions.indexOfKey(e.getIndex()) >= 0)
					e.setValue(loadedLevel2Questions.get(e.getIndex()));

				if (e.getId().equals("E301") || e.getId().equals("E311") || e.getId().equals("E312")) {
					grupoPosturasActivo.put(e.getId(), true);
				}

			}
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//noinspection RedundantCast
			if (preguntas.get(position).getId().equals("")) {

				// A row with an empty id is a heading showing its risk type text and has no
				// checkbox.
				view = inflater.inflate(R.layout.module_ergocheck_title_item, (ViewGroup) null, true);

				final TextView txtTitulo = (TextView) view.findViewById(R.id.titulo);

				txtTitulo.setText(preguntas.get(position).getTipo_riesgo_texto());

				final TextView txtId = (TextView) view.findViewById(R.id.id);
				txtId.setText(preguntas.get(position).getId());
			} else {

				view = inflater.inflate(R.layout.module_ergocheck_question_item, (ViewGroup) null, true);

				// Saber cuál es el primero de cada subgrupo para colocar el título
				if (preguntas.get(position).getId().equals("E315") || preguntas.get(position).getId().equals("E301") ||
						(preguntas.get(position).getId().equals("E311") && !grupoPosturasActivo.containsKey("E301")) ||
						(preguntas.get(position).getId().equals("E312") && !grupoPosturasActivo.containsKey("E301") && !grupoPosturasActivo.containsKey("E311")) ||
						preguntas.get(position).getId().equals("E901") || preguntas.get(position).getId().equals("E908")) {

					// Reached for the first present question of each subgroup. Example: with E301
					// absent and E311 present, E311 gets the postures heading; with both absent,
					// E312 gets it.
					final LinearLayout layout_titulo = (LinearLayout) view.findViewById(R.id.layout_titulo);
					final TextView txtTitulo = (TextView) view.findViewById(R.id.titulo);
					layout_titulo.setVisibility(View.VISIBLE);

					switch (preguntas.get(position).getId()) {
						case "E315":
							txtTitulo.setText(R.string.lb_ergocheck_subg_typetask);
							break;
						case "E301":
						case "E311":
						case "E312":
							txtTitulo.setText(R.string.lb_ergocheck_subg_postures);
							break;
						case "E901":
							txtTitulo.setText(R.string.lb_ergocheck_subg_situat);
							break;
						case "E908":
							txtTitulo.setText(R.string.lb_ergocheck_subg_organ);
							break;
					}
				}

				final CheckBox txtNombre = (CheckBox) view.findViewById(R.id.pregunta);
				final TextView txtId = (TextView) view.findViewById(R.id.id);

				txtNombre.setText(preguntas.get(position).getPregunta());
				txtId.setText(preguntas.get(position).getId());

				// The map is written before the model. For E315 to E318, a check unchecks the
				// other group members whose rows are on screen, and those rows' own listeners
				// store false. The code after the scan then sets every other member to false in
				// both the model and the map.
				txtNombre.setOnCheckedChangeListener((buttonView, isChecked) -> {
					loadedLevel2Questions.put(preguntas.get(position).getIndex(), isChecked);
					preguntas.get(position).setValue(isChecked);

					// si están excluyendo y se marca una por ej la primera
					if (isChecked && excluyentesTipoTarea.contains(preguntas.get(position).getId())) {

						// For each other member of the group, all currently laid-out rows are
						// scanned and any row whose id belongs to the group, other than the one
						// just checked, is unchecked.
						for(int i = 0; i < preguntas.size(); i++) {

							if(excluyentesTipoTarea.contains(preguntas.get(i).getId()) && !preguntas.get(i).getId().equals(preguntas.get(position).getId())) {

								for (int x = 0; x < preguntas.size(); x++) {

									// getChildAt only returns rows currently laid out, so
									// off-screen rows are not reached here. The lines after this
									// loop clear the model and the loaded answers for every other
									// group member either way.
									if (listViewLevel2.getChildAt(x) != null) {

										TextView auxtxtId = (TextView) listViewLevel2.getChildAt(x).findViewById(R.id.id);

										if (excluyentesTipoTarea.contains(auxtxtId.getText().toString()) && !auxtxtId.getText().toString().equals(preguntas.get(position).getId())) {

											final CheckBox actxtNombre = (CheckBox) listViewLevel2.getChildAt(x).findViewById(R.id.pregunta);
											if (actxtNombre != null) {
												actxtNombre.setChecked(false);
											}
										}
									}
								}

								preguntas.get(i).setValue(false);
								loadedLevel2Questions.put(preguntas.get(i).getIndex(), false);
							}
						}
					}
				});

				// Mark all loaded level 2 entries
				if (loadedLevel2Questions.indexOfKey(preguntas.get(position).getIndex()) >= 0)
					preguntas.get(position).setValue(loadedLevel2Questions.get(preguntas.get(position).getIndex()));

				// Set after the listener is attached, so checking a fresh box fires the listener
				// and stores the same value again; false on a fresh unchecked box fires nothing.
				txtNombre.setChecked(preguntas.get(position).getValue());
			}

			return view;
		}

		@Override
		public int getCount() {

			return preguntas.size();
		}

		@Override
		public ErgoCheckLevel2Question getItem(int arg0) {

			return preguntas.get(arg0);
		}

		/**
		 * Linear search by getId; it returns null when the id is not in the current list. Callers
		 * rely on this to skip questions that level 1 filtered out.
		 */
		public ErgoCheckLevel2Question getPreguntaById(String id) {

			for (ErgoCheckLevel2Question q : preguntas) {
				if (q.getId().equals(id))
					return q;
			}

			return null;
		}

		public List<ErgoCheckLevel2Question> getPreguntas() {
            return preguntas;
        }



		@Override
		public long getItemId(int position) {

			return position;
		}
	}
	
	// Adapter for ListView of results
	public class ModuleErgoCheckRecomModuleAdapter extends BaseAdapter {
		/**
		 * Displays the recommended modules built in btnRecomModulesClick, one row per module, with
		 * a name and an optional icon.
		 */
		private final Activity actividad;
		private List<ErgoIBVModulo> modulos;

		ModuleErgoCheckRecomModuleAdapter(Activity actividad, List<ErgoIBVModulo> modulos) {
			this.actividad = actividad;
			this.modulos = modulos;
		}

		public View getView(final int position, View view, ViewGroup parent) {

			LayoutInflater inflater = actividad.getLayoutInflater();
			//noinspection RedundantCast
			view = inflater.inflate(R.layout.module_ergocheck_module_item, (ViewGroup) null, true);

			final TextView txtNombre = (TextView) view.findViewById(R.id.ergocheck_module_name);
			final ImageView txtIcon = (ImageView) view.findViewById(R.id.ergocheck_module_icon);

			txtNombre.setText(modulos.get(position).getNombre());

			// -1 marks a module without an icon; the image view is made INVISIBLE, so it keeps its
			// space. A failing drawable lookup is logged, and the row shows without an icon.
			if (modulos.get(position).getIcono() != -1) {
				try {
					txtIcon.setImageDrawable(getResources().getDrawable(modulos.get(position).getIcono()));
				} catch (Exception ex) {
					Log.e("Ergo", ex.getMessage());
				}
			} else {
				txtIcon.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		@Override
		public int getCount() {
			return modulos.size();
		}

		@Override
		public ErgoIBVModulo getItem(int arg0) {
			return modulos.get(arg0);
		}

		/**
		 * Returns the module id rather than the row position.
		 */
		@Override
		public long getItemId(int position) {
			return modulos.get(position).getId();
		}
	}
}
