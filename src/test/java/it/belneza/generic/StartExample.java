/*
 * Robolectric run that starts the app as a user would first see it. A FeedServer on the directory
 * named by the feed.data property is set as the proxy, and the device state is set through Host.
 * Then the application's onCreate runs, and the launcher activity named by the package manager is
 * built and made visible. The run renders the decor view to a PNG under screenshot.dir, then
 * prints the stored station count, the data date, the title and every shown text. The build must
 * set both system properties.
 */
package it.belneza.generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import feedstub.FeedServer;
import it.belneza.generic.data.StationDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

/**
 * The start (mvn -q -Pstart test): the host's part only. A phone on Wi-Fi with a location, the
 * feed stand-in as the network, then the application starts and the launcher screen opens. It
 * writes a screenshot and prints its path and the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		FeedServer feed = FeedServer.start(Path.of(System.getProperty("feed.data")), null);
		feed.useAsProxy();
		// Set before the application starts, so any background task it launches runs within its
		// execute call.
		Host.tasksInline();
		Host.wifi(true);
		Host.battery(false);
		// A fix with 20 m accuracy and age 0, so it counts as current.
		Host.location(45.4642, 9.19, 20, 0);

		// the process starts: the application, then the launcher screen
		RuntimeEnvironment.getApplication().onCreate();
		// The launcher is looked up from the manifest rather than named, so the run follows
		// whichever activity the manifest declares.
		Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup drives the activity through create, start and resume. visible attaches the window,
		// so the decor view gets a size to draw at.
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		Host.idle();

		View root = screen.getWindow().getDecorView();
		// Needs a laid-out decor view, because a width or height of 0 makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File(System.getProperty("screenshot.dir"), "start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Bounds of -90 to 90 and -180 to 180 cover the whole globe, so the count includes every
		// stored station.
		System.out.println("Stations stored at start: " + StationDatabase.getStationsInBounds(
				screen, -90, 90, -180, 180, null, "ALL").size() + ", data of " + StationDatabase.getLastUpdateDisplay(screen));
		System.out.println("Screen: " + screen.getTitle());
		printTexts(root);
		System.out.println("Screenshot: " + file.getAbsolutePath());
		feed.stop();
	}

	private static void printTexts(View view) {
		// Prints a shown TextView that has text and stops there. Otherwise it descends into a
		// ViewGroup's children depth-first, in child order, so button labels are printed too.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
