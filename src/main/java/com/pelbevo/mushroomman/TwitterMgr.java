/*
 * Posts text, or text plus an uploaded picture, to Twitter through twitter4j, each post on its own
 * new thread. The constructor gives a shared Twitter client the consumer credentials, starts a
 * background request-token fetch, and builds an OAuthAuthorization from the fixed access token for
 * the Twitpic uploader. SendMsg chooses the text or image runnable. Both runnables set the access
 * token on the shared client before posting, then send an empty message to handler. getMyInfo sets
 * the login flag and reads the user from the first timeline status.
 */
package com.pelbevo.mushroomman;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterMgr {
	private OAuthAuthorization m_Oauth;private Twitter m_Twitter;public static TwitterMgr twterMgr = null;
	public final String TWITTER_CONSUMER_KEY =  "YOUR_TWITTER_CONSUMER_KEY";
	public final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public final String TWITTER_ACCESS_TOKEN = "YOUR_TWITTER_ACCESS_TOKEN";
	public final String TWITTER_ACCESS_TOKEN_SECRET = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";	
	
	/**
	 * bMyLogin turns true as soon as the getMyInfo thread starts, before the timeline call
	 * succeeds or fails; infohandle is stored there but not read in this class.
	 */
	private Handler infohandle;private AccessToken m_AccessToken;private boolean bMyLogin=false;
	
	public String CALLBACK_URL = "http://www.naver.com/";
	/**
	 * requestToken and authrizationUrl are written by the thread started in getTwitter, so they
	 * remain null until it finishes, or for good if the request throws.
	 */
	RequestToken requestToken;
	String authrizationUrl;
	
	/**
	 * Receives one empty message after every post attempt, whether it succeeded or failed; the
	 * no-argument Handler binds to the looper of the thread that constructs this object.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
	
	public boolean IsMyLogin()
	{
		return bMyLogin;
	}
	
	public TwitterMgr(){
		getTwitter();
	}
	
	private void getTwitter(){		
		// m_Twitter handles status calls and is given the fixed access token when it posts, as a
		// client that holds one fetches no request token; m_Oauth below carries that token for the
		// image-upload provider.
		m_Twitter = new TwitterFactory().getInstance();		
		m_Twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
		
		// fetch the request token and authorization URL in the background
		Thread th = new Thread(){
			public void run(){
				try{
					requestToken = m_Twitter.getOAuthRequestToken();
					authrizationUrl = requestToken.getAuthorizationURL();
				}catch(Exception e){
				}
				
			}
		};
		
		th.start();
		
		m_AccessToken = new AccessToken(TWITTER_ACCESS_TOKEN, TWITTER_ACCESS_TOKEN_SECRET);

		ConfigurationBuilder config1 = new ConfigurationBuilder();
		config1.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
		config1.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		config1.setOAuthAccessToken(m_AccessToken.getToken());
		config1.setOAuthAccessTokenSecret(m_AccessToken.getTokenSecret());

		// The uploader signs Twitpic requests with this authorization, so it must hold both the
		// consumer pair and the access-token pair.
		m_Oauth = new OAuthAuthorization(config1.build());
		m_Oauth.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
	}
	
	public void SendMsg(int iType, String strMsg, String strPath)
	{		
		// Only iType 0 posts plain text; any other value, such as 1 or -1, takes the image path.
		if(iType == 0){
			updateStatus run = new updateStatus();
			run.setMsg(strMsg);
			Thread thread = new Thread(run);
			thread.start();
		}
		else
		{	
				imgStatus run= new imgStatus();
				run.setMsg(strMsg);
				run.setPath(strPath);
			Thread thread = new Thread(run);
			thread.start();			
		}		
	}
	
	/**
	 * Builds a configuration holding only the media-provider API key, which ImageUploadFactory
	 * needs to reach Twitpic.
	 */
	private Configuration getConfiguration(String apiKey) {
		return new ConfigurationBuilder().setMediaProviderAPIKey(apiKey).build();
	}
	
	private class updateStatus implements Runnable	{
		private String mStrMsg;
		public void setMsg(String strMsg){mStrMsg = strMsg;}
		public void run() {
			try {
				m_Twitter.setOAuthAccessToken(m_AccessToken);
				Status status = m_Twitter.updateStatus(mStrMsg);
				System.out.println("Success update status : " + status.getText());
			} catch (TwitterException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
			catch(Exception ee){
				ee.toString();
			}
			// Both catch blocks fall through to here, so the notification is sent after success
			// and after failure alike.
			handler.sendMessage(handler.obtainMessage());
		}
	}
		
	private class imgStatus implements Runnable	{
		private String mStrMsg;
		private String mStrPath;
		public void setPath(String strPath){mStrPath = strPath;}
		public void setMsg(String strMsg){mStrMsg = strMsg;}
		public void run() {
			try {
				m_Twitter.setOAuthAccessToken(m_AccessToken);

				File picture = new File(mStrPath);

				// A missing file still produces a text-only post. A null path makes the File
				// constructor throw, which the generic catch swallows, so nothing is posted.
				if(picture.exists())
				{//파일이 존재한다.
					ImageUploadFactory iFactory = new ImageUploadFactory(
							getConfiguration(TWITPIC_API_KEY));

					ImageUpload upload = iFactory.getInstance(
							MediaProvider.TWITPIC, m_Oauth);

					// The picture goes up with an empty caption, and the returned string is
					// appended after a space, e.g. "Hi" becomes "Hi " followed by the result.
					String strResult = upload.upload(
							picture, "");

					m_Twitter.updateStatus(mStrMsg + " " + strResult);
				}
				else
				{//파일이 없다.

					m_Twitter.updateStatus(mStrMsg);
				}
			} catch (TwitterException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
			catch(Exception ee){
				ee.toString();
			}
			handler.sendMessage(handler.obtainMessage());			
		}
	}
	
	
	public void getMyInfo(Handler handle)	{ 
		
		infohandle = handle;
		
		
		Thread thread = new Thread(new Runnable(){
			public void run() {
				try { 
					bMyLogin = true;
					
					// An empty timeline makes get(0) throw, which is swallowed silently, while
					// bMyLogin is already true.
					Status st = m_Twitter.getUserTimeline().get(0);
					User user = st.getUser();
					Log.d("error", user.toString());
					user.getProfileImageURL();
				} catch (Exception e) {    
					
				}
			}
		});
		thread.start();
	}
}
