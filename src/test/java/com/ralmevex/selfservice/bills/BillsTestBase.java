/*
 * Shared helpers for the dashboard and Bills tests, built on AppTestBase: switching accounts
 * through the selection screen, adding an account without bills to the server state, and reading
 * an account or a view tree's texts. Each access to server.state() here is made in a block
 * synchronized on that state object, so these reads and edits do not interleave with other code
 * that locks it.
 */
package com.ralmevex.selfservice.bills;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SelectAccountActivity;

import org.robolectric.android.controller.ActivityController;

import standin.State;

/** Dashboard and bills: Main held by its controller, so it can be paused, resumed and recreated. */
abstract class BillsTestBase extends AppTestBase {
    /**
     * Account number of the signed-in user's Home account, the one Main shows after sign-in.
     */
    static final String HOME = "05010000000001";

    /** Taps the account name, picks the account of that nickname and comes back to Main. */
    void pickAccount(ActivityController<MainActivity> main, int accountView, String nickname) {
        click(main.get(), accountView);
        // Main is paused while the selection screen runs and resumed after it finishes, so Main's
        // resume handling runs as after a real return.
        main.pause();
        ActivityController<SelectAccountActivity> select = open(SelectAccountActivity.class);
        RecyclerView list = select.get().findViewById(R.id.account_list);
        // The list fills asynchronously, so the test waits for the nickname's row before tapping
        // it.
        assertTrue(host.await(() -> row(list, nickname) != null, WAIT));
        row(list, nickname).findViewById(R.id.checked_text_item).performClick();
        // A pick finishes the selection screen; its controller is then taken down by hand.
        assertTrue(select.get().isFinishing());
        select.pause().stop().destroy();
        main.resume();
    }

    private static View row(RecyclerView list, String nickname) {
        // Scans only the attached children, so the account must be among the rows laid out; it
        // returns null if no nickname matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_nickname);
            if (nickname.equals(name.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** An account of aina's with no bill yet. */
    void addAccountWithoutBills(String nickname) {
        synchronized (server.state()) {
            State.Account a = new State.Account();
            // A fixed account number, so each call adds an account with this same number.
            a.accountNo = "05670000000007";
            a.customerName = "Aina binti Rahman";
            a.address = "7 Jalan Baru";
            a.ownership = "Owner";
            server.state().accounts.add(a);
            State.Link link = new State.Link();
            link.accountNo = a.accountNo;
            link.nickname = nickname;
            // Linking the account to the user puts it in their account list under the given
            // nickname.
            server.state().user("aina").accounts.add(link);
        }
    }

    State.Account account(String accountNo) {
        synchronized (server.state()) {
            return server.state().account(accountNo);
        }
    }

    /** The texts of a view and its children, space-separated. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Walks depth first, each TextView adding its text and one space; any other view adds
        // nothing itself.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
