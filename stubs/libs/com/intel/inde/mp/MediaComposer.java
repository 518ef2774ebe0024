// Stand-in for Intel INDE Media Pack's MediaComposer: a pass-through "transcoder" that copies its source to the target.
package com.intel.inde.mp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.graphics.VideoEffect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * start() copies the source file, unchanged, to the target file on a worker thread and reports
 * onMediaStart, onMediaProgress (the fraction copied, 0 to 1) and onMediaDone to the listener,
 * or onError. stop() ends a running copy, deletes the partial target and reports onMediaStop.
 * Target formats and effects are kept but not applied: no re-encoding happens.
 */
public class MediaComposer {

    private final Context context;
    private final IProgressListener listener;
    private final ArrayList<VideoEffect> videoEffects = new ArrayList<>();
    private Uri source;
    private String target;
    private VideoFormat videoFormat;
    private AudioFormat audioFormat;
    private volatile boolean stopped;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.context = factory.getContext();
        this.listener = listener;
    }

    public void addSourceFile(Uri uri) throws IOException {
        source = uri;
    }

    public void setTargetFile(String path) throws IOException {
        target = path;
    }

    public void addVideoEffect(VideoEffect effect) {
        videoEffects.add(effect);
    }

    public void setTargetVideoFormat(VideoFormat format) {
        videoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormat format) {
        audioFormat = format;
    }

    public void start() {
        if (source == null || target == null) throw new IllegalStateException("Source and target file must be set");
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy();
            }
        }, "MediaComposer").start();
    }

    public void stop() {
        stopped = true;
    }

    private void copy() {
        listener.onMediaStart();
        android.net.Uri uri = android.net.Uri.parse(source.getString());
        File out = new File(target);
        try {
            boolean isFile = uri.getScheme() == null || "file".equals(uri.getScheme());
            if (isFile && new File(uri.getPath()).getCanonicalPath().equals(out.getCanonicalPath())) {
                // Source and target are the same file: it already holds the result.
                listener.onMediaProgress(1f);
                listener.onMediaDone();
                return;
            }
            long total;
            InputStream in;
            if (isFile) {
                File file = new File(uri.getPath());
                total = file.length();
                in = new FileInputStream(file);
            } else {
                AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (descriptor == null) throw new IOException("Cannot open " + source.getString());
                total = descriptor.getLength();
                in = descriptor.createInputStream();
            }
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (stopped) break;
                    os.write(buffer, 0, read);
                    copied += read;
                    if (total > 0) listener.onMediaProgress(Math.min(1f, (float) copied / total));
                }
            } finally {
                in.close();
                os.close();
            }
            if (stopped) {
                out.delete();
                listener.onMediaStop();
            } else {
                if (total <= 0) listener.onMediaProgress(1f);
                listener.onMediaDone();
            }
        } catch (IOException e) {
            out.delete();
            listener.onError(e);
        }
    }
}
