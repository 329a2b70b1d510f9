/*
 * Loads display data from the private SQLite file widgetdb into in-memory collections that callers
 * share through the static database instance. Init opens the file once, reads the premium flag
 * from SessionData and calls InitData, which fills famousList, mapFrameData with FworkList,
 * mapEctData and dDayList, then lets UserDb mark the frames whose action is recorded. Each loader
 * picks the kor or eng column by the static language field, so language has to be settled before
 * loading. The getters read those collections directly, while setDday and setFamous write to the
 * database, and Clear and Release empty the collections and close the handles.
 */
package com.pelbevo.def;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemDb implements def{	
	
	/**
	 * Shared instance used by callers; the constructor is public, so any other instance gets its
	 * own collections and database handles.
	 */
	public static SystemDb database = new SystemDb();	

	/**
	 * Handle used by every query and write in this class.
	 */
	private SQLiteDatabase mDB = null;
	/**
	 * Second handle opened on the same file as mDB; in this class it is only opened and closed.
	 */
	private SQLiteDatabase mTDB = null;
	
	private String DATABASE_NAME = "widgetdb";	
	
	/**
	 * Read from SessionData in Init; while false, LoadAni keeps only rows whose pro column is 0.
	 */
	public boolean primium = false;
	
	/**
	 * Keyed by the aid column, so a later row with the same aid replaces the earlier one.
	 */
	private HashMap<Integer, FrameData> mapFrameData; 
	/**
	 * Aids of ani rows whose thread column is 1, in query order; loading again without Clear
	 * appends them a second time.
	 */
	public ArrayList<Integer> FworkList;
	public ArrayList<String> famousList;
	public HashMap<Integer, String> mapEctData;
	/**
	 * Every dday row of any type, filled by LoadDday and scanned by isDday.
	 */
	public ArrayList<DDay> dDayList;
	/**
	 * Holds the result of the last moveToFirst; the loaders write it but this class never reads
	 * it.
	 */
	private boolean bCur;
	
	/**
	 * A value of 1 selects the kor columns and any other value selects eng; it is static, so every
	 * instance loads the same language.
	 */
	public static int language = 0;
	
	public SystemDb(){
		mapFrameData = new HashMap<Integer, FrameData>();
		FworkList = new ArrayList<Integer>();
		famousList = new ArrayList<String>();
		mapEctData = new HashMap<Integer, String>();
		dDayList = new ArrayList<DDay>();
	}
		
	/**
	 * Does work only while mDB is null, so calls after a successful open do nothing; exceptions
	 * are swallowed, and if one comes after the open, mDB stays set and a later Init will not
	 * retry the loading.
	 */
	public void Init(Context ctx){
		
		if(mDB == null){
			try{			
				String FolderName = ctx.getFilesDir().getPath();				
				// Builds the path "<filesDir>/widgetdb" inside the app's private files directory.
				FolderName += '/' + DATABASE_NAME;
				mDB = ctx.openOrCreateDatabase(FolderName, Context.MODE_PRIVATE, null);
	        	mTDB = ctx.openOrCreateDatabase(FolderName, Context.MODE_PRIVATE, null);		
	        	
	        	// A value of 0 means unset; the first Init sets it to 1, so the loaders then read
	        	// the kor columns, and a value that is already nonzero is left alone here.
	        	if(language == 0){
	        		Locale lo = ctx.getResources().getConfiguration().locale;
	        		lo.getDisplayLanguage();
	        		language = 1;
	        	}
	        	
	        	primium = SessionData.getPrimium(ctx);
	        	// Runs after primium is read because LoadAni filters its query on that flag.
	        	InitData(ctx);
			}
			catch(Exception e){
				
			}
		}
	}
	
	/**
	 * LoadAni has to run before setActionData, since that call marks entries already in
	 * mapFrameData; the loaders append without clearing, so a second call without Clear duplicates
	 * entries.
	 */
	public void InitData(Context ctx){
		LoadFamous();
		LoadAni();
		LoadEctMsg();
		LoadDday();
		
		UserDb.userDb.setActionData(ctx, mapFrameData);
	}
	
	public boolean isFrameData()
	{
		return mapFrameData != null && mapFrameData.size() > 0;
	}
	
	public boolean isFamousData()
	{
		return famousList.size() > 0;
	}
	
	/**
	 * Returns null for an aid that was not loaded.
	 */
	public FrameData getFrameData(int frame)
	{ 
		return mapFrameData.get(frame);
	}
	
	/**
	 * Index into famousList in load order; an index out of range throws IndexOutOfBoundsException.
	 */
	public String getFamous(int famous)
	{
		return famousList.get(famous);
	}
	
	public ArrayList<Integer> getFworkList()
	{
		return FworkList;
	}	
	
	/**
	 * Joins ani with talkmsg on msg = tid and turns each joined row into a FrameData; errors are
	 * logged, and the finally block closes the cursor either way.
	 */
	public void LoadAni(){
		
		Cursor Cur = null;
		try{		
			
			if(!primium){
				Cur = mDB.rawQuery("select A.*, B.kor, B.eng from ani as A, talkmsg as B where A.msg == B.tid and pro = 0", null);
			}
			else{
				Cur = mDB.rawQuery("select A.*, B.kor, B.eng from ani as A, talkmsg as B where A.msg == B.tid", null);
			}
			
		
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){								
				int iTemp = 0;
				FrameData fItem = new FrameData();
				
				iTemp = Cur.getColumnIndex("aid");
				fItem.aid = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("rows");
				fItem.rows = Cur.getInt(iTemp);				
				iTemp = Cur.getColumnIndex("cols");
				fItem.cols = Cur.getInt(iTemp);				
				iTemp = Cur.getColumnIndex("filename");
				fItem.fileName = Cur.getString(iTemp);
				iTemp = Cur.getColumnIndex("frame");
				fItem.iFrame = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("count");
				fItem.aniCount = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("root");
				fItem.iRootCount = Cur.getInt(iTemp);
 				
				// relTalkMsg starts as a copy of talkMsg.
				if(language == 1){
					iTemp = Cur.getColumnIndex("B.kor");
					fItem.talkMsg = Cur.getString(iTemp);
					fItem.relTalkMsg = fItem.talkMsg;
				}
				else{
					iTemp = Cur.getColumnIndex("B.eng");
					fItem.talkMsg = Cur.getString(iTemp);
					fItem.relTalkMsg = fItem.talkMsg;
				}
				iTemp = Cur.getColumnIndex("famous");
				fItem.famous = Cur.getInt(iTemp);
				
				iTemp = Cur.getColumnIndex("pro");
				fItem.pro = Cur.getInt(iTemp);
				
				// The columns ani0 through ani9 fill iViewFrame[0] through iViewFrame[9].
				for(int i = 0; i < 10; i++){
					String strFrame = String.format("ani%d", i);
					iTemp = Cur.getColumnIndex(strFrame);
					fItem.iViewFrame[i] = Cur.getInt(iTemp);
				}
				
				iTemp = Cur.getColumnIndex("thread");
				if(Cur.getInt(iTemp) == 1){
					FworkList.add(fItem.aid);
				}
				
				mapFrameData.put(fItem.aid, fItem);
				Cur.moveToNext();
			}
		}
		catch(Exception e){
			Log.d("error", e.toString());
		}finally{
			if (Cur != null)
				Cur.close();		
		}		
	}
	
	/**
	 * Adds one string per famous row; a stored backslash followed by n becomes a real line break.
	 */
	public void LoadFamous(){
		
		try{
			Cursor Cur = mDB.rawQuery("select * from famous", null);
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){					
				int iTemp = 0;
				if(language == 1){
					iTemp = Cur.getColumnIndex("kor");
				}
				else{
					iTemp = Cur.getColumnIndex("eng");
				}
				famousList.add(Cur.getString(iTemp).replace("\\n", "\n"));
				Cur.moveToNext();
			}
			Cur.close();
		}
		catch(Exception e){
			Log.d("error", e.toString());
		}
	}
	
	public void LoadEctMsg(){
		try{			
			// Reads only the two messages whose tid is TALK_MSG15 or TALK_MSG16 and keys them by
			// tid in mapEctData.
			Cursor Cur = mDB.rawQuery(String.format("select tid, kor, eng from talkmsg where (tid == %d or tid == %d)", TALK_MSG15, TALK_MSG16), null);
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){
				int iTid = 0;
				int iTemp = Cur.getColumnIndex("tid");
				iTid = Cur.getInt(iTemp);
				
				if(language == 1){
					iTemp = Cur.getColumnIndex("kor");
				}
				else{
					iTemp = Cur.getColumnIndex("eng");
				}
				mapEctData.put(iTid, Cur.getString(iTemp));
				Cur.moveToNext();
			}
			Cur.close();
		}
		catch(Exception e){
			Log.d("error", e.toString());
		}
	}
	
	/**
	 * Appends to the caller's list, without clearing it, one ActionRul per actionrul row with the
	 * given pro, copying the id column into aid.
	 */
	public void LoadActionRul(ArrayList<ActionRul> list, int pro){
		try{
			Cursor Cur = mDB.rawQuery(String.format("select * from actionrul where pro = %d", pro), null);
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){
				int iTemp = 0;
				ActionRul item = new ActionRul();
				iTemp = Cur.getColumnIndex("id");
				item.aid = Cur.getInt(iTemp);
				if(language == 1){
					iTemp = Cur.getColumnIndex("kor");
				}
				else
					iTemp = Cur.getColumnIndex("eng");
				item.Content = Cur.getString(iTemp);
				list.add(item);
				Cur.moveToNext();
			}
			Cur.close();
		}catch(Exception e){
			Log.d("error", e.toString());
		}
	}
	
	/**
	 * A count of zero inserts a new type 1 row, where the database assigns the id and the id
	 * argument is not used; otherwise the row with that id is updated. The same text goes into kor
	 * and eng, and dDayList is not touched, so isDday sees the change only after LoadDday runs
	 * again.
	 */
	public void setDday(int id, int month, int day, String content){

		try{			
			Cursor Cur = mDB.rawQuery(String.format("select count(id) from dday where id = %d", id), null);
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){
				int iTemp = Cur.getColumnIndex("count(id)");
				int iCount = Cur.getInt(iTemp);
				
				String cury = null;
				if(iCount == 0){
					cury = "insert into dday (month, day, kor, eng, type) values(?, ?, ?, ?, 1)";
					mDB.execSQL(cury, new Object[]{month, day, content, content});
				}					
				else{
					cury = "update dday set month = ?, day = ?, kor = ?, eng = ? where id = ?";
					mDB.execSQL(cury, new Object[]{month, day, content, content, id});
				}
				// The count query returns exactly one row, so the loop runs once.
				break;
			}
			Cur.close();
		}
		catch(Exception e){
			Log.d("error", e.toString());
		}
	}
	
	/**
	 * Fills day from index 0 with up to maxCount type 1 rows in ascending id; slots past the rows
	 * found keep their old values, and errors are swallowed.
	 */
	public void getDday(DDay[] day, int maxCount){
		
		try{
			// "limit 0, n" skips no rows and takes at most n.
			String cury = String.format("select * from dday where type=1 order by id asc limit 0, %d", maxCount);
			Cursor Cur = mDB.rawQuery(cury, null);
			bCur = Cur.moveToFirst();
			int iCount = 0;
			while(!Cur.isAfterLast()){
				int iTemp = 0;
				DDay item = new DDay();
				iTemp = Cur.getColumnIndex("id");
				item.id = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("month");
				item.month = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("day");
				item.day = Cur.getInt(iTemp);
				
				if(language == 1){
					iTemp = Cur.getColumnIndex("kor");
					item.strContent = Cur.getString(iTemp);
				}
				else{
					iTemp = Cur.getColumnIndex("eng");
					item.strContent = Cur.getString(iTemp);
				}
				
				day[iCount++] = item;				
				Cur.moveToNext();
			}
			Cur.close();
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Appends every dday row, with its type, to dDayList; errors are swallowed.
	 */
	public void LoadDday(){		
		try{
			String cury = String.format("select * from dday");
			Cursor Cur = mDB.rawQuery(cury, null);
			bCur = Cur.moveToFirst();
			while(!Cur.isAfterLast()){
				int iTemp = 0;
				DDay item = new DDay();
				iTemp = Cur.getColumnIndex("id");
				item.id = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("month");
				item.month = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("day");
				item.day = Cur.getInt(iTemp);
				iTemp = Cur.getColumnIndex("type");
				item.type = Cur.getInt(iTemp);
				
				if(language == 1){
					iTemp = Cur.getColumnIndex("kor");
					item.strContent = Cur.getString(iTemp);
				}
				else{
					iTemp = Cur.getColumnIndex("eng");
					item.strContent = Cur.getString(iTemp);
				}
				
				dDayList.add(item);				
				Cur.moveToNext();
			}
			Cur.close();
		}
		catch(Exception e){
		}
	}
	
	// Returns the index of the matching d-day entry, or -1 if none applies now.
	public int isDday(Context ctx, long time){
		
		Date date = new Date(time);
		
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		String strMonth = monthFormat.format(date);
		String strDay = dayFormat.format(date);
		
		// Milliseconds in one day.
		long cd = 86400000;
		int iSelect = -1;
		try{
			
			SimpleDateFormat indate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Both dates are pinned to 1970, so only month and day are compared; the current hour
			// is dropped by the midnight time.
			String setContent = String.format("1970-%s-%s 00:00:00", strMonth, strDay);
	        long currentTime = indate.parse(setContent).getTime();
			int iCount = 0;
			// iCount follows the list index and becomes the returned value.
			for(DDay data : dDayList){
				if(data.type == 1){
					// user entries match today or tomorrow
					setContent = String.format("1970-%s-%s %s", data.month, data.day, "00:00:00");
					long ddayTime = indate.parse(setContent).getTime();
					// Example: today 03-14 and an entry of month 3 day 15 give 86400000, which
					// equals cd and matches as tomorrow; for today 12-31 and an entry of 1/1 the
					// difference is negative, so there is no match.
					long iresult = ddayTime - currentTime;
					if(iresult >= 0 && iresult <= cd){
						 iSelect = iCount;
						break;
					}
				}
				else{
					// other entries match only today, shown once per time window
					setContent = String.format("1970-%s-%s %s", data.month, data.day, "00:00:00");
					long ddayTime = indate.parse(setContent).getTime();
					long iresult = ddayTime - currentTime;
					if(iresult == 0){
						
						// The "kk" pattern gives the hour as 1 to 24.
						SimpleDateFormat hourFormat = new SimpleDateFormat("kk");
						int ihour = Integer.parseInt(hourFormat.format(date));						
						
						// The SessionData flag records that an entry was already shown; while it
						// is set, hours 9–10 and 12–13 return -1, and any other hour clears it so
						// the next window can select again.
						if(SessionData.getDday(ctx)){
							if((ihour >= 9 && ihour <= 10) || (ihour >= 12 && ihour <= 13)){
								break;
							}
							else{
								SessionData.setDday(ctx, false);
								break;
							}							
						}
						else{							
							// When the entry is not yet shown, it is selected only during hour 9
							// or hour 12, and the flag is set. Every path for a non-type-1 entry
							// that matches today breaks, so later entries are not checked.
							if((9 <= ihour && ihour < 10) || (12 <= ihour && ihour < 13)){
								iSelect = iCount;
								SessionData.setDday(ctx, true);								
								break;
							}
							else{								
								break;
							}
						}
					}					
				}
				iCount++;
			}
		}
		catch(Exception e){
			Log.d("error", e.toString());
		}
		return iSelect;
	}
	
	/**
	 * Replaces the famous table and famousList with the array; each object must have ID, KOR and
	 * ENG. A failure partway leaves the old rows deleted and only the earlier objects stored.
	 */
	public void setFamous(JSONArray array){
		
		try {
			String cury = "delete from famous";
			mDB.execSQL(cury);
			
			if(famousList != null)
				famousList.clear();
			for(int i = 0; i < array.length(); i++){
				
				JSONObject obj = array.getJSONObject(i);
				
				cury = "insert into famous(fid, kor, eng) values(?, ?, ?)";
				mDB.execSQL(cury, new Object[]{obj.getInt("ID"), obj.getString("KOR"), obj.getString("ENG")});

				if(language == 1){
					famousList.add(obj.getString("KOR").replace("\\n", "\n"));
				}
				else{
					famousList.add(obj.getString("ENG").replace("\\n", "\n"));
				}				
			}
		} catch (Exception e) {
			LogWriter.Writer(null, e.toString());
		}
	}
	
	
	/**
	 * Empties the collections but keeps the database open; because mDB is still set, Init will not
	 * reload, so refilling needs InitData.
	 */
	public void Clear(){
		if(mapFrameData != null)
		mapFrameData.clear();		
		if(FworkList != null)
		FworkList.clear();		
		if(famousList != null)
		famousList.clear();
		if(mapEctData != null)
		mapEctData.clear();
		if(dDayList != null)
		dDayList.clear();
	}	
	
	/**
	 * Closes both handles and sets them to null, so the next Init reopens the file and reloads
	 * everything.
	 */
	public void Release(){		
		if(mDB != null) mDB.close();						
		if(mTDB != null) mTDB.close();
		mTDB = null;
		mDB = null;
	}		
}
