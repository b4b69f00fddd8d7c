/*
 * Hosts a bottom navigation bar that swaps one of five fragments into a container, choosing the
 * tab from SplashActivity's static user, an intent extra or a notification message type. onCreate
 * only records notification data; the listener, the bar behaviour and tab selection are all set up
 * again on every onResume. Fragments are tagged with their title strings, so loadFragment reuses
 * an existing one and onResume can test whether the current tab's fragment still exists. A user
 * with no id gets no Bills tab and defaults to Info; other users default to Dashboard.
 */
package com.ralmevex.selfservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.fragments.BillsFragment;
import com.ralmevex.selfservice.fragments.DashboardFragment;
import com.ralmevex.selfservice.fragments.FeedbackFragment;
import com.ralmevex.selfservice.fragments.InfoFragment;
import com.ralmevex.selfservice.fragments.MoreFragment;
import com.ralmevex.selfservice.utils.BottomNavigationBehavior;

public class MainActivity extends AppCompatActivity {

	/**
	 * Static copy of SplashActivity.mUser, refreshed in every onResume and read by the navigation
	 * listener.
	 */
	private static DsUser mUser;
	private ActionBar toolbar;
	/**
	 * Title of the shown tab. It is the tag of its fragment and the tab restored when a user
	 * without an id dismisses the Bills prompt.
	 */
	private String currentFragment = "My Dashboard";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A tapped notification names its message in the intent (MyFirebaseMessagingService).
		if (savedInstanceState == null && getIntent().getStringExtra("messageType") != null) {
			SplashActivity.extraMessageType = getIntent().getStringExtra("messageType");
			// messageId must be a decimal integer string when present; when it is absent the id is
			// 0.
			SplashActivity.extraMessageId = getIntent().getStringExtra("messageId") != null ? Integer.parseInt(getIntent().getStringExtra("messageId")) : 0;
		}
	}

	/**
	 * The cases match literal titles, but callers pass getString(title_*). A title whose text
	 * differs from these literals gets a new DashboardFragment, still tagged with that title. Each
	 * call replaces the container content and adds a back-stack entry.
	 */
	private void loadFragment(String fragmentFlag) {
		// load fragment

		Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(fragmentFlag);
		if(fragment == null){
			switch (fragmentFlag) {
				case "My Dashboard":
					fragment = new DashboardFragment();
					break;
				case "Bills":
					fragment = new BillsFragment();
					break;
				case "Info":
					fragment = new InfoFragment();
					break;
				case "Feedback":
					fragment = new FeedbackFragment();
					break;
				case "More":
					fragment = new MoreFragment();
					break;
				default:
					fragment = new DashboardFragment();
			}
		}
		// replacing the fragment
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_container, fragment, fragmentFlag);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
					= new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			// A user without an id who taps Dashboard is sent to LoginActivity, and this activity
			// closes. With a null mUser the tap does nothing but still counts as handled.
			if (R.id.navigation_dashboard == item.getItemId()) {
				if (null != mUser) {
					if (mUser.getUserId() == null){
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
						MainActivity.this.finish();
					} else {
						toolbar.setTitle(R.string.title_my_dashboard);
						currentFragment =  getString(R.string.title_my_dashboard);
						loadFragment(getString(R.string.title_my_dashboard));
					}
				}
				return true;
			} else if(R.id.navigation_info == item.getItemId()){
				toolbar.setTitle(R.string.title_info);
				currentFragment =  getString(R.string.title_info);
				loadFragment(getString(R.string.title_info));
				return true;
			} else if (R.id.navigation_bill == item.getItemId()) {
				// For a user without an id, OK reloads currentFragment, which is still the
				// previous tab because it is only changed on the signed-in path.
				if (SplashActivity.mUser.getUserId() == null) {
					new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
									.setTitle(R.string.go_to_login)
									.setMessage(R.string.please_signup)
									.setPositiveButton(R.string.ok, (dialog, which) -> loadFragment(currentFragment))
									.create()
									.show();
				} else {
					toolbar.setTitle(R.string.title_bill);
					currentFragment =  getString(R.string.title_bill);
					loadFragment(getString(R.string.title_bill));
				}
				return true;
			} else if(R.id.navigation_feedback == item.getItemId()){
				toolbar.setTitle(R.string.title_feedback);
				currentFragment =  getString(R.string.title_feedback);
				loadFragment(getString(R.string.title_feedback));
				return true;
			} else if (R.id.navigation_more == item.getItemId()){
				toolbar.setTitle(R.string.title_more);
				currentFragment =  getString(R.string.title_more);
				loadFragment(getString(R.string.title_more));
				return true;
			}
			// Returning false leaves an unknown item unselected.
			return false;
		}
	};

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
						.setTitle(R.string.leave_app)
						.setMessage(R.string.leave_app_msg)
						.setPositiveButton(R.string.yes, (dialog, which) -> finish())
						.setNegativeButton(R.string.no, (dialog, which) -> {
						})
						.create()
						.show();
	}

	@Override
	protected void onResume() {
		Log.d("iSAINS", "Resuming MainActivity");

		// fragment requested by the launching intent or a pending message type
		String menuFragment = "";
		if(this.getIntent().getStringExtra("menuFragment") != null) {
			menuFragment = this.getIntent().getStringExtra("menuFragment");
			// Taken once: a later resume keeps the tab the user chose.
			this.getIntent().removeExtra("menuFragment");
		}
		// Example: "BILL" maps to "BillsFragment" and "ALERT" to "InfoFragment". Any other message
		// type stays as its raw text, which the switch below sends to Dashboard.
		if(menuFragment != null && menuFragment.equals("") &&
						SplashActivity.extraMessageType != null){
			menuFragment = SplashActivity.extraMessageType;
			switch (SplashActivity.extraMessageType){
				case "BILL":
					menuFragment="BillsFragment";
					break;
				case "ALERT":
					menuFragment="InfoFragment";
					break;
			}
		}

		toolbar = getSupportActionBar();
		BottomNavigationView navigation = findViewById(R.id.navigation);
		// Set on every resume, since onCreate does not wire the bar.
		navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		// attach the custom behaviour to the bottom navigation bar
		CoordinatorLayout.LayoutParams layoutParams =
						(CoordinatorLayout.LayoutParams) navigation.getLayoutParams();
		layoutParams.setBehavior(new BottomNavigationBehavior());

		// Re-read on each resume, so a user signed in or out elsewhere is picked up here.
		mUser = SplashActivity.mUser;
		if (null != mUser) {

			Crashlytics.setUserIdentifier(mUser.getUserUid());
			// This branch never reads menuFragment, and both sources are cleared, so for a user
			// without an id a requested tab is dropped.
			if (mUser.getUserId() == null){
				navigation.findViewById(R.id.navigation_dashboard).setVisibility(View.VISIBLE);
				navigation.getMenu().findItem(R.id.navigation_bill).setVisible(false);

				// Menu indexes used here: 0 is dashboard, 1 is info, 2 is bills. Keeps the current
				// tab if its fragment still exists. Otherwise it falls back to Info.
				if(this.getSupportFragmentManager().findFragmentByTag(currentFragment) == null){
					navigation.getMenu().getItem(1).setChecked(true);
					toolbar.setTitle(R.string.title_info);
					currentFragment =  getString(R.string.title_info);
					loadFragment(getString(R.string.title_info));
				}

			} else {

				Crashlytics.setUserName(mUser.getUserName());
				navigation.findViewById(R.id.navigation_dashboard).setVisibility(View.VISIBLE);
				navigation.getMenu().findItem(R.id.navigation_bill).setVisible(true);

				// The intent extra and extraMessageType are taken once, so a later resume keeps
				// the user's tab.
				if (!menuFragment.equals("")) {
					switch (menuFragment) {
						case "DashboardFragment":
							navigation.getMenu().getItem(0).setChecked(true);
							toolbar.setTitle(R.string.title_my_dashboard);
							currentFragment = getString(R.string.title_my_dashboard);
							loadFragment(getString(R.string.title_my_dashboard));
							break;
						case "InfoFragment":
							navigation.getMenu().getItem(1).setChecked(true);
							toolbar.setTitle(R.string.title_info);
							currentFragment = getString(R.string.title_info);
							loadFragment(getString(R.string.title_info));
							break;
						case "BillsFragment":
							navigation.getMenu().getItem(2).setChecked(true);
							toolbar.setTitle(R.string.title_bill);
							currentFragment = getString(R.string.title_bill);
							loadFragment(getString(R.string.title_bill));
							break;
						default:
							navigation.getMenu().getItem(0).setChecked(true);
							toolbar.setTitle(R.string.title_my_dashboard);
							currentFragment = getString(R.string.title_my_dashboard);
							loadFragment(getString(R.string.title_my_dashboard));
							break;
					}
				} else {
					if(this.getSupportFragmentManager().findFragmentByTag(currentFragment) == null){
						navigation.getMenu().getItem(0).setChecked(true);
						toolbar.setTitle(R.string.title_my_dashboard);
						currentFragment =  getString(R.string.title_my_dashboard);
						loadFragment(getString(R.string.title_my_dashboard));
					}
				}
			}
		} else {
			// Without a user, control returns to SplashActivity to establish one.
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		//Resetting extraMessageType once redirect to MainActivity
		SplashActivity.extraMessageType = null;
		// Called only after the tab is chosen, after extraMessageType is cleared and, when there
		// is no user, after finish() has been requested.
		super.onResume();
	}
}
