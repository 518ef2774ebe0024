// Stand-in for android-upload-service's MultipartUploadRequest: describes a multipart/form-data upload.
package com.alexbbb.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects method, URL, headers, parameters and files, then hands them to UploadService in an
 * Intent. Parameters may repeat a name (array parameters such as "members[]").
 */
public class MultipartUploadRequest {

    static final String EXTRA_ID = "id";
    static final String EXTRA_URL = "url";
    static final String EXTRA_METHOD = "method";
    static final String EXTRA_HEADERS = "headers";
    static final String EXTRA_PARAMS = "params";
    static final String EXTRA_FILES = "files";
    static final String EXTRA_RETRIES = "maxRetries";
    static final String EXTRA_NOTIFICATION = "notification";

    private final Context context;
    private final String uploadId;
    private final String url;
    private String method = "POST";
    private int maxRetries;
    private UploadNotificationConfig notificationConfig;
    /** name, value pairs one after the other. */
    private final ArrayList<String> headers = new ArrayList<>();
    private final ArrayList<String> params = new ArrayList<>();
    /** path, parameter name, file name, content type, four entries per file. */
    private final ArrayList<String> files = new ArrayList<>();

    public MultipartUploadRequest(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
    }

    public MultipartUploadRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(name);
        headers.add(value);
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        params.add(name);
        params.add(value);
        return this;
    }

    public MultipartUploadRequest addArrayParameter(String name, String... values) {
        for (String value : values) addParameter(name, value);
        return this;
    }

    public MultipartUploadRequest addArrayParameter(String name, List<String> values) {
        for (String value : values) addParameter(name, value);
        return this;
    }

    /** Throws when there is no readable file at path. */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName,
                                                  String contentType) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(path);
        files.add(path);
        files.add(parameterName);
        files.add(fileName);
        files.add(contentType);
        return this;
    }

    /** How many times a failed connection is tried again. */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = Math.max(0, maxRetries);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    /** Queues the request in UploadService; the outcome reaches UploadServiceBroadcastReceivers. */
    public void startUpload() throws MalformedURLException {
        String protocol = new URL(url).getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https"))
            throw new MalformedURLException("Only http and https URLs can be uploaded to: " + url);
        if (files.isEmpty()) throw new IllegalArgumentException("No file to upload");
        Intent intent = new Intent(context, UploadService.class)
                .putExtra(EXTRA_ID, uploadId)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_METHOD, method)
                .putStringArrayListExtra(EXTRA_HEADERS, headers)
                .putStringArrayListExtra(EXTRA_PARAMS, params)
                .putStringArrayListExtra(EXTRA_FILES, files)
                .putExtra(EXTRA_RETRIES, maxRetries)
                .putExtra(EXTRA_NOTIFICATION, notificationConfig);
        context.startService(intent);
    }
}
