// The start command's runner (not a stand-in): the app started on this machine, with Robolectric as its host.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltelix.cardv.Loop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this machine, where Robolectric is the Android host. It starts the camera and
 * web server stand-ins, launches the manifest's launcher activity with the app's Application,
 * starts each activity the app asks for, as the system would, and runs the main looper. Then it
 * prints the activity showing, its visible texts and any dialog's, and saves target/start.png.
 * With -Dstart.agree=true it taps the consent dialog's agree button, as a user would.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		CameraStandIn.shared();
		WebStandIn.shared();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity showing = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		showing = follow(app, showing);
		if (Boolean.getBoolean("start.agree")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				tick(dialog.getWindow().getDecorView());
				View agree = findText(dialog.getWindow().getDecorView(), "同意");
				if (agree != null) {
					agree.performClick();
				}
				showing = follow(app, showing);
			}
		}
		report(showing);
	}

	/** Runs the looper for 12 s, starting each activity the app asks for, as the system would. */
	private static Activity follow(Application app, Activity showing) throws Exception {
		for (int round = 0; round < 8; round++) {
			Loop.run(1500);
			Intent next = shadowOf(app).getNextStartedActivity();
			// Intents without a component are skipped here, whereas Android would resolve an
			// implicit intent to a matching activity; and only one started activity is taken per
			// 1.5 s round, the rest wait for later rounds.
			while (next != null && next.getComponent() == null) {
				next = shadowOf(app).getNextStartedActivity();
			}
			if (next != null) {
				showing = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
		}
		return showing;
	}

	private static void report(Activity activity) throws Exception {
		System.out.println("Showing: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		System.out.println("Texts: " + texts(root, new ArrayList<String>()));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogRoot = dialog.getWindow().getDecorView();
			System.out.println("Dialog texts: " + texts(dialogRoot, new ArrayList<String>()));
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static List<String> texts(View view, List<String> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static void tick(View view) {
		if (view instanceof android.widget.CheckBox) {
			((android.widget.CheckBox) view).setChecked(true);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tick(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
