/*
 * Pairs an image and its thumbnail with their files, path, description and ids, an upload flag and
 * a progress bar view, so one object can carry a picture through display and upload. Two static
 * helpers find an item in a list by attachment or local id. getSecondaryId derives a display key
 * from whichever id is present. A comparator and compareTo order items by local id.
 */
package com.ralmevex.selfservice.ds;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class DsBitmapWithMetadata {
    private Bitmap image;
    private Bitmap thumbnail;
    private File file;
    private File fileThumb;
    private String absolutePath;
    private String description;
    private Long attachmentId;
    private Long localId;
    private String secondaryId;
    /**
     * Integer flag left null until set, so callers testing it must handle null as well as its
     * stored values.
     */
    private Integer isUploaded;
    /**
     * Holds an Android view inside the data object, so the item keeps that ProgressBar alive as
     * long as it is referenced.
     */
    private ProgressBar progressBar;

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Integer getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(Integer isUploaded) {
        this.isUploaded = isUploaded;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public File getFileThumb() {
        return fileThumb;
    }

    public void setFileThumb(File fileThumb) {
        this.fileThumb = fileThumb;
    }

    /**
     * Linear scan that returns the first item whose attachment id equals the argument, or null if
     * none does. Every item checked before a match must have a non-null attachment id, because
     * equals is called on it. A null argument finds nothing.
     */
    public static DsBitmapWithMetadata getBmByAttachmentId(List<DsBitmapWithMetadata> list, Long attachmentId){
        for (DsBitmapWithMetadata bm: list) {
            if (bm.getAttachmentId().equals(attachmentId)) {
                return bm;
            }
        }
        return null;
    }

    /**
     * Same scan keyed on localId: it returns the first match or null. Any item reached with a null
     * localId throws before the search ends.
     */
    public static DsBitmapWithMetadata getBmByLocalId(List<DsBitmapWithMetadata> list, Long localId){
        for (DsBitmapWithMetadata bm: list) {
            if (bm.getLocalId().equals(localId)) {
                return bm;
            }
        }
        return null;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Passes a null position, so an item with neither id falls straight through to the file name.
     */
    private String getSecondaryId() {
        return getSecondaryId(null);
    }
    /**
     * Picks the first available source and overwrites secondaryId on every call. Attachment id 42
     * gives "AID42". With no attachment id but local id 7 it gives "LID7". With neither id and
     * position 3 it gives "SID3". Otherwise it uses the file's name, which needs file to be
     * non-null.
     */
    public String getSecondaryId(Integer position) {
        if (this.getAttachmentId() != null) {
            this.setSecondaryId("AID" + this.getAttachmentId().toString());
        } else if (this.localId != null) {
            this.setSecondaryId("LID" + this.localId);
        }else if (position != null) {
            this.setSecondaryId("SID" + position);
        }else{
            this.setSecondaryId(this.getFile().getName());
        }
        return this.secondaryId;
    }

    /**
     * A value set here lasts only until the next getSecondaryId call, which always recomputes and
     * replaces it.
     */
    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    /**
     * Orders by localId, ascending as numbers (9 before 10); items without a localId come last.
     */
    public static Comparator<DsBitmapWithMetadata> compareByLocalIdAsc = Comparator.comparing(DsBitmapWithMetadata::getLocalId, Comparator.nullsLast(Comparator.naturalOrder()));
    /**
     * Unboxes both local ids, so both must be non-null; unlike compareByLocalIdAsc it cannot rank
     * null last. The class declares no Comparable interface, so callers must invoke it directly.
     */
    public int compareTo(DsBitmapWithMetadata bm) {
        long compareId = bm.getLocalId();
        return Long.compare(this.getLocalId(), compareId);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
