/*
 * Reads and writes the app's small persistent settings in private SharedPreferences. Each setter
 * opens a named preference file, puts one or more values and returns the result of a synchronous
 * commit; each getter reads the same key with a fixed default when it is absent. Values are
 * grouped by file, with WIDGET holding most display, widget, schedule, SNS and charging values and
 * other files holding version, premium, address, timer and id data. Two setters also change
 * in-memory state held by other classes.
 */
package com.pelbevo.def;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbevo.animation.Animation;
import com.pelbevo.widget.EventMgr;

public class SessionData implements def{
// session 정의 밑에 값은 기본키(글로벌)선언이다. 변경시 항상 확인해서 변경하도록 하자!	
	private static final String VERSION 	= "VERSION";
	/**
	 * Each string is used verbatim as a preference file name or key, so changing one makes earlier
	 * stored values unreachable and the getters fall back to their defaults.
	 */
	private static final String PRIMIUM		= "PRIMIUM";
	private static final String DATA		= "DATA";
	private static final String STATE		= "STATE";
	private static final String UNANSERE	= "UNANSERE";
	private static final String Unanswered	= "Unanswered";
	private static final String UnansweredDate	= "UnansweredDate";
	private static final String ADDRESS		= "ADDRESS";
	private static final String ADDRESS0	= "ADDRESS0";
	private static final String ADDRESS1	= "ADDRESS1";
	private static final String ADDRESS2	= "ADDRESS2";
	private static final String ACTTIME		= "ACTTIME";
	private static final String WEATHERTIME	= "WEATHERTIME";
	private static final String MYINFO		= "MYINFO";
	private static final String MYID		= "MYID";
	private static final String DDAY		= "DDAY";
	private static final String DBVER		= "DBVER";
	private static final String WIDGET		= "WIDGET";
	private static final String DISPLAYTYPE	= "DISPLAYTYPE";
	private static final String APPWIDGET	= "APPWIDGET";
	private static final String WIDGETTYPE	= "WIDGETTYPE";
	private static final String FAMOUSVER	= "FAMOUSVER";
	
	/**
	 * Four separate int slots in the WIDGET file; each getter returns 0 until its setter has
	 * stored a value.
	 */
	private static final String IS_SIX_HOUR_DAY			= "IS_SIX_HOUR_DAY";
	private static final String IS_AM_SEVEN_HOUR_DAY	= "IS_AM_SEVEN_HOUR_DAY";
	private static final String IS_TWOELVEN_HOUR_DAY	= "IS_TWOELVEN_HOUR_DAY";
	private static final String IS_PM_SEVEN_HOUR_DAY	= "IS_PM_SEVEN_HOUR_DAY";
	
	private static final String SNS_STATE	= "SNS_STATE";
	private static final String SNS_NAME	= "SNS_NAME";
	private static final String SNS_HOUR	= "SNS_HOUR";
	private static final String SNS_MINITE	= "SNS_MINITE";
	
	private static final String DDAY_TIME = "DDAY_TIME";
	/**
	 * Stored under the key string BETTERY_CONNECT, not the constant's own name.
	 */
	private static final String BETTERYCHARGET	= "BETTERY_CONNECT";
	
	private static final String APP_EXCUTE	= "APP_EXCUTE";
// session 정의
	static public boolean setAppExcute(Context context, boolean bExcute ){
		// The EventMgr flag is updated before the commit, so it changes even when the write fails.
		EventMgr.bWigetExcute = bExcute;
		
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putBoolean( APP_EXCUTE, bExcute );
    	// commit writes synchronously and returns false if persisting failed; every setter below
    	// returns that result the same way.
    	return ed.commit();
	}
	
	static public boolean getAppExcute( Context context ){
    	SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	return sp.getBoolean(APP_EXCUTE, false);
	}
	
	static public boolean setDisplay( Context context, int type ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( DISPLAYTYPE, type );
    	return ed.commit();
	}
	
	static public int getDisPlay( Context context ){
    	SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	// Returns 1, not 0, when no display type has been stored; getFamoseVer below uses the same
    	// default.
    	return sp.getInt(DISPLAYTYPE, 1);
	}
	
	static public boolean setFamoseVer(Context context, int famoseVer) {
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( FAMOUSVER, famoseVer );
    	return ed.commit();
	}
	
	static public int getFamoseVer( Context context ){
    	SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt(FAMOUSVER, 1);
	}
	
	/* 현재 위젯형태 저장및 불러오기 */
	static public boolean setActWidgetType( Context context, int type, int awidget ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	// Widget type and app widget id go in one commit; getActWidgetType and getAppWidget read
    	// them back with default 0.
    	ed.putInt( WIDGETTYPE, type );
    	ed.putInt( APPWIDGET, awidget );
    	
    	// Animation.animation is given the new type before commit, so if that call throws, neither
    	// key is saved.
    	Animation.animation.setWidget(type);
    	
    	return ed.commit();
	}
	
	static public int getActWidgetType( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt( WIDGETTYPE, 0 );
	}
	
	static public int[] getAppWidget( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	int[] arrInt = new int[1];
    	// The single stored widget id is wrapped in a one-element array; it holds 0 when none was
    	// saved.
    	arrInt[0] = sp.getInt( APPWIDGET, 0 );
    	return arrInt;
	}
	
	static public boolean setSixHourDay( Context context, int dDay ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( IS_SIX_HOUR_DAY, dDay );
    	return ed.commit();
	}
	
	static public int getSixHourDay( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt( IS_SIX_HOUR_DAY, 0 );
	}
	
	// 아침7시
	static public boolean setAmSevenHourDay( Context context, int dDay ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( IS_AM_SEVEN_HOUR_DAY, dDay );
    	return ed.commit();
	}
	
	static public int getAmSevenHourDay( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt( IS_AM_SEVEN_HOUR_DAY, 0 );
	}
	
	// 오후12시
	static public boolean setTowelevenHourDay( Context context, int dDay ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( IS_TWOELVEN_HOUR_DAY, dDay );
    	return ed.commit();
	}
	
	static public int getTowelevenHourDay( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt( IS_TWOELVEN_HOUR_DAY, 0 );
	}
	
	// 오후7시
	static public boolean setPmSevenHourDay( Context context, int dDay ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( IS_PM_SEVEN_HOUR_DAY, dDay );
    	return ed.commit();
	}
	
	static public int getPmSevenHourDay( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getInt( IS_PM_SEVEN_HOUR_DAY, 0 );
	}

	// sns 유무 및 이름
	static public boolean setSnsData( Context context, boolean bState, String strName, String strHour, String strMinite ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	// All four SNS values go in one commit, so they are saved together or not at all.
    	ed.putBoolean( SNS_STATE, bState);
    	ed.putString( SNS_NAME, strName);
    	ed.putString( SNS_HOUR, strHour);
    	ed.putString( SNS_MINITE, strMinite);
    	return ed.commit();
	}
	
	static public boolean getSnsDataState( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	return sp.getBoolean( SNS_STATE, false );
	}
	
	static public def.SnsRecv getSnsData( Context context ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	
		// Each call builds a new object; absent name, hour and minute come back as empty strings,
		// and the state flag is read separately through getSnsDataState.
		def.SnsRecv snsRecv = new def.SnsRecv();
		
		snsRecv.name = sp.getString( SNS_NAME, "");
		snsRecv.hour = sp.getString( SNS_HOUR, "");
		snsRecv.minte = sp.getString( SNS_MINITE, "");
		
    	return snsRecv;
	}
	
	static public boolean setDDayTime( Context context, long dDayTime ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putLong( DDAY_TIME, dDayTime );
    	return ed.commit();
	}
	
	static public long getDDayTime( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	// Returns 0 when no time has been set.
    	return sp.getLong( DDAY_TIME, 0 );
	}

	// 충전중, 연결됨 상태 체크
	static public boolean setBetteryCharge( Context context, boolean bConnect ){
		SharedPreferences sp = context.getSharedPreferences(WIDGET, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putBoolean( BETTERYCHARGET, bConnect );
    	return ed.commit();
	}
	
	static public boolean getBetteryCharge( Context context ){
    	SharedPreferences sp = context.getSharedPreferences( WIDGET, Context.MODE_PRIVATE);
    	// Returns false until a charging state has been stored.
    	return sp.getBoolean( BETTERYCHARGET, false );
	}
	// db 버전정보
	static public boolean setDBVersion( Context context, int dbVer )
	{
		// The database version lives in its own DBVER file under the VERSION key and reads as 0
		// until set.
		SharedPreferences sp = context.getSharedPreferences( DBVER, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putInt( VERSION, dbVer );
    	return ed.commit();
	}
	
	static public int getDBVersion( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( DBVER, Context.MODE_PRIVATE);
    	
    	return sp.getInt( VERSION, 0 );
	}
	
	// 프리미엄 여부
	static public boolean setPrimium( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( PRIMIUM, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	// Only ever stores true; nothing in this class clears the flag, so once committed
    	// getPrimium keeps returning true.
    	ed.putBoolean( STATE, true );
    	return ed.commit();
	}
	
	static public boolean getPrimium( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( PRIMIUM, Context.MODE_PRIVATE);
    	return sp.getBoolean( STATE, false );
	}
	
	static public boolean setUnanswere( Context context, long actTime )
	{
		// UNANSERE in the DATA file and UnansweredDate in the Unanswered file are separate stores;
		// writing one does not change the other.
		SharedPreferences sp = context.getSharedPreferences( DATA, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putLong( UNANSERE, actTime );
    	return ed.commit();
	}
	
	static public long getUnanswere( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( DATA, Context.MODE_PRIVATE);
    	return sp.getLong( UNANSERE, 0 );
	}

	static public boolean setUnanswered( Context context, long date )
	{
		SharedPreferences sp = context.getSharedPreferences( Unanswered, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putLong( UnansweredDate, date );
    	return ed.commit();
	}
	
	static public long getUnansweredDate( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( Unanswered, Context.MODE_PRIVATE);
    	return sp.getLong( UnansweredDate, 0 );
	}
	
	// 위치 정보
	static public boolean setAddress( Context context, String city, String gu, String dong )
	{
		// The three parts go under ADDRESS0 to ADDRESS2 in the ADDRESS file, which also holds both
		// timers below, and are committed together.
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putString( ADDRESS0, city );
    	ed.putString( ADDRESS1, gu );
    	ed.putString( ADDRESS2, dong );
    	
    	return ed.commit();
	}
	
	static public Adress getAddress( Context context )
	{
		// Returns a new object on every call, with empty strings for parts never saved;
		// MyLocationListener falls back to this when its lookup throws.
		Adress address = new Adress();
		
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);

		address.City = sp.getString( ADDRESS0, "");
		address.Gu   = sp.getString( ADDRESS1, "");
		address.Dong = sp.getString( ADDRESS2, "");
		
		return address;
	}

	// 위치 access시간 기록(타임아웃)
	static public boolean setAdressActTime( Context context, long actTime )
	{
		// MyLocationListener calls this at the end of every setMyLocation, so the three-hour
		// window restarts even after a failed lookup.
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putLong( ACTTIME, actTime );
    	
    	return ed.commit();
	}
	
	static public boolean isAdressActTime( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);
		
		// 10800000 ms is three hours. Example: stamped at time T, a check at T+2h returns false
		// and at T+3h+1ms returns true; exactly T+3h is false because the test is strict. A time
		// never stamped reads as 0, so the check returns true.
		long actTime = sp.getLong( ACTTIME, 0) + 10800000;
		
		if( actTime < System.currentTimeMillis() ){
			return true;
		}
		
		return false;
	}
	
	// 기상정보 access시간 기록(타임아웃)
	static public boolean setWeatherTime( Context context, long actTime )
	{
		// Stored in the ADDRESS file beside ACTTIME but under its own key, so the weather and
		// address timers expire independently.
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putLong( WEATHERTIME, actTime );
    	
    	return ed.commit();
	}
	
	static public boolean isWeatherTime( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( ADDRESS, Context.MODE_PRIVATE);
		
		// Same three-hour rule as isAdressActTime, applied to the WEATHERTIME stamp written by
		// setWeatherTime.
		long actTime = sp.getLong( WEATHERTIME, 0) + 10800000;
		
		if( actTime < System.currentTimeMillis() ){
			return true;
		}
		
		return false;
	}
	
	// 자기아이디
	static public boolean setMyId( Context context, String strId )
	{
		// The id and the flag below share the MYINFO file; getMyId returns an empty string until
		// an id is stored.
		SharedPreferences sp = context.getSharedPreferences( MYINFO, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putString( MYID, strId );
    	
    	return ed.commit();
	}
	
	static public String getMyId( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( MYINFO, Context.MODE_PRIVATE);
		
		return sp.getString( MYID, "" );
	}
	
	// d-day설정 여부
	static public boolean setDday( Context context, boolean bDday )
	{
		SharedPreferences sp = context.getSharedPreferences( MYINFO, Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = sp.edit();
    	
    	ed.putBoolean( DDAY, bDday );
    	
    	return ed.commit();
	}
	
	static public boolean getDday( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences( MYINFO, Context.MODE_PRIVATE);
		
		return sp.getBoolean( DDAY, false );
	}
}
