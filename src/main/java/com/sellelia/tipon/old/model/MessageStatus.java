/*
 * Lists the delivery and display states of a message, each carrying an int code from 0 to 19 that
 * matches its position. Message stores this code rather than the enum, through
 * BuilderMessage.setStatus.
 */
package com.sellelia.tipon.old.model;

public enum MessageStatus {
    EVENT_CHECK(0),
    EVENT_DOUBLE_CHECK(1),
    EVENT_DOUBLE_CHECK_COLOR(2),
    EVENT_CHECK_RECEIVED(3),
    EVENT_CHECK_RECEIVED_COLOR(4),
    EVENT_CHECK_AUDIO(5),
    EVENT_CHECK_AUDIO_COLOR(6),
    EVENT_CHECK_AUDIO_DESTROY(7),
    EVENT_CHECK_AUDIO_DESTROY_COLOR(8),
    EVENT_CHECK_IMAGE(9),
    EVENT_CHECK_IMAGE_COLOR(10),
    EVENT_CHECK_VIDEO(11),
    EVENT_CHECK_VIDEO_COLOR(12),
    EVENT_CHECK_VIDEO_DESTROY(13),
    EVENT_CHECK_VIDEO_DESTROY_COLOR(14),
    EVENT_CHECK_SNAP(15),
    EVENT_CHECK_SNAP_COLOR(16),
    /**
     * The builder assigns this status when no status was set.
     */
    EVENT_NOT_SENT(17),
    EVENT_ARRIVE(18),
    EVENT_READ(19);



    private int mEvent;

    MessageStatus(int event) {
        this.mEvent = event;
    }

    public int getValue() {return mEvent;}
}
