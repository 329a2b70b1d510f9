/*
 * Shows six editable D-day rows, the free and pro rule lists with animation previews, and buttons
 * for memory clean-up and sharing, then drives a chain of server requests. Send records each
 * request's kind in iSendType, and RecvContent reads that kind to decide what an answer means and
 * what to send next. With no stored member id, the chain starts at GCM registration, whose id
 * comes back through handler as a join request. Otherwise it starts at the quotes request. Both
 * paths end with the advertisement request, which sets the banner image and its link.
 */
package com.pelbevo.mushroomman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.pelbevo.def.SUtil;
import com.pelbevo.def.SessionData;
import com.pelbevo.def.SystemDb;
import com.pelbevo.def.UserDb;
import com.pelbevo.def.def;
import com.pelbevo.mgr.Connect;
import com.pelbevo.mgr.FacebookMgr;
import com.pelbevo.mgr.ImgMgr;
import com.pelbevo.mgr.ServeletMng;
import com.pelbevo.widget.widget;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app's own screen: D-days, the rule lists with their previews, memory clean-up, sharing and
 * the advertisement. Server answers come back through Connect on ServeletMng's thread.
 */
public class MainActivity extends Activity implements def {
	/**
	 * One slot per D-day row; getDday fills it from the database, and a null slot leaves its row
	 * blank. Its length must match the three id tables below, because onCreate indexes all four
	 * with the same i from 0 to 5.
	 */
	private DDay[] days = new DDay[6];
	private Connect connect;
	/**
	 * Kind of the request in flight, which RecvContent switches on; 0 means none is pending, so
	 * only one request at a time can be matched to its answer.
	 */
	private int iSendType = 0;
	private ImageView imgAdvence;

	private static final int[] LINE_DDAY = {R.id.lineDday0, R.id.lineDday1, R.id.lineDday2, R.id.lineDday3, R.id.lineDday4, R.id.lineDday5};
	private static final int[] TEXT_DAY = {R.id.textDday_day0, R.id.textDday_day1, R.id.textDday_day2, R.id.textDday_day3, R.id.textDday_day4, R.id.textDday_day5};
	private static final int[] TEXT_CONTENT = {R.id.textDday_content0, R.id.textDday_content1, R.id.textDday_content2, R.id.textDday_content3, R.id.textDday_content4, R.id.textDday_content5};

	// GCMIntentService calls this with the registration id as PUSH_KEY
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages without PUSH_KEY return here; this covers those from the Facebook login,
			// which is handed the same handler.
			String key = msg.getData().getString(PUSH_KEY);
			if(key == null) return;
			try {
				JSONObject json = new JSONObject();
				json.put(KEY_PUSHKEY, key);
				// Join request carrying the push key; its answer holds the member id, which
				// RecvContent stores before asking for quotes.
				Send(PAC_MEM_JOIN, json);
			} catch(Exception e) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		new widget().initialize(this);
		if(UserDb.userDb.bLoading == false)
			UserDb.userDb.Init(this);
		SystemDb.database.Init(this);

		connect = new Connect(this, this);
		// ServeletMng is a shared singleton, so it is pointed at this screen's Connect here and
		// again inside every Send.
		ServeletMng.s_servletMgr.Init(connect);
		FacebookMgr.s_faceMgr = new FacebookMgr(this);
		TwitterMgr.twterMgr = new TwitterMgr();
		imgAdvence = (ImageView)findViewById(R.id.imgAdvence);

		SystemDb.database.getDday(days, 6);
		for(int i = 0; i < 6; i++) {
			final int position = i;
			final TextView textDay = (TextView)findViewById(TEXT_DAY[i]);
			final TextView textContent = (TextView)findViewById(TEXT_CONTENT[i]);
			if(days[i] != null) {
				// R.string.setday formats month and day, so a saved row with month 3 and day 14
				// shows as "3/14".
				textDay.setText(String.format(getString(R.string.setday), days[i].month, days[i].day));
				textContent.setText(days[i].strContent);
			}
			findViewById(LINE_DDAY[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog gets the row's views, the shared days array and the row index, so
					// it can show the slot's current values and refresh the row after a save.
					new dDayDlg(MainActivity.this, textDay, textContent, days, position).show();
				}
			});
		}

		// pro 0 fills the free list and pro 1 the pro list; LoadActionRul selects rules by that
		// value.
		addRules((LinearLayout)findViewById(R.id.lineFree), 0);
		addRules((LinearLayout)findViewById(R.id.linePro), 1);

		findViewById(R.id.btnMemory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SUtil.onRecycleMemory(MainActivity.this);
			}
		});
		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!FacebookMgr.s_faceMgr.isLogined())
					FacebookMgr.s_faceMgr.Login(MainActivity.this, handler);
				else
					FacebookMgr.s_faceMgr.postPhoto(MainActivity.this, getString(R.string.snsContent), "");
			}
		});
		findViewById(R.id.btnTweeter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TwitterMgr.twterMgr.SendMsg(0, getString(R.string.snsContent), "");
			}
		});

		// Fonts are set after both rule lists are inflated, so the rule rows get the typeface as
		// well.
		FontMng.Font.Init(this);
		FontMng.setTextFont(findViewById(android.R.id.content));

		// The handler is registered before GCMRegistrar.register, so the registration id has a
		// receiver. An empty stored id means the device has not joined yet.
		GCMIntentService.setHandle(handler);
		if(SessionData.getMyId(this).equals(""))
			GCMRegistrar.register(this, PUSH_SENDER_ID);
		else
			SendFamous();
	}

	// one actionrul_item row for each rule; its button previews the rule's animation
	private void addRules(LinearLayout line, int pro) {
		ArrayList<ActionRul> list = new ArrayList<ActionRul>();
		SystemDb.database.LoadActionRul(list, pro);
		for(final ActionRul rul : list) {
			View item = getLayoutInflater().inflate(R.layout.actionrul_item, line, false);
			((TextView)item.findViewById(R.id.textContent)).setText(rul.Content);
			item.findViewById(R.id.btnAnimation).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A rule without frame data gets the notprimium alert instead of a preview.
					FrameData frame = SystemDb.database.getFrameData(rul.aid);
					if(frame == null) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(getString(R.string.alram));
						alert.setMessage(getString(R.string.notprimium));
						alert.setPositiveButton(getString(R.string.ok), null);
						alert.show();
					} else {
						AniDlg dlg = new AniDlg(MainActivity.this, frame);
						dlg.show();
						dlg.setAnimation();
					}
				}
			});
			line.addView(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded, so FacebookMgr can finish a login it started from this
		// screen.
		FacebookMgr.s_faceMgr.onResultset(this, requestCode, resultCode, data);
	}

	/**
	 * iSendType is set before sending because RecvContent, called later on ServeletMng's thread,
	 * needs it to interpret the answer. Init is repeated because another caller may have pointed
	 * the shared ServeletMng at its own Connect.
	 */
	private void Send(int iTrid, JSONObject json) {
		iSendType = iTrid;
		ServeletMng.s_servletMgr.Init(connect);
		connect.SendMsg(iTrid, json);
	}

	private void SendFamous() {
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_ID, SessionData.getMyId(this));
			// The stored quotes version goes along with the id; RecvContent later compares the
			// answer's version with it.
			json.put(KEY_FVER, SessionData.getFamoseVer(this));
			Send(PAC_FAMOUES, json);
		} catch(Exception e) {
		}
	}

	/**
	 * Gets the parsed answer to the pending request. Each answer except the last sends the next
	 * request, so join leads to quotes and quotes lead to the advertisement.
	 */
	public void RecvContent(JSONObject resultObj) {
		try {
			switch(iSendType) {
			case PAC_MEM_JOIN:
				SessionData.setMyId(this, resultObj.getString(KEY_ID));
				SendFamous();
				break;
			case PAC_FAMOUES:
				int ver = resultObj.getInt(KEY_FVER);
				// Quotes are replaced only by a strictly higher version. With 2 stored, an answer
				// of 1 or 2 leaves the table unchanged, yet the advertisement request is still
				// sent.
				if(ver > SessionData.getFamoseVer(this)) {
					SystemDb.database.setFamous(resultObj.getJSONArray(KEY_RESULT));
					SessionData.setFamoseVer(this, ver);
				}
				JSONObject json = new JSONObject();
				json.put(KEY_ID, SessionData.getMyId(this));
				Send(PAC_ADVENCE, json);
				break;
			case PAC_ADVENCE:
				final int aid = resultObj.getInt(KEY_AID);
				final int aver = resultObj.getInt(KEY_VER);
				final String url = resultObj.getString(KEY_URL);
				// Cleared before the UI work, since the advertisement ends the chain.
				iSendType = 0;
				// The answer arrives off the UI thread, so the image view is touched only inside
				// runOnUiThread; aid, aver and url are final so the Runnable can capture them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// aver goes in as the file version, so a version higher than the cached
						// file's makes ImgMgr download the image again.
						ImgMgr.s_imgMgr.setImg(MainActivity.this, ImgMgr.getFileInfo(2, aid, 0, aver, 0, false, false, false), imgAdvence, R.drawable.banner);
						imgAdvence.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						});
					}
				});
				break;
			}
		} catch(Exception e) {
			// A missing key or JSON error ends the chain and clears the pending kind.
			RecvFaile();
		}
	}

	public void RecvFaile() {
		iSendType = 0;
	}
}
