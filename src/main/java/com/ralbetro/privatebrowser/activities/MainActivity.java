/*
 * Runs the browser's main screen: a top bar for typing a URL or search, a bottom toolbar, and
 * web-view tab fragments kept in the application object's shared tab list, where the current tab
 * is shown and the others are hidden. Typed text becomes a URL or a search query and loads into
 * the current tab, and tab changes returned from the tab screen are applied in one fragment
 * transaction. Holding refresh for three seconds leads through a PIN to secret mode, which shows a
 * menu button; going back to normal mode removes every tab and all cookies. Scrolls, flings, taps
 * near the top and rotation move both bars off or onto the screen, and hideNavBars records the bar
 * positions that showNavBars later reuses.
 */
package com.ralbetro.privatebrowser.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.application.Ferrum;
import com.ralbetro.privatebrowser.fragments.FiftyWebViewFragment;
import com.ralbetro.privatebrowser.utility.DAUPinger;
import com.ralbetro.privatebrowser.utility.FiftyWebViewClient;
import com.ralbetro.privatebrowser.views.AnchoredPopup;
import com.ralbetro.privatebrowser.views.FiftyWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Serves as the click and touch listener for its own toolbar views, and receives page-loaded and
 * scroll callbacks through the two web-view listener interfaces.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener,
FiftyWebViewClient.PageLoadedListener, FiftyWebView.OnScrollChangedListener {

	private static final String defaultSearch = "http://duckduckgo.com?q=";
	private static final Pattern urlRegex = Pattern.compile("^(https?:\\/\\/)?(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?$");

	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult to tell
	 * the tab, PIN and secret screens apart.
	 */
	private static final int TAB_ACTIVITY_RESULT = 102;
	private static final int PIN_ACTIVITY_RESULT = 103;
	private static final int SECRET_ACTIVITY_RESULT = 101;

	/**
	 * Milliseconds the refresh button must be held before secretRunnable runs.
	 */
	private static final int REFRESH_HOLD_DELAY = 3000;

	/**
	 * Public so other classes can compare these values with the result of getBrowsingMode.
	 */
	public static final int BROWSING_MODE_NORMAL = 0;
	public static final int BROWSING_MODE_SECRET = 1;

	private ImageView goButton;
	private EditText queryEdit;
	private ProgressBar progressBar;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView menuButton;
	private ImageView tabsButton;
	private View fragmentLayout;
	private Toolbar urlBar;
	private Toolbar navigationBar;
	private LinearLayout progressAndFragmentLayout;

	/**
	 * The fragment currently shown in fragment_layout. Other tabs stay attached but hidden, so
	 * their pages keep their state until they are removed.
	 */
	FiftyWebViewFragment currentTab;
	private SharedPreferences sharedPreferences;
	private Handler handler;
	/**
	 * One instance is posted on each press of refresh and removed by onTouch; reusing the same
	 * object is what lets removeCallbacks find and cancel the pending run.
	 */
	private Runnable secretRunnable;

	/**
	 * Built once in onCreate around a single password field, which both buttons clear so the next
	 * showing starts empty.
	 */
	private AlertDialog pinDialog;

	/**
	 * gestureDetector only judges taps on the refresh button; flingDetector receives every touch
	 * through dispatchTouchEvent and the fragment layout's touch listener.
	 */
	private GestureDetector gestureDetector;
	private GestureDetector flingDetector;
	/**
	 * True from the press on refresh until the hold is cancelled; downX and downY hold where that
	 * press started.
	 */
	private boolean isDown;
	private float downX;
	private float downY;

	/**
	 * Each new instance starts in normal mode, whatever mode an earlier instance was in.
	 */
	private int browsingMode = BROWSING_MODE_NORMAL;
	/**
	 * Icons for the tabs button indexed by tab count, with index 10 used for any count above nine.
	 */
	private TypedArray tabIconArray;
	private LogoutReceiver receiver;

	/**
	 * Hides the bars only on the single step from the very top, t going from 0 to 1 with no
	 * horizontal offset, and shows them when both offsets return to 0. A scroll reported straight
	 * from 0 to 40 matches neither case and leaves the bars as they are.
	 */
	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		Log.e("SCROLL", "L: " + l + ", T: " + t + ", oldL: " + oldl + ", oldT: " + oldt);
		if (l == 0 && t == 1 && oldt == 0) {
			if (!navBarsHidden) hideNavBars(false);
		} else if (l == 0 && t == 0 && navBarsHidden) {
			showNavBars(false);
		}
	}

	/**
	 * Normal dispatch runs first so the views still get every event; the value returned comes only
	 * from flingDetector, not from whether a view consumed the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return flingDetector.onTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps preview.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		goButton = (ImageView) findViewById(R.id.toolbar_go);
		queryEdit = (EditText) findViewById(R.id.editText);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		backButton = (ImageView) findViewById(R.id.toolbar_back);
		forwardButton = (ImageView) findViewById(R.id.toolbar_forward);
		refreshButton = (ImageView) findViewById(R.id.toolbar_refresh);
		menuButton = (ImageView) findViewById(R.id.toolbar_menu);
		tabsButton = (ImageView) findViewById(R.id.toolbar_tabs);

		goButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		// Refresh also gets a touch listener, which consumes its events and decides itself when to
		// call performClick, so a long hold does not also reload the page.
		refreshButton.setOnTouchListener(this);
		gestureDetector = new GestureDetector(this, new SingleTapConfirm());
		flingDetector = new GestureDetector(this, new NavBarFling());
		menuButton.setOnClickListener(this);
		tabsButton.setOnClickListener(this);

		urlBar = (Toolbar) findViewById(R.id.top_toolbar);
		navigationBar = (Toolbar) findViewById(R.id.bottom_toolbar);
		fragmentLayout = findViewById(R.id.fragment_layout);
		progressAndFragmentLayout = (LinearLayout) findViewById(R.id.progress_and_fragment_layout);

		// Touches on the page area reach onTouch, whose else branch hands them to flingDetector.
		fragmentLayout.setOnTouchListener(this);

		// The keyboard's Go action submits the text just as the go button does; other actions
		// return false so the default handling still runs.
		queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
				if (actionID == EditorInfo.IME_ACTION_GO) {
					goUrl(queryEdit.getText().toString());
					return true;
				} else  return false;
			}
		});

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		tabIconArray = getResources().obtainTypedArray(R.array.tab_icons_array);

		// A tab is created only when this activity holds no current tab. On a fresh instance
		// currentTab is always null here; the tabs of an earlier instance left the shared list in
		// its onDestroy, so the list then holds only this new tab.
		if (((Ferrum)getApplication()).getTabs().isEmpty() || currentTab == null) {
			FiftyWebViewFragment newTab = new FiftyWebViewFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Each tab's tag is a random long turned into a string; the tab screen reports deleted
			// tabs by these tags, and onActivityResult finds them again with findFragmentByTag.
			transaction.add(R.id.fragment_layout, newTab, String.valueOf(new Random().nextLong()));

			transaction.commit();
			currentTab = newTab;
			((Ferrum)getApplication()).getTabs().add(newTab);
		}

		// Created on the main thread in onCreate, so every posted runnable runs on the UI thread,
		// where views and animators may be touched.
		handler = new Handler();

		final EditText input = new EditText(this);
		// The password variation hides the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

		pinDialog = new AlertDialog.Builder(this)
				.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// A PIN that does not match closes the dialog with the mode unchanged;
						// either way the field is cleared. The "!" default only matters when no
						// PIN is stored, and secretRunnable shows this dialog only after one has
						// been saved.
						if (input.getText().toString().contentEquals(sharedPreferences.getString("pin", "!"))) {
							setBrowsingMode(BROWSING_MODE_SECRET);
						}
						input.setText("");
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						input.setText("");
					}
				})
				.setView(input).create();

		// Long press on refresh: ask for the PIN, or create one on first use
		secretRunnable = new Runnable() {
			@Override
			public void run() {
				// Does nothing in secret mode, so a hold there only cancels the tap.
				if (browsingMode == BROWSING_MODE_NORMAL) {
					if (sharedPreferences.contains("pin")) {
						if (!pinDialog.isShowing()) {
							pinDialog.show();
						}
					} else {
						// With no PIN saved yet, the PIN screen is opened to enter and confirm a
						// new one; its result is stored under PIN_ACTIVITY_RESULT in
						// onActivityResult.
						Intent pinActivity = new Intent(MainActivity.this, PinActivity.class);
						pinActivity.putExtra("confirm", true);
						pinActivity.putExtra("hide_pinpad", true);
						pinActivity.putExtra("first_text", R.string.enter_pin);
						pinActivity.putExtra("second_text", R.string.confirm_pin);
						pinActivity.putExtra("first_button", R.string.pin_continue);
						pinActivity.putExtra("second_button", R.string.pin_confirm);
						pinActivity.putExtra("button_color", R.drawable.selector_green_rounded_button);
						startActivityForResult(pinActivity, PIN_ACTIVITY_RESULT);
						overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
					}
				}
			}
		};

		receiver = new LogoutReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralbetro.logout");

		registerReceiver(receiver, filter);

		Log.e("MainActivity", "Registering receiver");

		// The refresh hint keeps appearing at each start until a first PIN has been created, which
		// sets this flag in onActivityResult.
		if (!sharedPreferences.getBoolean("created_first_pin", false)) {
			new AnchoredPopup(this, new SpannableString(getString(R.string.hint_refresh)), getWindow().getDecorView(), refreshButton).show();
		}

		// Kept in a field so resetBrowserToDefault can clear cookies with it.
		cm = CookieManager.getInstance();

		// Both stay disabled until onPageLoaded sets them from the loaded page's history.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);

	}

	public void goUrl(String url) {
		Log.e("MainActivity", "URL: " + url);
		if (Patterns.WEB_URL.matcher(url).matches()) {
			//Some valid URL
			if (!url.startsWith("http")) {
				//No URL scheme, add http://
				url = "http://" + url.trim();
			}
		} else {
			//Not a URL
			try {
				// UTF-8 is a charset every Java platform must support, so the fallback that
				// appends the raw text is not reached in practice.
				url = getResources().getString(R.string.search_url) + "?q=" + URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				url = getResources().getString(R.string.search_url) + "?q=" + url;
			}

		}

		// The bar then shows the final URL or search address rather than what was typed, and the
		// keyboard is hidden and focus cleared so the page gets the screen.
		currentTab.getWebView().loadUrl(url);
		queryEdit.setText(url);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(queryEdit.getWindowToken(), 0);
		queryEdit.clearFocus();
	}

	public EditText getUrlBar() {
		return queryEdit;
	}

	/**
	 * Both layouts are looked up on each call rather than kept in fields.
	 */
	public View getNonVideoLayout() {
		return findViewById(R.id.nonVideoLayout);
	}

	public ViewGroup getVideoLayout() {
		return (ViewGroup)findViewById(R.id.videoLayout);
	}

	/**
	 * showNavBars clears navBarsHidden, so in landscape the check that follows always passes and
	 * the bars are hidden again 300 ms later, with hideNavBars reading the bar positions then
	 * rather than during this callback.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (navBarsHidden) showNavBars(false);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!navBarsHidden) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.e("HANDLER", "HIDING NAV BARS");
						hideNavBars(false);
					}
				}, 300);
			}

		}
	}

	/**
	 * The chrome client gets the first chance to handle back, then the tab's web history, and only
	 * then the default action, which leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!currentTab.getWebChromeClient().onBackPressed()) {
			if (currentTab.getWebView().canGoBack()) {
				currentTab.getWebView().goBack();
			} else {
		        super.onBackPressed();
			}
		}
	}

	private CookieManager cm;

	/**
	 * Removes every open tab and clears the shared list in one transaction, adds a single fresh
	 * tab, hides the menu button again, and erases all cookies. commitAllowingStateLoss is used
	 * because a plain commit throws once the activity's state has been saved, which can be the
	 * case when a broadcast or a returning screen calls this.
	 */
	public void resetBrowserToDefault() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		List<FiftyWebViewFragment> openTabs = ((Ferrum)getApplication()).getTabs();

		for (FiftyWebViewFragment tab : openTabs) {
			try {
				transaction.remove(tab);
			} catch (IllegalStateException e) {
				Log.e("MainActivity", "Unable to remove fragment with tag " + tab.getTag());
			}
		}

		// Cleared before the new tab is added, so the list ends up holding only that tab.
		openTabs.clear();

		menuButton.setVisibility(View.GONE);
		navigationBar.invalidate();

		FiftyWebViewFragment newTab = new FiftyWebViewFragment();
		transaction.add(R.id.fragment_layout, newTab, String.valueOf(new Random().nextLong()));
		transaction.hide(currentTab);
		currentTab = newTab;
		openTabs.add(newTab);

		transaction.commitAllowingStateLoss();

		queryEdit.setText("");
		// The icon for a single tab, matching the one tab now open.
		tabsButton.setImageResource(R.drawable.ic_action_filter_1);

		// API level 21 added the asynchronous removeAllCookies; older systems use the synchronous
		// removeAllCookie.
		if (Build.VERSION.SDK_INT >= 21) {
			Log.e("MainActivity", "Removing cookies async");
			cm.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean aBoolean) {
					Log.e("MainActivity", "Cookies removed");
				}
			});
		} else {
			Log.e("MainActivity", "Removing cookies sync");
			cm.removeAllCookie();
		}

		backButton.setEnabled(false);
		forwardButton.setEnabled(false);

		showNavBars(false);
	}

	public FiftyWebViewFragment getCurrentTab() {
		return currentTab;
	}

	public EditText getQueryEdit() {
		return queryEdit;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * The bars are hidden at 200 ms and shown again at 600 ms. The hide step records webviewTop,
	 * webviewBottom and navbarHeight, which showNavBars needs; without it, showNavBars would work
	 * from the default values of 0.
	 */
	@Override
	public void onStart() {
		super.onStart();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.e("HANDLER", "HIDING NAV BARS");
				hideNavBars(false);
			}
		}, 200);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.e("HANDLER", "SHOWING NAV BARS");
				showNavBars(false);
			}
		}, 600);
	}

	/**
	 * Opens a tab that receives resultMsg under the "message" argument, shows it in place of the
	 * current tab and updates the tab count icon. For example, three open tabs pick the icon at
	 * index 3, while twelve tabs use index 10.
	 */
	public void createNewTab(Message resultMsg) {
		List<FiftyWebViewFragment> tabs = ((Ferrum)getApplication()).getTabs();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		FiftyWebViewFragment newTab = new FiftyWebViewFragment();

		Bundle newTabData = new Bundle();
		newTabData.putParcelable("message", resultMsg);

		newTab.setArguments(newTabData);

		transaction.add(R.id.fragment_layout, newTab, String.valueOf(new Random().nextLong()));
		transaction.hide(currentTab);
		transaction.commit();
		currentTab = newTab;
		tabs.add(newTab);

		queryEdit.setText("");
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);

		if (tabs.size() > 9) {
			tabsButton.setImageResource(tabIconArray.getResourceId(10, -1));
		} else {
			tabsButton.setImageResource(tabIconArray.getResourceId(tabs.size(), -1));
		}
	}

	/**
	 * Stores the mode before acting on it. Normal mode resets all tabs and cookies; secret mode
	 * shows the menu button, and its hint appears until the "visited_menu" flag is set.
	 */
	public void setBrowsingMode(int mode) {
		browsingMode = mode;
		switch (mode) {
			case (BROWSING_MODE_NORMAL):
				resetBrowserToDefault();
				break;
			case (BROWSING_MODE_SECRET):
				menuButton.setVisibility(View.VISIBLE);
				navigationBar.invalidate();
				if (!sharedPreferences.getBoolean("visited_menu", false)) {
					new AnchoredPopup(this, new SpannableString(getString(R.string.hint_menu)), getWindow().getDecorView(), menuButton).show();
				}
				break;
		}
	}

	public int getBrowsingMode() {
		return browsingMode;
	}

	/**
	 * Every click runs fireDAUPing first, including the refresh clicks that onTouch raises through
	 * performClick.
	 */
	@Override
	public void onClick(View view) {
		new DAUPinger(this).fireDAUPing();

		switch (view.getId()) {
			case (R.id.toolbar_go):
				goUrl(queryEdit.getText().toString());
				break;
			case (R.id.toolbar_back):
				if (currentTab.getWebView().canGoBack()) {
					currentTab.getWebView().goBack();
				}
				break;
			case (R.id.toolbar_forward):
				if (currentTab.getWebView().canGoForward()) {
					currentTab.getWebView().goForward();
				}
				break;
			case (R.id.toolbar_refresh):
				currentTab.getWebView().reload();
				break;
			// The secret screen receives the current tab's URL, title and favicon; what it sends
			// back is handled under SECRET_ACTIVITY_RESULT.
			case (R.id.toolbar_menu):
				Intent secretActivityIntent = new Intent(MainActivity.this, SecretActivity.class);
				secretActivityIntent.putExtra("current_url", currentTab.getWebView().getUrl());
				secretActivityIntent.putExtra("current_title", currentTab.getWebView().getTitle());
				secretActivityIntent.putExtra("current_favicon", currentTab.getWebView().getFavicon());

				startActivityForResult(secretActivityIntent, SECRET_ACTIVITY_RESULT);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				break;
			case (R.id.toolbar_tabs):
				Intent tabsIntent = new Intent(MainActivity.this, TabActivity.class);

				startActivityForResult(tabsIntent, TAB_ACTIVITY_RESULT);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				break;
		}
	}

	/**
	 * Results other than a cancel carrying data either load a URL in the current tab or log out to
	 * normal mode for the secret screen, apply tab changes for the tab screen, and save a new PIN
	 * and enter secret mode for the PIN screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (SECRET_ACTIVITY_RESULT):
				if (resultCode != Activity.RESULT_CANCELED && data != null) {
					if (resultCode == SecretActivity.RESULT_URL) {
						currentTab.getWebView().loadUrl(data.getStringExtra("url"));
					} else if (resultCode == SecretActivity.RESULT_LOGOUT) {
						setBrowsingMode(BROWSING_MODE_NORMAL);
					}
				}
				break;
			case (TAB_ACTIVITY_RESULT):
				List<FiftyWebViewFragment> tabs = ((Ferrum)getApplication()).getTabs();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				if (resultCode == TabActivity.RESULT_TAB_SELECTED) {
					//A tab was selected
					int position = data.getIntExtra("tab", -1);
					if (position != -1) {
						if (position != tabs.indexOf(currentTab)) {
							transaction.hide(currentTab);
							transaction.show(tabs.get(position));
							currentTab = tabs.get(position);
							queryEdit.setText(currentTab.getWebView().getUrl());
							currentTab.getWebView().invalidate();
						}
					}

				} else if (resultCode == TabActivity.RESULT_NEW_TAB) {
					//A new tab was requested
					FiftyWebViewFragment newTab = new FiftyWebViewFragment();
					transaction.add(R.id.fragment_layout, newTab, String.valueOf(new Random().nextLong()));
					transaction.hide(currentTab);
					currentTab = newTab;
					tabs.add(newTab);

					queryEdit.setText("");

				}

				// All deletions, selections and additions go into one transaction, committed once
				// below. When the current tab is deleted, the last entry in the tab list becomes
				// current, or a new tab when the list is empty.
				if (data != null && data.hasExtra("deleted_ids")) {
					// For each reported tag, the fragment found by that tag is removed in the same
					// transaction.
					List<String> deletedTabs = data.getStringArrayListExtra("deleted_ids");
					for (String tag : deletedTabs) {
						transaction.remove(fm.findFragmentByTag(tag));
						//Check if tag is current tab tag
						if (tag.contentEquals(currentTab.getTag())) {
							//Show new current Tab
							currentTab = tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
							if (currentTab != null) {
								transaction.show(currentTab);
							} else {
								FiftyWebViewFragment newTab = new FiftyWebViewFragment();
								transaction.add(R.id.fragment_layout, newTab, String.valueOf(new Random().nextLong()));
								currentTab = newTab;
								tabs.add(newTab);

								queryEdit.setText("");
							}
						}
					}
				}

				// Committed after the secret and PIN branches are ruled out, so hides, shows, adds
				// and removals take effect together.
				transaction.commit();

				// Same icon rule as createNewTab, read from the list after additions.
				if (tabs.size() > 9) {
					tabsButton.setImageResource(tabIconArray.getResourceId(10, -1));
				} else {
					tabsButton.setImageResource(tabIconArray.getResourceId(tabs.size(), -1));
				}

				// Brings the bars back after returning from the tab screen.
				showNavBars(false);
				break;
			case (PIN_ACTIVITY_RESULT):
				// The PIN is saved under "pin", which makes later holds show the dialog instead of
				// this screen, and created_first_pin stops the refresh hint. commit writes
				// synchronously before secret mode is entered.
				if (resultCode != Activity.RESULT_CANCELED && data != null) {
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("pin", data.getStringExtra("pin"));
					edit.putBoolean("created_first_pin", true);
					edit.commit();

					setBrowsingMode(BROWSING_MODE_SECRET);
				}
				break;
		}

	}

	/**
	 * Refresh touches are sorted into a tap, the start of a hold, its end, or a move that cancels
	 * it; touches on other views go to flingDetector and return false so those views still handle
	 * them.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean isConsumedEvent = false;

		if (view.getId() == R.id.toolbar_refresh) {
			if(gestureDetector.onTouchEvent(event)){
				handler.removeCallbacks(secretRunnable);
				// Because this listener consumes the refresh button's events, its normal click
				// handling never runs, so a confirmed tap calls performClick to reach onClick.
				view.performClick();
				isConsumedEvent = true;
			} else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// Holding refresh for REFRESH_HOLD_DELAY (3000 ms) runs secretRunnable. A
				// confirmed tap, lifting the finger, or moving more than 30 px on either axis
				// cancels the pending run, and so does a cancelled gesture.
				handler.postDelayed(secretRunnable, REFRESH_HOLD_DELAY);
				downX = event.getX();
				downY = event.getY();
				isDown = true;
				isConsumedEvent = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(secretRunnable);
				isDown = false;
				isConsumedEvent = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (isDown) {
					// For example, a press at (100, 100) that moves to (131, 100) is 31 px off and
					// cancels the hold, while (130, 100) keeps it.
					if (Math.abs(downX - event.getX()) > 30 || Math.abs(downY - event.getY()) > 30) {
						handler.removeCallbacks(secretRunnable);
						isDown = false;
						isConsumedEvent = true;
					}
				}
			}
		} else {
			flingDetector.onTouchEvent(event);
		}

		return isConsumedEvent;
	}

	/**
	 * Any "com.ralbetro.logout" broadcast drops back to normal mode, and that resets all
	 * tabs and cookies. It is registered in onCreate and unregistered in onDestroy.
	 */
	public class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("LogoutReceiver", "Got broadcast");
			setBrowsingMode(BROWSING_MODE_NORMAL);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("MainActivity", "Unregistering receiver");
		unregisterReceiver(receiver);
		// This instance's tabs go with it, so a later instance does not list them.
		((Ferrum)getApplication()).getTabs().clear();
	}

	/**
	 * onSingleTapUp returning true makes gestureDetector.onTouchEvent report a tap on the up
	 * event, which is what onTouch tests for.
	 */
	private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Treats a fling as vertical when its vertical speed is above 100 px/s and it moved farther up
	 * or down than sideways. For example, from (300, 800) to (320, 500) is 300 px up against 20 px
	 * across and hides the bars, while the reverse direction shows them. It returns true only for
	 * such vertical flings.
	 */
	private class NavBarFling extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.e("MainActivity", "onFling: " + velocityY + "," + velocityX);
			int diffX = Math.abs((int)(e1.getX() - e2.getX()));
			int diffY = Math.abs((int)(e1.getY() - e2.getY()));

			if (Math.abs(velocityY) > 100) {
				if (diffX < diffY) {
					if (e1.getY() > e2.getY()) {
						if (!navBarsHidden) {
							Log.e("Fling", "Hiding nav bars");
							hideNavBars(false);
						}
					} else {
						if (navBarsHidden) {
							Log.e("Fling", "Showing nav bars");
							showNavBars(false);
						}
					}
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.e("MainActivity", "onSingleTapUp: " + e.toString());
			// A tap whose y lies in the top tenth of the display height shows the bars; on a 1920
			// px tall display that means y below 192.
			if (e.getY() < getWindowManager().getDefaultDisplay().getHeight() * 0.1) {
				if (navBarsHidden) {
					Log.e("Fling", "Showing nav bars");
					showNavBars(false);
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Set at the start of each show or hide, not when the animation ends, so checks made while the
	 * bars move already see the new state.
	 */
	private boolean navBarsHidden = false;
	/**
	 * Recorded by hideNavBars and reused by showNavBars to put the bars back; all three stay 0
	 * until the first hide.
	 */
	private int webviewTop;
	private int webviewBottom;
	private int navbarHeight;

	/**
	 * Moves urlBar from -webviewTop back to 0 and navigationBar from the screen's bottom to
	 * webviewBottom, while the content layout's margins follow each frame. Every call in this
	 * class passes false, so the duration is 0 and the views jump to their end values.
	 */
	private void showNavBars(boolean animate) {
		navBarsHidden = false;

		int yDuration = 0; // period of move for y axis

		if (animate) {
			yDuration = 300;
		}

		final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		AnimatorSet animSetXY = new AnimatorSet();

		ObjectAnimator yTopBarAnim = ObjectAnimator.ofFloat(urlBar, "y", -webviewTop, 0);

		yTopBarAnim.setDuration(yDuration);

		yTopBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams) progressAndFragmentLayout.getLayoutParams();
				// For example, with webviewTop at 56, the top margin goes from -1 while the bar is
				// hidden to 55 once it is back at 0.
				progressAndFragmentLayoutParams.topMargin = webviewTop + (int) (float) valueAnimator.getAnimatedValue() - 1;
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}
		});

		ObjectAnimator yBottomBarAnim = ObjectAnimator.ofFloat(navigationBar, "y", screenHeight, webviewBottom);

		yBottomBarAnim.setDuration(yDuration);
		yBottomBarAnim.setInterpolator(new LinearInterpolator());
		yBottomBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams)progressAndFragmentLayout.getLayoutParams();
				// The end listener below replaces this with navbarHeight, so the final bottom
				// margin does not depend on the last frame's value.
				progressAndFragmentLayoutParams.bottomMargin = screenHeight - (int)(float)valueAnimator.getAnimatedValue() - (webviewBottom - navbarHeight);
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}
		});

		animSetXY.playTogether(yTopBarAnim, yBottomBarAnim);

		animSetXY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams)progressAndFragmentLayout.getLayoutParams();
				// The top margin keeps its last update, webviewTop - 1, and the bottom margin
				// leaves room for the toolbar.
				progressAndFragmentLayoutParams.bottomMargin = navbarHeight;
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});

		animSetXY.start();
	}

	/**
	 * Reads the bars' positions before moving them; the readings are only right while the bars sit
	 * in their shown place, because showNavBars later returns the bars to exactly these values.
	 */
	private void hideNavBars(boolean animate) {
		navBarsHidden = true;

		int yDuration = 0; //period of move for y axis

		if (animate) {
			yDuration = 300;
		}

		//Getting various required points
		webviewTop = urlBar.getBottom();
		webviewBottom = navigationBar.getTop();
		navbarHeight = navigationBar.getHeight();
		final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		AnimatorSet animSetXY = new AnimatorSet();

		// Slides urlBar up by its own bottom edge, so the bar ends just above the screen's top.
		ObjectAnimator yTopBarAnim = ObjectAnimator.ofFloat(urlBar, "y", 0, -webviewTop);

		yTopBarAnim.setDuration(yDuration);
		yTopBarAnim.setInterpolator(new LinearInterpolator());
		yTopBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams)progressAndFragmentLayout.getLayoutParams();
				progressAndFragmentLayoutParams.topMargin = webviewTop + (int)(float)valueAnimator.getAnimatedValue() - 1;
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}
		});

		// Moves navigationBar from its current top down to the screen's height, just below the
		// visible area.
		ObjectAnimator yBottomBarAnim = ObjectAnimator.ofFloat(navigationBar, "y", webviewBottom, screenHeight);

		yBottomBarAnim.setDuration(yDuration);
		yBottomBarAnim.setInterpolator(new LinearInterpolator());
		yBottomBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams)progressAndFragmentLayout.getLayoutParams();
				progressAndFragmentLayoutParams.bottomMargin = screenHeight - (int)(float)valueAnimator.getAnimatedValue() - (webviewBottom - navbarHeight);
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}
		});

		animSetXY.playTogether(yTopBarAnim, yBottomBarAnim);

		animSetXY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				FrameLayout.LayoutParams progressAndFragmentLayoutParams = (FrameLayout.LayoutParams)progressAndFragmentLayout.getLayoutParams();
				// With both bars off screen, zero margins let the page content fill the whole
				// layout.
				progressAndFragmentLayoutParams.topMargin = 0;
				progressAndFragmentLayoutParams.bottomMargin = 0;
				progressAndFragmentLayout.setLayoutParams(progressAndFragmentLayoutParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});

		animSetXY.start();
	}

	/**
	 * The buttons follow the history of the WebView that reported the load.
	 */
	@Override
	public void onPageLoaded(WebView webView, String url) {
		Log.e("MainActivity", "Page loaded");
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
	}
}
