// The README's start example: runs the app under Robolectric, as a user starts it, and prints
// what the main screen shows. Run with: mvn -q test -Dtest=StartApp
import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.solranor.tubdymusic.R;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import soundcloudapi.SoundCloudApiServer;
import support.AppRun;

/**
 * Robolectric runs the Android framework on the JVM, so the activity starts without a device or
 * emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The SoundCloud stand-in, with a small catalogue
        SoundCloudApiServer server = AppRun.startServer(Files.createTempDirectory("catalogue").toFile(),
                "101\tMorning Song\t185000\tmorning.mp3\t-",
                "102\tEvening Song\t242000\tevening.mp3\t-",
                "103\tRain\t61000\t-\t-");

        // The system's part: bind the real PlayerService when the app asks for it, then start the
        // launcher, whose ad fails to load, and follow it on to the main screen
        AppRun.bindPlayerService();
        dralerix.MainActivity main = AppRun.startMainScreen().get();

        System.out.println("Screen: " + main.getClass().getName());
        ActionBar bar = main.getActionBar();
        StringBuilder tabs = new StringBuilder("Tabs:");
        // The selected tab is wrapped in brackets, so three tabs with the second chosen print
        // "Tabs: A [B] C".
        for (int i = 0; i < bar.getTabCount(); i++) {
            boolean selected = bar.getSelectedNavigationIndex() == i;
            tabs.append(selected ? " [" : " ").append(bar.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println(tabs);
        // The pager's current page is used as a tab index, so pages and tabs must share one order.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        System.out.println("Page on view: " + pager.getCurrentItem() + " (" + bar.getTabAt(pager.getCurrentItem()).getText() + ")");
        Button searchButton = (Button) main.findViewById(R.id.searchButton);
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, adds "(hidden)".
        System.out.println("Search page button: " + searchButton.getText()
                + (searchButton.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        server.stop();
    }
}
