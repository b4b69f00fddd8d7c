/*
 * Shows a grid of image thumbnails with a caption and a progress bar in each cell, and lets
 * outside code fade those bars in and out for one item or for all of them. Each bind attaches the
 * cell's ProgressBar to the DsBitmapWithMetadata it shows. The toggle methods find items by local
 * id, attachment id or description, then reach the bar through the item rather than through a view
 * holder. Every fade is posted to the activity's UI thread. Taps go to an optional
 * ItemClickListener with the row's position.
 */
package com.ralmevex.selfservice.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;
import com.ralmevex.selfservice.ds.DsBitmapWithMetadata;

import java.util.ArrayList;

public class RecyclerViewImageAdapter extends RecyclerView.Adapter<RecyclerViewImageAdapter.ViewHolder> {

    // Storing the activity and images in class level variables.
    private final Activity _activity;
    /**
     * Held by reference, so items the caller adds or removes are seen here. Each item also carries
     * the ProgressBar of the row that last bound it.
     */
    private final ArrayList<DsBitmapWithMetadata> _images;
    /**
     * Read once from the platform's short animation duration through the splash activity's
     * resources, and used for every fade.
     */
    private final int shortAnimTime;
    private ItemClickListener mClickListener;

    // The constructor for this class.
    public RecyclerViewImageAdapter(Activity activity,
                                    ArrayList<DsBitmapWithMetadata> fileBitmaps) {
        _activity = activity;
        _images = fileBitmaps;
        shortAnimTime = SplashActivity.getInstance()
                .getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Linear search returning the first item whose non-null local id equals the given one, or
     * null. A null localId never matches, because items with a null id are skipped.
     */
    private DsBitmapWithMetadata getItem(Long localId) {
        DsBitmapWithMetadata fbwmd = null;
        for (DsBitmapWithMetadata it : _images) {
            if (it.getLocalId() != null && it.getLocalId().equals(localId)) {
                fbwmd = it;
                break;
            }
        }
        return fbwmd;
    }

    /**
     * Same match as getItem but returns the index, or null when nothing matches.
     */
    public Integer getItemPosition(Long localId) {
        int i = 0;
        Integer position = null;
        for (DsBitmapWithMetadata it : _images) {
            if (it.getLocalId() != null && it.getLocalId().equals(localId)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    /**
     * Only items that have a local id and a description are compared by description. Returns null
     * when none matches.
     */
    public Integer getItemPositionByDesc(String desc) {
        int i = 0;
        Integer position = null;
        for (DsBitmapWithMetadata it : _images) {
            if (it.getLocalId() != null && it.getDescription() != null && it.getDescription().equals(desc)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    /**
     * First index whose attachment id is set and equals the argument; items with no attachment id
     * are skipped.
     */
    public Integer getItemPositionByAttachmentId(Long attachmentId) {
        int i = 0;
        Integer position = null;
        for (DsBitmapWithMetadata it : _images) {
            if (it.getAttachmentId() != null && it.getAttachmentId().equals(attachmentId)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    // Creating a new view holder using the photo_gridview.xml layout file.
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without a parent, so the root's layout attributes are not applied against the
        // RecyclerView. ViewHolder then reads the GridLayout's children by index.
        @SuppressWarnings("ConstantConditions") GridLayout gl = (GridLayout) LayoutInflater.from(SplashActivity.getInstance())
                .inflate(R.layout.photo_gridview, null);
        return new ViewHolder(gl);
    }

    // Binding the image at each position to their corresponding positions.
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        DsBitmapWithMetadata fileBitmap = _images.get(position);
        holder.imageView.setImageBitmap(fileBitmap.getThumbnail());
        // The bar is the first child of the FrameLayout held in fPb.
        ProgressBar pb = ((ProgressBar) holder.fPb.getChildAt(0));
        // Items without a local id or a file yet (placeholders) fade their progress bar in as soon
        // as they are bound.
        if (fileBitmap.getLocalId() == null && fileBitmap.getFile() == null) {
            this._activity.runOnUiThread(() -> pb.animate()
                    .setDuration(shortAnimTime)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            pb.setVisibility(View.VISIBLE);
                        }
                    }));
        }
        // The row's bar is stored on the item, so the toggle methods can reach it later without a
        // holder. An item this recycled row showed before lets go of the bar.
        for (DsBitmapWithMetadata it : _images) {
            if (it.getProgressBar() == pb) it.setProgressBar(null);
        }
        _images.get(position).setProgressBar(pb);
        // Without a description, the caption is "Lampiran" followed by whatever getSecondaryId
        // returns for this position.
        String description = ((_images.get(position).getDescription() == null) ?
                "Lampiran " + _images.get(position).getSecondaryId(position) :
                _images.get(position).getDescription());
        holder.textView.setText(description);
    }

    // The getItemCount method to get the number of images.
    @Override
    public int getItemCount() {
        return _images.size();
    }

    /**
     * Uses the item's local id as the item id. It is unboxed here, so every item reaching this
     * method needs a non-null local id.
     */
    @Override
    public long getItemId(int position) {
        return _images.get(position).getLocalId();
    }

    @Override
    public void onViewDetachedFromWindow(final @NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Finds the item by local id and fades its bar. Nothing happens if no item matches or if its
     * bar was never bound.
     */
    public void toggleProgressStatus(Long localId, final boolean show) {
        DsBitmapWithMetadata fbm = getItem(localId);
        if (fbm == null) return;
        if (fbm.getLocalId().equals(localId)) {
            animateProgress(fbm, show);
        }
    }

    public void toggleProgressStatusByAttachmentId(Long attachmentId, final boolean show) {
        Integer position = getItemPositionByAttachmentId(attachmentId);
        if (position != null) {
            animateProgress(_images.get(position), show);
        }
    }

    public void toggleProgressStatusByAttachmentDesc(String desc, final boolean show) {
        Integer position = getItemPositionByDesc(desc);
        if (position != null) {
            animateProgress(_images.get(position), show);
        }
    }

    /**
     * Items whose row was recycled to another item, or never bound, hold a null bar and are
     * skipped inside animateProgress.
     */
    public void toggleProgressStatusAll(final boolean show) {
        for (DsBitmapWithMetadata fbm : _images) {
            animateProgress(fbm, show);
        }
    }

    /**
     * Reads the item's bar when the posted task runs, so a row rebound in the meantime is used as
     * it is then. Visibility changes only when the alpha fade ends, and a hide leaves the bar
     * INVISIBLE, which keeps its space in the layout.
     */
    private void animateProgress(final DsBitmapWithMetadata fbm, final boolean show) {
        this._activity.runOnUiThread(() -> {
            ProgressBar pb = fbm.getProgressBar();
            if (pb != null) {
                pb.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pb.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }
        });
    }

    // A view holder class to create the viewHolder objects to use them in the RecyclerView.
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final FrameLayout fPb;
        final TextView textView;

        /**
         * Expects the inflated GridLayout to hold the image, the progress FrameLayout and the
         * caption as children 0, 1 and 2; a different order in photo_gridview would break these
         * casts.
         */
        ViewHolder(View itemView) {
            super(itemView);
            GridLayout gl = (GridLayout) itemView;
            imageView = (ImageView) gl.getChildAt(0);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            fPb = (FrameLayout) gl.getChildAt(1);
            textView = (TextView) gl.getChildAt(2);
            itemView.setOnClickListener(this);
        }

        /**
         * getBindingAdapterPosition gives the position at tap time, which can be NO_POSITION while
         * the adapter is updating.
         */
        @Override
        public void onClick(View v) {
            if (mClickListener != null) mClickListener.onItemClick(v, getBindingAdapterPosition());
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
