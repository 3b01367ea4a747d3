/*
 * Binds a list of DataAdapter rows to cards built from a caller-supplied layout. Each card shows a
 * network image, a title, four description texts, a payment spinner and a pay button. Click and
 * selection listeners are wired once per ViewHolder in its constructor, while onBindViewHolder
 * refills the views for whichever row the holder currently shows. Listeners that read view text at
 * click time therefore follow the current row. The spinner, the pay button and the title open web
 * pages through ACTION_VIEW intents, and any launch failure is caught and printed.
 */
package com.almezo.presidence;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class RecyclerViewAdapter3 extends  RecyclerView.Adapter<RecyclerViewAdapter3.ViewHolder>{
    /**
     * The layout must contain every view id the ViewHolder looks up, because each found view is
     * used without a null check.
     */
    int layout;
    List<DataAdapter> dataAdapters;
    /**
     * Assigned on every bind from the ImageAdapter instance, so it is null until the first row is
     * bound.
     */
    ImageLoader imageLoader;
    Context context;

    public RecyclerViewAdapter3(List<DataAdapter> getDataAdapter, Context context, int newlayout){

        super();
        this.layout = newlayout;
        this.dataAdapters = getDataAdapter;
        this.context = context;

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView ImageTitleTextView, ImageTitleTextView1, ImageTitleTextView2,ImageTitleTextView3,ImageTitleTextView4;
        public NetworkImageView VollyImageView;
        public Spinner payment_spinner;
        public Button btn_pay;
        /**
         * Request from the holder's last bind, kept so the next bind can cancel it; null until the
         * holder is first bound.
         */
        ImageLoader.ImageContainer imageContainer;
        public ViewHolder(View v){
            super(v);
            payment_spinner = (Spinner) v.findViewById(R.id.payment_spinner);
            ImageTitleTextView = (TextView) v.findViewById(R.id.ImageNameTextView);
            ImageTitleTextView1 = (TextView) v.findViewById(R.id.textView1);
            ImageTitleTextView2 = (TextView) v.findViewById(R.id.ImageNameTextView2);
            ImageTitleTextView3 = (TextView) v.findViewById(R.id.ImageNameTextView3);
            ImageTitleTextView4 = (TextView) v.findViewById(R.id.ImageNameTextView4);
            VollyImageView = (NetworkImageView) v.findViewById(R.id.VolleyImageView);
            payment_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {

                    // The label is matched exactly and case-sensitively against three fixed
                    // strings; any other label opens nothing.
                    String spinnervalue = parent.getItemAtPosition(position).toString();
                    if (spinnervalue.equals("Mayban2U")) {
                        // Each branch opens a fixed login page in whatever app handles the URL; if
                        // none can, startActivity throws and the catch only prints the stack
                        // trace, leaving the spinner as selected.
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.maybank2u.com.my/mbb/m2u/common/M2ULogin.do?action=Login")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (spinnervalue.equals("CimbClicks")) {
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.cimbclicks.com.my/ibk/")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (spinnervalue.equals("Hong Leong")) {
                        try {
                            v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://s.hongleongconnect.my/rib/app/fo/login?t=1#1")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            btn_pay = (Button)  v.findViewById(R.id.button_pay);
            btn_pay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the same page as the third spinner label, whatever the spinner
                        // currently shows.
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://s.hongleongconnect.my/rib/app/fo/login?t=1#1")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The title opens the link held in the fourth description field
            ImageTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text that is empty or is not a URL any installed app handles makes
                    // startActivity throw, and the exception is only printed.
                    try {
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ImageTitleTextView4.getText().toString())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    @Override
    public RecyclerViewAdapter3.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the layout's own layout params are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        RecyclerViewAdapter3.ViewHolder viewHolder = new RecyclerViewAdapter3.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter3.ViewHolder viewHolder, int i) {
        DataAdapter dataAdapterOBJ =  dataAdapters.get(i);
        imageLoader = ImageAdapter.getInstance(context).getImageLoader();

        // While loading, the view shows ic_launcher; on failure it shows ic_dialog_alert. The holder
        // keeps its request, so a rebind cancels the earlier row's before it can answer.
        if (viewHolder.imageContainer != null) viewHolder.imageContainer.cancelRequest();
        viewHolder.imageContainer = imageLoader.get(dataAdapterOBJ.getImageUrl(), ImageLoader.getImageListener(viewHolder.VollyImageView, R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
        viewHolder.VollyImageView.setImageUrl(dataAdapterOBJ.getImageUrl(), imageLoader);
        // The url must be non-null, since equals is called on it. Only an exact string match shows
        // the spinner, and the else branch resets it so a recycled holder does not keep a visible
        // spinner from an earlier row. INVISIBLE keeps the spinner's space, so row height is the
        // same either way.
        String imageUrl = dataAdapterOBJ.getImageUrl();
        // Payment options are only shown for the paid/unpaid status image
        if(imageUrl.equals("http://portal.example/images/mym_paidunpaid1.png")){
            viewHolder.payment_spinner.setVisibility(View.VISIBLE);
        }
        else{
        viewHolder.payment_spinner.setVisibility(View.INVISIBLE);
        }
        viewHolder.ImageTitleTextView.setText(dataAdapterOBJ.getImageTitle());
        viewHolder.ImageTitleTextView1.setText(dataAdapterOBJ.getImageDesc1());
        viewHolder.ImageTitleTextView2.setText(dataAdapterOBJ.getImageDesc2());
        viewHolder.ImageTitleTextView3.setText(dataAdapterOBJ.getImageDesc3());
        // Description 4 also backs the title's click, so rebinding changes where the title leads.
        viewHolder.ImageTitleTextView4.setText(dataAdapterOBJ.getImageDesc4());
    }

    @Override
    public int getItemCount() {

        // The list is held by reference, so changes the caller makes appear only after a notify
        // call on this adapter.
        return dataAdapters.size();
    }
}
