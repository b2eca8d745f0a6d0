/*
 * Drives the calculator activity's keypad, navigation row, input field and popup through
 * Robolectric clicks, long clicks and touch events. It then checks the input text and selection,
 * the stored cell inputs, the history and the expressions queued for evaluation. Each test starts
 * a fresh activity and blocks its executor, so every submitted evaluation stays queued until
 * evaluated() drains the queue into a list of strings. Keys are found on keypad page STD or
 * QWERTZ, by id or by visible label, and navigation keys come from the separate navigation view.
 * After each test the executor is shut down and the static angle unit is set back to radians,
 * because that setting outlives the activity.
 */
package de.belnorio.android.calspred;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Instrumentation;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import app.math.expr.AngleUnit;
import app.math.expr.UnaryExpression;
import de.belnorio.android.calspred.currency.CurrencyFunctions;
import de.belnorio.android.calspredlight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The calculator screen's keys, clicked in the real layout with the listeners initListeners made. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorKeysTest {
	/**
	 * Indexes into the keypad view's children, so they follow the order of its pages.
	 */
	private static final int STD = 0, QWERTZ = 1;
	/**
	 * Column 0, row 0: the cell the input field edits in these tests, so committed and edited
	 * texts are looked up under this key.
	 */
	private static final CellKey A1 = new CellKey(0, 0);
	private Calculator calc;
	private MultiAutoCompleteTextView in;

	@Before
	public void start() {
		// setupActivity runs the lifecycle up to resumed, and idling the main looper then runs
		// posted work, so views and listeners exist before any lookup.
		calc = Robolectric.setupActivity(Calculator.class);
		idleMainLooper();
		in = calc.inputField;
		// Holds the executor: evaluations queue up for evaluated() to read back.
		calc.executor.execute(() -> { try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { } });
	}

	@After
	public void stop() {
		// Interrupts the sleeping blocker. Calling it again after evaluated() has already shut the
		// executor down is allowed and just returns an empty list.
		calc.executor.shutdownNow();
		// The angle unit is static and is changed by the settings test through onResume, so
		// resetting it keeps later tests on radians.
		UnaryExpression.setAngleUnit(AngleUnit.Rad);
	}

	/** The texts handed to EvalTask, in order; any other queued task shows as "*". */
	private List<String> evaluated() {
		// shutdownNow returns the queued tasks that never started, in queue order; the running
		// blocker is not among them. A commit of "true", for example, yields "*" for the sheet
		// task and then "true".
		List<String> out = new ArrayList<>();
		for (Runnable task : calc.executor.shutdownNow())
			out.add(task instanceof EvalTask ? ((EvalTask) task).expression : "*");
		return out;
	}

	/**
	 * Searches only inside one page's subtree, because the same id, such as eval, occurs on more
	 * than one page.
	 */
	private TextView key(int page, int id) {
		return calc.keypadView.getChildAt(page).findViewById(id);
	}

	private TextView key(int page, String label) {
		return find(calc.keypadView.getChildAt(page), label);
	}

	/**
	 * Depth-first search returning the first TextView whose whole text equals the label, or null
	 * if none matches. Any view that is not a TextView is cast to ViewGroup, so leaves of other
	 * types are not expected here. The loop stops at the first match.
	 */
	private static TextView find(View view, String label) {
		if (view instanceof TextView)
			return label.equals(((TextView) view).getText().toString()) ? (TextView) view : null;
		TextView found = null;
		for (int i = 0; found == null && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), label);
		return found;
	}

	private TextView nav(int id) {
		return calc.navigationView.findViewById(id);
	}

	/**
	 * The selection is set after the text and may be given backwards, with start greater than end.
	 */
	private void input(String text, int start, int end) {
		in.setText(text);
		in.setSelection(start, end);
	}

	private String text() {
		return in.getText().toString();
	}

	/**
	 * Anchor and end are compared exactly as given, so a reversed selection must also be asserted
	 * reversed.
	 */
	private void assertInput(String text, int start, int end) {
		assertEquals(text, text());
		assertEquals(start, in.getSelectionStart());
		assertEquals(end, in.getSelectionEnd());
	}

	/**
	 * Puts the cursor at the end of the text and clicks eval on the standard page, which commits
	 * the input to A1.
	 */
	private void commit(String text) {
		input(text, text.length(), text.length());
		key(STD, R.id.eval).performClick();
	}

	/** The test's own install of the full version, signed like this app. */
	private void installFullVersion() throws Exception {
		// The app's own package info and the full-version package get the same signature array,
		// which is what the signature comparison needs; the full package needs no more than its
		// name and signatures.
		Signature[] signature = { new Signature("cafe") };
		PackageInfo own = calc.getPackageManager().getPackageInfo(calc.getPackageName(), 0);
		PackageInfo full = new PackageInfo();
		full.packageName = "de.belnorio.android.calspred";
		own.signatures = full.signatures = signature;
		shadowOf(calc.getPackageManager()).installPackage(own);
		shadowOf(calc.getPackageManager()).installPackage(full);
	}

	/**
	 * Advances the main looper clock by the given time and runs the delayed tasks that fall due,
	 * which the repeat and popup timing depend on.
	 */
	private static void idle(long millis) {
		idleMainLooper(millis, MILLISECONDS);
	}

	private static void click(View... keys) {
		for (View key : keys)
			key.performClick();
	}

	/**
	 * Each action is sent as a new MotionEvent at (0,0) with zero times; ACTION_DOWN followed by
	 * ACTION_UP forms a tap.
	 */
	private static void tap(View view, int... actions) {
		for (int action : actions)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test // 2: a selection either way round is replaced, and the next key types after the text
	public void keysTypeAtCursorReplacingSelection() {
		// Anchor 3 and end 1 select "23" backwards. "+" replaces it, giving "1+4" with the cursor
		// at 2, and "5" then goes in at 2, giving "1+54" with the cursor at 3.
		input("1234", 3, 1);
		click(key(STD, "+"), key(STD, "5"));
		assertInput("1+54", 3, 3);
	}

	@Test // 2: "mod " puts a space before itself only after another character; " " adds none
	public void trailingSpaceKeySeparatesItself() {
		TextView mod = key(STD, "mod");
		input("5", 1, 1);
		// "5" becomes "5 mod " (6 characters), and the second key appends just "mod " after the
		// existing space, giving "5 mod mod " with length 10.
		click(mod, mod);
		assertInput("5 mod mod ", 10, 10);
		input("", 0, 0);
		mod.performClick();
		assertInput("mod ", 4, 4);
		input("5", 1, 1);
		key(QWERTZ, " ").performClick();
		assertInput("5 ", 2, 2);
	}

	@Test // 2
	public void shiftSwitchesLettersAndSplitKeysOnEveryPageAndBack() {
		// The label views are fetched before shift, so the same views are checked after their
		// labels change.
		TextView q = key(QWERTZ, "q"), paren = key(STD, "("), seven = key(STD, "7");
		key(QWERTZ, R.id.shift).performClick();
		// Shift on the QWERTZ page also relabels the standard page: q to Q and ( to ), while 7 has
		// no shifted form.
		assertEquals("Q)7", "" + q.getText() + paren.getText() + seven.getText());
		input("", 0, 0);
		// The typed "Q)7" shows that shift stays on across key presses until shift is pressed
		// again, which turns the labels back.
		click(q, paren, seven, key(STD, R.id.shift));
		assertEquals("q(", "" + q.getText() + paren.getText());
		click(q, paren);
		assertEquals("Q)7q(", text());
	}

	@Test // 3
	public void evalCommitsInputAndRecalculatesLongClickTakesResult() {
		// A pending edit for A1 that the commit is expected to clear.
		calc.editedInputs.put(A1, "true");
		commit("true");
		assertEquals("true", calc.cellInputs.get(A1));
		assertNull(calc.editedInputs.get(A1));
		assertEquals(Arrays.asList("true"), calc.history);
		// One past the only history entry.
		assertEquals(1, calc.historyIndex);
		calc.resultView.setText("false"); // a long click evaluates the result
		// A long click on eval returns true when handled, copies the result text into the input
		// and queues it for evaluation.
		assertTrue(key(QWERTZ, R.id.eval).performLongClick());
		assertEquals("false", text());
		assertEquals(Arrays.asList("*", "true", "*", "false"), evaluated()); // each: sheet, input
	}

	@Test // 4: editing keys preview without committing; a plain cursor move does not evaluate
	public void editingKeysPreviewTheirResult() {
		input("1", 1, 1);
		// The digit gives "12", backspace gives "1" and paste gives "1pi", each queued. The plain
		// cursor move queues nothing, and the later cursor move in selection mode queues "1pi"
		// again.
		click(key(STD, "2"), key(STD, R.id.backspace), key(STD, R.id.paste), nav(R.id.cursorBack));
		key(STD, R.id.shift).performLongClick();
		nav(R.id.cursorBack).performClick();
		assertEquals(Arrays.asList("12", "1", "1pi", "1pi"), evaluated());
		// Nothing was committed, so the text exists only as A1's edited input.
		assertTrue(calc.history.isEmpty() && calc.cellInputs.isEmpty());
		assertEquals("1pi", calc.editedInputs.get(A1));
	}

	@Test // 5: a selection goes whole, either way round; at position 0 nothing goes
	public void backspaceDeletesLeftCharacterOrSelection() {
		// The cursor at 5 deletes the "5", giving "12346" with the cursor at 4. The backward
		// selection from 4 to 1 then deletes "234", leaving "16" with the cursor at 1.
		input("123456", 5, 5);
		key(STD, R.id.backspace).performClick();
		assertInput("12346", 4, 4);
		in.setSelection(4, 1);
		nav(R.id.backspace).performClick();
		assertInput("16", 1, 1);
		in.setSelection(0);
		nav(R.id.backspace).performClick();
		assertInput("16", 0, 0);
	}

	@Test // 5: a second long press in the chain clicks once but starts no second chain
	public void backspaceLongPressRepeatsWhilePressedAndShown() {
		// The repeat depends on the key's pressed state, so it is set before the long click.
		TextView backspace = key(STD, R.id.backspace);
		input("1234567", 7, 7);
		backspace.setPressed(true);
		// The long click deletes one character at once, and the next 300 ms delete one more.
		assertTrue(backspace.performLongClick());
		assertEquals("123456", text());
		idle(300);
		assertEquals("12345", text());
		// This long click deletes "5" at once, and the running repeat then removes two more
		// characters within 300 ms.
		backspace.performLongClick();
		assertEquals("1234", text());
		idle(300);
		assertEquals("12", text());
		// Once the key is released the repeat stops: a further 1000 ms leave "12" unchanged.
		backspace.setPressed(false);
		idle(1000);
		assertEquals("12", text());
		nav(R.id.backspace).setPressed(true); // a key not shown clicks once and does not repeat
		nav(R.id.backspace).performLongClick();
		idle(1000);
		assertEquals("1", text());
	}

	@Test // 6
	public void cursorKeysMoveWithinText() {
		View back = nav(R.id.cursorBack), forward = nav(R.id.cursorForward);
		input("a", 0, 0);
		// Moves are clamped: forward stops at the text length 1, and back stops at 0.
		click(forward, forward);
		assertInput("a", 1, 1);
		click(back, back);
		assertInput("a", 0, 0);
	}

	@Test // 6: the start may pass the end; leaving selection mode moves a plain cursor again
	public void selectionModeMovesOnlySelectionStart() {
		View back = nav(R.id.cursorBack), forward = nav(R.id.cursorForward);
		// A long press on shift toggles selection mode rather than shift itself.
		key(QWERTZ, R.id.shift).performLongClick();
		assertTrue(calc.isSelecting() && !calc.isShifted());
		input("abc", 1, 1);
		// From (1,1), two back moves stop at 0, giving (0,1). Four forward moves stop at 3, giving
		// (3,1), with the start past the end.
		click(back, back);
		assertInput("abc", 0, 1);
		click(forward, forward, forward, forward);
		assertInput("abc", 3, 1);
		// A second long press leaves selection mode, so back collapses the selection and moves a
		// plain cursor from 3 to 2.
		key(QWERTZ, R.id.shift).performLongClick();
		back.performClick();
		assertInput("abc", 2, 2);
	}

	@Test // 7, 11
	public void historyAndInsertAreDeniedInLightBuild() {
		// Two commits leave historyIndex at 2, and without the full version neither history back
		// nor insert changes the input or the index.
		commit("true");
		commit("false");
		click(nav(R.id.historyBack), key(STD, R.id.insert));
		assertInput("false", 5, 5);
		assertEquals(2, calc.historyIndex);
	}

	@Test // 7: the index stays one past the shown entry and within the history
	public void historyStepsBackAndForthWithFullVersion() throws Exception {
		installFullVersion();
		commit("true");
		commit("false");
		// From index 2 one step back shows entry 0 ("true") and sets the index to 1. The next step
		// back is held at 1, and forward steps are held at 2, the history size.
		nav(R.id.historyBack).performClick();
		assertInput("true", 4, 4);
		nav(R.id.historyBack).performClick();
		assertEquals(1, calc.historyIndex);
		nav(R.id.historyForward).performClick();
		assertInput("false", 5, 5);
		nav(R.id.historyForward).performClick();
		assertEquals(2, calc.historyIndex);
	}

	@Test // 8
	public void restoreRestoresThenClearsLongClickOpensSettings() {
		// Typing "7" after the commit edits the input, and restore brings back A1's committed
		// "true". A second restore empties the input and removes A1's committed text.
		commit("true");
		click(key(STD, "7"), key(STD, R.id.restore));
		assertInput("true", 4, 4);
		assertEquals("true", calc.cellInputs.get(A1));
		key(STD, R.id.restore).performClick();
		assertInput("", 0, 0);
		assertNull(calc.cellInputs.get(A1));
		input("12", 2, 2);
		// The long click starts the Preferences activity and leaves the input text as it was.
		assertTrue(key(STD, R.id.restore).performLongClick());
		assertEquals(Preferences.class.getName(),
				shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
		assertEquals("12", text());
	}

	@Test // 9: over a selection, and the cursor ends after the text
	public void pasteInsertsLabelText() {
		// The backward selection of "2" is replaced by "pi", giving "1pi3" with the cursor at 3,
		// just after the inserted text.
		input("123", 2, 1);
		key(STD, "pi").performClick();
		assertInput("1pi3", 3, 3);
		assertEquals("1pi3", calc.editedInputs.get(A1));
	}

	@Test // 10: only a wrapper spanning the whole input is removed; the reparse after it fails on the blank strings
	public void negateWrapsOrUnwrapsTheWholeInput() {
		// Each pair holds an input and the edited text expected for A1. "-(1+2)" is wrapped as a
		// whole and so is unwrapped to "1+2". "-(1)+(2)" starts with "-(", but that parenthesis
		// closes early, so the whole input is wrapped again.
		for (String[] c : new String[][] { { "-(1+2)", "1+2" }, { "-(1)+(2)", "-(-(1)+(2))" } }) {
			input(c[0], 0, 0);
			try {
				key(STD, R.id.negate).performClick();
				fail();
			} catch (StackOverflowError blankParserStrings) {
			}
			assertEquals(c[1], calc.editedInputs.get(A1));
		}
	}

	@Test // 11
	public void insertPutsTagTextAtStartWithFullVersion() throws Exception {
		installFullVersion();
		input("12", 2, 2);
		// Insert puts "(" before the text and leaves the cursor just after it, at 1. The new text
		// is queued once for evaluation.
		key(STD, R.id.insert).performClick();
		assertInput("(12", 1, 1);
		assertEquals(Arrays.asList("(12"), evaluated());
	}

	/**
	 * Drawables are compared by ConstantState, because each getDrawable call returns a new object
	 * while drawables from the same resource share one state.
	 */
	private void assertNavigation(int visibility, Tristate mode, int background) {
		assertEquals(visibility, calc.navigationView.getVisibility());
		assertEquals(mode, calc.navigationMode);
		assertSame(calc.getDrawable(background).getConstantState(),
				key(STD, R.id.navigation).getBackground().getConstantState());
	}

	@Test // 15
	public void navigationButtonShowsHidesPinsAndEvalHidesUnpinned() {
		TextView button = key(STD, R.id.navigation);
		// A click goes from No to Yes and back to No. A long click pins the row as Fixed, and a
		// click from Fixed hides it again.
		button.performClick();
		assertNavigation(View.VISIBLE, Tristate.Yes, R.drawable.navigation_button_selected);
		button.performClick();
		assertNavigation(View.GONE, Tristate.No, R.drawable.navigation_button);
		assertTrue(button.performLongClick());
		assertNavigation(View.VISIBLE, Tristate.Fixed, R.drawable.navigation_button_fix);
		button.performClick();
		assertNavigation(View.GONE, Tristate.No, R.drawable.navigation_button);
		button.performClick(); // = hides an unpinned row only
		commit("");
		assertNavigation(View.GONE, Tristate.No, R.drawable.navigation_button);
		button.performLongClick();
		commit("");
		assertNavigation(View.VISIBLE, Tristate.Fixed, R.drawable.navigation_button_fix);
	}

	@Test // 16: only a touch's end toggles; each showing gets its full delay; a touch keeps it
	public void tapTogglesPopupWhichHidesAfterDelayUnlessTouched() {
		// A touch-down alone shows nothing; the up event toggles the popup, so a second full tap
		// hides it.
		tap(in, ACTION_DOWN);
		assertFalse(calc.popup.isShowing());
		tap(in, ACTION_UP);
		assertTrue(calc.popup.isShowing());
		tap(in, ACTION_DOWN, ACTION_UP);
		assertFalse(calc.popup.isShowing());
		// After a fresh show the popup is still up 2000 ms later and gone by 3000 ms. The timer
		// from the earlier showing did not cut this one short.
		idle(2000);
		tap(in, ACTION_DOWN, ACTION_UP);
		idle(2000);
		assertTrue(calc.popup.isShowing());
		idle(1000);
		assertFalse(calc.popup.isShowing());
		tap(in, ACTION_DOWN, ACTION_UP);
		// A touch on the popup's content keeps it showing even 3000 ms later.
		tap(calc.popup.getContentView(), ACTION_DOWN);
		idle(3000);
		assertTrue(calc.popup.isShowing());
	}

	@Test // 16
	public void softKeyboardStaysHiddenOnlyWithSettingOff() {
		InputMethodManager imm = calc.getSystemService(InputMethodManager.class);
		imm.showSoftInput(in, 0);
		tap(in, ACTION_DOWN, ACTION_UP);
		// With the setting unset, a tap on the input hides a soft keyboard that was shown.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// commit() writes synchronously, so the next tap already reads the new value.
		PreferenceManager.getDefaultSharedPreferences(calc).edit().putBoolean("softKeyBoard", true).commit();
		imm.showSoftInput(in, 0);
		tap(in, ACTION_DOWN, ACTION_UP);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test // 17
	public void settingsReachAngleUnitOnResumeAndOutputFormat() {
		PreferenceManager.getDefaultSharedPreferences(calc).edit().putString("degreeType", "Deg")
				.putString("maxFractionDigits", "2").putString("maxIntegerDigits", "3").commit();
		// outputFormat() reflects the stored digit limits without a resume.
		assertEquals(2, calc.outputFormat().getMaximumFractionDigits());
		assertEquals(3, calc.outputFormat().getMaximumIntegerDigits());
		// Under radians the conversion returns 180 unchanged, so the stored "Deg" is not applied
		// yet; the pause and resume then apply it and turn 180 into pi.
		assertEquals(180, UnaryExpression.toRadians(180), 0);
		new Instrumentation().callActivityOnPause(calc);
		new Instrumentation().callActivityOnResume(calc);
		assertEquals(Math.PI, UnaryExpression.toRadians(180), 1e-12);
	}

	@Test // 26: the letters before the cursor filter the names; picking one completes them
	public void inputCompletesFunctionNames() throws InterruptedException {
		// Before any typing the adapter holds every function name.
		assertEquals(CurrencyFunctions.getFunctionNames().size(), in.getAdapter().getCount());
		input("2+", 2, 2);
		click(key(QWERTZ, "s"), key(QWERTZ, "u"));
		// Polls up to 200 times, 5 ms apart, until the letters "su" after "2+" narrow the list to
		// one name.
		for (int i = 0; i < 200 && in.getAdapter().getCount() != 1; i++) {
			Thread.sleep(5); // filtering runs on its own thread
			idleMainLooper();
		}
		assertEquals("sum()", in.getAdapter().getItem(0));
		in.showDropDown(); // the view shows it itself once its window has focus
		// The completion replaces the typed "su" with "sum()", giving "2+sum()" with the cursor at
		// its end, 7.
		in.onCommitCompletion(new CompletionInfo(0, 0, "sum()"));
		assertInput("2+sum()", 7, 7);
	}
}
