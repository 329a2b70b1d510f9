/*
 * Drives EventMgr through broadcast intents and telephony state changes, then checks what the 2x2
 * widget says. setUp fixes UTC, places the widget, starts the service, halts its first animation
 * and registers PhoneBook under the contacts and call-log authorities. tearDown resets the device
 * and empties PhoneBook's shared lists. Most tests deliver an event and then call next(), which
 * starts the service again and returns the widget's new talk text. Each event's message is
 * therefore read on the service's next start. pdu() and localTime() build the raw SMS and the
 * local clock the tests need.
 */
package com.pelbevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevo.animation.Animation;
import com.pelbevo.animation.AnimationMgr;
import com.pelbevo.def.SessionData;
import com.pelbevo.mushroomman.R;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Each event that EventMgr's receivers and phone listener handle, read from the widget. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest {
	private int id;
	private EventMgr service;

	@Before
	public void setUp() {
		// UTC fixes the hours that the sms and calls tests format. localTime() later replaces this
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Device.launcherInFront();
		id = Device.place(widget2x2.class, R.layout.widget2x2);
		service = Device.startEventMgr();
		// Halting the animation played by the first start lets next() find the animation free.
		Device.stopAnimation();
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneBook.class, "call_log");
	}

	@After
	public void tearDown() {
		Device.reset();
		PhoneBook.contacts.clear();
		PhoneBook.calls.clear();
	}

	/** Starts the service again and returns what the widget then says. */
	private String next() {
		// Waits up to ten seconds for isAni() to turn true, as it does once a playing animation
		// lets go. The talk text is then blanked, so the says() wait can only end on text from the
		// coming start.
		Device.waitFor(() -> Animation.animation.isAni(), 10000);
		((TextView) Device.widgetView(id).findViewById(R.id.btnTalk)).setText("");
		Device.startAgain(service);
		Device.says(id, s -> !s.isEmpty());
		String said = Device.talk(id);
		Device.stopAnimation();
		return said;
	}

	/** Moves the default time zone so that the local time now is h:m:s. */
	private static void localTime(int h, int m, int s) {
		long day = 24 * 3600 * 1000L;
		// Shifts the zone by the wanted time of day minus the current UTC time of day. Java's %
		// keeps the sign, so the result can be negative: with 10:00 UTC now and 6:30 wanted, the
		// offset is -3.5 hours.
		long offset = ((h * 3600 + m * 60 + s) * 1000L - System.currentTimeMillis() % day) % day;
		// Folds the offset into twelve hours either side of UTC. For 20:00 wanted at 02:00 UTC,
		// +18 hours becomes -6 hours, and the clock shows 20:00 of the previous day.
		if (offset >= day / 2)
			offset -= day;
		if (offset < -day / 2)
			offset += day;
		// The zone has only a raw offset and no daylight saving. The clock keeps running, so h:m:s
		// is exact only at the moment of the call.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Device"));
	}

	private void ringer(int mode) {
		Device.app().getSystemService(AudioManager.class).setRingerMode(mode);
		// The mode is set on AudioManager before the broadcast, which carries no extra, so the
		// receiver must read the mode from the manager.
		Device.send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
	}

	@Test
	public void sound() {
		ringer(AudioManager.RINGER_MODE_SILENT);
		assertNotEquals("the first change after start is skipped", Device.message(17), next());
		// Repeating silent now gives message 17, so only the first change after start is dropped,
		// not repeats of one mode.
		ringer(AudioManager.RINGER_MODE_SILENT);
		assertEquals(Device.message(17), next());
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(Device.message(16), next());
		ringer(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(Device.message(18), next());
	}

	/** A null mobile is a phone without a mobile radio. */
	private void network(boolean wifi, Boolean mobile) {
		ConnectivityManager cm = Device.app().getSystemService(ConnectivityManager.class);
		// Each link gets a NetworkInfo whose state and detailed state agree. The
		// ConnectivityManager shadow hands these to the receiver.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Null removes the mobile entry, so the receiver finds no mobile network at all rather
		// than a disconnected one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile == null ? null : ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		Device.send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void connectivity() {
		// Bluetooth going off and then on is read on the next start as message 35.
		Device.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Device.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(Device.message(35), next());

		network(true, false);
		assertNotEquals("the first change only records", Device.message(25), next());
		network(false, true);
		assertEquals(Device.message(28), next());
		network(false, false);
		// Losing mobile while wifi is down gives 26 or 27, while losing wifi below gives 24. The
		// message for all links down depends on which link was up before.
		assertTrue(Set.of(Device.message(26), Device.message(27)).contains(next()));
		network(true, false);
		assertEquals(Device.message(25), next());
		network(false, false);
		assertEquals(Device.message(24), next());
		// With no mobile radio, wifi changes read as they do with a disconnected mobile: 25 when
		// wifi comes up, 24 when it goes.
		network(true, null);
		assertEquals(Device.message(25), next());
		network(false, null);
		assertEquals(Device.message(24), next());
	}

	private static Intent packageIntent(String action, String name) {
		// The package name travels in the data URI as package:name, the way the platform's package
		// broadcasts carry it.
		return new Intent(action, Uri.parse("package:" + name));
	}

	@Test
	public void packages() {
		// Two adds come before a single read, and that read gives message 44 for the clock
		// package, not a message for com.example.notes.
		Device.send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
		Device.send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.IU.Clock"));
		assertEquals(String.format(Device.message(44), "clock"), next());
		Device.send(packageIntent(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes"));
		assertEquals(Device.message(6), next());
		Device.send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes"));
		assertEquals(Device.message(13), next());
	}

	@Test
	public void powerAndBattery() {
		// The temperature extra is in tenths of a degree, so 305 shows as 30.0 through
		// R.string.temper.
		Device.send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("temperature", 305));
		Device.send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(Device.message(61), next());
		assertEquals(String.format(Device.app().getString(R.string.temper), 30.0f), Device.text(id, R.id.textTemp));
		assertEquals("80%", Device.text(id, R.id.textBettery));

		Device.send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Without power, charging's message 61 is no longer the one chosen.
		assertNotEquals(Device.message(61), next());
	}

	/** An SMS-DELIVER PDU from the number, sent at the time (UTC), in the GSM 7-bit alphabet. */
	static byte[] pdu(String number, long time, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no service centre address
		out.write(0x04); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: 11 for an 11-digit number.
		out.write(number.length());
		out.write(0x81);
		// Digits are stored two to a byte, with the second digit in the high half. An odd count
		// gets a filler F, so 01012345678 becomes 01012345678F, and its first pair 01 is written
		// as 0x10.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		out.write(0x00); // protocol
		out.write(0x00); // 7-bit alphabet
		SimpleDateFormat stamp = new SimpleDateFormat("yyMMddHHmmss");
		stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The time stamp is seven such swapped pairs: yyMMddHHmmss in UTC, then 00 for the zone.
		// The receiver therefore reads the given time back as a UTC time.
		String scts = stamp.format(new Date(time)) + "00";
		for (int i = 0; i < scts.length(); i += 2)
			out.write(Integer.parseInt("" + scts.charAt(i + 1) + scts.charAt(i), 16));
		// The user data length counts characters of 7 bits each, not the bytes written.
		out.write(text.length());
		// Packs each character's low 7 bits end to end, least significant first. For "hi", 0x68
		// fills bits 0 to 6. 0x69 shifted by 7 makes carry 0x34E8, the byte 0xE8 is written, and
		// 0x34 is left over.
		int bits = 0, carry = 0;
		for (char c : text.toCharArray()) {
			carry |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(carry & 0xff);
				carry >>= 8;
				bits -= 8;
			}
		}
		// The leftover bits make one last byte, so "hi" ends as E8 34.
		if (bits > 0)
			out.write(carry);
		return out.toByteArray();
	}

	private static void sms(String number, long time) {
		// The intent carries a one-part message as an array of PDUs plus the 3gpp format, the same
		// shape as the platform's SMS_RECEIVED intents.
		Device.send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(number, time, "hi")}).putExtra("format", "3gpp"));
	}

	@Test
	public void sms() {
		// The stored number has dashes and the sender's has none. The name is still found, so the
		// lookup matches across the dashes.
		PhoneBook.contact("Mom", "010-1234-5678");
		long time = 1765877400000L; // 2025-12-16 09:30 UTC
		sms("01012345678", time);
		// 09 and 30 are the UTC hour and minute of the message time, since setUp set UTC.
		assertEquals(String.format(Device.message(12), "Mom", "09", "30"), next());
		sms("01099990000", time + 3 * 60000);
		// A number with no contact is said as given.
		assertEquals(String.format(Device.message(12), "01099990000", "09", "33"), next());
	}

	private void callState(int state, String number) {
		TelephonyManager tm = Device.app().getSystemService(TelephonyManager.class);
		shadowOf(tm).setCallState(state, number);
		Device.idle();
	}

	@Test
	public void calls() throws Exception {
		long time = System.currentTimeMillis() - 60000;
		// hh is the 12-hour hour, formatted in the UTC zone from setUp, matching the expected
		// message.
		SimpleDateFormat hh = new SimpleDateFormat("hh"), mm = new SimpleDateFormat("mm");
		PhoneBook.call(CallLog.Calls.MISSED_TYPE, time, "Dad", "01011112222");
		// A ring that ends without going off-hook is followed by message 29, which holds the name
		// and time of the newest call-log row.
		callState(TelephonyManager.CALL_STATE_RINGING, "01011112222");
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(String.format(Device.message(29), "Dad", hh.format(time), mm.format(time)), next());
		SessionData.setUnanswere(Device.app(), time);
		assertEquals(time, SessionData.getUnanswere(Device.app()));

		// An empty name in the log makes the message use the number instead.
		PhoneBook.call(CallLog.Calls.MISSED_TYPE, time + 1000, "", "01033334444");
		callState(TelephonyManager.CALL_STATE_RINGING, "01033334444");
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(String.format(Device.message(29), "01033334444", hh.format(time + 1000), mm.format(time + 1000)), next());

		// a short call says nothing; one of ten minutes or more is 56 (the device's clock: the
		// listener's off-hook time moved back, as the test does not wait minutes)
		PhoneStateListener listener = shadowOf(Device.app().getSystemService(TelephonyManager.class)).getListener();
		// Reflection reaches the listener's private callTime field, the off-hook time from which
		// the call length is measured.
		Field offHook = listener.getClass().getDeclaredField("callTime");
		offHook.setAccessible(true);
		for (long minutes : new long[] {9, 10}) {
			callState(TelephonyManager.CALL_STATE_OFFHOOK, "01011112222");
			// Set after the off-hook state so that this value is the one in place at idle. The
			// extra second keeps the ten-minute case at or above ten minutes.
			offHook.setLong(listener, System.currentTimeMillis() - minutes * 60000 - 1000);
			callState(TelephonyManager.CALL_STATE_IDLE, null);
			String said = next();
			// 9 minutes must not give 56, and 10 must.
			assertEquals(minutes + " minutes", minutes >= 10, Device.message(56).equals(said));
		}

		// the newest call was answered: ten seconds of looking for a missed one, each look closed
		PhoneBook.call(CallLog.Calls.INCOMING_TYPE, time + 2000, "Dad", "01011112222");
		assertFalse(new AnimationMgr().startAlramUnanswered(Device.app()));
		assertEquals(0, Device.openCursors());
	}

	@Test
	public void time() {
		// the 6 o'clock greeting was said on another day, which an unlock at 8:30 reads in
		localTime(6, 30, 0);
		// Computed while local time is 6:30. d % 28 + 1 never equals d for a day of month from 1
		// to 31 (27 gives 28, 28 gives 1), so the stored day is never today.
		SessionData.setSixHourDay(Device.app(), Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1);
		localTime(8, 30, 0);
		Device.send(new Intent(Intent.ACTION_USER_PRESENT));
		// Pairs of hour and expected message: 6 o'clock gives message 1, while 7, 12 and 19 give
		// message 2.
		int[][] greetings = {{6, 1}, {7, 2}, {12, 2}, {19, 2}};
		for (int[] greeting : greetings) {
			localTime(greeting[0], 30, 0);
			((TextView) Device.widgetView(id).findViewById(R.id.btnTalk)).setText("");
			// The talk text was blanked first, so says() can only match this unlock's greeting.
			Device.send(new Intent(Intent.ACTION_USER_PRESENT));
			assertTrue(greeting[0] + " o'clock", Device.says(id, Device.message(greeting[1])::equals));
			Device.stopAnimation();
			// once a day: the next unlock in that hour asks for an ordinary start
			shadowOf(Device.app()).clearStartedServices();
			// Clearing the started services first makes getNextStartedService return the start
			// requested by this unlock.
			Device.send(new Intent(Intent.ACTION_USER_PRESENT));
			assertEquals(0, shadowOf(Device.app()).getNextStartedService().getIntExtra("ACTION_TYPE", -1));
		}

		// Each pair is an hour and the label expected at 59:56 of it. The label is the coming hour
		// in 12-hour form, so 11 gives PM 12 and 23 gives AM 12.
		String[][] ticks = {{"0", "AM 1"}, {"11", "PM 12"}, {"12", "PM 1"}, {"13", "PM 2"}, {"23", "AM 12"}};
		for (String[] tick : ticks) {
			// Four seconds before the hour, so the tick broadcast falls at the turn of the hour.
			localTime(Integer.parseInt(tick[0]), 59, 56);
			Device.send(new Intent("com.pelbevo.main.TIME"));
			assertEquals(String.format(Device.message(7), tick[1]), next());
			assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.textHour).getVisibility());
			assertEquals(String.format(Device.message(7), tick[1]), Device.text(id, R.id.textHour));
		}
		// At 22:59:56 the tick gives message 57 instead of a label, and at 22:30 it does not, so
		// the minute decides as well as the hour.
		localTime(22, 59, 56);
		Device.send(new Intent("com.pelbevo.main.TIME"));
		assertEquals(Device.message(57), next());
		localTime(22, 30, 0);
		Device.send(new Intent("com.pelbevo.main.TIME"));
		assertNotEquals(Device.message(57), next());
	}

	@Test
	public void queueDropsStaleEntriesAndKeepsOneOfEachGroup() {
		AnimationMgr queue = new AnimationMgr();
		long now = 1765877400000L;
		// At now this entry is a minute and a millisecond old, so it is stale when read.
		queue.AddAniList(35, now - 60001);
		queue.AddAniList(17, now);
		queue.AddAniList(16, now);
		queue.AddAniList(25, now);
		queue.AddAniList(28, now);
		queue.AddAniList(6, now - 60000);
		// Six adds leave four entries. The reads give 16, 28 and then 6, so 16 wins over 17, 28
		// wins over 25, and 35 is never returned.
		assertEquals(4, queue.aniList.size());
		assertEquals(16, (int) queue.getAniList(now));
		queue.removeAni(16);
		assertEquals(28, (int) queue.getAniList(now));
		queue.removeAni(28);
		assertEquals("a minute old is still fresh", 6, (int) queue.getAniList(now));
		// At now + 1 the entry for 6 is 60001 ms old, and 35 is older still. -1 means no fresh
		// entry remains.
		assertEquals(-1, (int) queue.getAniList(now + 1));
	}
}
