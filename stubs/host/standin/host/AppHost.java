// Host for the app, which has no Android device here: starts MainActivity under Robolectric (which starts only as a
// JUnit runner) with the given settings, runs its main looper and prints the screen's texts whenever they change,
// until an update has been applied or the time limit passes.
package standin.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.valvotia.otaupdateclientdemo.MainActivity;
import com.valvotia.otaupdateclientdemo.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    private static final int[] TEXTS = {R.id.tv_connectionStatus, R.id.tv_currentVersion, R.id.tv_updateVersion, R.id.tv_statusMessage};

    /** Arguments: {@code <address> <domain> <user> <key> [<seconds>, default 60]}; exits with 0 once an update has been applied. */
    public static void main(String[] args)
    {
        System.setProperty("apphost.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getMessage());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException
    {
        String[] args = System.getProperty("apphost.args").split("\n");
        // As on a device, BitmapFactory returns null for what is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.valvotia.otaupdateclientdemo", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.ADDRESS_KEY, args[0])
                .putString(MainActivity.DOMAIN_KEY, args[1])
                .putString(MainActivity.USER_KEY, args[2])
                .putString(MainActivity.KEY_KEY, args[3])
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String[] shown = {"", "", "", ""};
        long end = System.currentTimeMillis() + 1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 60);
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < TEXTS.length; i++)
            {
                String text = ((TextView) main.findViewById(TEXTS[i])).getText().toString();
                if (!text.equals(shown[i]))
                    System.out.println(shown[i] = text);
            }
            if (shown[3].startsWith("Update to version"))
                return;
            Thread.sleep(100);
        }
        fail("No update applied within the time limit");
    }
}
