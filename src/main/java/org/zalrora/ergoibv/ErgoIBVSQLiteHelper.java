/*
 * Creates and migrates the app's SQLite schema, which has three tables for tasks, subtasks and
 * events. onCreate builds all three tables from the shared column definitions. onUpgrade ensures
 * the subtask and event tables exist, then adds the columns that each older schema version lacks.
 * The tasks table is never created in onUpgrade, so it is assumed to exist already.
 */
package org.zalrora.ergoibv;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ErgoIBVSQLiteHelper  extends SQLiteOpenHelper {

    // Constantes referentes a la BD.
    public static final String DATABASE_NAME = "ErgoIBV.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database. When this one
     * is higher, the next open calls onUpgrade with both numbers.
     */
    private static final int DATABASE_VERSION = 11;

    public static final String TABLE_TASKS = "ergoibv_tareas";
    public static final String TABLE_SUBTASKS = "ergoibv_subtareas";
    public static final String TABLE_EVENTS = "ergoibv_eventos";

    /**
     * Each definition starts at the table name rather than at CREATE, so the same text serves both
     * "CREATE TABLE" and "CREATE TABLE IF NOT EXISTS".
     */
    private static final String sqlCreateTareasTable = "ergoibv_tareas (" +
            "ta_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ta_nombre TEXT, " +
            "ta_empresa TEXT, " +
            "ta_notas TEXT, " +
            "ta_fecha INTEGER, " +
            "ta_modulo INTEGER DEFAULT -1, " +
            "ta_carpeta TEXT, " +
            "ta_estado INTEGER DEFAULT 0, " +
            "ta_iso INTEGER DEFAULT 0)";

    private static final String sqlCreateSubTareasTable = "ergoibv_subtareas (" +
            "st_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "st_tarea INTEGER, " +
            "st_nombre TEXT, " +
            "st_notas TEXT, " +
            "st_modulo INTEGER DEFAULT -1, " +
            "st_xml TEXT, " +
            "st_carpeta TEXT)";

    private static final String sqlCreateEventosTable = "ergoibv_eventos (" +
            "ev_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ev_tarea INTEGER, " +
            "ev_subtarea INTEGER, " +
            "ev_xml_id TEXT, " +
            "ev_xml_value INTEGER DEFAULT 0, " +
            "ev_order INTEGER DEFAULT -1)";

    ErgoIBVSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + sqlCreateTareasTable);
        db.execSQL("CREATE TABLE " + sqlCreateSubTareasTable);
        db.execSQL("CREATE TABLE " + sqlCreateEventosTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These run on every upgrade. A table created here already has every current column, so
        // the ALTERs that follow may find the column already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + sqlCreateSubTareasTable);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + sqlCreateEventosTable);
        // For versions up to 10, these two columns may already exist, either from a table just
        // created above or from an earlier schema. The duplicate-column SQLException is therefore
        // swallowed.
        if (oldVersion <= 10) {
            try {
                db.execSQL("ALTER TABLE ergoibv_subtareas ADD COLUMN st_notas TEXT");
            } catch (SQLException e) {
                // ignore if exists
            }
            try {
                db.execSQL("ALTER TABLE ergoibv_eventos ADD COLUMN ev_order INTEGER DEFAULT -1");
            } catch (SQLException e) {
                // ignore if exists
            }
        }
        // Columns added in versions 4, 6 and 7, for any older database that has the table without
        // them (ergoibv_subtareas exists from version 5; older ones get it created above).
        if (oldVersion <= 3) {
            db.execSQL("ALTER TABLE ergoibv_tareas ADD COLUMN ta_iso INTEGER DEFAULT 0");
        }
        // The ALTERs below are not wrapped in try blocks, so each one must run only for versions
        // whose table lacks that column. For example, old version 5 gets both st_tarea and st_xml,
        // while version 6 gets only st_xml.
        if (oldVersion == 5) {
            db.execSQL("ALTER TABLE ergoibv_subtareas ADD COLUMN st_tarea INTEGER");
        }
        if (oldVersion == 5 || oldVersion == 6) {
            db.execSQL("ALTER TABLE ergoibv_subtareas ADD COLUMN st_xml TEXT");
        }
    }
}
