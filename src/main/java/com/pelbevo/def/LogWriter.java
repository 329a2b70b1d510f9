package com.pelbevo.def;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogWriter {
	
	private static boolean writeLog = true;
	private static String logPath = "";

	public static void Writer(Context context, String log){
		
		if(writeLog == false) return;
		
		// A null context skips logcat but still appends to the file.
		if( context != null ){
			try{
				Log.d("error", log);
			}catch(Exception e){
				Log.d("error", e.toString());
			}
		}
		
		// The path is cached only once storage reports mounted, so an unmounted card is checked
		// again on the next call.
		if( logPath.equals("") ){
			if (!Environment.getExternalStorageState().equals("mounted")) {
			    // SD카드가 장착되어 있지 않음
				return;
			}
			
			logPath = ((Environment.getExternalStorageDirectory()).getAbsolutePath() + "/log");
		}
		
		try{
			File log_dir = new File(logPath);
			// Nothing is written unless the log folder already exists, because it is never created
			// here. Write errors are swallowed once the file is closed.
			if (log_dir.exists()) {
				// 현제 시간 구하기 
			    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyy-MM-dd HH-mm", Locale.KOREA);
			    Date time = new Date();
			    
			    String strTime = dateFormatter.format(time);
			      
			    BufferedWriter buf = new BufferedWriter(new FileWriter(logPath + '/' + "log.txt",true));
			    try{
			       	buf.write(String.format("Time:%s Msg:%s\n", strTime, log));
			    }finally{
			       	buf.close();
			    }
			}
		}catch (Exception e) {
		}
	}
}
