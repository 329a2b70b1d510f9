/*
 * Checks memory and storage headroom and formats byte counts for display. isMemory compares free
 * RAM against a total read once from /proc/meminfo and cached in totalMemory; isAliveMemory does
 * the same for a file system path through StatFs, caching totalSize. onRecycleMemory restarts
 * other background processes and reports how many in a toast.
 */
package com.pelbevo.def;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.pelbevo.mushroomman.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SUtil implements def {
	public static int totalMemory	= 0;
	public static long totalSize	= 0;
	
	public static boolean isMemory( Context context ){
		if( totalMemory == 0 ){
			totalMemory = getTotalMemory();
		}
		
		int freeMem = getFreeMemory( context );
		
		// Both figures are in MB; for example 400 free of 2000 total gives 20, which counts as low
		// and returns true.
		int dwPer = ( freeMem * 100 ) / totalMemory;
		
		if( dwPer <= 20 ){ // 20프로 남았을 경우 reCycle시킨다.
			return true;
		}
		
		return false;
	}
	
	// 단말의 총메모리 얻어오기
	private static int getTotalMemory() {
	    long lSize = 0;
	    
	    BufferedReader localBufferedReader = null;
	    
	    try {
	        localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"));
	        // Only the first line is read, for example "MemTotal: 2048000 kB": the part after the
	        // colon is trimmed, its last three characters " kB" are dropped, and 2048000 kB
	        // divided by 1024 later gives 2000 MB.
	        String line = localBufferedReader.readLine().split(":")[1].trim();
	        
	        lSize = Long.parseLong(line.substring(0, line.length() - 3));
	        
	        Log.d("error", "total memory : " + ( lSize / 1024 ) );
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    finally {
	        if (localBufferedReader != null) {
	            try {
	            	localBufferedReader.close();
	            } catch (IOException e) {}
	        }
	    }
	    
	    return Math.round((float)lSize/1024);
	}
	
	// 빈 메모리 가져오기
	private static int getFreeMemory( Context context ) {
	    ActivityManager actManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
	    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	    actManager.getMemoryInfo(memInfo);
	    
	    // availMem is in bytes, so two divisions by 1024 give MB, matching the unit of
	    // getTotalMemory.
	    return Math.round((float)memInfo.availMem/1024/1024);
	}
	
	public static boolean isAliveMemory( String strPath ){
		if( totalSize == 0 ){
			totalSize = getTotalSize( strPath );
		}
		
		long dwAvailable = getAvailableSize( strPath );
		
		// Example: 5 GB available of 64 GB gives 500/64 = 7 by integer division, at or below 10,
		// so true.
		long dwPer = ( dwAvailable * 100 ) / totalSize;
		if( dwPer <= 10 ){ // 10프로 남았을 경우 reCycle시킨다.
			return true;
		}
		
		return false;
	}
	
	public static long getAvailableSize( String strPath ) {
		long availableBlocks = 0;
		
		if( strPath != null ){
			StatFs stat = new StatFs(strPath);
		    long blockSize = stat.getBlockSize(); 
		    // The int block count is widened to long before multiplying so large volumes do not
		    // overflow; a null path yields 0.
		    availableBlocks = (long) stat.getAvailableBlocks() * blockSize;
		}
	    
	    return availableBlocks; 
	}
	
	public static long getTotalSize( String strPath ) {
		long totalBlocks = 0;
		
		if( strPath != null ){
			StatFs stat = new StatFs( strPath );
		    long blockSize = stat.getBlockSize(); 
		    totalBlocks = (long) stat.getBlockCount() * blockSize;
		}
		
	    return totalBlocks;
	}
	
	public static String getFileSize( double dwSize ){
		String strSize = "";
		
		// The thresholds are 1024*1024*1000 and 1024*1000 bytes while the divisors come from the
		// GB, MG and KB constants; for example 1500 falls in the KB branch. Every result ends with
		// a trailing space.
		if(dwSize >= 1024*1024*1000 ) {
			strSize = String.format("%.2f GB ", dwSize / GB);
		} else if (dwSize < 1024*1024*1000 && dwSize >= 1024*1000) {
			strSize = String.format("%.2f MB ", dwSize / MG);
		} else if (dwSize < 1024*1000 && dwSize >= 1000) {
			strSize = String.format("%.2f KB ", dwSize / KB);
		} else {
			strSize = String.format("%.2f B ", dwSize);
		}
		
		return strSize;
	}
	
	public static void onRecycleMemory( Context context )
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		String strPkgName = context.getApplicationInfo().processName;
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		
		int dwCount = 0;
		Iterator<ActivityManager.RunningAppProcessInfo> i = procList.iterator();
		try{
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo proc = i.next();
				if (!proc.processName.equals(strPkgName)) {
					// Only processes other than this app, ranked background or less important, are
					// restarted and counted; that count fills the memRecovery string shown in the
					// toast.
					if (proc.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
						am.restartPackage(proc.processName);
						dwCount++;
					}
				}
			}
			
			System.gc(); 
			
			Toast toast = Toast.makeText(context,
					   String.format(context.getResources().getText(R.string.memRecovery).toString(), dwCount),
					   1000);
			toast.show();
		} catch (Exception e) {
			Log.d("error", e.toString());
		}
	}
}
