package org.zalrora.ergoibv;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/* 
 * to manage the data for ErgoCheck
 */

public class ErgoCheckDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * The helper is built once per data source, so the Spanish or English database file is chosen
	 * from the default locale at construction time.
	 */
	private ErgoCheckSQLiteHelper dbHelper;
  	        
  	public ErgoCheckDataSource(Context context) {
  		dbHelper = new ErgoCheckSQLiteHelper(context); 
  	}
	
  	/**
  	 * Opens the database read-only, copying it from the assets on first use; until this runs,
  	 * database is null and every query method throws a NullPointerException.
  	 */
  	public void openR() throws SQLException {
    		database = dbHelper.openDatabase();
  	}
	
  	/**
  	 * Every list returned by the query methods is filled completely before its cursor closes, so
  	 * those lists stay usable after this call.
  	 */
  	public void close() {
    		database.close();
  	}

  	
    	/*
    	 * Get ErgoCheckLevel1Question list
     	* 
     	*/
    
   	public List<ErgoCheckLevel1Question> getLevel1Questions() {
   		
  		List<ErgoCheckLevel1Question> list = new ArrayList<ErgoCheckLevel1Question>();
     	// A null projection fetches all columns, which covers the four names read by
     	// cursorToErgoCheckLevel1Question; rows come back in ascending NIVEL_I_INDEX order.
     	Cursor cursor = database.query(ErgoCheckSQLiteHelper.TABLE_LEVEL_I,
            null, null, null, null, null, "NIVEL_I_INDEX", null);
     	
     	// On an empty cursor isAfterLast is already true, so the loop is skipped and an empty list
     	// is returned.
     	cursor.moveToFirst();
     	while (!cursor.isAfterLast()) {
     		ErgoCheckLevel1Question checkLevel1 = cursorToErgoCheckLevel1Question(cursor);
     		list.add(checkLevel1);
       		cursor.moveToNext();
     	}
     	// make sure to close the cursor
     	cursor.close();
     	return list;
  	}
   	
   	/*
    	 * Get all the questions of level II
    	 * 
    	 */    
   	public List<ErgoCheckLevel2Question> getAllLevel2Questions() {
   		
  		List<ErgoCheckLevel2Question> list = new ArrayList<ErgoCheckLevel2Question>();
     	// Only the id and index are fetched, which is why the Small mapper fills the text and
     	// number fields with empty strings and zeros.
     	String[] columns = {"NIVEL_II_ID", "NIVEL_II_INDEX"};
     	Cursor cursor = database.query(ErgoCheckSQLiteHelper.TABLE_LEVEL_II,
        		columns, null, null, null, null, 
        		"NIVEL_II_INDEX", null);
     	
     	cursor.moveToFirst();
     	while (!cursor.isAfterLast()) {
     		ErgoCheckLevel2Question checkLevel2 = cursorToErgoCheckLevel2QuestionSmall(cursor);
     		list.add(checkLevel2);
       		cursor.moveToNext();
     	}
     	// make sure to close the cursor
     	cursor.close();
     	return list;
  	}
   	
   	/*	
    	 * Retrieve a list of ErgoCheckLevel2Questions with level II questions and risk types for a given
    	 * list of level I questions
    	 * 
    	 */
    	public List<ErgoCheckLevel2Question> getLevel2QuestionsAndRisks(List<String> levelIQuestions) {
    	
		List<ErgoCheckLevel2Question> list = new ArrayList<ErgoCheckLevel2Question>();
    		// A null or empty id list returns an empty list before any SQL is built, which also
    		// avoids producing an empty "AND ()" clause.
    		if (levelIQuestions == null) return list;
    		if (levelIQuestions.size() == 0) return list;
    	
		String sql = "SELECT DISTINCT(L2.NIVEL_II_ID" +
				"), L2.NIVEL_II_INDEX" +
				", L2.NIVEL_II_PREGUNTA" + 
				", L2.NIVEL_II_MODULO_RECOM" + 
				", L1.TIPO_RIESGO_ID" +
				", TP.TIPO_RIESGO_ABREVIADO" + 
				" FROM " + ErgoCheckSQLiteHelper.TABLE_LEVEL_II + " L2, " + ErgoCheckSQLiteHelper.TABLE_LI_LII +
				" L1L2, " + ErgoCheckSQLiteHelper.TABLE_LEVEL_I + " L1, " +
				ErgoCheckSQLiteHelper.TABLE_TIPO_RIESGO + " TP" +
				" WHERE L2.NIVEL_II_ID" + " = " + "L1L2." +
				"NIVEL_II_ID" + 
				" AND L1L2.NIVEL_I_ID" + " = " + "L1." +
				"NIVEL_I_ID" + 
				" AND L1.TIPO_RIESGO_ID" + " = " + "TP." +
				"TIPO_RIESGO_ID";
		
		// level I ids are bound as query arguments
		String[] args = new String[levelIQuestions.size()];
		// For two ids the loop appends " AND (L1L2.NIVEL_I_ID = ? OR L1L2.NIVEL_I_ID = ?)" and
		// fills args with both ids in list order; the closing parenthesis is added only on the
		// last pass.
		for (int i=0; i< levelIQuestions.size(); ++i) {
			if (i == 0) {
				sql = sql + " AND ("; 
			} else {
				sql = sql + " OR ";
			}
			sql = sql + "L1L2.NIVEL_I_ID" + 
					" = ?";
			// String.valueOf turns a null element into the text "null", which then matches no row
			// instead of failing.
			args[i] = String.valueOf(levelIQuestions.get(i));
			if (i == levelIQuestions.size()-1) {
				sql = sql + ")"; 
			}		
		}
		// Sorting only by NIVEL_II_INDEX can interleave risk types; for the risk sequence 1, 1, 2,
		// 1 the loop below adds headers before the first row, before the 2 and again before the
		// last 1.
		sql = sql + " ORDER BY L2.NIVEL_II_INDEX";
		Cursor cursor = database.rawQuery(sql, args);
		
		cursor.moveToFirst();
		// Starting at -1 makes the first row always get a header, as long as no stored risk id is
		// -1.
		int riesgo_tipo = -1;
		while (!cursor.isAfterLast()) {
			ErgoCheckLevel2Question checkLevel2 = cursorToErgoCheckLevel2Question(cursor);
			if (checkLevel2.getTipo_riesgo_id() != riesgo_tipo) {				
				// A header entry has an empty id and text, index -1 and module -1, and carries
				// only the risk id and its abbreviation, so callers can tell headers from
				// questions by these values.
				ErgoCheckLevel2Question riskText = 	new ErgoCheckLevel2Question("", -1, "",
						checkLevel2.getTipo_riesgo_id(), checkLevel2.getTipo_riesgo_texto(), -1);
				list.add(riskText);
				riesgo_tipo = riskText.getTipo_riesgo_id();
			}
			list.add(checkLevel2);
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();

    		return list;
    	}

   	/*
    	 * Get the other recommended modules for level II questions
    	 * 
    	 */    
   	public List<ErgoCheckOtrosModulos> getOtherModules() {
   		
  		List<ErgoCheckOtrosModulos> list = new ArrayList<ErgoCheckOtrosModulos>();
     	String[] columns = {"NIVEL_II_ID", 
     			"NIVEL_II_FILTRO_ID",
     			"MODULO_ID"};
     	// Rows are ordered by NIVEL_II_ID, so all links for one level II question are adjacent in
     	// the returned list.
     	Cursor cursor = database.query(ErgoCheckSQLiteHelper.TABLE_OTROS_MODULOS_RECOM,
        		columns, null, null, null, null, 
        		"NIVEL_II_ID", null);
     	
     	cursor.moveToFirst();
     	while (!cursor.isAfterLast()) {
     		ErgoCheckOtrosModulos otros_modulos = cursorToErgoCheckOtrosModulos(cursor);
     		list.add(otros_modulos);
       		cursor.moveToNext();
     	}
     	// make sure to close the cursor
     	cursor.close();
     	return list;
  	}

  	/**
  	 * Columns are found by name, so their order in the query does not matter, but each name read
  	 * here must be present in the cursor.
  	 */
  	private ErgoCheckLevel1Question cursorToErgoCheckLevel1Question(Cursor cursor) {
  		ErgoCheckLevel1Question check = new ErgoCheckLevel1Question(
  				cursor.getString(cursor.getColumnIndex("NIVEL_I_ID")),
  				cursor.getInt(cursor.getColumnIndex("NIVEL_I_INDEX")),
  				cursor.getInt(cursor.getColumnIndex("TIPO_RIESGO_ID")),
  				cursor.getString(cursor.getColumnIndex("NIVEL_I_PREGUNTA")));
  		return check;
	}
  	
  	/**
  	 * Matches the two-column projection of getAllLevel2Questions; reading any other column here
  	 * would fail on that cursor.
  	 */
  	private ErgoCheckLevel2Question cursorToErgoCheckLevel2QuestionSmall(Cursor cursor) {
  		ErgoCheckLevel2Question check = new ErgoCheckLevel2Question(
  				cursor.getString(cursor.getColumnIndex("NIVEL_II_ID")),
  				cursor.getInt(cursor.getColumnIndex("NIVEL_II_INDEX")),  				
  				"", 0, "", 0);
  		return check;
	}  	
  	
  	private ErgoCheckLevel2Question cursorToErgoCheckLevel2Question(Cursor cursor) {
  		ErgoCheckLevel2Question check = new ErgoCheckLevel2Question(
  				cursor.getString(cursor.getColumnIndex("NIVEL_II_ID")),
  				cursor.getInt(cursor.getColumnIndex("NIVEL_II_INDEX")),
  				cursor.getString(cursor.getColumnIndex("NIVEL_II_PREGUNTA")),
  				cursor.getInt(cursor.getColumnIndex("TIPO_RIESGO_ID")),
  				cursor.getString(cursor.getColumnIndex("TIPO_RIESGO_ABREVIADO")),
  				cursor.getInt(cursor.getColumnIndex("NIVEL_II_MODULO_RECOM")));  				
  		return check;
	}
  	
  	private ErgoCheckOtrosModulos cursorToErgoCheckOtrosModulos(Cursor cursor) {
  		ErgoCheckOtrosModulos modulos_otros = new ErgoCheckOtrosModulos(
  				cursor.getString(cursor.getColumnIndex("NIVEL_II_ID")),
  				cursor.getString(cursor.getColumnIndex("NIVEL_II_FILTRO_ID")),  				
  				cursor.getInt(cursor.getColumnIndex("MODULO_ID")));
  		return modulos_otros;
	}
  	
  	/**
  	 * An inner class, so each instance belongs to a data source object; value starts false and is
  	 * changed only through setValue.
  	 */
  	public class ErgoCheckLevel1Question {
  		
  		private String id;
    		private int index;
    		private int tipo_riesgo;
    		private String pregunta;
    		private boolean value;
	 	    
	    	ErgoCheckLevel1Question(String id, int index, int tipo_riesgo, String pregunta) {
	    			this.id = id;
	    			this.index = index;
	    			this.tipo_riesgo = tipo_riesgo;
	    			this.pregunta = pregunta;
	    			this.value = false;
	    	}
	    	
	    	/**
	    	 * Builds a bare answer that keeps only the index and the value, with empty text and
	    	 * risk type 0.
	    	 */
	    	ErgoCheckLevel1Question(int index, boolean value) {
	    		this.id = "";
	    		this.index = index;
	    		this.tipo_riesgo = 0;
	    		this.pregunta = "";
	    		this.value = value;
	    	}
	    	
	    	public String getId() { return id; }
	    	public int getIndex() { return index; }
	    	public int getTipo_riesgo() { return tipo_riesgo; }
	    	public String getPregunta() { return pregunta; }
	    	public boolean getValue() { return value; }
	    	public void setValue(boolean value) { this.value = value; };
	     }
  	
    	/**
    	 * Holds either a real level II question or a risk header built by
    	 * getLevel2QuestionsAndRisks; value starts false.
    	 */
    	public class ErgoCheckLevel2Question {
  		
	 	private String id;
	 	private int index;
	 	private String pregunta;
	 	private int tipo_riesgo_id;
	 	private String tipo_riesgo_texto;
	 	private int modulo_recom;
	 	private boolean value;
	 	    
	    	ErgoCheckLevel2Question(String id, int index, String pregunta, int tipo_riesgo_id, 
	    			String tipo_riesgo_texto, int modulo_recom) {
	    		this.id = id;
	    		this.index = index;
	    		this.pregunta = pregunta;
	    		this.tipo_riesgo_id = tipo_riesgo_id;
	    		this.tipo_riesgo_texto = tipo_riesgo_texto;
	    		this.modulo_recom = modulo_recom;
	    		this.value = false;
	    	}
	    	
	    	public String getId() { return id; }
	    	public int getIndex() { return index; }
	    	public String getPregunta() { return pregunta; }
	    	public int getModulo_recom() { return modulo_recom; }
	    	public int getTipo_riesgo_id() { return tipo_riesgo_id; }
	    	public String getTipo_riesgo_texto() { return tipo_riesgo_texto; }
	    	public boolean getValue() { return value; }
	    	public void setValue(boolean value) { this.value = value; };
	 }
	
   	/**
   	 * Links a level II question id and a filter id to one module number, as read by
   	 * getOtherModules.
   	 */
   	public class ErgoCheckOtrosModulos {
  		
	 	private String level2_id;
	 	private String level2_filtro_id;
	 	private int modulo;
	 	    
	    	public ErgoCheckOtrosModulos(String level2_id, String level2_filtro_id, int modulo) {
  			this.level2_id = level2_id;
  			this.level2_filtro_id = level2_filtro_id;
  			this.modulo = modulo;
	 	}
	
   	    	public String getLevel2_id() { return level2_id; }
   	    	public String getLevel2_filtro_id() { return level2_filtro_id; }
   	    	public int getModulo() { return modulo; }
  	 }
}
