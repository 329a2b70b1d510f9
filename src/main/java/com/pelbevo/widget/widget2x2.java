/*
 * Handles the broadcasts for the 2x2 widget after the base receiver has run. The enable action
 * loads the user and system databases and stops the animation. It then records this widget type
 * with the first instance id in session data, sets the run flag and builds the UI. The disable
 * action clears that flag, stops the animation and stops the EventMgr service. The REFRESH2x2
 * action repeats the setup only while the animation is active, and it passes the intent's
 * ACTION_TYPE on to initUI.
 */
package com.pelbevo.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelbevo.animation.Animation;
import com.pelbevo.def.LogWriter;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.UserDb;

public class widget2x2  extends  widget {

	public widget2x2(){
		// The log tag is taken from the concrete class name, so log lines show which size received
		// the broadcast.
		this.TAG = widget2x2.class.getSimpleName();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The base receiver handles the action first, and the branches below add the work specific
		// to this size.
		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.d(TAG, "onReceive() action = " + action);

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			LogWriter.Writer(context, "2x2 ACTION_APPWIDGET_ENABLED");

			// Unlike the 3x3 and 4x4 receivers, setup runs only while the run flag is false, so an
			// enable that arrives with the flag already set does nothing here.
			if(!SessionData.getAppExcute(context)){
				initialize(context);
				// User data is initialised only when it is not already loading.
				if(UserDb.userDb.bLoading == false)
					UserDb.userDb.Init(context);

				SystemDb.database.Init(context);

				//애니메이션 정지
				Animation.animation.stopAnomation();
				Animation.animation.setScreenState(true);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// These are the ids of every instance of this class, but only the first is stored
				// below.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
				//위젯정보 현재 타입과 id 기록
				SessionData.setActWidgetType(context, WIDGET2X2, appWidgetIds[0]);
				SessionData.setAppExcute(context, true);

				initUI(context, appWidgetManager, appWidgetIds,0);

			}
		}
		
		else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)){
			SessionData.setAppExcute(context, false);
			//애니메이션 정지
			Animation.animation.stopAnomation();
			//이벤트매니져 종료
			context.stopService(new Intent(context, EventMgr.class));
		
		}else if("com.pelbevo.widget.REFRESH2x2".equals(action)){
			LogWriter.Writer(context, "ACTION_REFRESH2x2=");
			if(Animation.animation.isAni()){

				if(UserDb.userDb.bLoading == false)
					UserDb.userDb.Init(context);

				SystemDb.database.Init(context);

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				int[] ids = mgr.getAppWidgetIds(new ComponentName(context, getClass()));

				Animation.animation.setScreenState(true);
				//위젯정보 현재 타입과 id 기록
				SessionData.setActWidgetType(context, WIDGET2X2, ids[0]);
				SessionData.setAppExcute(context, true);

				// A missing extra defaults to 0, the same action type that the enable path passes.
				int actiontype = intent.getIntExtra("ACTION_TYPE", 0);

				initUI(context, mgr, ids, actiontype);
			}

		}

		
		
	}

}
