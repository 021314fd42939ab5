/*
 * Shows a read-only list of details for one media item in a dialog. onCreateDialog builds rows
 * through buildDetails, which picks one of three sources by MIME type: EXIF tags for JPEG images,
 * a bounds-only bitmap decode for other images, and the item's stored fields for everything else.
 * Each source gives title/value pairs, the format helpers turn raw values into text or null, and
 * rows whose value is null or empty are dropped before the adapter shows each as one text line.
 * setItem must be called before the dialog is created.
 */
package com.transsion.aigallery.activities.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.DateUtils;
import com.transsion.widgetslib.dialog.CustomDialog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailsInfoDialogFragment extends BaseDialogFragment {
    /**
     * Bit tested by hasFlag; shared by all instances.
     */
    private static int flagMask = 1;

    private final Locale locale = Locale.getDefault();
    private MediaItem item;
    /**
     * Formats focal length with up to four fraction digits, so 3.5 prints as "3.5".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat(".####");

    public DetailsInfoDialogFragment setItem(MediaItem item){
        this.item=item;
        return this;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_details_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.rv_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DetailsAdapter detailsAdapter = new DetailsAdapter();
        // A null list from buildDetails leaves the adapter with zero rows.
        detailsAdapter.setItems(buildDetails(getContext(), item));
        recyclerView.setAdapter(detailsAdapter);
        return new CustomDialog.Builder(getActivity(), R.style.AppDialogStyle)
                .setTitle(R.string.str_photo_info)
                .setView(view)
                .setPositiveButton(R.string.str_confirm, this::onConfirm)
                .create();
    }

    /**
     * Confirm only closes the dialog.
     */
    private void onConfirm(DialogInterface dialog, int which) {
        dismiss();
    }

    /**
     * Raw adapter type, so holders are cast back to DetailViewHolder when bound.
     */
    static class DetailsAdapter extends RecyclerView.Adapter {

        private List<DetailItem> items;

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((DetailViewHolder) holder, position);
        }

        @SuppressLint("InflateParams")
        @NonNull
        public DetailViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row layout's own root layout params are not
            // applied.
            return new DetailViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_details_view, null, false));
        }

        public void bindItem(@NonNull DetailViewHolder viewHolder, int position) {
            viewHolder.bind(items.get(position));
        }

        void setItems(List<DetailItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // Zero rows until setItems gives a list, or when it gives null.
            return this.items != null ? this.items.size() : 0;
        }

        class DetailViewHolder extends RecyclerView.ViewHolder {

            TextView contentView;

            DetailViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.tv_content);
            }

            void bind(DetailItem detailItem) {
                // Title and value are joined with a single space.
                String content = detailItem.getTitle() + " " + detailItem.getValue();
                contentView.setText(content);
            }
        }

    }

    /**
     * One row: a localized label and its already formatted value.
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

    private List<DetailItem> buildDetails(Context context, MediaItem item) {
        String[][] details;
        // "image/jpeg" reads EXIF, "image/png" decodes bounds, and "video/mp4" uses stored fields.
        if (item.getMimeType().startsWith("image")) {
            if (item.getMimeType().endsWith("jpeg")) {
                details = exifDetails(context, item);
            } else {
                details = imageDetails(context, item);
            }
        } else {
            details = basicDetails(context, item);
        }
        // exifDetails gives null when the file can't be read; that null goes straight to the
        // adapter.
        if (details == null) {
            return null;
        }
        List<DetailItem> detailItems = new ArrayList<>(details.length);
        for (String[] detail : details) {
            // Drops rows whose formatter returned null or empty, such as a zero file size or a
            // missing EXIF make.
            if ("".equals(detail[1]) || detail[1] == null) {
                continue;
            }
            detailItems.add(new DetailItem(detail[0], detail[1]));
        }
        return detailItems;
    }

    /**
     * Used for non-image items; every value comes from the MediaItem itself, with the date taken
     * from its added time.
     */
    private String[][] basicDetails(Context context, MediaItem item) {
        return new String[][]{
                {context.getString(R.string.str_title), item.getTitle()},
                {context.getString(R.string.str_format), item.getMimeType()},
                {context.getString(R.string.str_time), DateUtils.formatFullDateTime(context,item.getDateAdd())},
                {context.getString(R.string.str_resolution), item.getWidth() + " * " + item.getHeight()},
                {context.getString(R.string.str_orientation), String.valueOf(item.getRotation())},
                {context.getString(R.string.str_file_size), formatFileSize(context, item)},
                {context.getString(R.string.str_lng_lat), formatLocation(context, item)},
                {context.getString(R.string.str_file_path), item.getFilePath()},
        };
    }

    private String[][] imageDetails(Context context, MediaItem item) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header for width and height, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        if (item.isLocal()) {
            BitmapFactory.decodeFile(item.getFilePath(), options);
        } else {
            // Non-local items are read through a read-only descriptor from the content resolver,
            // closed in finally. Any failure is logged and leaves the sizes unset, so the
            // resolution row reads unknown.
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor =
                        getContext().getContentResolver().openFileDescriptor(item.getContentUri(), "r");
                BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(),
                        new Rect(), options);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        // pass
                    }
                }
            }
        }
        // Resolution comes from the decoded bounds rather than the item's stored size.
        return new String[][]{
                {context.getString(R.string.str_title), item.getTitle()},
                {context.getString(R.string.str_format), item.getMimeType()},
                {context.getString(R.string.str_time), formatDate(item.getModifyTimeMillis(), context)},
                {context.getString(R.string.str_resolution), formatResolution(options, context)},
                {context.getString(R.string.str_orientation), String.valueOf(item.getRotation())},
                {context.getString(R.string.str_file_size), formatFileSize(context, item)},
                {context.getString(R.string.str_lng_lat), formatLocation(context, item)},
                {context.getString(R.string.str_file_path), item.getFilePath()},
        };
    }

    /**
     * API 24 is needed for the ExifInterface constructor that takes a FileDescriptor.
     */
    @TargetApi(24)
    private String[][] exifDetails(Context context, MediaItem item) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            ExifInterface exifInterface =null;
            if(item.isLocal()){
                exifInterface=new ExifInterface(item.getFilePath());
            }else{
                parcelFileDescriptor =
                        getContext().getContentResolver().openFileDescriptor(item.getContentUri(), "r");
                exifInterface=new ExifInterface(parcelFileDescriptor.getFileDescriptor());
            }
            // Each EXIF-derived value may be null when its tag is missing and is then dropped;
            // white balance always shows the auto string.
            return new String[][]{
                    {context.getString(R.string.str_title), item.getTitle()},
                    {context.getString(R.string.str_format), item.getMimeType()},
                    {context.getString(R.string.str_time), formatDate(item.getModifyTimeMillis(), context)},
                    {context.getString(R.string.str_resolution), formatImageSize(item, exifInterface)},
                    {context.getString(R.string.str_orientation), orientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))},
                    {context.getString(R.string.str_file_size), formatFileSize(context, item)},
                    {context.getString(R.string.str_maker), exifInterface.getAttribute(ExifInterface.TAG_MAKE)},
                    {context.getString(R.string.str_model), exifInterface.getAttribute(ExifInterface.TAG_MODEL)},
                    {context.getString(R.string.str_flash), formatFlash(exifInterface.getAttribute(ExifInterface.TAG_FLASH), context)},
                    {context.getString(R.string.str_focal_length), formatFocalLength(exifInterface.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), context)},
                    {context.getString(R.string.str_aperture), formatAperture(exifInterface.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0))},
                    {context.getString(R.string.str_white_balance), context.getString(R.string.auto)},
                    {context.getString(R.string.str_exposure_time), formatExposure(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))},
                    {context.getString(R.string.str_iso), exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS)},
                    {context.getString(R.string.str_lng_lat), formatLocation(context, item)},
                    {context.getString(R.string.str_file_path), item.getFilePath()},
            };
        } catch (IOException e) {
            // A read failure drops the whole list, not just the EXIF rows.
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the rows are built, so the descriptor stays open while every tag is read.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    // pass
                }
            }
        }
    }

    private String formatFileSize(Context context, MediaItem item) {
        double mb = 1 * 1024 * 1024.0;
        double kb = 1 * 1024.0;
        double mSize = item.getFileSize();
        mSize = mSize > mb ? Math.ceil(mSize / mb) : Math.ceil(mSize / kb);
        // Zero size gives an empty string so the row is dropped; otherwise the platform formatter
        // picks the unit and rounding.
        if (item.getFileSize() != 0) {
            return Formatter.formatFileSize(context, item.getFileSize());
        } else {
            return "";
        }
    }

    private String formatLocation(Context context, MediaItem item) {
        // 0,0 is treated as no location and shows the location placeholder string instead of
        // coordinates.
        if (item.getLatitude() == 0 && item.getLongitude() == 0) {
            return context.getString(R.string.location_text);
        }
        return item.getLatitude() + " , " + item.getLongitude();
    }

    private String formatDate(long time, Context context) {
        // The stored time is in seconds, so it is scaled to milliseconds: 1000 becomes 1000000.
        Date date = new Date(time * 1000);
        return DateFormat.getLongDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(
                context).format(date);
    }

    /**
     * Maps the three EXIF rotation codes to degrees; normal, flipped and transposed codes, and the
     * missing-tag default 0, give "0".
     */
    private String orientationToDegrees(int value) {
        switch (value) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "90";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "180";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "270";
        }
        return "0";
    }

    private String formatFocalLength(double value, Context context) {
        // A missing tag is read as 0 and gives null, which drops the row.
        if (value == 0) {
            return null;
        }
        return decimalFormat.format(value) + context.getResources().getString(R.string.str_mm_unit);
    }

    /**
     * Turns an exposure time in seconds into a fraction label. "0.008" gives 1/0.008 + 0.5 =
     * 125.5, truncated to "1/125". "2.5" gives "2''" plus 1/0.5 + 0.5 = 2.5, truncated to 2, so
     * "2'' 1/2"; a whole "2" gives just "2''".
     */
    private String formatExposure(String value) {
        if (value == null) return value;
        double second = Double.valueOf(value);
        if (second < 1) {
            int secondDenominator = (int) (1 / second + 0.5f);
            return String.format(locale, "%d/%d", 1, secondDenominator);
        } else {
            String str = (int) second + "''";
            second = second - (int) second;
            // Remainders at or below 0.0001 s count as none, so float error left after removing
            // the whole part adds no tiny fraction.
            if (second > 0.0001) {
                int secondDenominator = (int) (1 / second + 0.5f);
                return str + String.format(locale, " %d/%d", 1, secondDenominator);
            }
            return str;
        }
    }

    private String formatFlash(String value, Context context) {
        // The EXIF flash value is a bit field; only bit 0, flash fired, decides on or off, so "1"
        // and "25" read on and "16" reads off.
        if (value != null && hasFlag(Integer.valueOf(value))) {
            return context.getString(R.string.flash_on);
        }
        return context.getString(R.string.flash_off);
    }

    /**
     * Checks whether the lowest bit of the given flags is set.
     *
     * @param flag flags to test
     * @return true if the bit is set
     */
    public boolean hasFlag(int flag) {
        return (flag & flagMask) != 0;
    }

    public String formatAperture(double value) {
        // A missing F-number reads as 0 and gives null, dropping the row; other values print as
        // the plain double, so 1.8 gives "1.8".
        if (value == 0) {
            return null;
        }
        return String.valueOf(value);
    }

    public String formatResolution(BitmapFactory.Options options, Context context) {
        String resolution;
        // outWidth and outHeight stay at or below 0 when the bounds decode failed, such as when
        // the descriptor could not be opened.
        if (options.outWidth > 0 && options.outHeight > 0) {
            resolution = String.valueOf(options.outWidth) + " * " + String.valueOf(options.outHeight);
        } else {
            resolution = context.getString(R.string.str_unknown);
        }
        return resolution;
    }

    public String formatImageSize(MediaItem item, ExifInterface exifInterface) {
        String size;
        // Prefers the item's stored dimensions and falls back to the EXIF width and length tags
        // when either is 0 or less.
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            size = item.getWidth() + " * " + item.getHeight();
        } else {
            size = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + " * "
                    + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        }
        return size;
    }
}
