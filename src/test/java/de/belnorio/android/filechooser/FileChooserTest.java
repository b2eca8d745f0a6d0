/*
 * Robolectric tests of FileChooser on a temporary tree of two folders and three files of known
 * sizes. start() launches it with the same "bundle" extra the calculator sends, with ".*\.csv" as
 * pattern. The helpers then click rows through the list adapter and drive the options menu. They
 * check sorting, selection against the pattern, the returned file, folder navigation, the
 * new-folder dialog and copy, cut, paste, delete and rename on disk.
 */
package de.belnorio.android.filechooser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import de.belnorio.android.calspredlight.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * A fresh folder per test, removed afterwards, so file operations in one test never affect
     * another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileChooser chooser;
    private Menu menu;

    @Before
    public void files() throws IOException {
        root = tmp.getRoot();
        // Names mix upper and lower case so the expected listing can show how sorting treats case.
        new File(root, "Beta").mkdir();
        new File(root, "alpha").mkdir();
        write("b.txt", "abc");
        write("C.csv", "12345");
        write("a.csv", "1");
    }

    private void write(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(root, name))) { w.write(text); }
    }

    /** Starts the chooser as the calculator does: a "bundle" extra with file, save and pattern. */
    private FileChooser start(boolean save, String startName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("file", new File(root, startName));
        bundle.putBoolean("save", save);
        bundle.putString("pattern", ".*\\.csv");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra("bundle", bundle);
        chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
        return chooser;
    }

    /**
     * Asks the adapter for a new row view, so no list layout pass is needed; the row reflects the
     * state at the time of the call.
     */
    private View row(int position) {
        ListView list = chooser.findViewById(R.id.filechooser);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Linear search by entry name that throws AssertionError when the name is absent, so a bare
     * call asserts the entry is listed.
     */
    private int position(String name) {
        ListView list = chooser.findViewById(R.id.filechooser);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Clicks the entry at its position, using the position also as the item id.
     */
    private View click(String name) {
        ListView list = chooser.findViewById(R.id.filechooser);
        int p = position(name);
        View v = row(p);
        list.performItemClick(v, p, p);
        return v;
    }

    /**
     * Drawables are separate instances, so they are compared by constant state, which equal
     * resources share.
     */
    private boolean hasBackground(View v, int drawable) {
        return v.getBackground().getConstantState()
                .equals(chooser.getDrawable(drawable).getConstantState());
    }

    private String name() {
        return chooser.fileNameView.getText().toString();
    }

    private boolean selectEnabled() {
        return chooser.findViewById(R.id.select).isEnabled();
    }

    /**
     * A PopupMenu provides a real Menu without a window panel. It is filled once, and onMenuOpened
     * runs on every use so the chooser can update which items are enabled.
     */
    private Menu openMenu() {
        if (menu == null) {
            menu = new PopupMenu(chooser, chooser.fileList).getMenu();
            chooser.onCreateOptionsMenu(menu);
        }
        chooser.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private boolean enabled(int item) {
        return openMenu().findItem(item).isEnabled();
    }

    private void menu(int item) {
        chooser.onOptionsItemSelected(openMenu().findItem(item));
    }

    @Test
    public void loadListsSortedEntriesAndReturnsSelectedFile() {
        start(false, "a.csv");
        assertFalse(chooser.fileNameView instanceof EditText);
        assertEquals(root.getAbsolutePath(), chooser.getTitle().toString());
        ListView list = chooser.findViewById(R.id.filechooser);
        // ".." comes first, then folders, then files, each group sorted by name regardless of
        // case.
        String[] expected = {"..", "alpha", "Beta", "a.csv", "b.txt", "C.csv"};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(row(i), R.id.fileName));
            assertFalse(text(row(i), R.id.fileDataLeft).isEmpty());
        }
        // Folders show no size. b.txt holds "abc", so its size reads 3.
        assertEquals("", text(row(1), R.id.fileDataRight));
        assertEquals("3", text(row(4), R.id.fileDataRight));
        assertTrue(hasBackground(row(2), R.drawable.unselected_dir));
        assertTrue(hasBackground(row(4), R.drawable.unselected_file));

        // C.csv matches the pattern, so it becomes selected and can be returned.
        View v = click("C.csv");
        assertTrue(hasBackground(v, R.drawable.selected));
        assertEquals("C.csv", name());
        assertTrue(selectEnabled());
        chooser.findViewById(R.id.select).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "C.csv"), shadowOf(chooser).getResultIntent().getSerializableExtra("file"));
    }

    @Test
    public void fileNotMatchingPatternClearsSelection() {
        start(false, "a.csv");
        View v = click("C.csv");
        // b.txt does not match ".*\.csv", so the previous selection is cleared and select is
        // disabled.
        click("b.txt");
        assertTrue(hasBackground(v, R.drawable.unselected_file));
        assertEquals("", name());
        assertFalse(selectEnabled());
        click("a.csv");
        assertEquals("a.csv", name());
        assertTrue(selectEnabled());
    }

    @Test
    public void cancelReturnsNothingAndMissingStartFileLeavesNothingSelectable() {
        // A start file that does not exist leaves the name empty in load mode.
        start(false, "missing.csv");
        assertEquals("", name());
        assertFalse(selectEnabled());
        chooser.findViewById(R.id.cancel).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNull(shadowOf(chooser).getResultIntent());
    }

    @Test
    public void directoriesAreEnteredAndLeft() {
        start(false, "a.csv");
        // alpha is empty, so only ".." is listed inside it.
        click("alpha");
        assertEquals(new File(root, "alpha"), chooser.currentDir);
        assertEquals(1, ((ListView) chooser.findViewById(R.id.filechooser)).getCount());
        assertEquals("", name());
        assertFalse(selectEnabled());
        click("..");
        assertEquals(root, chooser.currentDir);
        // parent_dir works even at the temporary root and leaves it for its parent folder.
        assertTrue(enabled(R.id.parent_dir));
        menu(R.id.parent_dir);
        assertEquals(root.getParentFile(), chooser.currentDir);
    }

    @Test
    public void saveKeepsTypedNameAcrossDirectories() {
        // In save mode the name is editable and the start name is shown even though no such file
        // exists.
        start(true, "new.csv");
        assertTrue(chooser.fileNameView instanceof EditText);
        assertEquals("new.csv", name());
        assertTrue(selectEnabled());
        click("Beta");
        chooser.fileNameView.setText("typed.csv");
        chooser.findViewById(R.id.select).performClick();
        assertEquals(1, shadowOf(chooser).getResultCode());
        // The result joins the current folder, Beta, with the typed name.
        assertEquals(new File(root, "Beta/typed.csv"),
                shadowOf(chooser).getResultIntent().getSerializableExtra("file"));
    }

    @Test
    public void newDirectoryDialog() {
        start(true, "a.csv");
        menu(R.id.new_dir);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dirname)).setText("Gamma");
        dialog.findViewById(R.id.set).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "Gamma").isDirectory());
        // Gamma sorts after "..", alpha and Beta, so it is at position 3.
        assertEquals(3, position("Gamma"));

        // The same dialog object is reused for each new-folder request.
        menu(R.id.new_dir);
        ((EditText) dialog.findViewById(R.id.dirname)).setText("");
        dialog.findViewById(R.id.set).performClick();
        assertFalse(dialog.isShowing());
        menu(R.id.new_dir);
        ((EditText) dialog.findViewById(R.id.dirname)).setText("Delta");
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, root.listFiles(File::isDirectory).length);
    }

    @Test
    public void copyCutPasteDeleteAndRename() throws IOException {
        start(true, "a.csv");
        assertTrue(enabled(R.id.copy));
        assertTrue(enabled(R.id.cut));
        assertTrue(enabled(R.id.delete));
        // Paste needs a copied or cut file, and rename needs a name different from the selected
        // file.
        assertFalse(enabled(R.id.paste));
        assertFalse(enabled(R.id.rename));
        menu(R.id.copy);
        click("alpha");
        // After copying a.csv and entering alpha, paste is enabled. Once used it is disabled
        // again, and the original stays in the root folder.
        assertTrue(enabled(R.id.paste));
        menu(R.id.paste);
        assertFalse(enabled(R.id.paste));
        assertEquals("1", new String(Files.readAllBytes(new File(root, "alpha/a.csv").toPath())));
        assertTrue(new File(root, "a.csv").exists());
        position("a.csv");

        click("..");
        // The typed name, not a clicked row, decides which file cut acts on.
        chooser.fileNameView.setText("C.csv");
        menu(R.id.cut);
        click("Beta");
        menu(R.id.paste);
        assertEquals("12345", new String(Files.readAllBytes(new File(root, "Beta/C.csv").toPath())));
        assertFalse(new File(root, "C.csv").exists());

        click("..");
        chooser.fileNameView.setText("alpha");
        // A folder name disables delete. Deleting a file empties the name field.
        assertFalse(enabled(R.id.delete));
        chooser.fileNameView.setText("b.txt");
        menu(R.id.delete);
        assertFalse(new File(root, "b.txt").exists());
        assertEquals("", name());

        click("a.csv");
        // Rename is disabled while the name equals the selected file and enabled once it differs.
        assertFalse(enabled(R.id.rename));
        chooser.fileNameView.setText("z.csv");
        assertTrue(enabled(R.id.rename));
        menu(R.id.rename);
        assertFalse(new File(root, "a.csv").exists());
        assertEquals("1", new String(Files.readAllBytes(new File(root, "z.csv").toPath())));
        // Root now lists "..", alpha, Beta and z.csv, so z.csv is at position 3.
        assertEquals(3, position("z.csv"));
    }

    @Test
    public void pasteKeepsEachFileUnderItsOwnNameAndNeverLosesData() throws IOException {
        start(true, "a.csv");
        // Copy and cut pasted back into the same folder must leave a.csv with its contents.
        menu(R.id.copy);
        menu(R.id.paste);
        menu(R.id.cut);
        menu(R.id.paste);
        assertEquals("1", new String(Files.readAllBytes(new File(root, "a.csv").toPath())));

        // A folder named C.csv inside alpha takes the name the cut file would need there.
        new File(root, "alpha/C.csv").mkdir();
        menu(R.id.copy);
        chooser.fileNameView.setText("C.csv");
        menu(R.id.cut);
        click("alpha");
        menu(R.id.paste);
        // The paste puts a.csv into alpha under its own name. C.csv stays in the root folder with
        // its data intact.
        assertEquals("1", new String(Files.readAllBytes(new File(root, "alpha/a.csv").toPath())));
        assertEquals("12345", new String(Files.readAllBytes(new File(root, "C.csv").toPath())));
    }
}
