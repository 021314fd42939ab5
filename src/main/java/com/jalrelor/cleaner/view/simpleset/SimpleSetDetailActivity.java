/*
 * Detail screen for one simple picture set, chosen by the "type_set" extra: 0 is blur and 1 is
 * dark. The matching repository LiveData fills a three-column grid adapter. Each full or ranged
 * adapter change runs updateViews, which keeps the empty state, the delete button, the check-all
 * icon and the counter in line with the checked items. Deleting asks for confirmation, then runs
 * the view model's delete on the IO pool behind a waiting dialog, and the next LiveData update
 * closes that dialog. onCreate must read setType before calling initViews and observeSimpleSet,
 * because both branch on it.
 */
package com.jalrelor.cleaner.view.simpleset;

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

/**
 * SimpleSet detail Activity (dark and blur)
 */
public class SimpleSetDetailActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = SimpleSetDetailActivity.class.getSimpleName();

  /**
   * Holds the set that is being observed, chosen in observeSimpleSet according to setType.
   */
  private LiveData<PictureList> setLiveData;
  private SimpleSetViewModel viewModel;
  private SimpleSetAdapter adapter;

  // views
  RecyclerView recyclerView;
  TextView titleText;
  TextView picNumText;
  ImageView checkAllView;
  Button deleteButton;
  ViewGroup emptyLayout;

  // resources
  private int setType;

  /** init all views */
  private void initViews() {
    // find views
    recyclerView = findViewById(R.id.list_set);
    titleText = findViewById(R.id.text_title);
    picNumText = findViewById(R.id.text_pic_num);
    checkAllView = findViewById(R.id.img_check_all);
    deleteButton = findViewById(R.id.btn_delete);
    emptyLayout = findViewById(R.id.layout_empty);
    // set buttons' click listener
    findViewById(R.id.img_back).setOnClickListener(this);
    findViewById(R.id.btn_delete).setOnClickListener(this);
    findViewById(R.id.img_check_all).setOnClickListener(this);
    // adapt views
    TextView emptyText = emptyLayout.findViewById(R.id.text_empty);
    switch (setType) {
      case 0:
        titleText.setText(R.string.text_blur_pic);
        emptyText.setText(R.string.text_no_blur_pic);
        break;
      case 1:
        titleText.setText(R.string.text_dark_pic);
        emptyText.setText(R.string.text_no_dark_pic);
        break;
      // Any other type leaves the layout's default title and empty text.
      default:
        break;
    }
    // create adapter
    adapter = new SimpleSetAdapter(null);
    // add observer to adapter data
    adapter.registerAdapterDataObserver(
        new RecyclerView.AdapterDataObserver() {
          @Override
          public void onChanged() {
            super.onChanged();
            updateViews();
          }

          @Override
          public void onItemRangeChanged(
              int positionStart, int itemCount, @Nullable Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            updateViews();
          }
        });
    adapter.setItemClickListener(
        new BaseAdapter2.ItemClickListener() {
          @Override
          public void onItemClick(View v, int position) {
            int id = v.getId();
            // The check area toggles selection, while the photo opens the pager at the same
            // position within the same set type.
            if (id == R.id.layout_check_item) {
              adapter.toggleItem(position);
            } else if (id == R.id.img_item) {
              Intent intent = new Intent();
              intent.putExtra("type_set", setType);
              intent.putExtra("picture_index", position);
              intent.setClass(SimpleSetDetailActivity.this, PicturePagerActivity.class);
              startActivity(intent);
            }
          }
        });
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    // Child views go back to the recycled pool when the grid detaches from its window.
    gridLayoutManager.setRecycleChildrenOnDetach(true);
    RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    viewPool.setMaxRecycledViews(0, 10);
    recyclerView.setLayoutManager(gridLayoutManager);
    // With no item animator, list changes are drawn immediately without animation.
    recyclerView.setItemAnimator(null);
    recyclerView.setAdapter(adapter);
  }

  /** choose the set liveData by type and observe it */
  private void observeSimpleSet() {
    // get set according to type
    switch (setType) {
      case 0:
        setLiveData = viewModel.getBlurSet();
        break;
      case 1:
        setLiveData = viewModel.getDarkSet();
        break;
      default:
    }

    // deal with invert selection
    PictureList setValue = setLiveData.getValue();
    if (setValue != null) {
      setValue.invertSelection();
    }
    // observe liveData, add observer
    setLiveData.observe(
        this,
        new Observer<PictureList>() {
          @Override
          public void onChanged(@Nullable PictureList pictureList) {
            Log.d(TAG, "<onChanged> mSimpleSet changed");
            if (pictureList != null) {
              // check if the new set has more items than the adapter
              if (pictureList.getItems().size() > adapter.getItems().size()) {
                pictureList.invertSelection();
              }
              adapter.setItems(pictureList.getItems());
            }
            // close waitingDialog
            showWaitingDialog(false);
          }
        });
  }

  /** update basic customView according to adapter */
  private void updateViews() {
    // An empty adapter hides the selection controls and the grid and shows the empty-state layout
    // instead.
    if (adapter.isEmpty()) {
      checkAllView.setVisibility(View.INVISIBLE);
      deleteButton.setVisibility(View.INVISIBLE);
      picNumText.setVisibility(View.INVISIBLE);
      emptyLayout.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      checkAllView.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      picNumText.setVisibility(View.VISIBLE);
      emptyLayout.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }

    /*deal with deleteButton*/
    if (adapter.getCheckedCount() == 0) {
      deleteButton.setEnabled(false);
      deleteButton.setText(R.string.text_delete);
    } else {
      deleteButton.setEnabled(true);
      deleteButton.setText(
          getString(
              R.string.text_delete_with_size, FileSizeFormatter.formatSize(adapter.getCheckedSize())));
    }
    /*deal with checkall view*/
    if (adapter.isAllChecked()) {
      checkAllView.setImageResource(R.drawable.ic_checked);
    } else {
      checkAllView.setImageResource(R.drawable.ic_check_all);
    }
    /*deal with text number*/
    picNumText.setText(getString(R.string.text_fraction_with_parentheses,
        adapter.getCheckedCount(), adapter.getItems().size()));
  }

  private void toggleCheckAll() {
    // If every item is already checked, this unchecks them all; otherwise it checks them all. The
    // icon is updated at once, before the adapter changes.
    boolean selectAll = !adapter.isAllChecked();
    if (selectAll) {
      checkAllView.setImageResource(R.drawable.ic_checked);
    } else {
      checkAllView.setImageResource(R.drawable.ic_check_all);
    }
    adapter.selectAll(selectAll);
  }

  /**
   * show or hide waiting dialog
   *
   * @param show boolean
   */
  private void showWaitingDialog(boolean show) {
    FragmentManager fManager = getSupportFragmentManager();
    if (show) {
      WaitingDialogFragment wDialog = WaitingDialogFragment.newInstance();
      FragmentTransaction fTransaction = fManager.beginTransaction();
      // DialogFragment.show commits its own transaction under this tag.
      wDialog.show(fManager, "tag_waiting_dialog");
      fTransaction.commitAllowingStateLoss();
      // Running the pending transactions at once lets a quick later hide call find the dialog by
      // its tag.
      fManager.executePendingTransactions();
    } else {
      WaitingDialogFragment wDialog =
          (WaitingDialogFragment)
              fManager.findFragmentByTag("tag_waiting_dialog");
      if (wDialog != null) {
        // Dismissing while allowing state loss avoids an exception if this runs after the activity
        // has saved its state.
        wDialog.dismissAllowingStateLoss();
      }
    }
  }

  /** show confirm dialog before delete */
  private void showDeleteConfirm() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
    builder
        .setMessage(
            getResources()
                .getQuantityString(
                    R.plurals.text_delete_confirm,
                    adapter.getCheckedCount(),
                    adapter.getCheckedCount()))
        .setPositiveButton(
            R.string.text_delete,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
              }
            })
        .setNegativeButton(R.string.text_cancel, null)
        .create()
        .show();
  }

  /** delete selected pictures, update adapter */
  private void deleteSelected() {
    // show waiting dialog
    showWaitingDialog(true);
    // async task in background
    ThreadPools.ioPool.execute(new AsyncTask2<PictureList>() {

      @Override
      public PictureList doInBackground() {
        // delete selected items and update adapter data
        return viewModel.deleteItems(adapter.getCheckedItems());
      }

      @Override
      public void onSuccess(PictureList data) {
        // hide waiting dialog
        showWaitingDialog(false);
        switch (setType) {
          case 0:
            Analytics.logEvent("detail_event", "delete_blur");
            break;
          case 1:
            Analytics.logEvent("detail_event", "delete_dark");
            break;
          default:
        }
        // show toast
        Toast.makeText(SimpleSetDetailActivity.this,
            getString(R.string.text_delete_done,
                FileSizeFormatter.formatSize(data.getTotalSize())), Toast.LENGTH_LONG).show();
        // if all pictures deleted, finish this activity
        if (adapter.getItems().size() == 0) {
          finish();
        }
      }

      @Override
      public void onError(Throwable throwable) {
        throwable.printStackTrace();
        // hide waiting dialog
        showWaitingDialog(false);
        // show toast
        Toast.makeText(SimpleSetDetailActivity.this,
            getString(R.string.text_delete_fail), Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * set buttons' onClick listener
   *
   * @param view View
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.img_back) {
      // finish
      finish();
    } else if (id == R.id.btn_delete) {
      showDeleteConfirm();
    } else if (id == R.id.img_check_all) {
      toggleCheckAll();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simpleset_detail);
    // get viewModel
    viewModel =
        ViewModelProviders.of(this, CleanerInjector.createViewModelFactory())
            .get(SimpleSetViewModel.class);
    // get intent extra
    Intent intent = getIntent();
    // When the extra is missing, the blur set (0) is used.
    setType = intent.getIntExtra("type_set", 0);
    // init customViews
    initViews();
    // observe set live data
    observeSimpleSet();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen clears the repository's selection, so checks are not kept between visits.
    viewModel.clearSelection();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "<onDestroy>: start");
  }
}
