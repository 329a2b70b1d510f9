/*
 * A shared constant interface and the helper types that go with it. It holds the widget size
 * codes, size and time units, event and packet codes, thresholds, intent action names, JSON/extra
 * keys and error codes that implementing or referencing classes use. Its nested types are
 * implicitly static: plain data holders, a font manager, and two dialogs. FontMng loads one
 * typeface and pushes it down a view tree. dDayDlg edits one entry of a caller-owned DDay array,
 * updates the caller's TextViews and saves through SystemDb.database. AniDlg plays a FrameData
 * animation in an AniView and stops it when dismissed.
 */
package com.pelbevo.def;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelbevo.animation.AniView;
import com.pelbevo.mushroomman.R;

import org.json.JSONObject;

public interface def {
	public static final String FSERVERURL = "http://192.168.0.8:8080";
	public static final String SERVERURL = "http://192.168.0.8:8080";
	public static final int WIDGETECT = 0;
	public static final int WIDGET2X2 = 1;
	public static final int WIDGET3X3 = 2;
	public static final int WIDGET4X4 = 3;
	public static final int WIDGET5X5 = 4;
	public static final int APP_WEB = 0;
	public static final long KB = 1024;
	public static final long MG = 1024*1024;
	/**
	 * Evaluated in int arithmetic before widening to long: 1024*1024*1024 = 1073741824, which
	 * still fits below Integer.MAX_VALUE.
	 */
	public static final long GB = 1024*1024*1024;
	public static final long SECOND = 1000;
	/**
	 * In milliseconds, like SECOND: 1000 * 60 * 60 = 3,600,000.
	 */
	public static final long HOUR = SECOND * 60 * 60;			// 1시간
	
	/**
	 * 1000 * 60 = 60,000 milliseconds.
	 */
	public static final long MINITE = SECOND * 60;				// 1분
	public static final int SERVER_VER = 4;
	
	
	//SnsAction
	public static final int IDC_FULL_RESOUCE = 0; 
	/**
	 * Event codes run consecutively from 0 to 61 except that 15 is not assigned (IDC_MEMORY is 14,
	 * IDC_VIBRATION is 16).
	 */
	public static final int IDC_WAKE_TIME 			= 1;		// 정해진 시간에 알람
	public static final int IDC_HOUR 				= 2;		// 매 시간
	public static final int IDC_BAD_BETTERY 		= 3;		// 배터리 상태 알림
	public static final int IDC_BAD_TEMPER0 		= 4;		// 몸상태 톡톡
	public static final int IDC_BAD_TEMPER1 		= 5;		// 몸상태 톡톡
	public static final int IDC_APP_UPDATE 			= 6;		// 앱 업데이트 있음
	public static final int IDC_ALRAM_HOUR 			= 7;		// 정해진 시간에 (누구누구) 알람
	public static final int IDC_DEFAULT0 			= 8;		// 화면 전환 tab 형태
	public static final int IDC_DEFAULT1 			= 9;		// 화면 전환 cursor
	public static final int IDC_DEFAULT2 			= 10;		// 화면 전환 vertical
	public static final int IDC_DEFAULT3 			= 11;		// 화면 전환 horizontal
	public static final int IDC_RECV_SNS 			= 12;		// 전달된 sns 모니터링 시작 
	public static final int IDC_DEL_APP 			= 13;		// 보조기억장소 앱 삭제
	public static final int IDC_MEMORY 				= 14;		// 메모리 색제 
	public static final int IDC_VIBRATION 			= 16;		// 진동모드
	public static final int IDC_NO_SOUND 			= 17;		// 무음모드
	public static final int IDC_SOUND 				= 18;		// 정석모드
	public static final int IDC_REBOOT0 			= 19;		// 서버 업데이트 있음 재부팅	
	public static final int IDC_REBOOT1 			= 20;		// 서버 업데이트 있음 재부팅	
	public static final int IDC_REBOOT2 			= 21;		// 서버 업데이트 있음 재부팅
	
	public static final int IDC_SIX_HOUR_PHONE 		= 22;		// 6시간 전화 없음
	public static final int IDC_EMAIL 				= 23;		// 수신 이메일 었음.
	public static final int IDC_WIFI_DISCONECT 		= 24;
	public static final int IDC_WIFI_CONNECT 		= 25;
	public static final int IDC_INTERNET_NO_CONNECT0 = 26;
	public static final int IDC_INTERNET_NO_CONNECT1 = 27;
	public static final int IDC_INTERBET_RE_CONNECT  = 28;
	
	public static final int IDC_ALRAM_UNANSWERED 		= 29;		// 미답부재중 전화 있음.
	
	public static final int IDC_RAIN_DAY				= 30;		// 비옴
	public static final int IDC_FIN_DAY					= 31;		// 맑음
	public static final int IDC_SNOW_DAY				= 32;		// 눈옴
	public static final int IDC_HOT_DAY					= 33;		// 더움
	public static final int IDC_COLD_DAY				= 34;		// 추움
	public static final int IDC_BLUETOOTH_CONNECT		= 35;
	public static final int IDC_WEEKDAY0			= 36;
	public static final int IDC_WEEKDAY1			= 37;
	public static final int IDC_WEEKDAY2			= 38;
	public static final int IDC_WEEKDAY3			= 39;
	public static final int IDC_WEEKEND0			= 40;
	public static final int IDC_WEEKEND1			= 41;
	public static final int IDC_WEEKEND2			= 42;
	public static final int IDC_WEEKEND3			= 43;
	public static final int IDC_INSTALL_APP_PACKAGE	= 44;		// 새롭게 깔린 앱이 있습니다.
	public static final int IDC_FIND_BETTERY0	= 45;		// 배터리를 만땅 시켜주라.
	public static final int IDC_FIND_BETTERY1	= 46;		// 배터리를 만땅 시켜주라.
	public static final int IDC_FIND_BETTERY2	= 47;		// 배터리를 만땅 시켜주라.
	public static final int IDC_FIND_BETTERY3	= 48;		// 배터리를 만땅 시켜주라.
	public static final int IDC_DAWN0	= 49;		// 새벽.
	public static final int IDC_DAWN1	= 50;		// 새벽.
	public static final int IDC_FULL_DATA	= 51;		// 다 돌려주라.
	
	public static final int IDC_DEFAULT4 			= 52;		// 화면 전환 updown
	public static final int IDC_DEFAULT5 			= 53;		// 화면 전환 Rotate2
	public static final int IDC_DEFAULT6 			= 54;
	public static final int IDC_DEFAULT7 			= 55;
	public static final int IDC_TEN_M_CALLRING 		= 56;		// 10메 이상 전화 옴.
	public static final int IDC_LATE_NIGHT_MEAL		= 57;		// 야식을 먹었습니다.
	public static final int IDC_FIND_BETTERY4	= 58;		// 배터리를 만땅 시켜주라.
	public static final int IDC_FIND_BETTERY5	= 59;		// 배터리를 만땅 시켜주라.
	public static final int IDC_CONGRATUTLATION 	= 60;		// 축하합니다.
	public static final int IDC_BETERY_CHARGE 		= 61;		// 충전 알람
	
	
	// pac action 
	public static final int PAC_VER_CHECK 		= 0;
	/**
	 * Packet action codes run 0 to 6, starting with PAC_VER_CHECK above.
	 */
	public static final int PAC_MEM_JOIN 		= 1;
	public static final int PAC_MY_LOCAL 		= 2;
	public static final int PAC_PRO 		= 3;
	public static final int PAC_WEATHER 		= 4;
	public static final int PAC_ADVENCE 		= 5;
	public static final int PAC_FAMOUES 		= 6;
	
	
	public static final int	MAX_FREE_MEMORY		= 20;		//보조 기억 장소 남은 용량 20%
	public static final int MAX_ADDRESS_MAN		= 200;		// 스마트폰 소지자 200번지 까지
	public static final int MIN_LOW_BETTERY		= 10;		// 최소 최저 10% 될때
	public static final int MAX_TEMPERATURE		= 32;		// 최대 고온 32도
	public static final int MAX_BADTEMP			= 2;		// 비정상 온도
	public static final int MAX_REBOOT			= 3;		// 비정상 재부팅
	/**
	 * Length of FrameData.iViewFrame, so valid frame slots are 0 to 9.
	 */
	public static final int MAX_VIEW_FRAME_COUNT				= 10;
	public static final int MIN_AILVE_SDCARD	= 10;		// 최소 생존 기간  ( 초 단위 )	
		
	public static final int FINE_TEMPERATURE0		= 32;		// 양호(양호한 상태)
	public static final int FINE_BATTERY			= 75;		// 양호(배터리)75	
	
	// 폰 온도 상태
	public static final int TEMPER_26			= 26; 
	public static final int TEMPER_28			= 28; 
	public static final int TEMPER_30			= 30; 
	public static final int TEMPER_32			= 32; 
	public static final int TEMPER_34			= 34; 
	
	// 배터리 상태
	public static final int BETTERY_5			= 5; 
	public static final int BETTERY_20			= 20; 
	public static final int BETTERY_40			= 40; 
	public static final int BETTERY_60			= 60; 
	public static final int BETTERY_80			= 80; 
	
	// 화면 사이즈
	public static final int DISPLAY_LARGE		= 1; 
	public static final int SMALL_DISPLAY		= 2; 
	
	
	/**
	 * Two distinct hexadecimal ids, 0x100011 and 0x100012, so the two constants never collide with
	 * each other.
	 */
	public static final int NOTIFYCATION_NUM		= 0x100011; 
	public static final int NOTIFYCATION_BETTERY	= 0x100012; 
	
	public final static String ACTION_URL		= "com.pelbevo.main.URL";
	public final static String ACTION_TIME		= "com.pelbevo.main.TIME";
	public final static String ACTION_START		= "com.pelbevo.widget.START";
	public final static String ACTION_REFRESH2x2		= "com.pelbevo.widget.REFRESH2x2";
	public final static String ACTION_REFRESH3x3		= "com.pelbevo.widget.REFRESH3x3";
	public final static String ACTION_REFRESH4x4		= "com.pelbevo.widget.REFRESH4x4";
	public final static String ACTION_REFRESH5x5		= "com.pelbevo.widget.REFRESH5x5";
	
	public final static String ACTION_TYPE			= "ACTION_TYPE";
	public final static String ACTION_WID			= "ACTION_WID";
	
	public final static String KEY_ID			= "ID";
	public final static String KEY_PUSHKEY			= "PUSH";
	public final static String KEY_LOCX			= "LOCX";
	public final static String KEY_LOCY			= "LOCY";
	public final static String KEY_TYPE			= "TYPE";
	public final static String KEY_TRID			= "TRID";
	public final static String KEY_ENG			= "ENG";
	public final static String KEY_FVER			= "FVER";
	public final static String KEY_MEMJOIN		= "MEMJOIN";
	public final static String KEY_AID			= "AID";
	public final static String KEY_RESULT			= "RESULT";
	public final static String KEY_ERRCODE		= "ERR_CODE";
	public final static String KEY_ERRMSG			= "ERR_MSG";
	
	
	
	// Server Key word
	public final static String KEY_VER			= "VER";	// key ver
	public final static String KEY_TIME			= "TIME";
	public final static String KEY_TEMP			= "TEMP";
	public final static String KEY_WEATER			= "WEATER";
	public final static String KEY_WOEID			= "WOEID";
	public final static String KEY_DEVICEID		= "DEVICEID";
	public final static String KEY_DEVICETYPE		= "DEVICETYPE";
	public final static String KEY_URL			= "URL";
	public final static String KEY_CITY			= "CITY";
	public final static String KEY_GU				= "GU";
	public final static String KEY_DONG			= "DONG";
	public final static String KEY_KOR			= "KOR";
	public final static String KEY_DEVICEOSNAME	= "DEVICEOSNAME";
	
	
	
	public final static String TAG = "WIDGET";
	public final static String TAG_MAIN = "TAG_MAIN"; 
	public final static String TAG_FAMOUS = "TAG_FAMOUS"; 
	
	public final static String WIGET_TYPE = "WIGET_TYPE"; 
	public final static String LOGTAG = "BannerTypeXML1";
	public final static int KOR_LANGGUAGE = 1;
	public final static int ECT_LANGGUAGE = 2;
	/**
	 * In decimal: 0xFF = 255, 0xFE = 254 and 0x9901 = 39169, with _SUSESS as 0; all four values
	 * differ.
	 */
	public final static int _ERR_SERVER_CONNECT		= 0xFF;
	public final static int _ERR_CLIENT				= 0xFE;
	public final static int _SUSESS					= 0;
	public final static int _ERR_SERVER			= 0x9901;
	
	// 메세지 전송
	public final static int TALK_MSG15		= 15;
	public final static int TALK_MSG16		= 16;
	
	// 구글 인증키
	public final static String PUSH_SENDER_ID		= "YOUR_PUSH_SENDER_ID";
	public final static String PREMIUM_ITEM			= "10017rpm";
	public final static String PUSH_KEY				= "PUSH_KEY";
	
	public final static String MAIN_ADVENCE			= "MAIN_ADVENCE";
	/**
	 * A String.format template taking two strings. For example, format(SERVER_PATH_ADVENCE_FILE,
	 * base, format(ADVENCE_FILE, 3)) gives base + "/WidgetServer/advence/advence3".
	 */
	public final static String SERVER_PATH_ADVENCE_FILE = "%s/WidgetServer/advence/%s";
	public final static String ADVENCE_FILE = "advence%d";
	
	
	
	
	
	
	
	/**
	 * Animation description handed to AniView.startAni through AniDlg; the constructor fills in a
	 * default 5-column by 4-row sheet.
	 */
	public class FrameData
    {
		public int famous;
		public int pro;
		/**
		 * Frame slot table sized by MAX_VIEW_FRAME_COUNT; the constructor puts 19 in slot 0 and -1
		 * in slots 1 to 9.
		 */
		public int iViewFrame[]	= new int[MAX_VIEW_FRAME_COUNT];
		public int aid			= 0;
		public String fileName	= "";
		public String talkMsg	= "";
		public String relTalkMsg= "";
		public int iRootCount	= 1;
		public int iFrame;
		public int cols;
		public int rows;
		public int aniCount;
		public int actionState;
		
		public FrameData() {
    		// Slot 0 is also set inside the loop below, so after construction the array reads {19,
    		// -1, -1, ..., -1}.
    		iViewFrame[0]	= 19;
    		
    		for(int i=0; i<iViewFrame.length ; i++)
    		{
    			if(0==i)
    			{
    				iViewFrame[i]	= 19;
    			}
    			else
    			{
    				iViewFrame[i]	= -1;
    			}
    		}
    		// Defaults: 16 frames on a 5 by 4 grid, with aniCount 20 and actionState 0.
    		iFrame			= 16;
    		cols			= 5;
    		rows			= 4;
    		aniCount		= 20;
    		actionState		= 0;
    	}	
    }
	
	
	
	
	
	
	/**
	 * Holds one process-wide typeface in the static Font instance. Init must run before
	 * setTextFont, because setTextFont reads Font.mTypeface and passes whatever is there
	 * (including null) to setTypeface.
	 */
	static public class FontMng
	{
		public Typeface mTypeface;
		public static FontMng Font = new FontMng();
		/**
		 * Loads only while mTypeface is null, so repeated calls reuse the loaded face. A failed
		 * load is logged and leaves it null, so a later Init tries again.
		 */
		public void Init(Context context ) {
				if(mTypeface==null)
				{
					try{
						mTypeface = Typeface.createFromAsset(context.getAssets(), "font/NanumBarunGothic.ttf");
					} catch(Exception e){
					  Log.d("error", e.toString());
					}
				}
		}
		/**
		 * Clears the shared face; setTextFont calls made afterwards pass null until Init runs
		 * again.
		 */
		public void Release()
		{
			mTypeface = null;
		}
		/**
		 * Only the children of a ViewGroup are touched, never the view passed in. A plain view
		 * therefore does nothing, and an empty group (count 0) returns at once.
		 */
		public static void setTextFont(View view) {
	    	if(view instanceof ViewGroup) {  
	            ViewGroup contatiner = (ViewGroup) view; 
	            int cnt = contatiner.getChildCount(); 
	
	            if(cnt > 0) 
	            { 
	                for(int i=0;i<cnt;i++) 
	                {
	                    View v = contatiner.getChildAt(i);

	                    // TextView is tested first, so any child that is a TextView or a subclass
	                    // of it takes this branch.
	                    if(v instanceof TextView ) { 
	                    	TextView textView = (TextView)v;
	                    	textView.setTypeface(Font.mTypeface);
	                    }
	                    else if(v instanceof Button ) { 
	                    	Button buttonView = (Button)v;
	                    	buttonView.setTypeface(Font.mTypeface);
	                    }
	                    else if(v instanceof LinearLayout )
	                    {
	                    	// Recursion only descends into the five container types listed here;
	                    	// children of any other ViewGroup type keep their font.
	                    	setTextFont(v);	                    	
	                    }
	                    else if(v instanceof RelativeLayout ) { 
	                    	setTextFont(v);
	                    }
	                    else if(v instanceof ScrollView ) { 
	                    	setTextFont(v);  
	                    }
	                    else if(v instanceof ViewFlipper ) { 
	                    	setTextFont(v);  
	                    }
	                    else if(v instanceof SlidingDrawer) { 
	                    	setTextFont(v);  
	                    }
	                } 
	            } 
	        }
	    }
	}
	
	/**
	 * Bundles an error code and message with a parsed JSON response body.
	 */
	public class ResultObject
	{
		public int 			errCode;
		public String 		errMsg;
		public JSONObject 	jsonObject;
	}
	
	
	public class Weather
	{
		public String weather = "";
		public String temp = "";
	}
	
	public class Adress
	{
		public String City = "";
		public String Gu = "";
		public String Dong = "";
	}
	
	
	
	public class Advence
	{
		public int aid;
		public int ver;
		public String url;
	}
	public class ActionRul
	{
		public int aid = 0;
		public String Content = "";
	}
	public class FileInfo
	{
		public int iType		= 0;
		public int iID			= 0;
		public int iSID			= 0;
		public int iFileVer		= 0;
		public int iImgNum		= 0;
		public boolean backGround = false;
		public boolean orgSrc	= false;
		public boolean bSumnail = false;
	}
	/**
	 * One dated entry: the month and day both default to 1 and id defaults to 0.
	 */
	public class DDay
	{
		public int id=0;
		public int month=1;
		public int day=1;
		public int type=0;
		public String strContent = "";
		
	}
	
	
	/**
	 * Edit dialog for a single slot of a caller-owned DDay array; a null slot means a new entry.
	 */
	public class dDayDlg extends Dialog implements View.OnClickListener {
		
		/**
		 * day[position] is read at once, so position must lie inside the array. The array itself
		 * is kept so that a new entry can be stored back into that slot.
		 */
		public dDayDlg(Context context, TextView textDate, TextView editContent, DDay[] day, int position) {
			super(context);
			this.context = context;
			this.textUpdateDate = textDate;
			this.textUpdateContent = editContent;
			this.position = position;
			// May be null; onCreate and onClick both branch on this to choose between editing and
			// creating.
			this.day	= day[position];
			daylist		= day;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must come before setContentView, because the window feature
			// cannot change once content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.dday_dlg); 
			setCanceledOnTouchOutside(false); 
			Window window = this.getWindow();
			// A color drawable of 0 is fully transparent, so only the layout's own background
			// shows.
			window.setBackgroundDrawable(new ColorDrawable(0));
		
			editMonth =(EditText)findViewById(R.id.editMonth); 
			editDay = (EditText)findViewById(R.id.editDay);
			editContent = (EditText)findViewById(R.id.editContent);
			findViewById(R.id.btnClose).setOnClickListener(this);
			findViewById(R.id.btnUpdate).setOnClickListener(this);
			
			// For a new entry the fields show 1/1 and the content field keeps its layout default.
			if(null == this.day)
			{
				editMonth.setText("1");
				editDay.setText("1");
			}
			else
			{
				editMonth.setText(""+ this.day.month);
				editDay.setText(""+ this.day.day);
				editContent.setText(""+ this.day.strContent);
			}
		}
		
		@Override
		public void onBackPressed() {
			// Dropping both view references here means a back press leaves the caller's TextViews
			// untouched.
			textUpdateDate = null;
			textUpdateContent = null;		
			dismiss();
	    }

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnClose)
			{
				dismiss();
			}
			else if(v.getId() == R.id.btnUpdate)
			{
				// The checks run in order: empty month, empty day, month range, day range. Each
				// failure shows one alert and leaves the dialog open for correction.
				if(editMonth.getText().toString().equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder( context );
					// 제목셋팅
					alert.setTitle(   context.getString( R.string.alram) );
					// AlertDialog 셋팅
					alert.setMessage( context.getString( R.string.notInputMonth) );
					// 확인 버튼 설정
					alert.setPositiveButton( context.getString( R.string.ok) , null );
					// 아이콘 설정
					alert.setIcon( android.R.drawable.ic_dialog_info );
					alert.show();
				}
				else if(editDay.getText().toString().equals(""))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder( context );
					// 제목셋팅
					alert.setTitle(   context.getString( R.string.alram) );
					// AlertDialog 셋팅
					alert.setMessage( context.getString( R.string.notInputDay) );
					// 확인 버튼 설정
					alert.setPositiveButton( context.getString( R.string.ok) , null );
					// 아이콘 설정
					alert.setIcon( android.R.drawable.ic_dialog_info );
					alert.show();
				}
				else
				{
					// parseInt throws NumberFormatException on text that is not a decimal integer;
					// the checks above only cover empty text.
					int msMonth = Integer.parseInt(editMonth.getText().toString());
					int msDay = Integer.parseInt(editDay.getText().toString());
					// Only 0 and values above 12 are rejected here. For example, 13 shows
					// notMonth, while 12 goes on to the day check.
					if(msMonth==0 || msMonth>12)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder( context );
						// 제목셋팅
						alert.setTitle(   context.getString( R.string.alram) );
						// AlertDialog 셋팅
						alert.setMessage( context.getString( R.string.notMonth) );
						// 확인 버튼 설정
						alert.setPositiveButton( context.getString( R.string.ok) , null );
						// 아이콘 설정
						alert.setIcon( android.R.drawable.ic_dialog_info );
						alert.show();
					}
					else
					{
						// The day bound is 31 for every month, so 2/31 passes this check; 0 and 32
						// show notDay.
						if(msDay==0 || msDay>31)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder( context );
							// 제목셋팅
							alert.setTitle(   context.getString( R.string.alram) );
							// AlertDialog 셋팅
							alert.setMessage( context.getString( R.string.notDay) );
							// 확인 버튼 설정
							alert.setPositiveButton( context.getString( R.string.ok) , null );
							// 아이콘 설정
							alert.setIcon( android.R.drawable.ic_dialog_info );
							alert.show();
						}
						else
						{
							// A new entry is saved under id 65535, while the DDay object created
							// below keeps id 0 in memory. An existing entry reuses its own id.
							int Number = 65535;
							if(null == day)
							{
								day = new DDay();
								// Storing the new object back into the shared array makes it
								// visible to the caller, who owns daylist.
								daylist[position] = day;
							}
							else
							{
								Number = day.id;
							}
							
							day.month = msMonth;
							day.day = msDay;
							day.strContent = editContent.getText().toString();
							
							if(null != textUpdateDate)
							{
								// The setday resource is used as a format string with two int
								// arguments, month then day.
								textUpdateDate.setText(String.format(
																		   context.getResources().getText(R.string.setday).toString(), 
																		   msMonth, 
																		   msDay
																	   )
							    );
							}
							
							if(null != textUpdateContent)
							{
								textUpdateContent.setText(day.strContent);
							}
							
							// The confirmation alert is not modal to this code: show() returns at
							// once and the save on the next lines runs before the user taps OK.
							// Tapping OK closes this dialog.
							AlertDialog.Builder alert = new AlertDialog.Builder( context );
							// 제목셋팅
							alert.setTitle(   context.getString( R.string.alram) );
							// AlertDialog 셋팅
							alert.setMessage( context.getString( R.string.update) );
							// 확인 버튼 설정
							alert.setPositiveButton( context.getString( R.string.ok) , new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dismiss();
								}
							});
							// 아이콘 설정
							alert.setIcon( android.R.drawable.ic_dialog_info );
							alert.show();
							// Persists the entry with the id chosen above and the validated month
							// and day.
							SystemDb.database.setDday(Number,msMonth,msDay,day.strContent);
						}
					}
				}
			}
		}
		
		private Context context;
		private EditText editMonth;
		private EditText editDay;
		private EditText editContent;
		private TextView textUpdateDate;
		private TextView textUpdateContent;
		private int position;
		private DDay day;
		private DDay[] daylist= null;
		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				
			}
		};
	}
	
	
	public class SnsRecv
	{
		public String name = "";
		public String hour = "";
		public String minte = "";
	}
	
	/**
	 * Animation popup. The AniView is only found in onCreate, so setAnimation must be called after
	 * the dialog has been shown; before that, action is null.
	 */
	public class AniDlg extends Dialog implements View.OnClickListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.anidialog); 
			action	= (AniView)findViewById(R.id.AniView);
			
			Window window = this.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			
			findViewById(R.id.btnClose).setOnClickListener(this);
		}
		private int[]		local;
		private TextView 	mTextTitle	= null;
		private AniView		action 		= null;
		private FrameData	frame;
		/**
		 * Starts the AniView on the FrameData given to the constructor.
		 */
		public void setAnimation() {
			action.startAni(frame);
		}
		
		public AniDlg(Context cont, FrameData frm)
		{
			super(cont);
			frame = frm; 
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.btnClose:
					dismiss();
					break;
			}
		}
		
		/**
		 * Stops the animation before closing so the AniView does not keep running. The null check
		 * covers a dismiss that happens before onCreate has run.
		 */
		@Override
		public void dismiss()
		{
			if(action != null)
			{
				action.stop();
			}
			super.dismiss();
		}
	}
}
