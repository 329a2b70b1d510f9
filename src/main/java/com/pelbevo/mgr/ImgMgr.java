/*
 * Loads, downsamples, caches, downloads and displays images kept as files in the app's external
 * data directory. Bitmaps are cached under their file name, with a trailing 's' for the thumbnail
 * size, in a five-entry access-ordered hard map whose evicted entries move to a soft-reference
 * map; getBitmapFromCache checks both. setImg is the main entry: depending on UserDb's
 * CheckFileVer result it shows a cached or file-loaded bitmap, or shows the placeholder and starts
 * a ThImgDown download that writes the file, records the version and caches the result. A second
 * request for a name already downloading gets a ThWaitSetImg task that polls the cache instead;
 * both task maps are guarded by gsLock and emptied by clearThread. The shared s_imgMgr instance
 * also carries the selected-image path and rotation used by GetSelectImg.
 */
package com.pelbevo.mgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelbevo.def.LogWriter;
import com.pelbevo.def.UserDb;
import com.pelbevo.def.def;
import com.pelbevo.mushroomman.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImgMgr implements def	
{
	/**
	 * Bound on the longer side that addBitMap and GetSelectImg aim for when downsampling full-size
	 * images; the thumbnail pair below does the same for keys ending in 's'.
	 */
	final private Integer MAX_WIDTH = 700;
	final private Integer MAX_HEIGHT = 700;
	
	final private Integer MAX_SUMNAIL_WIDTH = 150;
	final private Integer MAX_SUMNAIL_HEIGHT = 150;
	
	/**
	 * Rotation in degrees applied by GetSelectImg through Matrix.postRotate; m_StrFilePath is the
	 * file it decodes.
	 */
	public int m_iRot = 0;
	public String m_StrFilePath = "";
	public String m_StrFileName = "";
	
	public ImgMgr()
	{
	}
	//////////////////////////////////////////////
	//캐시 클리어 처리
	/////////////////////////////////////////////	
	private final static int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
	private final int HARD_CACHE_CAPACITY = 5;
	
	/**
	 * Access-ordered LinkedHashMap (third constructor argument true), so each get or put moves the
	 * key to the newest end and the eldest entry is the least recently used; the initial capacity
	 * 5 / 2 = 2 by integer division only sizes the table.
	 */
	@SuppressWarnings("serial")
	private final HashMap<String, Bitmap> m_sHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) 
	{
		// Runs after each put: once the map holds six entries the least recently used one is
		// handed to the soft cache and dropped here, keeping at most five hard entries.
		// sSoftBitmapCache is declared later but is already set when any put runs, since puts
		// happen only after construction.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) 
		{
			boolean bResult = false;
			try
			{
				//하드 캐시가 가득 차면 가장 오래된 항목을 소프트 캐시로 옮긴다.
				if (size() > HARD_CACHE_CAPACITY) 
		        {
		            sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
		            bResult = true;
		        } 
				
			}
			catch(Exception e)
			{
				LogWriter.Writer(null, "ImgMgr -" + e.toString());
			}
			
			return bResult;
			
	    }
	};

	/**
	 * Second cache level holding bitmaps only through soft references, so the collector may clear
	 * them; getBitmapFromCache drops entries whose referent is gone.
	 */
	private final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	private Mode mode = Mode.NO_ASYNC_TASK;

	/**
	 * Null bitmaps are ignored, so a failed decode never creates an entry; a put may evict the
	 * least recently used entry into the soft cache.
	 */
	public void addBitmapToCache(String id, Bitmap bitmap) 
	{
	    if (bitmap != null && m_sHardBitmapCache != null) 
	    {
	        synchronized (m_sHardBitmapCache) 
	        {
	            m_sHardBitmapCache.put(id, bitmap);
	        }
	    }
	}
	/**
	 * Stores null under id instead of removing it: the key stays in the hard map and counts toward
	 * its five entries, lookups treat the null as missing and fall through to the soft cache,
	 * which is left as it is.
	 */
	public void clearBitmapToCashe(String id)
	{
		if (m_sHardBitmapCache != null) 
	    {
	        synchronized (m_sHardBitmapCache) 
	        {
	        	m_sHardBitmapCache.put(id, null);
	        }
	    }
	}
	
	/**
	 * Checks the hard cache, then the soft cache; the result is null when neither holds a live,
	 * unrecycled bitmap. A soft hit is returned without being moved back into the hard cache.
	 */
	public Bitmap getBitmapFromCache(String id) 
	{
	    if (m_sHardBitmapCache == null)
	    	return null;
	    
	    if (sSoftBitmapCache == null)
	    	return null;
		
	    synchronized (m_sHardBitmapCache) 
	    {
	        final Bitmap bitmap = m_sHardBitmapCache.get(id);
	        // a bitmap that a view recycled (recycleBitmap) counts as missing
	        if (bitmap != null && !bitmap.isRecycled()) 
	        {
	            // Bitmap found in hard cache
	        	m_sHardBitmapCache.remove(id);
	        	// Together with the remove above, this re-inserts the key at the newest end so it
	        	// is the last to be evicted.
	        	m_sHardBitmapCache.put(id, bitmap);
	            return bitmap;
	        }
	    }

	    // Then try the soft reference cache
	    SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(id);
	    if (bitmapReference != null) 
	    {
	        final Bitmap bitmap = bitmapReference.get();
	        if (bitmap != null && !bitmap.isRecycled()) 
	        {
	            // Bitmap found in soft cache
	            return bitmap;
	        }
	        else 
	        {
	            // Soft reference has been Garbage Collected, or the bitmap recycled
	        	sSoftBitmapCache.remove(id);
	        }
	    }
	    return null;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//씸네일 이미지를 추가한다.	
	public void addBitmap(String strFileName, boolean bSumnail)
	{
		// The path is the external storage root plus the app's data directory plus the name;
		// setImg, addImgFile, ThImgDown and writeBitmap build the same directory.
		String strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/" + strFileName;
		File file = new File(strPusllPath);
		if (!file.exists())
			return;		
		
		// Decodes the file into the cache under strFileName, or strFileName plus 's' when bSumnail
		// is set; nothing is returned or displayed.
		addBitMap(strPusllPath, strFileName, bSumnail);
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//파일명을 리턴한다.
	public String getFileName(FileInfo fi)
	{
		String strFileName = "";
		if(fi == null)
			return strFileName;
		
		// Only type 2 has a name, for example iID 15 gives advence15; every other type yields the
		// empty string.
		switch(fi.iType)
		{
		//앱 프로파일 이미지
		case 2:
			strFileName = String.format("advence%d", fi.iID);
			break;			
		}
		return strFileName;
	}
	public String getFileName(int iType, int iID)
	{
		String strFileName = "";
		switch(iType)
		{
		//앱 프로파일 이미지
		case 2:
			strFileName = String.format("advence%d", iID);
			break;			
		}
		return strFileName;
	}	
	//////////////////////////////////////////////
	//로컬 저장 경로를 리턴한다.
	public String getFilePath(int iImgType, int iID)
	{
		// For types other than 2 the name is empty and the result is the data directory path
		// itself, ending in a slash.
		String strFileName = getFileName(iImgType, iID);		
		String strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/" + strFileName;
		return strPusllPath;
	}
	/**
	 * Returns true when the bitmap is already cached or the file exists and was handed to
	 * addBitMap, even if that decode failed; false for version 0, a true CheckFileVer result, or a
	 * missing file.
	 */
	public boolean addImgFile(FileInfo fi)
	{
		boolean bResult = false;
		if(fi == null)
			return bResult;
		
		if(fi.iFileVer == 0)//파일이 없는 경우이다.
			return bResult;
		
		String strFileName = getFileName(fi);
		//1차 하드 캐시 검색		
		Bitmap bit = getBitmapFromCache(strFileName);
		// The lookup uses the plain name, so a cached thumbnail, stored under the name plus 's',
		// is not found here and the file is decoded again.
		if(bit != null)
			return true;

		//버젼체크 로직	
		if(UserDb.userDb.CheckFileVer(fi.iType, fi.iID, fi.iSID, fi.iFileVer, fi.iImgNum) == true)
			return bResult;
		
		String strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/" + strFileName;
		File file = new File(strPusllPath);
		if (file.exists() == true)//파일이 있는 경우
		{
			addBitMap(strPusllPath, strFileName, fi.bSumnail);
			bResult = true;
		}
		
		return bResult;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	
	//서버 다운받을 파일 리스트
	private final List<FileInfo> m_downArray = new ArrayList<FileInfo>();	
	//현재 실행중인 쓰레드 리스트
	private final HashMap<String, ThImgDown> m_sThread = new LinkedHashMap<String, ThImgDown>();	
	/**
	 * Guards m_sThread and m_sThWaitread; taken by setImg, clearThread and both tasks'
	 * onPostExecute.
	 */
	private ReentrantLock gsLock = new ReentrantLock();		
	/**
	 * Flags every running download and wait task as stopped and forgets them. For ThImgDown the
	 * flag only stops onPostExecute from touching its view; its background work still writes the
	 * file, records the version and fills the cache. A wait task leaves its polling loop at the
	 * next check, and a later setImg for the same name starts a new download.
	 */
	public void clearThread()
	{
		try
		{
			gsLock.lock();
			Set<String> Set_key = m_sThread.keySet();
			Iterator<String> iterator = Set_key.iterator();
			while(iterator.hasNext())
			{
				String strName = iterator.next();
				ThImgDown thTemp = m_sThread.get(strName);
				thTemp.bStop = true;
			}
			m_sThread.clear();	
			
			//기다림 쓰레드 정리
			Set<Integer> Set_key2 = m_sThWaitread.keySet();
			Iterator<Integer> iterator2 = Set_key2.iterator();
			while(iterator2.hasNext())
			{
				Integer num = iterator2.next();
				ThWaitSetImg thTemp = m_sThWaitread.get(num);
				thTemp.bStop = true;
			}
			m_sThWaitread.clear();	
		}
		catch(Exception e)
		{
			LogWriter.Writer(null,e.toString());
		}
		finally
		{
			gsLock.unlock();
		}
	}
	//쓰레드 기다림 이벤트
	private int ThWaitCount = 0;
	/**
	 * Wait tasks keyed by the ThWaitCount value at creation; the counter only grows, so keys stay
	 * distinct until it wraps past Integer.MAX_VALUE.
	 */
	private final HashMap<Integer, ThWaitSetImg> m_sThWaitread = new LinkedHashMap<Integer, ThWaitSetImg>();	
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//이미지뷰에 이미지를 설정하고, 파일이 없거나 버젼이 다르면 서버에서 다운로드한다.
	public void setImg(Context cont, FileInfo info, ImageView img, int iRes)
	{
		if(info == null)
			return;
		if(img == null)
			return;
		
		try
		{
			//버젼이 없는 경우
			if(info.iFileVer == 0)
			{
				img.setBackgroundResource(iRes);
				return;	
			}
			
			// Cache keys are this name, plus 's' for the thumbnail size; the download and wait
			// maps use the name without the suffix, so both sizes share one download.
			String strName = getFileName(info);
			
			//버젼체크 로직	
			if(UserDb.userDb.CheckFileVer(info.iType, info.iID, info.iSID, info.iFileVer, info.iImgNum) == false)//버젼이 같은 경우
			{
				Bitmap bit = null;				
				if(info.bSumnail == true)
					bit = getBitmapFromCache(strName + 's');
				else
					bit = getBitmapFromCache(strName);				
				//1차 하드 캐시 검색	
				if(bit != null)
				{
					if(info.backGround == false)
						img.setImageBitmap(bit);
					else
					{
						Drawable draw = new BitmapDrawable(bit);
						img.setBackgroundDrawable(draw);
						if(info.iType == 2)
						{
							Animation aniFadeOut = AnimationUtils.loadAnimation(cont, R.anim.fadeout);
							img.setAnimation(aniFadeOut);
						}							
					}
					
					return;
				}

				String strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/" + strName;
				File file = new File(strPusllPath);
				if (file.exists() == true)//파일이 있는 경우
				{					
					// Decodes into the cache at the requested size and reads it back; if the
					// decode fails the lookup gives null and that null is passed on to the view.
					addBitMap(strPusllPath, strName, info.bSumnail);
					if(info.backGround == false)
					{
						if(info.bSumnail == true)
						{
							bit = getBitmapFromCache(strName + 's');
							img.setImageBitmap(bit);
						}
						else
						{
							bit = getBitmapFromCache(strName);
							img.setImageBitmap(bit);
						}						
					}
					else
					{
						if(info.bSumnail == true)
							bit = getBitmapFromCache(strName + 's');
						else
							bit = getBitmapFromCache(strName);	
						
						Drawable draw = new BitmapDrawable(bit);
						img.setBackgroundDrawable(draw);
						if(info.iType == 2)
						{
							Animation aniFadeOut = AnimationUtils.loadAnimation(cont, R.anim.fadeout);
							img.setAnimation(aniFadeOut);	
						}							
					}
				}
				else //파일이 없는 경우
				{					
					// Placeholder first, so the view shows something until a task's onPostExecute
					// replaces it.
					img.setBackgroundResource(iRes);
					
					//파일 받기 쓰레드 실행
					//(파일)서버 다운로 해야할 경우
					//쓰레드 실행
					try
					{
						gsLock.lock();					
						
						ThImgDown th = null;
						
						th = m_sThread.get(strName);
						if(th == null)
						{
							// Although execute comes before the put, the task's onPostExecute
							// takes gsLock before removing the entry and this call holds it, so
							// the entry is in place before it can be removed.
							th = new ThImgDown(cont, info, strName, img);
							th.execute();	
							m_sThread.put(strName, th);	
						}
						else
						{
							// The same file is already downloading; instead of a second download,
							// a wait task polls the cache and sets this view once the bitmap
							// appears.
							ThWaitSetImg thWait = new ThWaitSetImg(cont, 
									                               ThWaitCount, 
									                               strName, 
									                               img, 
									                               info.backGround, 
									                               info.orgSrc, 
									                               info.iType, 
									                               info.bSumnail);							
	
							m_sThWaitread.put(ThWaitCount, thWait);
							ThWaitCount ++;
	
							thWait.execute();
						}
					}
					catch(Exception e)
					{
						LogWriter.Writer(null,e.toString());
					}
					finally
					{
						gsLock.unlock();
					}	
				}
			}	
			else
			{
				// CheckFileVer returned true: the local copy is not used even if it exists, and a
				// new download or wait begins.
				img.setBackgroundResource(iRes);
				//파일 받기 쓰레드 실행
				//(파일)서버 다운로 해야할 경우
				//쓰레드 실행
				try
				{
					gsLock.lock();					
					//쓰레드 미실행
					if(m_sThread == null)
						return;			
					ThImgDown th = null;
					
					th = m_sThread.get(strName);
					
					
					
					if(th != null)
					{
						ThWaitSetImg thWait = new ThWaitSetImg(cont, 
								                               ThWaitCount, 
								                               strName, 
								                               img, 
								                               info.backGround,  
								                               info.orgSrc, 
								                               info.iType, 
								                               info.bSumnail);

						m_sThWaitread.put(ThWaitCount, thWait);
						ThWaitCount ++;
						
						thWait.execute(); 
						return;
					}		
					
					try
					{
						// The put follows execute, so a task that failed to start is never
						// registered and a later call tries again.
						th = new ThImgDown(cont, info, strName, img);		
						th.execute();	
						m_sThread.put(strName, th);	
					}
					catch(Exception e)
					{
						
					}
				}
				catch(Exception e)
				{
					LogWriter.Writer(null,e.toString());
				}
				finally
				{
					gsLock.unlock();
				}	
			}			
		}
		catch(OutOfMemoryError error)
		{
			// Out of memory while decoding or displaying: the request is dropped, the view keeps
			// what it had and a collection is requested; other exceptions are dropped silently.
			System.gc();
		}
		catch(Exception e)
		{
			
		}
	}	
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//파일 다운로딩 쓰레드
	public class ThImgDown extends AsyncTask<Integer, Void, Integer> implements  def
	{
		/**
		 * Download task for one file name: doInBackground fetches and stores the image and fills
		 * the cache off the UI thread; onPostExecute sets the view under gsLock and always removes
		 * the name from m_sThread.
		 */
		private Context cont = null;
		private FileInfo info = null;
		private String strName = "";
		private ImageView img = null;
		/**
		 * Bitmap for onPostExecute: the downloaded one for full size, or the thumbnail read back
		 * from the cache; stays null when nothing was downloaded.
		 */
		private SoftReference<Bitmap> mThumb = null;
		/**
		 * Set by clearThread or onCancelled; only onPostExecute checks it.
		 */
		private boolean bStop = false;
		public ThImgDown(Context cont, FileInfo info, String strName, ImageView img)
		{
			this.cont = cont;
			this.info = info;
			this.strName = strName;
			this.img = img;   
		}
		
		@Override
		protected Integer doInBackground(Integer... params)
		{
			try
			{				
				//이미지 파일 다운 받기.
				switch(info.iType)
				{
				//앱 프로파일 이미지
				case 2:
					// The server base comes from the server.url system property, falling back to
					// FSERVERURL; a base b and name advence15 give
					// b/WidgetServer/advence/advence15. Types other than 2 download nothing and
					// leave mThumb null.
					String strPath = String.format("%s/WidgetServer/advence/%s", System.getProperty("server.url", FSERVERURL), strName);
					mThumb = new SoftReference<Bitmap>(GetImageFromURL(strPath));
					break;	
				}				
				
				if(mThumb != null)
				{
					if(mThumb.get() != null)
					{
						// Writes a JPEG at quality 100 under the plain name, then records the
						// version through UserDb; writeBitmap swallows IOException, so the version
						// is recorded even when the write failed.
						writeBitmap(mThumb.get(), strName);					
						UserDb.userDb.UpdateFileVer(info.iType, info.iID, info.iSID, info.iFileVer, info.iImgNum);					
						
						if(info.bSumnail == true)
						{
							// For a thumbnail request the full download is recycled and the image
							// decoded again from the saved file at thumbnail size, so only the 's'
							// entry is cached; the full-size key gets nothing here.
							mThumb.get().recycle();
							mThumb = null;
							//다시 씸네일을 파일에서 불러온다.
							String strFileName = getFileName(info);
							String strPusllPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/" + strFileName;
							File file = new File(strPusllPath);
							if (file.exists() == true)//파일이 있는 경우
							{
								addBitMap(strPusllPath, strFileName, info.bSumnail);
								mThumb = new SoftReference<Bitmap>(getBitmapFromCache(strFileName + 's'));
							}							
						}
						else
						{
							// Full-size request: the downloaded bitmap is cached as decoded,
							// without the 700-pixel downsampling addBitMap applies to files.
							addBitmapToCache(strName, mThumb.get());
						}						
					}
				}				
			}
			catch(Exception e)
			{
				LogWriter.Writer(null,e.toString());
			}
			//다시 ImgViwe에 뿌려 준다.	
			
			return 0;		
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			try
			{
				// Taken before the checks so the finally block, which runs even after the early
				// returns, removes the name from m_sThread under the lock.
				gsLock.lock();				
				if(img == null)
				{
					return;
				}
				
				// A stopped task leaves the view alone; what doInBackground stored stays.
				if(bStop == true)
				{
					return;
				}
				
				if(mThumb != null)
				{
					if(mThumb.get() != null)
					{
						if(info.backGround == false)
						{
							img.setImageDrawable(new BitmapDrawable(mThumb.get()));
						}
						else
						{
							Drawable draw = new BitmapDrawable(mThumb.get());
							img.setBackgroundDrawable(draw);
							if(info.iType == 2)
							{
								Animation aniFadeOut = AnimationUtils.loadAnimation(cont, R.anim.fadeout);
								img.setAnimation(aniFadeOut);
							}								
						}						
					}
				}

			}
			catch(Exception e)
			{
				LogWriter.Writer(null,e.toString());
			}
			finally
			{
				// Removing the name lets the next setImg for it start a new download and ends the
				// polling of any wait tasks for it.
				if(m_sThread != null)
					m_sThread.remove(strName);		
				
				gsLock.unlock();
			}			
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// Cancellation sets the same flag clearThread uses.
			bStop = true;
		}
	}
	///////////////////////////////////////////////
	///////////////////////////////////////////////	
	//이미지 파일이 다운이 완료될 때까지 기다리는 쓰레드 - 타임아웃 4초
	public class ThWaitSetImg extends AsyncTask<Integer, Void, Integer> implements  def
	{
		/**
		 * Waits on another task's download of the same file and then shows the result in its own
		 * view; setImg creates it only when m_sThread already holds the name.
		 */
		private Context cont = null;
		private String strName = "";
		private ImageView img = null;
		private boolean bBackGround = false;
		private boolean bOrgSrc = false;
		private int type = 0;
		private boolean bStop = false;
		/**
		 * This task's key in m_sThWaitread, removed in onPostExecute.
		 */
		private int ThCount = 0;
		private boolean bSumnail = false;
		
		public ThWaitSetImg(Context cont, int ThCount, 
							String strName, 
							ImageView img, 
							boolean bBackGround,
							boolean bOrgSrc, 
							int type,
							boolean bSumnail)
		{
			this.cont = cont;
			this.ThCount = ThCount;
			this.strName = strName;
			this.img = img;
			this.bBackGround = bBackGround;
			this.bOrgSrc = bOrgSrc;
			this.type = type;
			this.bSumnail = bSumnail;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			long time = System.currentTimeMillis();
			// strFile keeps the plain file name, which is the m_sThread key and the name on disk;
			// strName becomes the cache key, with 's' added for a thumbnail.
			String strFile = strName;
			
			if(bSumnail == true)
			{
				strName += 's';
			}			
			// Polls the cache every 100 ms while the file's download runs, for up to 4000 ms. A
			// download shared with a request of the other size caches only that size, so this one
			// is then read from the file it wrote. With no file onPostExecute finds no bitmap and
			// leaves the placeholder.
			while(getBitmapFromCache(strName) == null &&
				  m_sThread.containsKey(strFile) &&
				  bStop == false && 
				  4000 + time > System.currentTimeMillis())
			{
				try
		         {
		            Thread.sleep(100);
		         }
		         catch(Exception e)
		         {
		            
		         }
			}		
			// Also runs after a timeout or a stop; with no file on disk addBitmap returns without
			// caching.
			if(getBitmapFromCache(strName) == null)
				addBitmap(strFile, bSumnail);
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			
			
			// These two returns come before the try, so they skip the removal in finally; a
			// stopped task was already dropped when clearThread cleared the map, and setImg never
			// creates one with a null view.
			if(bStop == true)
			{
				return;
			}
			
			if(img == null)
				return;
			
			try
			{				
				gsLock.lock();
				Bitmap bitmap = getBitmapFromCache(strName);
				if(bitmap != null)
				{
					if(bBackGround == true)
					{
						img.setBackgroundDrawable(new BitmapDrawable(bitmap));
						if(type == 2)
						{
							Animation aniFadeOut = AnimationUtils.loadAnimation(cont, R.anim.fadeout);
							img.setAnimation(aniFadeOut);
						}
					}
					else
					{
						img.setImageBitmap(bitmap);								
					}	
				}			
			}
			catch(Exception e)
			{
				LogWriter.Writer(null,e.toString());
			}
			finally
			{				
				if(m_sThWaitread != null)
					m_sThWaitread.remove(ThCount);
				
				gsLock.unlock();
			}
		}
	}
	// 이미지 표시 마지막 처리
	//true 일 경우 파일에서 정상적으로 로드처리
	public boolean SetImg(Context context, ImageView iv, Bitmap bitMap, boolean bSrc)
	{				
		// With bSrc false the bitmap becomes the background; with bSrc true the background is
		// cleared and it becomes the source. A null bitmap clears the source only when bSrc is
		// true. Returns false only when an OutOfMemoryError is caught; a null view still returns
		// true, and other exceptions propagate.
		boolean bResult = false;

		try
		{
			if(iv != null)
			{
				if(bitMap != null)
				{
					if(bSrc == false)
					{
						Drawable draw = new BitmapDrawable(bitMap);
						iv.setBackgroundDrawable(draw);
					}
					else
					{
						iv.setBackgroundDrawable(null);
						iv.setImageBitmap(bitMap);						
					}					
				}
				else
				{
					//소스로 가져오는 경우 기존 이미지는 없앤다.
					if(bSrc == true)
					{
						iv.setImageDrawable(null);
					}
				}	
			}			
			bResult = true;
		}
		catch(OutOfMemoryError e)
		{
			bResult = false;
		}
		return bResult;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	public Bitmap GetImageFromURL(String strImageURL)
	{
    	// Returns null when the URL cannot be opened or read, the data cannot be decoded, or
    	// memory runs out; each failure is only logged.
    	Bitmap bitmap = null;
    	
    	try 
    	{    		
    		LogWriter.Writer(null , strImageURL);
    		
    		URL url = new URL(strImageURL);
    		URLConnection conn = url.openConnection();
    		conn.connect();
    		int nSize = conn.getContentLength();
    		
    		// The content length becomes the buffer size; when the server sends none,
    		// getContentLength returns -1, the constructor throws IllegalArgumentException for a
    		// size of zero or less, and the catch below leaves the result null.
    		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize);
    		bitmap = BitmapFactory.decodeStream(bis);
    		bis.close();
			
    	}    	
    	catch(OutOfMemoryError em)
    	{
    		LogWriter.Writer(null,em.toString());
		}
    	catch (Exception e) 
		{
    		LogWriter.Writer(null,e.toString());
		}
    	
    	return bitmap;		
	}	
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//비트맵을 파일로 저장한다.
	public void writeBitmap(Bitmap bitmap, String strFileName)
	{
		// The directory is created on demand; strFileName carries no extension, so the file is a
		// JPEG under the bare cache name. IOException is swallowed.
		String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/";
		File file = new File(FilePath);
		if(file.exists() == false)
			file.mkdirs();
		
		try 
		{
			FileOutputStream fStream = new FileOutputStream(FilePath + strFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fStream);
			fStream.close();				
		} 
		catch (IOException e) 
		{
		}
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//임시 비트맵 파일을 만든다.
	public String writeTempBitmap(Bitmap bitmap, String strFileName)
	{
		// Writes to the temp subdirectory at quality 90 and returns the full path, or the empty
		// string when writing fails; deleteTempBitmap removes the whole directory.
		String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/temp/";
		File file = new File(FilePath);
		if(file.exists() == false)
			file.mkdirs();
		
		String strTempPath = "";
		try 
		{
			FileOutputStream fStream = new FileOutputStream(FilePath + strFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fStream);
			fStream.close();	
			strTempPath = FilePath + strFileName;
		} 
		catch (IOException e) 
		{

		}
		return strTempPath;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//임시 비트맵 파일을 지운다
	public void deleteTempBitmap()
	{
		String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.pelbevo.mushroomman/data/temp/";
		File file = new File(FilePath);
		if(file.exists() == true)
			DeleteDir(FilePath);
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	public void DeleteDir(String path)
	{
		// path must name an existing directory: File.listFiles returns null otherwise and the loop
		// would throw NullPointerException. Children go first so each directory is empty when its
		// own delete runs; delete results are not checked.
		File file = new File(path);
    	File[] childFileList = file.listFiles();
    	for(File childFile : childFileList)
    	{
    	   if(childFile.isDirectory())
    	   {
    		   DeleteDir(childFile.getAbsolutePath());
    	   }  
    	   else
    	   {
    		   childFile.delete();
    	   }
    	}
    	file.delete();
	}	
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//이미지 선택시 이미지를 셋팅한다.
	public SoftReference<Bitmap> GetSelectImg(Context context)
	{		
		// Loads m_StrFilePath rotated by m_iRot; images above 700 pixels on either side are
		// subsampled, rotated, then scaled so the longer side is exactly 700. Any exception, such
		// as a file that cannot be decoded, is swallowed and leaves the result null.
		SoftReference<Bitmap> ResultBmp = null;	
		try
		{
			int iWidth = getBitmapOfWidth(m_StrFilePath);
			int iHeight = getBitmapOfHeight(m_StrFilePath);
			//원본데이터를 다시 셋팅한다.
			if(iWidth <= MAX_WIDTH && iHeight <= MAX_HEIGHT)
			{
				// This branch reads the path and rotation of the shared s_imgMgr, which match this
				// instance's fields only when the method is called on s_imgMgr.
				SoftReference<Bitmap> bmOrg = new SoftReference<Bitmap>(BitmapFactory.decodeFile(s_imgMgr.m_StrFilePath));
				
				Matrix matrix = new Matrix(); 
				matrix.postRotate(s_imgMgr.m_iRot); 
				
				ResultBmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmOrg.get(), 0, 0, bmOrg.get().getWidth(), bmOrg.get().getHeight(), matrix, true));						
			}
			else
			{
				//얼마나 축소할지 결정한다.
				int iRate = 1;
				//오른쪽 길이가 긴경우이다.
				boolean bMoreX = true;
				if(iWidth > iHeight)
				{
					// The longer side exceeds 700 in this branch, so iRate is at least 1; for 2000
					// by 1500 it is 2000 / 700 = 2, and the decoder rounds other values down to a
					// power of two.
					iRate = iWidth / MAX_WIDTH;
					bMoreX = true;
				}
				else
				{
					iRate = iHeight / MAX_HEIGHT;
					bMoreX = false;
				}
				
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inSampleSize = iRate;
				option.inPurgeable = true;
				option.inDither = true;
				Bitmap bmOrg = BitmapFactory.decodeFile(m_StrFilePath, option);
								
				Matrix matrix = new Matrix(); 
				matrix.postRotate(m_iRot); 
				
				ResultBmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmOrg, 0, 0, bmOrg.getWidth(), bmOrg.getHeight(), matrix, true));
				
				// A turn of 90 or 270 degrees swaps the sides, so the scaled size follows the
				// rotated bitmap.
				iWidth = ResultBmp.get().getWidth();
				iHeight = ResultBmp.get().getHeight();
				bMoreX = iWidth > iHeight;
				// Example: a 2000 by 1500 file decoded at sample 2 is 1000 by 750; rotated 90
				// degrees it is 750 by 1000, so the else branch gives 700 * 750 / 1000 = 525 by
				// 700.
				if(bMoreX == true)
				{
					ResultBmp = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(ResultBmp.get(), MAX_WIDTH, MAX_WIDTH * iHeight / iWidth, true));
				}
				else
				{
					ResultBmp = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(ResultBmp.get(), MAX_HEIGHT * iWidth / iHeight, MAX_HEIGHT, true));
				}		
			}
		}
		catch(Exception e)
		{
			
		}
		return ResultBmp;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//얼마만큼 리사이즈 할건지 결정한다.
	//씨네일용 이미지를 만든다.
	public void addBitMap(String strPath, String strOrgName, boolean bSumnail)
	{
		// Reads only the header for the size, then decodes toward 700 pixels, or 150 for a
		// thumbnail stored under strOrgName plus 's'. The sample size is the longer side divided
		// by the bound with no scaling after it, so the cached bitmap can exceed the bound: a
		// 1000-pixel side against 150 gives 6, which the decoder takes as 4, leaving 250 pixels. A
		// failed decode gives null, which addBitmapToCache ignores.
		try
		{
			int iWidth = getBitmapOfWidth(strPath);
			int iHeight = getBitmapOfHeight(strPath);
			
			Integer iMaxW = MAX_WIDTH;
			Integer iMaxH = MAX_HEIGHT;
			
			String strName = strOrgName;
			if(bSumnail == true)
			{
				iMaxW = MAX_SUMNAIL_WIDTH;
				iMaxH = MAX_SUMNAIL_HEIGHT;
				
				strName += 's';
			}
			
			if(iWidth <= iMaxW && iHeight <= iMaxH)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(strPath);
				addBitmapToCache(strName, bitmap);
			}
			else
			{
				//얼마나 축소할지 결정한다.
				int iRate = 1;
				if(iWidth > iHeight)
				{
					iRate = iWidth / iMaxW;
				}
				else
				{
					iRate = iHeight / iMaxH;
				}
							
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inSampleSize = iRate;
				option.inPurgeable = true;
				option.inDither = true;
				Bitmap bitmap = BitmapFactory.decodeFile(strPath, option);
				addBitmapToCache(strName, bitmap);
			}
		}
		catch(Exception e)
		{
			Log.e("ERROR", e.toString());
		}
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//Bitmap의 Width값을 리턴한다.
	public int getBitmapOfWidth(String fileName)
	{
        // With inJustDecodeBounds only the header is read and no pixels are allocated. A file that
        // cannot be decoded sets outWidth to -1 rather than throwing, so the 0 below comes only
        // from an escaped exception.
        try 
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            return options.outWidth;
        } 
        catch (Exception e) 
        {
        	return 0;
       	}	
	}	

	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//Bitmap의 Height값을 리턴한다.
	public int getBitmapOfHeight( String fileName)
	{
        // Same header-only decode as getBitmapOfWidth, run again, so callers needing both sides
        // read the header twice.
        try 
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            BitmapFactory.decodeFile(fileName, options);
            return options.outHeight;
        } 
        catch (Exception e) 
        {
        	return 0;
       	}	
	}	
	//////////////////////////////////////////////
	//////////////////////////////////////////////		
	//업데이트 정보를 생성한다.
	public static FileInfo getFileInfo(int iType,
									   int iID,
									   int iSID,
									   int iFileVer,
									   int iImgNum,
									   boolean backGround,
									   boolean bSrc,
									   boolean bSumnail)
	{
		// bSrc is stored as orgSrc; an iFileVer of 0 makes setImg show only the placeholder and
		// addImgFile return false.
		FileInfo f = new FileInfo();
		f.iType = iType;
		f.iID = iID;
		f.iSID = iSID;
		f.iFileVer = iFileVer;
		f.iImgNum = iImgNum;		
		f.backGround = backGround;
		f.orgSrc = bSrc;
		f.bSumnail = bSumnail;
		return f;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//하드맵을 모두 지운다.
	public void Clear()
	{
		// Empties both levels without recycling, so bitmaps still attached to views remain usable.
		try
		{
			if(m_sHardBitmapCache != null)
				synchronized (m_sHardBitmapCache)
				{
					m_sHardBitmapCache.clear();
				}
			
			if(sSoftBitmapCache != null)
				sSoftBitmapCache.clear();
		}
		catch(Exception e)
		{
			
		}		
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////	
	//비트스 이미지를 지운다
	public void recycleBitmap(ImageView iv) 
	{ 
		if(iv != null)
		{
			try
			{
				// Only the source drawable is handled, not the background. Its bitmap may be the
				// very object held in the cache; after recycling, the next setImg for that name
				// decodes the file again.
				Drawable d = iv.getDrawable();
				if (d != null)
				{
					if(d instanceof BitmapDrawable)
					{
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						if (b != null)
						{
							b.recycle();
						}	
					}
					// Detaches the drawable from the view so it no longer calls back into it.
					d.setCallback(null);
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}	
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	private class FlusheInputStream extends FilterInputStream 
	{  
		/**
		 * Wraps a stream so skip keeps going until n bytes are skipped or the end is reached,
		 * instead of stopping at the first short skip.
		 */
		public FlusheInputStream(InputStream inputStream) 
		{      
			super(inputStream);  
		}  
		
		  
		@Override  
		public long skip(long n) throws IOException 
		{      
			long totalBytesSkipped = 0L;      
			while (totalBytesSkipped < n) 
			{          
				long bytesSkipped = in.skip(n - totalBytesSkipped);          
				// The wrapped skip made no progress: reading one byte tells the end of the stream
				// (negative) from a stall. Example: n = 10, a skip of 4, then 0, then a one-byte
				// read makes 5, and the loop goes on for the rest.
				if (bytesSkipped == 0L) 
				{               
					int bytes = read();              
					if (bytes < 0) 
					{                  
						break;    // we reached EOF              
					} 
					else 
					{                  
						bytesSkipped = 1; // we read one byte              
					}          
				}          
				totalBytesSkipped += bytesSkipped;      
			}      
			return totalBytesSkipped;  
		}
	}	
	
	public enum Mode
	{
		NO_ASYNC_TASK,
		NO_DOWNLOADED_DRAWABLE,
		CORRECT
	}
	
	/**
	 * Shared instance created when the class loads; its m_StrFilePath and m_iRot are what
	 * GetSelectImg's small-image branch reads.
	 */
	public static ImgMgr s_imgMgr = new ImgMgr();
}
