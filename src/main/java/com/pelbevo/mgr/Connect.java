/*
 * Sends JSON requests through the shared ServeletMng and routes each reply to the owner object
 * passed to the constructor, which is either a MainActivity or an EventMgr. Receive picks content
 * or failure handling from the reply's errCode. For MainActivity, error text is shown in an alert
 * posted to the main thread.
 */
package com.pelbevo.mgr;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelbevo.def.def;
import com.pelbevo.mushroomman.MainActivity;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;

import org.json.JSONObject;

public class Connect implements def {
	private Context cont = null;
	private Object obj = null;
	public Connect(Object obj,Context cont) {
		this.cont = cont;
		this.obj = obj;
	}
	
	
	
	/**
	 * The reply goes to the Connect registered with ServeletMng.Init when Send runs, which is not
	 * necessarily this instance.
	 */
	public void SendMsg(int iTrid,JSONObject json) {
		ServeletMng.s_servletMgr.Send(iTrid,json.toString());
	}
	
	public void Receive(ResultObject resultObj) {
		if(obj instanceof MainActivity) {
			MainActivity act = (MainActivity)obj;
			switch(resultObj.errCode) {
			// A success reply with no JSON body calls neither RecvContent nor RecvFaile.
			case _SUSESS:
				if(resultObj.jsonObject != null) {
					Log.d("", resultObj.jsonObject.toString());
					act.RecvContent(resultObj.jsonObject);
				}
				break;
			case _ERR_SERVER:
				MsgDialog(resultObj.errMsg);
				act.RecvFaile();
				break;
			default:
				// Any other code shows the ERR_MSG field of the body. A null body or a missing key
				// skips the dialog, but RecvFaile still runs.
				try{
					if(resultObj.jsonObject != null) 
						MsgDialog(resultObj.jsonObject.getString("ERR_MSG"));
					}catch(Exception e) {}
					act.RecvFaile();
				break;
			}
		}
		else if(obj instanceof EventMgr) {
			EventMgr wig = (EventMgr)obj;
			// EventMgr gets no dialog. On success its JSON is passed on even when null.
			if(resultObj.errCode == _SUSESS) {
				wig.RecvContent(resultObj.jsonObject);
			}
			else {
				wig.RecvFaile();
			}
		}
	}
	
	/**
	 * Receive runs on ServeletMng's worker thread, so the dialog is shown from the main thread.
	 */
	public void MsgDialog(final String Msg) {
		// With a null context nothing is shown, and the caller's RecvFaile still runs.
		if(cont != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(cont);
					
					alert.setTitle(cont.getString(R.string.alram)).setMessage(Msg); 
					alert.setPositiveButton(cont.getString(R.string.ok), null); 
					alert.setIcon(android.R.drawable.ic_dialog_info); 
					alert.show();
				}
			});
		}
	}
}
