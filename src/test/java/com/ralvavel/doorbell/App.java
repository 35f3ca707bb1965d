package com.ralvavel.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Drives the app under Robolectric as a phone would: it creates the activities and services the
 * app starts, lets time pass on the main looper while background threads work, and reads screens.
 */
public final class App {
	private App() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets 20 ms pass on the main looper and starts the services the app asked for. */
	static void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(classOf(intent, Service.class), intent).create().startCommand(0, 1);
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Pumps until the condition holds; false after the timeout. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump();
		}
		return true;
	}

	/** Pumps for about ms milliseconds. */
	static void idle(long ms) {
		waitFor(() -> false, ms);
	}

	/** The next activity the app started, created and resumed; null when none comes within 5 s. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> expected) {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null, 5000);
		if (intent[0] == null) {
			return null;
		}
		Class<? extends Activity> cls = classOf(intent[0], Activity.class);
		if (!expected.isAssignableFrom(cls)) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but the app opened " + cls.getSimpleName());
		}
		T activity = (T) Robolectric.buildActivity(cls, intent[0]).setup().get();
		pump();
		return activity;
	}

	private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the app from its launcher activity with the stand-ins running, accepts the terms and
	 * grants the permissions as a user would, and returns the screen it reaches (the home screen).
	 */
	static Activity start() {
		StandIns.start();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity main = Robolectric.buildActivity(DoorbellMain.class, launch).setup().get();
		print(main);
		Activity splash = next(Activity.class);
		print(splash);
		Dialog terms = ShadowDialog.getLatestDialog();
		if (terms != null && terms.isShowing()) {
			print(terms.getWindow().getDecorView(), "terms dialog");
			terms.findViewById(R.id.ly_item1).performClick();
			String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
			shadowOf(app()).grantPermissions(asked);
			int[] granted = new int[asked.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
		}
		Activity screen = next(Activity.class);
		print(screen);
		return screen;
	}

	/** Clicks the first visible view showing this text (or its clickable parent) and lets the app react. */
	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + text(activity));
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		pump();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		pump();
	}

	static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the latest toast, or null. */
	static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog while it shows, or null. */
	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Adds a doorbell through the Guide's "add by ID" page, as a user would, starting from the home
	 * screen; returns the home screen the app shows after binding.
	 */
	static Activity addDoorbell(Activity home, String id, String pwd, String name) {
		click(home, home.getString(R.string.text_add_doorbell));
		Activity guide = next(Activity.class);
		click(guide, R.id.page_two_ly3);
		click(guide, R.id.btn_page2_next);
		type(guide, R.id.edit_doorbell_id, id);
		type(guide, R.id.edit_doorbell_pwd, pwd);
		type(guide, R.id.edit_doorbell_newname, name);
		click(guide, R.id.btn_add_doorbell);
		waitFor(() -> dialog() != null && text(dialog().getWindow().getDecorView()).length() > 0
				&& !(dialog() instanceof android.app.ProgressDialog), 20000);
		print(dialog().getWindow().getDecorView(), "guide result");
		click(guide, R.id.btn_add_doorbell);
		Activity screen = next(Activity.class);
		print(screen);
		return screen;
	}

	static void print(Activity activity) {
		if (activity != null) {
			print(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		}
	}

	private static void print(View root, String name) {
		System.out.println("== " + name + ": " + text(root));
	}

	/** The text a user sees on a view and its children, separated by " | ". */
	static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.length() > 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
