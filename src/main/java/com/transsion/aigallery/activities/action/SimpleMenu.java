/*
 * Base for bottom-menu entries built on one shared layout. It stores the latest selection count
 * and lets each subclass turn that count into an enabled state. It runs the subclass action on the
 * current items. By default the action runs only when the bound view exists and is enabled.
 */
package com.transsion.aigallery.activities.action;

import android.view.ViewGroup;

import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaItem;

import java.util.List;

public abstract class SimpleMenu extends BottomMenuItem {

    /**
     * Last count from updateCount, kept so that a later bindView can apply it.
     */
    private int enabledState;
    private boolean requireEnabled = true;

    public SimpleMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void bindView(ViewGroup menuView) {
        // A view bound after a count update still gets the right enabled state from the stored
        // count.
        updateEnabled(menuView, enabledState);
    }

    @Override
    void updateCount(int count) {
        // The count is stored even with no view yet; the view is updated only when one is bound.
        enabledState = count;
        if (getView() != null) {
            updateEnabled(getView(), enabledState);
        }
    }

    /**
     * 子类override此法，以更新menu的可用状态
     */
    protected abstract void updateEnabled(ViewGroup menuView, int count);

    @Override
    public int getLayoutId() {
        return R.layout.menu_simple_layout;
    }

    @Override
    public void execute() {
        // When enabled checks are required, a missing or disabled view makes execute do nothing.
        if (requireEnabled) {
            if (getView() != null && getView().isEnabled()) {
                runAction(items);
            }
        } else {
            runAction(items);
        }
    }

    protected abstract void runAction(List<MediaItem> items);

    /**
     * Passing false lets execute run the action regardless of the view state; the method returns
     * this so calls can be chained.
     */
    public SimpleMenu setRequireEnabled(boolean requireEnabled) {
        this.requireEnabled = requireEnabled;
        return this;
    }
}
