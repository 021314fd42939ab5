/*
 * Shows the list of albums in a vertical RecyclerView and hands user input to an
 * AlbumSetPresenter, which calls back into the public show and hide methods here to drive toasts,
 * dialogs, progress and the empty state. initData wires the views first, then builds the action
 * host and presenter from the fragment arguments, then attaches click listeners. That order
 * matters because the presenter is given the adapter and the listeners call the presenter. Opening
 * an album or the other-albums list adds a new fragment over this one in the same container and
 * hides this one on the back stack. The options menu and the action handlers follow the same
 * get-content check, so in that mode only the home action is added here.
 */
package com.transsion.aigallery.activities.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.action.ActionHandler;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.action.LauncherAction;
import com.transsion.aigallery.activities.action.PuzzlePickMenu;
import com.transsion.aigallery.activities.action.ReloadAction;
import com.transsion.aigallery.activities.action.SelectMenu;
import com.transsion.aigallery.activities.action.XShareMenu;
import com.transsion.aigallery.activities.adapter.AbsAdapter;
import com.transsion.aigallery.activities.adapter.AlbumSetAdapter;
import com.transsion.aigallery.activities.presenter.AlbumSetPresenter;
import com.transsion.aigallery.activities.dialog.ConfirmDialogFragment;
import com.transsion.aigallery.activities.dialog.InputDialogFragment;
import com.transsion.aigallery.activities.dialog.OptionDialogFragment;
import com.transsion.aigallery.activities.dialog.ProgressDialogFragment;
import com.transsion.aigallery.activities.model.AlbumSetUIModel;

@AbsFragment.LayoutId(layoutRes = R.layout.fragment_album_set)
public class AlbumSetFragment extends AbsFragment {

    private AlbumSetPresenter presenter;

    private RecyclerView albumRecycler;
    private AlbumSetAdapter albumAdapter;

    private ImageView addAlbumButton;

    /**
     * True when the arguments ask for the other-albums list; that mode gives the toolbar its own
     * title and keeps the add button hidden.
     */
    private boolean isOtherAlbumList;
    private ProgressDialogFragment progressDialog;

    public AlbumSetFragment() {
        isOtherAlbumList = false;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initViews();
        loadData();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter is only created in loadData, so lifecycle calls that arrive before initData
        // has run are skipped.
        if (presenter != null) {
            presenter.registerListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerListener in onResume so the presenter listens only while the
        // fragment is resumed.
        if (presenter != null) {
            presenter.unregisterListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter sees every result first, including the one started by pickPhotosForAlbum
        // with request code 10.
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
        // For request code 999 with data, the activity's result becomes a fresh Intent that
        // carries only the returned Uri plus a read-permission grant, and the activity then
        // closes.
        if (requestCode == 999 && data != null) {
            data = new Intent(null, data.getData())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter's onStop is tied to this fragment's destruction rather than to the
        // fragment's own onStop.
        if (presenter != null) {
            presenter.onStop();
        }
    }

    private void initViews() {
        assert getContext() != null;
        albumRecycler = findView(R.id.rv_album_set);
        addAlbumButton = findView(R.id.fab_add_album);

        albumAdapter = new AlbumSetAdapter();
        albumRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The decorator receives the add button, so the button must be found before this line.
        albumRecycler.addItemDecoration(new AlbumSetAdapter.AlbumSetItemDecorator(addAlbumButton));
        albumRecycler.setAdapter(albumAdapter);
        // With no item animator, RecyclerView plays no change or move animations when the
        // presenter updates items.
        albumRecycler.setItemAnimator(null);
    }

    private void loadData() {
        Bundle extras = getArguments();
        if (extras != null) {
            // Missing arguments leave pickerId at its inherited value and isOtherAlbumList false;
            // a missing key reads as 0 or false.
            pickerId = extras.getInt("media-picker-id", 0);
            isOtherAlbumList = extras.getBoolean("is_other_albumlist_view", false);
        }
        // The host is created as an AlbumSetUIModel and cast to that type when handed to the
        // presenter, so create must return that class.
        dataModel = new FragmentActionHost.Builder()
                .withFragment(this)
                .withConfig(actionConfig)
                .withFlags(pickerId)
                .withEnabled(isOtherAlbumList)
                .create(AlbumSetUIModel.class);

        // The title is set only when the toolbar is not marked attached; the other-albums view
        // also hides the add button here.
        if (!toolbarAttached) {
            if (isOtherAlbumList) {
                toolbar.setTitle(getString(R.string.str_other_albums));
                hideAddButton();
            } else {
                toolbar.setTitle("");
            }
        }

        presenter = new AlbumSetPresenter();
        presenter.setView((AlbumSetUIModel) dataModel);
        // The adapter receives item updates from the presenter, which is why initViews must
        // already have created it.
        presenter.setItemsCallback(albumAdapter);

        // presenter.onResume runs once here, after the view and items callback are set;
        // registerListener in this fragment's onResume is a separate step.
        presenter.onResume();
    }

    private void bindListeners() {
        // Taps and long presses pass only the adapter position; the presenter decides what they
        // mean.
        albumAdapter.setItemClickListener(new AbsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                presenter.onItemClick(position);
            }

            @Override
            public void onItemLongClick(int position) {
                presenter.onItemLongClick(position);
            }
        });

        addAlbumButton.setOnClickListener(this::onAddAlbumClick);
    }

    private void onAddAlbumClick(View view) {
        presenter.addAlbum();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remove all menu item
        menu.clear();
        // In get-content mode the menu stays empty, matching registerActions, which then skips the
        // menu handlers.
        if (!actionConfig.isGetContent()) {
            inflater.inflate(R.menu.album_set_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu was not inflated, as in get-content mode, hence the
        // null check.
        if (XShareMenu.isXShareMissing(activity)) {
            MenuItem item = menu.findItem(R.id.menu_xshare);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public void registerActions(ArrayMap<Integer, ActionHandler> handlers) {
        super.registerActions(handlers);
        // home is always mapped to a ReloadAction; the menu ids get handlers only outside
        // get-content mode.
        handlers.put(android.R.id.home, new ReloadAction(dataModel));
        if (!actionConfig.isGetContent()) {
            handlers.put(R.id.menu_select, new SelectMenu(dataModel));
            handlers.put(R.id.menu_xshare, new XShareMenu(dataModel));
            handlers.put(R.id.menu_clean, new LauncherAction(dataModel));
            handlers.put(R.id.menu_puzzle, new PuzzlePickMenu(dataModel));
        }
    }

    public void openOtherAlbums(Bundle fragmentAction) {
        // Acts only while this fragment holds the user-visible hint; clearing that hint right
        // after the commit means a second tap before the back stack pops opens nothing.
        if (getUserVisibleHint()) {
            AlbumSetFragment fragment = new AlbumSetFragment();
            fragment.setArguments(fragmentAction);
            // The new fragment is added over this one in fl_flag and this one is hidden, not
            // removed, so popping the back stack shows it again with its state.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out)
                    .add(R.id.fl_flag, fragment, "stack_otheralbumset")
                    .addToBackStack("otheralbumset")
                    .hide(this)
                    .commit();
            setUserVisibleHint(false);
            setMenuVisibility(false);
            // The visibility hint and menu visibility move to the new fragment so that only it
            // contributes options menu items.
            fragment.setUserVisibleHint(true);
            fragment.setMenuVisibility(true);
            // After 360 ms the toolbar's overflow menu is closed if it is still open.
            toolbar.postDelayed(this::hideOverflowMenu2, 360L);
        }
    }

    private void hideOverflowMenu2() {
        if (toolbar.isOverflowMenuShowing()) {
            toolbar.hideOverflowMenu();
        }
    }

    public void openAlbum(Bundle fragmentAction) {
        // Same pattern as openOtherAlbums, with an AlbumFragment pushed under the back stack name
        // ssalbum.
        if (getUserVisibleHint()) {
            AlbumFragment fragment = new AlbumFragment();
            fragment.setArguments(fragmentAction);
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out)
                    .add(R.id.fl_flag, fragment, "stack_album")
                    .addToBackStack("ssalbum")
                    .hide(this)
                    .commit();
            setUserVisibleHint(false);
            setMenuVisibility(false);
            fragment.setUserVisibleHint(true);
            fragment.setMenuVisibility(true);
            toolbar.postDelayed(this::hideOverflowMenu, 360L);
        }
    }

    private void hideOverflowMenu() {
        if (toolbar.isOverflowMenuShowing()) {
            toolbar.hideOverflowMenu();
        }
    }

    public void pickPhotosForAlbum() {
        Intent intent = new Intent(getActivity(), GalleryActivity.class)
                .setAction("action_add_photo_to_album");
        // The chosen photos come back through onActivityResult, which forwards them to the
        // presenter.
        startActivityForResult(intent, 10);
    }

    public void showAddProgress(int max) {
        // The add progress dialog cannot be cancelled, and max sets the scale that later
        // updateProgress counts are measured against.
        progressDialog = ProgressDialogFragment.newInstance()
                .setTitle(getString(R.string.str_add))
                .setCancelable(false, null)
                .setMax(max);
        progressDialog.showNowSafely(getFragmentManager());
    }

    public void showDeleteProgress(int max) {
        progressDialog = ProgressDialogFragment.newInstance()
                .setTitle(getString(R.string.str_delete))
                .setCancelable(false, null)
                .setMax(max);
        progressDialog.showSafely(getFragmentManager());
    }

    public void updateProgress(int count) {
        // getFragmentManager is null once the fragment is detached, so late progress updates are
        // dropped.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            ProgressDialogFragment.updateProgress(fm, count);
        }
    }

    public void dismissProgress() {
        if (getFragmentManager() != null) {
            ProgressDialogFragment.dismissDialog(getFragmentManager());
        }
    }

    public void showToast(int id) {
        Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
    }

    public void showFormattedToast(int id, Object... args) {
        Toast.makeText(getActivity(), getString(id, args), Toast.LENGTH_SHORT).show();
    }

    public void showConfirmDialog(int title, int message, DialogInterface.OnClickListener listener, Object... args) {
        // The message resource is formatted with args, so a message with one %d and args of 3
        // shows 3; the dialog is also given a 5000 ms countdown.
        ConfirmDialogFragment.create()
                .setTitle(getString(title))
                .setMessage(getString(message, args))
                .setConfirmListener(listener)
                .setCountDown(5000L)
                .showSafely(getFragmentManager());
    }

    public void showInputDialog(int title, String hint, InputDialogFragment.OnPositiveClickListener listener) {
        InputDialogFragment.newInstance()
                .setTitle(getString(title))
                .setContent(hint, getString(R.string.hint_input_album_name), true)
                .setListener(listener)
                .showNowSafely(getFragmentManager());
    }

    public void hideAddButton() {
        // Does nothing before initViews has found the button.
        if (null != addAlbumButton)
            addAlbumButton.setVisibility(View.GONE);
    }

    public void showOptionDialog(CharSequence title, int[] labels, DialogInterface.OnClickListener listener) {
        // Each label resource id is resolved to a string at the same index; an empty array gives a
        // dialog with no options.
        String[] strings = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            strings[i] = getString(labels[i]);
        }

        OptionDialogFragment.newInstance()
                .setTitle(title.toString())
                .setLabels(strings)
                .setClickListener(listener)
                .showSafely(getFragmentManager());
    }

    public void setEmptyState(boolean empty) {
        View emptyState = findView(R.id.layout_empty);
        // The list becomes INVISIBLE rather than GONE, so it keeps its layout while the empty view
        // shows.
        albumRecycler.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The add button shows only for a non-empty list outside the other-albums view and outside
        // get-content mode; for example, a non-empty other-albums list still hides it.
        addAlbumButton.setVisibility(!empty && !isOtherAlbumList && !actionConfig.isGetContent()
                ? View.VISIBLE : View.GONE);
    }
}
