package com.brivivel.android.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brivivel.android.app.activities.ModalActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import rx.Observable;
import rx.observers.TestSubscriber;
import standin.AnalyticsServer;
import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-ins, opens screens in ModalActivity and waits for the app's async work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** the backend stand-in, fresh */
    public static BackendServer backend() throws Exception {
        AnalyticsServer.start();
        BackendServer server = BackendServer.start();
        server.reset();
        return server;
    }

    public static ActivityController<ModalActivity> controller(Fragment fragment) {
        // Without a fragment the intent is a plain launch, as from the launcher.
        Intent intent = fragment == null ? new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                : ModalActivity.intent(RuntimeEnvironment.getApplication(), fragment);
        // setup() runs create, start and resume; idle then runs the main-thread work they posted.
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static ModalActivity open(Fragment fragment) {
        return controller(fragment).get();
    }

    /** Clicks, then runs the frame: ButterKnife takes one click a frame, in every test. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void idle() {
        // Runs only tasks already queued on the main looper and does not wait for other threads;
        // use await for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // Wall-clock deadline of 10_000 ms, checked between 10 ms naps, so io-thread results can
        // post back.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Subscribes, and waits for the values, or for the end. */
    public static <T> TestSubscriber<T> await(Observable<T> observable, int values) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // Stops on the count, an error or completion. A count never reached, such as 99, waits for
        // the end.
        await(() -> subscriber.getValueCount() >= values || !subscriber.getOnErrorEvents().isEmpty()
                || subscriber.getCompletions() > 0);
        return subscriber;
    }

    /** the message of the dialog showing now, or null */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog, and only while it shows; a dismissed one gives null.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
