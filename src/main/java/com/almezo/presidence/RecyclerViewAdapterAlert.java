/*
 * Binds DataAdapter rows to a caller-supplied layout holding a title, an HTML-rendered body text
 * and a button. Both texts are colored by whether the fourth description equals "1". The
 * ViewHolder only caches the three view lookups; all per-row work happens in onBindViewHolder.
 */
package com.almezo.presidence;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class RecyclerViewAdapterAlert extends  RecyclerView.Adapter<RecyclerViewAdapterAlert.ViewHolder>{
    int layout;
    List<DataAdapter> dataAdapters;
    ImageLoader imageLoader;
    Context context;

    public RecyclerViewAdapterAlert(List<DataAdapter> getDataAdapter, Context context, int newlayout){

        super();
        this.layout = newlayout;
        this.dataAdapters = getDataAdapter;
        this.context = context;

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ImageTitleTextView,ImageTitleTextView1;
        public Button mycancel;

        public ViewHolder(View v){
            super(v);

            ImageTitleTextView = (TextView) v.findViewById(R.id.ImageNameTextView);
            ImageTitleTextView1 = (TextView) v.findViewById(R.id.textView1);
            mycancel = (Button) v.findViewById(R.id.button);
        }
    }
    @Override
    public RecyclerViewAdapterAlert.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        RecyclerViewAdapterAlert.ViewHolder viewHolder = new RecyclerViewAdapterAlert.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterAlert.ViewHolder viewHolder, int i) {
        DataAdapter dataAdapterOBJ =  dataAdapters.get(i);

        viewHolder.mycancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        viewHolder.ImageTitleTextView.setText(dataAdapterOBJ.getImageTitle());
        // Html.fromHtml turns tags in the first description into styled text, so they are rendered
        // rather than shown literally.
        viewHolder.ImageTitleTextView1.setText(Html.fromHtml(dataAdapterOBJ.getImageDesc1()));
        // Must be non-null, as equals is called on it. Only the exact string "1" selects
        // colortext; any other value, such as "0", selects colorPrimary.
        String checkstatus = dataAdapterOBJ.getImageDesc4();

        // Both branches set both views, which matters because holders are recycled: without the
        // else, a row bound with "1" would pass its colortext on to the next row that reuses the
        // holder.
        if (checkstatus.equals("1")) {
            viewHolder.ImageTitleTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colortext, null));
            viewHolder.ImageTitleTextView1.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colortext, null));
        }
        else{
            viewHolder.ImageTitleTextView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
            viewHolder.ImageTitleTextView1.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
        }

    }

    @Override
    public int getItemCount() {

        // Reads the list's live size; the list is held by reference, not copied.
        return dataAdapters.size();
    }
}
