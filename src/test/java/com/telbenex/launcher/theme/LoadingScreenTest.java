/*
 * Robolectric tests of the loading screen that MainActivity shows and of the EU agreement dialog
 * it can raise. Frames are paused, and run() moves the main looper forward in 16 ms steps, so
 * animators advance one frame at a time. drawnText reads back the percent and label the view
 * paints. Each test sets the SIM country, steps time, and checks the label, whether a dialog is
 * shown, the stored agreement and when the activity finishes.
 */
package com.telbenex.launcher.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.launcher.cmbase.utils.EuropeUnionUtils;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.AgreementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Records listener callbacks in order. JUnit makes a new instance for each test, so the list
	 * starts empty.
	 */
	private final List<String> told = new ArrayList<>();

	@Before
	public void stepFrames() {
		// Paused, the choreographer fires frame callbacks only as looper time is advanced, which
		// ties animation progress to run().
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Rounds up to whole 16 ms frames. For example, run(250) takes 16 steps, 256 ms, and run(600)
	 * takes 38 steps, 608 ms.
	 */
	private static void run(long millis) {
		for (long time = 0; time < millis; time += 16) {
			shadowMainLooper().idleFor(Duration.ofMillis(16));
		}
	}

	private void setSimCountry(String iso) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	private SharedPreferences agreement() {
		return context.getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
	}

	private static LoadingProgressView loadingView(Activity activity) {
		// MainActivity passes the view to setContentView, so it is the first child of the content
		// frame.
		return (LoadingProgressView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The percent and the label, as the view draws them. */
	private static List<String> drawnText(Activity activity) {
		final List<String> texts = new ArrayList<>();
		LoadingProgressView view = loadingView(activity);
		// The bitmap matches the view's size, so the view must already be laid out, because
		// createBitmap rejects a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Texts are kept in draw order: the percent is at index 0 and the label at index
				// 1.
				texts.add(text);
			}
		});
		return texts;
	}

	private MainActivity startWithAgreeListener() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The listener is set before the 500 ms intro ends, so it is in place before the dialog
		// can appear.
		loadingView(activity).setAgreeListener(new AgreementDialog.AgreementListener() {
			@Override
			public void onAgree() {
				told.add("agree");
			}

			@Override
			public void onDismiss() {
				told.add("dismiss");
			}
		});
		return activity;
	}

	@Test
	public void outsideTheEuTheScreenRunsToTheEndAndCloses() {
		setSimCountry("us");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(250);
		assertEquals(context.getString(R.string.loading_step1), drawnText(activity).get(1));
		// 864 ms in total. A non-EU run reaches 100% and the final label, then finishes with no
		// dialog.
		run(600);
		assertEquals(Arrays.asList("100%", context.getString(R.string.loading_step3)), drawnText(activity));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void anEuUserWhoAgreesIsRememberedAndTheScreenCompletes() {
		setSimCountry("de");
		MainActivity activity = startWithAgreeListener();
		// 608 ms is past the 500 ms intro, so the dialog is up.
		run(600);
		AgreementDialog dialog = (AgreementDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.agreement_app_name)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.agreement_logo)).getDrawable());

		dialog.findViewById(R.id.agree_button).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(agreement().getBoolean("isAgreeEuropeUnionProtocol", false));
		// At 2512 ms after agreeing, the label is the last step but the screen is not done. By
		// 5120 ms it has finished.
		run(2500);
		assertEquals(context.getString(R.string.loading_step3), drawnText(activity).get(1));
		assertFalse(activity.isFinishing());
		run(2600);
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("agree"), told);

		// A second launch reads the stored agreement, so the shown-dialog count stays at the one
		// from the first launch.
		Robolectric.buildActivity(MainActivity.class).setup();
		run(600);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backDismissesTheDialogAndTheScreenCompletesWithStep2() {
		setSimCountry("fr");
		MainActivity activity = startWithAgreeListener();
		run(600);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back goes to the loading view first. It closes the dialog, not the activity.
		activity.onBackPressed();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// 160 ms after the dismiss, the step-2 label is drawn. By 368 ms the activity is
		// finishing.
		run(150);
		assertEquals(context.getString(R.string.loading_step2), drawnText(activity).get(1));
		run(200);
		assertTrue(activity.isFinishing());
		// Closing with back sends nothing to the listener set in startWithAgreeListener.
		assertEquals(Arrays.asList(), told);
		assertFalse(agreement().getBoolean("isAgreeEuropeUnionProtocol", false));
	}

	@Test
	public void backWithoutTheDialogIsTheActivitysOwn() {
		setSimCountry("us");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no dialog open, the view lets the activity's own back handling finish it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theCountryIsTheSimsElseTheNetworksElseTheLocales() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Locale locale = Locale.getDefault();
		// The default locale is global to the JVM, so finally restores it for later tests.
		try {
			setSimCountry("us");
			shadowOf(telephonyManager).setNetworkCountryIso("de");
			// The SIM country wins over the network's, and "us" is uppercased before the lookup.
			assertFalse(EuropeUnionUtils.isEuropeUnion(context));
			setSimCountry("");
			assertTrue(EuropeUnionUtils.isEuropeUnion(context));
			shadowOf(telephonyManager).setNetworkCountryIso("");
			// With both telephony values empty, the locale's country decides: IT is listed and GB
			// is not.
			Locale.setDefault(Locale.ITALY);
			assertTrue(EuropeUnionUtils.isEuropeUnion(context));
			Locale.setDefault(Locale.UK);
			assertFalse(EuropeUnionUtils.isEuropeUnion(context));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aUserWhoAgreedBeforeSeesNoDialogAndAFiveSecondPhase() {
		setSimCountry("de");
		// commit() writes synchronously, so the activity sees the agreement from its first read.
		agreement().edit().putBoolean("isAgreeEuropeUnionProtocol", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(3500);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(context.getString(R.string.loading_step3), drawnText(activity).get(1));
		assertFalse(activity.isFinishing());
		run(2100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startProgressDuringTheAgreedPhaseSkipsToTheEnd() {
		// Seeking an animator to 5000 ms needs the clock past 5 s.
		run(5000);
		setSimCountry("de");
		MainActivity activity = startWithAgreeListener();
		run(600);
		ShadowDialog.getLatestDialog().findViewById(R.id.agree_button).performClick();
		run(1000);
		// A second startProgress in the agreed phase jumps to the end. It calls the new listener
		// synchronously, after the earlier "agree".
		loadingView(activity).startProgress(new LoadingProgressView.OnCompleteListener() {
			@Override
			public void onComplete() {
				told.add("complete");
			}
		});
		assertEquals(Arrays.asList("agree", "complete"), told);
		// Four frames, 64 ms, are enough for the jump to draw 100% and finish the activity.
		run(50);
		assertEquals("100%", drawnText(activity).get(0));
		assertTrue(activity.isFinishing());
	}
}
