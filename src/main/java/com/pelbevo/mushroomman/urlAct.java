package com.pelbevo.mushroomman;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the store listing for another app and shows no view of its own.
 */
public class urlAct extends Activity{
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Intent intent = null;  
		
		// open the store page, falling back to the web page when no market app is present
		try {  
		    intent =   new Intent(Intent.ACTION_VIEW,   Uri.parse("market://details?id=com.iu.bulldozerpro"));  
		    startActivity(intent);
		} catch (ActivityNotFoundException e)   {  
		    // Same package id as the market link above; change both together.
		    intent =   new Intent(Intent.ACTION_VIEW,   Uri.parse("http://play.google.com/store/apps/details?id=com.iu.bulldozerpro"));  
		    startActivity(intent);
		} 
		
	}

}
