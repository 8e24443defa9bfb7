/*
 * Builds a code-only launch screen with a full-width banner that opens the game and four tiles in
 * two rows, each opening, downloading or launching another app. Setup reads the screen size, the
 * cached JSON list and an asset map, then builds the layout. With a network, one thread refreshes
 * the tile list while a second runs a looper that posts click reports. A 3-second delayed task on
 * the UI thread swaps in the new tiles if the refresh has finished. Without a network the activity
 * goes straight to the game.
 */
package com.example.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.example.download.DownloadController;
import com.example.entity.Data;
import com.example.utils.AsyncImageLoader;
import com.example.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	private ImageButton imageButton;
	private LinearLayout layout;
	/**
	 * Written by the refresh thread and read on the UI thread, hence volatile; every reader
	 * indexes entries 0 to 3, so it must hold at least four.
	 */
	private volatile List<Data> list;
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	private ImageButton imageButton3;
	private ImageButton imageButton4;
	private AsyncImageLoader asyImg = new AsyncImageLoader();
	private int screen_h, screen_w;
	private Util util;
	/**
	 * Set true only by httpRunnable after preloading the icons; the delayed UI task does nothing
	 * while it is false.
	 */
	private volatile boolean downIsOk = false;
	/**
	 * Created on the post thread, so it stays null until that thread runs; clicks before then skip
	 * the report.
	 */
	private volatile Handler mHandler;
	/**
	 * Read from the ltpromt.txt asset; the code uses the keys "drawable", "package" and "button1"
	 * to "button4", the last four cast to Data.
	 */
	private Map<String, Object> map;
	/**
	 * Built during construction on the main thread, so everything posted to it runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private DownloadController controller;
	/**
	 * Defaults to true until a refresh succeeds; while true, onResume shows the asset tiles
	 * instead of the list.
	 */
	private boolean firstLoad;
	private static final String TEST_CLIENT = "ClientTest";

	private SharedPreferences sharedPreferences;

	/**
	 * Tile click: for an app that is not installed, it opens the store page if the store app is
	 * present, starts the game when absUrl is blank, or else starts a download; an installed app
	 * is launched and this screen finishes.
	 */
	public class CommonOnClickListener implements OnClickListener {
		private ImageButton imageButton;
		private Data data;

		public CommonOnClickListener(ImageButton imageButton, Data data) {
			this.imageButton = imageButton;
			this.data = data;
		}

		@Override
		public void onClick(View v) {
			if (!util.isHavePackage(data.getPackageName())) {
				try {
					String absUrl = data.getAbsUrl();
					Uri uri = Uri.parse(data.getGoogleUrl());
					Map<String, String> params = new HashMap<String, String>();
					// The store check comes before absUrl, so a download starts only on devices
					// without the store app.
					if (Util.isPackageInstalled(MainActivity.this,
							"com.android.vending")) {
						params.put("click_url", data.getGoogleUrl());
						params.put("pic_src", data.getIconUrl());
						params.put("group", "2");
						Message message = new Message();
						// 0x1000 is the only message code the post handler acts on; it forwards
						// params to util.postServerData.
						message.what = 0x1000;
						message.obj = params;
						if (mHandler != null) {
							mHandler.sendMessage(message);
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setPackage("com.android.vending");
						startActivity(intent);
					} else if (absUrl == null || absUrl.trim().equals("")) {
						entryGame();
					} else {
						try {
							params.put("click_url", data.getGoogleUrl());
							params.put("pic_src", data.getIconUrl());
							params.put("group", "2");
							Message message = new Message();
							message.what = 0x1000;
							message.obj = params;
							if (mHandler != null) {
								mHandler.sendMessage(message);
							}
							controller.doDownloadStart(MainActivity.this,
									absUrl, "", "", "", 0L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception | Error e) {
					entryGame();
				}
			} else {
				try {
					PackageManager packageManager = getPackageManager();
					Intent i = packageManager.getLaunchIntentForPackage(data
							.getPackageName());
					// The intent is null when the package has no launcher activity, and then the
					// click does nothing.
					if (i != null) {
						startActivity(i);
						finish();
					}
				} catch (Exception e) {
					entryGame();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			initResource();
			initView();
			setContentView(layout);
			if (!isConnect()) {
				entryGame();
			} else {
				// The UI task checks the refresh flag once, after 3000 ms; a refresh that finishes
				// later is not shown by this task.
				handler.postDelayed(runnable, 3000);
				new Thread(httpRunnable).start();
				new Thread(postRunnable).start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Must run before initView, which reads util, map and the screen size set here.
	 */
	public void initResource() {
		Display display = getWindowManager().getDefaultDisplay();
		screen_w = display.getWidth();
		screen_h = display.getHeight();
		Log.d(TEST_CLIENT, "h:" + screen_h);
		Log.d(TEST_CLIENT, "w:" + screen_w);
		util = new Util(this);
		sharedPreferences = getSharedPreferences("prefer", Context.MODE_PRIVATE);
		controller = DownloadController.getInstance();
		firstLoad = sharedPreferences.getBoolean("firstLoad", true);
		try {
			// Nothing stored yields an empty string; if parsing throws, list stays null and
			// onResume uses the asset tiles.
			list = util.selectFromJson(sharedPreferences
					.getString("jsonData", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		map = util.readAssetsTxt("ltpromt.txt");
	}

	/**
	 * Heights are screen-height fractions in 240ths: banner 112, star strip 8, each tile row 54,
	 * separator 2, 230 in total; on a 1920 px screen that is 896, 64, 432 and 16 px.
	 */
	public void initView() {
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		BitmapDrawable mainBack = util
				.readAssetsDrawable("background_texture.png");
		mainBack.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		mainBack.setDither(true);
		layout.setBackgroundDrawable(mainBack);

		// Top banner that starts the game
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				screen_h * 112 / 240);
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setLayoutParams(params);

		imageButton = new ImageButton(this);
		LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		imageButton.setLayoutParams(buttonParams);
		imageButton.setBackgroundDrawable(util.readAssetsDrawable(String
				.valueOf(map.get("drawable"))));
		layout1.addView(imageButton);

		// Tiled star strip
		LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,
				screen_h * 8 / 240);
		LinearLayout layout2 = new LinearLayout(this);
		layout2.setLayoutParams(params2);
		layout2.setGravity(Gravity.CENTER);
		BitmapDrawable imageBack = util
				.readAssetsDrawable("star.png");
		imageBack.setTileModeX(TileMode.REPEAT);
		imageBack.setDither(true);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(imageParams);
		imageView.setBackgroundDrawable(imageBack);
		layout2.addView(imageView);

		// Two buttons per row
		LayoutParams buttonParams2 = new LayoutParams(screen_w * 97 / 200,
				LayoutParams.MATCH_PARENT);
		// Tile width is 97/200 of the screen width with truncating division, so 1080 px gives 523
		// px; the margins are taken from the height, so 1920 px gives 9 px on each side.
		buttonParams2.setMargins(screen_h * 1 / 200, screen_h * 2 / 240,
				screen_h * 1 / 200, screen_h * 2 / 240);
		LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,
				screen_h * 54 / 240);
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setLayoutParams(params3);

		imageButton1 = new ImageButton(this);
		imageButton2 = new ImageButton(this);
		// Both tiles in each row share one LayoutParams instance.
		imageButton1.setLayoutParams(buttonParams2);
		imageButton2.setLayoutParams(buttonParams2);
		layout3.addView(imageButton1);
		layout3.addView(imageButton2);

		LinearLayout layout4 = new LinearLayout(this);
		layout4.setLayoutParams(params3);

		imageButton3 = new ImageButton(this);
		imageButton4 = new ImageButton(this);
		imageButton3.setLayoutParams(buttonParams2);
		imageButton4.setLayoutParams(buttonParams2);
		layout4.addView(imageButton3);
		layout4.addView(imageButton4);

		// Separator between the two button rows
		LinearLayout layout5 = new LinearLayout(this);
		LayoutParams separatorParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, screen_h * 2 / 240);
		layout5.setLayoutParams(separatorParams);

		View view = new View(this);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				screen_h * 1 / 240));
		view.setBackgroundColor(Color.GRAY);

		layout5.addView(view);

		// The separator row is added between the two tile rows.
		layout.addView(layout1);
		layout.addView(layout2);
		layout.addView(layout3);
		layout.addView(layout5);
		layout.addView(layout4);
	}

	/**
	 * Sends an implicit intent with a fixed action to the package named in the map, then finishes
	 * after 1000 ms; if no activity matches, the exception is ignored and this screen stays open.
	 */
	public void entryGame() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.joy.start.main.screen");
			intent.setPackage(String.valueOf(map.get("package")));
			startActivity(intent);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);
		} catch (Exception e) {

		}
	}

	/**
	 * Whether an active network is available.
	 */
	public boolean isConnect() {
		// Stays false when there is no active network or the lookup throws.
		boolean bisConnFlag = false;
		try {
			ConnectivityManager conManager = (ConnectivityManager) MainActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = conManager.getActiveNetworkInfo();
			if (network != null) {
				bisConnFlag = network.isAvailable();
			}
		} catch (Exception e) {
		}
		return bisConnFlag;
	}

	@Override
	protected void onDestroy() {
		// Drops the pending tile update so it can't run after the activity is gone.
		handler.removeCallbacks(runnable);
		if (mHandler != null) {
			// Ends the post thread's Looper.loop once its pending messages are handled, so that
			// thread can exit.
			mHandler.getLooper().quitSafely();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TEST_CLIENT, "DownLoad images: " + downIsOk);
		super.onResume();
		// Listeners are reset on every resume, so the tiles follow the latest firstLoad and list.
		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					entryGame();
				} catch (Exception e) {

				}
			}
		});

		// The same condition is tested for each tile: asset Data when nothing has been refreshed
		// yet, otherwise the list entry at the tile's index.
		if (firstLoad || list == null) {
			Data data1 = (Data) map.get("button1");
			imageButton1.setBackgroundDrawable(util.readAssetsDrawable(data1
					.getIconUrl()));
			imageButton1.setOnClickListener(new CommonOnClickListener(
					imageButton1, data1));
		} else {
			// Loads the icon asynchronously; until then the button keeps whatever background it
			// had.
			asyImg.LoadImage(list.get(0).getIconUrl(), imageButton1);
			imageButton1.setOnClickListener(new CommonOnClickListener(
					imageButton1, list.get(0)));
		}

		if (firstLoad || list == null) {
			Data data2 = (Data) map.get("button2");
			imageButton2.setBackgroundDrawable(util.readAssetsDrawable(data2
					.getIconUrl()));
			imageButton2.setOnClickListener(new CommonOnClickListener(
					imageButton2, data2));
		} else {
			asyImg.LoadImage(list.get(1).getIconUrl(), imageButton2);
			imageButton2.setOnClickListener(new CommonOnClickListener(
					imageButton2, list.get(1)));
		}

		if (firstLoad || list == null) {
			Data data3 = (Data) map.get("button3");
			imageButton3.setBackgroundDrawable(util.readAssetsDrawable(data3
					.getIconUrl()));
			imageButton3.setOnClickListener(new CommonOnClickListener(
					imageButton3, data3));
		} else {
			asyImg.LoadImage(list.get(2).getIconUrl(), imageButton3);
			imageButton3.setOnClickListener(new CommonOnClickListener(
					imageButton3, list.get(2)));
		}

		if (firstLoad || list == null) {
			Data data4 = (Data) map.get("button4");

			imageButton4.setBackgroundDrawable(util.readAssetsDrawable(data4
					.getIconUrl()));
			imageButton4.setOnClickListener(new CommonOnClickListener(
					imageButton4, data4));
		} else {
			asyImg.LoadImage(list.get(3).getIconUrl(), imageButton4);
			imageButton4.setOnClickListener(new CommonOnClickListener(
					imageButton4, list.get(3)));
		}
	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TEST_CLIENT, "updateUi");
			try {
				if (downIsOk) {
					// Clearing the field makes later onResume calls use the refreshed list instead
					// of the assets.
					firstLoad = false;
					asyImg.LoadImage(list.get(0).getIconUrl(), imageButton1);
					asyImg.LoadImage(list.get(1).getIconUrl(), imageButton2);
					asyImg.LoadImage(list.get(2).getIconUrl(), imageButton3);
					asyImg.LoadImage(list.get(3).getIconUrl(), imageButton4);

					imageButton1.setOnClickListener(new CommonOnClickListener(
							imageButton1, list.get(0)));
					imageButton2.setOnClickListener(new CommonOnClickListener(
							imageButton2, list.get(1)));
					imageButton3.setOnClickListener(new CommonOnClickListener(
							imageButton3, list.get(2)));
					imageButton4.setOnClickListener(new CommonOnClickListener(
							imageButton4, list.get(3)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable httpRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// A failed fetch or parse leaves the previous list in place, which may be the
				// cached one from preferences.
				list = util.selectFromJson(util.readJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Log.d(TEST_CLIENT, "updateList =========> " + downIsOk);
				// The flag check makes the preload and the cache write happen at most once per
				// activity.
				if (list != null && !downIsOk) {
					// Preload the icons so they are cached for the UI update
					asyImg.LoadImage(list.get(0).getIconUrl(),
							new ImageButton(MainActivity.this));
					asyImg.LoadImage(list.get(1).getIconUrl(),
							new ImageButton(MainActivity.this));
					asyImg.LoadImage(list.get(2).getIconUrl(),
							new ImageButton(MainActivity.this));
					asyImg.LoadImage(list.get(3).getIconUrl(),
							new ImageButton(MainActivity.this));
					downIsOk = true;
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("firstLoad", false);
					// Stores the string from a second readJson call; initResource parses this
					// string on the next launch.
					editor.putString("jsonData", util.readJson());
					editor.commit();
				}
			} catch (Exception e) {
			}
		}
	};

	private Runnable postRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// A Handler created with no arguments binds to the calling thread's Looper, so
				// prepare must come first; server posts then run here and not on the UI thread.
				Looper.prepare();
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 0x1000:
							@SuppressWarnings("unchecked")
							Map<String, String> params = (Map<String, String>) msg.obj;
							util.postServerData(params, "UTF-8");
							break;
						default:
							break;
						}
						super.handleMessage(msg);
					}
				};
				// Blocks this thread, handling messages, until onDestroy quits the Looper.
				Looper.loop();
			} catch (Exception e) {
			}
		}
	};

}
