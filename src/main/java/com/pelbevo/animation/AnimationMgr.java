/*
 * Picks which character animation to play from the device's state and the clock, and keeps a short
 * queue of pending ones. Each start* method tests one condition (the call log, battery,
 * temperature, storage, contacts, weather text, weekday, hour, network) and, for some frames,
 * first fills relTalkMsg from that frame's talkMsg template. It then calls startAnimation, which
 * plays the frame through the shared Animation.animation and records its first play in UserDb.
 * Event handlers instead push an id with AddAniList and call stopAnomation; getAniList later reads
 * the head entry that is still fresh, and removeAni drops it. Exceptions are caught and passed to
 * LogWriter, and several handlers reset mbCmdStop to false.
 */
package com.pelbevo.animation;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.pelbevo.def.LogWriter;
import com.pelbevo.def.MyLocationListener;
import com.pelbevo.def.SUtil;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.UserDb;
import com.pelbevo.def.def;
import com.pelbevo.widget.EventMgr;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class AnimationMgr implements def{

	/**
	 * Id of the last frame that got past the isAni check in startAnimation; it is set before
	 * playback, so it changes even if the frame then fails to play.
	 */
	public int lastAid = 0;
	
	/**
	 * Pending animation ids with the time each was added; AddAniList keeps at most one entry per
	 * sound-mode group, per network group and per other id, and getAniList reads from the front.
	 */
	public ArrayList<ActItem> aniList = new ArrayList<ActItem>();	
		
	/**
	 * Stays false until the first startNetwork call, which only records the current state and
	 * queues nothing.
	 */
	private boolean bNetworkLoading = false;//첫부팅시에는 연결이 안됨.
	
	/**
	 * Last network state seen by startNetwork: 0 wifi, 1 mobile, 2 none; a change between calls
	 * decides which network id is queued.
	 */
	private int IntenetConnect = 0;
	
	/**
	 * Date of the last missed call already announced, loaded from SessionData and compared with
	 * the newest call-log date.
	 */
	private long UnansweredDate= 0;
	
	/**
	 * Day of month on which each hourly greeting last played; 0 means not loaded yet, and
	 * startHourTime then reads it from SessionData.
	 */
	private int sixHourday =0;
	private int amSevenHourDay=0;
	private int pmTowelvenHourDay=0;
	private int pmSevenHourDay=0;
	
	
	/**
	 * Set from outside this class; startWeater returns false while it is null.
	 */
	public def.Weather weather;


	public void startBootAnimation(final Context cont)  {
		try{
			
			// Math.random()*3 truncated gives 0, 1 or 2 with equal chance, one per reboot frame.
			int ramdom = (int)(Math.random()*3);
			int Aid = 0;
			if(ramdom==0)
			{
				Aid = IDC_REBOOT0;
			}
			else if(ramdom==1)
			{
				Aid = IDC_REBOOT1;
			}
			else
				Aid = IDC_REBOOT2;
			
			
			startAnimation(cont, Aid);
			
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startBootAnimation" + e.toString());
		}
	
	}
	
	/**
	 * Queues the missed-call frame and stops the running animation, so the queue is read again
	 * afterwards.
	 */
	public void addAlramUnanswered(long curTime)
	{
		AddAniList(IDC_ALRAM_UNANSWERED,curTime);
		Animation.animation.stopAnomation();
	}
	
	/**
	 * Returns true only when a missed call that has not yet been announced is found and its frame
	 * is started.
	 */
	public boolean startAlramUnanswered(Context cont)	{
		boolean bResult = false;
		
		try {
		      int iState = 0; // <0 없음, 0 : default
		      Cursor cursor = null;
		      
		      long curTime = System.currentTimeMillis();
		      
		      //***첫 호출이 들어오는 시간까지 10초정도 시간을 가진다.
		      while(iState == 0)
		      {	  
			      // Gives up 10000 ms after curTime, e.g. curTime 1,000,000 stops once the clock
			      // passes 1,010,000 with iState still 0; each poll sleeps 100 ms.
			      if(!(iState == 0 && 10000+curTime > System.currentTimeMillis()))
			    	  break;
			      // the previous poll's cursor is done with
			      if(cursor != null)
			    	  cursor.close();
			      cursor = cont.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, 
		    			  new String[] { CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER },
		    			  null,
		    			  null,     
		    			  CallLog.Calls.DATE+ " DESC");
				      
				if(cursor.getCount() > 0) {	
					cursor.moveToFirst();
					
			        // Only the newest entry is checked; if it is not a missed call, iState stays 0
			        // and the log is queried again on the next pass.
			        if(cursor.getInt(0) == CallLog.Calls.MISSED_TYPE) {//최근에 걸려온 전화가 부재중이면
			        	iState = 1;
			        }
				}			
		      	else
		      		iState = -1;
					
		      	Thread.sleep(100);
		      } 
		      
			  //최근 부재중 전화가 왔을 때
		      if(iState == 1) {	      
			        // The cursor still points at the newest entry, which the loop found to be a
			        // missed call.
			        String dDate = cursor.getString(1);
			        String name = cursor.getString(2);
			        if(name==null || name.equals(""))
			        	name = cursor.getString(3);
			        
			        UnansweredDate = SessionData.getUnansweredDate(cont);
				    // The DATE column is read as a string and parsed, so a non-numeric value
				    // throws and is logged.
				    long time = Long.parseLong(dDate);
				    
				    //안본 부재중 전화가 있을때만
			        if(UnansweredDate != time){
				        	
				        Date date	= new Date(Long.parseLong(dDate));
						SimpleDateFormat hour = new SimpleDateFormat("hh");
						SimpleDateFormat minite = new SimpleDateFormat("mm");	
						
						//부재중 전화가 왔다....ko
						//There was a phone call.....en
						
						def.FrameData frame = SystemDb.database.getFrameData(IDC_ALRAM_UNANSWERED);
						// The template takes the caller name (or number when no cached name
						// exists), the hour on a 12-hour clock and the minute.
						frame.relTalkMsg = String.format(frame.talkMsg, name,hour.format(date),minite.format(date));
				        		
						// The date is stored before the animation starts, so this call is not
						// announced again even when startAnimation returns false because isAni is
						// false.
						SessionData.setUnanswered(cont, time);
						
						bResult = true;
						startAnimation(cont, IDC_ALRAM_UNANSWERED);
			        }
	        }
		      if(cursor != null)
		    	  cursor.close();
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startAlramUnanswered" + e.toString());
			// Clears the stop flag that stopAnomation may have set, so a failure here does not
			// leave it raised.
			Animation.animation.mbCmdStop = false;
		}
		
		return bResult;
	}

	public boolean startCongratylation(Context cont,long curTime)	{
		try {
			// Time of the last d-day animation that actually played.
			long dTime = SessionData.getDDayTime(cont);
			
				// Throttles to one check per three hours: 3*60*60*1000 = 10,800,000 ms after the
				// stored time.
				if(dTime + (3*60*60*1000) < curTime) // 3 hour
				{
					// A value of -1 or lower means no d-day matches; otherwise it indexes
					// dDayList.
					int result = SystemDb.database.isDday(cont,curTime);
					
					if(result>-1)
					{
						def.FrameData frame = SystemDb.database.getFrameData(IDC_CONGRATUTLATION);
						frame.relTalkMsg = String.format(frame.talkMsg, SystemDb.database.dDayList.get(result).strContent);
						
						// The stamp is saved only when the frame played, so a refused play is
						// retried on the next call, though true is returned either way.
						if(startAnimation(cont, IDC_CONGRATUTLATION))
							SessionData.setDDayTime(cont, curTime);
						
						return true;
					}
					
				}
		} catch (Exception e) {
			LogWriter.Writer(cont, "startCongratylation" + e.toString());
		}
	    
		return false;
	}
	
	public boolean startResouce(Context cont)	{
		boolean bResult = false;
	    
		try {
			// Plays IDC_FULL_RESOUCE whenever SUtil.isMemory reports true for this context.
			if(SUtil.isMemory(cont))
			{
				startAnimation(cont,IDC_FULL_RESOUCE);
				
				bResult=true ;
			}
		} catch (Exception e) {
			LogWriter.Writer(cont, "startResouce" + e.toString());
		}
	    
		return bResult;
	}
	
	public boolean startLowBettery(Context cont)	{
		
		try {
			// Battery at or below MIN_LOW_BETTERY plays the low-battery frame.
			if(EventMgr.Bettery <=MIN_LOW_BETTERY )
			{
				startAnimation(cont,IDC_BAD_BETTERY);
				return true;
			}
		} catch (Exception e) {
			LogWriter.Writer(cont, "startLowBettery" + e.toString());
		}
		
	    return false;	   
	}
	
	public boolean startBadTeper(Context cont, int aid)	{
		boolean bResult = false;
		// A temperature of 0 is treated as not yet read, and no check is made.
		if(EventMgr.itemperature!=0){
		    
			try {
				if(EventMgr.itemperature >= MAX_TEMPERATURE )
				{
					startAnimation(cont, aid);
					bResult=true ;
				}
			} catch (Exception e) {
				LogWriter.Writer(cont, "startBadTeper" + e.toString());
			}
		}
		return bResult;
	}
		
	
	/**
	 * Returns false on every path, even after IDC_MEMORY is started.
	 */
	public boolean startMemory(Context cont)	{
 	   
		
		try {
			
			String state = Environment.getExternalStorageState();
			
			if(state.equals(Environment.MEDIA_MOUNTED))
	    	{
				String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				double size = SUtil.getAvailableSize(strPath);
				
				
				// The total size is cached in SUtil.totalSize and computed only while it is still
				// 0.
				if(SUtil.totalSize == 0 )
				{
					SUtil.totalSize=SUtil.getTotalSize(strPath);
				}
				
				
				
				// str0 is the total size and str1 the used size, total minus available.
				String str0 = SUtil.getFileSize(SUtil.totalSize);
				String str1 = SUtil.getFileSize(SUtil.totalSize-size);
				
				def.FrameData frame = SystemDb.database.getFrameData(IDC_MEMORY);
				
				// the argument order of the message depends on the language
				if(SystemDb.language==1)
					frame.relTalkMsg = String.format(frame.talkMsg, str0, str1);
				else
					frame.relTalkMsg = String.format(frame.talkMsg, str1, str0);
				
				
				startAnimation(cont, IDC_MEMORY);
			}
			
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startMemory" + e.toString());
		}
	    
		return false;
	}


	/**
	 * Counts rows in the phone table, one per phone number, and formats the count into TALK_MSG16
	 * above MAX_ADDRESS_MAN or TALK_MSG15 otherwise, for frame 15. Returns false on every path.
	 */
	public boolean startAddress(Context cont)	{
		
		try
		{
	        Uri uContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	        String strProjection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	        Cursor phoneCursor = cont.getContentResolver().query(uContactsUri, null, null, null, strProjection);
	        phoneCursor.moveToFirst();
	        Log.d("TAG", "AddressMgr address count = " +phoneCursor.getCount());
	        
	        int size = phoneCursor.getCount();
	        phoneCursor.close();
	        	        
	        def.FrameData frame = SystemDb.database.getFrameData(15);
	        
	        String talkMsg;
	        
	        if(size>MAX_ADDRESS_MAN)
	        {
	        	talkMsg = SystemDb.database.mapEctData.get(TALK_MSG16);
	        }
	        else
	        {
	        	talkMsg = SystemDb.database.mapEctData.get(TALK_MSG15);
	        }
	        
	        frame.relTalkMsg = String.format(talkMsg, size);

	        
	        startAnimation(cont, 15);
		}
		catch(Exception e)
		{
			LogWriter.Writer(cont, "startAddress" + e.toString());	
		}


		
	    return false;
	}

	/**
	 * True when the newest call-log entry is more than six hours (21,600,000 ms) before curTime;
	 * an empty log returns false.
	 */
	public boolean startSixHourPhone(Context cont, long curTime)	{
	    try {
			Cursor cursor = cont.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,new String[] { CallLog.Calls.DATE },null, null,     
			    			  		CallLog.Calls.DATE+ " DESC");
			
			if(cursor.getCount() > 0) {	
				cursor.moveToFirst();
				
				long date = cursor.getLong(0);
				cursor.close();
				
				if(date + 1000*60*60*6 < curTime)
				{
					
					startAnimation(cont, IDC_SIX_HOUR_PHONE);
					return true;
					
				}
			}
			else
				cursor.close();
		}
	    catch (Exception e) {
	    	LogWriter.Writer(cont, "startSixHourPhone" + e.toString());
	    }
	    
	    return false;
	}
	
	/**
	 * The aid selects the test: case-sensitive substrings "rain", "sunny" or "fair", and "snow" in
	 * the weather text, or an integer temperature of at least 28 for IDC_HOT_DAY and at most 3 for
	 * IDC_COLD_DAY. Other aids never match.
	 */
	public boolean startWeater(Context cont,int aid,long curTime) {
		boolean bResult= false;
		
		try {

			if(MyLocationListener.mylocation==null)
			{
				LogWriter.Writer(cont, "mylocation is null");
				
				return false;
			}
			else
			{
				boolean bMatch= false;
				
				int temper=0;
				
				if(weather==null)
					return false;
				
				if(aid==IDC_RAIN_DAY)
				{
					if(weather.weather.indexOf("rain") >-1 )
						bMatch=true;
				}
				else if(aid==IDC_FIN_DAY)
				{
					if(weather.weather.indexOf("sunny") >-1 || weather.weather.indexOf("fair") >-1)
						bMatch=true;
				}
				else if(aid==IDC_SNOW_DAY)
				{
					if(weather.weather.indexOf("snow") >-1 )
						bMatch=true;
				}
				else if(aid==IDC_HOT_DAY)
				{
					// A temp of "30" parses to 30 and matches the hot day; a non-integer value
					// throws, is logged, and false is returned.
					temper = Integer.parseInt(weather.temp);
					
					if(temper>=28)
						bMatch =true;
				}
				else if(aid==IDC_COLD_DAY)
				{
					temper = Integer.parseInt(weather.temp);
					
					if(temper<=3)
						bMatch =true;
				}
				
				if(bMatch)
				{
					def.FrameData frame = SystemDb.database.getFrameData(aid);
					// Every weather template receives the temperature string, whatever the
					// condition was.
					frame.relTalkMsg = String.format(frame.talkMsg, weather.temp);
					startAnimation(cont, aid);
					
					bResult= true;
				}
			}
		} catch (Exception e) {
			LogWriter.Writer(cont, "startWeater" + e.toString());	
		}
		
		return bResult;
	}
	
	public boolean startWeekDay(Context cont, int aid,long curTime) {
		
		try {
			
				Date date = new Date(curTime);
				
				// Date.getDay gives 0 for Sunday and 6 for Saturday in the default time zone, so
				// this plays Monday to Friday only.
				int i = date.getDay();
				
	    	 	if(i==0 || i==6)
	    	 		return false; 
	    	 		
	    	 	startAnimation(cont, aid);
	    	 	return true;
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startWeekDay" + e.toString());	
		}
		
		return false;
	}
	
	public boolean startWeekend(Context cont,int aid,long curTime) {
			try {
				
				Date date = new Date(curTime);
				
				// The opposite of startWeekDay: plays only on Saturday or Sunday.
				int i = date.getDay();
				
				if(i==0 || i==6)//Sunday,or Satureday
				{
					startAnimation(cont, aid);
		    	 	return true;
				}
				
			} catch (Exception e) {
				LogWriter.Writer(cont, "startWeekDay" + e.toString());	
			}
		
			return false;
	}
	
	public boolean startFineTemper(Context cont,int aid) {
		try {
			
			
			// Both a temperature below FINE_TEMPERATURE0 and a battery above FINE_BATTERY are
			// needed.
			if(EventMgr.itemperature < FINE_TEMPERATURE0 && EventMgr.Bettery > FINE_BATTERY)
			{
				startAnimation(cont, aid);
				return true;
			}
				
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startFineTemper" + e.toString());	
		}
		
		return false;
	}

	public boolean startFullData(Context cont,int aid) {
		try {
			
			String state = Environment.getExternalStorageState();
			
			if(state.equals(Environment.MEDIA_MOUNTED))
	    	{
				String strPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
					
				// Plays only when SUtil.isAliveMemory reports true for the mounted external
				// storage path.
				if(SUtil.isAliveMemory(strPath)==true)
				{
					startAnimation(cont, aid);
					return true;
				}
			}
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startFullData" + e.toString());	
		}
		
		return false;
	}
	
	public boolean startDawn(Context cont,int aid,long curTime) {
		try {
			Date date	= new Date(curTime);
			SimpleDateFormat hour = new SimpleDateFormat("HH");
			
			// "HH" is the 24-hour clock, so the range below covers 01:00 to 02:59.
			int ihour = Integer.parseInt(hour.format(date));
			
			//새벽이라면
			if(1<=ihour && ihour < 3)
			{
				startAnimation(cont, aid);
				return true;
			}
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startFullData" + e.toString());	
		}
		
		return false;
	}

	
	/**
	 * Four daily slots: 6, 7, 12 and 19 o'clock. Each plays at most once per day, and the day is
	 * stored in both the field and SessionData. The method returns after the first slot that
	 * fires, so at most one frame plays per call.
	 */
	public boolean startHourTime(Context cont) {
		
		try {
			long curtime = System.currentTimeMillis();
			Date date = new Date(curtime);
			SimpleDateFormat dd = new SimpleDateFormat("dd");
			int day = Integer.parseInt(dd.format(date));
			
			if(sixHourday == 0 )
			{
				sixHourday = SessionData.getSixHourDay(cont);
			}
			
			// Compares only the day of month, not the full date, with 0 standing for no stored
			// day.
			if(sixHourday == 0 || sixHourday != day)
			{
				// "kk" runs from 1 to 24, so midnight reads 24; none of the slot ranges reach it.
				SimpleDateFormat hour = new SimpleDateFormat("kk");
				int ihour = Integer.parseInt(hour.format(date));
				// Covers 06:00 to 06:59.
				if(6<=ihour && ihour < 7)
				{
					SessionData.setSixHourDay(cont, day);
					sixHourday = day;
					startAnimation(cont, IDC_WAKE_TIME);
					return true;
				}
			}
			
			if(amSevenHourDay == 0 )
			{
				amSevenHourDay = SessionData.getAmSevenHourDay(cont);
			}
			
			if(amSevenHourDay==0 || amSevenHourDay != day)
			{
				SimpleDateFormat hour = new SimpleDateFormat("kk");
				int ihour = Integer.parseInt(hour.format(date));
				if(7<=ihour && ihour < 8)
				{	
					SessionData.setAmSevenHourDay(cont, day);
					amSevenHourDay = day;
					startAnimation(cont, IDC_HOUR);
					return true;
				}
			}
			
			if(pmTowelvenHourDay == 0 )
			{
				pmTowelvenHourDay = SessionData.getTowelevenHourDay(cont);
			}
			
			if(pmTowelvenHourDay==0 || pmTowelvenHourDay != day)
			{
				SimpleDateFormat hour = new SimpleDateFormat("kk");
				int ihour = Integer.parseInt(hour.format(date));
				if(12<=ihour && ihour < 13)
				{
					SessionData.setTowelevenHourDay(cont, day);
					pmTowelvenHourDay = day;
					startAnimation(cont, IDC_HOUR);
					return true;
				}
			}
			
			if(pmSevenHourDay == 0 )
			{
				pmSevenHourDay = SessionData.getPmSevenHourDay(cont);
			}
			
			if(pmSevenHourDay==0 || pmSevenHourDay != day)
			{
				SimpleDateFormat hour = new SimpleDateFormat("kk");
				int ihour = Integer.parseInt(hour.format(date));
				if(19<=ihour && ihour < 20)
				{
					SessionData.setPmSevenHourDay(cont, day);
					pmSevenHourDay = day;
					startAnimation(cont, IDC_HOUR);
					return true;
				}
			}
			
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startHourTime" + e.toString());	
		}
		
		
		
		return false;
	}		
	

	
	/**
	 * Fires only in the window from :59:55 to :59:59, and then names the hour about to start.
	 */
	public boolean startAlramHour(Context cont,long curtime) {
		
		boolean bResult = false;
		
		try {
			
			Date date = new Date(curtime);
			SimpleDateFormat mm = new SimpleDateFormat("mm");
			int iMin = Integer.parseInt(mm.format(date));
			
			if(iMin == 59)
			{
				SimpleDateFormat ss = new SimpleDateFormat("ss");
				int iSS =  Integer.parseInt(ss.format(date));
				if(iSS>= 55 && iSS<= 59)
				{
					SimpleDateFormat HH = new SimpleDateFormat("HH");
					int hour = Integer.parseInt(HH.format(date));
					
					SimpleDateFormat hh = new SimpleDateFormat("hh");
					// The next hour on the 12-hour clock: at 12:59, hh is 12 and becomes 13, which
					// wraps to 1, giving "PM 1".
					int time = Integer.parseInt(hh.format(date))+1;
					if(time == 13)
						time=1;
					
					// True is returned in the late-meal case too.
					bResult = true;
					
					// The hour about to start decides AM or PM, so 11:59 names PM 12 and 23:59 AM 12,
					// and hh supplies the number. At 22:59 item 57 is queued in place of the spoken
					// hour, and stopAnomation is not called.
					if(hour >= 11 && hour < 23)
					{
						if(hour == 22)
						{
							AddAniList(IDC_LATE_NIGHT_MEAL,curtime);
						}
						else
						{
							def.FrameData frame = SystemDb.database.getFrameData(IDC_ALRAM_HOUR);
							frame.relTalkMsg = String.format(frame.talkMsg, "PM " + time);
							// AddAniList drops an earlier IDC_ALRAM_HOUR entry, so repeated calls
							// within the five-second window leave one entry carrying the latest
							// time.
							AddAniList(IDC_ALRAM_HOUR,curtime);
							Animation.animation.stopAnomation();
						}
					}
					else
					{
						def.FrameData frame = SystemDb.database.getFrameData(IDC_ALRAM_HOUR);
						frame.relTalkMsg = String.format(frame.talkMsg, "AM " + time);
						AddAniList(IDC_ALRAM_HOUR,curtime);
						Animation.animation.stopAnomation();
					}
				}	
			}
			
		} catch (Exception e) {
			LogWriter.Writer(cont, "startHourTime" + e.toString());	
			Animation.animation.mbCmdStop = false;
		}
		
		return bResult;
	}	
	
	

	/**
	 * Reads the PDUs from the SMS broadcast bundle and skips email-gateway messages. Each
	 * remaining message with a sender stores the name (or number), hour and minute in SessionData
	 * and stops the running animation, so with several PDUs the last one wins. Returns false on
	 * every path.
	 */
	public boolean startSMS(Context cont , Bundle bundle)	{
	    
		try {
			
			
	        Object[] objects = (Object[])bundle.get("pdus");
	        SmsMessage[] msgs = new SmsMessage[objects.length];
	        for(int i = 0; i < msgs.length; i++){
	        	msgs[i] = SmsMessage.createFromPdu((byte[])objects[i]);
	        	if(msgs[i].getEmailFrom() == null)
	        	{
		               String name = msgs[i].getDisplayOriginatingAddress();
		            	if(name != null && name.equals("")==false)
		            	{
	            			Date date	= new Date(msgs[i].getTimestampMillis());
							
							SimpleDateFormat hour = new SimpleDateFormat("hh");
							SimpleDateFormat minite = new SimpleDateFormat("mm");	
							
		            		Uri uContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
							String[] strProjection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
							// Scans every phone row in turn, with no selection, to map the number
							// to a name.
							Cursor phoneCursor = cont.getContentResolver().query(uContactsUri, strProjection, null, null, null);
							phoneCursor.moveToFirst();
							// replace the sender number with the contact name, if known
							for (int k=0; k < phoneCursor.getCount(); k++)
							{

								String number = phoneCursor.getString(1);
								// Only dashes are removed: "555-0100" becomes "5550100", and any
								// other formatting difference leaves the raw number as the name.
								number = number.replace("-", "");
								if(number.equals(name))
								{
									name = phoneCursor.getString(0);
									break;
								}
								phoneCursor.moveToNext();
							}
							phoneCursor.close();
							
							SessionData.setSnsData(cont,true,name,hour.format(date),minite.format(date));			
							Animation.animation.stopAnomation();
		            	}
	        	}

	        }
	        
	        
		} catch (Exception e) {
			LogWriter.Writer(cont, "startSMS" + e.toString());	
			Animation.animation.mbCmdStop = false;
		}
		return false;
	}

	/**
	 * Queues a network frame when the state changes between calls. Wifi is tested first, so it
	 * wins when both wifi and mobile are connected.
	 */
	public boolean startNetwork(Context cont)	{
		
		try
		{
			ConnectivityManager cManager = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		    		   
		    NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);          
		    NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);			
			       

		    if(bNetworkLoading == false)
	       {
	    	   bNetworkLoading =true;
	    	   if(wifi.isConnected())
	    	   {
	    		   IntenetConnect=0;
	    	   }
	    	   else if(mobile != null && mobile.isConnected())
	    	   {
	    		   IntenetConnect=1;
	    	   }
	    	   else
	    		   IntenetConnect=2;
	       }
		    else
		    {
		    	//들어올때..
		    	if(wifi.isConnected())
		    	{
		    		// Queues the wifi frame only on a change into wifi.
		    		if(IntenetConnect!=0)
		    		{
		    			
		    			IntenetConnect = 0;
		    			AddAniList(IDC_WIFI_CONNECT,System.currentTimeMillis());
		    			
		    			Animation.animation.stopAnomation();
		    		}
		    	}
		    	else if(mobile != null && mobile.isConnected())
		    	{
		    		if(IntenetConnect!=1)
		    		{
		    			IntenetConnect = 1;
		    			
		    			AddAniList(IDC_INTERBET_RE_CONNECT,System.currentTimeMillis());
		    			
		    			Animation.animation.stopAnomation();
		    		}
		    	}
		    	else
		    	{
		    		// Dropping from wifi queues the wifi-disconnect frame; from mobile, or when
		    		// already disconnected, one of two no-connect frames is picked at random, so
		    		// every call made while offline queues again.
		    		if(IntenetConnect==0)
		    		{
		    			// Here the animation is stopped before queuing, the reverse of the other
		    			// branches.
		    			Animation.animation.stopAnomation();
		    			AddAniList(IDC_WIFI_DISCONECT,System.currentTimeMillis());
		    		}      
		    		else
		    		{
		    			int ramdom = (int)(Math.random()*2);
		    			if(ramdom==0)
		    				AddAniList(IDC_INTERNET_NO_CONNECT0,System.currentTimeMillis());
		    			else
		    				AddAniList(IDC_INTERNET_NO_CONNECT1,System.currentTimeMillis());
		    			
		    			Animation.animation.stopAnomation();
			    		
		    		}
		    		// Set after either disconnect branch, so the next connect is seen as a change.
		    		IntenetConnect =2;
		    	}
		    	
		    }
	       
		}
		catch (Exception e) {
			LogWriter.Writer(cont, "startHourTime" + e.toString());	
			Animation.animation.mbCmdStop = false;
		}

	    return false;
	}


	/**
	 * One queue entry: the animation id and the time it was queued, which getAniList checks
	 * against MINITE.
	 */
	class ActItem
	{
		public Integer id;
		public long time;
	}

	/**
	 * Sound-mode ids replace any queued sound-mode id, network ids replace any queued network id,
	 * and other ids replace only their own first earlier entry; the new entry always goes to the
	 * end. Example: [WIFI_CONNECT, HOUR] plus WIFI_DISCONECT gives [HOUR, WIFI_DISCONECT].
	 */
	public void AddAniList( int aid,long time)
	{
		if(aid ==IDC_VIBRATION || aid ==IDC_NO_SOUND ||aid ==IDC_SOUND)
		{
			for(int i=0; i<aniList.size(); i++)
			{
				
				// Comparing the Integer with an int constant unboxes it, so ids are compared by
				// value.
				if(aniList.get(i).id == IDC_VIBRATION ||aniList.get(i).id == IDC_NO_SOUND || aniList.get(i).id == IDC_SOUND)
				{
					aniList.remove(i);
					// Steps back so the element that shifted into slot i is also checked.
					i--;
				}
			    
			}
		}
		else if(aid ==IDC_WIFI_DISCONECT || aid ==IDC_WIFI_CONNECT ||aid ==IDC_INTERNET_NO_CONNECT0 ||aid==IDC_INTERNET_NO_CONNECT1 || aid==IDC_INTERBET_RE_CONNECT)
		{
			for(int i=0; i<aniList.size(); i++)
			{
			    if(aniList.get(i).id == IDC_WIFI_DISCONECT ||aniList.get(i).id == IDC_WIFI_CONNECT || aniList.get(i).id == IDC_INTERNET_NO_CONNECT0||aniList.get(i).id == IDC_INTERNET_NO_CONNECT1||aniList.get(i).id == IDC_INTERBET_RE_CONNECT)
			    {
			    	aniList.remove(i);
			    	i--;
			    }
			}
		}
		else
		{
			for(int i=0; i<aniList.size(); i++)
			{
			    if(aniList.get(i).id == aid)
			    {
			    	aniList.remove(i);
			    	// Stops at the first match; the grouped branches above remove every match.
			    	break;
			    }
			}
		}
		
		ActItem item = new ActItem();
		item.id = aid;
		item.time = time;
		
		aniList.add(item);
	}
	
	/**
	 * Returns -1 when the queue is empty or every entry is stale.
	 */
	public Integer getAniList(long time)
	{
		Integer aid =-1;
		
		// drops entries older than one minute and returns the first fresh one
		for(Iterator<ActItem> i = aniList.iterator(); i.hasNext();)
		{
			ActItem item = i.next();
			// An entry stays fresh up to and including MINITE after it was queued: time 1000 is
			// kept at 1000+MINITE and removed one millisecond later. Stale entries are removed
			// only ahead of the first fresh one.
			if(item.time+MINITE >= time)
			{
			   aid = item.id;

			   break;
			}
			else
				i.remove();
		}
		
		return aid;
	}
	
	/**
	 * Works with getAniList, which returns the head's id; a different aid leaves the queue
	 * unchanged.
	 */
	public void removeAni(int aid)
	{
		// only the first entry is checked
		Iterator<ActItem> i = aniList.iterator();
		if(i.hasNext()) 
		{
		    ActItem item = i.next();
		    if(aid == item.id )
		    {
		    	// ActItem has no equals override, so remove drops this same head object.
		    	aniList.remove(item);
		    }
		}
	}
	
	
	/**
	 * Returns false only when isAni is false; otherwise true, even if Animation.startAnimation
	 * does not play the frame.
	 */
	public boolean startAnimation(Context cont,int aid) throws Exception
	{ 
		// The stop flag is cleared before anything else, including on the early return.
		Animation.animation.mbCmdStop = false;
		
		if(Animation.animation.isAni()==false)
			return false;
		
		lastAid = aid;
		
		FrameData frame = SystemDb.database.getFrameData(aid);
		
		// Frames marked famous get a random entry from famousList in place of their message.
		if(frame.famous==1)
		{
			int temp = (int)(Math.random()*SystemDb.database.famousList.size());
			
			frame.relTalkMsg = SystemDb.database.famousList.get(temp);
		}
		
	
		if(Animation.animation.startAnimation(cont,frame))
		{
			// actionState flips to 1 after the first play of this frame object, so later plays of
			// it do not insert the action again.
			if(frame.actionState==0)
			{
				frame.actionState=1;
				
				UserDb.userDb.InsertAction(aid);
			}
		}
		
		return true;
		
	}

}
