/*
 * Wraps the Facebook SDK Session to log in and to publish a status update or the banner image. The
 * constructor reuses or builds the active session with a shared-preferences token cache, and it
 * reopens a cached token silently. postStatusUpdate and postPhoto store the text and a pending
 * action. performPublish then posts at once when the session holds every entry of PERMISSIONS, or
 * it asks for them first, and the status callback finishes the post once the token is updated.
 * Results appear in an alert built on cont, and login progress goes to the Handler given to
 * setHandler.
 */
package com.pelbevo.mgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.FacebookRequestError;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.pelbevo.def.def;
import com.pelbevo.mushroomman.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookMgr implements def
{
	public static FacebookMgr s_faceMgr = null;
	public FacebookMgr(Activity act) {
		cont = act;
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);  
		
		
		Session session = Session.getActiveSession();  
		if (session == null)  
		{  
			session = new Session.Builder(act).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(act)).build();  
			Session.setActiveSession(session);  
		}    
		// A cached token was found, so opening for read restores the login without UI, and
		// statusCallback then fetches the user.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
		{    
			session.openForRead(new Session.OpenRequest(act).setCallback(statusCallback)); 
        }
	}
	
	/**
	 * Text of the queued post, kept across a permission round trip until handlePendingAction runs.
	 */
	private String mMsg;
	
	private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }	
	
	
	/**
	 * Holds at most one queued post, so a later publish request overwrites one that has not run
	 * yet.
	 */
	private PendingAction m_pendingAction = PendingAction.NONE;
	private Context cont;
	private Handler handle;
	private GraphUser m_User;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	 private static final List<String> PERMISSIONS =
	        Arrays.asList("publish_actions", "user_videos","read_stream","share_item");

	/**
	 * Returns true when every element of subset is in superset, and true for an empty subset. For
	 * example, session permissions lacking "share_item" give false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	        for (String string : subset) {
	            if (!superset.contains(string)) {
	                return false;
	            }
	        }
	        return true;
	    }
	
	
	 public boolean isLogined() {
		 Session session = Session.getActiveSession();
		 return session != null && session.isOpened();
	 }
	 /**
	  * Gives true when there is no active session. It gives false only when an open session lacks
	  * one of the four PERMISSIONS.
	  */
	 public boolean IsPermission()
	 {
		 Session session = Session.getActiveSession(); 	 
		if (session != null)
		{  
			// Check for publish permissions    
		 	List<String> permissions = session.getPermissions();  
		 	if (!isSubsetOf(PERMISSIONS, permissions))
		 	{
		 		return false;        
		 	}
		 	return true; 
		 }
		return true;
	}
	 
   /**
    * cont holds the Activity given to the constructor, or what postPhoto(Context, ...) set.
    */
   public void getPermission()
   {
		Session session = Session.getActiveSession(); 
		// cont must be an Activity here because of the cast, and the active session must be
		// non-null.
		Session.NewPermissionsRequest newPermissionsRequest = new Session 
	        .NewPermissionsRequest((Activity)(cont), PERMISSIONS);  
		// SUPPRESS_SSO uses the web dialog instead of the installed Facebook app. The request code
		// lets onResultset pass the dialog result back to the session.
		newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO) 
	        .setDefaultAudience(SessionDefaultAudience.EVERYONE)
	        .setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE); 
		session.requestNewPublishPermissions(newPermissionsRequest); 
   }
   public boolean Login(Activity act,Handler handle) {	   
	   Session session = Session.getActiveSession();   
	   // A session that is neither opened nor closed, such as a freshly built one, is opened in
	   // place with web login. Otherwise openActiveSession creates a new active session and may
	   // show login UI.
	   if (!session.isOpened() && !session.isClosed())
	   {    
		    Session.OpenRequest openRequest = new Session.OpenRequest(act).setCallback(statusCallback);  
		    openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO); 
		    openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE); 
		    session.openForRead(openRequest);
	   }    
	   else
	   {    
           Session.openActiveSession(act, true, statusCallback);  
	   }
	   return true;
   }
   	
   public void setHandler(Handler handle)
   {
	   this.handle = handle;
   }
   
	private class SessionStatusCallback implements Session.StatusCallback {
    	@Override
    	public void call(Session session, SessionState state, Exception exception) {
    		// A granted permission request updates the token, and the post waiting for it goes
    		// out. Otherwise the active session is read. Once it is open, the user is fetched and
    		// stored in m_User, which postStatusUpdate needs, and an empty message goes to handle.
    		if (state == SessionState.OPENED_TOKEN_UPDATED)
    			handlePendingAction();
    		Session session1 = Session.getActiveSession();  
            
    	 	if (session1.isOpened())
        	{
            	Request.executeMeRequestAsync(session1, new Request.GraphUserCallback()
        		{
    			@Override
    			public void onCompleted(GraphUser user,	Response response)
    			{
    				if (user != null)
    				{
    					try {
	    					m_User = user;
	    					if (handle != null)
	 						{
	 							// This message carries no data bundle, unlike the TYPE/RESULT one
	 							// from onResultset, which lets the handler tell a finished login
	 							// apart from an activity result.
	 							Message msg = handle.obtainMessage();
	 							msg.sendToTarget();
	 						}
    					} catch (Exception e) {}
    				}
    			}
        		});
            }
        }
    }
    
    
    /**
     * Must be called from the Activity's onActivityResult so that login and permission dialogs
     * complete. The handler then gets TYPE 0 and the result code.
     */
    public void onResultset(Activity act,int requestCode, int resultCode,Intent data) {
    	Session.getActiveSession().onActivityResult(act,requestCode,resultCode,data);
    	
    	if (handle != null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("TYPE", 0);
			bundle.putInt("RESULT", resultCode);
			 
			Message msg = handle.obtainMessage();
			msg.setData(bundle);
			msg.sendToTarget();		
		}
    }

    /**
     * True only means the post started or is waiting for permission, not that it succeeded. A
     * closed session returns false and stores nothing.
     */
    public boolean postStatusUpdate(String strMsg)
    {
    	Session session = Session.getActiveSession(); 
    	   if (session != null && session.isOpened())
    	   {    
    		   mMsg = strMsg;
    		   performPublish(PendingAction.POST_STATUS_UPDATE, session);
    		   return true;        
    		}
    	   return false;
    }   
    
    public boolean postPhoto(Context cont,String strMsg,String filePath)
    {
    	// cont is replaced before the session check, so even a false return changes the Context
    	// used by later dialogs and by getPermission.
    	this.cont = cont;	
    	Session session = Session.getActiveSession(); 
 	   if (session != null && session.isOpened())
 	   {    
 		   mMsg = strMsg;
 		   performPublish(PendingAction.POST_PHOTO, session);
 		   return true;        
 		}
 	   return false;    	
    }
    
    private void performPublish(PendingAction action, Session session)
    {
    	if (session != null)
    	{
	    	 // Recorded before the permission check so that, after getPermission, the
	    	 // OPENED_TOKEN_UPDATED callback finds the action to run.
	    	 m_pendingAction = action;   	    	 
	    	 if (IsPermission())
	    	 {
	    	 	handlePendingAction();		 
	    	 } 
	    	 else 
	    	 {
	    		getPermission(); 
	    	 }
    	 }
    }
    
	private void handlePendingAction() 
	{
		PendingAction previouslyPendingAction = m_pendingAction;
		// Cleared before dispatch so that a repeated callback does not post twice. Each post
		// method re-queues itself if it still cannot run.
		m_pendingAction = PendingAction.NONE;
		switch (previouslyPendingAction) {
		case POST_PHOTO:
			postPhoto();
			break;
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		default:
			break;
		}
	}
	
	private void postPhoto()
	{
		try {
			if (IsPermission())
			{
				// The uploaded image is the banner drawable, which must be a BitmapDrawable. Any
				// exception here is swallowed, with no post and no dialog.
				Drawable draw = cont.getResources().getDrawable(R.drawable.banner);
				Bitmap bit = ((BitmapDrawable)draw).getBitmap();
				Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), 
					bit,	
					new Request.Callback() {        
						@Override        
						public void onCompleted(Response response) {            
							showPublishResult(response.getGraphObject(), response.getError());        
						}    
					}
			    );
			    Bundle params = request.getParameters(); 
			    // mMsg is sent in the upload's name parameter.
			    params.putString("name", mMsg);
			    request.setParameters(params);
			    Request.executeBatchAsync(request);
			}     
			else {        
				m_pendingAction = PendingAction.POST_PHOTO;    
			} 
		} catch (Exception e) {}		
	}
    
	  private void postStatusUpdate() {
	      // If the user has not been fetched yet, the post is re-queued. It runs on the next
	      // OPENED_TOKEN_UPDATED callback unless another publish replaces it.
	      if (m_User != null && IsPermission()) {
	          Request request = Request.newStatusUpdateRequest(
	          		Session.getActiveSession(), mMsg,
	                  new Request.Callback() {
	                      @Override
	                      public void onCompleted(Response response) {
	                          showPublishResult(response.getGraphObject(), response.getError());
	                      }
	                  });
	          request.executeAsync();
	      } else {
	          m_pendingAction = PendingAction.POST_STATUS_UPDATE;
	      }
	  }  
	  
	//정삭 업로드 확인
	  private void showPublishResult(GraphObject result, FacebookRequestError error) {    
			String message;    
			// a failed request shows the error it came back with
			if (error != null)
				message = error.getErrorMessage();
			else
				message = cont.getResources().getText(R.string.facebookUpload).toString();
			
		    // Called from the request callback, and built on whatever cont was last set.
		    AlertDialog.Builder alert = new AlertDialog.Builder(cont);                         
	            
			alert.setTitle(cont.getString(R.string.alram)).setMessage(message); 
			alert.setPositiveButton(cont.getString(R.string.ok), null); 
			alert.setIcon(R.drawable.banner); 
			alert.show();
	        
	    }    
	  
	  public void onClickLogout() {       
		  Session session  = Session.getActiveSession();       
		  // Clearing the token information also empties the cache, so the constructor's silent
		  // reopen does not happen on the next start.
		  if (!session.isClosed()) 
		  {  
			  
			  session.closeAndClearTokenInformation();       
		  }    
	  }  

}
