/*
 * Runs a background service that turns phone, screen, battery, ringer, SMS, connectivity,
 * Bluetooth and package events into animations for the home-screen widget. Receivers and the call
 * listener queue an animation id with a timestamp in aniMgr and stop the playing animation.
 * onStartCommand then picks what to play: a queued id first, then pending SNS data, a
 * congratulation, the charging animation, and finally a random id from the database's list. A
 * repeating alarm broadcast acts as a tick while the screen is on. Weather is requested through
 * Connect and its reply is handled in RecvContent, where bSend is cleared.
 */
package com.pelbevo.widget;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelbevo.animation.Animation;
import com.pelbevo.animation.AnimationMgr;
import com.pelbevo.def.LogWriter;
import com.pelbevo.def.MyLocationListener;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.def;
import com.pelbevo.mgr.Connect;
import com.pelbevo.mgr.ServeletMng;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class EventMgr extends Service implements def{
	/**
	 * Last temperature and level taken from ACTION_BATTERY_CHANGED, held in public statics so they
	 * can be read without the service instance.
	 */
	public static float  itemperature=0;
	public static int 	Bettery=0;
	public static int testAniNum = 0;

	private Context mCont = null;
	/**
	 * Read once in onCreate from SessionData; when false, onCreate registers nothing and every
	 * onStartCommand returns at once.
	 */
	public static boolean bWigetExcute = false;

	/**
	 * Packet type of the last request, checked by RecvContent to decide how to parse the reply.
	 */
	private int 		iSendType = 0;
	/**
	 * True while a weather request is in flight; RecvFaile clears it on both success and failure.
	 */
	private boolean 	bSend = false;
	
	/**
	 * True only while onStartCommand is choosing an animation; the random loop runs while it stays
	 * true, and the alarm tick returns early while it is set.
	 */
	private boolean bIsAniService = false;
	/**
	 * Set only after both receivers are registered, so onDestroy knows whether there is anything
	 * to unregister.
	 */
	private boolean bRegister = false;
	private Lock 	gsLock;
	private Connect connect;
	private AnimationMgr aniMgr =  new AnimationMgr();

	/**
	 * Values for tellState, the call state seen before the current one.
	 */
	final int phone_ready = 0;
	final int phone_ringing = 1;
	final int phone_call = 2;

	private PhoneStateListener phoneListner = new PhoneStateListener(){
		// Lets an IDLE event tell a ring that was never answered apart from a call that has ended.
		private int tellState = phone_ready;
		// Holds the OFFHOOK start time in milliseconds, then is overwritten at IDLE with the call
		// length in MINITE units.
		private long callTime = 0;
		@Override
		public void onCallStateChanged(int state, String incomingNumber){
			super.onCallStateChanged(state, incomingNumber);
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				long curTime = System.currentTimeMillis();
				// Ringing that ended without being answered
				if(tellState == phone_ringing){
					aniMgr.addAlramUnanswered(curTime);
					break;
				}
				// Call lasted ten minutes or more
				if(tellState == phone_call){
					// Divides the elapsed milliseconds by MINITE with integer division, so a
					// partial unit is dropped before the comparison with 10.
					callTime = (curTime - callTime)/MINITE;
					if(callTime >= 10){
						aniMgr.AddAniList(IDC_TEN_M_CALLRING, curTime);
						// The queued id waits in aniMgr until getAniList returns it in a later
						// onStartCommand.
						Animation.animation.stopAnomation();
					}
				}
				tellState = phone_ready;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				tellState = phone_ringing;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// An answered call goes from RINGING to OFFHOOK, which replaces phone_ringing, so
				// it is not counted as unanswered at IDLE.
				callTime = System.currentTimeMillis();
				tellState = phone_call;
				break;
			}
		}
	};

	@Override
	public void onCreate(){
		super.onCreate();
		gsLock = new ReentrantLock();
		bWigetExcute = SessionData.getAppExcute(this);
		if(bWigetExcute){
			// Starts with the charging flag cleared; ACTION_POWER_CONNECTED sets it again.
			SessionData.setBetteryCharge(this,false);
			Animation.animation.setScreenState(true);

			// Registers both receivers and starts the repeating alarm tick.
			this.setIntentFilter();
			TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Service.TELEPHONY_SERVICE);
			telMgr.listen(phoneListner, PhoneStateListener.LISTEN_CALL_STATE);

			// One shared location listener is created on first use and reused afterwards.
			if(MyLocationListener.mylocation == null)
				MyLocationListener.mylocation = new MyLocationListener(this);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int  flags, int startId) {

		LogWriter.Writer(this, "onstartCommand");
		// The SCREEN_OFF receiver sets the screen state to false, and while it is false no
		// animation is chosen.
		if(Animation.animation.getScreenState() == false) return super.onStartCommand(intent, flags, startId);
		bIsAniService = true;
		if(bWigetExcute ==false){
			bIsAniService = false;
			return super.onStartCommand(intent, flags, startId);
		}

		if(mCont == null)
			mCont = this.getApplicationContext();
		if(connect == null)
			connect = new Connect(this, this);

		try{
			// Animations run only while the home screen is in front
			ActivityManager activityapp = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			if(activityapp != null){
				String strPackage;
				// Only the top task is read; a package name that contains "launcher" or "home"
				// counts as the home screen.
				ComponentName cn = activityapp.getRunningTasks(1).get(0).topActivity;
				strPackage       = cn.getPackageName();

				if(strPackage.indexOf("launcher") == -1 && strPackage.indexOf("home") == -1){
					bIsAniService = false;
					// Clearing mbCmdStop here lets later alarm ticks continue past their mbCmdStop
					// check.
					Animation.animation.mbCmdStop = false;
					return super.onStartCommand(intent, flags, startId);
				}
			}

			if(Animation.animation == null){
				LogWriter.Writer(this, "onStartCommand Animation.animation null");
			}
				
			// Loads the frame data the first time it is needed.
			if(SystemDb.database.isFrameData() == false)
				SystemDb.database.Init(this);

			// Restarted without an intent: ask the widget to refresh
			if(intent == null){
				LogWriter.Writer(this, "onStartCommand intent NULL");
				Intent refreshIntent = new Intent();
				// When the animation reports type 0, the saved widget type is used; any type that
				// matches none of the branches falls back to the 2x2 refresh action.
				int wdtype = Animation.animation.getwidget(getApplicationContext());
				if( wdtype ==0){
					wdtype = SessionData.getActWidgetType(this);
				}
				if(wdtype == WIDGET3X3)
					refreshIntent.setAction("com.pelbevo.widget.REFRESH3x3");
				
				else if(wdtype == WIDGET4X4)
					refreshIntent.setAction("com.pelbevo.widget.REFRESH4x4");

				else if(wdtype == WIDGET5X5)
					refreshIntent.setAction("com.pelbevo.widget.REFRESH5x5");

				else
					refreshIntent.setAction("com.pelbevo.widget.REFRESH2x2");

				sendBroadcast(refreshIntent);
				bIsAniService = false;
				return 	super.onStartCommand(intent, flags, startId);
			}

			// The widget passes on its own ACTION_TYPE (0 when placed), and 1 takes the boot
			// animation path.
			int actionType = intent.getIntExtra("ACTION_TYPE", 0);
	
			long currTime =System.currentTimeMillis();
			if(actionType ==1){
				LogWriter.Writer(this, String.format("\ufffd\ufffd\ufffd\ufffd \ufffd\u07f4\ufffd \u0223\ufffd\ufffd"));
				if(aniMgr != null)
					aniMgr.startBootAnimation(this);
				LogWriter.Writer(this, String.format("\ufffd\ufffd\ufffd\ufffd \ufffd\u07f4\ufffd \ufffd\ufffd\ufffd\ufffd"));		
				bIsAniService = false;
				return super.onStartCommand(intent, flags, startId);
			}
			
			// When there is no location fix yet or the address refresh time has come, the location
			// is updated and the weather is always sent; otherwise it is sent only when the
			// weather time is due and no request is already in flight.
			if(!MyLocationListener.mylocation.isLocation()  || SessionData.isAdressActTime(this)){
				MyLocationListener.mylocation.setMyLocation(getApplicationContext());
				bSend = true;
				SendWeather();
			}else{
				if(SessionData.isWeatherTime(this)){
					if(bSend == false){
						bSend = true;
						SendWeather();
					}
				}
			}
			// Queued event animations take priority; getAniList returns -1 when none is due.
			int aid = aniMgr.getAniList(currTime);
			if(aid > -1){
				// The unanswered-call id has its own starter and is removed unconditionally; other
				// ids are removed only when startAnimation reports success, so a failed one stays
				// queued.
				if(IDC_ALRAM_UNANSWERED == aid){
					aniMgr.startAlramUnanswered(mCont);
					aniMgr.removeAni(aid);
				}else if(aniMgr.startAnimation(mCont, aid))
					aniMgr.removeAni(aid);
				
				Animation.animation.mbCmdStop = false;

			}else{

				if(SessionData.getSnsDataState(this)){
					SnsRecv sns = SessionData.getSnsData(this);
					FrameData frame = SystemDb.database.getFrameData(IDC_RECV_SNS);
					// Fills the frame's message with the sender name, hour and minute through
					// String.format; the stored SNS data is cleared only when the animation
					// actually starts.
					frame.relTalkMsg =String.format(frame.talkMsg, sns.name, sns.hour, sns.minte);
					if(aniMgr.startAnimation(mCont,IDC_RECV_SNS)){
						SessionData.setSnsData(mCont,false, "", "", "");
						bIsAniService = false;
						return super.onStartCommand(intent, flags, startId);
					}
				}

				if(aniMgr.startCongratylation(this, currTime)){
					bIsAniService = false;
					return super.onStartCommand(intent, flags, startId);
				}
				
				if(SessionData.getBetteryCharge(mCont)){
					aniMgr.startAnimation(mCont, IDC_BETERY_CHARGE);
					bIsAniService = false;
					return super.onStartCommand(intent, flags, startId);
				}

				ArrayList<Integer> list;

				// Works on a clone so that removing tried ids leaves the database's list
				// untouched.
				list = (ArrayList<Integer>)SystemDb.database.getFworkList().clone();

				if(list ==null){
					LogWriter.Writer(this, "onStartCommand list NULL");
					bIsAniService = false;
				}

				// Try random animations until one of them starts
				while(list.size() > 0  && bIsAniService){
					int cur =0; 
					if(list.size() > 1)
						cur = (int)(Math.random() * list.size());
					// With more than one candidate, drawing the last played id just draws again
					// without removing anything, so the same animation does not run twice in a
					// row. A single remaining id is used even when it equals lastAid.
					if(list.size() > 1 && list.get(cur) == aniMgr.lastAid) continue;
					aid = list.get(cur);
					// Each starter returns true when it played. The default ids always count as
					// played, so reaching one ends the loop.
					switch(aid){
					case IDC_FULL_RESOUCE:
						if(aniMgr.startResouce(this))
							bIsAniService = false;
						break;
					case IDC_BAD_BETTERY:
						if(aniMgr.startLowBettery(this))
							bIsAniService = false;
						break;
					case IDC_BAD_TEMPER0:
					case IDC_BAD_TEMPER1:
						if(aniMgr.startBadTeper(this,aid))
							bIsAniService = false;
						break;
					case IDC_DEFAULT0:
					case IDC_DEFAULT1:
					case IDC_DEFAULT2:
					case IDC_DEFAULT3:
					case IDC_DEFAULT4:
					case IDC_DEFAULT5:
					case IDC_DEFAULT6:
					case IDC_DEFAULT7:
						aniMgr.startAnimation(this, aid);
						bIsAniService = false;
						break;
					case IDC_MEMORY:
						if(aniMgr.startMemory(this))
							bIsAniService = false;
						break;
					case 15:
						if(aniMgr.startAddress(this))
							bIsAniService = false;
						break;
					case IDC_SIX_HOUR_PHONE:
						if(aniMgr.startSixHourPhone(this,currTime))
							bIsAniService = false;
						break;
					case IDC_RAIN_DAY:
					case IDC_FIN_DAY:
					case IDC_SNOW_DAY:
					case IDC_HOT_DAY:
					case IDC_COLD_DAY:
						if(aniMgr.startWeater(this, aid,currTime))
							bIsAniService = false;
						break;
					case IDC_WEEKDAY0:
					case IDC_WEEKDAY1:
					case IDC_WEEKDAY2:
					case IDC_WEEKDAY3:
						if(aniMgr.startWeekDay(this, aid, currTime))
							bIsAniService = false;
						break;
					case IDC_WEEKEND0:
					case IDC_WEEKEND1:
					case IDC_WEEKEND2:
					case IDC_WEEKEND3:
						if(aniMgr.startWeekend(this, aid, currTime))
							bIsAniService = false;
						break;
					case IDC_FIND_BETTERY0:
					case IDC_FIND_BETTERY1:
					case IDC_FIND_BETTERY2:
					case IDC_FIND_BETTERY3:
					case IDC_FIND_BETTERY4:
					case IDC_FIND_BETTERY5:
						if(aniMgr.startFineTemper(this, aid))
							bIsAniService = false;
						break;
					case IDC_DAWN0:
					case IDC_DAWN1:
						if(aniMgr.startDawn(this, aid, currTime))
							bIsAniService = false;
						break;
					case IDC_FULL_DATA:
						if(aniMgr.startFullData(this, aid))
							bIsAniService = false;
						break;
					}
					// On success the loop stops; otherwise the failed id is removed and the next
					// draw uses the rest. An emptied list ends the loop with nothing played.
					if(bIsAniService == false)
						break;
					list.remove(cur);
				}
			}
		}catch(Exception e){
			// Any exception is logged and falls through to the reset below, so bIsAniService never
			// stays true.
			LogWriter.Writer(this, "onStartCommand-"+e.toString());
		}
		bIsAniService = false;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// A service created while the widget was off registered nothing, so it has nothing to undo.
		if(!bRegister) return;
		unregisterReceiver(mReceiver0);
		unregisterReceiver(mReceiver1);
		((TelephonyManager)this.getSystemService(Service.TELEPHONY_SERVICE)).listen(phoneListner, PhoneStateListener.LISTEN_NONE);
		this.stopAlramService();
	}

	/**
	 * Uses two filters because the package actions need the "package" data scheme, and a filter
	 * with a data scheme does not match intents that carry no data, such as SCREEN_OFF.
	 */
	public void setIntentFilter(){
		try{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			intentFilter.addAction("android.provider.Telephony.MMS_RECEIVED");
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction("com.pelbevo.main.TIME");
			intentFilter.addAction(android.content.Intent.ACTION_POWER_CONNECTED);
			intentFilter.addAction(android.content.Intent.ACTION_POWER_DISCONNECTED);

			IntentFilter intentFilter1 = new IntentFilter();
			intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter1.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter1.addDataScheme("package");
	
	
			registerReceiver(mReceiver0, intentFilter);
			registerReceiver(mReceiver1, intentFilter1);
			bRegister = true;
			startAlramService();
		}catch(Exception e){
			e.toString();
		}
	}
	BroadcastReceiver mReceiver0 = new BroadcastReceiver(){
		// Skips the sticky broadcast delivered on registration
		private boolean bSoundLoading =false;
		@Override
		public void onReceive(Context cont, Intent intent){
			String str = intent.getAction();
			try{
				// Screen off cancels the tick and marks the screen off, so onStartCommand and the
				// tick both do nothing until USER_PRESENT.
				if(str.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)){
					stopAlramService();
					Animation.animation.setScreenState(false);
					Animation.animation.stopAnomation();
				}else if(str.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)){
						if(aniMgr !=null){
							startAlramService();
							Animation.animation.setScreenState(true);
							// Unlocking sets mbCmdStop, which makes ticks return early until
							// onStartCommand clears it. When startHourTime plays nothing, the
							// service is started with ACTION_TYPE 0 to pick an animation.
							Animation.animation.mbCmdStop = true;
							
							if(!aniMgr.startHourTime(cont))
								startService(new Intent(cont, EventMgr.class).putExtra("ACTION_TYPE", 0));
						}
				}else if(str.equalsIgnoreCase("com.pelbevo.main.TIME")){
					// Periodic tick of the repeating alarm
					if(Animation.animation.getScreenState() == false) 
						return;
					// bAlram keeps ticks from overlapping; the finally block resets it on every
					// return path.
					if(bAlram) return;
					try{
						bAlram = true;

						long curtime =System.currentTimeMillis();
						// An hourly alarm animation that starts ends the tick here.
						if(aniMgr.startAlramHour(cont, curtime)) return;
						if(Animation.animation.mbCmdStop ==true){
							LogWriter.Writer(cont,"stopAniamtion");
							return;
						}

						// While an animation runs, the tick returns unless the home screen is on
						// top and onStartCommand is not busy choosing.
						if(Animation.animation.isAni()){
							ActivityManager activityapp = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							if(activityapp != null && bIsAniService == false){
								String strPackage;
								ComponentName cn = activityapp.getRunningTasks(1).get(0).topActivity;
								strPackage       = cn.getPackageName();
								if(strPackage.indexOf("launcher") > -1 || strPackage.indexOf("home") > -1){
								}else
									return;
							}else
								return;
						}
					}finally{
						bAlram = false;
					}

				}else if(str.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)){
					Bettery = intent.getIntExtra("level", 0);
					// The integer extra is divided by the int 10 before conversion to float, so
					// 287 becomes 28.0 rather than 28.7.
					itemperature = intent.getIntExtra("temperature", 0)/10;
				}else if(str.equalsIgnoreCase(AudioManager.RINGER_MODE_CHANGED_ACTION)){
					// The first ringer broadcast only sets the flag; each later one is acted on.
					if(bSoundLoading == false) bSoundLoading =true;
					else{
						AudioManager audioManager = (AudioManager)cont.getSystemService(Service.AUDIO_SERVICE);
						// Each mode queues its own id, stops the playing animation and restarts
						// the service with ACTION_TYPE 0 so the queued id is played.
						switch(audioManager.getRingerMode()){
						case AudioManager.RINGER_MODE_SILENT:
							aniMgr.AddAniList(IDC_NO_SOUND,System.currentTimeMillis());
							Animation.animation.stopAnomation();
							startService(new Intent(cont, EventMgr.class).putExtra("ACTION_TYPE", 0));
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							aniMgr.AddAniList(IDC_VIBRATION,System.currentTimeMillis());
							Animation.animation.stopAnomation();
							startService(new Intent(cont, EventMgr.class).putExtra("ACTION_TYPE", 0));
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							aniMgr.AddAniList(IDC_SOUND,System.currentTimeMillis());
							Animation.animation.stopAnomation();
							startService(new Intent(cont, EventMgr.class).putExtra("ACTION_TYPE", 0));
							break;
						}
					}
				}else if(str.equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")){
					aniMgr.startSMS(cont, intent.getExtras());
				}else if(str.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
					aniMgr.startNetwork(cont);
				}else if(str.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
					// -1 is returned when the extra is missing and matches no Bluetooth state.
					int iVal = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					// Bluetooth turned on
					if(BluetoothAdapter.STATE_ON == iVal){
						aniMgr.AddAniList(IDC_BLUETOOTH_CONNECT,System.currentTimeMillis());
						Animation.animation.stopAnomation();
					}
				}else if(str.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){
					// onStartCommand reads this flag to play the charging animation ahead of the
					// random pick.
					SessionData.setBetteryCharge(cont,true);
					Animation.animation.stopAnomation();
					LogWriter.Writer(cont,"\ufffd\ufffd\ufffd\u0378\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				}else if(str.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)){
					SessionData.setBetteryCharge(cont,false);
					Animation.animation.stopAnomation();
					LogWriter.Writer(cont,"\ufffd\ufffd\ufffd\u0378\ufffd \ufffd\ufffd\ufffd\ufffd");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	BroadcastReceiver mReceiver1 = new BroadcastReceiver(){
		@Override
		public void onReceive(Context cont, Intent intent){
			String str = intent.getAction();
			try{
				if(str.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)){
					String packageName = intent.getData().getSchemeSpecificPart();		
					packageName = packageName.toLowerCase();
					// Only names containing one of these two substrings produce the install
					// animation.
					if(packageName.indexOf("iu") > -1 || packageName.indexOf("rpm") > -1){
						int iVal = packageName.lastIndexOf(".");
						// Keeps the last segment, e.g. "com.pelbevo.clock" gives "clock". With no
						// dot, lastIndexOf is -1 and the whole name is kept.
						packageName = packageName.substring(iVal+1,packageName.length());
						FrameData frame = SystemDb.database.getFrameData(IDC_INSTALL_APP_PACKAGE);
						// The frame's message is formatted with the short name before the id is
						// queued.
						frame.relTalkMsg = String.format(frame.talkMsg, packageName);
						aniMgr.AddAniList(IDC_INSTALL_APP_PACKAGE, System.currentTimeMillis());
						Animation.animation.stopAnomation();
					}
				}else if(str.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)){
					LogWriter.Writer(cont, "APP UPdate");
					aniMgr.AddAniList(IDC_APP_UPDATE, System.currentTimeMillis());
					Animation.animation.stopAnomation();
				}else if(str.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)){
					aniMgr.AddAniList(IDC_DEL_APP, System.currentTimeMillis());
					Animation.animation.stopAnomation();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Sets a repeating ELAPSED_REALTIME alarm, which does not wake the device. It first fires
	 * SECOND after now and then every 4000 ms, sending the TIME broadcast that mReceiver0 handles.
	 */
	public void startAlramService(){
		if(mCont == null)
			mCont = this.getApplicationContext();

		long firstTime = SystemClock.elapsedRealtime();
		firstTime += SECOND;
		Intent acintent =new Intent("com.pelbevo.main.TIME");
		PendingIntent pIntent = PendingIntent.getBroadcast(mCont, 0, acintent, 0);

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 4000, pIntent);
	}

	/**
	 * Builds a PendingIntent with the same context, request code 0 and action as
	 * startAlramService, so it matches the alarm that cancel removes.
	 */
	public void stopAlramService(){
		Intent acintent =new Intent("com.pelbevo.main.TIME");
		PendingIntent pIntent = PendingIntent.getBroadcast(mCont, 0, acintent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
	}
	/**
	 * Guard flag for the alarm tick in mReceiver0.
	 */
	private boolean bAlram=false;
	
	/**
	 * Sends the user id, coordinates and city, district and neighbourhood as a PAC_MY_LOCAL
	 * packet. Any exception while building or sending goes to RecvFaile, which clears bSend so a
	 * later run can try again.
	 */
	public void SendWeather(){
		try{
			ServeletMng.s_servletMgr.Init(connect);
			JSONObject json = new JSONObject();
			json.put("ID",SessionData.getMyId(this));
			json.put("LOCX",MyLocationListener.mylocation.getLocX());
			json.put("LOCY",MyLocationListener.mylocation.getLocY());
			Adress address  = MyLocationListener.mylocation.getAddress();
			json.put("CITY",address.City);
			json.put("GU",address.Gu);
			json.put("DONG",address.Dong);
			iSendType = PAC_MY_LOCAL;
			connect.SendMsg(iSendType, json);
		}catch(Exception e){
			Log.d("error",e.toString());
			RecvFaile();
		}
	}
	/**
	 * Handles the reply to SendWeather by storing TEMP and the lowercased WEATER into
	 * aniMgr.weather, created on first use. The weather time is saved only when parsing succeeds,
	 * so a failed reply leaves the weather due and it is requested again.
	 */
	public void RecvContent(JSONObject resultObj){
		try{
			bSend = false;
			if(iSendType ==PAC_MY_LOCAL){
				if(aniMgr.weather == null)
					aniMgr.weather = new Weather();
				aniMgr.weather.temp = resultObj.getString("TEMP");
				aniMgr.weather.weather = resultObj.getString("WEATER").toLowerCase();
			}
			SessionData.setWeatherTime(this, System.currentTimeMillis());
		}catch(Exception e){
		}finally{
			RecvFaile();
		}
	}
	/**
	 * Clears the in-flight flag.
	 */
	public void RecvFaile(){
		bSend = false;
	}
}
