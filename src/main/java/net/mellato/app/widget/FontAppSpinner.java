/*
 * Loads the typeface once in the constructor and sets it again on every row view ArrayAdapter
 * hands back, new or recycled, in both the closed spinner and its dropdown. The cast requires a
 * layout whose root is a TextView.
 */
package net.mellato.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter whose rows (the layout's root TextView, shown and dropped down) use the app's
 * bundled asset font, as FontAppTextView does.
 */
public class FontAppSpinner extends ArrayAdapter<String> {
    private final Typeface tf;

    public FontAppSpinner(Context context, int resource, List<String> items) {
        super(context, resource, items);
        tf = Typeface.createFromAsset(context.getAssets(), "font/DB HelvethaicaMon X Bd.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(tf, Typeface.BOLD);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows come from a separate superclass method, so they need the font set as well.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(tf, Typeface.BOLD);
        return view;
    }
}
