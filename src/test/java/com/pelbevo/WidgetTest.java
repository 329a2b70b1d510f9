package com.pelbevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.pelbevo.animation.Animation;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void placedWidgetPlaysWithTalkText() {
		Device.launcherInFront();
		int id = Device.place(widget2x2.class, R.layout.widget2x2);
		Device.send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widget2x2.class);
		EventMgr service = Device.startEventMgr();
		assertTrue(Device.waitFor(() -> !Device.talk(id).isEmpty(), 5000));
		System.out.println("talk: " + Device.talk(id));
		assertTrue(Device.waitFor(() -> ((ImageView) Device.widgetView(id).findViewById(R.id.spriteImg)).getDrawable() != null, 5000));
	}
}
