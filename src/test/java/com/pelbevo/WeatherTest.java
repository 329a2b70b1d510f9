/*
 * Checks the weather path from a GPS fix through geocoding to a request to the server process, and
 * the animation played from its answer. setUp starts the StandIn server first and gives the
 * location manager an enabled GPS provider with a current last-known fix. Each test queues the
 * addresses the DeviceGeocoder shadow returns. tearDown ends the server and empties the queued
 * addresses so the next test starts without them.
 */
package com.pelbevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.pelbevo.animation.Animation;
import com.pelbevo.def.MyLocationListener;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Location, geocoded address, the stand-in's weather, the weather animations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class WeatherTest {
	private StandIn server;

	@Before
	public void setUp() throws Exception {
		server = new StandIn();
		Device.launcherInFront();
		LocationManager lm = Device.app().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.16);
		fix.setLongitude(129.16);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@After
	public void tearDown() {
		server.close();
		Device.reset();
		DeviceGeocoder.addresses.clear();
	}

	private static void address(String line0, String line1) {
		Address address = new Address(Locale.ENGLISH);
		address.setAddressLine(0, line0);
		address.setAddressLine(1, line1);
		DeviceGeocoder.addresses.add(address);
	}

	/** Only the weather animations stay in the pool, so a start plays one of them or nothing. */
	private static void weatherPoolOnly() {
		// Changing the shared list changes what the next start can pick, until the database is
		// loaded again.
		SystemDb.database.getFworkList().clear();
		SystemDb.database.getFworkList().addAll(Arrays.asList(30, 31, 32, 33, 34));
	}

	@Test
	public void rainyCityPlaysRainWithItsTemperature() {
		address("1408 U-dong", "Haeundae-gu, Busan 612-020");
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		EventMgr service = Device.startEventMgr();
		// Within ten seconds, a TRID 2 request must arrive holding the city, gu and dong from the
		// address and the fix's latitude as LOCX. The server log is printed if it does not.
		assertTrue(server.log(), Device.waitFor(() -> !server.requests("TRID 2", "\"CITY\":\"Busan\"", "\"GU\":\"Haeundae-gu\"", "\"DONG\":\"U-dong\"", "\"LOCX\":35.16").isEmpty(), 10000));
		// isWeatherTime turns false once the answer has been taken in.
		assertTrue(Device.waitFor(() -> !SessionData.isWeatherTime(Device.app()), 10000));

		Device.stopAnimation();
		weatherPoolOnly();
		Device.startAgain(service);
		// With only weather animations left, the start must say message 30 filled with 17.
		assertTrue(Device.talk(id), Device.says(id, String.format(Device.message(30), "17")::equals));
	}

	@Test
	public void unknownCityLeavesNoWeatherAndTheNextDueStartAsksAgain() throws Exception {
		address("1 Sea-dong", "Jung-gu, Atlantis 00000");
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		EventMgr service = Device.startEventMgr();
		// Exactly one request for the unknown city at first. The count of two below shows that a
		// later start asks again.
		assertTrue(Device.waitFor(() -> server.requests("TRID 2", "Atlantis").size() == 1, 10000));
		// A second's wait gives a late answer time to arrive. The flag stays true, so no weather
		// was stored.
		Thread.sleep(1000);
		assertTrue(SessionData.isWeatherTime(Device.app()));

		Device.stopAnimation();
		weatherPoolOnly();
		((TextView) Device.widgetView(id).findViewById(R.id.btnTalk)).setText("");
		Device.startAgain(service);
		assertTrue(server.log(), Device.waitFor(() -> server.requests("TRID 2", "Atlantis").size() == 2, 10000));
		// Only a half-second wait, since the condition is never true.
		Device.waitFor(() -> false, 500);
		// isAni() true and an empty talk text mean nothing played: the pool holds only weather
		// animations and there is no weather.
		assertTrue(Animation.animation.isAni());
		assertEquals("", Device.talk(id));
	}

	@Test
	public void aFailedLookupFallsBackToTheLastAddress() {
		address("1408 U-dong", "Haeundae-gu, Busan 612-020");
		MyLocationListener location = new MyLocationListener(Device.app());
		location.setMyLocation(Device.app());
		// With no addresses queued the next lookup fails, yet the new listener still returns the
		// address the first one found.
		DeviceGeocoder.addresses.clear();
		location = new MyLocationListener(Device.app());
		location.setMyLocation(Device.app());
		assertEquals("Busan", location.getAddress().City);
		assertEquals("Haeundae-gu", location.getAddress().Gu);
		assertEquals("U-dong", location.getAddress().Dong);
	}
}
