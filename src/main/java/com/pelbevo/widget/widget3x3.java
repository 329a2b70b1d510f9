/*
 * Handles the broadcasts for the 3x3 widget after the base receiver has run. On enable it always
 * loads the user and system databases and stops the animation. It then stores this type with the
 * first instance id, sets the run flag and builds the UI. Disable clears the flag, stops the
 * animation and stops EventMgr. REFRESH3x3 repeats the setup with the intent's ACTION_TYPE, but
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

public class widget3x3  extends  widget {

	public widget3x3(){
		this.TAG = widget3x3.class.getSimpleName();
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		Log.d(TAG, "onReceive() action = " + action);

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {

			LogWriter.Writer(context, "3x3 ACTION_APPWIDGET_ENABLED");
			// Unlike the 2x2 receiver, this setup does not check the run flag first, so every
			// enable re-initialises everything.
			initialize(context);
			if(UserDb.userDb.bLoading == false)
				UserDb.userDb.Init(context);

			SystemDb.database.Init(context);

			//애니메이션 정지
			Animation.animation.stopAnomation();
			Animation.animation.setScreenState(true);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Only index 0 of these ids is recorded as the active widget.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

			//위젯정보 현재 타입과 id 기록
			SessionData.setActWidgetType(context, WIDGET3X3, appWidgetIds[0]);
			SessionData.setAppExcute(context, true);

			initUI(context, appWidgetManager, appWidgetIds,  0);

		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)){
			SessionData.setAppExcute(context, false);

			//애니메이션 정지
			Animation.animation.stopAnomation();
			//이벤트매니져 종료
			context.stopService(new Intent(context, EventMgr.class));

		}else if("com.pelbevo.widget.REFRESH3x3".equals(action)){
			LogWriter.Writer(context, "ACTION_REFRESH3x3=");
			// A refresh is ignored unless the animation reports that it is running.
			if(Animation.animation.isAni()){
				if(UserDb.userDb.bLoading == false)
					UserDb.userDb.Init(context);
				SystemDb.database.Init(context);

				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				int[] ids = mgr.getAppWidgetIds(new ComponentName(context, getClass()));

				Animation.animation.setScreenState(true);
				//위젯정보 현재 타입과 id 기록
				SessionData.setActWidgetType(context, WIDGET3X3, ids[0]);
				SessionData.setAppExcute(context, true);

				// The extra defaults to 0 when it is absent.
				int actiontype = intent.getIntExtra("ACTION_TYPE", 0);

				initUI(context, mgr, ids, actiontype);
			}
		}




	}


}
