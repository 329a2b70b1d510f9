/*
 * Exercises MainActivity and the helpers it reaches on a Robolectric device: D-day rows and their
 * dialog, rule previews, memory clean-up, the join, quotes and advertisement requests, image
 * caching, sharing and the store link. Tests that need the network create a StandIn and read its
 * request log. tearDown closes it, resets the device's singletons and clears the Facebook session,
 * so each test starts empty. Answers come on other threads, so most checks wait through
 * Device.waitFor.
 */
package com.pelbevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.google.android.gcm.GCMBaseIntentService;
import com.pelbevo.animation.AniView;
import com.pelbevo.animation.AnimationMgr;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.UserDb;
import com.pelbevo.def.def;
import com.pelbevo.mgr.Connect;
import com.pelbevo.mgr.FacebookMgr;
import com.pelbevo.mgr.ImgMgr;
import com.pelbevo.mgr.ServeletMng;
import com.pelbevo.mushroomman.MainActivity;
import com.pelbevo.mushroomman.R;
import com.pelbevo.mushroomman.TwitterMgr;
import com.pelbevo.mushroomman.urlAct;
import com.pelbevo.widget.EventMgr;
import com.pelbevo.widget.widget2x2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's own screen and what it joins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Created only by tests that reach the network and null otherwise, which tearDown checks.
	 */
	private StandIn server;

	@After
	public void tearDown() {
		if (server != null)
			server.close();
		Device.reset();
		Session.setActiveSession(null);
	}

	private static MainActivity open() {
		// setup runs create, start and resume, and idling afterwards runs whatever onCreate
		// posted.
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		return act;
	}

	private static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void opensWithDdayRowsAndRulesFromTheDatabase() {
		MainActivity act = open();
		LinearLayout free = act.findViewById(R.id.lineFree);
		LinearLayout pro = act.findViewById(R.id.linePro);
		// Each list holds one child per actionrul row with that pro value; count(*) comes back as
		// a string, hence the "" + count.
		assertEquals(Device.column("select count(*) from actionrul where pro = 0").iterator().next(), "" + free.getChildCount());
		assertEquals(Device.column("select count(*) from actionrul where pro = 1").iterator().next(), "" + pro.getChildCount());
		TextView first = free.getChildAt(0).findViewById(R.id.textContent);
		assertEquals(Device.column("select kor from actionrul where id = 0").iterator().next(), first.getText().toString());
		// With no saved D-day, the row stays empty.
		assertEquals("", ((TextView) act.findViewById(R.id.textDday_day0)).getText().toString());
		assertNotNull(def.FontMng.Font.mTypeface);
		// The rule rows share the typeface that FontMng loaded.
		assertSame(def.FontMng.Font.mTypeface, first.getTypeface());
	}

	private static void saveDday(Dialog dlg, String month, String day, String content) {
		((EditText) dlg.findViewById(R.id.editMonth)).setText(month);
		((EditText) dlg.findViewById(R.id.editDay)).setText(day);
		((EditText) dlg.findViewById(R.id.editContent)).setText(content);
		dlg.findViewById(R.id.btnUpdate).performClick();
		Device.idle();
	}

	@Test
	public void ddayDialogRefusesBadInputAndSavesGoodInput() {
		MainActivity act = open();
		act.findViewById(R.id.lineDday0).performClick();
		Device.idle();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Each triple holds a month, a day and the name of the string resource the alert must
		// show; getIdentifier below looks up that name.
		String[][] bad = {{"", "5", "notInputMonth"}, {"3", "", "notInputDay"}, {"13", "5", "notMonth"}, {"3", "0", "notDay"}};
		for (String[] input : bad) {
			saveDday(dlg, input[0], input[1], "Trip");
			int message = act.getResources().getIdentifier(input[2], "string", act.getPackageName());
			assertEquals(act.getString(message), alert());
		}
		// No refused input may reach the table.
		assertTrue(Device.column("select kor from dday where type = 1").isEmpty());

		saveDday(dlg, "3", "14", "Trip");
		assertEquals(act.getString(R.string.update), alert());
		assertEquals("3/14", ((TextView) act.findViewById(R.id.textDday_day0)).getText().toString());
		assertEquals("Trip", ((TextView) act.findViewById(R.id.textDday_content0)).getText().toString());
		assertEquals(Set.of("3|14|Trip"), Device.column("select month || '|' || day || '|' || kor from dday where type = 1"));

		// a row loaded from the table is updated in place
		act = open();
		assertEquals("3/14", ((TextView) act.findViewById(R.id.textDday_day0)).getText().toString());
		act.findViewById(R.id.lineDday0).performClick();
		Device.idle();
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("3", ((EditText) dlg.findViewById(R.id.editMonth)).getText().toString());
		saveDday(dlg, "4", "1", "Exam");
		// Still one type 1 row: the edit replaced 3/14 instead of adding a row.
		assertEquals(Set.of("4|1|Exam"), Device.column("select month || '|' || day || '|' || kor from dday where type = 1"));

		// a dialog with no row views to update saves all the same
		dlg = new def.dDayDlg(act, null, null, new def.DDay[6], 1);
		dlg.show();
		saveDday(dlg, "5", "5", "Party");
		assertEquals(act.getString(R.string.update), alert());
		assertEquals(Set.of("4|1|Exam", "5|5|Party"), Device.column("select month || '|' || day || '|' || kor from dday where type = 1"));
		// Every cursor that saving and loading opened was closed again.
		assertEquals(0, Device.openCursors());
	}

	/** Opens the first rule's preview; the screen draws it while its thread plays, until the drawing holds what is sought. */
	private static Canvas preview(LinearLayout rules, String sought) {
		rules.getChildAt(0).findViewById(R.id.btnAnimation).performClick();
		Device.idle();
		View aniView = ShadowDialog.getLatestDialog().findViewById(R.id.AniView);
		// The canvas matches the view's size. Its shadow description grows with each draw, so
		// earlier frames stay in it.
		Canvas screen = new Canvas(Bitmap.createBitmap(aniView.getWidth(), aniView.getHeight(), Bitmap.Config.ARGB_8888));
		// Frames change on the animation's thread, so the view is drawn repeatedly until the text
		// appears or 5 s pass.
		assertTrue(Device.waitFor(() -> {
			aniView.draw(screen);
			return shadowOf(screen).getDescription().contains(sought);
		}, 5000));
		return screen;
	}

	@Test
	public void rulePreviewPlaysFramesAndPremiumRuleAsksForPremium() throws Exception {
		MainActivity act = open();
		LinearLayout free = act.findViewById(R.id.lineFree);
		// the sheet's eight frames: the last one, and the first before it
		Canvas screen = preview(free, "mush_01 at (0,0) with height=160 and width=160 taken from Rect(120, 40 - 160, 80)");
		// Source rects are 40 by 40 and drawn at 160 by 160; the first frame's rect starts at 0,
		// 0.
		assertTrue(shadowOf(screen).getDescription().contains("taken from Rect(0, 0 - 40, 40)"));
		// a preview closed while its next frame waits for a draw that does not come: its thread ends
		preview(free, "mush_01");
		// The pause lets the thread reach its wait for the next draw before the dialog closes.
		Thread.sleep(300);
		ShadowDialog.getLatestDialog().dismiss();
		// Passes once no thread whose class name begins with AniView's name remains, inner classes
		// included.
		assertTrue(Device.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(AniView.class.getName())), 2000));

		LinearLayout pro = act.findViewById(R.id.linePro);
		pro.getChildAt(0).findViewById(R.id.btnAnimation).performClick();
		Device.idle();
		// The first pro rule has no frame data, so it gets the notprimium alert.
		assertEquals(act.getString(R.string.notprimium), alert());
	}

	private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 0, new String[] {name});
		info.importance = importance;
		return info;
	}

	@Test
	public void memoryCleanUpCountsTheRestartedProcesses() {
		ActivityManager am = Device.app().getSystemService(ActivityManager.class);
		// Four processes: the app's own, a foreground service and two of lower importance; the
		// toast must report 2.
		shadowOf(am).setProcesses(Arrays.asList(
				process("com.pelbevo.mushroomman", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.example.music", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE),
				process("com.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				process("com.example.mail", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
		MainActivity act = open();
		act.getApplicationInfo().processName = act.getPackageName(); // a device names the app's process so
		act.findViewById(R.id.btnMemory).performClick();
		assertEquals(String.format(act.getString(R.string.memRecovery), 2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationJoinsAndTheNextWeatherRequestCarriesTheMemberId() throws Exception {
		server = new StandIn();
		Device.launcherInFront();
		open();
		Intent register = shadowOf(Device.app()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		Device.push(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
		// The join answer stores member id "1".
		assertTrue(server.log(), Device.waitFor(() -> "1".equals(SessionData.getMyId(Device.app())), 10000));
		// Exactly one join request, carrying the registration id as PUSH.
		assertEquals(1, server.requests("TRID 1", "\"PUSH\":\"reg-1\"").size());
		// The quotes request follows the join.
		assertTrue(Device.waitFor(() -> !server.requests("TRID 5").isEmpty(), 10000));

		Device.place(widget2x2.class, R.layout.widget2x2);
		Device.startEventMgr();
		// The widget's service sends its request with the stored id.
		assertTrue(server.log(), Device.waitFor(() -> !server.requests("TRID 2", "\"ID\":\"1\"").isEmpty(), 10000));

		// an empty id asks for a registration again
		shadowOf(Device.app()).clearStartedServices();
		Device.push(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", ""));
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(Device.app()).getNextStartedService().getAction());
	}

	@Test
	public void newerQuotesReplaceTheTableAndAnOlderVersionChangesNothing() throws Exception {
		server = new StandIn();
		// A stored id skips registration, so opening sends the quotes request first.
		SessionData.setMyId(Device.app(), "1");
		open();
		// The answer's version, 2, becomes the stored one.
		assertTrue(server.log(), Device.waitFor(() -> SessionData.getFamoseVer(Device.app()) == 2, 10000));
		Set<String> quotes = Set.of("오늘 걷지 않으면 내일은 뛰어야 한다.", "늦었다고 생각할 때가 가장 빠르다.");
		assertEquals(quotes, Device.column("select kor from famous"));
		new AnimationMgr().startAnimation(Device.app(), 8);
		// Animation 8's talk message is drawn from the quotes now in the table.
		assertTrue(quotes.contains(SystemDb.database.getFrameData(8).relTalkMsg));

		// Version 1 is below the stored 2, so the second open still sends a request but must leave
		// the table and version alone.
		Files.write(server.data.resolve("famous.txt"), "1\n9\t옛말\tAn old saying\n".getBytes(StandardCharsets.UTF_8));
		open();
		// Two quotes requests in all, one per open.
		assertTrue(Device.waitFor(() -> server.requests("TRID 5").size() == 2, 10000));
		assertEquals(quotes, Device.column("select kor from famous"));
		assertEquals(2, SessionData.getFamoseVer(Device.app()));
	}

	private static Set<String> fileVersions() {
		Set<String> versions = new HashSet<>();
		// The versions that UserDb recorded for advertisement file 1.
		try (Cursor cursor = UserDb.userDb.mDB.rawQuery("select FILEVER from FILE where TYPE = 2 and ID = 1", null)) {
			while (cursor.moveToNext())
				versions.add(cursor.getString(0));
		}
		return versions;
	}

	private static boolean showsAdvertisement(MainActivity act) {
		return ((ImageView) act.findViewById(R.id.imgAdvence)).getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void advertisementDownloadsOnceThenComesFromCacheUntilAHigherVersion() throws Exception {
		server = new StandIn();
		SessionData.setMyId(Device.app(), "1");
		MainActivity act = open();
		assertTrue(server.log(), Device.waitFor(() -> showsAdvertisement(act), 10000));
		// One download, saved under external storage, with version 1 recorded.
		assertEquals(1, server.requests("GET /WidgetServer/advence/advence1").size());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelbevo.mushroomman/data/advence1").exists());
		assertEquals(Set.of("1"), fileVersions());
		// a bitmap that the view recycled is not handed out again
		ImageView ad = act.findViewById(R.id.imgAdvence);
		ImgMgr.s_imgMgr.recycleBitmap(ad);
		ImgMgr.s_imgMgr.setImg(act, ImgMgr.getFileInfo(2, 1, 0, 1, 0, false, false, false), ad, R.drawable.banner);
		// setImg must hand out a fresh bitmap, not the recycled one.
		assertFalse(((BitmapDrawable) ad.getDrawable()).getBitmap().isRecycled());

		MainActivity again = open();
		assertTrue(Device.waitFor(() -> showsAdvertisement(again), 10000));
		// A new screen with the same version uses the cached file, so there is still only one
		// download.
		assertEquals(1, server.requests("GET /WidgetServer/advence/advence1").size());

		// Version 2 for advertisement 1 makes the next open download the file again and replace
		// the recorded version.
		Files.write(server.data.resolve("advence.txt"), "1\t2\thttp://example.com/\n".getBytes(StandardCharsets.UTF_8));
		MainActivity newer = open();
		assertTrue(Device.waitFor(() -> server.requests("GET /WidgetServer/advence/advence1").size() == 2 && showsAdvertisement(newer), 10000));
		assertEquals(Set.of("2"), fileVersions());
		newer.findViewById(R.id.imgAdvence).performClick();
		// A click opens the URL from the answer.
		assertEquals("http://example.com/", shadowOf(newer).getNextStartedActivity().getDataString());
		assertEquals(0, Device.openCursors());
	}

	@Test
	public void aThumbnailAndAFullViewOfOneDownloadBothShow() throws Exception {
		server = new StandIn();
		MainActivity act = open();
		ImageView thumb = new ImageView(act);
		ImageView full = new ImageView(act);
		// The last flag asks for the thumbnail, and both calls name the same file and version.
		ImgMgr.s_imgMgr.setImg(act, ImgMgr.getFileInfo(2, 1, 0, 1, 0, false, false, true), thumb, R.drawable.banner);
		ImgMgr.s_imgMgr.setImg(act, ImgMgr.getFileInfo(2, 1, 0, 1, 0, false, false, false), full, R.drawable.banner);
		assertTrue(Device.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && full.getDrawable() instanceof BitmapDrawable, 10000));
		// One download serves both views.
		assertEquals(1, server.requests("GET /WidgetServer/advence/advence1").size());
	}

	@Test
	public void aPictureTurnedAQuarterKeepsItsProportions() throws Exception {
		File picture = new File(Device.app().getFilesDir(), "picture.png");
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "png", picture);
		ImgMgr.s_imgMgr.m_StrFilePath = picture.getPath();
		ImgMgr.s_imgMgr.m_iRot = 90;
		Bitmap turned = ImgMgr.s_imgMgr.GetSelectImg(Device.app()).get();
		// A 2000 by 1500 picture turned 90 degrees is 1500 by 2000, scaled to 525 by 700, which
		// keeps the same 3 to 4 ratio.
		assertEquals(525, turned.getWidth());
		assertEquals(700, turned.getHeight());
	}

	@Test
	public void eachServerAnswerReachesItsOwnCallerAndAnErrorIsShown() throws Exception {
		server = new StandIn();
		Device.launcherInFront();
		MainActivity act = open();
		Device.place(widget2x2.class, R.layout.widget2x2);
		EventMgr service = Device.startEventMgr();
		// The service's first request is answered before the overlap below begins.
		assertTrue(server.log(), Device.waitFor(() -> server.requests("TRID 2").size() == 1, 10000));
		// the service's weather request, then at once one of the screen's, as MainActivity sends
		service.SendWeather();
		// Points the manager back at the screen's Connect, as MainActivity.Send does, before the
		// service's answer arrives.
		ServeletMng.s_servletMgr.Init(new Connect(act, act));
		ServeletMng.s_servletMgr.Send(9, "{}");
		assertTrue(server.log(), Device.waitFor(() -> server.requests("TRID 2").size() == 2 && server.requests("TRID 9").size() == 1, 10000));
		// The error for TRID 9 reaches the screen as an alert, not the service.
		assertTrue(Device.waitFor(() -> "unknown TRID: 9".equals(alert()), 10000));
	}

	@Test
	public void sharingPostsToTwitterAndStartsFacebookLogin() throws Exception {
		server = new StandIn();
		MainActivity act = open();
		act.findViewById(R.id.btnTweeter).performClick();
		String text = act.getString(R.string.snsContent);
		// The tweet's text is the snsContent string.
		assertTrue(server.log(), Device.waitFor(() -> !server.requests("POST /statuses/update.json " + text).isEmpty(), 10000));
		// A missing picture file still lets the text be posted.
		TwitterMgr.twterMgr.SendMsg(1, "no picture", "/nonexistent/picture.png");
		assertTrue(server.log(), Device.waitFor(() -> !server.requests("POST /statuses/update.json no picture").isEmpty(), 10000));

		act.findViewById(R.id.btnFacebook).performClick();
		// With no login, the button starts the Facebook login activity for a result.
		ShadowActivity.IntentForResult login = shadowOf(act).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		assertEquals(64206, login.requestCode);
	}

	/** A Facebook token with these permissions, as the device cached it, in a new active session. */
	private static void facebookToken(String... permissions) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "test-token");
		// The token expires an hour (3600000 ms) from now, so a session built from this cache
		// holds a valid token.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		SharedPreferencesTokenCachingStrategy cache = new SharedPreferencesTokenCachingStrategy(Device.app());
		cache.save(token);
		Session.setActiveSession(new Session.Builder(Device.app()).setTokenCachingStrategy(cache).build());
	}

	@Test
	public void facebookAsksForPublishingAndShowsAFailedPostAsFailed() {
		Settings.setFacebookDomain("invalid"); // a host that no lookup finds: each request fails
		facebookToken("public_profile");
		MainActivity act = open();
		assertTrue(FacebookMgr.s_faceMgr.isLogined());
		FacebookMgr.s_faceMgr.postStatusUpdate("hi");
		// With only public_profile granted, posting first asks for more permissions through the
		// login activity.
		assertEquals(64206, shadowOf(act).getNextStartedActivityForResult().requestCode);

		facebookToken("publish_actions", "user_videos", "read_stream", "share_item");
		MainActivity publisher = open();
		publisher.findViewById(R.id.btnFacebook).performClick();
		// With publishing permissions the click posts, the request fails, and an alert appears
		// that is not the success message.
		assertTrue(Device.waitFor(() -> alert() != null, 10000));
		assertNotEquals(act.getString(R.string.facebookUpload), alert());
	}

	@Test
	public void storeLinkOpensTheMarketOrElseTheWebPage() {
		// Only intents that resolve to a registered activity can be started, so only the schemes
		// added through browser open.
		shadowOf(Device.app()).checkActivities(true);
		browser("com.android.browser", "http");
		urlAct web = Robolectric.buildActivity(urlAct.class).setup().get();
		// With only an http handler, the web page opens.
		assertEquals("http://play.google.com/store/apps/details?id=com.iu.bulldozerpro", shadowOf(web).getNextStartedActivity().getDataString());

		browser("com.android.vending", "market");
		urlAct market = Robolectric.buildActivity(urlAct.class).setup().get();
		// Once a market handler exists, the market link is used.
		assertEquals("market://details?id=com.iu.bulldozerpro", shadowOf(market).getNextStartedActivity().getDataString());
	}

	private static void browser(String pkg, String scheme) {
		// Registers an activity in that package which views URLs of the given scheme.
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
