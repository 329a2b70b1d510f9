package com.pelbevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's part: the launcher in front, widgets placed, broadcasts sent, the main looper run. */
public final class Device {
	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void launcherInFront() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
	}

	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		idle();
	}

	public static void send(String action, Class<?> receiver) {
		send(new Intent(action).setComponent(new ComponentName(app(), receiver)));
	}

	/** Builds the service the way the system would for the next start the app asked for. */
	public static EventMgr startEventMgr() {
		Intent intent = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(EventMgr.class, intent).create().startCommand(0, 1).get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static View widgetView(int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
	}

	public static String talk(int widgetId) {
		return ((TextView) widgetView(widgetId).findViewById(R.id.btnTalk)).getText().toString();
	}
}
