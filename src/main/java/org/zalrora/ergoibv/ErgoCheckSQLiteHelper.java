package org.zalrora.ergoibv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ErgoCheckSQLiteHelper {
	
	private static final String DB_NAME_EN = "ergocheck.sqlite";
	private static final String DB_NAME_ES = "ergocheck_es.sqlite";
	
	private Context context;
	private String DB_NAME;
	private String language;
	
	// Database table
	public static final String TABLE_LEVEL_I = "CHECKLIST_NIVEL_I";
	public static final String TABLE_LEVEL_II = "CHECKLIST_NIVEL_II";
	public static final String TABLE_OTROS_MODULOS_RECOM = "CHECKLIST_OTROSMODULOS_RECOM";
	public static final String TABLE_LI_LII = "CHECKLIST_NIVELI_NIVELII";
	public static final String TABLE_MODULO = "CHECKLIST_MODULO";
	public static final String TABLE_TIPO_RIESGO = "CHECKLIST_TIPO_RIESGO";
	
	/**
	 * The Spanish database is chosen for the languages es, an, ca, eu and gl; every other language
	 * gets the English one. The choice is fixed at construction, so a later locale change affects
	 * only helpers created afterwards.
	 */
	public ErgoCheckSQLiteHelper(Context context) {
		this.context = context;
		Locale defaultLocale = Locale.getDefault();
		language = defaultLocale.getLanguage();
		if (language.equals("es")||language.equals("an")||language.equals("ca")||
				language.equals("eu")||language.equals("gl")) {
		    DB_NAME = DB_NAME_ES;
		} else {
		    DB_NAME = DB_NAME_EN;   	
		}
	}
	
	/* Opens the database read-only, copying it from the assets on first use */
	public SQLiteDatabase openDatabase() {
		
		File dbFile = context.getDatabasePath(DB_NAME);           
		// The asset is copied only when no file exists yet. A changed asset never replaces an
		// existing copy. Each language's file is copied separately under its own name.
		if (!dbFile.exists())
		{
			try 
			{  
				// Opening and closing creates the databases directory and an empty file, which
				// copyDatabase then overwrites with the asset contents.
				SQLiteDatabase checkDB = context.openOrCreateDatabase(DB_NAME,
							             Context.MODE_PRIVATE, null);
				if(checkDB != null) {              
					checkDB.close();              
				}  
				copyDatabase(dbFile);          
			}        
			catch(IOException e) {          
				// A failed copy removes the empty or partial file, so the next call copies again.
				dbFile.delete();
				throw new RuntimeException("Error creating source database", e);
			}      
		}
        
        // The connection is read-only, so every caller can only query.
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);  
	} 
	
	/** Copies the database from the local assets-folder to the just created empty database in the system folder */
	private void copyDatabase(File dbFile) throws IOException {
		InputStream myInput = context.getAssets().open(DB_NAME);
		OutputStream myOutput = new FileOutputStream(dbFile);

		// transfer byte to inputfile to outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}	
	
}
