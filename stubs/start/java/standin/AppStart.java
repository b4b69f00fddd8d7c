// The app's start command (not part of the app, not a test): starts the stand-in server and the app
// as from the launcher, under Robolectric as the Android host, and prints and saves the screen reached.
package standin;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start command (not a test): starts the stand-in server, points the app at it, and
 * starts SplashActivity as a user's tap on the launcher icon does, with Robolectric as the Android
 * host. It follows each screen the app opens, then prints the screen it reaches and what it shows,
 * and saves a screenshot of it (target/start-screen.png).
 * <p>
 * Starting states (system property start.state): "fresh" (a new install), "public" (a public user
 * stored by an earlier start) or "remembered" (a user who signed in with "remember me" before:
 * start.user and start.password, by default aina / Water2024). The state is made as a user makes
 * it, through the app, before the app is started again from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0));
        System.setProperty("standin.url", server.url());
        System.out.println("[start] stand-in server at " + server.url());
        int failed = 0;
        for (Failure failure : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println("[start] " + failure.getTrace());
            failed++;
        }
        server.stop();
        System.exit(failed == 0 ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String state = System.getProperty("start.state", "fresh");
        AppHost host = new AppHost();
        Activity shown = launch(host);
        if (!state.equals("fresh")) {
            // Bring the app to the state asked for as a user does, then start it again from the launcher.
            if (state.equals("remembered")) {
                ((TextView) shown.findViewById(R.id.username)).setText(System.getProperty("start.user", "aina"));
                ((TextView) shown.findViewById(R.id.password)).setText(System.getProperty("start.password", "Water2024"));
                ((CheckBox) shown.findViewById(R.id.cbRemember)).setChecked(true);
                shown.findViewById(R.id.email_sign_in_button).performClick();
                shown = follow(host, shown);
            }
            System.out.println("[start] before the new start: " + AppHost.describe(shown));
            shown = launch(host);
        }
        System.out.println(AppHost.describe(shown));
        File png = new File("target/start-screen.png");
        AppHost.screenshot(shown, png);
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    /** A tap on the launcher icon: SplashActivity, then each screen the app opens. */
    private static Activity launch(AppHost host) {
        return follow(host, host.start(SplashActivity.class, null));
    }

    /** Lets the app work and follows the screens it opens until it rests for four seconds. */
    private static Activity follow(AppHost host, Activity shown) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            host.settle(200);
            Activity now = host.follow();
            if (now != shown) {
                System.out.println("[start] opened " + now.getClass().getSimpleName());
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        return shown;
    }
}
