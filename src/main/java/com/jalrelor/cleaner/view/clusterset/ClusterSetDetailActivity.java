/*
 * Screen that shows similar-picture clusters in a three-column grid, where each cluster's header
 * row spans the full width. The view model's LiveData feeds the adapter. Every full or ranged
 * adapter change runs refreshUi, which switches between the list and the empty layout and updates
 * the delete button and check-all icon. Deletion sends the selected items through the view model
 * on ioPool inside an AsyncTask2 while a waiting dialog is shown. The dialog is hidden both by the
 * task callbacks and by each LiveData update. onStop resets the repository state through the view
 * model.
 */
package com.jalrelor.cleaner.view.clusterset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrelor.cleaner.CleanerInjector;
import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.base.BaseActivity;
import com.jalrelor.cleaner.base.BaseAdapter2;
import com.jalrelor.cleaner.base.task.AsyncTask2;
import com.jalrelor.cleaner.base.task.ThreadPools;
import com.jalrelor.cleaner.data.model.PictureList;
import com.jalrelor.cleaner.util.Analytics;
import com.jalrelor.cleaner.util.FileSizeFormatter;
import com.jalrelor.cleaner.view.singlepicture.PicturePagerActivity;
import com.jalrelor.cleaner.widget.WaitingDialogFragment;

public class ClusterSetDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ClusterSetDetailActivity.class.getSimpleName();

    private ClusterSetViewModel viewModel;

    /**
     * Taken from the view model in observeClusters and observed with this activity as lifecycle
     * owner.
     */
    private LiveData<PictureList> clusterLiveData;

    private ClusterSetAdapter adapter;

    RecyclerView recyclerView;

    TextView titleView;

    ImageView checkAllView;

    Button deleteButton;

    ViewGroup emptyLayout;

    private void showWaitingDialog(boolean visible) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (visible) {
            WaitingDialogFragment fragment = WaitingDialogFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Shown under a fixed tag so the hide branch can find it; executePendingTransactions
            // makes the fragment findable right away.
            fragment.show(fragmentManager, "tag_waiting_dialog");
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();

        } else {
            // When no dialog is present under the tag, hiding does nothing.
            WaitingDialogFragment fragment = (WaitingDialogFragment) fragmentManager.findFragmentByTag("tag_waiting_dialog");
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    private void observeClusters() {
        clusterLiveData = viewModel.getClusterSet();
        PictureList pictureList = clusterLiveData.getValue();
        if (pictureList != null) {
            pictureList.invertSelection();
        }
        clusterLiveData.observe(this, new Observer<PictureList>() {
            @Override
            public void onChanged(@Nullable PictureList pictureList) {
                Log.d(TAG, "<onChanged> cluster set changed");
                if (pictureList != null) {
                    // Selection is inverted only when the incoming list is longer than what the
                    // adapter holds; e.g. an update from 12 to 8 items after deletion keeps the
                    // current selection.
                    if (pictureList.getItems().size() > adapter.getItems().size()) {
                        pictureList.invertSelection();
                    }
                    // setItems calls notifyDataSetChanged, which reaches the observer registered
                    // in initViews and so runs refreshUi.
                    adapter.setItems(pictureList.getItems());
                }
                // Runs on every update, which also hides a dialog shown by deleteSelected.
                showWaitingDialog(false);
            }
        });
    }

    private void initViews() {
        recyclerView = findViewById(R.id.list_set);
        titleView = findViewById(R.id.text_title);
        checkAllView = findViewById(R.id.img_check_all);
        deleteButton = findViewById(R.id.btn_delete);

        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.img_check_all).setOnClickListener(this);

        titleView.setText(R.string.text_similar_pic);

        emptyLayout = findViewById(R.id.layout_empty);

        TextView emptyTextView = emptyLayout.findViewById(R.id.text_empty);
        emptyTextView.setText(R.string.text_no_similar_pic);

        // A null list makes the adapter start with its own empty ArrayList.
        adapter = new ClusterSetAdapter(null);
        // Full redraws and ranged item changes both re-run refreshUi, keeping the button text, its
        // enabled state and the check-all icon in step with the selection.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshUi();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                refreshUi();
            }
        });
        adapter.setItemClickListener(new BaseAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // layout_check_item toggles selection at the adapter position; img_item opens
                // PicturePagerActivity with type_set 2 and that position as picture_index.
                switch (view.getId()) {
                    case R.id.layout_check_item:
                        adapter.toggleItem(position);
                        break;
                    case R.id.img_item:
                        Intent intent = new Intent();
                        intent.putExtra("type_set", 2);
                        intent.putExtra("picture_index", position);
                        intent.setClass(ClusterSetDetailActivity.this, PicturePagerActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header positions take all 3 spans and other cells take 1, so each cluster begins
                // on a new row.
                if (adapter.isHeader(position)) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        layoutManager.setRecycleChildrenOnDetach(true);

        // With no item animator, change notifications redraw cells without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void showDeleteConfirm() {
        // The selected count is both the plural quantity and the format argument; the negative
        // button has no listener and only closes the dialog.
        new AlertDialog.Builder(this, R.style.DialogStyle)
            .setMessage(
                getResources().getQuantityString(R.plurals.text_delete_confirm, adapter.getSelectedCount(),
                    adapter.getSelectedCount()))
            .setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelected();
                }
            })
            .setNegativeButton(R.string.text_cancel, null)
            .create()
            .show();
    }

    private void deleteSelected() {
        // The dialog is shown on the main thread before the task is queued, so it covers the whole
        // deletion.
        showWaitingDialog(true);
        ThreadPools.ioPool.execute(new AsyncTask2<PictureList>() {
            @Override
            public PictureList doInBackground() {
                // Runs on an ioPool thread, reading the adapter's selected items there and passing
                // them to the view model.
                return viewModel.removePictures(adapter.getSelectedItems());
            }

            @Override
            public void onSuccess(PictureList result) {
                showWaitingDialog(false);
                Analytics.logEvent("detail_event", "delete_similar");
                // The toast shows the freed size from the returned PictureList, formatted by
                // FileSizeFormatter.
                Toast.makeText(ClusterSetDetailActivity.this,
                    getString(R.string.text_delete_done, FileSizeFormatter.formatSize(result.getTotalSize())),
                    Toast.LENGTH_LONG).show();
                // The screen closes only if the adapter holds no items when this callback runs.
                if (adapter.getItems().size() == 0) {
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached when removePictures throws an Exception on the worker thread; the dialog
                // is hidden and a failure toast is shown.
                e.printStackTrace();
                showWaitingDialog(false);
                Toast.makeText(ClusterSetDetailActivity.this, getString(R.string.text_delete_fail),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    private void refreshUi() {
        // An empty adapter hides check-all and delete and shows the empty layout instead of the
        // list.
        if (adapter.isEmpty()) {
            checkAllView.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            checkAllView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        // With nothing selected the button is disabled and shows plain text; otherwise its label
        // includes the selected total, e.g. 3,670,016 bytes shows "3.50 MB".
        if (adapter.getSelectedCount() == 0) {
            deleteButton.setEnabled(false);
            deleteButton.setText(R.string.text_delete);
        } else {
            deleteButton.setEnabled(true);
            deleteButton.setText(getString(R.string.text_delete_with_size, FileSizeFormatter.formatSize(adapter.getTotalSize())));
        }

        if (adapter.isAllSelected()) {
            checkAllView.setImageResource(R.drawable.ic_checked);
        } else {
            checkAllView.setImageResource(R.drawable.ic_check_all);
        }
    }

    private void toggleCheckAll() {
        // The icon is set from the state before toggling, then selectAll flips it: if all are
        // selected the selection is cleared, otherwise everything is selected.
        boolean isAllSelected = adapter.isAllSelected();
        if (isAllSelected) {
            checkAllView.setImageResource(R.drawable.ic_check_all);
        } else {
            checkAllView.setImageResource(R.drawable.ic_checked);
        }
        adapter.selectAll(!isAllSelected);
    }

    @Override
    public void onClick(View v) {
        // Routes back, delete and check-all clicks; delete first asks for confirmation.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btn_delete:
                showDeleteConfirm();
                break;
            case R.id.img_check_all:
                toggleCheckAll();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "<onCreate>: start");
        setContentView(R.layout.activity_clusterset_detail);

        // Init viewmodel
        viewModel = ViewModelProviders.of(this, CleanerInjector.createViewModelFactory()).get(ClusterSetViewModel.class);
        // initViews must run before observeClusters, since the observer reads and fills the
        // adapter created there.
        initViews();
        observeClusters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "<onDestroy>: start");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "<onStop>: start");
        // Resets repository state each time the activity stops, which also happens when another
        // activity such as PicturePagerActivity covers it.
        viewModel.release();
    }

}
