/*
 * A file browser activity for picking a file to load or a name to save to. The starting file, mode
 * and name pattern arrive in the intent's "bundle" extra. The current directory is listed with
 * subdirectories first and files after, and tapping a folder or ".." moves into it. Tapping a file
 * fills in the name field. The options menu adds cut, copy, paste, delete, rename, new folder and
 * go-up actions, all of which act on the current directory plus the typed name. Selecting returns
 * that path under "file" with result code 1.
 */
package de.belnorio.android.filechooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener  {
	
    private FileListAdapter adapter;
	/**
	 * Set by updateSelection; null when nothing is chosen or the chosen name failed the pattern.
	 * Rename depends on it.
	 */
	private File selectedFile;
	/**
	 * The list row currently highlighted, reset to the file background on the next item click.
	 */
	private View selectedView;
	private Button cancelButton;
	private Button selectButton;
	private boolean saveMode;
	/**
	 * copiedFile and cutFile act as one-shot clipboards that paste clears.
	 */
	private File copiedFile;
	private File cutFile;
	TextView fileNameView;
	ListView fileList;
	/**
	 * The directory being listed; every menu action and the select result resolve names against
	 * it.
	 */
	File currentDir;
	/**
	 * A regex the whole entry name must match; null accepts every name.
	 */
	String pattern;
	
	private void updateSelection(FileEntry entry, View view) {
        
		// String.matches needs the whole name to match the pattern. A name that does not match
		// clears the selection, and load mode also blanks the name field and disables select.
		if (pattern != null && !entry.getName().matches(pattern)) {
        
			this.selectedFile = null;
        
			if (saveMode == false) {
        
				fileNameView.setText("");
				selectButton.setEnabled(false);
        
			}
        
		} else {
        
			this.selectedFile = entry.getFile();
			fileNameView.setText(entry.getName());
			selectButton.setEnabled(true);
        
			// Only real files get the highlight; the ".." entry at the root has a null file and
			// stays unhighlighted.
			if (entry.getFile() != null && entry.getFile().isFile()) {
        
				view.setBackgroundResource(R.drawable.selected);        
				selectedView = view;
        
			}
        
		}
        
	}
    
	final void showDirectory(File dir) {

		// When listFiles returns null, the loop throws inside the try, the catch swallows it, and
		// the listing shows only "..".
		File[] listing = dir.listFiles();
		setTitle(dir.getAbsolutePath());

		List<FileEntry> files = new ArrayList<FileEntry>();
		List<FileEntry> dirs = new ArrayList<FileEntry>();
		try {

			for (File entry : listing) {

				if (entry.isDirectory()) {

					dirs.add(new FileEntry(entry));

				} else {

					files.add(new FileEntry(entry));

				}

			}

		} catch (Exception ex) {
		}

		// FileEntry sorts by name ignoring case. Directories go first, files are appended after
		// them, and ".." is put at index 0.
		Collections.sort(files);
		Collections.sort(dirs);
		dirs.addAll(files);
		// At the filesystem root getParentFile is null, so ".." carries a null file.
		dirs.add(0, new FileEntry("..", dir.getParentFile()));

		adapter = new FileListAdapter(this, R.layout.filechooser_details, dirs);        
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(this);

	}
	
    /** Returns whether the target now holds the source's data; a file is never copied onto itself. */
    private boolean copyFile(File source, File target) {
        try {
            // Comparing canonical paths keeps a paste into the file's own directory from
            // truncating the source while it is being read.
            if (source.getCanonicalFile().equals(target.getCanonicalFile()))
                return false;
            InputStream from = new FileInputStream(source);
            OutputStream to = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; a zero-length read simply
            // repeats.
            while ((len = from.read(buf)) >= 0) {
                to.write(buf, 0, len);
            }
            from.close();
            to.close();
            return true;
        } catch (Exception ex) {
            Log.e("SunCALC", ex.getMessage(), ex);
            return false;
        }
    }
	
	/**
	 * Built from the typed name, not the selected entry, so in save mode a new name not yet on
	 * disk can be targeted.
	 */
	private File getTargetFile() {
        return new File(currentDir, fileNameView.getText().toString());
    }
	
	@Override
	public void onClick(View source) {

		// Any source other than the select button, such as cancel, just finishes with no result
		// set.
		if (source == selectButton) {

			Intent result = new Intent();
			result.putExtra("file", getTargetFile());
			setResult(1, result);
			finish();

		}
		finish();        
	}
	
	@Override
	public void onCreate(Bundle savedinstancestate) {
        
		super.onCreate(savedinstancestate);

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("bundle");
		// The extra is a file path, and listing begins in its parent; a path without a parent
		// falls back to external storage.
		File startDir = (File)bundle.getSerializable("file");
		saveMode = bundle.getBoolean("save");
		pattern = bundle.getString("pattern");
		currentDir = startDir.getParentFile();
		if (currentDir == null) {
			currentDir = Environment.getExternalStorageDirectory();
		}

        setContentView(saveMode ? R.layout.filechooser_save : R.layout.filechooser_load);

		fileList = findViewById(R.id.filechooser);

		// The first listing runs before the buttons and name field are looked up, and no click can
		// reach updateSelection until onCreate returns.
		showDirectory(currentDir);

		cancelButton = findViewById(R.id.cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}


		selectButton = findViewById(R.id.select);

		if (selectButton != null) {

			selectButton.setOnClickListener(this);

		}

		fileNameView = findViewById(R.id.filename);
		
		// Load mode with a missing start file starts with an empty name and select disabled;
		// otherwise the file's name is prefilled.
		if (!saveMode && !startDir.exists()) {
		    selectButton.setEnabled(false);
		    fileNameView.setText("");
		} else {
		    fileNameView.setText(startDir.getName());
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the soft keyboard so it does not cover the list when the activity opens.
	    imm.hideSoftInputFromWindow(fileNameView.getWindowToken(), 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {        
		Dialog dialog = null;
		switch(id) {        
		// Id 0 is the new-folder dialog, whose two listeners are wired at creation. Any other id
		// yields null.
		case 0:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.filechooser_new_dir);
			Button setButton = dialog.findViewById(R.id.set);
			Button cancelButton = dialog.findViewById(R.id.cancel);
			EditText nameView = dialog.findViewById(R.id.dirname);
			new NewDirDialogListener(this, setButton, nameView, id);
			new CancelDialogListener(this, cancelButton, id);
			break;
		}    
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filechooser, menu);
		return true;

	}    

	@Override
	public void onItemClick(AdapterView source, View view, int position,
			long id) {

		// Clears the previous highlight before a new row can be highlighted in updateSelection.
		if (selectedView != null) {

			selectedView.setBackgroundResource(R.drawable.unselected_file);

		}

		FileEntry entry = adapter.getItem(position);

		// Folders, including "..", are entered rather than selected; load mode also clears the
		// name and disables select because no file is chosen yet.
		if (entry.getFile() != null && entry.getFile().isDirectory()) {
			if (!saveMode) {
				fileNameView.setText("");
				selectButton.setEnabled(false);
			}
			currentDir = entry.getFile();
			showDirectory(currentDir);
		} else {
			updateSelection(entry, view);
		}

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		super.onMenuOpened(featureId, menu);
		if (menu != null) {
			MenuItem delete = menu.findItem(R.id.delete);
			MenuItem cut = menu.findItem(R.id.cut);
			MenuItem copy = menu.findItem(R.id.copy);
			MenuItem paste = menu.findItem(R.id.paste);
			MenuItem parentDir = menu.findItem(R.id.parent_dir);
			MenuItem rename = menu.findItem(R.id.rename);
			// Items are enabled from current state each time the menu opens. Delete, cut and copy
			// need the typed name to be an existing file, and rename needs a selected file whose
			// name differs from the typed one.
			File target = getTargetFile();
			delete.setEnabled(target.exists() && target.isFile());
			cut.setEnabled(target.exists() && target.isFile());
			copy.setEnabled(target.exists() && target.isFile());
			paste.setEnabled(copiedFile != null || cutFile != null);
			parentDir.setEnabled(currentDir.getParentFile() != null);
			String name = fileNameView.getText().toString();
			rename.setEnabled(name.length() != 0 && selectedFile != null && !selectedFile.getName().equals(name));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.new_dir:
			// Returns false after requesting the dialog, unlike the other actions, which report
			// the item as handled.
			showDialog(0);
			return false;
		case R.id.paste:
			if (copiedFile != null) {
                copyFile(copiedFile, new File(currentDir, copiedFile.getName()));
				copiedFile = null;
			}
			// Cut is such a copy, followed by deleting the source once the
			// copy succeeded. Both clipboards clear after one paste.
			if (cutFile != null) {
                if (copyFile(cutFile, new File(currentDir, cutFile.getName())))
					cutFile.delete();
				cutFile = null;
			}
			showDirectory(currentDir);
			return true;
		case R.id.cut:
			cutFile = getTargetFile();
			return true;
		case R.id.copy:
			copiedFile = getTargetFile();
			return true;
		case R.id.parent_dir:
			// Reached only while the parent exists, because onMenuOpened disables this item at the
			// root.
			currentDir = currentDir.getParentFile();
			showDirectory(currentDir);
			return true;
		case R.id.delete:
			File toDelete = getTargetFile();
			// On a successful delete the name is cleared and the list reloads; in load mode select
			// is also disabled, since nothing is chosen any more.
			if (toDelete.exists()) {
				if (toDelete.delete()) {
					fileNameView.setText("");
					if (!saveMode) {
				        selectButton.setEnabled(false);
					}
					showDirectory(currentDir);
				}
			}
			return true;
		case R.id.rename:
		    String newName = fileNameView.getText().toString();
		    // selectedFile is non-null here because the rename item is enabled only in that case;
		    // the rename result is not checked before the list reloads.
		    selectedFile.renameTo(new File(currentDir, newName));
		    showDirectory(currentDir);
		    return true;
		default:
			return false;
		}
	}
	
}
