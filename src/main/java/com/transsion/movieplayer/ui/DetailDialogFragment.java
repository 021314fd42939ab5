/*
 * Shows a read-only list of a video's properties in a CommonDialog. onCreateDialog inflates a
 * layout holding a RecyclerView, turns the VideoInfo from setVideoInfo into label and value rows
 * through buildDetailItems and the FormatUtils helpers, and hands them to DetailAdapter, which
 * renders each row as one line of text. The optional DetailListener hears onOpen while the dialog
 * is built and onClose when it is dismissed. setVideoInfo and setListener take effect only if
 * called before the dialog is created.
 */
package com.transsion.movieplayer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.movieplayer.R;
import com.transsion.movieplayer.basic.VideoInfo;
import com.transsion.movieplayer.utils.FormatUtils;
import com.transsion.widgetslib.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class DetailDialogFragment extends DialogFragment {
    /**
     * Both fields live only in memory and are not saved to the Bundle.
     */
    private DetailListener listener;
    private VideoInfo videoInfo;


    public static DetailDialogFragment newInstance() {
        return new DetailDialogFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment skips showing, because the VideoInfo and listener set before would
        // not be there.
        setShowsDialog(savedInstanceState == null);
    }

    public DetailDialogFragment setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        return this;
    }

    public DetailDialogFragment setListener(DetailListener listener) {
        this.listener = listener;
        return this;
    }


    public void showSafely(FragmentManager manager) {
        // Shows under the fixed tag "DetailDialogFragment".
        show(manager, "DetailDialogFragment");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with no parent; the dialog's setView supplies the container.
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.layout_detail_dialog, null, false);
        final RecyclerView rvDetails = parent.findViewById(R.id.rv_details);

        rvDetails.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows are built once per dialog creation, so a later setVideoInfo does not change a
        // dialog already open.
        rvDetails.setAdapter(new DetailAdapter(buildDetailItems(this.videoInfo)));

        // onOpen fires while the dialog is being built, before it is on screen.
        if (listener != null) {
            listener.onOpen();
        }
        CommonDialog.Builder dialog = new CommonDialog.Builder(getActivity(), R.style.AppDialogStyle)
                .setTitle(R.string.video_detail)
                .setView(parent)
                .setPositiveButton(R.string.str_confirm, (dialog1, which) -> onConfirm());
        return dialog.create();
    }

    private void onConfirm() {
        // dismiss leads to onDismiss below, so onClose fires on this path as well.
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the confirm button's dismiss and also after the dialog is cancelled, since
        // cancelling a Dialog dismisses it; onClose therefore follows onOpen for a shown dialog.
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * One row: a localized label and its formatted value.
     */
    static class DetailItem {
        String title;
        String value;

        DetailItem(String title, String value) {
            this.title = title;
            this.value = value;
        }

        String getTitle() {
            return title;
        }

        String getValue() {
            return value;
        }
    }

    static class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder> {
        private List<DetailItem> items;

        DetailAdapter(List<DetailItem> items) {
            // Copied into a new list so later changes to the caller's list do not change what the
            // adapter shows.
            this.items = new ArrayList<>(items);
        }

        @NonNull
        @Override
        public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null root, so the row's root layout attributes from XML are not
            // applied; the LinearLayoutManager gives the row its default layout params.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_dialog, null, false);
            return new DetailViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
            final DetailItem item = items.get(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        class DetailViewHolder extends RecyclerView.ViewHolder {
            TextView title;

            public DetailViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tv_title);
            }

            void bind(DetailItem detail) {

                // Label and value share one TextView, separated by a space, for example a format
                // label followed by "mp4".
                String allContext = detail.getTitle() + " " + detail.getValue();
                title.setText(allContext);
            }
        }
    }

    /**
     * Needs an attached fragment, since getContext supplies the strings; it is called from
     * onCreateDialog.
     */
    private List<DetailItem> buildDetailItems(VideoInfo videoInfo) {
        final Context context = getContext();
        List<DetailItem> details = new ArrayList<>();
        // Checks the field, which is what onCreateDialog passes in; with no VideoInfo the list is
        // empty and the dialog shows only its title and button.
        if (this.videoInfo == null) {
            return details;
        }

        details.add(new DetailItem(context.getString(R.string.str_title), videoInfo.getTitle()));
        details.add(new DetailItem(context.getString(R.string.str_format), videoInfo.getFormat()));
        details.add(new DetailItem(context.getString(R.string.str_time), FormatUtils.formatDate(videoInfo.getDate())));
        // An empty resolution string is shown as the localized unknown text.
        details.add(new DetailItem(context.getString(R.string.str_resolution),
                "".equals(videoInfo.getResolution()) ? context.getString(R.string.str_unknown) : videoInfo.getResolution()));
        details.add(new DetailItem(context.getString(R.string.str_file_size), FormatUtils.formatFileSize(context, videoInfo.getSize())));
        details.add(new DetailItem(context.getString(R.string.str_duration), FormatUtils.formatDuration(context, videoInfo.getDuration())));
        details.add(new DetailItem(context.getString(R.string.str_lng_lat), FormatUtils.formatLocation(context, videoInfo.getLongitude(), videoInfo.getLatitude())));
        // TextUtils.isEmpty covers both null and the empty path, either of which shows the unknown
        // text.
        details.add(new DetailItem(context.getString(R.string.str_file_path), TextUtils.isEmpty(videoInfo.getPath()) ? context.getString(R.string.str_unknown) : videoInfo.getPath()));

        return details;
    }

    /**
     * Callbacks around the dialog's lifetime: onOpen from onCreateDialog, onClose from onDismiss.
     */
    public interface DetailListener {
        void onOpen();

        void onClose();
    }

}
