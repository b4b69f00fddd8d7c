package standin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The app's start command (not a test): starts the stand-in server, points the app at it, and
 * starts SplashActivity as a user's tap on the launcher icon does, with Robolectric as the Android
 * host. It follows each screen the app opens, then prints the screen it reaches and what it shows,
 * and saves a screenshot of it (target/start-screen.png).
 * <p>
 * Starting states (system properties): none for a fresh install; -Dstart.publicUid=UID
 * -Dstart.publicToken=TOKEN for a stored public user; -Dstart.username=U -Dstart.password=P for a
 * remembered registered user ("remember me"), which also needs the stored public user.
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
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (System.getProperty("start.publicToken") != null) {
            editor.putString("ss_public_token", System.getProperty("start.publicToken"));
            editor.putString("ss_user_uid", System.getProperty("start.publicUid", ""));
        }
        if (System.getProperty("start.username") != null) {
            editor.putInt("logged", 1);
            editor.putString("ss_username", System.getProperty("start.username"));
            editor.putString("ss_password", Base64.encodeToString(
                    System.getProperty("start.password", "").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        }
        editor.commit();

        AppHost host = new AppHost();
        host.start(SplashActivity.class, null);
        long quietSince = System.currentTimeMillis();
        Activity shown = host.current();
        while (System.currentTimeMillis() - quietSince < 4000) {
            host.settle(200);
            Activity now = host.follow();
            if (now != shown) {
                System.out.println("[start] opened " + now.getClass().getSimpleName());
                shown = now;
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println(AppHost.describe(shown));
        File png = new File("target/start-screen.png");
        AppHost.screenshot(shown, png);
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }
}
