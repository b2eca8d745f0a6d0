/*
 * A list row for the file chooser: a display name plus the file it stands for, which may differ,
 * as with "..". Rows order by name ignoring case.
 */
package de.belnorio.android.filechooser;

import java.io.File;
import java.util.Date;

public class FileEntry implements Comparable {

    private File file;

	/**
	 * The shown name; it is usually the file's own name, except for the ".." entry.
	 */
	String name;
    
    public FileEntry(File file) {
		this(file.getName(), file);
    }

	public FileEntry(String name, File file) {
		this.name = name;
        this.file = file;
    }

    public int compareByName(FileEntry other) {
        // Example: "b.txt" sorts after "Alpha" because both are compared in lower case.
        return name.toLowerCase().compareTo(other.name.toLowerCase());
    }

    public String getDateString() {
        // A null file, such as ".." at the root, yields null, and the adapter shows that row
        // without a date or size.
        if (getFile() == null) {
            return null;
        }
        Date date = new Date(getFile().lastModified());
        return date.toLocaleString();
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

	@Override
	public int compareTo(Object other) {
		// Casting means comparing with anything other than a FileEntry throws.
		return compareByName((FileEntry)other);
	}
    
}
