// The README's start example: runs the app under Robolectric, as a user starts it, and prints
// what the main screen shows. Run with: mvn -q test -Dtest=StartApp
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selmero.PlayerService;
import soundcloudapi.SoundCloudApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The SoundCloud stand-in, with a small catalogue
        File folder = Files.createTempDirectory("catalogue").toFile();
        Files.write(new File(folder, "catalogue.txt").toPath(),
                "101\tMorning Song\t185000\tmorning.mp3\t-\n102\tEvening Song\t242000\tevening.mp3\t-\n103\tRain\t61000\t-\t-\n"
                        .getBytes("UTF-8"));
        SoundCloudApiServer server = SoundCloudApiServer.start(folder);
        System.setProperty("soundcloud.api.url", server.getBaseUrl());

        // The system's part: bind the real PlayerService when the app asks for it
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));

        // The launcher loads its interstitial; with no ad network it fails and moves on
        com.rentebex.MainActivity launcher = Robolectric.buildActivity(com.rentebex.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher finished: " + launcher.isFinishing() + ", opened " + next.getComponent().getClassName());

        dralerix.MainActivity main = Robolectric.buildActivity(dralerix.MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = main.getActionBar();
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            boolean selected = bar.getSelectedNavigationIndex() == i;
            tabs.append(selected ? " [" : " ").append(bar.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println(tabs);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        System.out.println("Page on view: " + pager.getCurrentItem() + " (" + bar.getTabAt(pager.getCurrentItem()).getText() + ")");
        Button searchButton = (Button) main.findViewById(R.id.searchButton);
        System.out.println("Search page button: " + searchButton.getText()
                + (searchButton.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        server.stop();
    }
}
