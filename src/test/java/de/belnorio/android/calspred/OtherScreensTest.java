/*
 * Starts the help, licence, settings and monitor activities, each through an explicit intent, and
 * checks what they show. The help and licence texts are checked as rendered HTML: no raw "<" is
 * left and URL spans are present, and on the help page a LinkMovementMethod makes the links
 * respond to taps. The settings tests write default shared preferences before Preferences starts,
 * then read its summaries and its static getters, which fall back to defaults for unset or empty
 * values.
 */
package de.belnorio.android.calspred;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;
import de.belnorio.android.monitor.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume. The controller is returned so a
     * test can pause and resume the activity later.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(app, type)).setup();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Collects every URLSpan over the whole text; the text must be a Spanned for the cast to work.
     */
    private static URLSpan[] links(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class);
    }

    @Test
    public void helpShowsHtmlWithTappableLinks() {
        TextView help = start(Help.class).get().findViewById(R.id.help_content);
        assertTrue(help.getText().toString().startsWith("Help"));
        assertFalse(help.getText().toString().contains("<"));
        assertTrue(links(help).length > 0);
        assertTrue(links(help)[0].getURL().startsWith("https://"));
        assertTrue(help.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void licencesShowHtmlInHelpLayout() {
        TextView text = start(OpenSourceLicenses.class).get().findViewById(R.id.help_content);
        assertTrue(text.getText().toString().contains("Apache License, Version 2.0"));
        assertFalse(text.getText().toString().contains("<"));
        assertTrue(links(text).length > 0);
    }

    @Test
    public void settingsShowEverySettingWithValueSummaries() {
        // The empty integer limit is expected to fall back to the resource summary text, while the
        // set values show as their summaries.
        prefs().edit().putString("degreeType", "Deg").putString("maxFractionDigits", "3")
                .putString("maxIntegerDigits", "").commit();
        Preferences p = start(Preferences.class).get();
        ListPreference degree = (ListPreference) p.findPreference("degreeType");
        EditTextPreference fraction = (EditTextPreference) p.findPreference("maxFractionDigits");
        EditTextPreference integer = (EditTextPreference) p.findPreference("maxIntegerDigits");
        assertTrue(p.findPreference("softKeyBoard") instanceof CheckBoxPreference);
        assertEquals("Deg", degree.getSummary().toString());
        assertEquals("3", fraction.getSummary().toString());
        assertEquals(app.getString(R.string.max_integer_digits_summary), integer.getSummary().toString());
    }

    @Test
    public void summariesFollowChangesOnlyWhileResumed() {
        ActivityController<Preferences> controller = start(Preferences.class);
        Preferences p = controller.get();
        EditTextPreference fraction = (EditTextPreference) p.findPreference("maxFractionDigits");
        ListPreference degree = (ListPreference) p.findPreference("degreeType");
        String original = app.getString(R.string.max_fraction_digits_summary);
        // With nothing stored, the degree summary shows "Rad" and the fraction summary shows its
        // resource text.
        assertEquals("Rad", degree.getSummary().toString());
        assertEquals(original, fraction.getSummary().toString());

        // While the activity is resumed, each change updates its summary at once. Setting empty
        // text restores the resource summary.
        fraction.setText("5");
        degree.setValue("Grad");
        assertEquals("5", fraction.getSummary().toString());
        assertEquals("Grad", degree.getSummary().toString());
        fraction.setText("");
        assertEquals(original, fraction.getSummary().toString());

        // While paused, the stored value changes but the summary does not. The resume then
        // refreshes the summary to "7", and the getter parses the same value.
        controller.pause();
        fraction.setText("7");
        assertEquals(original, fraction.getSummary().toString());
        controller.resume();
        assertEquals("7", fraction.getSummary().toString());
        assertEquals(7, Preferences.getMaxFractionDigits(app));
    }

    @Test
    public void emptyOrUnsetSettingsGiveDefaults() {
        assertEquals("Rad", Preferences.getDegreeType(app));
        assertFalse(Preferences.getSoftKeyBoard(app));
        // An unset integer limit, like the empty fraction limit below, gives Integer.MAX_VALUE,
        // while a stored "4" parses to 4.
        assertEquals(Integer.MAX_VALUE, Preferences.getMaxIntegerDigits(app));
        prefs().edit().putString("maxFractionDigits", "").putString("maxIntegerDigits", "4").commit();
        assertEquals(Integer.MAX_VALUE, Preferences.getMaxFractionDigits(app));
        assertEquals(4, Preferences.getMaxIntegerDigits(app));
    }

    @Test
    public void monitorListsPersonsWithRefreshAndCategories() {
        // Each of the two rows shows a name, a refresh value of "1000" and a category spinner
        // holding every unitcategories entry in resource order.
        ListView list = start(Monitor.class).get().findViewById(R.id.monitor_entries);
        assertEquals(2, list.getCount());
        String[] categories = app.getResources().getStringArray(R.array.unitcategories);
        assertTrue(categories.length > 0);
        String[] names = {"Anna", "Bernd"};
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals("1000", ((TextView) row.findViewById(R.id.refresh)).getText().toString());
            Spinner category = row.findViewById(R.id.category);
            assertEquals(categories.length, category.getCount());
            assertEquals(categories[0], category.getItemAtPosition(0).toString());
        }
    }
}
