/*
 * Shows one group of pictures full screen in a ViewPager, one page per visible item, with a
 * per-position title, a check icon and delete controls. onCreate reads the "type_set" extra.
 * loadData then picks the matching LiveData from the view model and takes its current value as
 * mediaGroup. initViews builds the pager from that snapshot and moves to the page for the
 * "picture_index" extra. The LiveData is observed only after that, so each later update replaces
 * mediaGroup, rebuilds the adapter when the visible count changes, and finishes the screen once
 * the group is empty.
 */
package com.jalrelor.cleaner.view.singlepicture;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.jalrelor.cleaner.CleanerInjector;
import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.base.BaseActivity;
import com.jalrelor.cleaner.base.task.AsyncTask2;
import com.jalrelor.cleaner.base.task.ThreadPools;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;
import com.jalrelor.cleaner.util.Analytics;
import com.jalrelor.cleaner.util.FileSizeFormatter;

public class PicturePagerActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "PicturePagerActivity";

    ViewPager viewPager;
    TextView titleText;
    ImageView checkOneIcon;
    View checkOneLayout;
    View deleteOneLayout;

    private PicturePagerAdapter adapter;
    private PicturePagerViewModel viewModel;
    private LiveData<PictureList> data;

    /**
     * Latest group snapshot, shared by refreshPage, both delete paths and the observer; it stays
     * null until the LiveData holds a value.
     */
    private PictureList mediaGroup;
    /**
     * Source selector from the "type_set" extra: 0 is the blur set, 1 the dark set, 2 the similar
     * items.
     */
    private int type;

    /**
     * Does nothing while mediaGroup is null; a missing or unchecked item shows the single-check
     * icon.
     */
    private void refreshPage(int position) {
        if (mediaGroup != null) {
            titleText.setText(mediaGroup.getPositionLabel(position));
            PictureItem item = mediaGroup.getItem(position);
            if (item != null && item.isChecked()) {
                checkOneIcon.setImageResource(
                    R.drawable.ic_checked);
            } else {
                checkOneIcon.setImageResource(R.drawable.ic_check_single);
            }
        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.pager_picture);
        checkOneIcon = findViewById(R.id.img_check_one);
        checkOneLayout = findViewById(R.id.layout_check_one);
        titleText = findViewById(R.id.text_title);
        deleteOneLayout = findViewById(R.id.layout_delete_one);

        findViewById(R.id.layout_delete_one).setOnClickListener(this);
        findViewById(R.id.layout_check_one).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);

        final int itemIndex = getIntent().getIntExtra("picture_index", 0);
        findViewById(R.id.img_check_all).setVisibility(View.GONE);

        // The adapter takes its pages from the snapshot that loadData set, so loadData must run
        // first.
        adapter = new PicturePagerAdapter(getSupportFragmentManager(), mediaGroup);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                refreshPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // getVisibleIndex maps the intent's item index to a pager position; if it throws,
        // including when mediaGroup is still null, the pager stays on its first page and no title
        // is set.
        try {
            int position = mediaGroup.getVisibleIndex(itemIndex);
            viewPager.setCurrentItem(position);
            refreshPage(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadData() {
        // Only 0, 1 and 2 assign data, and the getValue call below relies on one of them matching.
        switch (type) {
            case 0:
                data = viewModel.getBlurSet();
                break;
            case 1:
                data = viewModel.getDarkSet();
                break;
            case 2:
                data = viewModel.getSimilarItems();
                break;
        }
        // Takes the current snapshot; the observer in onCreate replaces it on each later update.
        mediaGroup = data.getValue();
    }

    /**
     * Deletes the current page's item synchronously and shows a toast: the freed size when the
     * view model returns the removed item, or the failure text when it returns null or the group
     * has no visible items.
     */
    private void deleteCurrent() {
        PictureItem item = null;
        if (mediaGroup != null && mediaGroup.getVisibleCount() > 0) {
            item = viewModel.deleteItem(mediaGroup.getItem(viewPager.getCurrentItem()));
            Analytics.logEventInt("delete_event", mediaGroup.getType());
        }
        Toast.makeText(this,
            item != null
                ? getString(R.string.text_delete_done,
                FileSizeFormatter.formatSize(item.getSize()))
                : getString(R.string.text_delete_fail),
            Toast.LENGTH_SHORT).show();
    }

    /**
     * With no group loaded the screen just closes. The current index is read before the task is
     * queued. The delete control stays disabled until the task reports success or error, so a
     * second removal cannot be queued meanwhile.
     */
    private void deleteCurrentInBackground() {
        if (mediaGroup == null) {
            finish();
            return;
        }
        if (viewPager != null) {
            final int itemIndex = viewPager.getCurrentItem();
            deleteOneLayout.setEnabled(false);
            ThreadPools.ioPool.execute(new AsyncTask2<Void>() {
                @Override
                public Void doInBackground() {
                    viewModel.deleteItemAt(mediaGroup.getType(), itemIndex);
                    return null;
                }

                @Override
                public void onSuccess(Void res) {
                    deleteOneLayout.setEnabled(true);
                }

                @Override
                public void onError(Throwable e) {
                    deleteOneLayout.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_delete_one:
                deleteCurrent();
                break;
            case R.id.layout_check_one:
                deleteCurrentInBackground();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture_pager);
        // Built through the injector's factory because the view model's constructor takes a
        // repository.
        viewModel = ViewModelProviders.of(this, CleanerInjector.createViewModelFactory())
            .get(PicturePagerViewModel.class);
        type = getIntent().getIntExtra("type_set", 0);
        // loadData must precede initViews, which builds the adapter from mediaGroup. The observer
        // comes after both because it uses adapter and viewPager.
        loadData();

        initViews();

        data.observe(this, new Observer<PictureList>() {
            @Override
            public void onChanged(@Nullable PictureList group) {
                Log.d(TAG, "<onChanged>");
                if (group != null) {
                    mediaGroup = group;
                    // The adapter is rebuilt only when the visible count differs, since its
                    // notifyDataSetChanged recreates every page. For example, deleting one of five
                    // pictures leaves four and triggers a rebuild, while a change in checked state
                    // alone only refreshes the title and icon.
                    if (group.getVisibleCount() != adapter.getCount()) {
                        adapter.updateMediaGroup(group);
                    }
                    if (group.getVisibleCount() > 0) {
                        refreshPage(viewPager.getCurrentItem());
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
