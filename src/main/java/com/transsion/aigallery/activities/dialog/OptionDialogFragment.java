/*
 * Shows a titled list of options in one of two forms, chosen when the dialog is created. With a
 * confirm listener it shows a RecyclerView of checkable rows in single-selection mode. It tracks
 * the tapped row in checkedIndex, enables the confirm button only while that index is not -1 and
 * reports the index on confirm. Without one it falls back to the builder's plain item list, wired
 * straight to the click listener. setLabels must run before creation because it builds both the
 * label array and the row items, and the stored dialog is shared by item taps and the button
 * update.
 */
package com.transsion.aigallery.activities.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.adapter.BaseRecyclerAdapter;
import com.transsion.widgetslib.dialog.PromptDialog;

import java.util.ArrayList;
import java.util.List;

public class OptionDialogFragment extends BaseDialogFragment {

    private PromptDialog dialog;
    private String title;
    private String[] labels;
    private DialogInterface.OnClickListener clickListener;
    private List<OptionItem> items;
    private OptionAdapter adapter;
    /**
     * -1 means nothing is checked; as an int field it starts at 0, so row 0 counts as checked
     * unless setCheckedIndexAndListener supplies another value.
     */
    private int checkedIndex;
    private OnConfirmListener confirmListener;

    public static OptionDialogFragment newInstance() {
        return new OptionDialogFragment();
    }

    public OptionDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public OptionDialogFragment setLabels(String[] labels) {
        this.labels = labels;
        List<OptionItem> items = new ArrayList<>();
        for (String label : labels) {
            items.add(new OptionItem(label));
        }
        this.items = items;
        return this;
    }

    public OptionDialogFragment setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public OptionDialogFragment setCheckedIndexAndListener(int checkedIndex, OnConfirmListener listener) {
        this.checkedIndex = checkedIndex;
        this.confirmListener = listener;
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PromptDialog.Builder builder = new PromptDialog.Builder(getActivity(), R.style.OptionDialogStyle).setTitle(title);

        // The presence of the confirm listener picks the mode. Only this branch tracks a selection
        // and adds confirm and cancel buttons. The other branch uses just labels and
        // clickListener.
        if (confirmListener != null) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_option_dialog, null);
            View top = view.findViewById(R.id.v_divider_top);
            View bottom = view.findViewById(R.id.v_divider_bottom);

            RecyclerView recyclerView = view.findViewById(R.id.rv_option_dialog);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // RecyclerView also calls onScrolled with dx and dy of 0 after a layout changes the
            // visible range, so the dividers get their first state without the user scrolling.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Dividers are shown only while there is more content in that direction
                    int preTopVisibility = top.getVisibility();
                    int preBottomVisibility = bottom.getVisibility();
                    int postTopVisibility = recyclerView.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE;
                    int postBottomVisibility = recyclerView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE;
                    if (postTopVisibility != preTopVisibility) {
                        top.setVisibility(postTopVisibility);
                    }
                    if (postBottomVisibility != preBottomVisibility) {
                        bottom.setVisibility(postBottomVisibility);
                    }
                }
            });

            adapter = new OptionAdapter(getActivity());
            adapter.setItemClickListener((v, pos) -> onItemSelected(v, pos));
            // setSelectionMode creates a fresh selection array, so it must come before the put
            // below. In the reverse order the put would hit a null array.
            adapter.setSelectionMode(OptionAdapter.SINGLE_SELECTION_MODE);
            if (checkedIndex != -1) {
                // The preselected row is recorded before the items are attached, so the first bind
                // already draws it checked.
                adapter.selectedPositions.put(checkedIndex, true);
            }
            adapter.replaceItems(items);
            recyclerView.setAdapter(adapter);

            builder.setView(view)
                    .setPositiveButton(R.string.str_confirm, (dialog, which) -> onConfirmClicked(dialog, which))
                    .setNegativeButton(R.string.str_cancel, null);
        } else {
            builder.setItems(labels, clickListener);
        }

        // Kept so onItemSelected can pass the same dialog to clickListener and updateConfirmButton
        // can reach its positive button.
        dialog = builder.create();

        return dialog;
    }

    private void onItemSelected(View view, int which) {
        // The adapter calls this before it moves its own check mark; any tap yields a valid row
        // index, so the confirm button becomes enabled.
        checkedIndex = which;
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
        updateConfirmButton();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        // With -1 nothing is reported to the confirm listener.
        if (checkedIndex != -1) {
            confirmListener.onConfirm(checkedIndex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the initial enabled state once the dialog exists, so a dialog opened with
        // checkedIndex -1 starts with confirm disabled.
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        // Returns early before onCreateDialog has run or after the fragment is detached.
        if (dialog == null || getContext() == null) {
            return;
        }

        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(checkedIndex != -1);
        }
    }

    @Override
    public void showSafely(FragmentManager fragmentManager) {
        // Any fragment already registered under this class's simple name is dismissed before the
        // superclass shows this one.
        Fragment tmp = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        if (tmp != null) {
            ((DialogFragment) tmp).dismiss();
        }
        super.showSafely(fragmentManager);
    }

    public interface OnConfirmListener {

        void onConfirm(int checkedIndex);
    }

    private static class OptionItem {
        String label;

        public OptionItem(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private static class OptionAdapter extends BaseRecyclerAdapter {
        private static final int SINGLE_SELECTION_MODE = 1;
        private static final int MULTIPLE_SELECTION_MODE = 1 << 1;
        private OnItemClickListener itemClickListener;
        private SparseBooleanArray selectedPositions;
        /**
         * 0 matches neither mode, so taps would only reach the listener. selectedPositions stays
         * null until setSelectionMode runs, and bindItem reads it.
         */
        private int selectionMode = 0;

        public OptionAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder vh, int position) {
            // The click listener is replaced on every bind and captures the position of this bind.
            vh.textView.setOnClickListener(v -> onItemClicked(vh, position, v));

            OptionItem item = (OptionItem) getItem(position);
            vh.textView.setText(item.getLabel());
            vh.textView.setChecked(selectedPositions.get(position, false));
        }

        private void onItemClicked(ItemViewHolder vh, int position, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(vh.textView, position);
            }

            if (selectionMode == SINGLE_SELECTION_MODE) {
                // The old row, if any, is read first so that both it and the new row get rebound.
                // After clear and put, exactly one entry remains.
                int checkedItem = selectedPositions.size() > 0 ? selectedPositions.keyAt(0) : position;
                selectedPositions.clear();
                selectedPositions.put(position, true);
                notifyItemChanged(checkedItem);
                notifyItemChanged(position);
            } else if (selectionMode == MULTIPLE_SELECTION_MODE) {
                // Unchecked rows are stored as false rather than removed, so the array size counts
                // rows ever toggled, not rows currently checked.
                boolean checked = selectedPositions.get(position, false);
                selectedPositions.put(position, !checked);
                notifyItemChanged(position);
            }
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_option_dialog;
        }

        void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        void setSelectionMode(int selectionMode) {
            this.selectionMode = selectionMode;
            this.selectedPositions = new SparseBooleanArray();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private CheckedTextView textView;

            ItemViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.ct_option_dialog);
            }
        }

        interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

    }
}
