/*
 * Finds the device position and turns it into a saved address. setMyLocation first polls GPS
 * briefly through setLocation, then takes the last known fix from the GPS, network and passive
 * providers in that order. It reverse-geocodes that fix and saves three address parts through
 * SessionData. Latitude and longitude stay in fields for the getters, and every call stamps its
 * time through SessionData.setAdressActTime whatever the outcome.
 */
package com.pelbevo.def;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MyLocationListener implements LocationListener, def{
	private LocationManager locationMgr;
	private Location location = null;
	static public MyLocationListener mylocation 	= null;
	private double 	dwLocX 		= 0;
	private double  dwLocY 		= 0;
	private Adress 	address 	= new Adress();
	private long 	actTime 	= 0;
	private boolean bLocation 	= false;
	private Geocoder geoCoder;
	
	public Adress getAddress(){
		return address;
	}
	
	public double getLocX(){
		return dwLocX;
	}
	
	public double getLocY(){
		return dwLocY;
	}
	
	/**
	 * Registers for GPS updates, sleeps 100 ms on the calling thread and unregisters; a fix
	 * delivered meanwhile lands in location through onLocationChanged, but setMyLocation clears
	 * that field right afterwards.
	 */
	public void setLocation(){
		if (locationMgr != null) {
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			try{
				Thread.sleep(100);
			}catch(Exception e){
				
			}
			locationMgr.removeUpdates(this);
		}
	}
	
	public boolean isLocation(){
		return bLocation;
	}
	
	public MyLocationListener(Context context){
		locationMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		if (locationMgr != null) {
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			locationMgr.removeUpdates(this);
		}
	}
	
	/**
	 * Returns false only when no provider has a last known fix; an exception anywhere, geocoding
	 * included, makes it reload the saved address and return true. The finally block still stamps
	 * the time and sets bLocation on every path, so isLocation turns true after the first call
	 * whatever its result.
	 */
	public boolean setMyLocation(Context context ){
		try {
			setLocation();
			location = null;
			locationMgr.getProviders(true);
			
			if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if (location == null && locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			    location = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			
			if (location == null && locationMgr.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
			    location = locationMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			
			if( location == null ){
				return false;
			}
			
			dwLocX = location.getLatitude();
	        dwLocY = location.getLongitude();
	        
	        geoCoder = new Geocoder(context, Locale.ENGLISH);
	        
	        // At most one result is requested and the loop keeps the last one; with no results
	        // both arrays stay null and the lines below throw, sending control to the catch.
	        List<Address> profile = geoCoder.getFromLocation(dwLocX, dwLocY, 1);
	        Iterator<Address> iter = profile.iterator();

	        String[] strAdd0 = null;
	        String[] strAdd1 = null;
	        
	        if(iter != null ){
		        while(iter.hasNext()){
		        	Address add = iter.next();
		        	strAdd0 = add.getAddressLine(1).split(" ");
		        	strAdd1 = add.getAddressLine(0).split(" ");
		        }
	        }
		    
	        address.City = strAdd0[1];
	        address.Gu 	 = strAdd0[0].substring(0, strAdd0[0].lastIndexOf(","));
	        address.Dong = strAdd1[1];
	        SessionData.setAddress(context, address.City, address.Gu, address.Dong);
	        
	        
	        return true;
		}catch (Exception e) {
			address = SessionData.getAddress(context);
			return true;
		} finally {
			actTime = System.currentTimeMillis();
			
			SessionData.setAdressActTime(context, actTime);
			bLocation = true;
		}
	}


	@Override
	public void onLocationChanged(Location _location) {
		location = _location;
	}


	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
