package com.sellelia.tipon.old.streaming.animator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the broadcast chat: new lines fade in, removed lines fade out
 * (DefaultItemAnimator animates adds and removes by alpha).
 */
public class FadeInAnimator extends DefaultItemAnimator {
}
