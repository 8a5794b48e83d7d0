/*
 * Holds state shared across the app: three module lists built from array resources, a base folder
 * path and an SD card mode flag. onCreate and onConfigurationChanged both build the lists from
 * R.array.ergo_modules, R.array.ergocheck_modules and R.array.ergo_modules_iso, where each
 * top-level entry references a nine-item typed array describing one module. Rebuilding on a
 * configuration change reloads the resources for the new configuration, so module strings follow
 * the current locale. The getters hand out the stored lists themselves, and
 * getModulosErgoCheckByErgoIBVId picks ErgoCheck modules for a list of ids.
 */
package org.zalrora.ergoibv;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Class to hold app global data
 */
public class ErgoIBVApplication extends Application {
	
	public static final String FILE_PROVIDER_DOMAIN = "org.zalrora.ergoibv.fileprovider";
	
	private List<ErgoIBVModulo> modulos;
	private List<ErgoIBVModulo> ergocheck_modulos;
	private List<ErgoIBVModulo> modulos_iso;
	private File baseAppFolderPath;
	private boolean sdCardModeChanged;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Stays null until setBaseAppFolderPath is called, so getBaseAppFolderPath can return
		// null.
		baseAppFolderPath = null;
		
		modulos = new ArrayList<ErgoIBVModulo>();
		ergocheck_modulos = new ArrayList<ErgoIBVModulo>();
		modulos_iso = new ArrayList<ErgoIBVModulo>();
		sdCardModeChanged = false;
		
		Resources res = getResources();
		
		// Each entry of this array is the resource id of a nested array; getResourceId returns 0
		// for an entry that is not a reference, and the id > 0 test skips it.
		TypedArray mod_array = res.obtainTypedArray(R.array.ergo_modules);
		int MODULE_COUNT = mod_array.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = mod_array.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				// Items 0 to 8 are read by position; a missing int or resource id becomes 0 and a
				// missing string becomes null.
				modulos.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
	        			 modulo_array.getString(1), // name 
						 modulo_array.getString(2), // section 
					 	 modulo_array.getResourceId(3, 0), 
					 	 modulo_array.getResourceId(4, 0), 
					 	 modulo_array.getResourceId(5, 0), // logo 
					 	 modulo_array.getInt(6, 0), // tabs 
					 	 modulo_array.getString(7), // info html 
					 	 modulo_array.getInt(8, 0))); // checklist 
				// Each nested TypedArray is recycled before the next one is obtained and must not
				// be used after this call.
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		mod_array.recycle();
		
		TypedArray ecmod_array = res.obtainTypedArray(R.array.ergocheck_modules);
		MODULE_COUNT = ecmod_array.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = ecmod_array.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				
				ergocheck_modulos.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
				        			 modulo_array.getString(1), // name 
									 modulo_array.getString(2), // section 
								 	 modulo_array.getResourceId(3, 0), 
								 	 modulo_array.getResourceId(4, 0), 
								 	 modulo_array.getResourceId(5, 0), // logo 
								 	 modulo_array.getInt(6, 0), // tabs 
								 	 modulo_array.getString(7), // info html 
								 	 modulo_array.getInt(8, 0))); // checklist 
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		ecmod_array.recycle();		
		
		TypedArray mod_array_iso = res.obtainTypedArray(R.array.ergo_modules_iso);
		MODULE_COUNT = mod_array_iso.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = mod_array_iso.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				modulos_iso.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
		        			 modulo_array.getString(1), // name 
							 modulo_array.getString(2), // section 
						 	 modulo_array.getResourceId(3, 0), 
						 	 modulo_array.getResourceId(4, 0), 
						 	 modulo_array.getResourceId(5, 0), // logo 
						 	 modulo_array.getInt(6, 0), // tabs 
						 	 modulo_array.getString(7), // info html 
						 	 modulo_array.getInt(8, 0))); // checklist 
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		mod_array_iso.recycle();
			
	}	

	/*
	 * Returns the modules list
	 */
	public List<ErgoIBVModulo> getModulos() {
		
		
		// Returns the stored list, not a copy, so changes by callers affect every other user of
		// it.
		return modulos;
	}
	
	/*
	 * Returns the modules list according to normalization
	 */
	public List<ErgoIBVModulo> getModulos(boolean isoNormalization) {
		
		// true selects the ISO list; false falls back to the default list.
		if (isoNormalization) {			
			return modulos_iso;
		}else {
			return this.getModulos();
		}
	}
	
	/*
	 * Returns the ErgoCheck modules matching the given ErgoIBV ids, each id at most once
	 */
	public List<ErgoIBVModulo> getModulosErgoCheckByErgoIBVId(List<Integer> modulosID) {		
		
		// mod_cargados records ids already matched, so each id adds at most one module and the
		// result follows the input order.
		List<ErgoIBVModulo> list = new ArrayList<ErgoIBVModulo>();
		List<Integer> mod_cargados = new ArrayList<Integer>();
		for (Integer id : modulosID) {
			// For ids 3, 3, 5 the second 3 is skipped here; an id with no matching module adds
			// nothing, and a null list throws on iteration.
			if (mod_cargados.contains(id)) continue;
			
			for (ErgoIBVModulo mod : ergocheck_modulos) {
				if (mod.getErgoIBVid() == id) {					
					if (!mod_cargados.contains(id)) {						
						list.add(mod);
						mod_cargados.add(id);
						// break keeps only the first module in ergocheck_modulos whose ErgoIBV id
						// matches.
						break;
					}	
				}
			}
			
		}
		
		return list;
	}
	
	public File getBaseAppFolderPath() {
		return baseAppFolderPath;
	}
	
	public void setBaseAppFolderPath(File path) {
		
		baseAppFolderPath = path;
	}	
	
	/**
	 * false from onCreate until a caller sets it; nothing in this class sets it otherwise.
	 */
	public boolean isSdCardModeChanged() {
		
		return sdCardModeChanged;
	}
	
	public void setSdCardModeChanged(boolean sdCardModeChanged) {
		
		this.sdCardModeChanged = sdCardModeChanged;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the module lists are rebuilt here; the base folder path and the SD card flag keep
		// their values.
		super.onConfigurationChanged(newConfig);
		
		// New list objects are assigned instead of clearing the old ones, so lists handed out
		// earlier keep their old contents and go stale.
		modulos = new ArrayList<ErgoIBVModulo>();
		ergocheck_modulos = new ArrayList<ErgoIBVModulo>();
		modulos_iso = new ArrayList<ErgoIBVModulo>();
		
		Resources res = getResources();
		
		TypedArray mod_array = res.obtainTypedArray(R.array.ergo_modules);
		int MODULE_COUNT = mod_array.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = mod_array.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				modulos.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
	        			 modulo_array.getString(1), // name 
						 modulo_array.getString(2), // section 
					 	 modulo_array.getResourceId(3, 0), 
					 	 modulo_array.getResourceId(4, 0), 
					 	 modulo_array.getResourceId(5, 0), // logo 
					 	 modulo_array.getInt(6, 0), // tabs 
					 	 modulo_array.getString(7), // info html 
					 	 modulo_array.getInt(8, 0))); // checklist 
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		mod_array.recycle();
				
		// Same layout and id > 0 filter as the loop in onCreate, so both places must change
		// together.
		TypedArray ecmod_array = res.obtainTypedArray(R.array.ergocheck_modules);
		MODULE_COUNT = ecmod_array.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = ecmod_array.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				
				ergocheck_modulos.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
				        			 modulo_array.getString(1), // name 
									 modulo_array.getString(2), // section 
								 	 modulo_array.getResourceId(3, 0), 
								 	 modulo_array.getResourceId(4, 0), 
								 	 modulo_array.getResourceId(5, 0), // logo 
								 	 modulo_array.getInt(6, 0), // tabs 
								 	 modulo_array.getString(7), // info html 
								 	 modulo_array.getInt(8, 0))); // checklist 
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		ecmod_array.recycle();		
		
		TypedArray mod_array_iso = res.obtainTypedArray(R.array.ergo_modules_iso);
		MODULE_COUNT = mod_array_iso.length();
		for(int i = 0; i < MODULE_COUNT; ++i) {
			
			int id = mod_array_iso.getResourceId(i, 0);
			if (id > 0) {
				// Retrieve individual module array
				TypedArray modulo_array = res.obtainTypedArray(id);
				modulos_iso.add(new ErgoIBVModulo(modulo_array.getInt(0, 0), // id 
		        			 modulo_array.getString(1), // name 
							 modulo_array.getString(2), // section 
						 	 modulo_array.getResourceId(3, 0), 
						 	 modulo_array.getResourceId(4, 0), 
						 	 modulo_array.getResourceId(5, 0), // logo 
						 	 modulo_array.getInt(6, 0), // tabs 
						 	 modulo_array.getString(7), // info html 
						 	 modulo_array.getInt(8, 0))); // checklist 
				modulo_array.recycle();
			}
		}
		// Recycle the array of modules
		mod_array_iso.recycle();
	}
}
