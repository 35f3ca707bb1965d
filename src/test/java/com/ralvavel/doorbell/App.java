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
