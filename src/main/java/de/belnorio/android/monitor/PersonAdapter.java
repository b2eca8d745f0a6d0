/*
 * Supplies the rows of a list view, one per Person in the given list. getView reuses a recycled
 * row or inflates the given layout. It then fills in the name, a fixed refresh value of 1000 and a
 * category spinner loaded from a string array. The adapter also serves as the listener for every
 * spinner's selection, and both of its handlers are empty.
 */
package de.belnorio.android.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

import java.util.List;

public class PersonAdapter extends ArrayAdapter implements
        AdapterView.OnItemSelectedListener {


    public PersonAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * Reads from the same list given to the super constructor, so positions match the count that
     * ArrayAdapter reports.
     */
    @Override
    public Person getItem(int position) {
        return (Person) items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Person p = (Person) items.get(position);
        // A non-null convertView is a recycled row from this adapter, so only new rows need
        // inflating.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        if (p != null) {
            TextView tv = convertView.findViewById(R.id.name);
            if (tv != null) {
                tv.setText(p.getName());
            }

            tv = convertView.findViewById(R.id.refresh);
            if (tv != null) {
                tv.setText("1000");
            }

            // The spinner is used without a null check, so the row layout must contain a category
            // view.
            Spinner s = convertView.findViewById(R.id.category);
            ArrayAdapter adapter = ArrayAdapter.createFromResource(
                    this.getContext(), R.array.unitcategories, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            s.setOnItemSelectedListener(this);
        }

        return convertView;
    }

    private Context context;
    private int layoutId;
    private List items;


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
