/*
 * Exercises the launcher and the main screen. It covers the launcher handing off to the main
 * screen, tabs and pages following each other, the downloads extra, and search against a local
 * catalogue server. It also covers the offline label, the search button hiding under the keyboard,
 * leaving with two backs, and the interstitial's not-loaded toast. Every test gets a fresh device,
 * a three-track catalogue and a bound player service from setUp, and the server is stopped after
 * each.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.TextView;

import com.rentebex.InterstitialModel;
import com.solranor.tubdymusic.R;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dralerix.MainActivity;
import soundcloudapi.SoundCloudApiServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SoundCloudApiServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.freshDevice();
        // Two of the three titles contain song, so a song search should return two cells.
        server = AppRun.startServer(folder.getRoot(),
                "101\tMorning Song\t185000\tmorning.mp3\t-",
                "102\tEvening Song\t242000\t-\t-",
                "103\tRain\t61000\t-\t-");
        AppRun.bindPlayerService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherOpensMainScreenWhenAdFails() {
        // setup takes the launcher through resume; once the ad has failed, the launcher must
        // finish and start the main screen.
        com.rentebex.MainActivity launcher = Robolectric.buildActivity(com.rentebex.MainActivity.class).setup().get();
        AppRun.idle();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void buttonPressedBeforeTheAdAnswersOpensTheMainScreenOnce() {
        // The launcher is only created, so the ad has not answered when the button is pressed. The
        // button must start the main screen once, and the second read finding no intent proves
        // there was no second start.
        com.rentebex.MainActivity launcher = Robolectric.buildActivity(com.rentebex.MainActivity.class).create().get();
        launcher.findViewById(R.id.showAdmobBtn).performClick();
        AppRun.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        MainActivity main = AppRun.startMainScreen().get();
        ActionBar bar = main.getActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Four tabs match four pages; selecting tab 2 moves the pager, and paging to 3 selects tab
        // 3.
        assertEquals(4, bar.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(3, bar.getSelectedNavigationIndex());
    }

    @Test
    public void downloadsExtraOpensDownloadsPage() {
        // the intent TTYY's download notification opens
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("select_tab", "downloads");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppRun.idle();
        // The downloads value maps to page 1 and tab 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void searchViewQueryShowsMatchingTracks() throws Exception {
        MainActivity main = AppRun.startMainScreen().get();
        final GridView grid = (GridView) main.findViewById(R.id.searchResults);
        main.mSearchView.setQuery("song", true);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getVisibility() == View.VISIBLE;
            }
        });
        // Rain is left out, and the cells keep catalogue order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Morning Song", cellTitle(grid, 0));
        assertEquals("Evening Song", cellTitle(grid, 1));
    }

    @Test
    public void searchWithNoMatchShowsNotFound() throws Exception {
        final MainActivity main = AppRun.startMainScreen().get();
        main.mSearchView.setQuery("thunder", true);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The not-found toast, compared with the app's own string, signals that the search
                // has finished.
                return main.getString(R.string.alert_search_not_found).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        GridView grid = (GridView) main.findViewById(R.id.searchResults);
        // With no match the grid is hidden and never given an adapter.
        assertEquals(View.GONE, grid.getVisibility());
        assertNull(grid.getAdapter());
    }

    @Test
    public void searchAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
        ActivityController<MainActivity> main = AppRun.startMainScreen();
        main.get().mSearchView.setQuery("song", true);
        // The screen is torn down before the search can answer.
        main.pause().stop().destroy();
        // The search runs on AsyncTask's serial executor, so this marker runs once it has answered.
        final CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                answered.countDown();
            }
        });
        // Passes only if the late answer reaches the destroyed screen without throwing once idled.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        AppRun.idle();
    }

    @Test
    public void offlineSearchPageShowsOfflineLabel() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the main screen must show its disconnected label.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = AppRun.startMainScreen().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.internetDisconnected).getVisibility());
    }

    @Test
    public void keyboardHidesAndShowsTheSearchButton() {
        MainActivity main = AppRun.startMainScreen().get();
        View root = main.findViewById(R.id.mainLayout);
        View button = main.findViewById(R.id.searchButton);
        int width = View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY);
        // Full height from the first layout; the keyboard takes 300 dp off it, e.g. 300 px at
        // density 1.0 or 600 px at 2.0.
        int full = root.getHeight();
        int keyboard = (int) (300 * main.getResources().getDisplayMetrics().density);

        // Shrinking the root by the keyboard's height must animate the search button away.
        root.measure(width, View.MeasureSpec.makeMeasureSpec(full - keyboard, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), full - keyboard);
        runAnimation(button);
        assertEquals(View.GONE, button.getVisibility());

        // Measuring back at full height, with no new layout, must bring the button back.
        root.measure(width, View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY));
        runAnimation(button);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** Nothing draws here, so the view's animation is stepped from start to end by hand. */
    private static void runAnimation(View view) {
        // The button must have an animation set; with none, getAnimation returns null and the next
        // call throws.
        Animation animation = view.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first call starts the animation at now and the second, a full duration later, ends
        // it, so it finishes as if it had been drawn.
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + animation.getDuration(), new Transformation());
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = AppRun.startMainScreen().get();
        // The first back keeps the screen; the second finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void interstitialNotLoadedShowsToast() {
        Context context = RuntimeEnvironment.getApplication();
        // Showing straight after the start call, with a null second argument, finds nothing loaded
        // and toasts instead.
        InterstitialModel.startAdmobInterstitial(context, null);
        InterstitialModel.showInterstitial(context);
        assertEquals("Admob not loaded Yet", ShadowToast.getTextOfLatestToast());
    }

    private static String cellTitle(GridView grid, int position) {
        // Builds the cell fresh from the adapter and reads its title.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.videoTitle)).getText().toString();
    }
}
