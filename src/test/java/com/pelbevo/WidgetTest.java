/*
 * Covers the widget's life with EventMgr and how a start chooses its animation. Tests place a
 * widget through Device, start EventMgr and read the widget's talk text, or call AnimationMgr's
 * rules and SystemDb directly. tearDown resets the device, so one test's database, session data
 * and services do not reach the next. Expected texts come from Device.message() or from SQL over
 * the app's tables.
 */
package com.pelbevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevo.animation.Animation;
import com.pelbevo.animation.AnimationMgr;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;
import com.pelbevo.widget.widget3x3;
import com.pelbevo.widget.widget4x4;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Place, remove and refresh a widget, and the choice of the animation it plays. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Before
	public void setUp() {
		Device.launcherInFront();
	}

	@After
	public void tearDown() {
		Device.reset();
	}

	@Test
	public void eachSizePlacedPlaysWithTalkTextFromTheDatabase() {
		// Each row holds a provider class, its layout, and the widget type that ENABLED records:
		// 1, 2 and 3 for 2x2, 3x3 and 4x4.
		Object[][] sizes = {{widget2x2.class, R.layout.widget2x2, 1}, {widget3x3.class, R.layout.widget3x3, 2}, {widget4x4.class, R.layout.widget4x4, 3}};
		for (Object[] size : sizes) {
			// The cast only fits each class to place()'s parameter type.
			@SuppressWarnings("unchecked")
			int id = Device.place((Class<widget2x2>) size[0], (Integer) size[1]);
			Device.send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, (Class<?>) size[0]);
			// ENABLED marks the app as running and records the widget size.
			assertTrue(SessionData.getAppExcute(Device.app()));
			assertEquals(size[2], SessionData.getActWidgetType(Device.app()));
			Device.startEventMgr();
			// A first start may say any talk or famous text, so the check is membership.
			Set<String> texts = Device.column("select kor from talkmsg union select kor from famous");
			assertTrue(size[0] + " says " + Device.talk(id), Device.says(id, texts::contains));
			assertTrue(Device.waitFor(() -> ((ImageView) Device.widgetView(id).findViewById(R.id.spriteImg)).getDrawable() != null, 5000));
			// DISABLED ends each round, so the next size starts as the first one did.
			Device.send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, (Class<?>) size[0]);
		}
	}

	@Test
	public void removingTheLastWidgetStopsServiceAndAnimation() {
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		Device.startEventMgr();
		assertTrue(Device.says(id, s -> !s.isEmpty()));
		// isAni() is false while the first animation still plays.
		assertFalse(Animation.animation.isAni());

		Device.send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, widget2x2.class);
		assertFalse(SessionData.getAppExcute(Device.app()));
		// DISABLED stops EventMgr, which must be the next stopped service.
		assertEquals(EventMgr.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
		// a stopped animation lets go at once, well before a natural end's five seconds
		assertTrue(Device.waitFor(() -> Animation.animation.isAni(), 1000));
		// a service that the system starts while no widget is placed ends as cleanly
		Robolectric.buildService(EventMgr.class).create().destroy();
	}

	@Test
	public void refreshWithActionType1PlaysABootAnimation() {
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		EventMgr service = Device.startEventMgr();
		Device.stopAnimation();

		// The 2x2 refresh with ACTION_TYPE 1 makes the widget's receiver start the service with
		// the same extra.
		Device.send(new Intent("com.pelbevo.widget.REFRESH2x2").putExtra("ACTION_TYPE", 1));
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(1, started.getIntExtra("ACTION_TYPE", 0));
		// The captured intent is passed to onStartCommand directly, and the start must say one of
		// the boot messages 19, 20 or 21.
		service.onStartCommand(started, 0, 2);
		Set<String> boot = Set.of(Device.message(19), Device.message(20), Device.message(21));
		assertTrue(Device.talk(id), Device.says(id, boot::contains));
	}

	@Test
	public void serviceRestartedWithoutIntentAsksItsWidgetToRefresh() {
		Device.place(widget3x3.class, R.layout.widget3x3);
		EventMgr service = Device.startEventMgr();
		Device.stopAnimation();
		// Cleared first, so get(0) below is the broadcast that this restart sends.
		shadowOf(Device.app()).clearBroadcastIntents();

		// A null intent is what the system passes when it restarts a service it ended. The service
		// answers with the refresh broadcast of its recorded widget.
		service.onStartCommand(null, 0, 2);
		Device.idle();
		assertEquals("com.pelbevo.widget.REFRESH3x3", shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
		// the widget's receiver took it and started the service again
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(EventMgr.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("ACTION_TYPE", -1));

		// with no widget type recorded, the 2x2 widget is asked, and it records its type
		Device.place(widget2x2.class, R.layout.widget2x2);
		// Type 0 records no widget type, so the service falls back to the 2x2 refresh.
		SessionData.setActWidgetType(Device.app(), 0, 0);
		shadowOf(Device.app()).clearBroadcastIntents();
		service.onStartCommand(null, 0, 3);
		Device.idle();
		assertEquals("com.pelbevo.widget.REFRESH2x2", shadowOf(Device.app()).getBroadcastIntents().get(0).getAction());
		// The 2x2 receiver recorded itself as type 1.
		assertEquals(1, SessionData.getActWidgetType(Device.app()));
	}

	@Test
	public void choiceGoesQueuedEventThenSmsThenDdayThenChargingThenPool() {
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		EventMgr service = Device.startEventMgr();
		Device.stopAnimation();
		Calendar today = Calendar.getInstance();
		// A d-day set on today's month and day. LoadDday makes it visible to the choice.
		SystemDb.database.setDday(65535, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), "Birthday");
		SystemDb.database.LoadDday();
		// Stores an unread message, as an arriving SMS would.
		SessionData.setSnsData(Device.app(), true, "Mom", "09", "30");
		Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
		Device.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

		// Bluetooth's queued 35 plays first, then the message, then the d-day, then charging's 61.
		// Each start plays one and is stopped before the next.
		String[] expected = {
				Device.message(35),
				String.format(Device.message(12), "Mom", "09", "30"),
				String.format(Device.message(60), "Birthday"),
				Device.message(61)};
		for (String text : expected) {
			Device.startAgain(service);
			assertTrue(Device.talk(id) + " instead of " + text, Device.says(id, text::equals));
			Device.stopAnimation();
		}
		NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
		// The events leave exactly one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Device.startAgain(service);
		// After unplugging, a start falls back to the pool: the talk text of a thread-1 animation,
		// or a famous text.
		Set<String> pool = Device.column("select B.kor from ani A, talkmsg B where A.msg = B.tid and A.thread = 1 union select kor from famous");
		assertTrue(Device.talk(id), Device.says(id, s -> pool.contains(s)));
	}

	@Test
	public void poolRulesFollowTimeBatteryAndTemperature() {
		Device.place(widget2x2.class, R.layout.widget2x2);
		Device.startEventMgr();
		AnimationMgr rules = new AnimationMgr();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		long saturday = 1765584000000L; // 2025-12-13, a Saturday
		// Two days later.
		long monday = saturday + 2 * 24 * 3600 * 1000L;
		assertFalse(rules.startWeekDay(Device.app(), 36, saturday));
		assertTrue(rules.startWeekDay(Device.app(), 36, monday));
		assertTrue(rules.startWeekend(Device.app(), 40, saturday));
		assertFalse(rules.startWeekend(Device.app(), 40, monday));
		// 02:00 UTC counts as dawn for 49, and 03:00 does not.
		assertTrue(rules.startDawn(Device.app(), 49, saturday + 2 * 3600 * 1000L));
		assertFalse(rules.startDawn(Device.app(), 49, saturday + 3 * 3600 * 1000L));

		// The extra holds tenths of a degree. Level 5 at 33.5 degrees makes the low-battery and
		// bad-temperature rules true and the fine-temperature rule false, and level 90 at 25.0
		// degrees turns each of them.
		Device.send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("temperature", 335));
		assertTrue(rules.startLowBettery(Device.app()));
		assertTrue(rules.startBadTeper(Device.app(), 4));
		assertFalse(rules.startFineTemper(Device.app(), 45));
		Device.send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("temperature", 250));
		assertFalse(rules.startLowBettery(Device.app()));
		assertFalse(rules.startBadTeper(Device.app(), 4));
		assertTrue(rules.startFineTemper(Device.app(), 45));
	}

	@Test
	public void premiumRowsAreLoadedOnlyWithPremium() {
		Device.place(widget2x2.class, R.layout.widget2x2);
		// Without premium, row 52 is neither loaded nor in the pool.
		assertNull(SystemDb.database.getFrameData(52));
		assertFalse(SystemDb.database.getFworkList().contains(52));

		SessionData.setPrimium(Device.app());
		// Release, Clear and Init reload the database so that the new premium flag is read.
		SystemDb.database.Release();
		SystemDb.database.Clear();
		SystemDb.database.Init(Device.app());
		// Row 52 is now loaded with pro 1 and is in the pool.
		assertEquals(1, SystemDb.database.getFrameData(52).pro);
		assertTrue(SystemDb.database.getFworkList().contains(52));
	}

	@Test
	public void aLoneCandidatePlaysEvenWhenItPlayedLast() {
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// UTC is set first so the weekday check and the service see the same day. 40 passes
		// startWeekend and 36 passes startWeekDay, as the pool-rules test shows.
		boolean weekend = Arrays.asList(Calendar.SATURDAY, Calendar.SUNDAY).contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		int aid = weekend ? 40 : 36;
		SystemDb.database.getFworkList().clear();
		// The pool holds only that animation.
		SystemDb.database.getFworkList().add(aid);
		// a new service has played nothing yet, then the same lone candidate again
		EventMgr service = Device.startEventMgr();
		assertTrue(Device.says(id, Device.message(aid)::equals));
		Device.stopAnimation();
		((TextView) Device.widgetView(id).findViewById(R.id.btnTalk)).setText("");
		// The second start must play it again even though it played last.
		Device.startAgain(service);
		assertTrue(Device.says(id, Device.message(aid)::equals));
	}
}
