/*
 * Static helpers that share no state beyond two constants. They cover a reversible cache encoding
 * built on one AES key, colour parsing, alert and error dialogs, and small view, keyboard and unit
 * conversions. They also include a key-based Comparator and wrappers that turn a
 * NullPointerException into a log line or a fallback value.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import rx.functions.Func0;
import rx.functions.Func1;
import timber.log.Timber;

public final class Utils {
    /** marks what encrypt wrote */
    private static final String ENCRYPTED_PREFIX = "enc1:";
    /**
     * AES accepts only 16, 24 or 32 key bytes, so a string of any other UTF-8 length makes every
     * crypt call throw.
     */
    private static final SecretKeySpec CACHE_KEY =
            new SecretKeySpec("brivivel.cache.k".getBytes(StandardCharsets.UTF_8), "AES");

    private Utils() {
    }

    /**
     * Only text starting with the prefix counts; null and plain text answer false, so callers can
     * tell encrypt's output from plain values.
     */
    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(ENCRYPTED_PREFIX);
    }

    public static String encrypt(String text) {
        // Null text throws. NO_WRAP keeps the Base64 on one line after the prefix.
        byte[] bytes = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        return ENCRYPTED_PREFIX + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        // Expects isEncrypted to hold: the prefix is cut by its length without a check, then the
        // rest is Base64-decoded and deciphered.
        byte[] bytes = Base64.decode(text.substring(ENCRYPTED_PREFIX.length()), Base64.NO_WRAP);
        return new String(crypt(Cipher.DECRYPT_MODE, bytes), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] bytes) {
        try {
            // A new Cipher is made on each call, so no two calls share one. Any failure, bad
            // padding included, becomes an IllegalStateException.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, CACHE_KEY);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new IllegalStateException("cache cipher failed", e);
        }
    }

    /** the colour a "#rrggbb" string names, or -1 when it names none */
    public static int getColor(Context context, String color) {
        try {
            // Any RuntimeException from parsing, such as IllegalArgumentException for an unknown
            // name, gives -1.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, null, message);
    }

    /** Logs the error and shows the user the message. */
    public static void userError(Context context, Throwable throwable, String message, String logMessage,
                                 DialogInterface.OnDismissListener onDismiss) {
        // The error is logged before the dialog shows; a null onDismiss just lets the dialog
        // close.
        Timber.e(throwable, logMessage);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public static void userError(Context context, Throwable throwable, String message, String logMessage) {
        userError(context, throwable, message, logMessage, null);
    }

    public static boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void requestFocusAndKeyboard(View view) {
        view.requestFocus();
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void setValueIfEmpty(String value, EditText editText) {
        // Text already in the field is kept; only an empty or null field gets the value.
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setText(value);
        }
    }

    public static void hideView(View view, boolean hide) {
        view.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public static int dipToPixels(Context context, float dip) {
        // applyDimension scales by the display density and the cast truncates: at density 1.5, 10
        // dip gives 15, while 1.5 dip gives 2.25 and so 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static <T, K extends Comparable<K>> Comparator<T> compareBy(Func1<T, K> key) {
        // The key is computed afresh for both sides of each comparison; with String::length, "ab"
        // sorts before "abc" because 2 compared to 3 is negative.
        return (left, right) -> key.call(left).compareTo(key.call(right));
    }

    /** Runs the action; a NullPointerException on the way means there was nothing to act on. */
    public static void nullSafe(Runnable action) {
        try {
            // Only NullPointerException is caught; work done before it stays done, and other
            // exceptions propagate.
            action.run();
        } catch (NullPointerException e) {
            Timber.d("nothing to act on: %s", e.getMessage());
        }
    }

    /** The function's value, or the fallback when a NullPointerException stops it. */
    public static <T> T nullSafe(Func0<T> function, T fallback) {
        try {
            // Other exceptions still propagate; only a NullPointerException yields the fallback.
            return function.call();
        } catch (NullPointerException e) {
            return fallback;
        }
    }
}
