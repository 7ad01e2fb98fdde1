/*
 * Robolectric tests of PopupManager. One test swaps the app's signing certificate and expects
 * checkForAds to return false and finish the activity. The other shows the upgrade dialog, presses
 * its button, and expects a store page intent carrying the package id, with a new dialog still on
 * screen.
 */
package com.obvorix.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

	@Test
	public void aCertificateThatDoesNotMatchFinishesTheActivity() {
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Overwrites the signatures in Robolectric's package record for this app, so the check
		// reads a certificate the test expects not to match.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
		// One single-element array is reused for every int[] argument, since the test only varies
		// the certificate.
		int[] none = {0};

		assertFalse(PopupManager.checkForAds(game, none, none, none, none, none, none, none, 0));
		assertTrue(game.isFinishing());
	}

	@Test
	public void upgradeDialogOpensTheStoreAndComesBack() {
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		PopupManager.ShowNonCancelllableUpgradeDialog(game, "Update", "A new version is out", "Upgrade", "com.example.game");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Update", shadowOf(dialog).getTitle().toString());
		assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
		assertEquals("Upgrade", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks queued on the main looper, so whatever the click posted has happened
		// before the started activity and the dialogs are read.
		ShadowLooper.idleMainLooper();

		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		Uri page = store.getData();
		// The store page is matched only through its id query parameter, which must equal the
		// package name given to the dialog.
		assertEquals("com.example.game", page.getQueryParameter("id"));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog object that is showing means the button puts up a new dialog rather
		// than leaving the old one.
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());
	}
}
