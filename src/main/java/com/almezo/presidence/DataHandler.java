/*
 * Wraps an SQLite database that a nested open helper creates with two fixed tables, and also works
 * on any table named at run time. open() must run first, because every query uses the db field and
 * it is null until then. The caller sets a table with setTblName and fills a shared ContentValues
 * map with setParams or importParams. createTables, insertData, updateData and insertBatchData
 * then use that map's keys as column names and its values as row data. Batch inserts run
 * startBatch, then insertBatchData per row, then execBatch to commit and endBatch. The
 * cursor-returning queries record their column names for getColumns.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Map;

public class DataHandler {

    public static final String DATA_BASE_NAME = "vpos";

    // Database version and table name
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "user";
    /**
     * Compiled insert statement shared by insertBatchData, setBinding, clearBindings and endBatch;
     * null until the first insertBatchData call.
     */
    SQLiteStatement st;
    public static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS user " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "id_workflow_account INTEGER NOT NULL,"
                    + "user_name text not null,"
                    + "lot_number text not null, "
                    + "user_id text not null,"
                    + "auth text not null, "
                    + "md5_auth text not null, "
                    + "bluetooth_printer text not null);";

    public static final String TABLE_CREATE1 =
            "CREATE TABLE IF NOT EXISTS data_fields " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "type TEXT not null,"
                    + "tbl_name TEXT not null,"
                    + "display_name text not null, "
                    + "tbl_field_name text not null, "
                    + "tbl_field_type text not null,"
                    + "option_tbl text null,"
                    + "option_tbl_value text null,"
                    + "option_tbl_display text null,"
                    + "option_tbl_para text null,"
                    + "post_name text not null,"
                    + "rank integer not null);";

    /**
     * These index statements lack IF NOT EXISTS, so createBase throws if the indexes already
     * exist; dropping the tables through dumpBase removes them.
     */
    public static final String TABLE_INDEX =
            "create index myindex1 on user (id_workflow_account);";

    public static final String TABLE_INDEX1 =
            "create index myindex2 on data_fields (tbl_name);";

    public static final String TABLE_DROP =
            "DROP TABLE IF EXISTS user;";

    public static final String TABLE_DROP1 =
            "DROP TABLE IF EXISTS data_fields;";

    public static final String TABLE_DUMP =
            "DELETE FROM user;";

    public static final String TABLE_DUMP1 =
            "DELETE FROM data_fields;";

    public static final String TABLE_OPTIMIZE =
            "VACUUM;";

    //Column names
    public static final String ID = "id";
    /**
     * These column names are used by updateData1, updateBluetooth and returnDataprism against
     * whatever table tblName names, not against the user or data_fields tables.
     */
    public static final String NAME= "name";
    public static final String PID = "pid";
    public static final String PTYPE= "prismtype";
    public static final String X0 = "x0";
    public static final String Y0 = "y0";
    public static final String Z0 = "z0";

    public static final String X1 = "x";
    public static final String Y1 = "y";
    public static final String Z1 = "z";

    public static final String STATUS = "status";

    public static final String BTOOTHTS = "btoothts";
    public static final String BTOOTHGSM = "btoothgsm";

    /**
     * Column names of the last cursor a return* query produced; null until one succeeds.
     */
    private String[] columnNames;

    // Initiating DB helper
    Context ctx;
    DataBaseHelper dbhelper;
    SQLiteDatabase db;

    /**
     * Row values for the current table: the keys become column names in createTables and
     * insertBatchData, and insertData and updateData pass the whole map.
     */
    private ContentValues params = new ContentValues();
    private int Id;
    private String tblName;
    /**
     * An empty string means no insert statement is compiled for the current batch; insertBatchData
     * builds one when it finds it empty.
     */
    private String SQL_BATCH_INSERT = "";

    /**
     * Only builds the helper; nothing touches the database until open() is called.
     */
    public DataHandler(Context ctx) {
        this.ctx = ctx;
        this.dbhelper = new DataBaseHelper(ctx);
    }

    /**
     * Embedded class------
     * DatabaseHelper for the creation of the database if not exist
     */
    private static class DataBaseHelper extends SQLiteOpenHelper {
        public DataBaseHelper(Context context) {
            // Raising DATABASE_VERSION above an existing file's version makes the helper call
            // onUpgrade.
            super(context, DATA_BASE_NAME, null, DATABASE_VERSION);
        }

        // Method called during creation of the database
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing statement is printed and swallowed, which also skips any CREATE after it.
            try {
                Log.v("TMC Start DB", "Start DB");
                db.execSQL(TABLE_CREATE);
                db.execSQL(TABLE_CREATE1);

            } catch (SQLException e) {
                e.printStackTrace();

            }
        }

        // Method call when database upgrade
        @Override
        public void onUpgrade(SQLiteDatabase db ,  int oldVersion, int newVersion) {
            Log.v("TMC Upgrading", "Start upgrade");
            // Upgrading discards all rows of both fixed tables; the onCreate call after recreating
            // them is harmless because both CREATE statements use IF NOT EXISTS.
            db.execSQL("DROP TABLE IF EXISTS user;");
            db.execSQL("DROP TABLE IF EXISTS data_fields;");
            db.execSQL(TABLE_CREATE);
            db.execSQL(TABLE_CREATE1);
            onCreate(db);
        }
    }

    //----------------------------//
    //---- Start data method -----//
    //----------------------------//

    public long updateData1(int pid, String name, String prismtype, double x0 , double y0, double z0, double x, double y, double z, String status)
    {
        // Coordinates are stored as text through String.valueOf, e.g. x0 = 1.5 becomes "1.5". The
        // result is the count of rows whose pid equals the argument.
        ContentValues initialValues = new ContentValues();
        initialValues.put(NAME, name);
        initialValues.put(PTYPE, prismtype);
        initialValues.put(X0, String.valueOf(x0));
        initialValues.put(Y0, String.valueOf(y0));
        initialValues.put(Z0, String.valueOf(z0));
        initialValues.put(X1, String.valueOf(x));
        initialValues.put(Y1, String.valueOf(y));
        initialValues.put(Z1, String.valueOf(z));
        initialValues.put(STATUS, status);
        return db.update(tblName, initialValues, PID + " = ?", new String[]{String.valueOf(pid)});
    }

    public long updateBluetooth(String bluetoothts, String bluetoothgsm)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BTOOTHTS, bluetoothts);
        initialValues.put(BTOOTHGSM, bluetoothgsm);
        // A null where clause applies both values to every row in tblName.
        return db.update(tblName, initialValues, null, null);
    }

    public Cursor returnDataprism(String pid)
    {
        // SQLite column names are case-insensitive, so "PID = ?" matches the pid column; rows come
        // back ordered by pid.
        return db.query(tblName, new String[]{PID, NAME, PTYPE, X0, Y0, Z0, X1, Y1, Z1, STATUS}, "PID = ?", new String[]{pid}, null, null, PID);
    }


    /**
     * Drops only the two fixed tables, not the table named by tblName.
     */
    public void dumpBase() {
        Log.v("TMC Start DB", "Start Drop DB");
        db.execSQL(TABLE_DROP);
        db.execSQL(TABLE_DROP1);
    }

    public void createBase() {
        Log.v("TMC Start DB", "Start DB");
        db.execSQL(TABLE_CREATE);
        db.execSQL(TABLE_CREATE1);
        Log.v("TMC Start DB", "Start INDEX DB");
        db.execSQL(TABLE_INDEX);
        db.execSQL(TABLE_INDEX1);
    }

    public void startBatch() {
        SQL_BATCH_INSERT = "";
        // Turning off sync and locking speeds up bulk inserts; endBatch restores both.
        db.execSQL("PRAGMA synchronous=OFF");
        db.setLockingEnabled(false);
    }

    public void execBatch() {
        // Marks the transaction that insertBatchData began as successful. Clearing the statement
        // text makes a later insertBatchData compile a new statement and begin another
        // transaction.
        db.setTransactionSuccessful();
        SQL_BATCH_INSERT = "";
    }

    public void endBatch() {
        SQL_BATCH_INSERT = "";
        // Ends the transaction begun in insertBatchData, committing only if execBatch ran, and
        // closes the statement compiled there.
        db.endTransaction();
        // Requires at least one insertBatchData since startBatch, because that call compiles st
        // and begins the transaction ended above.
        st.close();
        db.setLockingEnabled(true);
        db.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void setBinding(int index , String value) {
        // Binds by 1-based position on st, so a statement must already be compiled.
        st.bindString(index, value);
    }

    //opens the database
    public DataHandler open() {
        // The first writable open creates the file and runs onCreate; returning this allows new
        // DataHandler(ctx).open().
        db = dbhelper.getWritableDatabase();
        return this;
    }
    // Method closes the database connection.
    public void close() {
        // Closes the helper's database, but the db field still points at it, so open() is needed
        // again before further queries.
        dbhelper.close();
    }
    // Creates table if not exist
    public void createTables() {
        // Every params key except "id" becomes a nullable text column after id and pid, in map
        // iteration order. For example, tblName "pts" with keys name and x gives "CREATE TABLE IF
        // NOT EXISTS pts (id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER NULL,name text NULL,x
        // text NULL);". An existing table is left unchanged, so new keys add no columns.
        String CREATE = "CREATE TABLE IF NOT EXISTS " + tblName + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " pid INTEGER NULL";
        String name ;
        try {
            for (Map.Entry<String, Object> valuePairs: this.params.valueSet())
            {
                name = valuePairs.getKey().toString();
                if(!name.equals("id"))
                    CREATE = CREATE + "," +name + " text NULL";
            }
            CREATE = CREATE + ");";
            db.execSQL(CREATE);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    //Method to clear the table.
    public void clearTables() {
        // Removes all rows but keeps the table, unlike dumpTables, which drops it.
        String DELETE = "DELETE FROM " + tblName + ";";
        try {
            db.execSQL(DELETE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    // Method to dump table
    public void dumpTables() {
        String DELETE = "DROP TABLE IF EXISTS " + tblName + ";";
        try {
            db.execSQL(DELETE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    // Method to delete data
    public long deleteData(int id) {
        long i = 0;
        try {
            // Returns the number of rows deleted, or 0 if the delete threw.
            i = db.delete(tblName, ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return i;
    }
    // Method to delete data
    public long deleteMultipleData(String whereClause, String[] whereArgs) {
        long i = 0;
        try {
            // A null whereClause deletes every row of tblName.
            i = db.delete(tblName, whereClause, whereArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return i;
    }
    /**
     * Method to insert data depending on parameters---
     */
    public long insertData() {
        long i = 0;
        try {
            // Returns the new row id; insertOrThrow throws on failure and the catch leaves i at 0.
            i = db.insertOrThrow(tblName, null, this.params);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return i;
    }
    // Method to update data
    public long updateData(long key) {
        long i = 0;
        try {
            // Returns the number of rows whose id equals key, or 0 on an exception; every params
            // key must name an existing column.
            i = db.update(tblName, this.params,
                    ID + " = ?", new String[]{String.valueOf(key)});
        } catch (Exception e) {
            e.printStackTrace();

        }

        return i;
    }
    /**
     * Method to insert batch data----
     * The statement and transaction are prepared on the first call of a batch.
     */
    public long insertBatchData() {
        String placeholders = "";
        long i = 0;
        // Runs only on the first call since the text was last cleared. It builds the column list
        // and placeholders from the params keys in iteration order, e.g. keys a and b on table t
        // give "INSERT INTO t (a,b) VALUES (?,?);".
        if (SQL_BATCH_INSERT.equals("")) {
            SQL_BATCH_INSERT = "INSERT INTO " + tblName + " (";
            placeholders = " VALUES (";
            boolean first = true;
            for (Map.Entry<String, Object> valuePairs : this.params.valueSet()) {
                String key = valuePairs.getKey().toString();
                if (first) {
                    SQL_BATCH_INSERT = SQL_BATCH_INSERT + key;
                    placeholders = placeholders + "?";
                    first = false;
                } else {
                    SQL_BATCH_INSERT = SQL_BATCH_INSERT + "," + key;
                    placeholders = placeholders + ",?";
                }
            }
            SQL_BATCH_INSERT = SQL_BATCH_INSERT + ")" + placeholders + ");";
            st = db.compileStatement(SQL_BATCH_INSERT);
            db.beginTransaction();
        }
        try {
            int index = 0;
            // Later calls reuse the same statement and bind by position, so each row's params must
            // have the same keys in the same iteration order.
            st.clearBindings();
            for (Map.Entry<String, Object> valuePairs : this.params.valueSet()) {
                index += 1;
                Object value = valuePairs.getValue();
                // Every value is bound as text through toString; a null value throws inside the
                // try, so that row is skipped and 0 is returned.
                st.bindString(index, value.toString());
            }
            i = st.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    // Return data count
    public Cursor returnDataCount() {
        Cursor c = null;
        try {
            // Yields one row with a single column named A that holds the row count.
            String[] column = {"count(id) AS A"};
            c = db.query(tblName, column, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // columnNames changes only when a cursor came back, so a failed query leaves the
            // previous names.
            if (c != null)
                columnNames = c.getColumnNames();
        }
        return c;
    }
    // Method return data
    public Cursor returnData() {
        Cursor c = null;
        try {
            // Null columns and selection return every column of every row.
            c = db.query(tblName, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                columnNames = c.getColumnNames();
        }
        return c;
    }
    // Method return multiple data
    public Cursor returnMultipleData(String key, String[] values,
                                     String orderBy) {
        Cursor c = null;
        try {
            // key is a selection whose ? placeholders are filled in order from values; orderBy may
            // be null.
            c = db.query(tblName, null, key, values, null, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                columnNames = c.getColumnNames();
        }
        return c;
    }

    // return column names
    public String[] getColumns() {
        // Reflects whichever of returnDataCount, returnData or returnMultipleData last returned a
        // cursor.
        return columnNames;
    }


    // get the table name
    public String getTblName() {
        return tblName;
    }
    // set table name
    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public String getPara(String name) {
        String para = null;
        // Linear scan that stops at the first matching key. It returns null both for a missing key
        // and for a null value.
        for (Map.Entry<String, Object> valuePairs : params.valueSet()) {
            String key = valuePairs.getKey().toString();
            Object value = valuePairs.getValue();
            if (key.equals(name)) {
                if (value != null)
                    para = value.toString();
                break;
            }
        }
        return para;
    }

    public ContentValues getParams() {
        return params;
    }

    public void clearBindings() {
        // Requires the statement that insertBatchData compiles.
        st.clearBindings();
    }

    public void clearParams() {
        // Replaces the map rather than emptying it, so a map handed to importParams earlier is
        // left untouched.
        this.params = new ContentValues();
    }

    public void importParams(ContentValues cv) {
        // Keeps the caller's object, so later setParams calls write into it.
        this.params = cv;
    }

    public void setParams(String s, Object o) {
        // Chooses the ContentValues.put overload by runtime type; a null o reaches the last branch
        // and is stored as a null value.
        if (o instanceof Integer) {
            this.params.put(s, (Integer) o);
        } else if (o instanceof String) {
            this.params.put(s, (String) o);
        } else if (o instanceof Double) {
            this.params.put(s, (Double) o);
        } else if (o instanceof Long) {
            this.params.put(s, (Long) o);
        } else if (o instanceof Float) {
            this.params.put(s, (Float) o);
        } else if (o instanceof Boolean) {
            this.params.put(s, (Boolean) o);
        } else {
            this.params.put(s, (String) o);
        }
    }

}
