package org.zalrora.ergoibv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one SQLiteDatabase over the tasks, subtasks and events tables. Call openW or openR before
 * any other method, since the database field stays null until one of them runs.
 */
public class ErgoIBVDataSource {

	//Referencia a la base de datos
	private SQLiteDatabase database;
	//Ayudador de bases de datos (database helper)
	private ErgoIBVSQLiteHelper dbHelper;
	//Columnas de la tabla de tareas
	private String[] allColumns = { 
			"ta_id", 
			"ta_nombre",
			"ta_empresa",
			"ta_notas",
			"ta_fecha",
			"ta_modulo",
			"ta_carpeta",
			"ta_estado",
			"ta_iso"
			};
	//Columnas de la tabla de subtareas 
	private String[] allSubTaskColumns = { 
			"st_id",
			"st_tarea",
			"st_notas",
			"st_nombre",
			"st_modulo",
			"st_xml",
			"st_carpeta"
			};
	//Columnas de la tabla de eventos
	private String[] allEventsColumns= {
			"ev_id",
			"ev_tarea",
			"ev_subtarea",
			"ev_xml_id",
			"ev_xml_value",
			"ev_order"
			}; 
	
	//Constructor del gestor de datos
	public ErgoIBVDataSource(Context context) {
		dbHelper = new ErgoIBVSQLiteHelper(context);
	}
	
	//Abre la base de datos en modo escritura.
    public void openW() throws SQLException {
        // Both open methods assign the same field, so the last call decides whether later writes
        // are possible.
        database = dbHelper.getWritableDatabase();
    }
    
    //Abre la base de datos en modo lectura.
    public void openR() throws SQLException {
        database = dbHelper.getReadableDatabase();
    }

    //Cierra la base de datos
    public void close() {
        // This closes through the helper, while the database field keeps its reference. Reopen
        // before making further calls.
        dbHelper.close();
    }
	
    //Inserta una nueva tarea en la base de datos
    public long insertTask(ErgoIBVTarea task){
    	ContentValues values = new ContentValues(); 
        values.put("ta_nombre", task.getNombre());
        values.put("ta_empresa", task.getEmpresa());
        values.put("ta_fecha", task.getFecha());
        values.put("ta_modulo", task.getModulo());
        values.put("ta_notas", task.getNotas());
        values.put("ta_carpeta", task.getCarpeta());
        // A new task always starts with state 0. Only updateTask writes another state.
        values.put("ta_estado", 0);
        // The iso flag is stored as 1 or 0 and read back as "greater than 0" when the row is
        // turned into a task.
        if (task.iso())
        	values.put("ta_iso", 1);
        else
        	values.put("ta_iso", 0);
        
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return database.insert("ergoibv_tareas", null,values);
    }
    
    
    //Inserta una nueva subtarea en la base de datos
    public long insertSubtask(ErgoIBVSubtarea subtask){
    	ContentValues values = new ContentValues(); 
        values.put("st_tarea",subtask.getTarea());
        values.put("st_nombre", subtask.getNombre());
        values.put("st_notas", subtask.getNotas());
        values.put("st_modulo", subtask.getModulo());
        values.put("st_xml", subtask.getXml());
        values.put("st_carpeta", subtask.getCarpeta());
        
        return database.insert("ergoibv_subtareas", null, values);
    }
    
    //Inserta un nuevo evento del reproductor en la base de datos
    public long insertEvent(ErgoIBVRepEvento event){
    	ContentValues values = new ContentValues();
    	values.put("ev_tarea", event.getTarea());
    	values.put("ev_subtarea", event.getSubtarea());
    	values.put("ev_xml_id", event.getXml_id());
    	values.put("ev_xml_value", event.getXml_value());
    	values.put("ev_order", event.getOrden());
    	
    	return database.insert("ergoibv_eventos", null, values);
    }
    
  //Actualiza los datos de una tarea existente en la base de datos
    public long updateTask(ErgoIBVTarea task){
    	// ta_iso is not written here, so a task's iso flag keeps the value set by insertTask.
    	ContentValues values = new ContentValues(); 
        values.put("ta_nombre", task.getNombre());
        values.put("ta_empresa", task.getEmpresa());
        values.put("ta_fecha", task.getFecha());
        values.put("ta_modulo", task.getModulo());
        values.put("ta_notas", task.getNotas());
        values.put("ta_carpeta", task.getCarpeta());
        values.put("ta_estado", task.getEstado());
        
        // Returns the number of rows changed: 1 for an existing ta_id and 0 when no row matches.
        return database.update("ergoibv_tareas", 
				values, 
				"ta_id" 
				+ " = " + task.getId(), null);
    }
    
    //Actualiza los datos de una subtarea en la base de datos
    public long updateSubtask(ErgoIBVSubtarea subtask){
    	ContentValues values = new ContentValues(); 
    	values.put("st_tarea",subtask.getTarea());
        values.put("st_nombre", subtask.getNombre());
        values.put("st_notas", subtask.getNotas());
        values.put("st_modulo", subtask.getModulo());
        values.put("st_xml", subtask.getXml());
        values.put("st_carpeta", subtask.getCarpeta());
        
        return database.update("ergoibv_subtareas", 
				values, 
				"st_id" 
				+ " = " + subtask.getId(), null);
    }
    
    //Actualiza los datos del contenido XML de una subtarea en la base de datos
    public long updateSubtaskXML(long id, String xml_cont){
    	// Only st_xml changes here; the other subtask columns stay as they are.
    	ContentValues values = new ContentValues();
    	values.put("st_xml", xml_cont);
    	
    	return database.update("ergoibv_subtareas", 
				values, 
				"st_id" 
				+ " = " + id, null);
    }
    
  //Actualiza un evento del reproductor en la base de datos
    public long updateEvent(ErgoIBVRepEvento event){
    	ContentValues values = new ContentValues();
    	values.put("ev_tarea", event.getTarea());
    	values.put("ev_subtarea", event.getSubtarea());
    	values.put("ev_xml_id", event.getXml_id());
    	values.put("ev_xml_value", event.getXml_value());
    	values.put("ev_order", event.getOrden());
    	
    	return database.update("ergoibv_eventos", 
				values, 
				"ev_id" 
				+ " = " + event.getId(), null);
    }
    
  //Elimina una tarea y todas las subtareas asociadas
    public int deleteTask(long id) {
    	//Borra las subtareas pertenecientes a la tarea
        database.delete("ergoibv_subtareas", "st_tarea"
        + " = " + id, null);  
    	//borra la tarea
    	return database.delete("ergoibv_tareas", 
				"ta_id" 
				+ " = " + id, null);
    }
    
    //Elimina una subtarea
    public int deleteSubTask(long id) {
        return database.delete("ergoibv_subtareas", 
				"st_id" 
				+ " = " + id, null);
    }
    
  //Elimina un evento por su ID
    public int deleteEvent(long id) {
        return database.delete("ergoibv_eventos", 
				"ev_id" 
				+ " = " + id, null);
    }
    
  //Elimina todos los eventos de una subtarea
    public int deleteSubtaskEvents(long id) {
        // Matches on ev_subtarea, so every event of that subtask goes, whatever its ev_tarea.
        return database.delete("ergoibv_eventos", 
				"ev_subtarea" 
				+ " = " + id, null);
    }


    
    //Obtiene todas las tareas de la base de datos
    public List<ErgoIBVTarea> getTareas() { 
        // Tasks come back in descending ta_id order.
        List<ErgoIBVTarea> tasks = new ArrayList<ErgoIBVTarea>();
         
        //Realiza consulta ordenando por id
        Cursor cursor = database.query("ergoibv_tareas", 
allColumns, null, null, null, null, "ta_id"+" DESC", null);
 
        //Accede a los elementos y los inserta en la lista
        cursor.moveToFirst();
        // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned, never null.
        while (!cursor.isAfterLast()) {
        	ErgoIBVTarea task = cursorToErgoIBVTarea(cursor);
            tasks.add(task);
            cursor.moveToNext();
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return tasks;
      }
    
  //Obtiene todas las subtareas con el id de la tarea padre de la base de datos
    public List<ErgoIBVSubtarea> getSubtareas(long taskid) { 
        List<ErgoIBVSubtarea> subtasks = new ArrayList<ErgoIBVSubtarea>();
         
        //Realiza consulta ordenando por id
        Cursor cursor = database.query("ergoibv_subtareas", 
        		allSubTaskColumns, 
        		"st_tarea" + " = " + taskid, 
        		null, null, null, "st_id" + " ASC", null);
 
        //Accede a los elementos y los inserta en la lista
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	ErgoIBVSubtarea subtask = cursorToErgoIBVSubtarea(cursor);
            subtasks.add(subtask);
            cursor.moveToNext();
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return subtasks;
      }
    
  //Obtiene todos los eventos con el id de la tarea padre de la base de datos
    public List<ErgoIBVRepEvento> getEventos(long taskid) { 
        // Filters on ev_tarea, not on a event. Results are ordered by ascending ev_order, so the
        // list follows the stored sequence and not insertion order.
        List<ErgoIBVRepEvento> events = new ArrayList<ErgoIBVRepEvento>();
         
        //Realiza consulta ordenando por orden
        Cursor cursor = database.query("ergoibv_eventos", 
        		allEventsColumns, 
        		"ev_tarea" + " = " + taskid, 
        		null, null, null, "ev_order" + " ASC", null);
 
        //Accede a los elementos y los inserta en la lista
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	ErgoIBVRepEvento event = cursorToErgoIBVRepEvento(cursor);
            events.add(event);
            cursor.moveToNext();
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return events;
      }
    
  //Búsqueda de tareas por nombre: no implementada, siempre devuelve null
    public List<ErgoIBVTarea> getTasksByName(String taskname) { 
        return null;
      }
    
  //Obtiene una tarea por su ID
    public ErgoIBVTarea getTaskById(long id) { 
        // Stays null when no row has this id, so callers must check for null.
        ErgoIBVTarea task = null;
         
        //Realiza consulta por id
        Cursor cursor = database.query("ergoibv_tareas", 
allColumns, "ta_id" + " = " + id, null, null, null, null);
 
        //Accede al primer elemento, si existe
        if (cursor.moveToFirst()) {
        	task = cursorToErgoIBVTarea(cursor);
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return task;
      }
    
  //Obtiene una subtarea por su ID
    public ErgoIBVSubtarea getSubtaskById(long id) { 
        ErgoIBVSubtarea subtask = null;
         
        //Realiza consulta por id
        Cursor cursor = database.query("ergoibv_subtareas", 
        		allSubTaskColumns, "st_id" + " = " + id, null, null, null, null);
 
        //Accede al primer elemento, si existe
        if (cursor.moveToFirst()) {
        	subtask = cursorToErgoIBVSubtarea(cursor);
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return subtask;
      }
    
  //Obtiene un evento por su ID
    public ErgoIBVRepEvento getEventById(long id) { 
        ErgoIBVRepEvento event = null;
         
        //Realiza consulta por id
        Cursor cursor = database.query("ergoibv_eventos", 
        		allEventsColumns, "ev_id" + " = " + id, null, null, null, null);
 
        //Accede al primer elemento, si existe
        if (cursor.moveToFirst()) {
        	event = cursorToErgoIBVRepEvento(cursor);
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return event;
      }
    
  //Obtiene la lista de empresas distintas de las tareas
    public List<String> getEmpresas() { 
        // The distinct query returns each company once. No order is requested, so the sequence is
        // whatever SQLite yields.
        List<String> companies = new ArrayList<String>();
        String[] col = {"ta_empresa"};
         
        //Realiza consulta de valores distintos
        Cursor cursor = database.query(true, 
        		"ergoibv_tareas", 
        		col, 
        		null, 
        		null, null, null, null, null);
 
        //Accede a los elementos y los inserta en la lista
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // getColumnIndex only finds columns that were requested, so this name must match the
            // single entry in col.
            companies.add(cursor.getString(cursor.getColumnIndex(
            		"ta_empresa")));
            cursor.moveToNext();
        }
        //Debe cerrarse el cursor al terminar
        cursor.close();
        return companies;
      }
    
    //Transformador de Cursor a ErgoIBVTarea para generación de la lista
    private ErgoIBVTarea cursorToErgoIBVTarea(Cursor cursor) {
		ErgoIBVTarea task;
		// Any positive ta_iso counts as true. Both branches pass the same columns and differ only
		// in the final flag.
		if(cursor.getInt(cursor.getColumnIndex("ta_iso")) > 0)
			task = new ErgoIBVTarea
			(cursor.getLong(cursor.getColumnIndex("ta_id")),
			cursor.getString(cursor.getColumnIndex("ta_nombre")),
			cursor.getString(cursor.getColumnIndex("ta_empresa")),
			cursor.getLong(cursor.getColumnIndex("ta_fecha")),
			cursor.getInt(cursor.getColumnIndex("ta_modulo")),
			cursor.getString(cursor.getColumnIndex("ta_notas")),
			cursor.getString(cursor.getColumnIndex("ta_carpeta")),
			cursor.getInt(cursor.getColumnIndex("ta_estado")),
			true);
		else
			task = new ErgoIBVTarea
			(cursor.getLong(cursor.getColumnIndex("ta_id")),
			cursor.getString(cursor.getColumnIndex("ta_nombre")),
			cursor.getString(cursor.getColumnIndex("ta_empresa")),
			cursor.getLong(cursor.getColumnIndex("ta_fecha")),
			cursor.getInt(cursor.getColumnIndex("ta_modulo")),
			cursor.getString(cursor.getColumnIndex("ta_notas")),
			cursor.getString(cursor.getColumnIndex("ta_carpeta")),
			cursor.getInt(cursor.getColumnIndex("ta_estado")),
			false);
		return task;
	}
    
  //Transformador de Cursor a ErgoIBVSubtarea para generación de la lista
    private ErgoIBVSubtarea cursorToErgoIBVSubtarea(Cursor cursor) {
    	
		// The argument order here (id, name, task, notes, module, xml, folder) differs from
		// allSubTaskColumns. It has to follow the ErgoIBVSubtarea constructor, not the column
		// array. Each name read here must also be listed in allSubTaskColumns, or getColumnIndex
		// returns -1.
		ErgoIBVSubtarea subtask = new ErgoIBVSubtarea
			(cursor.getLong(cursor.getColumnIndex("st_id")),
			cursor.getString(cursor.getColumnIndex("st_nombre")),
			cursor.getLong(cursor.getColumnIndex("st_tarea")),
			cursor.getString(cursor.getColumnIndex("st_notas")),
			cursor.getInt(cursor.getColumnIndex("st_modulo")),
			cursor.getString(cursor.getColumnIndex("st_xml")),
			cursor.getString(cursor.getColumnIndex("st_carpeta")));
		return subtask;
	}

    //Transformador de Cursor a ErgoIBVRepEvento para generación de la lista
    private ErgoIBVRepEvento cursorToErgoIBVRepEvento(Cursor cursor) {
    	
		// ev_xml_value is read as an int and ev_order as an int, while the ids are read as longs.
		ErgoIBVRepEvento event = new ErgoIBVRepEvento
			(cursor.getLong(cursor.getColumnIndex("ev_id")),
			cursor.getLong(cursor.getColumnIndex("ev_tarea")),
			cursor.getLong(cursor.getColumnIndex("ev_subtarea")),
			cursor.getString(cursor.getColumnIndex("ev_xml_id")),
			cursor.getInt(cursor.getColumnIndex("ev_xml_value")),
			cursor.getInt(cursor.getColumnIndex("ev_order")));
		return event;
	}
    
}
