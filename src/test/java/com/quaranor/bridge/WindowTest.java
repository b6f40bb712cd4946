/*
 * Exercises BsBridge's window and view helpers on Robolectric activities. showDialog's buttons and
 * URL launch, back interception, bar colours and light-bar flags for dark and light themes, system
 * dark mode detection, view tints, compound images with sizes in dp, two-line text with a bold
 * first line, shrinking a button row's text until it fits, and delayed keyboard hiding. Several
 * helpers take effect only once the main looper has run their posted work, so tests idle it, or
 * idle it for a set time, before checking.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 13 and 14: the system dialog, window and view helpers. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    /**
     * Runs whatever is due on the main looper without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogOkOpensTheUrlAndCancelShowsOnlyWithText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty cancel text hides the negative button; the OK button gets a URL to open.
        BsBridge.showDialog(activity, "Update", "A new version is ready.", "Download",
                "https://example.com/download", "", false);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Idling after the click lets the view intent start, and its data string must be the given
        // URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.com/download",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With a cancel text ("Later") the negative button is visible.
        BsBridge.showDialog(activity, "Note", "Text", "OK", "", "Later", true);
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void backIsSwallowedOnlyOnAComponentActivity() {
        // A ComponentActivity has a back dispatcher, so after interceptBack a back press does not
        // finish it.
        ComponentActivity component = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        BsBridge.interceptBack(component);
        component.onBackPressed();
        assertFalse(component.isFinishing());

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity offers no dispatcher, so back keeps its default and finishes it.
        BsBridge.interceptBack(plain);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void windowThemeAndDarkMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Dark mode: status bar 0xFF121212 with the light-status-bar flag cleared; light mode:
        // white navigation bar with the light-navigation-bar flag set.
        BsBridge.applyWindowTheme(activity, true);
        assertEquals(0xFF121212, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        BsBridge.applyWindowTheme(activity, false);
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
        flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        assertFalse(BsBridge.isSystemDarkMode(activity));
        // The night qualifier applies to activities built afterwards, so a fresh activity is built
        // to read it.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(BsBridge.isSystemDarkMode(
                Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void viewHelpers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBox box = new CheckBox(activity);
        // On a CheckBox the checked state gets the first colour and every other state the second;
        // on a plain View only the background tint is set, with the second colour as default.
        BsBridge.tintView(box, 0xFF1976D2, 0xFF757575);
        assertEquals(0xFF1976D2, box.getButtonTintList().getColorForState(
                new int[] {android.R.attr.state_checked}, 0));
        assertEquals(0xFF757575, box.getButtonTintList().getDefaultColor());
        View plain = new View(activity);
        BsBridge.tintView(plain, 0xFF1976D2, 0xFF757575);
        assertEquals(0xFF757575, plain.getBackgroundTintList().getDefaultColor());

        Button button = new Button(activity);
        // Position 1 is the top compound drawable (index 1 of left, top, right, bottom), sized 24
        // dp times the display density, rounded; an unknown image name or position 4 fails.
        assertTrue(BsBridge.setViewImage(button, "ic_stat_scan", true, 1, 24, 0, 4));
        Drawable top = button.getCompoundDrawables()[1];
        int px = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        assertEquals(px, top.getBounds().width());
        assertEquals(px, top.getBounds().height());
        assertFalse(BsBridge.setViewImage(button, "no_such_image", false, 0, 24, 0, 4));
        assertFalse(BsBridge.setViewImage(button, "ic_stat_scan", false, 4, 24, 0, 4));

        // The two lines are joined with '\n' and a bold span covers the first line, "Scan" at 0 to
        // 4; an empty second line leaves the first alone with no newline.
        BsBridge.setTwoLineText(button, "Scan", "with the camera", 16, 12, 0xFF000000, 0xFF757575);
        assertEquals("Scan\nwith the camera", button.getText().toString());
        StyleSpan[] bold = ((Spanned) button.getText()).getSpans(0, 4, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        BsBridge.setTwoLineText(button, "Scan", "", 16, 12, 0xFF000000, 0xFF757575);
        assertEquals("Scan", button.getText().toString());
    }

    @Test
    public void buttonRowShrinksUntilTheTextsFit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        Button[] buttons = new Button[3];
        for (int i = 0; i < 3; i++) {
            buttons[i] = new Button(activity);
            // Three equal-weight buttons; the middle one holds 300 'W' (a NUL-filled char array
            // with every NUL replaced), too wide at any size.
            buttons[i].setText(i == 1 ? new String(new char[300]).replace('\0', 'W') : "OK");
            row.addView(buttons[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        activity.setContentView(row);
        // Starts at 18 sp with a floor of 10 sp; the long text never fits, so all three buttons
        // end at the floor, one line each.
        BsBridge.fitButtonRow(buttons[0], buttons[1], buttons[2], 18, 10);
        // Two seconds let the layout passes and posted shrink steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getTextSize is in pixels, so the 10 sp floor is converted the same way for comparison.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                activity.getResources().getDisplayMetrics());
        for (Button button : buttons) {
            assertEquals(min, button.getTextSize(), 0.01);
            assertEquals(1, button.getMaxLines());
        }
    }

    @Test
    public void keyboardIsHiddenAfterTheDelay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that hiding it can be seen.
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);
        // With a 300 ms delay it is still visible at 200 ms and gone by 400 ms.
        BsBridge.hideKeyboardLater(activity, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
