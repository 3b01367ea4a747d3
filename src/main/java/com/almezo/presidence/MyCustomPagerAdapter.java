/*
 * Pages through a fixed array of image URLs, one page per URL. Each page is inflated from
 * R.layout.item, and its NetworkImageView loads through the shared ImageLoader from
 * ImageAdapter.getInstance. The page object is the inflated view itself, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.almezo.presidence;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class MyCustomPagerAdapter extends PagerAdapter {

    Context context;
    String[] images_url;
    LayoutInflater layoutInflater;

    ImageLoader imageLoader;

    public MyCustomPagerAdapter(Context context, String[] images) {
        this.context = context;
        this.images_url = images;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The page count is the URL count; an empty array gives an empty pager.
        return images_url.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = layoutInflater.inflate(R.layout.item, container, false);

        final NetworkImageView imageView = (NetworkImageView) itemView.findViewById(R.id.imageView);

        imageLoader = ImageAdapter.getInstance(context).getImageLoader();
        // The listener shows the launcher icon while loading and the alert icon if the load fails.
        imageLoader.get(images_url[position], ImageLoader.getImageListener(imageView,R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));

        imageView.setImageUrl(images_url[position], imageLoader);

        container.addView(itemView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of R.layout.item to be a LinearLayout; any other root type
        // throws ClassCastException here.
        container.removeView((LinearLayout) object);
    }
}
