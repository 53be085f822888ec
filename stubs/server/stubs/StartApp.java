package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a person would: the content stand-in serves the sample, the
 * manifest's launcher screen opens and is printed; then the stand-in's endpoint is typed and saved,
 * and the document list that opens is printed. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity settings = show(launch);
			((TextView) settings.findViewById(context.getResources().getIdentifier("editOPDS", "id", context.getPackageName())))
					.setText(server.url("opds.xml"));
			shadowOf(settings).clickMenuItem(context.getResources().getIdentifier("action_settings_commit", "id", context.getPackageName()));
			show(shadowOf(settings).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}

	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		for (int i = 0; i < 30; i++) { // let the feed and covers arrive
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("=== " + screen.getSimpleName() + " ===");
		print(activity.getWindow().getDecorView(), "");
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof CompoundButton) {
			line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText();
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = ((TextView) view).getText().toString();
		} else if (view instanceof Spinner) {
			line = "(" + ((Spinner) view).getSelectedItem() + ")";
		}
		if (line != null) {
			System.out.println(indent + line);
		}
		if (view instanceof ViewGroup && !(view instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (line == null ? "" : "  "));
			}
		}
	}
}
