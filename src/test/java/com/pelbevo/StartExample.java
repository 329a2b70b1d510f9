/*
 * Prints which animation EventMgr chose on its first start and the text the widget shows, without
 * asserting anything.
 */
package com.pelbevo;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.pelbevo.animation.AnimationMgr;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the launcher's part and no more. It places a 2x2 widget, sends ENABLED,
 * starts EventMgr with the intent the widget started it with, idles until a frame is drawn and
 * prints the animation's id and the widget's talk text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		Device.launcherInFront();
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		Device.send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widget2x2.class);
		EventMgr service = Device.startEventMgr();
		// Waits up to ten seconds for the sprite to get a drawable, the sign that a first frame
		// reached the widget.
		Device.waitFor(() -> ((ImageView) Device.widgetView(id).findViewById(R.id.spriteImg)).getDrawable() != null, 10000);

		// aniMgr is private, so reflection reads the manager the service used. Its lastAid is the
		// chosen animation's id.
		Field rules = EventMgr.class.getDeclaredField("aniMgr");
		rules.setAccessible(true);
		System.out.println("animation " + ((AnimationMgr) rules.get(service)).lastAid + ": " + Device.talk(id));
	}
}
