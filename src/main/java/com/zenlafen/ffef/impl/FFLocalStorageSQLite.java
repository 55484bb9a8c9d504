/*
 * Persists two kinds of data in one SQLite file per database key: a queue of pending operations
 * and a cache of byte arrays. A queued operation becomes one row. Its OBJECT column holds JSON.
 * Its OBJBLOBS column maps member names to temp files written under the app cache directory. Its
 * rowid becomes the operation's local storage ID. Loading rebuilds operations oldest timestamp
 * first, and removal deletes the temp files before the row. Cache rows are keyed by escaped key
 * plus user GUID and are returned only when their stored tag matches.
 */
package com.zenlafen.ffef.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFLocalStorage;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.json.FFBeanSerializer;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The constants below name the tables and columns used by the CREATE statements, the ContentValues
 * keys and the cursor lookups, so renaming one changes the schema and every read and write
 * together.
 */
public class FFLocalStorageSQLite extends SQLiteOpenHelper implements FFLocalStorage{
    /**
     * Schema version handed to SQLiteOpenHelper, which calls onCreate when the database file is
     * new and compares this number with the file's stored version on open.
     */
    private static int VERSION = 1;
    private static String SQL_DB_FILENAME ="FFLocalStorageSQLite";
    private static String SQL_QUEUE_TABLE = "OPERATIONS";
    private static String SQL_CACHE_TABLE = "CACHE";
    private static String SQL_APP_URI_FIELD = "APPURI";
    private static String SQL_SESSIONID_FIELD = "SESSIONID";
    private static String SQL_USERGUID_FIELD = "USERGUID";
    /**
     * Name under which the cursor finds the ROWID that the SELECT statements request explicitly,
     * since SELECT * does not include SQLite's implicit rowid.
     */
    private static String SQL_ROWID_FIELD = "rowid";
    /**
     * Milliseconds since the epoch from Date.getTime; both tables sort by it so older rows come
     * first.
     */
    private static String SQL_TIMESTAMP_FIELD = "TIMESTAMP";
    
    // fields for QueuedOperations
    private static String SQL_QUEUE_METHOD_FIELD = "METHOD";
    private static String SQL_QUEUE_URI_FIELD = "URI";
    private static String SQL_QUEUE_OBJ_FIELD = "OBJECT";
    /**
     * Holds JSON mapping each blob member name to the absolute path of a temp file, or null when
     * the object had no pending blobs.
     */
    private static String SQL_QUEUE_OBJBLOBS_FIELD = "OBJBLOBS"; // for an object's blobs
    /**
     * BLOBSIZE, BLOB, MIME and MEMBERNAME describe the single blob carried by the operation
     * itself, separate from the object's member blobs, and are written only when that blob is
     * present.
     */
    private static String SQL_QUEUE_BLOB_SIZE_FIELD = "BLOBSIZE";
    private static String SQL_QUEUE_BLOB_FIELD = "BLOB";
    private static String SQL_QUEUE_MIME_FIELD = "MIME";
    private static String SQL_QUEUE_MEMBERNAME_FIELD = "MEMBERNAME";
    
    // fields for cache
    private static String SQL_CACHE_KEY_FIELD = "QUERY_NAME";
    /**
     * Length in bytes of CACHED_DATA, written alongside it on each store.
     */
    private static String SQL_CACHE_SIZE_FIELD = "CACHED_SIZE";
    private static String SQL_CACHE_DATA_FIELD = "CACHED_DATA";
    /**
     * Version tag compared with the caller's tag on load; a mismatch is treated as a miss.
     */
    private static String SQL_CACHE_TAG_FIELD = "CACHED_TAG";
    
    /**
     * Used only to locate the cache directory where blob temp files are written.
     */
    private Context context;
    /**
     * Gates the verbose tracing; several messages, such as the CREATE statements and the count of
     * loaded operations, print whatever its value.
     */
    private boolean debug;
    
    /**
     * Each distinct databaseKey opens its own file, so data stored under one key is not seen under
     * another.
     */
    public FFLocalStorageSQLite(String databaseKey, Context context) {
        super(context, databaseName(databaseKey), null, VERSION);
        this.context = context;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public FFLocalStorage setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }
    
    /**
     * Shared by onCreate and wipeAllData. The tables use IF NOT EXISTS but the indexes do not, so
     * this must not run while the indexes still exist; wipeAllData drops the tables first, which
     * in SQLite also drops their indexes.
     */
    private void createTables(SQLiteDatabase db) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + SQL_QUEUE_TABLE + " (" + SQL_TIMESTAMP_FIELD + " INT, "
                + SQL_QUEUE_METHOD_FIELD + " TEXT, " + SQL_QUEUE_OBJ_FIELD + " TEXT, " 
                + SQL_QUEUE_OBJBLOBS_FIELD + " TEXT, " + SQL_QUEUE_URI_FIELD + " TEXT, " 
                + SQL_QUEUE_BLOB_SIZE_FIELD + " INT, " + SQL_QUEUE_BLOB_FIELD + " BLOB, " + SQL_QUEUE_MIME_FIELD + " TEXT, "
                + SQL_QUEUE_MEMBERNAME_FIELD + " TEXT, " + SQL_SESSIONID_FIELD + " TEXT, " 
                + SQL_USERGUID_FIELD + " TEXT, " + SQL_APP_URI_FIELD + " TEXT" + ")";
        System.out.println("FFLocalStorageSQLite.createTables: executing SQL statement: " + stmt);
        db.execSQL(stmt);
        
        // Queue loads filter on APPURI, which this index serves.
        stmt = "CREATE INDEX Index_AppUri ON " + SQL_QUEUE_TABLE + "(" + SQL_APP_URI_FIELD + ")";
        System.out.println("FFLocalStorageSQLite.createTables: executing SQL statement: " + stmt);
        db.execSQL(stmt);
        
        stmt = "CREATE TABLE IF NOT EXISTS " + SQL_CACHE_TABLE + " (" + SQL_TIMESTAMP_FIELD + " INT, "
                + SQL_CACHE_KEY_FIELD + " TEXT, " + SQL_CACHE_SIZE_FIELD + " INT, " + SQL_CACHE_DATA_FIELD + " BLOB, "
                + SQL_CACHE_TAG_FIELD + " TEXT, " + SQL_USERGUID_FIELD + " TEXT " + ")";
        System.out.println("FFLocalStorageSQLite.onCreate: executing SQL statement: " + stmt);
        db.execSQL(stmt);
        
        // Composite index matching the key-plus-user WHERE clause used by cache load, store and
        // remove.
        stmt = "CREATE INDEX Index_CacheKey_UserGuid ON " + SQL_CACHE_TABLE + "(" 
                + SQL_CACHE_KEY_FIELD + ", " + SQL_USERGUID_FIELD + ")";
        System.out.println("FFLocalStorageSQLite.onCreate: executing SQL statement: " + stmt);
        db.execSQL(stmt);
    }
    
    /**
     * DROP TABLE has no IF EXISTS here, so execSQL throws if either table is missing.
     */
    private void dropTables() {
        SQLiteDatabase db = this.getReadableDatabase();
        String stmt = "DROP TABLE " + SQL_QUEUE_TABLE;
        if(isDebug()) System.out.println("FFLocalStorageSQLite.dropTables: executing SQL statement: " + stmt);
        db.execSQL(stmt);
        
        stmt = "DROP TABLE " + SQL_CACHE_TABLE;
        if(isDebug()) System.out.println("FFLocalStorageSQLite.dropTables: executing SQL statement: " + stmt);
        db.execSQL(stmt);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("FFLocalStorageSQLite.onUpgrade called!!!");
    }

    /**
     * For example, key "abc" gives the file name FFLocalStorageSQLite_abc.db, and a null key gives
     * FFLocalStorageSQLite_null.db through string concatenation.
     */
    private static String databaseName(String key){
        String name = SQL_DB_FILENAME+"_"+key+".db";
        System.out.println("Database name is " + name);
        return name;
    }
    
    /**
     * Leaves both tables present but empty, with their indexes rebuilt; queued rows and cached
     * rows are all gone afterwards.
     */
    @Override
    public void wipeAllData() throws FFException {
        dropTables();
        SQLiteDatabase db = this.getReadableDatabase();
        createTables(db);
    }

    /**
     * Removes every queued row for every app URI, not only rows for the current one.
     */
    @Override
    public void wipeQueuedOperations() throws FFException {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("loadQueuedOperationsFromLocalStorage: Error: database is null!");
        }
        String stmt = "DELETE FROM " + SQL_QUEUE_TABLE;
        db.execSQL(stmt);
    }
    
    /**
     * Empties the cache for all keys and all users.
     */
    @Override
    public void wipeCache() throws FFException {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("loadQueuedOperationsFromLocalStorage: Error: database is null!");
        }
        String stmt = "DELETE FROM " + SQL_CACHE_TABLE;
        db.execSQL(stmt);
    }

    /**
     * The placeholders are filled by getCacheWhereArgs, which must supply the key first and the
     * user GUID second to match this order.
     */
    private String getCacheWhereClause(String cacheKey, String userGuid) {
        return SQL_CACHE_KEY_FIELD + " = ?"
                + " AND " + SQL_USERGUID_FIELD + " = ?";
    }

    // bound values for getCacheWhereClause; null is bound as the text "null"
    private String[] getCacheWhereArgs(String cacheKey, String userGuid) {
        return new String[] { String.valueOf(cacheKey), String.valueOf(userGuid) };
    }
    
    // replaces every single quote in the key with %27
    private String escapeSingleQuotes(String key){
        if(key == null){
            return null;
        }
        // A key without quotes is returned as is, so escaping an already escaped key changes
        // nothing. storeDataToCache relies on this when it passes its escaped key into
        // removeDataFromCache, which escapes it again.
        if(!key.contains("'")){
            return key;
        }
        String retVal = key;
        // For example, O'Brien's becomes O%27Brien%27s; a replaced key has no quote left, so the
        // loop ends after one pass.
        while(retVal.contains("'")){
            retVal = retVal.replace("'", "%27");
        }
        if(isDebug()){
            System.out.println("escapeSingleQuotes: " + key + " changed to: " + retVal);
        }
        return retVal;
    }
    
    /**
     * Returns the CACHED_DATA bytes for the key and user. It returns null when no row exists or
     * when the first row's tag differs from the requested tag. Rows are ordered by timestamp, so
     * if several match, the oldest decides.
     */
    @Override
    public byte[] loadDataFromCache(String _cacheKey, String tag, String userGuid) throws FFException {
        byte[] retVal = null;
        
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("loadDataFromCache: Error: database is null!");
        }
        
        // single quotes mess up the SQL statements
        String cacheKey = escapeSingleQuotes(_cacheKey);
        
        String stmt = "SELECT *, ROWID FROM " + SQL_CACHE_TABLE + " WHERE " 
                + getCacheWhereClause(cacheKey, userGuid) + " ORDER BY " + SQL_TIMESTAMP_FIELD;
        if(isDebug()) System.out.println("loadDataFromCache : " + stmt);
        // The values are bound as parameters. Store, load and remove all apply the same escape, so
        // a key like a'b is stored and looked up as a%27b.
        Cursor cursor = db.rawQuery(stmt, getCacheWhereArgs(cacheKey, userGuid));

        // Advance to the first row
        cursor.moveToFirst();

        // Read columns data
        if(isDebug()){
          System.out.println("columns = " + Arrays.asList(cursor.getColumnNames()));
        }
        
        // only the first row is examined
        while(cursor.isAfterLast() == false) {
            // check the tag
            String cachedTag = cursor.getString(cursor.getColumnIndex(SQL_CACHE_TAG_FIELD));
            // Example: a row stored with tag v1 and a request for tag v2 yields null, yet the row
            // stays in the table until the next store or remove for that key and user.
            if(!tag.equals(cachedTag)){
                if(isDebug()){
                    System.out.println("loadDataFromCache: Cache hit for key: " + cacheKey + " userGuid: " + userGuid + " but returning null because cached tag " + cachedTag + " different from required tag " + tag);
                }
                retVal = null;
            }else{
                if(isDebug()){
                    System.out.println("loadDataFromCache: Cache hit for key: " + cacheKey + " userGuid: " + userGuid + " tag: " + tag);
                }
                retVal = cursor.getBlob(cursor.getColumnIndex(SQL_CACHE_DATA_FIELD));
            }
            break;
        }
        cursor.close();

        return retVal;
    }

    /**
     * Replaces rather than adds: earlier rows for the same key and user are deleted first, so
     * normally one row remains per pair. data.length is read, so data must not be null.
     */
    @Override
    public void storeDataToCache(byte[] data, String _cacheKey, String tag, String userGuid) throws FFException {
        if(isDebug()){
            System.out.println("storeDataToCache - cacheKey: " + _cacheKey + " userGuid: " + userGuid);
        }
        
        // single quotes mess up the SQL statements
        String cacheKey = escapeSingleQuotes(_cacheKey);

        // delete existing item
        removeDataFromCache(cacheKey, userGuid);
        
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("saveDataToCache: Error: database is null!");
        }
        // The stored timestamp is the wall-clock time of this call in milliseconds.
        Date now = new Date();

        // Insert a row of values in the table
        ContentValues values = new ContentValues();
        values.put(SQL_TIMESTAMP_FIELD, now.getTime());
        values.put(SQL_USERGUID_FIELD, userGuid);
        values.put(SQL_CACHE_KEY_FIELD, cacheKey);
        values.put(SQL_CACHE_DATA_FIELD, data);
        values.put(SQL_CACHE_SIZE_FIELD, data.length);
        values.put(SQL_CACHE_TAG_FIELD, tag);

        db.insert(SQL_CACHE_TABLE, null, values);
    }

    /**
     * Deletes all rows for the key and user whatever their tag; with no matching rows it does
     * nothing.
     */
    @Override
    public void removeDataFromCache(String _cacheKey, String userGuid) throws FFException {
        if(isDebug()){
            System.out.println("removeDataFromCache - cacheKey: " + _cacheKey + " userGuid: " + userGuid);
        }

        // single quotes mess up the SQL statements
        String cacheKey = escapeSingleQuotes(_cacheKey);
        
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("removeDataFromCache: Error: database is null!");
        }

        // delete existing items
        db.delete(SQL_CACHE_TABLE, getCacheWhereClause(cacheKey, userGuid), getCacheWhereArgs(cacheKey, userGuid));
    }

    /**
     * Rebuilds the queued operations belonging to the current app URI, oldest first. Per-method
     * decoding is handed to the three inflate helpers, then the shared columns and the rowid are
     * copied onto each operation. Any failing row aborts the whole load, so no partial list is
     * returned.
     */
    @Override
    public List<FFQueuedOperation> loadQueuedOperationsFromLocalStorage(ZenlaFen ff) throws FFException {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("loadQueuedOperationsFromLocalStorage: Error: database is null!");
        }
        
        List<FFQueuedOperation> ops = new ArrayList<FFQueuedOperation>();
        String stmt = "SELECT *, ROWID FROM " + SQL_QUEUE_TABLE + " WHERE " 
                + SQL_APP_URI_FIELD + " = ?"
                + " ORDER BY " + SQL_TIMESTAMP_FIELD;
        if(isDebug()) System.out.println("loadQueuedOperationsFromLocalStorage : " + stmt);
        // Only rows written with the same getSslUri value, which
        // storeQueuedOperationToLocalStorage records, are returned; rows from other app URIs in
        // the same file are left in place.
        Cursor cursor = db.rawQuery(stmt, new String[] { ff.getSslUri().toString() });
        
        // Advance to the first row
        cursor.moveToFirst();
        
        // Read columns data
        if(isDebug()){
          System.out.println("columns = " + Arrays.asList(cursor.getColumnNames()));
        }

        int nLoaded = 0;
        // A row that cannot be restored throws out of the loop; the cursor is closed all the same
        try {
            while(cursor.isAfterLast() == false) {
                FFQueuedOperation op = new FFQueuedOperation();

                String method = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_METHOD_FIELD));
                if(isDebug()){
                  System.out.println("method = " + method);
                }
                // An unrecognized METHOD text makes valueOf throw IllegalArgumentException, which
                // also ends the load.
                op.setQueuedMethod(FFQueuedOperation.QueuedMethod.valueOf(method));
            
                String storedJson = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_OBJ_FIELD));
                // This grouping must match the switch in storeQueuedOperationToLocalStorage, since
                // each group reads back the columns its prepare helper wrote.
                switch (op.getQueuedMethod()) {
                    case CREATE_OBJ:
                    case POST_OBJ:
                    case UPDATE_OBJ:
                    case UPDATE_BLOB:
                    case DELETE_OBJ:
                    case DELETE_BLOB:
                        inflateQueuedOpForNonGrabBagMethod(ff, cursor, op, storedJson);
                        break;
                    case GRABBAG_REMOVE:
                    case GRABBAG_ADD:
                        inflateQueuedOpForGrabBagMethod(ff, cursor, op, storedJson);
                        break;
                    case SET_PERMISSION:
                    case SET_DEFAULT_PERMISSION:
                        inflateQueuedOpForPermissionMethod(ff, cursor, op, storedJson);
                        break;
                    default:
                        throw new FFException("Un-handled QueuedMethod " + op.getQueuedMethod());
                }
            
                String appUri = cursor.getString(cursor.getColumnIndex(SQL_APP_URI_FIELD));
                if(isDebug()){
                  System.out.println("appUri = " + appUri);
                }
                op.setAppUri(appUri);

                String sessionId = cursor.getString(cursor.getColumnIndex(SQL_SESSIONID_FIELD));
                if(isDebug()){
                  System.out.println("sessionId = " + sessionId);
                }
                op.setQueuedSessionId(sessionId);

                String userGuid = cursor.getString(cursor.getColumnIndex(SQL_USERGUID_FIELD));
                if(isDebug()){
                  System.out.println("userGuid = " + userGuid);
                }
                op.setQueuedUserGuid(userGuid);

                // Read from the explicitly selected ROWID column; this is the ID that
                // removeQueuedOperationFromLocalStorage later deletes by.
                long rowid = cursor.getInt(cursor.getColumnIndex(SQL_ROWID_FIELD));
                if(isDebug()){
                  System.out.println("rowid = " + rowid);
                }
                op.setQueuedLocalStorageId(rowid);

                // add op to list
                ops.add(op);
            
                // advance to next row
                cursor.moveToNext();
                nLoaded++;
            }
        } finally {
            cursor.close();
        }
        System.out.println("loadQueuedOperationsFromLocalStorage: loaded " + nLoaded + " queued operations");
        
        return ops;
    }
    
    /**
     * Reverses prepareSqlValuesForPermission by parsing the OBJECT column straight into
     * PermissionData with the standard mapper; bad JSON becomes an FFException carrying the stored
     * text.
     */
    private void inflateQueuedOpForPermissionMethod(ZenlaFen ff, Cursor cursor, FFQueuedOperation op, String storedJson) throws FFException {
        ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();

        FFQueuedOperation.PermissionData permissionData;
        try {
            if(isDebug()){
              System.out.println("translating "+ storedJson +" into PermissionData");
            }
            permissionData = mapper.readValue(storedJson, FFQueuedOperation.PermissionData.class);
        }catch (IOException ioe){
            throw new FFException("loadQueuedOperationsFromLocalStorage: exception restoring PermissionData from JSON: " + storedJson, ioe);
        }
        if(isDebug()){
          System.out.println("loadQueuedOperationsFromLocalStorage: PermissionData = " + permissionData);
        }
        op.setPermissionData(permissionData);
    }

    /**
     * Reverses prepareSqlValuesForGrabBag by decoding OBJECT into GrabBagData; a decoding failure
     * becomes an FFException with the stored JSON in its message.
     */
    private void inflateQueuedOpForGrabBagMethod(ZenlaFen ff, Cursor cursor, FFQueuedOperation op, String storedJson) throws FFException {
        ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();

        FFQueuedOperation.GrabBagData gbData;
        try {
            if(isDebug()){
              System.out.println("translating "+ storedJson +" into GrabBagData");
            }
            gbData = mapper.readValue(storedJson, FFQueuedOperation.GrabBagData.class);
        }catch (IOException ioe){
            throw new FFException("loadQueuedOperationsFromLocalStorage: exception restoring GrabBagData from JSON: " + storedJson, ioe);
        }
        if(isDebug()){
          System.out.println("loadQueuedOperationsFromLocalStorage: GrabBagData = " + gbData);
        }
        op.setGrabBagData(gbData);
    }

    /**
     * Reverses prepareSqlValuesForNonGrabBag. The object comes back as a plain map, not as its
     * original class. Metadata is split off and registered with ff under that map, the class name
     * is put back into it, and member blobs are read back from their temp files. The URI and the
     * operation's own blob are restored even when OBJECT is null.
     */
    private void inflateQueuedOpForNonGrabBagMethod(ZenlaFen ff, Cursor cursor, FFQueuedOperation op, String storedJson) throws FFException {
        // A row with no OBJECT text skips object and member-blob restoration entirely.
        if(storedJson != null) {
            ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();

            // deserialize JSON to java object
            Map<String, String> objMap;
            try {
                if (isDebug()) {
                    System.out.println("translating " + storedJson + " into HashMap");
                }
                objMap = mapper.readValue(storedJson, HashMap.class);
            } catch (IOException ioe) {
                throw new FFException("loadQueuedOperationsFromLocalStorage: exception translating JSON into HashMap", ioe);
            }
            if (isDebug()) {
                System.out.println("loadQueuedOperationsFromLocalStorage: objMap = " + objMap);
            }

            // call removeMetaDataFromJsonMap to extract metadata from a map created by deserializing JSON
            FFMetaData obj_md = FFMetaData.removeMetaDataFromJsonMap(objMap);

            // for queued ops, use the map itself as the key into the metadata map
            ff.setMetaDataForObj(obj_md, objMap);
            if (isDebug()) {
                System.out.println("loadQueuedOperationsFromLocalStorage: set metadata " + obj_md + " for obj " + objMap);
            }

            // removeMetaDataFromJsonMap deletes "clazz" so add it back in
            objMap.put("clazz", obj_md.getClazz());
            if (isDebug()) {
                System.out.println("loadQueuedOperationsFromLocalStorage: added 'clazz' back to obj " + objMap);
            }

            op.setQueuedObj(objMap);

            String objBlobs = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_OBJBLOBS_FIELD));
            if (objBlobs != null) {
                // convert JSON to map
                Map<String, String> objBlobsMap;
                try {
                    if (isDebug()) {
                        System.out.println("translating " + objBlobs + " into HashMap");
                    }
                    objBlobsMap = mapper.readValue(objBlobs, HashMap.class);
                } catch (IOException ioe) {
                    throw new FFException("loadQueuedOperationsFromLocalStorage: exception translating JSON into HashMap", ioe);
                }

                // read serialized blob(s) from disk
                Map<String, byte[]> blobs = new HashMap<String, byte[]>();
                // Each entry maps a member name to an absolute temp-file path recorded at store
                // time; a missing or unreadable file aborts the load.
                for (String blobMember : objBlobsMap.keySet()) {
                    String blobFilePath = objBlobsMap.get(blobMember);

                    try {
                        if (isDebug()) {
                            System.out.println("Reading blob from file: " + blobFilePath);
                        }

                        File inputFile = new File(blobFilePath);
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
                        // The file is read in one call into an array sized by the file length; a
                        // short read is turned into an IOException just below and then into an
                        // FFException.
                        int inputFileLength = (int) inputFile.length();
                        byte[] blob = new byte[inputFileLength];
                        int readBytes;
                        try {
                            readBytes = bis.read(blob, 0, inputFileLength);
                        } finally {
                            bis.close();
                        }

                        if (readBytes != inputFileLength) {
                            throw new IOException("Read bytes (" + readBytes + ") does not equal file bytes (" + inputFileLength + ")");
                        }

                        // store blob for this member
                        if (isDebug()) {
                            System.out.println("Setting blob member " + blobMember + " with contents of " + blobFilePath);
                        }
                        blobs.put(blobMember, blob);
                    } catch (IOException ioe) {
                        throw new FFException("loadQueuedOperationsFromLocalStorage: exception reading blob from disk", ioe);
                    }
                }

                op.setQueuedObjBlobs(blobs);
            }
        }
        
        // These columns apply to every method in this group, so they are read outside the
        // null-OBJECT branch.
        String uri = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_URI_FIELD));
        if(isDebug()){
          System.out.println("uri = " + uri);
        }
        op.setQueuedUri(uri);
        
        int blobSize = cursor.getInt(cursor.getColumnIndex(SQL_QUEUE_BLOB_SIZE_FIELD));
        // Rows stored without the operation's own blob have no BLOBSIZE, so the blob, MIME type
        // and member name are restored only when the stored size is positive.
        if(blobSize > 0){
            byte[] blob = cursor.getBlob(cursor.getColumnIndex(SQL_QUEUE_BLOB_FIELD));
            op.setQueuedBlob(blob);

            String mime = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_MIME_FIELD));
            if(isDebug()){
              System.out.println("mime = " + mime);
            }
            op.setQueuedMimeType(mime);

            String member = cursor.getString(cursor.getColumnIndex(SQL_QUEUE_MEMBERNAME_FIELD));
            if(isDebug()){
              System.out.println("member = " + member);
            }
            op.setQueuedMemberName(member);
        }
    }

    /**
     * Writes one operation as a new row and records the generated rowid on the operation, which
     * later removal needs. The per-method helper fills the payload columns, and the shared columns
     * are added afterwards. A single timestamp is used both in the row and as the creation time of
     * any locally made metadata.
     */
    @Override
    public void storeQueuedOperationToLocalStorage(ZenlaFen ff, FFQueuedOperation op) throws FFException {
        if(isDebug()) System.out.println("storeQueuedOperationToLocalStorage : " + op);
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null){
          throw new FFException("storeQueuedOperationToLocalStorage: Error: database is null!");
        }
        
        // A null operation stores nothing, though the database has already been opened.
        if(op == null) return;

        if(isDebug()){
          System.out.println("Database file = " + db.getPath());
        }

        // store op to sqlite database
        Date now = new Date();

        // Insert a row of values in the table
        ContentValues values = new ContentValues();

        switch (op.getQueuedMethod()) {
            case CREATE_OBJ:
            case POST_OBJ:
            case UPDATE_OBJ:
            case UPDATE_BLOB:
            case DELETE_OBJ:
            case DELETE_BLOB:
                prepareSqlValuesForNonGrabBag(ff, op, now, values);
                break;
            case GRABBAG_REMOVE:
            case GRABBAG_ADD:
                prepareSqlValuesForGrabBag(ff, op, now, values);
                break;
            case SET_PERMISSION:
            case SET_DEFAULT_PERMISSION:
                prepareSqlValuesForPermission(ff, op, now, values);
                break;
            default:
                throw new FFException("Un-handled QueuedMethod " + op.getQueuedMethod());
        }
        values.put(SQL_TIMESTAMP_FIELD, now.getTime());
        // Must match the value loadQueuedOperationsFromLocalStorage filters on, or the row is
        // never loaded back.
        values.put(SQL_APP_URI_FIELD, ff.getSslUri().toString());
        values.put(SQL_QUEUE_METHOD_FIELD, op.getQueuedMethod().name());
        values.put(SQL_SESSIONID_FIELD, op.getQueuedSessionId());
        values.put(SQL_USERGUID_FIELD, op.getQueuedUserGuid());

        // SQLiteDatabase.insert returns -1 on failure. That value is still set on the operation,
        // and removeQueuedOperationFromLocalStorage rejects it.
        long insertId = db.insert(SQL_QUEUE_TABLE, null, values);
        op.setQueuedLocalStorageId(insertId);
        if(insertId == -1){
          throw new FFException("storeQueuedOperationToLocalStorage: Error: the operation could not be inserted");
        }
        if(isDebug()){
          System.out.println("storeQueuedOperationToLocalStorage: set local storage ID to " + insertId);
        }
    }
    
    /**
     * Serializes PermissionData with the standard mapper into OBJECT; no other payload column is
     * set, so BLOBSIZE stays empty for these rows.
     */
    private void prepareSqlValuesForPermission(ZenlaFen ff, FFQueuedOperation op, Date now, ContentValues values) throws FFException {
        FFQueuedOperation.PermissionData permissionData = op.getPermissionData();
        String json;
        try {
            json = ff.getObjectMapper().getStandardMapper().writeValueAsString(permissionData);
            if(isDebug()) System.out.println("serialized Permission data = " + json);
        }catch (IOException ioe){
          throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing permission op data: " + permissionData.toString(), ioe);
        }
        values.put(FFLocalStorageSQLite.SQL_QUEUE_OBJ_FIELD, json);
    }

    /**
     * Same as the permission case for GrabBagData; the resulting JSON is what
     * inflateQueuedOpForGrabBagMethod decodes.
     */
    private void prepareSqlValuesForGrabBag(ZenlaFen ff, FFQueuedOperation op, Date now, ContentValues values) throws FFException {
        FFQueuedOperation.GrabBagData gbData = op.getGrabBagData();
        String json;
        try {
            json = ff.getObjectMapper().getStandardMapper().writeValueAsString(gbData);
            if(isDebug()) System.out.println("serialized GrabBag data = " + json);
        }catch (IOException ioe){
          throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing grabbag op data: " + gbData.toString(), ioe);
        }
        values.put(FFLocalStorageSQLite.SQL_QUEUE_OBJ_FIELD, json);
    }
    
    /**
     * Serializes the queued object with its metadata folded into the JSON, then writes any pending
     * member blobs to temp files and records their paths.
     */
    private void prepareSqlValuesForNonGrabBag(ZenlaFen ff, FFQueuedOperation op, Date now, ContentValues values) throws FFException {
        Object obj = op.getQueuedObj();
        String serializedObj;
        // check if obj has metadata; if not make it up
        FFMetaData md = ff.getMetaDataForObj(obj);
        // An object without metadata gets local metadata: a random GUID, a URL of the form LOCAL/
        // followed by that GUID, version 1, the logged-in user, the current time, and the clazz
        // derived from the object's class name.
        if (md == null) {
            md = new FFMetaData();
            md.setFfLocalMetaData(true);
            md.setGuid(UUID.randomUUID().toString());
            md.setFfUrl("LOCAL/" + md.getGuid());
            md.setObjVersion(1);
            md.setCreatedBy(ff.getLoggedInUserGuid());
            md.setCreatedAt(now);
            md.setClazz(FFObjectMapper.getClazzFromClassName(obj.getClass().getName()));
            if(isDebug()){
                System.out.println("Set metadata " + md + " for obj " + obj);
            }
            ff.setMetaDataForObj(md, obj);
        }
        try {
            // serialize to JSON and store in sqlite
            String json = ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(obj);
            ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();
            Map jsonMap = mapper.readValue(json, HashMap.class);
            md.addToJsonMap(jsonMap);
            serializedObj = mapper.writeValueAsString(jsonMap);
            if(isDebug()) System.out.println("serializedObj = " + serializedObj);
        }catch (IOException ioe){
          throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing object: " + ioe.toString(), ioe);
        }
        
        // handle any blobs in the object
        String serializedBlobs = null;
        // Null means the object has no pending blobs, so OBJBLOBS is stored as null, which the
        // load side checks for.
        HashMap<String, byte[]> pendingBlobs = FFBeanSerializer.getPendingBlobs(obj);
        if (pendingBlobs != null) {
            // write blobs from memory to temp files on disk 
            // store a map of blob-field -> temp file name
            HashMap<String, String> blobFileMap = new HashMap<String, String>(pendingBlobs.size());
            for(String blobFieldName : pendingBlobs.keySet()){
                byte[] blob = pendingBlobs.get(blobFieldName);
                
                // write blob to disk
                File outputDir = context.getCacheDir();
                try {
                    // createTempFile picks a unique blob*.dat name in the cache directory, so two
                    // blobs never share a file. The absolute path is what gets stored, and
                    // removeQueuedOperationFromLocalStorage deletes the file later.
                    File outputFile = File.createTempFile("blob", ".dat", outputDir);
                    System.out.println("Writing blob to file: " + outputFile.getAbsolutePath());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                    try {
                        bos.write(blob);
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    blobFileMap.put(blobFieldName, outputFile.getAbsolutePath());
                }catch(IOException ioe){
                    String msg = "storeQueuedOperationToLocalStorage: error writing blob to disk: " + ioe.getLocalizedMessage();
                    System.err.println(msg);
                    // A failed write aborts the store before any row is inserted.
                    throw new FFException(msg, ioe);
                }
            }
            // serialize the map
            try {
                serializedBlobs = ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(blobFileMap);
                if(isDebug()) System.out.println("serializedBlobs = " + serializedBlobs);
            }catch (IOException ioe){
                throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing blobs for object: " + ioe.toString(), ioe);
            }
                
        }
        values.put(FFLocalStorageSQLite.SQL_QUEUE_OBJ_FIELD, serializedObj);
        values.put(FFLocalStorageSQLite.SQL_QUEUE_OBJBLOBS_FIELD, serializedBlobs);
        values.put(FFLocalStorageSQLite.SQL_QUEUE_URI_FIELD, op.getQueuedUri());
        // The operation's own blob columns are set only when it has one, which is what the load
        // side's positive BLOBSIZE check relies on.
        if(op.getQueuedBlob() != null){
            values.put(FFLocalStorageSQLite.SQL_QUEUE_BLOB_SIZE_FIELD, op.getQueuedBlob().length);
            values.put(FFLocalStorageSQLite.SQL_QUEUE_BLOB_FIELD, op.getQueuedBlob());
            values.put(FFLocalStorageSQLite.SQL_QUEUE_MIME_FIELD, op.getQueuedMimeType());
            values.put(FFLocalStorageSQLite.SQL_QUEUE_MEMBERNAME_FIELD, op.getQueuedMemberName());
        }
    }

    /**
     * Deletes every temp file listed in the row's OBJBLOBS map, then deletes the row with the
     * operation's rowid. An ID of -1, as set after a failed insert, is rejected before any query
     * runs.
     */
    @Override
    public void removeQueuedOperationFromLocalStorage(ZenlaFen ff, FFQueuedOperation op) throws FFException {
        if(isDebug()) System.out.println("removeQueuedOperationFromLocalStorage : " + op);
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null){
          throw new FFException("FFLocalStorageSQLite.removeQueuedOperationFromLocalStorage: Error: database is null!");
        }
        
        long rowid = op.getQueuedLocalStorageId();

        if(rowid == -1){
            throw new FFException("FFLocalStorageSQLite.removeQueuedOperationFromLocalStorage: Error: operation has no local storage ID");
        }
                
        // find records which match where clause
        String stmt = "SELECT " + SQL_QUEUE_OBJBLOBS_FIELD + " FROM " + SQL_QUEUE_TABLE + " WHERE ROWID = " + rowid;
        Cursor cursor = db.rawQuery(stmt, null);
        if(cursor.getCount() > 1){
            System.out.println("FFLocalStorageSQLite.removeQueuedOperationFromLocalStorage: Warning: deleting multiple records!");
        }
        
        // delete blob temp file(s) for serialized blob(s) in op
        // these are stored as a map of fieldName -> filePath
        // loop through records and remove blobs stored on disk
        cursor.moveToFirst();
        // Temp blob files are deleted before the row. If the blob map cannot be parsed, the
        // exception leaves the row in place, and the cursor is closed all the same.
        try {
            while(cursor.isAfterLast() == false) {
                String serializedBlobs = cursor.getString(cursor.getColumnIndex(FFLocalStorageSQLite.SQL_QUEUE_OBJBLOBS_FIELD));
                if(serializedBlobs != null){
                    // deserialize into a map
                    Map<String, String> blobFiles;
                    try {
                        System.out.println("Trying to deserialize: " + serializedBlobs);
                        // Uses the deserialization mapper, while the load path reads the same JSON
                        // with the standard mapper.
                        blobFiles = ff.getObjectMapper().getObjMapperForDeserialization().readValue(serializedBlobs, HashMap.class);
                    }catch(IOException ioe){
                        throw new FFException("removeQueuedOperationFromLocalStorage: error deserializing object map", ioe);
                    }
                    for(String blobMember : blobFiles.keySet()){
                        String path = blobFiles.get(blobMember);
                        if(isDebug()) System.out.println("Deleting blob file " + path + " for member " + blobMember);
                    
                        // file exists?
                        File blobFile = new File(path);
                        // A file that is already gone is logged and skipped, so removal still goes
                        // on to delete the row.
                        if(blobFile.exists() == true){
                            blobFile.delete();
                        }else{
                            System.out.println("removeQueuedOperationFromLocalStorage: Warning: cannot find blob file " + path);
                        }
                    }
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        
        // delete records which match where clause
        if(isDebug()) System.out.println("Deleting record with rowid = " + rowid);
        // If no row has this rowid, the delete affects nothing and raises no error.
        db.delete(SQL_QUEUE_TABLE, "ROWID = " + rowid, null);
    }
}
