/*
 * Binds a list of DataAdapter rows to RecyclerView rows inflated from a layout id the caller
 * gives, as MyVisitors does with cardview. onCreateViewHolder inflates a row, and its ViewHolder
 * looks up the five text views and the network image once. onBindViewHolder then fills them from
 * the row at that position and starts the image load through the loader from ImageAdapter.
 */
package com.almezo.presidence;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    Context context;

    ImageLoader imageLoader;

    List<DataAdapter> dataAdapters;

    int layout;

    /**
     * The list is kept by reference, so getItemCount and every bind read the caller's list as it
     * stands.
     */
    public RecyclerViewAdapter(List<DataAdapter> getDataAdapter, Context context, int layout){
        this.layout = layout;
        this.dataAdapters = getDataAdapter;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the layout's size parameters apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        ViewHolder ViewHolder = new ViewHolder(v);

        return ViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder Viewholder, int position) {

        DataAdapter dataAdapter = dataAdapters.get(position);

        imageLoader = ImageAdapter.getInstance(context).getImageLoader();

        // The holder keeps its request, so a rebind cancels the earlier row's before it can answer.
        if (Viewholder.imageContainer != null) Viewholder.imageContainer.cancelRequest();
        // While the image loads, the launcher icon shows; on failure, the alert icon shows.
        Viewholder.imageContainer = imageLoader.get(dataAdapter.getImageUrl(),
                ImageLoader.getImageListener(
                        Viewholder.VollyImageView,
                        R.mipmap.ic_launcher,
                        android.R.drawable.ic_dialog_alert
                )
        );

        Viewholder.VollyImageView.setImageUrl(dataAdapter.getImageUrl(), imageLoader);

        Viewholder.ImageTitleTextView.setText(dataAdapter.getImageTitle());

        Viewholder.ImageTitleTextView1.setText(dataAdapter.getImageDesc1());

        Viewholder.ImageTitleTextView2.setText(dataAdapter.getImageDesc2());

        Viewholder.ImageTitleTextView3.setText(dataAdapter.getImageDesc3());

        Viewholder.ImageTitleTextView4.setText(dataAdapter.getImageDesc4());

    }

    @Override
    public int getItemCount() {
        return dataAdapters.size();
    }

    /**
     * Holds one row's views and its pending image request; RecyclerView reuses it for other
     * positions as rows scroll.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView ImageTitleTextView;
        public TextView ImageTitleTextView1;
        public TextView ImageTitleTextView2;
        public TextView ImageTitleTextView3;
        public TextView ImageTitleTextView4;

        public NetworkImageView VollyImageView ;
        ImageLoader.ImageContainer imageContainer;

        public ViewHolder(View itemView) {

            super(itemView);

            // These views take the title and then descriptions one to four, in the order
            // onBindViewHolder fills them.
            ImageTitleTextView = (TextView) itemView.findViewById(R.id.ImageNameTextView);
            ImageTitleTextView1 = (TextView) itemView.findViewById(R.id.textView1);
            ImageTitleTextView2 = (TextView) itemView.findViewById(R.id.ImageNameTextView2);
            ImageTitleTextView3 = (TextView) itemView.findViewById(R.id.ImageNameTextView3);
            ImageTitleTextView4 = (TextView) itemView.findViewById(R.id.ImageNameTextView4);

            VollyImageView = (NetworkImageView) itemView.findViewById(R.id.VolleyImageView) ;

            VollyImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }
    }
}
