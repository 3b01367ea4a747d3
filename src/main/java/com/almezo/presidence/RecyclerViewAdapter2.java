/*
 * Binds DataAdapter2 rows like RecyclerViewAdapter does for DataAdapter rows, and also gives each
 * row a ViewPager over that row's images. The caller gives the row layout id, and the holder finds
 * the pager, five text views and network image once. onBindViewHolder fills them for the position
 * and cancels any image request the reused holder still has before starting this row's. It then
 * sets a fresh MyCustomPagerAdapter on the pager.
 */
package com.almezo.presidence;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class RecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerViewAdapter2.ViewHolder> {

    Context context;

    ImageLoader imageLoader;

    List<DataAdapter2> dataAdapters;

    int layout;

    /**
     * The list is kept by reference, so the row count and every bind follow the caller's list.
     */
    public RecyclerViewAdapter2(List<DataAdapter2> getDataAdapter, Context context, int layout){
        this.layout = layout;
        this.dataAdapters = getDataAdapter;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent supplies the
        // layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        ViewHolder ViewHolder = new ViewHolder(v);

        return ViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder Viewholder, int position) {

        DataAdapter2 dataAdapter1 = dataAdapters.get(position);

        imageLoader = ImageAdapter.getInstance(context).getImageLoader();

        // The holder keeps its request, so a rebind cancels the earlier row's before it can answer.
        if (Viewholder.imageContainer != null) Viewholder.imageContainer.cancelRequest();
        // While the image loads, the launcher icon shows; on failure, the alert icon shows.
        Viewholder.imageContainer = imageLoader.get(dataAdapter1.getImageUrl(),
                ImageLoader.getImageListener(
                        Viewholder.VollyImageView,
                        R.mipmap.ic_launcher,
                        android.R.drawable.ic_dialog_alert
                )
        );

        Viewholder.VollyImageView.setImageUrl(dataAdapter1.getImageUrl(), imageLoader);

        Viewholder.ImageTitleTextView.setText(dataAdapter1.getImageTitle());

        Viewholder.ImageTitleTextView1.setText(dataAdapter1.getImageDesc1());

        Viewholder.ImageTitleTextView2.setText(dataAdapter1.getImageDesc2());

        Viewholder.ImageTitleTextView3.setText(dataAdapter1.getImageDesc3());

        Viewholder.ImageTitleTextView4.setText(dataAdapter1.getImageDesc4());

        // A new pager adapter per bind makes a reused holder page through this row's images
        // instead of the row it last held.
        Viewholder.myCustomPagerAdapter = new MyCustomPagerAdapter(context, dataAdapter1.getImages());
        Viewholder.viewPager.setAdapter(Viewholder.myCustomPagerAdapter);

    }

    @Override
    public int getItemCount() {
        return dataAdapters.size();
    }

    /**
     * Holds one row's views, its pending image request and its pager adapter; RecyclerView reuses
     * it for other positions.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView ImageTitleTextView;
        public TextView ImageTitleTextView1;
        public TextView ImageTitleTextView2;
        public TextView ImageTitleTextView3;
        public TextView ImageTitleTextView4;

        public NetworkImageView VollyImageView ;
        ImageLoader.ImageContainer imageContainer;
        ViewPager viewPager ;
        MyCustomPagerAdapter myCustomPagerAdapter;

        public ViewHolder(View itemView) {

            super(itemView);

            viewPager = (ViewPager) itemView.findViewById(R.id.viewPager);
            ImageTitleTextView = (TextView) itemView.findViewById(R.id.ImageNameTextView);
            ImageTitleTextView1 = (TextView) itemView.findViewById(R.id.textView1);
            ImageTitleTextView2 = (TextView) itemView.findViewById(R.id.ImageNameTextView2);
            ImageTitleTextView3 = (TextView) itemView.findViewById(R.id.ImageNameTextView3);
            ImageTitleTextView4 = (TextView) itemView.findViewById(R.id.ImageNameTextView4);

            VollyImageView = (NetworkImageView) itemView.findViewById(R.id.VolleyImageView) ;

        }
    }
}
