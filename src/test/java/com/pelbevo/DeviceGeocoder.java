/*
 * A Robolectric shadow of Geocoder: it reports a geocoder as present and answers every reverse
 * lookup with the static addresses list, whatever the coordinates or maxResults.
 */
package com.pelbevo;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoding service: answers every Geocoder the app makes with the test's addresses. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	/**
	 * Filled by tests; getFromLocation returns a new list each time, so a caller that changes its
	 * result leaves this one intact.
	 */
	public static final List<Address> addresses = new ArrayList<>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<>(addresses);
	}
}
