/*
 * Plays a sprite-sheet animation on the home-screen app widgets. startAnimation on the shared
 * Animation instance records the context and widget ids, then creates a ThAnimation, whose
 * constructor starts a worker thread. That thread builds the RemoteViews and an off-screen frame
 * bitmap, then steps through the frame targets in FrameData one sprite cell at a time, forward or
 * backward. Each frame goes to a Handler, which pushes the bitmap to every widget id and clears
 * bLock so the worker can go on. When the worker ends it recycles the bitmaps under gsLock and
 * resets the stop and idle flags; stopAnomation raises the stop flag.
 */
package com.pelbevo.animation;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelbevo.def.LogWriter;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.def;
import com.pelbevo.mushroomman.MainActivity;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Animation implements def {
	private Context mCont;
	/**
	 * Shared instance, so the widget ids, flags and lock below are common to every animation
	 * started through it.
	 */
	public static Animation animation = new Animation();
	/**
	 * Zero means not yet known; getwidget and Init then read the stored type from SessionData.
	 */
	private int widgetType = 0;
	/**
	 * Widget ids that the Handler updates on every frame; startAnimation reloads them when null or
	 * when the first id is 0.
	 */
	private int [] AppWidget;
	/**
	 * Id of the last FrameData started, which stopAnomation checks before it sets the stop flag.
	 */
	private int aid = 0;
	
	/**
	 * Stop request read by the drawing loops and the Handler; the worker's finally block sets it
	 * back to false.
	 */
	public boolean mbCmdStop = false;
	private boolean mbScreenState = false;
	public void setScreenState(boolean bScreenState){
		mbScreenState = bScreenState;
	}
	
	public boolean getScreenState(){
		return mbScreenState;
	}
	
	public int getwidget(Context cont){
		// Reads the stored type only while the cached value is 0, so a value set through setWidget
		// is kept.
		if(widgetType == 0)
			widgetType = SessionData.getActWidgetType(cont);
		return widgetType;
	}
	
	public void setWidget(int iType){
		widgetType = iType;
	}
	
	public void setAnimation(int[] appWidget) {
		this.AppWidget = appWidget;
	}
	/**
	 * True when no animation is running; startAnimation sets it false and the worker's finally
	 * block sets it true again.
	 */
	private boolean mbAnimation = true;
	public boolean isAni(){
		return mbAnimation;
	}
	
	/**
	 * One animation run: its fields are written by the worker thread and read by the Handler while
	 * a frame is shown.
	 */
	public class ThAnimation{
		private Rect src = new Rect();   
		private Rect dst = new Rect();
		
		private BitmapDrawable spriteSheet;  
		private int frameWidth, frameHeight;
		private BitmapDrawable offScreenBitmap;
		private Canvas offScreenCanvas;
		private Rect offScreenRect;
		
		/**
		 * Number of entries in iViewFrame before the first -1, counted in Init.
		 */
		private int iAniCount = 0;
		
		/**
		 * Milliseconds per frame, from 1000 / iFrame; with iFrame = 10 each frame stays at least
		 * 100 ms.
		 */
		private int frame = 0;
		private int rows = 0, cols = 0;
		
		/**
		 * Time the last frame was released; the wait loops hold the next frame until mTime + frame
		 * has passed.
		 */
		private long mTime = 0;
		private long mCurTime = 0;
		private RemoteViews views = null;
		private boolean bExit = false;

		/**
		 * Start time for the talk bubble, which the Handler hides once 7000 ms have passed.
		 */
		private long talkTime = 0;
		private boolean bTalkState = false;
		private int iResocue = 0;
		/**
		 * Set before a frame is posted and cleared by the Handler, so the worker never draws over
		 * a bitmap the widgets have not yet received.
		 */
		private boolean bLock = false;
		private int ThCount = 0;
		
        Runnable aniRun = new Runnable(){
        	public void Init(){
        		try{ 
	        		rows = mfData.rows;
	        		cols = mfData.cols;
	        		iAniCount = 0;
	        		// A zero iFrame throws here, and the catch below then leaves the sprite and
	        		// off-screen fields null.
	        		frame = 1000/mfData.iFrame;
	        		for(int i = 0; i < mfData.iViewFrame.length ; i++){ 
	        			if(mfData.iViewFrame[i] == -1) break;
	        			iAniCount++;
	        		}
	        		
	        		// The drawable is looked up by the file name in FrameData, so the name has to
	        		// match a drawable in that package.
	        		iResocue = mCont.getResources().getIdentifier(mfData.fileName,"drawable", "com.pelbevo.mushroomman");
	        		spriteSheet = new BitmapDrawable(BitmapFactory.decodeResource(mCont.getResources(), iResocue));        		
	                // Cell width divides by rows and cell height by cols, so rows counts cells
	                // across the sheet and cols counts cells down.
	                frameWidth  = spriteSheet.getBitmap().getWidth() / mfData.rows;
	                frameHeight = spriteSheet.getBitmap().getHeight() / mfData.cols;
	                dst.top = dst.left = 0;
	                dst.right = frameWidth;
	                dst.bottom = frameHeight;
	                offScreenBitmap = new BitmapDrawable(Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888));
	                offScreenCanvas = new Canvas();
	                offScreenCanvas.setBitmap(offScreenBitmap.getBitmap());
	                offScreenRect = new Rect(0, 0, frameWidth, frameHeight);	                
        		}
        		catch(Exception e){
        			LogWriter.Writer(mCont, "start animation-"+e.toString());
    			}	
        		
        		// Runs even if the bitmap setup failed, so the widget text and click target are
        		// still set up.
        		try{
					if(widgetType == 0)
						widgetType = SessionData.getActWidgetType(mCont);
					
					if( widgetType == WIDGET3X3){
						views = new RemoteViews(mCont.getPackageName(), R.layout.widget3x3);
					}
					else if(widgetType == WIDGET4X4){
						views = new RemoteViews(mCont.getPackageName(), R.layout.widget4x4);
					}
					else{
						views = new RemoteViews(mCont.getPackageName(), R.layout.widget2x2);
					}
       		
		            Intent starIntent = new Intent(mCont, MainActivity.class);   
	            	PendingIntent startPi = PendingIntent.getActivity(mCont, 0,starIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            		views.setOnClickPendingIntent(R.id.spriteImg, startPi);

					// Temperature and battery text are written only when a positive temperature
					// has been read.
					if(EventMgr.itemperature > 0){
						String temp0 = String.format("%d", EventMgr.Bettery)+"%";
						String temp1 = String.format(mCont.getResources().getText(R.string.temper).toString(), EventMgr.itemperature);
						views.setTextViewText(R.id.textTemp, temp1);
						views.setTextViewText(R.id.textBettery, temp0);
					}
					
					if(mfData.relTalkMsg == null)
						views.setTextViewText(R.id.btnTalk, "");
						else
					views.setTextViewText(R.id.btnTalk, mfData.relTalkMsg);
					views.setViewVisibility(R.id.btnTalk, View.VISIBLE);

					if(mfData.aid == IDC_ALRAM_HOUR){
						views.setTextViewText(R.id.textHour, mfData.relTalkMsg);
						views.setViewVisibility(R.id.textHour, View.VISIBLE);
					}
					else
						views.setViewVisibility(R.id.textHour, View.GONE);
	
					// Only the congratulation animation also posts a status-bar notification, and
					// it is cancelled when tapped.
					if(mfData.aid == IDC_CONGRATUTLATION){
		    	        // 상태 바를 위한 인스턴스 받아오기
		    	        NotificationManager nm = (NotificationManager)mCont.getSystemService(Context.NOTIFICATION_SERVICE);
		    	        Intent intent = new Intent();	    	         
		    	        PendingIntent svc = PendingIntent.getActivity(mCont, 0, intent, 0);	    	      
		    	        // 상태 바에 추가 할 새로운 통지를 인스턴스화합니다.
		    	        Notification notification = new Notification(R.drawable.ic_launcher,mfData.relTalkMsg, System.currentTimeMillis());
		    	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    	        notification.setLatestEventInfo(mCont,mCont.getResources().getText(R.string.app_name),mfData.relTalkMsg, svc);
		    	        nm.notify(NOTIFYCATION_NUM, notification);	    	        
					}
					
					}catch (Exception e){
						Log.d("error", e.toString());
					}
        	}
        	public void run(){	
				// Init runs on this worker thread, not in the constructor.
				Init();
        		
				int nAni = 0;
				String strPackage;
        		try{    
		            talkTime = System.currentTimeMillis();
		            bTalkState = false;
		            
		            // The first message pushes the views with their text before any frame is
		            // drawn; the bitmap is still empty.
		            handler.sendMessage(handler.obtainMessage());
		
					while(true){
						// Plays the whole target list up to iRootCount times, then waits one
						// second and ends.
						if(nAni < mfData.iRootCount)	{
			        		ActivityManager am = (ActivityManager)mCont.getSystemService(Context.ACTIVITY_SERVICE);
			    			List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
			    			// Only the task at the front is checked, so the animation plays only
			    			// while its package name contains launcher or home.
			    			ActivityManager.RunningTaskInfo pointTaskInfo = Info.get(0);
			    			ComponentName componentInfo01 = pointTaskInfo.topActivity;
			    			strPackage = componentInfo01.getPackageName();
		    		        if(strPackage.indexOf("launcher")!= -1 || strPackage.indexOf("home")!= -1){
		    		        	for( int nAniTime = 0; nAniTime < iAniCount; nAniTime++ ){
		    		        		if(nAniTime == 0){
		    		        				animation(mfData.iViewFrame[nAniTime], 0);
		    		        		}
		    		        		else{
			    		        		// When the target is lower than the previous one the
			    		        		// frames are played backward (type 1), otherwise forward
			    		        		// from the first cell. For example, targets 6 then 2 play
			    		        		// forward up to 6, then backward down to 2.
			    		        		if(mfData.iViewFrame[nAniTime-1] > mfData.iViewFrame[nAniTime])
		    		        				animation(mfData.iViewFrame[nAniTime], 1);
			    		        		else
			    		        			animation(mfData.iViewFrame[nAniTime], 0);	    		        			
		    		        		}
			    		        	// Leaves only the target list; the outer loop goes on, but
			    		        	// animation() returns at once while the stop flag is set.
			    		        	if(mbCmdStop){ 
			    		        		break;
			    		        	}    		        		
		    		        	}
		    		        }
			    			else{
			    				Thread.sleep(1000);
			    				break;
			    			}

						}
						else{
							Thread.sleep(1000);
							break;
						}
						nAni++;
					}
        		}
        		catch(Exception e){
        			// resources are released in finally
        			LogWriter.Writer(mCont, "animation run - "+e.toString());
        		}
				finally{
		        			try{
		        			// Taken so this release runs apart from startAnimation, which holds
		        			// the same lock.
		        			gsLock.lock();		
		        			if(offScreenCanvas != null)
								offScreenCanvas.setBitmap(null);
		        			
		        			offScreenCanvas = null;
		        			if(offScreenBitmap != null)
		        				if(offScreenBitmap.getBitmap() != null)
		        					offScreenBitmap.getBitmap().recycle();
		        			offScreenBitmap = null;
		        			if(spriteSheet != null)	
		        				if(spriteSheet.getBitmap() != null)
		        					spriteSheet.getBitmap().recycle();
		        			spriteSheet = null;
		        			gsLock.unlock();
		        			
		        			System.gc();
		        			
		        			// A normal end waits five seconds before the run counts as finished,
		        			// while a stop request skips this wait.
		        			if(!mbCmdStop) Thread.sleep(5000);
		        			mbCmdStop = false;
		        			mbAnimation = true;
		        			views = null;		        			
		        			LogWriter.Writer(mCont, "메모리 해제");
		        			}
		        			catch(Exception e1){
		        				LogWriter.Writer(mCont, "onPostExecute - "+e1.toString());
		        			}
				}
        	}  
		};
 		
		private FrameData mfData;
		
        public ThAnimation(FrameData data){
            mfData = data;
    		// The thread starts as soon as the object is built, so mfData must be set first.
    		new Thread(aniRun).start();
         }
        
		/**
		 * Draws sprite cells into the off-screen bitmap up to or down to target frame aniCount, in
		 * the order given by iType. It waits for the Handler and the frame interval after each
		 * cell.
		 */
		public void animation(int aniCount, int iType){  
			try{
				int aniFrame = 0;
				// These stay null when Init failed, and then nothing is drawn for this target.
				if(offScreenCanvas == null) {
					LogWriter.Writer(mCont, "offScreenCanvas is null");
				}
				else if(spriteSheet == null) {
					LogWriter.Writer(mCont, "spriteSheet is null");
				}
				else if(offScreenRect == null) {
					LogWriter.Writer(mCont, "offScreenRect is null");
				}
				else {

					if(iType == 0){
						// aniFrame keeps counting across columns and goes up by 2 for every second
						// cell. With 4 cells across and target 5, it draws frames 0 and 2 in the
						// first column and 4 in the second, then stops at 6.
						for(int nCol = 0; nCol < cols; nCol++){
							// every second frame of the row is drawn
							for(int nRow = 0; (nRow < rows) && (aniFrame < mfData.aniCount) && (aniFrame <= aniCount) ; nRow+=2,aniFrame+=2){
				                if(mbCmdStop){ 
				                	return;
				                }
				        		else{
				        			src.left = frameWidth * nRow;
				        			src.top = frameHeight * nCol;
				        			src.right = src.left + frameWidth;
				        			src.bottom = src.top + frameHeight;
				        			// Clearing to transparent first keeps the last cell from
				        			// showing through the transparent parts of the new one.
				        			offScreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
				        			offScreenCanvas.
				        			drawBitmap(spriteSheet.getBitmap(), src, offScreenRect, null);
				        			bLock = true;
				        			handler.sendMessage(handler.obtainMessage());
				        			try{
				        				Thread.sleep(20);
				        			}catch(Exception e){}
				        			// Polls every 10 ms until the Handler has cleared bLock and
				        			// the frame time has passed. The Handler's finally block
				        			// clears bLock even when it returns on a stop request, so this
				        			// wait still ends.
				        			while(bLock || (mCurTime < (mTime+frame)))
				        			{
				        				mCurTime = System.currentTimeMillis();   
				        				try{
				        				Thread.sleep(10);
				        				}catch(Exception e){
				        					Log.d("error", e.toString());
				        				}
				        			}
				        			mTime = mCurTime;
				        		}
	
							}
						}
					}
					else{
						// Starts from the last cell and counts down by one per cell skipped, until
						// it reaches the frame count in FrameData.
						aniFrame = cols*rows;
						for(int nCol = cols-1; nCol >= 0 ; nCol--){
							for(int nRow = rows-1; nRow >= 0 ; nRow--){
								// Example: 4 by 3 cells and aniCount 10 in FrameData skip frames
								// 12 and 11, then draw 10, 8 and 6. With target 5 they stop when 4
								// is reached.
								if( aniFrame > mfData.aniCount ){
									aniFrame--;
									continue;
								}
								if( aniFrame < aniCount ){
									// Ends only this column; each later column breaks here again,
									// because aniFrame no longer changes.
									break;
								}
								if(mbCmdStop){ 
									return;
								}
						        		
								src.left = frameWidth * nRow;
								src.top = frameHeight * nCol;
								src.right = src.left + frameWidth;
								src.bottom = src.top + frameHeight;
					        		
								offScreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								offScreenCanvas.
								drawBitmap(spriteSheet.getBitmap(), src, offScreenRect, null);

								bLock = true;
								handler.sendMessage(handler.obtainMessage());
								try{
									Thread.sleep(20);
								}catch(Exception e){}
								while(bLock || (mCurTime < (mTime+frame)))
								{
									mCurTime = System.currentTimeMillis();   
									try{
										Thread.sleep(10);
									}catch(Exception e){
										Log.d("error", e.toString());
									}
								}
        							
								mTime = mCurTime;
								aniFrame-=2;
								// every second frame of the row is drawn
								nRow--;
							}
						}
					}
				}
			}catch(Exception e){
				LogWriter.Writer(mCont, "animation - animation"+e.toString());
			}
		}  
		
		/**
		 * Created with no looper argument, so it runs on the looper of the thread that builds the
		 * ThAnimation.
		 */
		public Handler handler = new Handler()
	    {
			@Override
	        public void handleMessage(Message Msg)
	        {
	            try{
	            	if(mbCmdStop){ 
	                	return;
	                }
	            	
		            if(mCont == null) LogWriter.Writer(mCont, "Animation onProgressUpdate Context null");
		            else{
		    	        AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(mCont);
		    	        if(views != null && appWidgetManger != null){
		    				// Hides the talk bubble once, in the first update after seven seconds.
		    				if(!bTalkState && ( talkTime + 7000 ) < System.currentTimeMillis() ){
		    					bTalkState = true;
		    					views.setViewVisibility(R.id.btnTalk, View.GONE);
		    				}
		    	        	
		    				views.setImageViewBitmap(R.id.spriteImg, offScreenBitmap.getBitmap());
		    	        	// The same views, with the new bitmap, are sent to each stored widget
		    	        	// id.
		    	        	for( int j = 0; j < AppWidget.length ; j++){
		    					appWidgetManger.updateAppWidget(AppWidget[j], views);
		    	        	}
		    	        }
		            }
	
	            }catch(Exception e){
					LogWriter.Writer(mCont, "animation Progress Update"+e.toString());
		        }
	            finally{
		            // Runs on every path, including the early return on a stop request, so the
		            // waiting worker is always released.
		            bLock = false;
	            }
	        }    	 		
	    };
	    
    }
	
	private ArrayList<Drawable> list = new ArrayList<Drawable>();
	
	/**
	 * Shared by startAnimation and the worker's bitmap release.
	 */
	private Lock gsLock = new ReentrantLock();
	
	/**
	 * Returns true whenever fData is not null, even when starting the thread threw.
	 */
	public boolean startAnimation(Context Cont, FrameData fData) {
		boolean bRet = false;
		if(fData == null) 
			LogWriter.Writer(Cont, "frame data null");
		else{
			mCont = Cont; 
			try{
				gsLock.lock();
				// Reloads the ids when there are none yet or the first stored id is 0.
				if(AppWidget == null || AppWidget[0] == 0)	{ 
					AppWidget = SessionData.getAppWidget(Cont);
					LogWriter.Writer(Cont, "startAnimation set AppWidget data");
				}
				aid = fData.aid;
				// Marks a run as active before the thread starts; the worker sets it back to true
				// when it ends.
				mbAnimation = false;
				new ThAnimation(fData);
			}
			catch (Exception e)
			{
				Log.d("error", e.toString());
			}
			finally{
			gsLock.unlock();
			}
			bRet = true;
		}
		return bRet;
	}
	
	public void stopAnomation(){ 
	try{
		// Animations with one of the reboot ids are never stopped here. For others the two-second
		// sleep gives the worker time to see the flag and return from its drawing loop.
		if(aid != IDC_REBOOT0 && aid != IDC_REBOOT1 && aid != IDC_REBOOT2){
			mbCmdStop = true;
			Thread.sleep(2000);}
	}
	catch(Exception e){
		Log.d("error", e.toString());
	}
	}
}
