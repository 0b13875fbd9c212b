/*
 * Binds a list of Topic objects to list rows that show each topic's name and, for right-to-left
 * languages, mirror the row's arrow image. A row passed in as convertView is reused instead of
 * inflated again. The context given to the constructor must be an Activity, because getView takes
 * its layout inflater from it.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.util.LanguageUtil;

public class MenuTopicAdapter extends ArrayAdapter<Topic>
{
    Context                 mContext        = null;
    int                     layoutResourceId;
    List<Topic> data        = null;
 

    public MenuTopicAdapter(Context mContext, int layoutResourceId, List<Topic> data) {
        super(mContext, layoutResourceId, data);
 
        this.layoutResourceId   = layoutResourceId;
        this.mContext           = mContext;
        this.data               = data;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View row = convertView;
        if(row == null){
            // The cast throws ClassCastException if the adapter was built with a non-Activity
            // context.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // Full-size layout params are set only when a row is first inflated, and recycled rows
            // keep them.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
            
        }

        Topic topic = data.get(position);

        final TextView name     = (TextView)row.findViewById(R.id.topic_name);
        name.setText(topic.getName());
        if(LanguageUtil.isRTL(getContext())){
        	ImageView arrowDown = (ImageView) row.findViewById(R.id.arrow_down);
        	// The rotation comes from the rtl_orientation integer resource and is applied only in
        	// RTL mode, so nothing here resets it for left-to-right rows.
        	arrowDown.setRotationY(getContext().getResources().getInteger(R.integer.rtl_orientation));
        }
        
        return row;
    }
    
}
