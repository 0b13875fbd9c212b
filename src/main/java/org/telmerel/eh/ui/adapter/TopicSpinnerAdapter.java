/*
 * Spinner adapter for FilterObject items that shows each item's name in two places. The closed
 * spinner uses the layout passed to the constructor, and the open dropdown always uses
 * spinner_search_dropdown_view. The context must be an Activity, because both views inflate
 * through its layout inflater.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.FilterObject;

public class TopicSpinnerAdapter extends ArrayAdapter<FilterObject>
{
    Context context = null;
    int layoutResourceId;
    List<FilterObject> data = null;


    public TopicSpinnerAdapter(Context context, int layoutResourceId, List<FilterObject> data) {
        super(context, layoutResourceId, data);

        this.context            = context;
        this.layoutResourceId   = layoutResourceId;
        this.data               = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        if(row == null){
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // This layout must contain search_spinner_text for the name to be shown.
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        FilterObject object = data.get(position);
        // A null item leaves the text untouched, so a recycled row keeps its previous name.
        if(object != null){
            final TextView name     = (TextView)row.findViewById(R.id.search_spinner_text);
            name.setText(object.getName());
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        if(row == null){
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // The dropdown layout is fixed rather than the constructor's and must contain
            // search_spinner_dropdown_text.
            row = inflater.inflate(R.layout.spinner_search_dropdown_view, parent, false);
        }

        FilterObject object = data.get(position);
        if(object != null){
            final TextView name     = (TextView)row.findViewById(R.id.search_spinner_dropdown_text);
            name.setText(object.getName());
        }
        return row;
    }
}
