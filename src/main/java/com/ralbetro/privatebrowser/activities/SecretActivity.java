/*
 * Hosts bookmarks, history and settings fragments as tabs in a ViewPager and reopens the last tab
 * used, which is stored in default shared preferences. The activity also listens to the settings
 * fragment for history deletion and logout. onActivityResult handles three request codes. It
 * stores a new PIN, stores a new logout timing, or wipes history, bookmarks and the PIN after the
 * returned PIN matches the stored one. Every logout path finishes with RESULT_LOGOUT: the settings
 * fragment, data deletion and a "com.ralbetro.logout" broadcast.
 */
package com.ralbetro.privatebrowser.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.WindowManager;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.fragments.BookmarksListFragment;
import com.ralbetro.privatebrowser.fragments.HistoryListFragment;
import com.ralbetro.privatebrowser.fragments.SettingsFragment;
import com.ralbetro.privatebrowser.providers.BookmarksProviderAPI;
import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI;
import com.ralbetro.privatebrowser.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class SecretActivity extends Activity implements SettingsFragment.HistoryDeletionListener, SettingsFragment.LogoutListener {
    /**
     * Request codes matched in onActivityResult; each selects one kind of child result.
     */
    public static final int CHANGE_PIN_RESULT = 101;
    public static final int DELETE_DATA_RESULT = 102;
    public static final int LOGOUT_TIMING_RESULT = 103;
    /**
     * Result codes for this activity's caller; onLogout sets RESULT_LOGOUT.
     */
    public static final int RESULT_URL = 2;
    public static final int RESULT_LOGOUT = 3;
    private BookmarksListFragment bookmarksListFragment;
    private HistoryListFragment historyListFragment;
    private SettingsFragment settingsFragment;
    private ViewPager viewPager;
    /**
     * One Editor kept for the activity's lifetime and reused in onActivityResult; every write
     * through it is committed right away.
     */
    private SharedPreferences.Editor edit;
    private SharedPreferences sharedPreferences;
    private LogoutReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // Only the bookmarks fragment gets the current page, with its title stored under
        // "current_description".
        bundle.putString("current_description", intent.getStringExtra("current_title"));
        bundle.putString("current_url", intent.getStringExtra("current_url"));
        bundle.putParcelable("current_favicon", intent.getParcelableExtra("current_favicon"));

        bookmarksListFragment = new BookmarksListFragment();
        bookmarksListFragment.setArguments(bundle);
        historyListFragment = new HistoryListFragment();
        settingsFragment = new SettingsFragment();

        // List order fixes the tab positions: 0 bookmarks, 1 history, 2 settings. getPageTitle
        // indexes the title and icon arrays by the same position, so their order must match.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(bookmarksListFragment);
        fragments.add(historyListFragment);
        fragments.add(settingsFragment);

        SlidingTabLayout stl = (SlidingTabLayout) findViewById(R.id.pager_tab_strip);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        edit = sharedPreferences.edit();
        edit.putBoolean("visited_menu", true);
        edit.commit();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        SettingsPagerAdapter pagerAdapter = new SettingsPagerAdapter(getFragmentManager(), fragments, getResources().getStringArray(R.array.secret_menu_titles), getResources().obtainTypedArray(R.array.secret_menu_icons), this);
        viewPager.setAdapter(pagerAdapter);
        // A first visit opens tab 1, history; onStop saves the tab shown when the activity stops.
        viewPager.setCurrentItem(sharedPreferences.getInt("last_secret_tab", 1));

        stl.setDistributeEvenly(true);
        stl.setCustomTabView(R.layout.custom_tab_layout, 0);
        stl.setViewPager(viewPager);

        receiver = new LogoutReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralbetro.logout");
        registerReceiver(receiver, intentFilter);
    }

    public void deleteAllData() {
        // Null selection and arguments ask each provider to delete without any filter.
        getContentResolver().delete(WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI, null, null);
        getContentResolver().delete(BookmarksProviderAPI.BookmarksColumns.CONTENT_URI, null, null);
        // Refreshing keeps the visible lists from showing rows that were just deleted.
        historyListFragment.refreshList();
        bookmarksListFragment.refreshList();
        // A local editor removes the stored PIN. onLogout then closes the menu with RESULT_LOGOUT.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("pin");
        edit.commit();
        onLogout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onHistoryDeleted() {
        // Only the history list changes when the settings fragment deletes history, so bookmarks
        // are not refreshed.
        historyListFragment.refreshList();
    }

    @Override
    public void onLogout() {
        Intent returnIntent = new Intent();
        // The returned intent carries no extras; the result code alone tells the caller to log
        // out.
        setResult(RESULT_LOGOUT, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including when finishing, so the next onCreate reopens this tab.
        sharedPreferences.edit().putInt("last_secret_tab", viewPager.getCurrentItem()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHANGE_PIN_RESULT:
                // A cancelled or data-less result leaves the stored PIN unchanged.
                if (resultCode != RESULT_CANCELED && data != null) {
                    Log.e("SecretActivity", "Changing PIN");
                    edit.putString("pin", data.getStringExtra("pin"));
                    edit.commit();
                    Log.e("SecretActivity", "PIN changed");
                }
                break;
            case DELETE_DATA_RESULT:
                // Deletion goes ahead only when the returned PIN equals the stored one. With no
                // stored PIN the "!" fallback fails for any six-character entry.
                if (resultCode != RESULT_CANCELED && data != null && data.getStringExtra("pin").contentEquals(sharedPreferences.getString("pin", "!"))) {
                    deleteAllData();
                }
                break;
            case LOGOUT_TIMING_RESULT:
                if (resultCode != RESULT_CANCELED && data != null) {
                    // The 1000 fallback equals LogOutTimingActivity's immediate value.
                    edit.putLong("logout_timing", data.getLongExtra("logout_timing", 1000L));
                    edit.commit();
                }
                break;
        }
    }

    /**
     * Serves the prebuilt fragments in list order and builds each tab label from an icon and a
     * title.
     */
    class SettingsPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private String[] titles;
        private TypedArray icons;

        public SettingsPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles, TypedArray icons, Context context) {
            super(fm);

            this.fragments = fragments;
            this.titles = titles;
            this.icons = icons;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The single space is a placeholder that the ImageSpan covers (range 0 to 1), followed
            // by a newline and the title. Position 2 gives the settings icon above titles[2].
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(" ");
            Drawable image = getResources().getDrawable(icons.getResourceId(position, -1));
            // An ImageSpan draws with the drawable's bounds, which start at zero size, so the
            // intrinsic size is set here.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BASELINE);
            spannableStringBuilder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append('\n');
            spannableStringBuilder.append(titles[position]);
            return spannableStringBuilder;
        }
    }

    public class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("SecretActivity", "Got broadcast");
            // The broadcast takes the same logout path as the settings fragment and finishes with
            // RESULT_LOGOUT.
            onLogout();
        }
    }
}
