package com.pelbevo.mgr;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundMng {
	public static SoundMng soungMng = new SoundMng(); 
	private static MediaPlayer mp = null;
	
	private SoundMng() {
		if(soungMng == null) {
			soungMng = this;
		}
	}
	
	/**
	 * Only the first call creates the player, and later calls replay that same sound whatever num
	 * is until Release. Resource "w<num>" is looked up in package com.pelbevo.main, and a missing
	 * one plays nothing.
	 */
	public static void Play(Context context,int num) {
		if(mp == null) {
			String strName = String.format("w%d", num);
			int iResource = context.getResources().getIdentifier(strName, "raw", "com.pelbevo.main");
			if(iResource == 0) return;
			mp = MediaPlayer.create(context, iResource);
		}
		
		if(mp != null)
			mp.start();
	}
	
	
	public void Release() {
		if(mp != null) {
			try {
				mp.release();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Resetting mp lets the next Play load a sound afresh.
		mp = null;
	}
}
