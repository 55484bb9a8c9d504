/*
 * Keeps queued operations in an SQLite table, one row per operation, so they persist across runs.
 * storeQueuedOperationToLocalStorage turns the object and its metadata into JSON. It writes the
 * object's pending blobs to temp files in the cache dir, records their paths as JSON, and inserts
 * a row whose rowid becomes the op's local storage ID. loadQueuedOperationsFromLocalStorage
 * rebuilds the ops in timestamp order, reattaching metadata and reading the blob files back.
 * removeQueuedOperationFromLocalStorage deletes an op's blob files and then its row by that ID.
 * The database file name comes from the base URI's host and path plus the key.
 */
package com.zenlafen.ffef.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFQueuedOperation;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.json.FFBeanSerializer;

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

public class FFLocalQueuedOperationStore extends SQLiteOpenHelper
{
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade rather than onCreate
     * on an existing file.
     */
    private static int    VERSION                = 1;
    private static String SQL_DB_FILENAME        = "queuedOperations";
    private static String SQL_TABLE              = "OPERATIONS";
    private static String SQL_TIMESTAMP_FIELD    = "TIMESTAMP";
    private static String SQL_METHOD_FIELD       = "METHOD";
    private static String SQL_OBJ_FIELD          = "OBJECT";
    private static String SQL_OBJBLOBS_FIELD     = "OBJBLOBS";
    private static String SQL_URI_FIELD          = "URI";
    private static String SQL_BLOB_SIZE_FIELD    = "BLOBSIZE";
    private static String SQL_BLOB_FIELD         = "BLOB";
    private static String SQL_MIME_FIELD         = "MIME";
    private static String SQL_MEMBERNAME_FIELD   = "MEMBERNAME";
    private static String SQL_SESSIONID_FIELD    = "SESSIONID";
    private static String SQL_USERGUID_FIELD     = "USERGUID";
    /**
     * SQLite's implicit row id, which is not a declared column, so the load query selects ROWID
     * explicitly for it to appear in the cursor.
     */
    private static String SQL_ROWID_FIELD        = "rowid";
    private static String SQL_ALL_FIELDS[]       = new String[] { SQL_TIMESTAMP_FIELD, SQL_METHOD_FIELD, SQL_OBJ_FIELD, SQL_OBJBLOBS_FIELD, SQL_URI_FIELD, SQL_BLOB_SIZE_FIELD, SQL_BLOB_FIELD, SQL_MIME_FIELD, SQL_MEMBERNAME_FIELD, SQL_SESSIONID_FIELD, SQL_USERGUID_FIELD, "ROWID" };
    /**
     * Constants follow the CREATE TABLE column order, so each ordinal equals the column's index in
     * a SELECT * result, with ROWID after USERGUID.
     */
    private enum SQLRowPosition { TIMESTAMP, METHOD, OBJ, OBJBLOBS, URI, BLOBSIZE, BLOB, MIMETYPE, MEMBERNAME, SESSIONID, USERGUID };

    /**
     * Supplies the base URI, debug flag, object mappers, the object-to-metadata registry and the
     * logged-in user and session.
     */
    private ZenlaFen ff;
    private Context context;
    private String key;

    public Object getContext()
    {
        return context;
    }
    
    public String getKey()
    {
        return key;
    }

    /**
     * The context arrives as Object and is cast to Context, so any other type throws
     * ClassCastException in the super call. databaseName is static because it must run before the
     * fields are set.
     */
    public FFLocalQueuedOperationStore(ZenlaFen ff, String key, Object context)
    {
        super((Context) context, FFLocalQueuedOperationStore.databaseName(ff, key), null, VERSION);
        this.ff = ff;
        this.context = (Context) context;
        this.key = key;
    }
    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        String sql_stmt;

        // IF NOT EXISTS makes this a no-op on an existing table. Columns a row is not given stay
        // NULL; the four blob columns are only filled when the op carries a blob.
        sql_stmt = "CREATE TABLE IF NOT EXISTS " + SQL_TABLE + " (" +
                                    SQL_TIMESTAMP_FIELD + " INT, " +
                                    SQL_METHOD_FIELD + " TEXT, " +
                                    SQL_OBJ_FIELD + " TEXT, " +
                                    SQL_OBJBLOBS_FIELD + " TEXT, " +
                                    SQL_URI_FIELD + " TEXT, " +
                                    SQL_BLOB_SIZE_FIELD + " INT, " +
                                    SQL_BLOB_FIELD + " BLOB, " +
                                    SQL_MIME_FIELD + " TEXT, " +
                                    SQL_MEMBERNAME_FIELD + " TEXT, " +
                                    SQL_SESSIONID_FIELD + " TEXT, " + 
                                    SQL_USERGUID_FIELD + " TEXT" +
                                    ")";
        if(ff.isDebug()) System.out.println("FFLocalQueuedOperationStore.onCreate: executing SQL statement: " + sql_stmt);
        sqLiteDatabase.execSQL(sql_stmt);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // Rows and schema are left as they are on a version change.
        System.out.println("FFLocalQueuedOperationStore.onUpgrade called!!!");
    }
    
    /**
     * Slashes are stripped from the path. For example, host h, path /a/b/ and key k give
     * queuedOperations_h_ab_k.db, so each key gets its own file under the same base URI.
     */
    private static String databaseName(ZenlaFen ff, String key)
    {
        String host = ff.getBaseUri().getHost();
        String path = ff.getBaseUri().getPath().replaceAll("/","");
        String name = SQL_DB_FILENAME + "_" + host + "_" + path + "_" + key + ".db";
        System.out.println("Database name is " + name);
        return name;
    }
    
    /**
     * Deletes every row but leaves on disk any blob files named in the OBJBLOBS column.
     */
    public void wipeDB() throws FFException
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null)
            {
            throw new FFException("loadQueuedOperationsFromLocalStorage: Error: database is null!");
            }
        db.execSQL("DELETE FROM " + SQL_TABLE);
    }

    /**
     * Returns one op per row, oldest timestamp first. Any row that fails to restore (bad method
     * name, bad JSON, unreadable blob file) aborts the whole load, and no partial list is
     * returned.
     */
    public List<FFQueuedOperation> loadQueuedOperationsFromLocalStorage() throws FFException
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null)
            {
            throw new FFException("loadQueuedOperationsFromLocalStorage: Error: database is null!");
            }
        
        List<FFQueuedOperation> ops;
        ops = new ArrayList<FFQueuedOperation>();
        
        String stmt;
        // TIMESTAMP is the store time in milliseconds, so this replays ops in the order they were
        // stored.
        stmt = "SELECT *, ROWID FROM " + SQL_TABLE + " ORDER BY " + SQL_TIMESTAMP_FIELD;
        Cursor cursor;
        cursor = db.rawQuery(stmt, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        
        if(ff.isDebug()) System.out.println("columns = " + Arrays.asList(cursor.getColumnNames()));

        int nLoaded = 0;
        // A row that cannot be restored throws out of the loop; the cursor is closed all the same
        try
        {
            while(cursor.isAfterLast() == false)
            {
                FFQueuedOperation op;
                // Starts with every field null; the columns below fill it by setter.
                op = new FFQueuedOperation(null, null, null);
            
                // The timestamp is read but not used
                cursor.getLong(cursor.getColumnIndex(SQL_TIMESTAMP_FIELD));
            
                String method;
                method = cursor.getString(cursor.getColumnIndex(SQL_METHOD_FIELD));
                if(ff.isDebug()) System.out.println("method = " + method);
                // The stored text is the enum constant name written by store, and valueOf needs an
                // exact match.
                op.setQueuedMethod(FFQueuedOperation.QueuedMethod.valueOf(method));

                String obj;
                obj = cursor.getString(cursor.getColumnIndex(SQL_OBJ_FIELD));
                if(obj != null)
                    {
                    Map<String, String> objMap;
                    ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();
                    try
                        {
                        if(ff.isDebug()) System.out.println("translating " + obj + " into HashMap");
                        // The object comes back as a plain map, not its original class.
                        objMap = mapper.readValue(obj, HashMap.class);
                        }
                    catch (IOException e)
                        {
                        throw new FFException("loadQueuedOperationsFromLocalStorage: exception translating JSON into HashMap", e);
                        }
                    if(ff.isDebug()) System.out.println("loadQueuedOperationsFromLocalStorage: objMap = " + objMap);
                    // Need to fetch meta data and reset on object
                    FFMetaData obj_md = FFMetaData.removeMetaDataFromJsonMap(objMap);
                    // Registering the metadata against the map itself lets a later
                    // getMetaDataForObj on the queued object find it.
                    ff.setMetaDataForObj(obj_md, objMap);
                    if(ff.isDebug()) System.out.println("loadQueuedOperationsFromLocalStorage: set metadata " + obj_md + " for obj " + objMap);
                    op.setQueuedObj(objMap);

                    // Blob paths are only looked at when the row has an object.
                    String objBlobs = cursor.getString(cursor.getColumnIndex(SQL_OBJBLOBS_FIELD));
                    if(objBlobs != null)
                    {
                        Map<String, String> objBlobsMap;
                        try
                        {
                            if(ff.isDebug()) System.out.println("translating " + objBlobs + " into HashMap");
                            objBlobsMap = mapper.readValue(objBlobs, HashMap.class);
                        }
                        catch (IOException e)
                        {
                            throw new FFException("loadQueuedOperationsFromLocalStorage: exception translating JSON into HashMap", e);
                        }
                    
                        Map<String, byte[]> blobs = new HashMap<String, byte[]>();
                        for(String blobMember : objBlobsMap.keySet())
                        {
                            String blobFilePath = objBlobsMap.get(blobMember);
                            try
                            {
                                if(ff.isDebug()) System.out.println("Reading blob from file: " + blobFilePath);
                                File inputFile = new File(blobFilePath);
                                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
                                // The buffer is sized to the file, and the single read below must
                                // fill it.
                                int inputFileLength = (int)inputFile.length();
                                byte [] blob = new byte[inputFileLength];
                                int readBytes;
                                try
                                {
                                    // One read call only. A short read throws below, while an
                                    // empty file reads 0 of 0 bytes and yields an empty array.
                                    readBytes = bis.read(blob, 0, inputFileLength);
                                }
                                finally
                                {
                                    bis.close();
                                }
                                if(readBytes != inputFileLength)
                                    throw new IOException("Read bytes (" + readBytes + ") does not equal file bytes (" + inputFileLength + ")");
                                else
                                    {
                                    if(ff.isDebug()) System.out.println("Setting blob member " + blobMember + " with contents of " + blobFilePath);
                                    blobs.put(blobMember, blob);
                                    }
                            }
                            catch (IOException e)
                            {
                                // A missing or short blob file fails the whole load, not just this
                                // op.
                                throw new FFException("loadQueuedOperationsFromLocalStorage: exception reading blob from disk", e);
                            }
                        }
                        op.setQueuedObjBlobs(blobs);
                    }
                    }
            
                String uri;
                uri = cursor.getString(cursor.getColumnIndex(SQL_URI_FIELD));
                if(ff.isDebug()) System.out.println("uri = " + uri);
                op.setQueuedUri(uri);

                int blobSize;
                // Rows stored without a blob hold NULL here, which SQLite converts to 0, so the
                // blob, mime and member columns are skipped.
                blobSize = cursor.getInt(cursor.getColumnIndex(SQL_BLOB_SIZE_FIELD));
                // A blob of length 0 is stored with BLOBSIZE 0, so it is also skipped, and the
                // op's blob stays null after loading.
                if(blobSize > 0)
                    {
                    byte[] blob;
                    blob = cursor.getBlob(cursor.getColumnIndex(SQL_BLOB_FIELD));
                
                    op.setQueuedBlob(blob);

                    String mime;
                    mime = cursor.getString(cursor.getColumnIndex(SQL_MIME_FIELD));
                    if(ff.isDebug()) System.out.println("mime = " + mime);
                    op.setQueuedMimeType(mime);
                
                    String member;
                    member = cursor.getString(cursor.getColumnIndex(SQL_MEMBERNAME_FIELD));
                    if(ff.isDebug()) System.out.println("member = " + member);
                    op.setQueuedMemberName(member);
                    }
            
                String sessionId;
                sessionId = cursor.getString(cursor.getColumnIndex(SQL_SESSIONID_FIELD));
                // Only whether a session ID is present is logged, not its value.
                if(ff.isDebug()) System.out.println("sessionId present = " + (sessionId != null));
                op.setQueuedSessionId(sessionId);

                String userGuid;
                userGuid = cursor.getString(cursor.getColumnIndex(SQL_USERGUID_FIELD));
                if(ff.isDebug()) System.out.println("userGuid = " + userGuid);
                op.setQueuedUserGuid(userGuid);

                long rowid;
                // This ID is what removeQueuedOperationFromLocalStorage deletes by.
                rowid = cursor.getInt(cursor.getColumnIndex(SQL_ROWID_FIELD));
                if(ff.isDebug()) System.out.println("rowid = " + rowid);
                op.setQueuedLocalStorageId(rowid);

                ops.add(op);
                // The cursor is advanced only after the op is added, so a row that throws is never
                // counted in nLoaded.
                cursor.moveToNext();
                nLoaded++;
            }
        }
        finally
        {
            cursor.close();
        }
        
        System.out.println("loadQueuedOperationsFromLocalStorage: loaded " + nLoaded + " queued operations");
        
        return ops;
    }
    
    /**
     * On success the op carries the new rowid as its local storage ID. A failure at any step
     * throws FFException, and no row is inserted.
     */
    public void storeQueuedOperationToLocalStorage(FFQueuedOperation op) throws FFException
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null)
            {
            throw new FFException("storeQueuedOperationToLocalStorage: Error: database is null!");
            }
        
        // A null op is ignored, but only after the database has been opened.
        if(op == null)
            {
            return; // Not an error condition
            }
    	
    	if(ff.isDebug()) System.out.println("Database file = " + db.getPath());

        // timestamp
        Date now = new Date();

        // obj
        Object obj = op.getQueuedObj();
        FFMetaData md = ff.getMetaDataForObj(obj);
        if(null == md)
            {
            // This must be an object that was added in queued mode, ergo metadata is not present
            // instantiate meta-data stuff as we want it, 
            md = new FFMetaData();
            md.setFfLocalMetaData(true);
            md.setGuid(UUID.randomUUID().toString());
            // The LOCAL/ prefix plus a fresh GUID gives objects created offline a URL of their
            // own.
            md.setFfUrl("LOCAL/" + md.getGuid());
            md.setObjVersion(1);
            md.setCreatedBy(ff.getLoggedInUser().getGuid());
            md.setCreatedAt(now);
            if(ff.isDebug()) System.out.println("Set metadata " + md + " for obj " + obj);
            // Registering it means a later store of the same object reuses this metadata instead
            // of making a new GUID.
            ff.setMetaDataForObj(md, obj);
            }
        
        String serializedObj;
        try
            {
            // The object is written, parsed back into a map and written again so the metadata can
            // be added as JSON fields. Load reverses this with removeMetaDataFromJsonMap.
            String json = ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(obj);
            ObjectMapper mapper = ff.getObjectMapper().getStandardMapper();
            Map jsonMap = mapper.readValue(json, HashMap.class);
            md.addToJsonMap(jsonMap);
            serializedObj = mapper.writeValueAsString(jsonMap);
            if(ff.isDebug()) System.out.println("serializedObj = " + serializedObj);
            }
        catch(IOException e)
        {
            throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing object: " + e.toString(), e);
        }
        
        String serializedBlobs = null;
        // A null map means the object has no pending blobs, and OBJBLOBS stays NULL.
        HashMap<String, byte[]> pendingBlobs = FFBeanSerializer.getPendingBlobs(obj);
        HashMap<String, String> blobFileMap = null;
        if(pendingBlobs != null)
        {
            blobFileMap = new HashMap<String, String>(pendingBlobs.size());
            for(String blobFieldName : pendingBlobs.keySet())
            {
                byte[] blob = pendingBlobs.get(blobFieldName);
                File outputDir = context.getCacheDir();
                File outputFile;
                try
                {
                    // createTempFile gives each blob a unique file in the cache dir. Only
                    // removeQueuedOperationFromLocalStorage deletes these files again.
                    outputFile = File.createTempFile("blob", ".dat", outputDir);
                    if(ff.isDebug()) System.out.println("Writing blob to file: " + outputFile.getAbsolutePath());
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                    try
                    {
                        bos.write(blob);
                        bos.flush();
                    }
                    finally
                    {
                        bos.close();
                    }
                    // success - we'll stuff the filename in our map instead of bytes
                    blobFileMap.put(blobFieldName, outputFile.getAbsolutePath());
                }
                catch (IOException e)
                {
                    // A write failure aborts the store, so the op is not stored without that blob.
                    System.err.println("storeQueuedOperationToLocalStorage: error writing blob to disk: " + e.getLocalizedMessage());
                    throw new FFException("storeQueuedOperationToLocalStorage: error writing blob to disk", e);
                }
            }
            try
            {
                // Stored as a field-name-to-absolute-path map. For example, one blob field photo
                // gives {"photo": path of its temp file}. Load reads each path back into a byte
                // array under the same field name.
                serializedBlobs = ff.getObjectMapper().getObjMapperForSerialization().writeValueAsString(blobFileMap);
                if(ff.isDebug()) System.out.println("serializedBlobs = " + serializedBlobs);
            }
            catch(IOException e)
            {
                throw new FFException("storeQueuedOperationToLocalStorage: IO exception while serializing blobs for object: " + e.toString(), e);
            }
        }

        // Put all values in a ContentValues object
        ContentValues values = new ContentValues();
        values.put(SQL_TIMESTAMP_FIELD, now.getTime());
        values.put(SQL_METHOD_FIELD, op.getQueuedMethod().name());
        values.put(SQL_OBJ_FIELD, serializedObj);
        values.put(SQL_OBJBLOBS_FIELD, serializedBlobs);
        values.put(SQL_URI_FIELD, op.getQueuedUri());
        // The session and user are taken from the current login, not from the op.
        values.put(SQL_SESSIONID_FIELD, ff.getLoggedInSessionId());
        values.put(SQL_USERGUID_FIELD, ff.getLoggedInUser().getGuid());
    
        // ... and only store blob etc if blob is not null
        if(op.getQueuedBlob() != null)
            {
            // BLOBSIZE lets load decide from one integer whether to read the blob, mime and member
            // columns.
            values.put(SQL_BLOB_SIZE_FIELD, op.getQueuedBlob().length);
            values.put(SQL_BLOB_FIELD, op.getQueuedBlob());
            values.put(SQL_MIME_FIELD, op.getQueuedMimeType());
            values.put(SQL_MEMBERNAME_FIELD, op.getQueuedMemberName());
            }
        
        // Insert the data, and get the local storage ID for this operation
        long insertId = db.insert(SQL_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        if(insertId == -1)
            {
            throw new FFException("storeQueuedOperationToLocalStorage: Error: the operation could not be inserted");
            }

        // Set the local storage ID in the op object, so we can remove it from storage later
        op.setQueuedLocalStorageId(insertId);
        if(ff.isDebug()) System.out.println("storeQueuedOperationToLocalStorage: set local storage ID to " + insertId);
    }
    
    /**
     * Blob files are removed before the row. If the blob map cannot be parsed, FFException is
     * thrown and both the files and the row stay.
     */
    public void removeQueuedOperationFromLocalStorage(FFQueuedOperation op) throws FFException
    {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db == null)
            {
            throw new FFException("FFLocalQueuedOperationStore.removeQueuedOperationFromLocalStorage: Error: database is null!");
            }
        
        long rowid = op.getQueuedLocalStorageId();
        // An ID of -1 is taken to mean the op was never stored.
        if(rowid == -1)
            {
            throw new FFException("FFLocalQueuedOperationStore.removeQueuedOperationFromLocalStorage: Error: operation has no local storage ID");
            }

        // First, find out if we have to delete any blob files
        String stmt;
        stmt = "SELECT " + SQL_OBJBLOBS_FIELD + " FROM " + SQL_TABLE + " WHERE ROWID = " + rowid;
        Cursor cursor;
        cursor = db.rawQuery(stmt, null);
        // ROWID is unique, so the count is 0 or 1. With 0, as for an op already removed, the loop
        // is skipped and the delete below matches nothing.
        if(cursor.getCount() > 1)
            {
            System.out.println("FFLocalQueuedOperationStore.removeQueuedOperationFromLocalStorage: Warning: deleting multiple records!");
            }
        cursor.moveToFirst();
        // A blob map that cannot be read throws out of the loop; the cursor is closed all the same
        try
        {
            while(cursor.isAfterLast() == false)
            {
                String serializedBlobs = cursor.getString(cursor.getColumnIndex(SQL_OBJBLOBS_FIELD));
                if(serializedBlobs != null)
                    {
                        Map<String, String> blobFiles;
                        try
                            {
                            System.out.println("Trying to deserialize: " + serializedBlobs);
                            blobFiles = ff.getObjectMapper().getObjMapperForDeserialization().readValue(serializedBlobs, HashMap.class);
                            }
                        catch(IOException e)
                            {
                            throw new FFException("removeQueuedOperationFromLocalStorage: error deserializing object map", e);
                            }
                        for(String blobMember : blobFiles.keySet())
                        {
                            String path = blobFiles.get(blobMember);
                            if(ff.isDebug()) System.out.println("Deleting blob file " + path + " for member " + blobMember);
                            File blobFile = new File(path);
                            // A missing file only logs a warning, so removal of the remaining
                            // files and the row goes on.
                            if(blobFile.exists() == true)
                                {
                                blobFile.delete();
                                }
                            else
                                {
                                System.out.println("removeQueuedOperationFromLocalStorage: Warning: cannot find blob file " + path);
                                }
                        }
                    }
                cursor.moveToNext();
            }
        }
        finally
        {
            cursor.close();
        }
        
        if(ff.isDebug()) System.out.println("Deleting record with rowid = " + rowid);
        // The rowid is a long, so concatenating it into the WHERE clause yields a plain integer
        // literal.
        db.delete(SQL_TABLE, "ROWID = " + rowid, null);
    }
}
