/*
 * Shows the thumbnails of one burst group: initData finds the RecyclerView, then initPresenter
 * reads burst_id and bucket_id from the arguments, builds a BurstUIModel action host, and connects
 * a BurstWindow presenter to that model and to a new BurstThumbnailAdapter.
 */
package com.transsion.aigallery.activities.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.adapter.BurstThumbnailAdapter;
import com.transsion.aigallery.activities.presenter.BurstWindow;
import com.transsion.aigallery.activities.model.BurstUIModel;

@AbsFragment.LayoutId(layoutRes = R.layout.fragment_burst)
public class BurstFragment extends AbsFragment {

    private BurstWindow presenter;

    private RecyclerView burstRecycler;
    private BurstThumbnailAdapter burstAdapter;

    private int burstId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // initViews must come first, because initPresenter sets the adapter on
        // burstRecycler.
        initViews();
        initPresenter();
    }

    private void initPresenter() {
        // getArguments must not be null here; absent keys fall back to 0.
        Bundle extras = getArguments();
        burstId = extras.getInt("burst_id", 0);
        int bucketId = extras.getInt("bucket_id", 0);
        dataModel = new FragmentActionHost.Builder()
                .withFragment(this)
                .withBucketId(bucketId)
                .withConfig(actionConfig)
                .withFlags(pickerId)
                .create(BurstUIModel.class);
        burstAdapter = new BurstThumbnailAdapter(getActivity());

        burstRecycler.setAdapter(burstAdapter);

        presenter = new BurstWindow();
        presenter.setView((BurstUIModel) dataModel);
        presenter.setItemsCallback(burstAdapter);

        // The presenter starts only after the adapter is on the RecyclerView, so the adapter it
        // feeds is already displayed.
        presenter.onResume();
    }

    private void initViews() {
        burstRecycler = findView(R.id.thumbnail);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
