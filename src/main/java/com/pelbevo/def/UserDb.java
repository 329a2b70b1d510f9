/*
 * Keeps per-user state in an SQLite file under external storage, with a FILE table of stored file
 * versions and an actionstate table of recorded action ids. The static userDb instance opens the
 * file through the inner helper, which creates both tables, and setActionData opens it lazily when
 * needed so it can mark FrameData entries whose aid is recorded. CheckFileVer, InsertFileVer and
 * UpdateFileVer compare and store versions keyed by type, id, sid and number. All the methods
 * share the public mDB and Cur fields.
 */
package com.pelbevo.def;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.util.HashMap;

public class UserDb implements def{
	
	private final int DATABASE_VERSION = 1;
	public SQLiteDatabase mDB = null;
	private DatabaseHelper mDBHelper;
    public Cursor Cur = null;
    
    public String DATABASE_NAME = "userDataBase.db";
    public boolean bCur = false;
    public boolean bLoading = false;
    /**
     * Full external-storage path built in the constructor; the helper opens this path in place of
     * the name it is given.
     */
    public final String strPusllPath;
    
    public static UserDb userDb = new UserDb(); 
	
	public UserDb(){
		strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Golden mushroombo" + "/" + DATABASE_NAME; 
	}	
	
    private class DatabaseHelper extends SQLiteOpenHelper {
    	
        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            // Passing strPusllPath as the name puts the file at that absolute path rather than in
            // the app's database directory.
            super(context, strPusllPath, factory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {        	
			 String create = "create table FILE (" +
			        "FID integer primary key autoincrement," +
			    	"TYPE integer," +
			    	"ID integer," +
			    	"SID integer," +
			    	"FILEVER integer," +
			    	"NUMBER integer)";		
			 db.execSQL(create);
			 
			create = "create table actionstate (" +
						"ID integer primary key autoincrement," +
						"AID integer)";
			
			db.execSQL(create);
     	}        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs the create statements again without dropping any table.
            onCreate(db);
        }
    }
    
    public void Init(Context context)
    {
    	open(context);		
		// open catches its own exceptions, so a failed open leaves bLoading clear and a later
		// caller tries again.
		bLoading = (mDB != null);
    }
	
	/**
	 * Exceptions are logged and this is returned in every case, so mDB stays null after a failed
	 * open.
	 */
	public UserDb open(Context context) throws SQLException {
		try{
	        mDBHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	        mDB = mDBHelper.getWritableDatabase();		 
		}
		catch(Exception e){
			LogWriter.Writer(context, e.toString());
		}
        return this;
    }
	

	
	/**
	 * Closes the helper and the handle, then nulls both so setActionData or open builds them
	 * again.
	 */
	public void Release(){	
		
		if(mDBHelper != null)
			mDBHelper.close();
		
		if(mDB != null)
			mDB.close();
		
		mDB = null;
		mDBHelper = null;
	}		
	
	/**
	 * Sets actionState to 1 on each FrameData whose aid appears in actionstate; recorded aids
	 * missing from the map are ignored.
	 */
	public void setActionData(Context ctx, HashMap<Integer, FrameData> map)
	{
		try
		{			
			if(mDB == null){
				if(mDBHelper == null)
					mDBHelper = new DatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
				
				mDB = mDBHelper.getWritableDatabase();
			}
			
			Cur = mDB.rawQuery("select * from actionstate", null);
			
			// The cursor starts before the first row, so moveToNext visits every row, including
			// the first.
			while(Cur.moveToNext()){
				int num = Cur.getColumnIndex("AID");
				FrameData fram = map.get(Cur.getInt(num));
				
				if(fram != null){
					fram.actionState = 1;
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.Writer(null, e.toString());
		}
		finally
		{
			if(Cur != null){
				Cur.close();
			}
		}
	}
	

	
	/**
	 * Does nothing while mDB is null; the table has no unique AID, so the same aid can be recorded
	 * more than once.
	 */
	public void InsertAction(int aid)
	{
		String strQuery;
		try {
			if(mDB != null)
			{
				strQuery = String.format("insert into actionstate (AID) values(%d)", aid);
				mDB.execSQL(strQuery);
			}	
		} catch (Exception e) {
			Log.d("error", "Load Excute Error");
		}
		
	}
	
	
	
	/**
	 * Returns true when no row matches the key, and stores the given version in that case, or when
	 * the stored version is lower; for example, a stored 3 with an argument of 4 gives true, while
	 * 3 gives false. Raising the stored version is left to UpdateFileVer.
	 */
	public boolean CheckFileVer(int iType, int iID, int iSID, int iFILEVER, int iNumBer) {

		boolean bResult = false;
		
		try {
			
			// If several rows share the key, only the first one's FILEVER is compared.
			Cur = mDB.rawQuery(String.format("select * from FILE where TYPE = %d and ID = %d and SID = %d and NUMBER = %d", iType, iID, iSID, iNumBer), null);
			
			if(Cur != null){
				if(Cur.getCount() == 0){
					
					
					bResult = true;
					InsertFileVer(iType, iID, iSID, iFILEVER, iNumBer);
				}
				else{
					bCur = Cur.moveToFirst();
					
					int iVer = 0;
					int iTemp = Cur.getColumnIndex("FILEVER");
					iVer = Cur.getInt(iTemp);
					
					if(iFILEVER > iVer)
						bResult =  true;	
				}						
				Cur.close();
			}			
		} catch (Exception e) {
			Log.d("ERROR", e.toString());
			// The stored version is unknown, so the file counts as outdated.
			bResult = true;
		}	
		
		return bResult;
	}
	
	/**
	 * Adds a new row without checking for an existing one with the same key; errors are logged
	 * only.
	 */
	public void InsertFileVer(int iType, int iID, int iSID, int iFILEVER, int iNumBer){
		
		try {
			ContentValues dataToUpdate = new ContentValues();
			dataToUpdate.put("TYPE", iType);
			dataToUpdate.put("ID", iID);
			dataToUpdate.put("SID", iSID);
			dataToUpdate.put("FILEVER", iFILEVER);
			dataToUpdate.put("NUMBER", iNumBer);		
			
			mDB.insert("FILE", null, dataToUpdate);
			
		} catch (Exception e) {
			Log.d("error", "Error Insert File Ver");
		}
		
	}
	
	
	/**
	 * Changes FILEVER on every row matching the four key values; when none matches, nothing is
	 * written.
	 */
	public void UpdateFileVer(int iType, int iID, int iSID, int iFILEVER, int iNumBer){
		
		try{

			ContentValues dataToUpdate = new ContentValues();
			dataToUpdate.put("FILEVER", iFILEVER);			
			mDB.update("FILE", dataToUpdate, String.format("TYPE = %d and ID = %d and SID = %d and NUMBER = %d", iType, iID, iSID, iNumBer), null);
		} catch (Exception e) {
			Log.d("error", e.toString());
		}
	}
		
}
