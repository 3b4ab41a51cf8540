/*
 * Binds a copied list of registered products to cards showing each product's name and a warranty
 * line computed from its warrantyUntil value. Tapping a card opens a RegisteredProductInfoFragment
 * for that product in the activity's main container.
 */
package com.fennolor.apps.avatarconnect;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter class for RecyclerView for registered products list.
 */
public class RegisteredProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag used by the item click handler.
     */
    private final String tag = "RegisteredProductListAdapter";

    private FragmentActivity activity;

    /**
     * A copy taken in the constructor; onBindViewHolder locks on it and getItemCount treats null
     * as empty.
     */
    private ArrayList<ResponseRegisteredProduct> products = null;

    /**
     * ViewHolder for registered product list item
     */
    public class ProductItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView,warrantyView;
        View productCard;

        public ProductItem(View view) {
            super(view);
            view.setOnClickListener(this);
            nameView = (TextView)view.findViewById(R.id.tv_product_name);
            warrantyView = (TextView)view.findViewById(R.id.tv_product_warranty);
            productCard = (View)view.findViewById(R.id.view_product);
        }


        @Override
        public void onClick(View view) {
            Log.debug(tag, "[onClick]");
            // The holder's position picks the product handed to a new details fragment, shown in
            // R.id.main_container under the product information title.
            MainActivity.showFragment(activity, R.id.main_container, (new RegisteredProductInfoFragment()).setProduct(products.get(getPosition())), RegisteredProductInfoFragment.class.getName(), R.string.product_information);
        }
    }
    /**
     * Constructor
     *
     * @param  products   list of registered products
     * @param  activity   activity containing the fragment calling this
     */
    public RegisteredProductListAdapter(ArrayList<ResponseRegisteredProduct> products, FragmentActivity activity)
    {
        this.activity = activity;
        // Copying into a new ArrayList means later adds or removes on the caller's list do not
        // change what is shown; the product objects themselves stay shared.
        this.products = new ArrayList<>(products);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows use one layout, so the view type is always 0.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        RecyclerView.ViewHolder holder = null;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sbx_produts_registered_item, parent, false);
        // Every holder is a ProductItem, matching the instanceof check in onBindViewHolder.
        holder = new ProductItem(v);
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        synchronized (products) {
            try {
                if (holder instanceof ProductItem) {
                    // Each view is set only if the layout contains it.
                    if(((ProductItem) holder).nameView!=null)
                        ((ProductItem) holder).nameView.setText(products.get(position).productName);
                    if(((ProductItem) holder).warrantyView!=null) {
                        // The same rule applies as in the details screen: the date is the text
                        // before the first "T" with dashes removed. A null value or a missing "T"
                        // throws, and the exception is only printed, leaving the warranty text
                        // empty.
                        ((ProductItem) holder).warrantyView.setText("");
                        String warratyEndDate = products.get(position).warrantyUntil;
                        warratyEndDate = warratyEndDate.substring(0, warratyEndDate.indexOf("T"));
                        Calendar endCal = Utils.parseDate(warratyEndDate.replace("-", ""));
                        Long timeTillEnd = endCal.getTimeInMillis();
                        // Past the parsed end time the line reads expired-on, otherwise
                        // valid-till, each followed by the dashed date.
                        if (Calendar.getInstance().getTimeInMillis() > timeTillEnd)
                            ((ProductItem) holder).warrantyView.setText(activity.getString(R.string.expired_on) + " " + warratyEndDate);
                        else
                            ((ProductItem) holder).warrantyView.setText(activity.getString(R.string.valid_till) + " " + warratyEndDate);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        try
        {
            // A null list counts as zero items.
            size = products!=null?products.size():0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return size;
    }

}
