/*
 * Pushes three messages through Device.push, creating the log folder between the first and second,
 * then reads back the log file line by line.
 */
package com.pelbevo;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * With a pushed message: LogWriter appends to <external storage>/log/log.txt once
 * that folder exists. Alone in its class, as LogWriter keeps the first path it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
	@Test
	public void pushedMessagesAreAppendedOnceTheLogFolderExists() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "log/log.txt");
		Device.push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("msg", "before"));
		// The first push must not create the folder, so its message is not written anywhere.
		assertFalse(log.getParentFile().exists());

		assertTrue(log.getParentFile().mkdirs());
		Device.push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("msg", "hello"));
		Device.push(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("msg", "again"));
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		// Each line holds a time stamp, then "Msg:" with "push" before the pushed text, so "hello"
		// appears as "pushhello"; "before" adds no line.
		assertTrue(lines.get(0), lines.get(0).matches("Time:\\d+-\\d\\d-\\d\\d \\d\\d-\\d\\d Msg:pushhello"));
		assertTrue(lines.get(1).endsWith("Msg:pushagain"));
	}
}
