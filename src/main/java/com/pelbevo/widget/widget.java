/*
 * Copies the bundled widget database from the assets into app storage and starts EventMgr. initUI
 * passes the widget ids to the shared animation before starting the service, with the given action
 * type put in ACTION_TYPE. onReceive defers to the base provider and does nothing more for the
 * START action.
 */
package com.pelbevo.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.pelbevo.animation.Animation;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.def;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class widget extends AppWidgetProvider implements def{
	public static ArrayList<Integer> aniList = new ArrayList<Integer>();
	protected String TAG = "";

	
	/**
	 * Hands the widget ids to the animation and starts the service with the action type as
	 * ACTION_TYPE.
	 */
	public void initUI(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds,int actionType) {
		Log.i(TAG, "======================= initUI() =======================");
		// Without the shared animation instance nothing is set up and the service is not started.
		if(Animation.animation != null){
			Animation.animation.setAnimation(appWidgetIds);
			context.startService(new Intent(context, EventMgr.class).putExtra("ACTION_TYPE",actionType));
		}
	}


	// Copies the bundled database from the assets when missing or outdated
	public void initialize(Context Cont){
		if(Cont != null){
			String FolderName =Cont.getFilesDir().getPath();
			String FileName = "widgetdb";
			 	File folder = new File(FolderName);
			 	if(!folder.exists())
		        {
		        	folder.mkdirs();
			    }

			File OutFile = new File(FolderName+ '/'+FileName);
			AssetManager am = Cont.getResources().getAssets();

			// Copies when the file is missing or empty (a missing file has length 0) or when the
			// stored version is not 4. The version is saved only after a successful write, so a
			// failed copy is tried again on the next call.
			if(OutFile.length() <=0 || SessionData.getDBVersion(Cont) != 4){
				InputStream is = null;
				FileOutputStream fo = null;
				try{
					is = am.open(FileName,AssetManager.ACCESS_BUFFER);
					// Uses available() as the asset size and reads it in a single call into a
					// buffer of that size.
					long filesize = is.available(); 
					byte[] buffer = new byte[(int)filesize]; 
					is.read(buffer);
					is.close();
			
					OutFile.createNewFile();
					fo = new FileOutputStream(OutFile);
					fo.write(buffer);
					fo.close();
					SessionData.setDBVersion(Cont, 4);
				}catch(IOException e){
					e.printStackTrace();
					// closes the streams that the failure left open
					try{
						if(is != null) is.close();
						if(fo != null) fo.close();
					}catch(IOException e1){
					}
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String action=intent.getAction();

		if("com.pelbevo.widget.START".equals(action)){

		}

	}


	private void createDialog(Context context){
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent dialogIntent = new Intent("com.sample.widget.CALL_PROGRESSDIALOG");

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, dialogIntent, 0);

		// An RTC alarm set to the current time fires at once, does not wake the device, and
		// launches the activity for this action.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
	}



}
