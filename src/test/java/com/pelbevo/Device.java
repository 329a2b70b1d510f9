/*
 * Drives a Robolectric device around the app for tests. Broadcasts and service starts are taken
 * from the shadow application's queues and run at once. waitFor polls a condition while idling the
 * main looper, so posted work and the app's other threads can progress. The readers open the
 * widgetdb file read-only so screens can be compared with tables. Services built here are kept in
 * a static list, and reset must run after each test to destroy them and clear the app's
 * singletons, which would otherwise carry state into the next test.
 */
package com.pelbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelbevo.animation.Animation;
import com.pelbevo.def.MyLocationListener;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.UserDb;
import com.pelbevo.mgr.ImgMgr;
import com.pelbevo.mushroomman.GCMIntentService;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCloseGuard;

/**
 * The device's part: the launcher in front, widgets placed, broadcasts sent, services built as
 * the system would, the main looper run while the animation's thread draws.
 */
public final class Device {
	/**
	 * Every controller built by startEventMgr, kept so reset can destroy them.
	 */
	private static final List<ServiceController<EventMgr>> services = new ArrayList<>();

	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void launcherInFront() {
		// Makes ActivityManager report the launcher as the one running task, so code that asks for
		// the top activity sees the home screen rather than the app.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/** Places a widget; the host sends ENABLED to the provider with the first one. */
	public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		// Returns the new widget id, which widgetView and text take later.
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
	}

	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		// Idling after the broadcast lets the receiver run on the main looper before send returns.
		idle();
	}

	public static void send(String action, Class<?> receiver) {
		send(new Intent(action).setComponent(new ComponentName(app(), receiver)));
	}

	/** Builds EventMgr with the intent of the last start that the app asked for. */
	public static EventMgr startEventMgr() {
		Intent intent = null;
		// Drains the queue of started services and keeps the last one; intent stays null when the
		// app started none.
		for (Intent started = shadowOf(app()).getNextStartedService(); started != null; started = shadowOf(app()).getNextStartedService())
			intent = started;
		// Created and then started with start id 1, as for a first start.
		ServiceController<EventMgr> controller = Robolectric.buildService(EventMgr.class, intent).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	/** Starts the running service again, as the system does for the next startService. */
	public static void startAgain(EventMgr service) {
		waitFor(() -> Animation.animation.isAni(), 10000);
		// onStartCommand is called on the same instance with start id 2, as the system reuses a
		// running service instead of creating it again.
		service.onStartCommand(new Intent(app(), EventMgr.class).putExtra("ACTION_TYPE", 0), 0, 2);
	}

	/** Stops the playing animation and waits until its thread has let go. */
	public static void stopAnimation() {
		Animation.animation.stopAnomation();
		waitFor(() -> Animation.animation.isAni(), 10000);
	}

	/** A push broadcast as the device's push client sends it; the app's receiver hands it to GCMIntentService. */
	public static void push(Intent intent) {
		send(intent);
		// The receiver's startService lands in the shadow queue. It is taken here and run at once,
		// because handleIntent calls onHandleIntent on the test thread.
		Intent started = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Each pass idles the main looper, checks, then sleeps 10 ms, so a 5000 ms limit gives
		// about 500 passes. After the limit the condition is checked once more, so a change at the
		// last moment still counts.
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
	}

	public static String text(int widgetId, int viewId) {
		// Throws if the id has no widget view or the view is not a TextView.
		return ((TextView) widgetView(widgetId).findViewById(viewId)).getText().toString();
	}

	public static String talk(int widgetId) {
		return text(widgetId, R.id.btnTalk);
	}

	/** Waits until the widget says something that satisfies the check. */
	public static boolean says(int widgetId, Predicate<String> check) {
		return waitFor(() -> check.test(talk(widgetId)), 5000);
	}

	/** The talk message of an animation id, as the bundled database holds it. */
	public static String message(int aid) {
		// Takes the first row; with no matching animation, next throws NoSuchElementException.
		return column("select B.kor from ani A, talkmsg B where A.msg = B.tid and A.aid = " + aid).iterator().next();
	}

	public static Set<String> column(String sql) {
		// A set, so repeated values collapse; a count(*) query yields one string, such as "12".
		Set<String> values = new HashSet<>();
		File file = new File(app().getFilesDir(), "widgetdb");
		// Opened read-only and closed together with its cursor, so these checks change no table.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext())
				values.add(cursor.getString(0));
		}
		return values;
	}

	/** How many cursors the test's code has left open, as their close guards tell. */
	public static long openCursors() {
		// Only close-guard errors whose message names Cursor are counted; other resources are
		// ignored.
		return ShadowCloseGuard.getErrors().stream().filter(e -> String.valueOf(e.getMessage()).contains("Cursor")).count();
	}

	/** Lets go of what the app's singletons hold, so that the next test starts afresh. */
	public static void reset() {
		// The animation stops before the services are destroyed. The databases are released before
		// their state is cleared and the UserDb file deleted, so the next test loads them afresh.
		stopAnimation();
		for (ServiceController<EventMgr> controller : services)
			controller.destroy();
		services.clear();
		SystemDb.database.Release();
		SystemDb.database.Clear();
		UserDb.userDb.Release();
		UserDb.userDb.bLoading = false;
		new File(UserDb.userDb.strPusllPath).delete();
		ImgMgr.s_imgMgr.Clear();
		// These statics outlive a test, so they are set back to null and 0.
		MyLocationListener.mylocation = null;
		EventMgr.Bettery = 0;
		EventMgr.itemperature = 0;
	}
}
