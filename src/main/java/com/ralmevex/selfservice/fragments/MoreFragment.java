/*
 * Builds the settings menu: it shows the app version, shows or hides menu rows by login state, and
 * opens the matching screen for each row. Login state is read from the static
 * SplashActivity.mUser. Having no user, or a user without a user id, counts as a guest, who sees
 * sign-up instead of profile, accounts and log-out. Log-out goes through ClearUsers, which deletes
 * stored users on a one-off background thread and keeps only the uid and public token in mUser.
 * The completion callback then clears the shared account state, writes a logged-out flag to
 * preferences and opens the login screen.
 */
package com.ralmevex.selfservice.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmevex.selfservice.ListAccountActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MyProfileActivity;
import com.ralmevex.selfservice.NotificationActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectDistrictActivity;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.TransactionActivity;
import com.ralmevex.selfservice.db.AppDatabase;
import com.ralmevex.selfservice.db.Db;
import com.ralmevex.selfservice.ds.DsUser;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MoreFragment extends Fragment {

    /**
     * Wraps the user-table wipe in a CompletableFuture so the dialog callback can chain on its
     * outcome. The database handle is fetched once, at construction.
     */
    private static class ClearUsers {
        private final AppDatabase db;

        public ClearUsers(Context context) {
            this.db = Db.getInstance(context);
        }

        /**
         * Completes with true when clearUsersInBackground returns, or exceptionally with the
         * exception it throws; Db.CloseDb runs in either case. Calling shutdown right after
         * queuing still lets the one queued task run, and the thread ends after it.
         */
        public CompletableFuture<Boolean> executeAsync() {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            // A new executor is created for every call, and shut down once its one task is run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    clearUsersInBackground();
                    future.complete(true);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                } finally {
                    Db.CloseDb();
                }
            });
            executor.shutdown();
            return future;
        }

        /**
         * Deletes all stored users, then replaces mUser with a fresh DsUser that keeps only the
         * uid and public token, so later screens see no user id. If mUser is null here, the copy
         * throws and the future fails.
         */
        private void clearUsersInBackground() {
            db.userDao().deleteAllUsers();
            DsUser user = new DsUser();
            user.setUserUid(SplashActivity.mUser.getUserUid());
            user.setPublicToken(SplashActivity.mUser.getPublicToken());
            SplashActivity.mUser = user;
        }
    }

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        TextView txtVersion = rootView.findViewById(R.id.txt_version);
        RelativeLayout profileLayout = rootView.findViewById(R.id.profile_layout);
        RelativeLayout accountLayout = rootView.findViewById(R.id.account_layout);
        RelativeLayout logoutLayout = rootView.findViewById(R.id.logout_layout);
        RelativeLayout districtLayout = rootView.findViewById(R.id.district_layout);
        RelativeLayout phoneLayout = rootView.findViewById(R.id.phone_layout);
        final RelativeLayout signUpLayout = rootView.findViewById(R.id.signup_layout);
        final RelativeLayout notifyLayout = rootView.findViewById(R.id.notify_layout);
        final RelativeLayout trxLayout = rootView.findViewById(R.id.trx_layout);
        final RelativeLayout versionLayout = rootView.findViewById(R.id.version_layout);

        // The version name comes from the package manager. When the fragment is detached, a
        // placeholder of 0.0 is formatted instead.
        if (getActivity() != null && isAdded()) {
            try {
                String version = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                txtVersion.setText(String.format(getString(R.string.title_version), version));
            } catch (PackageManager.NameNotFoundException exception) {
                // should never happen
                Sentry.captureException(exception);
                SentryLogcatAdapter.e("SelfService", Objects.requireNonNull(exception.getMessage()));
            }
        } else {
            txtVersion.setText(String.format(getString(R.string.title_version),"0.0"));
        }

        // A user with a null user id is treated the same as no user: both get only sign-up and
        // version. The transactions row stays hidden in all three branches.
        if (SplashActivity.mUser != null) {
            // Check is mUser new or already sign in but not yet login.
            if (SplashActivity.mUser.getUserId() == null) {
                profileLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                logoutLayout.setVisibility(View.GONE);
                trxLayout.setVisibility(View.GONE);

                signUpLayout.setVisibility(View.VISIBLE);
                versionLayout.setVisibility(View.VISIBLE);
            } else {
                // Show all menus except signup menu
                profileLayout.setVisibility(View.VISIBLE);
                accountLayout.setVisibility(View.VISIBLE);
                logoutLayout.setVisibility(View.VISIBLE);
                trxLayout.setVisibility(View.GONE);

                signUpLayout.setVisibility(View.GONE);
                versionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            profileLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            trxLayout.setVisibility(View.GONE);

            signUpLayout.setVisibility(View.VISIBLE);
            versionLayout.setVisibility(View.VISIBLE);
        }

        profileLayout.setOnClickListener(v -> {
            // The user-id check repeats the visibility rule, so a profile click does nothing for a
            // user without an id.
            if (getActivity() != null && isAdded() && SplashActivity.mUser.getUserId() != null) {
                // Start intent to show profile activity screen
                startActivity(new Intent(getActivity(), MyProfileActivity.class));
            }
        });

        trxLayout.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                startActivity(new Intent(getActivity(), TransactionActivity.class));
            }
        });

        accountLayout.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                // Start intent to show list account activity screen
                startActivity(new Intent(getActivity(), ListAccountActivity.class));
            }
        });

        districtLayout.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Start intent to show select district activity screen
                startActivity(new Intent(getActivity(), SelectDistrictActivity.class));
            }
        });

        // resolveActivity checks that some app handles ACTION_DIAL. Without a dialer the case is
        // only logged, because startActivity would otherwise throw ActivityNotFoundException.
        phoneLayout.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                // Create the implicit intent to use the dial action.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);

                // Set the phone number
                callIntent.setData(Uri.parse("tel:1300000000"));

                // If there's a dialer app installed that responds, open it with the number.
                if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(callIntent);
                } else {
                    SentryLogcatAdapter.e("SelfService", "Can't resolve app for ACTION_DIAL Intent.");
                }
            }
        });

        // Asks for confirmation first, and only the positive button clears users. On success,
        // setNullCurrentAccount, setIntoOwnPreference and the login intent run in that order. An
        // exception from the clear is reported to Sentry and leaves the screen as it is.
        logoutLayout.setOnClickListener(v -> {
            if (getActivity() == null || !isAdded()) return;

            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setTitle(R.string.log_out)
                    .setMessage(R.string.log_out_msg)
                    .setPositiveButton(R.string.yes, (dialog, which) -> new ClearUsers(getContext()).executeAsync()
                            .thenAccept(success -> {
                                if (success) {
                                    Log.i("LOGOUT", "Users cleared successfully");

                                    setNullCurrentAccount();
                                    setIntoOwnPreference();

                                    // Start intent to login page
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                } else {
                                    Log.i("LOGOUT", "Failed to clear users");
                                }
                            })
                            .exceptionally(exception -> {
                                Sentry.captureException(exception);
                                return null;
                            })).setNegativeButton(R.string.no, (dialog, which) -> {
                    }).create().show();
        });

        // Sign-up opens the same login screen and finishes the current activity, which removes it
        // from the back stack.
        signUpLayout.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
            }
        });

        notifyLayout.setOnClickListener(v -> {
            if (getActivity() != null && isAdded()) {
                // Start intent to show notification activity screen
                startActivity(new Intent(getActivity(), NotificationActivity.class));
            }
        });

        return rootView;
    }

    /**
     * Writes logged = 0 to the app's private preference file; apply saves asynchronously. It
     * returns early once detached, since the file name is read from a string resource.
     */
    private void setIntoOwnPreference() {
        if (getActivity() == null || !isAdded()) return;

        // Mark the user as logged out in the preferences
        final SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences(getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE).edit();
        editor.putInt("logged", 0).apply();
    }

    /**
     * Clears the shared account list and the dashboard's selected account, so the next login
     * starts with none.
     */
    private void setNullCurrentAccount() {
        SplashActivity.mAccounts = null;

        if (DashboardFragment.mCurrentAccount != null) {
            DashboardFragment.mCurrentAccount = null;
        }
    }
}
