/*
 * Handles the broadcasts for the 4x4 widget after the base receiver has run. On enable it loads
 * the user and system databases and stops the animation. It then stores this type and the first
 * instance id, sets the run flag and builds the UI. Disable clears the flag, stops the animation
 * and stops the EventMgr service. REFRESH4x4 repeats that setup, passing the intent's ACTION_TYPE,
 * only while the animation is active.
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

public class widget4x4  extends  widget{
	
	public widget4x4(){
		this.TAG = widget4x4.class.getSimpleName();
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.d(TAG, "onReceive() action = " + action);

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {

			LogWriter.Writer(context,"4x4 ACTION_APPWIDGET_ENABLED");
			// No run-flag check guards this branch, so each enable broadcast rebuilds the state
			// and the UI.
			initialize(context);
			if(UserDb.userDb.bLoading == false)
				UserDb.userDb.Init(context);
			SystemDb.database.Init(context);

			//애니메이션 정지
			Animation.animation.stopAnomation();
			Animation.animation.setScreenState(true);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

			//위젯정보 현재 타입과 id 기록
			SessionData.setActWidgetType(context, WIDGET4X4, appWidgetIds[0]);
			SessionData.setAppExcute(context, true);

			initUI(context, appWidgetManager, appWidgetIds,  0);

		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)){
			// Clearing the flag lets a later 2x2 enable run its full setup again.
			SessionData.setAppExcute(context, false);

			//애니메이션 정지
			Animation.animation.stopAnomation();
			//이벤트매니져 종료
			context.stopService(new Intent(context, EventMgr.class));

		}else if("com.pelbevo.widget.REFRESH4x4".equals(action)){
			LogWriter.Writer(context, "ACTION_REFRESH4x4=");
			// Refresh work happens only while the animation is active; otherwise the broadcast is
			// only logged.
			if(Animation.animation.isAni()){

				if(UserDb.userDb.bLoading == false)
					UserDb.userDb.Init(context);
				SystemDb.database.Init(context);

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				int[] ids = mgr.getAppWidgetIds(new ComponentName(context, getClass()));

				Animation.animation.setScreenState(true);
				//위젯정보 현재 타입과 id 기록
				SessionData.setActWidgetType(context, WIDGET4X4, ids[0]);
				SessionData.setAppExcute(context, true);

				// The extra defaults to 0 when the sender leaves it out.
				int actiontype = intent.getIntExtra("ACTION_TYPE", 0);

				initUI(context, mgr, ids, actiontype);
			}
		}




	}


}
