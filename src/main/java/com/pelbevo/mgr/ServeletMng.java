/*
 * Posts request text to the widget server over HTTP, one new thread per Send, and hands the
 * decoded reply to a Connect. Send stores the transaction id and message in fields. SendRunable
 * copies them, along with the Connect set by Init, and its thread calls Excute on the shared
 * instance and then Connect.Receive. Excute fills a ResultObject from the ERR_CODE and ERR_MSG
 * headers and the JSON body. Transport failures become _ERR_SERVER_CONNECT, and an unreadable body
 * becomes _ERR_CLIENT.
 */
package com.pelbevo.mgr;

import android.util.Log;

import com.pelbevo.def.def;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ServeletMng implements def {
	public static ServeletMng s_servletMgr = new ServeletMng();
	private ResultObject result;
	private Connect connect;
	private String strMethod = "POST";
	
	/**
	 * Sent as the DEVICEID header on every request, and empty until a caller sets it.
	 */
	public String strphoneDeviceid = "";
	public int ISCRYPTO = 0;
	private int iTRID = 0;
	private String strExcuteMsg = "";
	
	public ServeletMng() {
	}
	
	/**
	 * Runs Excute on its own thread and drops any exception, so Receive is then not called. The
	 * request and its Connect are taken when Send creates it, so a later Send changes neither.
	 */
	class SendRunable implements Runnable{
		private final int iTRID = ServeletMng.this.iTRID;
		private final String strExcuteMsg = ServeletMng.this.strExcuteMsg;
		private final Connect connect = ServeletMng.this.connect;
		@Override
		public void run() {
			try {
				ResultObject result = s_servletMgr.Excute(iTRID,strExcuteMsg);
				if(connect != null)
					connect.Receive(result);
					
			}catch(Exception e) {
				
			}
		}
	}

	
	public ResultObject Excute(int iTRID,String strExcuteMsg) {
		ResultObject result = new ResultObject();
		HttpURLConnection m_httpCon = null;
		try { 
			// The server.url system property overrides SERVERURL from def. A base of B gives
			// B/WidgetServer/WgSevelet.
			String str = String.format("%s/WidgetServer/WgSevelet",System.getProperty("server.url", SERVERURL));
			URL url = new URL(str);
			// Open a HTTP connection to the URL
			m_httpCon = (HttpURLConnection) url.openConnection();
			// Allow Outputs
			m_httpCon.setDoOutput(true);
			// Allow Inputs
			m_httpCon.setDoInput(true);
			// Use a post method.
			m_httpCon.setRequestMethod(this.strMethod);
			m_httpCon.setRequestProperty("Connection", "Keep-Alive");
			m_httpCon.setAllowUserInteraction(false); 
			m_httpCon.setRequestProperty("DEVICEID",strphoneDeviceid);
			m_httpCon.setRequestProperty("TRID",String.format("%d", iTRID));
			m_httpCon.setRequestProperty("DEVICETYPE","0");
			m_httpCon.setRequestProperty("DEVICEOSNAME","android%20");

			try {
				DataOutputStream Output = new DataOutputStream(m_httpCon.getOutputStream());
					
				// The body is the single form field request=<URL-encoded message>. URL encoding
				// leaves only ASCII characters, so writeBytes, which writes one byte per char,
				// keeps them intact.
				Output.writeBytes( 
				URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(strExcuteMsg, "UTF-8"));
				
				Output.flush(); 
				Output.close();
				
				// A non-200 status leaves errCode at ResultObject's initial value, with no JSON
				// and no errMsg.
				if (m_httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String strTemp = m_httpCon.getHeaderField("ERR_CODE");
					if(strTemp != null) {
						// A non-numeric header throws here, and the outer catch turns it into
						// _ERR_SERVER_CONNECT.
						result.errCode =	Integer.parseInt(strTemp);
					}
					result.errMsg = m_httpCon.getHeaderField("ERR_MSG");
					int maxBufferSize = 1024*20;
			        
					try { 
			            InputStream in = new BufferedInputStream(m_httpCon.getInputStream(), maxBufferSize);
			            BufferedReader br = new BufferedReader(new InputStreamReader(in),maxBufferSize);
			            StringBuffer stringBuffer = new StringBuffer();
			            
			            String line = "";
			            while ((line = br.readLine()) != null) {
			            	// Each line gets its newline back, so a body of "null" becomes
			            	// "null\n", which is the form checked below.
			            	stringBuffer.append(line + "\n");
			            }
			            br.close();
			            
			            in.close(); 
				
			            strTemp = stringBuffer.toString();
			            
			            Log.e("JsonRecvPack",strTemp);
			            // A literal null body leaves jsonObject unset and keeps the header's
			            // errCode.
			            if(!strTemp.equals("null\n")) {
			            	result.jsonObject = new JSONObject(strTemp);
			            }
			      	} catch (Exception ex) {
			            Log.e("Net", "...", ex);
			            // A read or parse failure overrides the header errCode, while the header
			            // errMsg is kept.
			            result.errCode = _ERR_CLIENT;
			        }				
				}

			} catch (IOException ioe) {
				result.errCode = _ERR_SERVER_CONNECT;
				ioe.printStackTrace();
			} catch (Exception ioe) {
				result.errCode = _ERR_SERVER_CONNECT;
				ioe.printStackTrace();
			}
		} catch (Exception ex) {
			result.errCode = _ERR_SERVER_CONNECT;
			Log.e("Net", "...", ex);
		}  
		// Every exception above is caught, so the connection is always released before returning.
		if(m_httpCon != null) {
			m_httpCon.disconnect(); 
		}
		return result;
	} 
	
	public void Init(Connect connect) {
		this.connect = connect;
	}
	
	/**
	 * Returns at once. The reply reaches the Connect registered at this moment, or nothing if
	 * Release cleared it.
	 */
	public void Send(int iTrid,String strMsg) {
		iTRID = iTrid;
		strExcuteMsg = strMsg;
		new Thread( new SendRunable()).start();
	}
	
	public void Release() {
		connect = null;
	}
	
	/**
	 * Replaces every single quote with a space, for example "it's" becomes "it s".
	 */
	public static  String StringReplace(String str){ 
	     String match= "'";
	     str = str.replaceAll(match," ");
	     return str;
	}
}
