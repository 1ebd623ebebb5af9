package com.gartavex.gartavex.network;

/**
 * Encapsulate data for uploads to the network
 */
public class NetworkUploadFile {

    /// Name of the field to use in the file
    private String fieldName;

    /// Type of the file we're uploading
    private String mimeType;

    /// Name of the uploaded file
    private String fileName;

    /// Raw data of the file
    private byte[] fileData;

    /**
     * The first argument is the form field name, the second the file name.
     */
    public NetworkUploadFile(String name, String filename, String mimeType, byte[] fileData) {
        this.fileData = fileData;
        this.mimeType = mimeType;
        this.fieldName = name;
        this.fileName = filename;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        // Throws if fileData is null.
        return "(name=" + fileName + " (" + mimeType + ") - size " + fileData.length + ")";
    }
}
