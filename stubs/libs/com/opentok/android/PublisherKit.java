// Stand-in for the OpenTok SDK's PublisherKit: sends this client's stream into a session.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    final BaseVideoRenderer renderer;
    PublisherListener publisherListener;
    /** Set by Session.publish, cleared when the session drops the stream. */
    Stream stream;

    PublisherKit(Context context, String name) {
        this.name = name;
        this.renderer = new BaseVideoRenderer(context, name);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }
}
