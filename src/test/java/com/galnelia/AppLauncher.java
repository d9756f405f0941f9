/*
 * Launches the app against a GameService started in the test. The service's url goes into the
 * gameapi.url system property before the activity is built. MainActivity then runs under
 * Robolectric with native graphics at a fixed screen size. The test polls until the home page's
 * hot-game list holds five rows, draws the window into target/screen.png and asserts that the rows
 * arrived.
 */
package com.galnelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;

import gameservice.GameService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stand-in web service, points the app at it, launches
 * MainActivity, lets the home page load and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        GameService server = GameService.start(0);
        // Set before buildActivity so the requests made during setup already go to this service.
        System.setProperty("gameapi.url", server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout hotGames = null;
        // Polls for up to 20 seconds. Each pass idles the main looper so replies posted by
        // background threads get applied. The sleep gives those real threads time to answer.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            hotGames = (LinearLayout) activity.findViewById(R.id.home_hot_game_layout);
            // Five rows is the loaded state that this check and the final assertion both expect.
            if (hotGames != null && hotGames.getChildCount() == 5) {
                break;
            }
        }
        // A last idle runs anything posted after the loop stopped, before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which the screen qualifiers on the class fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home page drawn to " + screen.getAbsolutePath() + "; web service at " + server.url());
        server.stop();
        // The assertion comes after the screenshot and the stop, so the picture is written and the
        // service stopped even when the games did not load.
        assertTrue("the home page loaded its games", hotGames != null && hotGames.getChildCount() == 5);
    }
}
