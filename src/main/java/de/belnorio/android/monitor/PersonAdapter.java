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

    @Override
    public Person getItem(int i) {
        return (Person) items.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        Person p = (Person) items.get(i);
        // A recycled row is reused as is; inflating only happens when none is passed in.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }

        // For a null item a recycled row keeps its previous person's texts.
        if (p != null) {
            TextView tv = view.findViewById(R.id.name);
            if (tv != null) {
                tv.setText(p.getName());
            }

            tv = view.findViewById(R.id.refresh);
            if (tv != null) {
                tv.setText("1000");
            }

            // Unlike the text views, the spinner is not null-checked, so monitor_details must
            // contain R.id.category. Its adapter is rebuilt on every call, recycled rows included.
            Spinner s = view.findViewById(R.id.category);
            ArrayAdapter adapter = ArrayAdapter.createFromResource(
                    this.getContext(), R.array.unitcategories, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            s.setOnItemSelectedListener(this);
        }

        return view;
    }

    private Context context;
    private int layoutId;
    private List items;


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        return;
    }
}
