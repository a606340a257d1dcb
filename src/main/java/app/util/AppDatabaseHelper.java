/*
 * Manages an on-device SQLite file seeded from a bundled asset and wraps its row operations with
 * company and user columns taken from SessionManager. open() copies the asset into place when the
 * file is absent and then keeps a handle in the database field, which several other methods
 * reassign from getReadableDatabase(). mergeDataBase() rebuilds the file in stages: a fresh asset
 * copy is opened as the static DB_MIGRATOR, config values and table rows are poured into it, the
 * live file is copied aside as a backup, and the migrator file is copied over the live one.
 * insert, update and delete stamp ids, dates, owner columns and synced = 0 for upload, while
 * updateOrInsert and updateSync write synced = 1 for rows that came from or were confirmed by the
 * server.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

@SuppressLint("SdCardPath")
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "database.db";
    /**
     * Receives a copy of the live file just before the migrator overwrites it;
     * copy_to_migrator_apply deletes it after a successful overwrite, and restoreBackup copies it
     * back over the live file.
     */
    private static final String DB_NAME_BACKUP = "database_backup.db";
    /**
     * Holds the rebuilt database during mergeDataBase; it is deleted and copied fresh from the
     * asset at the start of each merge.
     */
    private static final String DB_NAME_MIGRATOR = "database_migrator.db";
    /**
     * Passed to SQLiteOpenHelper; onCreate and onUpgrade are empty, so changing this number runs
     * no schema changes.
     */
    private static final int DB_VER = 1;

    /**
     * Static so copy_to_migrator_config and copy_to_migrator_data can write to it after
     * mergeDataBase opens it; it is only usable between that open and the close that follows those
     * two calls.
     */
    private static SQLiteDatabase DB_MIGRATOR;

    /**
     * Last handle obtained by open() or by a method that calls getReadableDatabase(); close()
     * shuts it before the helper itself.
     */
    private SQLiteDatabase database;

    private final Context context;

    public AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        // The field stays null until open() or another method assigns it, so close() on a fresh
        // helper only closes the helper.
        if (database != null)
            database.close();
        super.close();
    }

    //Copies the bundled database from the assets folder to the given database file
    public void copyDataBase(String db_name) {
        // Any file already under db_name is truncated by FileOutputStream; an IOException is
        // printed and swallowed, so callers get no signal that the copy did not complete.
        try {
            InputStream mInput = context.getAssets().open("database/"+DB_NAME);

            //Open the empty db as the output stream
            String outFileName = context.getDatabasePath(db_name).getAbsolutePath();
            // On a fresh install the databases folder does not exist yet
            new File(outFileName).getParentFile().mkdirs();
            OutputStream mOutput = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
            byte[] mBuffer = new byte[1024];
            int mLength;
            // read returns -1 only at end of stream, and writing mLength bytes keeps the final
            // partial buffer, e.g. a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while ((mLength = mInput.read(mBuffer)) >= 0) {
                mOutput.write(mBuffer, 0, mLength);
            }

            //Close the streams
            mOutput.flush();
            mInput.close();
            mOutput.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte-for-byte copy that overwrites dst, used to move whole database files between the live,
     * backup and migrator names; IOExceptions propagate to the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
        out.flush();
        in.close();
        out.close();
    }

    /**
     * Context.deleteDatabase also removes the file's journal files; the next open() will copy the
     * asset again.
     */
    public void deleteDataBase() {
        context.deleteDatabase(DB_NAME);
    }

    /**
     * Makes sure the live file exists before SQLiteOpenHelper opens it, so getReadableDatabase
     * opens the bundled data instead of creating an empty database.
     */
    public void open() {
        boolean db_exist = false;

        File database_file = context.getDatabasePath(DB_NAME);
        if(database_file.exists()){
            db_exist = true;
        }

        if(!db_exist){
            Log.e("OPEN", "NO EXISTE; COPIAR");
            copyDataBase(DB_NAME);
        }

        // getReadableDatabase normally returns a writable handle, which is why later writes
        // through this field succeed.
        database = this.getReadableDatabase();
    }

    /**
     * Order matters: the migrator is filled from the live file and closed before the live handle
     * is closed, and the live file is copied to the backup before the migrator overwrites it, so
     * restoreBackup can put the previous file back. The asset supplies the new schema and shipped
     * rows; the old file's rows are inserted into it.
     */
    public void mergeDataBase(){

        File database_migrator_file = context.getDatabasePath(DB_NAME_MIGRATOR);
        // Removes a migrator left by an earlier run before the asset is copied under that name.
        if(database_migrator_file.exists()){
            database_migrator_file.delete();
        }

        copyDataBase(DB_NAME_MIGRATOR);

        DB_MIGRATOR = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME_MIGRATOR).getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
        DB_MIGRATOR.enableWriteAheadLogging();

        copy_to_migrator_config();
        copy_to_migrator_data();

        DB_MIGRATOR.close();

        // The live handle is closed before its file is copied to the backup and then overwritten.
        database.close();

        copy_to_migrator_backup();

        copy_to_migrator_apply();

    }

    /**
     * Carries each non-null appConfig value from the live file into the matching migrator row,
     * leaving db_version and db_date as shipped in the asset. Only existing migrator rows are
     * updated; names missing from the asset's appConfig are not inserted.
     */
    public void copy_to_migrator_config(){
        Cursor cursor;

        database = this.getReadableDatabase();

        //Actualización de datos de configuración en la base migrada
        try {
            cursor = database.rawQuery("SELECT name, value from appConfig where name <> 'db_version' AND name <> 'db_date';", null);
        }catch(Exception ex){
            Log.e("appConfig_exp" , ex.getMessage());
            cursor = database.rawQuery("SELECT key, value from appConfig where key <> 'db_version' AND key <> 'db_date';", null);
        }
        if(cursor.moveToFirst()){
            do{
                // Null values are skipped, so the asset's value for that name stays in place.
                if(!cursor.isNull(1)){

                    String name_val = cursor.getString(0);
                    String value_val = cursor.getString(1);

                    ContentValues cv_s = new ContentValues();
                    cv_s.put("value",  value_val);

                    // update returns the number of rows changed, so a logged 0 means the name was
                    // not in the migrator's appConfig.
                    long result_s = DB_MIGRATOR.update("appConfig", cv_s, " name = '"+name_val+"' ", new String[] {});

                    Log.e("DB_MIGRATION UPDATE", name_val+" = "+value_val+" : "+result_s);

                }
            }while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Copies every row of every live table not listed in AppUtils.table_ignore into the same-named
     * migrator table. It reads the database field without reassigning it, relying on
     * copy_to_migrator_config having set it just before. SQLiteDatabase.insert returns -1 instead
     * of throwing, so a row that fails, e.g. on an id already shipped in the asset, is skipped and
     * the loop goes on.
     */
    public void copy_to_migrator_data(){

        String t_name = "";
        Cursor cursor_tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
        Cursor cursor_results;

        if (cursor_tables.moveToFirst()){
            do{

                t_name = cursor_tables.getString(0);

                if(!Arrays.asList(AppUtils.table_ignore).contains(t_name)){

                    cursor_results = database.rawQuery("SELECT * FROM "+t_name+";", null);


                    if (cursor_results.moveToFirst()){
                        do {
                            ContentValues cv_s = new ContentValues();

                            String [] column_names = cursor_results.getColumnNames();
                            for(int i=0;i<column_names.length;i++){
                                // Null columns are left out of the ContentValues, so the migrator
                                // applies its own column defaults to them.
                                if(!cursor_results.isNull(i)){
                                    switch (column_names[i]){
                                        // img holds image bytes and is read as a blob; every other
                                        // column is copied as text and SQLite's column affinity
                                        // converts it on insert.
                                        case "img":
                                            cv_s.put(column_names[i], cursor_results.getBlob(i));
                                            break;
                                        default:
                                            cv_s.put(column_names[i], cursor_results.getString(i));
                                            break;
                                    }
                                }
                            }

                            DB_MIGRATOR.insert(t_name, null, cv_s);

                        }while(cursor_results.moveToNext());
                    }

                    cursor_results.close();
                }


            }while(cursor_tables.moveToNext());
        }

        cursor_tables.close();

    }

    /**
     * Snapshot of the live file under DB_NAME_BACKUP; errors are logged and swallowed, so
     * mergeDataBase continues to the apply step either way.
     */
    public void copy_to_migrator_backup(){
        File backup_migrator_file = context.getDatabasePath(DB_NAME_BACKUP);
        File old_database_file = context.getDatabasePath(DB_NAME);
        try{
            copy(old_database_file, backup_migrator_file);
        }catch(Exception e){
            Log.e("ERROR DATABASE", ":"+e.getMessage());
            e.printStackTrace();
        }finally {
            Log.e("SUCCESS DATABASE", DB_NAME+" TO "+DB_NAME_BACKUP);
        }
    }

    /**
     * Overwrites the live file with the migrator; the backup is deleted only if that copy returns
     * without an exception, so after a failed overwrite the backup remains for restoreBackup.
     */
    public void copy_to_migrator_apply(){
        File new_migrator_file = context.getDatabasePath(DB_NAME_MIGRATOR);
        File backup_migrator_file = context.getDatabasePath(DB_NAME_BACKUP);
        File old_database_file = context.getDatabasePath(DB_NAME);
        try{
            copy(new_migrator_file, old_database_file);
            if(backup_migrator_file.exists()){
                backup_migrator_file.delete();
            }
        }catch(Exception e){
            Log.e("ERROR DATABASE", ":"+e.getMessage());
            e.printStackTrace();
        }finally {
            Log.e("SUCCESS DATABASE", DB_NAME_MIGRATOR+" TO "+DB_NAME);
        }
    }

    /**
     * Copies the backup over the live file and then deletes the backup; does nothing when no
     * backup exists. database_file points at the backup name and database_backup_file at the live
     * name.
     */
    public void restoreBackup(){

        File database_file = context.getDatabasePath(DB_NAME_BACKUP);

        File database_backup_file = context.getDatabasePath(DB_NAME);

        if(database_file.exists()){
            try {
                copy(database_file, database_backup_file);
                database_file.delete();
            }catch (IOException e){
                e.printStackTrace();
            }
            Log.e("OPEN RESPALDO", "EXISTE; COPIAR");
        }

    }

    /**
     * Tables listed in AppUtils.table_delete lose the row for real, scoped to the session company
     * cid; any other table gets a soft delete through update, setting active = 0 and synced = 0.
     * Returns the number of rows affected. A hard delete that removed something is recorded in
     * cnpr_deleted as a table name and id pair.
     */
    public int delete(String table, String id){

        String n_ticket = "";
        Cursor data_result = null;

        database = this.getReadableDatabase();

        if(Arrays.asList(AppUtils.table_delete).contains(table)){

            // The ticket number is read before the row is deleted, because the refund notes below
            // need it; with several matches the last wins, e.g. ticket 57 gives "#57".
            if(table.equals("cnpr_sales")) {
                data_result = getWritableDatabase().rawQuery("SELECT num_ticket from "+table+" where id = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "';", null);
                if (data_result.moveToFirst()) {
                    do {
                        n_ticket = "#"+data_result.getString(0);
                    } while (data_result.moveToNext());
                }
                data_result.close();
            }

            int r = database.delete(table, " id = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "'", new String[] {});

            if(r > 0) {
                String company_id = SessionManager.getValue(context, "cid");
                // Cascades depend on the table: a deleted category clears id_category on its
                // products, and a deleted sale loses its taxes and details and has its payments
                // reversed.
                switch (table) {
                    case "cnpr_categories":
                        ContentValues cv_sales_cat = new ContentValues();
                        cv_sales_cat.put("id_category", "");
                        update("cnpr_products", " id_category = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "' ", cv_sales_cat);
                        break;
                    case "cnpr_sales":
                        database.delete("cnpr_sales_taxes", " id_sale = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "'", new String[] {});
                        database.delete("cnpr_sales_details", " id_sale = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "'", new String[] {});

                        data_result = getWritableDatabase().rawQuery("SELECT id, id_cashclosing, total,type, db_date from cnpr_sales_payments where id_sale = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "';", null);
                        if (data_result.moveToFirst()) {
                            do {
                                // For a payment attached to a cash closing, two rows are written
                                // before it is deleted: a refund with no closing and the negated
                                // total (150.0 becomes -150.0), and a copy of the original under
                                // the same closing, type and date noted as a removed advance.
                                // Payments without a closing are only deleted.
                                if(!data_result.isNull(1)) {
                                    if (!data_result.getString(1).equals("")) {
                                        ContentValues cv_s = new ContentValues();
                                        cv_s.put("id_sale", "");
                                        cv_s.put("type", "payment_refund");
                                        cv_s.put("note", "Devoluci\u00f3n "+n_ticket);
                                        cv_s.put("total", (Double.valueOf(data_result.getString(2)) * -1));
                                        // insert does not read the sync flag, so these rows are
                                        // stored with synced = 0 like any other insert.
                                        insert("cnpr_sales_payments", cv_s, false);

                                        ContentValues cv_i = new ContentValues();

                                        cv_i.put("id_sale", "");
                                        cv_i.put("id_cashclosing", data_result.getString(1));
                                        cv_i.put("db_date", data_result.getString(4));
                                        cv_i.put("type", data_result.getString(3));
                                        cv_i.put("note", "Anticipo eliminado "+n_ticket);
                                        cv_i.put("total", data_result.getString(2));
                                        insert("cnpr_sales_payments", cv_i, false);
                                    }
                                }
                                // Recursive call: cnpr_sales_payments goes through the same
                                // table_delete check, so the payment is either removed and logged
                                // in cnpr_deleted or soft-deleted.
                                delete("cnpr_sales_payments", data_result.getString(0));
                            } while (data_result.moveToNext());
                        }
                        data_result.close();
                        break;
                }

                ContentValues cv = new ContentValues();
                cv.put("table_name", table);
                cv.put("table_id", id);
                // The two-argument insert stamps id, dates, user, company and synced = 0 on this
                // record as well.
                String result = insert("cnpr_deleted", cv);
                Log.e("RESULT_DELETE", result);
            }

            return r;
        }else{
            ContentValues cv = new ContentValues();
            cv.put("active", 0);
            return update(table, " id = '" + id + "' and id_company = '" + SessionManager.getValue(context, "cid") + "' ", cv);
        }
    }

    /**
     * Fills the bookkeeping columns and inserts, returning the row id, or an empty string when
     * SQLite rejects the row. A missing or empty id is replaced by getNextId, and for cnpr_sales,
     * cnpr_categories, cnpr_sales_payments_cashclosings and cnpr_clients that id is also copied to
     * id_locale. db_date and db_update default to now; id_user, id_company and synced = 0
     * overwrite whatever the caller passed. The sync argument is not read, and the caller's
     * ContentValues is changed in place.
     */
    public String insert(String table, ContentValues cv, boolean sync) {

        String row_id = "";
        database = this.getReadableDatabase();

        if(cv.containsKey("id")){
            row_id = cv.get("id").toString();
        }

        if(row_id.equals("")){
            row_id = getNextId(table);
            Log.e("GETNEXTID", ":"+row_id);
            cv.put("id", row_id);

            if(table.equals("cnpr_sales") || table.equals("cnpr_categories") || table.equals("cnpr_sales_payments_cashclosings") || table.equals("cnpr_clients"))
                cv.put("id_locale", row_id);
        }

        if(!cv.containsKey("db_date")) cv.put("db_date", AppUtils.getCurrentDate(false) );
        if(!cv.containsKey("db_update")) cv.put("db_update", AppUtils.getCurrentDate(false) );

        String user_id = SessionManager.getValue(context, "uid");
        String comp_id = SessionManager.getValue(context, "cid");

        cv.put("id_user", user_id);
        cv.put("id_company", comp_id);
        cv.put("synced", 0); //Por subir
        return (database.insert(table, null, cv) > 0) ? row_id : "";

    }

    public String insert(String table, ContentValues cv) {

        return insert(table, cv, true);

    }

    /**
     * Applies one server record to the local table: a row with the same id (for
     * sys_roles_permissions, the same id, session company and id_role) is updated, otherwise a row
     * is inserted, and either way synced = 1 so it is not uploaded again. Any exception, such as a
     * missing id key, is logged and the record is dropped.
     */
    public void updateOrInsert(String table, JSONObject json_data){

        database = this.getReadableDatabase();

        try{

            Boolean isNew = true;
            String queryDetails = "SELECT * FROM "+table+" where id = ?";
            String[] queryArgs = new String[] {json_data.getString("id")};

            switch (table){
                case "sys_roles_permissions":
                    queryDetails = "SELECT * FROM "+table+" where id = ? and id_company = ? and id_role = ? ";
                    queryArgs = new String[] {json_data.getString("id"), SessionManager.getValue(context, "cid"), json_data.getString("id_role")};
                    break;
            }

            Cursor cdatalocal = database.rawQuery(queryDetails, queryArgs);
            // Only existence matters; the first matching row sets isNew to false.
            if (cdatalocal.moveToFirst()) {
                do {
                    isNew = false;
                } while (cdatalocal.moveToNext());
            }

            cdatalocal.close();

            ContentValues triggerValues = new ContentValues();

            triggerValues.put("synced", 1);

            Iterator<String> iter = json_data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {

                    String val = json_data.getString(key);

                    //Manejo de fotos
                    if(key.equals("img") || key.equals("image")){
                        // Images arrive as base64 text with escaped slashes and line breaks; those
                        // are stripped, the bytes decoded to a bitmap and re-encoded by
                        // AppUtils.getPictureByteOfArray, and a payload that yields no bitmap is
                        // stored as NULL. Images are written for both new and existing rows.
                        String imageString = val.toString().replace("\\", "").replace("\n", "");
                        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if(decodedByte != null){
                            triggerValues.put(key, AppUtils.getPictureByteOfArray(decodedByte));
                        }else{
                            triggerValues.putNull(key);
                        }
                        continue;
                    }else if(key.equals("password") || key.equals("sid")){
                        continue;
                    }else if(key.equals("active") || key.equals("credit_has") || key.equals("done") || key.equals("verified") || key.equals("ticket_name") || key.equals("ticket_address") || key.equals("ticket_img") || key.equals("ticket_phone") || key.equals("ticket_client") || key.equals("ticket_client_address") || key.equals("ticket_payment") || key.equals("ticket_message") || key.equals("ticket_seller")){
                        // true or 1 become 1; anything else, including false or a JSON null read
                        // as text, becomes 0.
                        if(val.equals("true") || val.equals("1")) val = "1"; else val = "0";
                    }else{

                        switch (table){
                            case "sys_roles_permissions":
                                switch (key){
                                    case "value":
                                        // Here only the literal true maps to 1, so a value of 1 is
                                        // stored as 0.
                                        if(val.equals("true")) val = "1"; else val = "0";
                                        break;
                                }
                                break;
                        }

                    }

                    if(isNew){
                        triggerValues.put(key, val.toString());
                    }else{
                        // On update the key columns id and id_company are not rewritten.
                        if(key.equals("id") || key.equals("id_company")){

                        }else{
                            triggerValues.put(key, val.toString());
                        }
                    }

                } catch (Exception e) {
                    Log.e("updateOrInsert_err", e.getMessage());
                    continue;
                }
            }

            if(isNew) {
                database.insert(table, null, triggerValues);

                // A new cnpr_deleted record from the server also deletes the referenced local row,
                // after sqlite_master confirms the named table exists; a record already known
                // locally is only updated and deletes nothing.
                if(table.equals("cnpr_deleted")){

                    Log.e("cnpr_deleted_DEL", json_data.getString("table_name")+" = "+json_data.getString("table_id"));

                    String deleted_table = json_data.getString("table_name");
                    if(isExistingTable(deleted_table)){
                        database.delete(deleted_table, " id = ? ", new String[] {json_data.getString("table_id")});
                    }
                }

            }else {
                String adds_where = "";
                String[] where_args = new String[] {json_data.getString("id")};
                switch (table){
                    case "sys_roles_permissions":
                        adds_where =  " and id_company = ? and id_role = ? ";
                        where_args = new String[] {json_data.getString("id"), SessionManager.getValue(context, "cid"), json_data.getString("id_role")};
                        break;
                }
                database.update(table, triggerValues, " id = ? " + adds_where, where_args);
            }

        }catch (Exception ex){
            Log.e("DBHELPER_UI_ERR", ex.getMessage());
        }
    }

    /**
     * Reads through the database field, so a caller must have set it first.
     */
    private boolean isExistingTable(String name){
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?;", new String[] {name});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public String getCorrectId(String table, String id){
        return id;
    }

    /**
     * Ids are random strings from AppUtils.getRandId rather than sequence values; the table
     * argument is not used.
     */
    public String getNextId(String table){
        return AppUtils.getRandId();
    }

    public int update(String table, String where, ContentValues data){
        return update(table, where, data, true);
    }

    /**
     * Always narrows the caller's where clause to the session company, marks rows unsynced and
     * refreshes db_update unless the caller set it; where_and is not read. Example: "id = '7'"
     * becomes "id = '7'  and  (id_company = 'C') ", while an empty where keeps only the company
     * condition and so touches every row of that company. data is changed in place.
     */
    public int update(String table, String where, ContentValues data, Boolean where_and){

        int result = 0;

        database = this.getReadableDatabase();

        Log.e("DBHELPER_UP", table+" / "+where+" / "+data.toString());

        if(!data.containsKey("db_update")) data.put("db_update", AppUtils.getCurrentDate(false) );

        data.put("synced", 0); //Por subir

        String adds_where = where;
        if(!where.equals("")) adds_where = adds_where + " and ";
        adds_where = adds_where + " (id_company = '" + SessionManager.getValue(context, "cid") + "') ";

        result = database.update(table, data, adds_where, new String[] {});

        Log.e("DBHELPER_UP", "result:'"+result+"'");

        return result;
    }

    /**
     * Renames a locally generated id to a new one and repoints child tables that reference it. The
     * main row is updated through a second helper with only an id match, leaving its synced flag
     * and db_update as they were, while each child update goes through this helper's update() and
     * so is scoped to the company and marked unsynced. For cnpr_sales the old id is kept in
     * id_locale.
     */
    public void updateId(Context c, String table, String id_old, String id_new){

        Log.e("updateId", table+" = "+id_old+" > "+id_new);

        AppDatabaseHelper db = new AppDatabaseHelper(c);

        db.open();

        ContentValues cv = new ContentValues();

        cv.put("id", id_new);
        String adds_where = "";
        if(table.equals("cnpr_sales")){
            cv.put("id_locale", id_old);
        }

        adds_where =  " id = ? ";

        db.getWritableDatabase().update(table, cv, adds_where, new String[] {id_old});

        //Actualizacion en tablas anexas
        switch(table){
            case "cnpr_sales":
                cv = new ContentValues();
                cv.put("id_sale", id_new);

                // The clause already names the company; update() appends the same condition again,
                // which selects the same rows.
                adds_where =  " id_sale = '" + id_old + "' and id_company = '"+SessionManager.getValue(c, "cid")+"' ";

                Log.e("updateId_det", "cnpr_sales_details = "+adds_where);

                update("cnpr_sales_payments", adds_where, cv);

                update("cnpr_sales_details", adds_where, cv);
                update("cnpr_clients_credit", adds_where, cv);
                update("cnpr_sales_taxes", adds_where, cv);
                update("cnpr_warehouse_movements", adds_where, cv);
                break;
            case "cnpr_clients":

                cv = new ContentValues();
                cv.put("id_client", id_new);

                adds_where =  " id_client = '" + id_old + "' and id_company = '"+SessionManager.getValue(c, "cid")+"' ";

                update("cnpr_clients_notes", adds_where, cv);

                update("cnpr_clients_credit", adds_where, cv);

                update("cnpr_sales", adds_where, cv);

                update("cnpr_clients_notes", adds_where, cv);

                break;
            case "cnpr_categories":
                cv = new ContentValues();
                cv.put("id_category", id_new);
                update("cnpr_products", " id_category = '" + id_old + "' and id_company = '" + SessionManager.getValue(c, "cid") + "' ", cv);

                break;

            case "cnpr_sales_payments_cashclosings":

                cv = new ContentValues();
                cv.put("id_cashclosing", id_new);

                // Cash-closing links are limited to the session user as well as the company.
                adds_where = " id_cashclosing = '" + id_old + "' and id_user = '" + SessionManager.getValue(c, "uid") + "' and id_company = '" + SessionManager.getValue(c, "cid") + "' ";
                Log.e("updateId_det", "cnpr_sales_payments = "+adds_where);
                update("cnpr_sales_payments", adds_where, cv);
                break;

            case "cnpr_products":
                cv = new ContentValues();
                cv.put("id_product", id_new);

                adds_where = " id_product = '" + id_old + "' and id_company = '" + SessionManager.getValue(c, "cid") + "' ";

                update("cnpr_sales_details", adds_where, cv);
                update("cnpr_warehouse_movements", adds_where, cv);

                break;
        }

        // Only the second helper is closed; this helper's handle stays open.
        db.close();

    }

    /**
     * Marks one row as synced after upload, matched by id and session company, through a fresh
     * helper from DatabaseOpener that is closed afterwards; unlike update(), db_update is not
     * touched.
     */
    public void updateSync(Context c, String table, String row_id){
        ContentValues triggerValues = new ContentValues();
        triggerValues.put("synced", 1);

        AppDatabaseHelper db = DatabaseOpener.openDatabase(c);

        String where_string = " id = ? and id_company = ?";

        db.getWritableDatabase().update(table, triggerValues, where_string, new String[] {row_id, SessionManager.getValue(c, "cid")});
        db.close();
    }

}
