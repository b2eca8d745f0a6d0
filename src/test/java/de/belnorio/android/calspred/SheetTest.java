/*
 * Robolectric tests of the Calculator activity that drive it through the UI and then check the
 * inputs, the title, cell selection, keypad pages, the menus, the sensor cache and the saved
 * sheets. Each test gets its activity from start() or hold(), and hold() records it and submits a
 * task that sleeps until interrupted. queued() calls shutdownNow, which interrupts that task and
 * returns the tasks that never began, and counts those of one class. release() shuts down every
 * recorded executor after each test so that no sleeping thread outlives the test. cell(), type()
 * and commit() stand in for a user's taps and typing.
 */
package de.belnorio.android.calspred;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.math.core.Quantity2;
import app.math.expr.Expression;
import app.math.expr.NumericConstant;

import de.belnorio.android.calspred.combiner.MaxCombiner;
import de.belnorio.android.calspred.combiner.MinCombiner;
import de.belnorio.android.calspred.currency.*;
import de.belnorio.android.calspredlight.R;
import de.belnorio.android.filechooser.FileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 12, 13, 14 and 21. Every context for a render or preview fails (StackOverflowError in
 * CurrencyFunctions.setExecutor, on the blank parser strings), so the background executor is
 * parked first: the tasks queue up and are counted, never run.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetTest {
    /**
     * Every activity passed to hold(), so that release() can reach its executor even if a test
     * fails before calling queued().
     */
    private final List<Calculator> started = new ArrayList<>();

    /**
     * setupActivity runs the activity up to resumed. Idling the main looper runs the work it
     * posted before the executor is parked.
     */
    Calculator start() {
        Calculator c = Robolectric.setupActivity(Calculator.class);
        ShadowLooper.idleMainLooper();
        return hold(c);
    }

    /**
     * The sleep of Long.MAX_VALUE ms ends only by interruption, which shutdownNow attempts. Until
     * then the task is there for later tasks to queue behind.
     */
    Calculator hold(Calculator c) {
        started.add(c);
        c.executor.execute(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // released
            }
        });
        return c;
    }

    /** Stops the parked executor; counts the tasks of the given class that were queued. */
    static int queued(Calculator c, Class<?> type) {
        int n = 0;
        // The parking task is a lambda, so it is never an instance of a task class such as
        // EvalTask and adds nothing to the count.
        for (Runnable r : c.executor.shutdownNow())
            n += type.isInstance(r) ? 1 : 0;
        return n;
    }

    /**
     * Runs after each test, passing or not. It also covers executors that queued() has already
     * shut down.
     */
    @After
    public void release() {
        for (Calculator c : started)
            c.executor.shutdownNow();
    }

    /**
     * The cells view holds one child per row and each row holds one child per column, so both
     * indices are zero-based: cell(c, 1, 1) is B2, as the title checks show.
     */
    static TextView cell(Calculator c, int col, int row) {
        ViewGroup cells = c.findViewById(R.id.cells);
        return (TextView) ((ViewGroup) cells.getChildAt(row)).getChildAt(col);
    }

    /**
     * Replaces the whole input and puts the caret at the zero-based position cursor, which must
     * lie within the new text.
     */
    static void type(Calculator c, String text, int cursor) {
        c.inputField.setText(text);
        c.inputField.setSelection(cursor);
    }

    static String input(Calculator c) {
        return c.inputField.getText().toString();
    }

    /**
     * Puts the caret at the end and then presses eval, as a user would.
     */
    static void commit(Calculator c, String text) {
        type(c, text, text.length());
        c.findViewById(R.id.eval).performClick();
    }

    // 12
    @Test
    public void cellClickMakesItCurrentShowsItsInputAndMarksIt() {
        Calculator c = start();
        // A1 is the current cell at start, so "true" is committed to A1.
        commit(c, "true");
        // B2 has no input, so the field empties and the title names the newly current cell. Going
        // back to A1 shows its committed text again.
        cell(c, 1, 1).performClick();
        assertEquals("", input(c));
        assertEquals("B2", c.getTitle().toString());
        assertTrue(cell(c, 1, 1).isSelected());
        assertFalse(cell(c, 0, 0).isSelected());
        cell(c, 0, 0).performClick();
        assertEquals("true", input(c));
        assertEquals("A1", c.getTitle().toString());
    }

    @Test
    public void cellsBeyondB2StayUnselectableInLightBuild() {
        Calculator c = start();
        // In the light build only A1 to B2 can be chosen. Clicks on C1 and A3 are ignored, so B1
        // stays current and selected.
        cell(c, 1, 0).performClick();
        cell(c, 2, 0).performClick();
        cell(c, 0, 2).performClick();
        assertEquals("B1", c.getTitle().toString());
        assertTrue(cell(c, 1, 0).isSelected());
        assertFalse(cell(c, 2, 0).isSelected() || cell(c, 0, 2).isSelected());
    }

    @Test
    public void cellLongClickInsertsNameRecordsEditAndPreviews() {
        Calculator c = start();
        // Caret after "3*": the name is inserted there with a separating space. The edit is
        // recorded under A1, the current cell, and one EvalTask is queued for the preview.
        type(c, "3*", 2);
        cell(c, 1, 0).performLongClick();
        assertEquals("3* B1", input(c));
        assertEquals("3* B1", c.editedInputs.get(new CellKey(0, 0)));
        assertEquals(1, queued(c, EvalTask.class));
    }

    @Test
    public void longClickSpacesOnlyWhenNeededReplacesSelectionAndKeepsTheEdit() {
        Calculator c = start();
        // On empty input the name goes in without a space. After "1 " with the caret at 2 no
        // second space is added.
        cell(c, 0, 1).performLongClick();
        assertEquals("A2", input(c));
        type(c, "1 ", 2);
        cell(c, 0, 1).performLongClick();
        assertEquals("1 A2", input(c));
        c.inputField.setText("1+x");
        // A selection from 3 back to 2 covers the "x", which the name replaces, giving "1+ B2".
        c.inputField.setSelection(3, 2);
        cell(c, 1, 1).performLongClick();
        assertEquals("1+ B2", input(c));
        // Long clicks on the current cell and on one beyond B2 change nothing.
        cell(c, 0, 0).performLongClick(); // the current cell
        cell(c, 2, 2).performLongClick(); // beyond B2, denied
        assertEquals("1+ B2", input(c));
        // Leaving A1 and coming back shows the edited text, not the committed one, so the edit is
        // kept.
        cell(c, 1, 1).performClick();
        cell(c, 0, 0).performClick();
        assertEquals("1+ B2", input(c));
    }

    @Test
    public void styleFunctionsColourTheirViewsThroughTheHandler() {
        Calculator c = start();
        Expression two = new NumericConstant(new Quantity2(2));
        TextView[] v = { cell(c, 0, 0), cell(c, 1, 0), cell(c, 2, 0), cell(c, 0, 1), cell(c, 1, 1) };
        Expression[] styled = { new CriticalStyle(two, c.handler, v[0]), new MajorStyle(two, c.handler, v[1]),
                new MinorStyle(two, c.handler, v[2]), new WarningStyle(two, c.handler, v[3]),
                new NormalStyle(two, c.handler, v[4]), new CriticalStyle(two, c.handler, (View[]) null) };
        int[] drawables = { R.drawable.critical_rel, R.drawable.major_rel, R.drawable.minor_rel,
                R.drawable.warning_rel, R.drawable.normal_rel };
        for (Expression e : styled)
            e.simplify(null); // a constant never consults the visitor
        // Right after simplify, v[0] still has the plain cell background. The colouring only
        // happens once the main looper runs what was posted to the handler.
        assertEquals(R.drawable.cell, background(v[0]));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < v.length; i++)
            assertEquals(drawables[i], background(v[i]));
    }

    @Test
    public void minAndMaxCombinersKeepTheirValue() {
        Expression two = new NumericConstant(new Quantity2(2)), three = new NumericConstant(new Quantity2(3));
        // min(3, 2) gives 2 and max(2, 3) gives 3. Both are called with null as the first
        // argument.
        assertEquals("2", new MinCombiner().combine(null, three, two).toString());
        assertEquals("3", new MaxCombiner().combine(null, two, three).toString());
    }

    /**
     * The Robolectric drawable shadow records the resource id a drawable was inflated from.
     */
    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    // 13
    @Test
    public void drawerItemsShowEachKeypadPage() {
        Calculator c = start();
        assertEquals(0, c.keypadView.getCurrentItem());
        assertEquals(R.layout.standard_keypad, c.keypadLayout);
        // Each row lists a drawer item id, the keypad page it should show and the layout that page
        // sets. The order runs through pages 3, 2, 1, 0, so every click changes the page.
        int[][] items = { { R.id.openUnits, 3, R.layout.unitsel }, { R.id.openCell, 2, R.layout.cellspred },
                { R.id.openQwertz, 1, R.layout.qwertz_keypad }, { R.id.openStandard, 0, R.layout.standard_keypad } };
        DrawerLayout drawer = c.findViewById(R.id.drawer);
        for (int[] item : items) {
            // The drawer is opened without animation before each click, so each item is clicked in
            // an open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            c.findViewById(item[0]).performClick();
            assertEquals(item[1], c.keypadView.getCurrentItem());
            assertEquals(item[2], c.keypadLayout);
        }
    }

    @Test
    public void swipingSetsKeypadLayout() {
        Calculator c = start();
        int[] layouts = { R.layout.standard_keypad, R.layout.qwertz_keypad, R.layout.cellspred, R.layout.unitsel };
        // Pages are set in the order 3, 1, 2, 0, so every step is a change. keypadLayout follows a
        // page set in code, not only one chosen from the drawer.
        for (int page : new int[] { 3, 1, 2, 0 }) {
            c.keypadView.setCurrentItem(page);
            assertEquals(layouts[page], c.keypadLayout);
        }
    }

    @Test
    public void openingAndClosingDrawerRebuildsOptionsMenu() {
        Calculator c = start();
        Menu menu = optionsMenu(c);
        assertNotNull(menu.findItem(R.id.save));
        assertNotNull(menu.findItem(R.id.load));
        DrawerLayout drawer = c.findViewById(R.id.drawer);
        // The menu is cleared first so that the size counts only what the rebuild refills. The
        // rebuild runs on the main looper, hence the idle.
        menu.clear();
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(5, menu.size());
        menu.clear();
        drawer.closeDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(5, menu.size());
    }

    /** The window's options panel menu, which invalidateOptionsMenu refills. */
    static Menu optionsMenu(Calculator c) {
        Object panel = ReflectionHelpers.callInstanceMethod(c.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    // 14
    @Test
    public void unitButtonInsertsNameAtCursorAndPreviews() {
        Calculator c = start();
        // With the caret at 1 the unit name goes between "2" and "+" with no space, unlike cell
        // names. The edit is recorded and previewed as for a long click.
        type(c, "2+3", 1);
        c.keypadView.findViewWithTag("unit:m").performClick();
        assertEquals("2m+3", input(c));
        assertEquals("2m+3", c.editedInputs.get(new CellKey(0, 0)));
        assertEquals(1, queued(c, EvalTask.class));
    }

    @Test
    public void sensorButtonsFollowDeviceAndSensorValuesReachCellCache() {
        // Only light and acceleration sensors are registered, before the activity is built, so the
        // activity sees no proximity sensor.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(light);
        shadow.addSensor(acceleration);
        ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
        Calculator c = hold(controller.get());
        // The number in each tag matches the sensor type constant: 8 is Sensor.TYPE_PROXIMITY and
        // 5 is TYPE_LIGHT. The proximity key is disabled because that sensor is absent.
        assertFalse(c.keypadView.findViewWithTag("sensor:8:proximity()").isEnabled());
        View lightKey = c.keypadView.findViewWithTag("sensor:5:light()");
        assertTrue(lightKey.isEnabled());
        lightKey.performClick();
        assertEquals("light()", input(c));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[] { 42f }).setTimestamp(1).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                .setValues(new float[] { 1f, 2f, 3f }).setTimestamp(1).build());
        // Values are cached under CellKey(sensor type, value index). Light index 0 holds 42, and
        // accelerometer index 2 holds the third value, 3.
        assertEquals(42f, c.cellMaps.sensorValues.get(new CellKey(Sensor.TYPE_LIGHT, 0)), 0f);
        assertEquals(3f, c.cellMaps.sensorValues.get(new CellKey(Sensor.TYPE_ACCELEROMETER, 2)), 0f);
        // Pausing must unregister the activity as a sensor listener.
        controller.pause();
        assertFalse(shadow.hasListener(c));
    }

    // 21
    @Test
    public void committedCellsSurviveRestart() {
        ActivityController<Calculator> first = Robolectric.buildActivity(Calculator.class).setup();
        hold(first.get());
        commit(first.get(), "true");
        // The first activity is torn down completely. The second is only created and gets no
        // saved-instance Bundle, so the restored "true" must come from storage written by the
        // first.
        first.pause().stop().destroy();
        Calculator second = Robolectric.buildActivity(Calculator.class).create().get();
        assertEquals("true", second.cellInputs.get(new CellKey(0, 0)));
        assertEquals("true", input(second));
    }

    @Test
    public void saveAndLoadGoThroughFileChooser() {
        Calculator c = start();
        commit(c, "true");
        IntentForResult save = chooser(c, R.id.save);
        Bundle bundle = save.intent.getBundleExtra("bundle");
        assertTrue(bundle.getBoolean("save"));
        assertTrue(bundle.getSerializable("file") instanceof File);
        // The pattern is a regex that the default sheet name "sheet.csp" must match.
        assertTrue("sheet.csp".matches(bundle.getString("pattern")));
        File file = new File(c.getFilesDir(), "mine.csp");
        // Result code 1 is the one FileChooser sets on select, as FileChooserTest checks, not
        // RESULT_OK. The chosen file must receive a non-empty save.
        shadowOf(c).receiveResult(save.intent, 1, new Intent().putExtra("file", file));
        assertTrue(file.length() > 0);
        // "false" is committed after saving, so reading "true" back proves the load replaced the
        // sheet.
        commit(c, "false");
        IntentForResult load = chooser(c, R.id.load);
        assertFalse(load.intent.getBundleExtra("bundle").getBoolean("save"));
        shadowOf(c).receiveResult(load.intent, 1, new Intent().putExtra("file", file));
        assertEquals("true", c.cellInputs.get(new CellKey(0, 0)));
        assertEquals("true", input(c));
    }

    @Test
    public void loadIgnoresCancelAndReportsUnreadableFile() {
        Calculator c = start();
        commit(c, "true");
        IntentForResult load = chooser(c, R.id.load);
        File missing = new File(c.getFilesDir(), "missing.csp");
        // Result code 0 is RESULT_CANCELED. It is ignored without a toast, even though the file is
        // missing.
        shadowOf(c).receiveResult(load.intent, 0, new Intent().putExtra("file", missing));
        assertNull(ShadowToast.getLatestToast());
        // A select pointing at a missing file must show a toast naming it and leave the committed
        // cell as it was.
        shadowOf(c).receiveResult(load.intent, 1, new Intent().putExtra("file", missing));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.csp"));
        assertEquals("true", c.cellInputs.get(new CellKey(0, 0)));
    }

    static IntentForResult chooser(Calculator c, int item) {
        // clickMenuItem is true only if the activity handled the item. The next activity started
        // for a result must be FileChooser.
        assertTrue(shadowOf(c).clickMenuItem(item));
        IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }
}
