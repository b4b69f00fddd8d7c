/*
 * Carries one attachment in two halves: server-side fields (id, file name, case, description,
 * upload date, thumbnail, content, content type) and local-side fields (local id, queue,
 * work-order and ticket ids, file paths and hashes). It is a plain holder that does no I/O or
 * hashing itself. Callers fill it field by field and read it back.
 */
package com.ralmevex.selfservice.ds;

import java.util.Date;

public class DsAttachment {
    /**
     * Public as well as exposed through its getter and setter, so other code can assign it
     * directly and bypass setAttachmentId.
     */
    public Long attachmentId;
    private String filename;
    private String caseId;
    private String attachmentDescription;
    /**
     * A java.util.Date is mutable, and the getter returns this same reference, so changing the
     * returned object changes the stored upload date.
     */
    private Date dateUploaded;
    /**
     * Thumbnail and content are typed as Object, so the class fixes no representation; callers
     * must know what was stored and cast it.
     */
    private Object thumbnail;
    private Object content;
    /**
     * Starts as an empty string rather than null, so getContentType returns non-null until someone
     * sets null; the field is also public and writable directly.
     */
    public String contentType = "";

    // local part
    private Long localId;
    /**
     * Queue, work-order and ticket ids are Long wrappers that stay null when unset, so unboxing
     * one to a long before a null check throws.
     */
    private Long postQueueId;
    private Long woId;
    private Long ticketId;
    /**
     * Public alongside its accessors, like attachmentId, so its value can change without going
     * through setLocalFilePath.
     */
    public String localFilePath;
    private String localFilePathThumb;
    /**
     * Both hashes are stored as strings exactly as given; nothing in this class computes or checks
     * them against the files.
     */
    private String thumbnailHash;
    private String fileHash;


    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public Date getDateUploaded() {
        return dateUploaded;
    }

    public void setDateUploaded(Date dateUploaded) {
        this.dateUploaded = dateUploaded;
    }

    public Object getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Object thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAttachmentDescription() {
        return attachmentDescription;
    }

    public void setAttachmentDescription(String attachmentDescription) {
        this.attachmentDescription = attachmentDescription;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getWoId() {
        return woId;
    }

    public void setWoId(Long woId) {
        this.woId = woId;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getLocalFilePathThumb() {
        return localFilePathThumb;
    }

    public void setLocalFilePathThumb(String localFilePathThumb) {
        this.localFilePathThumb = localFilePathThumb;
    }

    public Long getPostQueueId() {
        return postQueueId;
    }

    public void setPostQueueId(Long postQueueId) {
        this.postQueueId = postQueueId;
    }

    public String getThumbnailHash() {
        return thumbnailHash;
    }

    public void setThumbnailHash(String thumbnailHash) {
        this.thumbnailHash = thumbnailHash;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }
}
