/*
 * Handles GCM callbacks: it logs errors and unregistrations, writes each pushed message's "msg"
 * extra through LogWriter, and passes a non-empty registration id to the shared static handler
 * under the key PUSH_KEY. setHandle must be called before registration completes, because mhandle
 * starts as null.
 */
package com.pelbevo.mushroomman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.pelbevo.def.LogWriter;
import com.pelbevo.def.def;

public class GCMIntentService extends GCMBaseIntentService implements def {
	public static Handler mhandle=null;

	@Override
	protected void onError(Context c, String errorId) {
		Log.v("GCMIntentService", "onError - " + errorId);

	}

	@Override
	protected void onMessage(Context c, Intent intent) {
		Log.v("GCMIntentService", "onMessage");
		String strXML=intent.getStringExtra("msg");
		// The text is prefixed with "push" and the Context is passed along.
		LogWriter.Writer(c, "push"+strXML);
	}


	public static void setHandle(Handler handle)
	{
		mhandle=handle;		
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		if(regId.equals("")) {
			// retry registration when no id was delivered
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			Message msg =mhandle.obtainMessage();
			Bundle bun = new Bundle();
			bun.putString("PUSH_KEY", regId);
			msg.setData(bun);
			// Calling handleMessage directly runs the handler's code at once on this service's
			// thread instead of queueing the message.
			mhandle.handleMessage(msg);
		}

		Log.v("GCMIntentService", "onRegistered - " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String errorId) {
		Log.v("GCMIntentService", "onUnregistered - " + errorId);
	}


}
