/*
 * Shows a one-column list of registered products, which come either from a caller through
 * setRegisteredProducts before the fragment is attached or from the ProductsManager.
 * onActivityCreated makes this fragment the manager's listener, finds the recycler view in the
 * activity's layout and builds an adapter from whatever list is held at that moment. It asks the
 * manager for products only when no list was supplied. When the manager reports loaded products,
 * the fragment copies them, builds a new adapter around the copy and refreshes it. The lifecycle
 * hooks and the other listener callbacks only log or do nothing.
 */
package com.fennolor.apps.avatarconnect;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;

import java.util.ArrayList;
import java.util.List;

public class RegisteredProductsListFragment extends Fragment implements ProductsManager.ProductsListener {
    private final String logTag = "AvatarConnect.RegisteredProductsListFragment";
    private StateFulRecyclerView recyclerView = null;
    private TvGridLayoutManager layoutManager;

    private ProductsManager productsManager = null;
    private RegisteredProductListAdapter adapter = null;
    private ArrayList<ResponseRegisteredProduct> registeredProducts;

    public RegisteredProductsListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registered_products_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.debug(logTag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.debug(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.debug(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.debug(logTag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.debug(logTag, "onStop");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering as listener here is what routes load results into onRegisteredProductsLoaded
        // and the failure callbacks below.
        productsManager = ProductsManager.getInstance(getActivity());
        productsManager.setListener(this);

        // The view is looked up in the activity, not in this fragment's own view. The cast throws
        // ClassCastException outside the try below if that id names another view type.
        recyclerView = (StateFulRecyclerView) getActivity().findViewById(R.id.registered_product_recycler_view);

        constructRecyclerView();

        // A list supplied through setRegisteredProducts, even an empty one, stops the fetch, so
        // the fragment shows exactly what the caller gave.
        if(registeredProducts == null && productsManager !=null){
            productsManager.getRegisteredProducts();
        }
    }

    private void constructRecyclerView() {
        try {
            Log.debug(logTag, "constructRecyclerView");
            // Span count 1 with every item taking one span puts one item on each row.
            layoutManager = new TvGridLayoutManager(this.getContext(), 1);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            // If the view was not found, the layout manager is built but never attached, and the
            // adapter field keeps its previous value.
            if (recyclerView != null) {
                Log.debug(logTag, "mRcyclerViewRegisteredProducts not null");
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(layoutManager);
                // Built with the list held at this moment, or an empty list when none was passed in.
                adapter = new RegisteredProductListAdapter(registeredProducts != null ? registeredProducts : new ArrayList<ResponseRegisteredProduct>(), getActivity());
                if (adapter != null) {
                    Log.debug(logTag, "mRegisteredProductListAdapter not null");
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAdapter(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the fragment itself so it can be set up in one line, for example new
     * RegisteredProductsListFragment().setRegisteredProducts(list). It only stores the reference,
     * so it must run before onActivityCreated to take effect; a later call does not rebuild the
     * adapter.
     */
    public Fragment setRegisteredProducts(ArrayList<ResponseRegisteredProduct> registeredProducts) {
        this.registeredProducts = registeredProducts;
        return this;
    }

    @Override
    public void onProductRegistered(String status, String message, String price, String imageLink) {

    }

    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> registeredProducts) {
        Log.debug(logTag, "onGetRegisteredProductsSuccessful");

        // The copy keeps later changes to the manager's list out of the adapter. Rebuilding then
        // replaces the adapter with one bound to this copy.
        this.registeredProducts = new ArrayList<>(registeredProducts);
        constructRecyclerView();
        refreshAdapter();
    }

    @Override
    public void onRegisteredProductsFailed(int i, String errorMsg) {
        // The previous list and adapter stay as they were, so the screen keeps showing its earlier
        // contents.
        Log.debug(logTag, "onGetRegisteredProductsFailed");
    }

    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> mapping) {

    }

    @Override
    public void onMappingFailed(int i, String errorMsg) {

    }

    @Override
    public void onRegistrationFailed(String errorCode, String description) {

    }
}
