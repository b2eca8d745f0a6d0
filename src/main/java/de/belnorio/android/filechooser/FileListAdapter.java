/*
 * Renders FileEntry rows for the chooser list, reusing recycled row views. Each row gets a
 * directory or file background, the name, the modification date on the left, and on the right the
 * byte size for files or blank for directories.
 */
package de.belnorio.android.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter {
	
	private final Context context;
	private final int layoutId;
	/**
	 * The same list is passed to the superclass; getItem and getView read it directly by position.
	 */
	private final List items;

	public FileListAdapter(Context context, int layoutId, List items) {
		super(context, layoutId, items);
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
	}
	
	@Override
	public FileEntry getItem(int position) {
		return (FileEntry)items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FileEntry entry = (FileEntry)items.get(position);

		// Initialize the view
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled convertView is reused as is, and a new row is inflated only when none is
			// given.
			convertView = inflater.inflate(layoutId, null);
		}

		// Set the content
		if (entry != null) {
			
			if (entry.getFile() != null) {
				// An entry without a file keeps whatever background the recycled view had.
				convertView.setBackgroundResource(entry.getFile().isDirectory() ? R.drawable.unselected_dir : R.drawable.unselected_file);
			}
			TextView fileName = convertView.findViewById(R.id.fileName);
			TextView fileDataLeft = convertView.findViewById(R.id.fileDataLeft);
			TextView fileDataRight = convertView.findViewById(R.id.fileDataRight);          

			if(fileName != null ){
				fileName.setText(entry.getName());   
			}            

			if (fileDataLeft != null) {
				String left = entry.getDateString();
				// Blanks both columns when there is no date. The right column is assumed present
				// whenever the left one is.
				if (left == null) {
					fileDataLeft.setText("");
					fileDataRight.setText("");
				}
				if (entry.getFile() != null) {
					boolean isDir = entry.getFile().isDirectory();
					fileDataLeft.setText(left);
					if (isDir) {
						fileDataRight.setText("");
					} else {
						// Length is in bytes, written as a plain number; for example, a file of
						// 2048 bytes shows "2048".
						fileDataRight.setText(entry.getFile().length() + "");
					}
				}
			}                       
		}
		return convertView;
	}

}
