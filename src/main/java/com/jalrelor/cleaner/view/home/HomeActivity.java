/*
 * Home screen that shows the reclaimable size of three picture sets (blur, dark and similar) and
 * opens a detail screen for each one. onCreate first attaches the engine and gets the view model,
 * then observes the three LiveData sets, and only then starts loading on the IO pool. Each set
 * update writes its own size text and recomputes the animated total from the view model's
 * marked-picture map. When loading succeeds, an engine listener is registered that hides the
 * spinner and plays the completion animation once parsing finishes. onDestroy detaches the engine
 * and releases the view model.
 */
package com.jalrelor.cleaner.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.jalrelor.cleaner.CleanerInjector;
import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.base.BaseActivity;
import com.jalrelor.cleaner.base.task.AsyncTask2;
import com.jalrelor.cleaner.base.task.ThreadPools;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;
import com.jalrelor.cleaner.engine.AppEngine;
import com.jalrelor.cleaner.util.Analytics;
import com.jalrelor.cleaner.util.FileSizeFormatter;
import com.jalrelor.cleaner.view.clusterset.ClusterSetDetailActivity;
import com.jalrelor.cleaner.view.simpleset.SimpleSetDetailActivity;
import com.jalrelor.cleaner.widget.CompletedProgressView;
import com.jalrelor.cleaner.widget.JumpSizeView;

import java.util.Map;

/**
 * HomeActivity for Cleaner application
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = HomeActivity.class.getSimpleName();
  private HomeViewModel viewModel;
  /**
   * Size display that animates toward the total of the marked pictures.
   */
  JumpSizeView sizeLayout;
  TextView blurSizeText;
  TextView darkSizeText;
  TextView similarSizeText;
  CompletedProgressView completeProgress;
  ProgressBar loadingProgress;


  /**
   * Update blur size textView
   *
   * @param pictureList blurSet
   */
  private void updateBlurSize(PictureList pictureList) {
    // A null set is ignored, so neither the text nor the total changes until a real set arrives.
    if (pictureList != null) {
      long start = System.currentTimeMillis();
      blurSizeText.setText(FileSizeFormatter.formatSize(pictureList.getTotalSize()));
      // Each of the three set updates recomputes the grand total, so the display follows whichever
      // set changed last.
      updateTotalSize();
      Log.d(TAG, "<setBlurSet> waste time = " + (System.currentTimeMillis() - start));
    }
  }

  /**
   * Update dark size textView
   *
   * @param pictureList darkSet
   */
  private void updateDarkSize(PictureList pictureList) {
    if (pictureList != null) {
      long start = System.currentTimeMillis();
      darkSizeText.setText(FileSizeFormatter.formatSize(pictureList.getTotalSize()));
      updateTotalSize();
      Log.d(TAG, "<setDarkSet> waste time = " + (System.currentTimeMillis() - start));
    }
  }

  /**
   * Init views and click listeners
   */
  private void initViews() {
    // update status bar
    setupStatusBar();
    // update views
    sizeLayout = this.findViewById(R.id.layout_size);
    blurSizeText = this.findViewById(R.id.text_blur_size);
    darkSizeText = this.findViewById(R.id.text_dark_size);
    similarSizeText = this.findViewById(R.id.text_similar_size);
    completeProgress = this.findViewById(R.id.progress_complete);
    loadingProgress = this.findViewById(R.id.progress_loading);

    // update buttons
    this.findViewById(R.id.layout_dark).setOnClickListener(this);
    this.findViewById(R.id.layout_blur).setOnClickListener(this);
    this.findViewById(R.id.layout_similar).setOnClickListener(this);
    this.findViewById(R.id.img_back).setOnClickListener(this);
  }

  /**
   * Update similar size textView
   *
   * @param pictureList similar set
   */
  private void updateSimilarSize(PictureList pictureList) {
    if (pictureList != null) {
      // The start time is used only for the debug log of how long the text and total update took.
      long start = System.currentTimeMillis();
      similarSizeText.setText(FileSizeFormatter.formatSize(pictureList.getTotalSize()));
      updateTotalSize();
      Log.d(TAG, "<setSimilarSet> waste time = " + (System.currentTimeMillis() - start));
    }
  }

  /**
   * Load pictureList from repository in the background Thread
   */
  private void loadSets() {
    // run task asynchronously
    ThreadPools.ioPool.execute(new AsyncTask2<Void>() {

      @Override
      public Void doInBackground() {
        // load data
        viewModel.loadPictures();
        return null;
      }
      /**
       * invoke when data loading has finished
       *
       * @param data Void
       */
      @Override
      public void onSuccess(Void data) {
        // The engine listener is registered only after loadPictures returns without an error. If
        // loading fails, onError just prints the stack trace and the listener is never set.
        AppEngine.getInstance().setListener(
            new AppEngine.EngineListener() {
              @Override
              public void onAttach() {

              }

              @Override
              public void onParsingFinished() {
                // hide progress views
                loadingProgress.setVisibility(View.GONE);
                completeProgress.startAnimation();
              }

              @Override
              public void onPicturesAppended() {

              }

              @Override
              public void onScanTick() {

              }
            }
        );
      }
      /**
       * invoke when error occurs
       *
       * @param throwable Throwable
       */
      @Override
      public void onError(Throwable throwable) {
        throwable.printStackTrace();
      }
    });
  }

  /**
   * Update total size's textView
   */
  private void updateTotalSize() {
    // get all marked pictures' map
    Map<Integer, PictureItem> markedMap = viewModel.getMarkedPictures().getValue();
    long totalSize = 0;
    // If the LiveData holds no map yet, values() throws a NullPointerException. The catch then
    // prints it, and the size animates to the amount summed so far, which is 0.
    try {
      for (PictureItem item : markedMap.values()) {
        if (item.isMarked()) {
          totalSize += item.getSize();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // animate size view
    sizeLayout.animateTo(totalSize);
  }

  /**
   * config status bar
   */
  protected void setupStatusBar() {
    // set status bar color
    getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
    // clear LIGHT_STATUS_BAR flag
    int flags = getWindow().getDecorView().getSystemUiVisibility();
    // Clearing this bit tells the system to draw light status-bar icons over the status bar colour
    // set above.
    flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    getWindow().getDecorView().setSystemUiVisibility(flags);
  }

  /**
   * set buttons' onClick listener
   *
   * @param v View
   */
  @Override
  public void onClick(View v) {
    Intent intent = new Intent();
    int buttonId = v.getId();
    // The set type passed to the detail screen: 0 for blur, 1 for dark, 2 for similar.
    // SimpleSetDetailActivity reads it under the key "type_set" and falls back to 0.
    int setType;
    if (buttonId == R.id.layout_blur) {
      // blur picture
      Analytics.logEvent("home_event", "enter_blur");
      intent.setClass(this, SimpleSetDetailActivity.class);
      setType = 0;
    } else if (buttonId == R.id.layout_dark) {
      // dark picture
      Analytics.logEvent("home_event", "enter_dark");
      intent.setClass(this, SimpleSetDetailActivity.class);
      setType = 1;
    } else if (buttonId == R.id.layout_similar) {
      // similar picture
      Analytics.logEvent("home_event", "enter_similar");
      intent.setClass(this, ClusterSetDetailActivity.class);
      setType = 2;
    } else {
      // Any other id returns early, so no activity starts; only the back image also closes this
      // screen.
      if (buttonId == R.id.img_back) {
        finish();
      }
      return;
    }
    // start pictureList activity
    intent.putExtra("type_set", setType);
    startActivity(intent);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "<onCreate>: start");
    setContentView(R.layout.activity_home);
    initViews();
    // attach activity context to AppEngine
    AppEngine.getInstance().init(this);
    // get viewModel
    viewModel =
        ViewModelProviders.of(this, CleanerInjector.createViewModelFactory())
            .get(HomeViewModel.class);
    // observe blurSet
    viewModel.getBlurSet().observe(this, new Observer<PictureList>() {
      @Override
      public void onChanged(@Nullable PictureList pictureList) {
        Log.d(TAG, "<onChanged> blurSet = " + pictureList);
        updateBlurSize(pictureList);
      }
    });
    // observe dark set
    viewModel.getDarkSet().observe(this, new Observer<PictureList>() {
      @Override
      public void onChanged(@Nullable PictureList pictureList) {
        Log.d(TAG, "<onChanged> darkSet = " + pictureList);
        updateDarkSize(pictureList);
      }
    });
    // observe similar set
    viewModel.getClusterSet().observe(this, new Observer<PictureList>() {
      @Override
      public void onChanged(@Nullable PictureList pictureList) {
        Log.d(TAG, "<onChanged> clusterSet = " + pictureList);
        updateSimilarSize(pictureList);
      }
    });
    // query picture sets
    loadSets();
  }

  @Override
  protected void onResume() { super.onResume(); }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() { super.onStop(); }

  @Override
  protected void onPause() { super.onPause(); }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The engine is released before the view model so its callbacks stop first; the view model's
    // release is called last.
    AppEngine.getInstance().unInit();
    viewModel.release();
  }
}
