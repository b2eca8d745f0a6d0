/*
 * Shows a fixed test group of two people in the screen's list: onCreate loads the monitor layout,
 * builds the list, and passes it to a PersonAdapter that draws one monitor_details row per person.
 */
package de.belnorio.android.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import de.belnorio.android.calspredlight.R;

import java.util.LinkedList;

public class Monitor extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the list view lookup below finds nothing.
        setContentView(R.layout.monitor);

        // Prüfgruppe
        LinkedList<Person> persons = new LinkedList<Person>();
        persons.add(new Person("Anna"));
        persons.add(new Person("Bernd"));

        PersonAdapter pa = new PersonAdapter(this, R.layout.monitor_details, persons);
        final ListView personenliste = findViewById(R.id.monitor_entries);
        personenliste.setAdapter(pa);
    }
}
