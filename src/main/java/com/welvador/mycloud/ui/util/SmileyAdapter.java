package com.welvador.mycloud.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvador.mcc.myzone.R;

/**
 * Feeds a grid from a fixed array of Smiley entries, each cell showing its image and its text
 * label. The array is used as given, so its length sets the count, and item ids are simply the
 * positions.
 */
public class SmileyAdapter extends BaseAdapter {
    public static final String TAG = "SmileyAdapter";

    private Context mContext;
    private Smiley[] mSmileys;

    public SmileyAdapter(Context context, Smiley[] smileys) {
        mContext = context;
        mSmileys = smileys;
    }

    public Context getContext() {
        return mContext;
    }

    public int getCount() {
        return mSmileys.length;
    }

    public Object getItem(int position) {
        return mSmileys[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call and convertView is ignored; the inflater comes
        // from the application context.
        LayoutInflater inflater = (LayoutInflater)mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.emotion_grid_item, null, false);
        Smiley smiley = mSmileys[position];
        ImageView imageView = (ImageView) view.findViewById(R.id.icon_smiley);
        TextView textView = (TextView) view.findViewById(R.id.text_smiley_label);

        // getImage must yield a drawable resource id, because that is what setImageResource takes.
        imageView.setImageResource(smiley.getImage());
        textView.setText(smiley.getText());
        return view;
    }
}
