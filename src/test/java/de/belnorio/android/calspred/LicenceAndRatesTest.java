/*
 * Covers the licence check against a separately installed full version, the ad initialisation, and
 * the confirm, progress, toast and rate-download helpers, each on a freshly started calculator. In
 * these tests the full version counts only when a package with its name exists and carries the
 * same signature as the app; installFull sets both through Robolectric's package manager.
 * shownWindow forces the window visibility that ConfirmDialog and ProgressDialogRunner check
 * before they show anything. The SheetTest instance is released after every test.
 */
package de.belnorio.android.calspred;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.s.Initializer;
import com.google.android.gms.ads.s.d_2;

import de.belnorio.android.calspred.dialog.RateUpdateDialog;
import de.belnorio.android.calspred.currency.RatesDownloader;
import de.belnorio.android.calspredlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 24, 25 and the parts of job 20 that run without network. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndRatesTest {
    /**
     * Package name of the full version, used for both installing it and the expected store link.
     */
    private static final String FULL = "de.belnorio.android.calspred";
    private final SheetTest sheet = new SheetTest();

    @After
    public void release() {
        sheet.release();
    }

    /**
     * Idles the main looper after setup, so the work posted at startup, such as showing the
     * full-version offer, has run before the checks.
     */
    static Calculator start() {
        Calculator c = Robolectric.setupActivity(Calculator.class);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Robolectric never reports the window as shown; a device's window manager does. */
    static View shownWindow(Calculator c, boolean shown) {
        // Calls the hidden dispatchAppVisibility method by reflection on the decor view's parent
        // and then idles, so listeners for the visibility change run. It returns the result view
        // as a view attached to that window.
        ReflectionHelpers.callInstanceMethod(c.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, shown));
        ShadowLooper.idleMainLooper();
        return c.resultView;
    }

    static AlertDialog offer(Calculator c) {
        // Null when no fragment with this tag was added, as happens when access is allowed.
        RateUpdateDialog offer = (RateUpdateDialog) c.getSupportFragmentManager().findFragmentByTag("full version");
        return offer == null ? null : (AlertDialog) offer.getDialog();
    }

    static void installFull(String fullSignature) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Overwrites the signatures of the app's own installed package info in place. A full
        // version given the same signature string matches it; any other string gives
        // SIGNATURE_NO_MATCH.
        pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[] { new Signature("cafe") };
        PackageInfo full = new PackageInfo();
        full.packageName = FULL;
        full.signatures = new Signature[] { new Signature(fullSignature) };
        pm.installPackage(full);
    }

    // 24
    @Test
    public void lightBuildIsDeniedAndOffersFullVersionWhoseBuyButtonOpensStore() {
        Calculator c = start();
        assertFalse(Calculator.isAllowed(c.accessState()));
        AlertDialog offer = offer(c);
        assertTrue(offer.isShowing());
        // The positive button is expected to start an ACTION_VIEW intent for the store page of
        // FULL.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + FULL, store.getDataString());
    }

    @Test
    public void cancelOnlyClosesOffer() {
        Calculator c = start();
        AlertDialog offer = offer(c);
        // The negative button closes the offer and starts no activity.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(offer.isShowing());
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void fullVersionWithOtherSignatureStillDenies() {
        installFull("beef");
        Calculator c = start();
        assertEquals(PackageManager.SIGNATURE_NO_MATCH, c.accessState());
        assertTrue(offer(c).isShowing());
    }

    @Test
    public void fullVersionWithSameSignatureAllowsCellsBeyondB2() {
        installFull("cafe");
        // Column 2 and row 2 are named "C3". A long click puts that name into the input, and a
        // click sets it as the title and selects the cell.
        Calculator c = sheet.hold(start());
        assertTrue(Calculator.isAllowed(c.accessState()));
        assertNull(offer(c));
        SheetTest.cell(c, 2, 2).performLongClick();
        assertEquals("C3", SheetTest.input(c));
        SheetTest.cell(c, 2, 2).performClick();
        assertEquals("C3", c.getTitle().toString());
        assertTrue(SheetTest.cell(c, 2, 2).isSelected());
    }

    // 25
    @Implements(Initializer.class)
    public static class RecordingInitializer {
        static Context context;
        static d_2 listener;

        @Implementation
        protected static void initialize(Context c, d_2 l) {
            context = c;
            listener = l;
        }
    }

    @Test
    @Config(shadows = RecordingInitializer.class)
    public void startInitialisesAdSdkWithNoOpListener() {
        Calculator c = start();
        assertSame(c, RecordingInitializer.context);
        assertTrue(RecordingInitializer.listener instanceof NoOpAdListener);
    }

    // 20
    @Test
    public void confirmDialogRunsClickedButtonsHandlerOnlyWhileWindowShows() {
        Calculator c = start();
        // runs[0] counts positive-button handler calls and runs[1] counts negative-button handler
        // calls.
        int[] runs = new int[2];
        ConfirmDialog confirm = new ConfirmDialog(c.resultView, R.string.loadCurrencies, () -> runs[0]++,
                () -> runs[1]++);
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Before the window is shown, run() creates no dialog, so the latest dialog is still the
        // one from before.
        confirm.run();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        shownWindow(c, true);
        // Cumulative counts expected after the positive click and then the negative click.
        int[][] expected = { { 1, 0 }, { 1, 1 } };
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };
        for (int i = 0; i < 2; i++) {
            confirm.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c.getString(R.string.loadCurrencies), shadowOf(dialog).getMessage().toString());
            dialog.getButton(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertArrayEquals(expected[i], runs);
        }
    }

    @Test
    public void progressDialogShowsUpdatesAndClosesItselfAtMax() {
        Calculator c = start();
        int[] cancels = new int[1];
        // A maximum of 3; setProgress returns the runner, so the update can be chained with run().
        ProgressDialogRunner runner = new ProgressDialogRunner(shownWindow(c, true), "loading", 3);
        runner.setOnCancelListener(d -> cancels[0]++);
        runner.run();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(3, dialog.getMax());
        runner.setProgress(2).run();
        assertEquals(2, dialog.getProgress());
        assertFalse(runner.isAborted());
        // Reaching the maximum closes the dialog and marks the runner aborted.
        runner.setProgress(3).run();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(runner.isAborted());
        // the close at max is reported as a dismissal
        assertEquals(1, cancels[0]);
    }

    @Test
    public void progressDialogReportsCancelAndDismissalAndAbortsWithoutWindow() {
        Calculator c = start();
        int[] cancels = new int[1];
        ProgressDialogRunner runner = new ProgressDialogRunner(shownWindow(c, true), "loading", 3);
        runner.setOnCancelListener(d -> cancels[0]++);
        runner.run();
        // A user cancel counts once and aborts the runner.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, cancels[0]);
        assertTrue(runner.isAborted());
        // A runner made against a hidden window is already aborted when it is constructed.
        ProgressDialogRunner hidden = new ProgressDialogRunner(shownWindow(c, false), "loading", 3);
        assertTrue(hidden.isAborted());
    }

    @Test
    public void messageTaskToastsOnMainThreadAndFromOthers() throws Exception {
        Calculator c = start();
        // A 2000 ms duration is expected to map to LENGTH_SHORT and a 3500 ms one to LENGTH_LONG.
        // On the main thread the toast appears at once.
        new MessageTask(c.resultView, "short", 2000).run();
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        Thread other = new Thread(new MessageTask(c.resultView, "long", 3500));
        other.start();
        other.join();
        // From another thread the toast is posted to the main looper, so it appears only after
        // idling.
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void failedRateCheckShowsItsMessageOnce() {
        Calculator c = start();
        int before = ShadowToast.shownToastCount();
        // Sends HTTPS connections through a proxy on local port 1, so the download fails without
        // network. The properties are JVM-wide and are cleared in finally so they do not leak into
        // later tests.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        try {
            new RatesDownloader(c.resultView, c.handler).run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        ShadowLooper.idleMainLooper();
        // The failure is expected to show exactly one toast.
        assertEquals(before + 1, ShadowToast.shownToastCount());
    }
}
