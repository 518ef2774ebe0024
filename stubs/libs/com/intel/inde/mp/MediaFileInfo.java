// Stand-in for Intel INDE Media Pack's MediaFileInfo: a media file's duration and formats, read with MediaMetadataRetriever.
package com.intel.inde.mp;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;

import java.io.IOException;

/**
 * Holds what Android's MediaMetadataRetriever reports about the file. A format is null when the
 * file has no such track; the container's MIME type stands for the track's.
 */
public class MediaFileInfo {

    private final AndroidMediaObjectFactory factory;
    private long durationInMicroSec;
    private AudioFormat audioFormat;
    private VideoFormat videoFormat;

    public MediaFileInfo(AndroidMediaObjectFactory factory) {
        this.factory = factory;
    }

    public void setUri(Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(factory.getContext(), android.net.Uri.parse(uri.getString()));
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            durationInMicroSec = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) * 1000;
            videoFormat = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                    ? new VideoFormatAndroid(mime,
                            (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                            (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                    : null;
            audioFormat = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))
                    ? new AudioFormatAndroid(mime, Build.VERSION.SDK_INT >= 31
                            ? (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE) : 0, 0)
                    : null;
        } catch (RuntimeException e) {
            throw new IOException("Cannot read media " + uri.getString(), e);
        } finally {
            retriever.release();
        }
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public long getDurationInMicroSec() {
        return durationInMicroSec;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }
}
