/*
 * Models one chat message and builds it through the nested BuilderMessage. A caller creates the
 * builder with a type code, chains setters, then calls build(); build() validates the fields,
 * fills in defaults and copies every builder field into the private constructor. eventToMessage
 * turns an incoming event name into an incoming type code. equals and hashCode look only at the
 * message uid, so two instances with the same uid are equal whatever their other fields hold.
 * transactionStatus is not set by the builder; it starts at IN_TRANSACTION_END and changes only
 * through setTransactionStatus.
 */
package com.sellelia.tipon.old.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Message {

    // COSTANTI CHE INDICANO IL TIPO DEL MESSAGGIO
    public static final int MESSAGE_IN = 0;
    /**
     * Codes 0 to 9 pair an incoming kind (even) with an outgoing kind (odd). The BuilderMessage
     * constructor accepts any code from 0 to 11, so 10 and 11 are also valid types.
     */
    public static final int MESSAGE_OUT = 1;
    public static final int IMAGE_IN = 2;
    public static final int IMAGE_OUT = 3;
    public static final int VIDEO_IN = 4;
    public static final int VIDEO_OUT = 5;
    public static final int AUDIO_IN = 6;
    public static final int AUDIO_OUT = 7;
    public static final int TOKEN_IN = 8;
    public static final int TOKEN_OUT = 9;
    public static final int LOAD_EARLIER_MESSAGE = 10;
    public static final int MESSAGE_DATE = 11;

    // Stati della transazione, della compressione, dell'upload e del download
    public static final int IN_TRANSACTION_END = 88;
    /**
     * These states use the range 88 to 99, so they cannot be confused with the type codes 0 to 11.
     */
    public static final int IN_TRANSACTION_START = 89;
    public static final int COMPRESSION_FINISHED = 90;
    public static final int COMPRESSION_IN_PROGRESS = 91;
    public static final int UPLOAD_FAILED = 92;
    public static final int UPLOAD_FINISHED = 93;
    public static final int UPLOAD_IN_PROGRESS = 94;
    public static final int DOWNLOAD_FROM_NOTIFICATION = 95;
    public static final int DOWNLOAD_FAILED = 96;
    public static final int DOWNLOAD_FINISHED = 97;
    public static final int DOWNLOAD_IN_PROGRESS = 98;
    public static final int DOWNLOAD_UNSTARTED = 99;
    /**
     * The builder never touches this field, so every built message starts at IN_TRANSACTION_END
     * (88).
     */
    private int transactionStatus = IN_TRANSACTION_END;


    // ATTRIBUTI CHE OGNI MESSAGGIO DEVE AVERE
    private String uidMessage;
    /**
     * If the builder is given no value here, initMessage copies the final uidMessage into it.
     */
    private String oldUidMessage;
    private String uidSender;
    private String uidReceiver;
    private String uidChat;                  // UID INDICA CON CHI AVVIENE LA CHAT QUINDI UID DELLO SPASIMANTE
    private String message;
    /**
     * Holds one of the type codes above; the builder constructor range-checks it, but setType does
     * not.
     */
    private int type;
    /**
     * Stores the int value of a MessageStatus; the builder replaces its -1 "unset" marker with
     * EVENT_NOT_SENT.
     */
    private int status;

    // ATTRIBUTI CHE SOLO ALCUNI MESSAGGI POSSONO AVERE
    private int tokens;                      // tokens tranferred
    private boolean transactionCommitted;
    private String mediaUid;
    private String mediaName;
    private String mediaUrl;
    private String mediaPath;
    private String mediaThumnail;
    private String mediaCaption;
    private int mediaDuration;
    private int mediaSize;
    private int destroy;
    private boolean needPush;
    private long receiveTimestamp;
    private long readTimestamp;
    /**
     * Comes from the builder's timestamp (setDate), which build() sets to the current time in
     * milliseconds when it is left at 0.
     */
    private long createDate;                 // data creazione messaggio
    /**
     * initMessage gives this no default, so it stays 0 unless setMediaDownloadStatus is called; 0
     * matches none of the DOWNLOAD_ constants.
     */
    private int downloadStatus;
    /**
     * Keeps the builder this message was copied from, so later setter calls on it show through bm
     * and leave the copied fields unchanged.
     */
    public BuilderMessage bm;


    // TIPI DI EVENTI CHE POSSONO ARRIVARE
    public static int eventToMessage(String event) {
        // The switch has no default branch, so an unknown event name such as "foo" keeps
        // MESSAGE_IN (0); a null name throws NullPointerException when the switch runs.
        int type = MESSAGE_IN;

        switch (event) {
            case "msgText":
                type = MESSAGE_IN;
                break;
            case "msgImg":
                type = IMAGE_IN;
                break;
            case "msgVideo":
                type = VIDEO_IN;
                break;
            case "msgAudio":
                type = AUDIO_IN;
                break;
            case "tokensTransferred":
                type = TOKEN_IN;
                break;
        }
        return type;
    }


    // #0 COSTRUTTORE VUOTO
    public Message() {
    }


    // #2 COSTRUTTORE COMPLETO CHIAMATO SOTTO LA RESPONSABILITA' DEL BUILDER PATTERN.
    private Message(BuilderMessage bm) {
        // This constructor is reached only through build(), so initMessage has already applied
        // defaults and checks to every field copied here.
        this.uidMessage = bm.uidMessage;
        this.oldUidMessage = bm.oldUidMessage;
        this.uidSender = bm.uidSender;
        this.uidReceiver = bm.uidReceiver;
        this.uidChat = bm.uidChat;
        this.message = bm.message;
        this.type = bm.type;
        this.status = bm.status;
        this.tokens = bm.tokens;
        this.transactionCommitted = bm.transactionCommitted;
        this.mediaUid = bm.mediaUid;
        this.mediaName = bm.mediaName;
        this.mediaUrl = bm.mediaUrl;
        this.mediaPath = bm.mediaPath;
        this.mediaThumnail = bm.mediaThumnail;
        this.mediaCaption = bm.mediaCaption;
        this.mediaDuration = bm.mediaDuration;
        this.mediaSize = bm.mediaSize;
        this.destroy = bm.destroy;
        this.needPush = bm.needPush;
        this.receiveTimestamp = bm.receiveTimestamp;
        this.readTimestamp = bm.readTimestamp;
        this.createDate = bm.timestamp;
        this.downloadStatus = bm.downloadStatus;
        this.bm = bm;

    }


    // #3 Implementing Builder pattern
    public static class BuilderMessage {

        /**
         * The fields are package-private so the Message constructor can read them directly; every
         * setter returns this to allow chaining.
         */
        String uidMessage;
        String oldUidMessage;
        String uidSender;
        String uidReceiver;
        String uidChat;                     // UID INDICA CON CHI AVVIENE LA CHAT QUINDI UID DELLO SPASIMANTE
        String message;
        int type;
        int status;
        int tokens;
        boolean transactionCommitted;
        String mediaUid;
        String mediaName;
        String mediaUrl;
        String mediaPath;
        String mediaThumnail;
        String mediaCaption;
        int mediaDuration;
        int mediaSize;
        int destroy;
        boolean needPush;
        long receiveTimestamp;
        long readTimestamp;
        long timestamp;
        public int downloadStatus;


        public BuilderMessage(int type) {
            // The check allows 0 through 11 inclusive; for example, 11 (MESSAGE_DATE) passes and
            // 12 throws.
            if (type < 0 || type > 11)
                throw new IllegalArgumentException("Error, type Message outside the range [0, 9]");

            this.type = type;
            // -1 marks status as unset; initMessage later turns it into EVENT_NOT_SENT.
            this.status = -1;
            this.mediaDuration = 0;
            this.mediaSize = 0;
            this.destroy = 0;
            this.needPush = false;
            // A timestamp of 0 means unset here; build() replaces each zero with the current time.
            this.receiveTimestamp = 0;
            this.readTimestamp = 0;
            this.timestamp = 0;
            tokens = 0;
            transactionCommitted = false;
        }

        public BuilderMessage setUIDMessage(String uidMessage) {
            this.uidMessage = uidMessage;
            return this;
        }

        public BuilderMessage setOldUIDMessage(String oldUidMessage) {
            this.oldUidMessage = oldUidMessage;
            return this;
        }

        public BuilderMessage setUIDReceiver(String uid) {
            this.uidReceiver = uid;
            return this;
        }

        public BuilderMessage setUIDSender(String uid) {
            this.uidSender = uid;
            return this;
        }

        public BuilderMessage setUIDChat(String uid) {
            this.uidChat = uid;
            return this;
        }

        public BuilderMessage setMessage(String mm) {
            this.message = mm;
            return this;
        }

        /**
         * Only the enum's int value is kept; passing null throws NullPointerException.
         */
        public BuilderMessage setStatus(MessageStatus mms) {
            status = mms.getValue();
            return this;
        }

        public BuilderMessage setTransactionCommitted(boolean b) {
            this.transactionCommitted = b;
            return this;
        }

        public BuilderMessage setTokens(int mm) {
            tokens = mm;
            return this;
        }

        public BuilderMessage setMediaUid(String mu) {
            mediaUid = mu;
            return this;
        }

        public BuilderMessage setMediaName(String mn) {
            mediaName = mn;
            return this;
        }

        public BuilderMessage setMediaUrl(String mu) {
            mediaUrl = mu;
            return this;
        }

        public BuilderMessage setMediaPath(String mp) {
            mediaPath = mp;
            return this;
        }

        public BuilderMessage setMediaThumbnail(String mt) {
            mediaThumnail = mt;
            return this;
        }

        public BuilderMessage setMediaCaption(String mc) {
            mediaCaption = mc;
            return this;
        }

        public BuilderMessage setMediaDuration(int md) {
            mediaDuration = md;
            return this;
        }

        /**
         * This setter skips the range check done in the constructor, so any int is accepted.
         */
        public BuilderMessage setType(int tt) {
            type = tt;
            return this;
        }

        public BuilderMessage setMediaSize(int ms) {
            mediaSize = ms;
            return this;
        }

        public BuilderMessage setDestroy(int dd) {
            destroy = dd;
            return this;
        }

        public BuilderMessage setPush(boolean pp) {
            needPush = pp;
            return this;
        }

        public BuilderMessage setReceiveTimestamp(long rt) {
            receiveTimestamp = rt;
            return this;
        }

        public BuilderMessage setReadTimestamp(long ld) {
            readTimestamp = ld;
            return this;
        }

        public BuilderMessage setDate(long td) {
            timestamp = td;
            return this;
        }

        public BuilderMessage setMediaDownloadStatus(int td) {
            downloadStatus = td;
            return this;
        }

        /**
         * initMessage runs first, so a build can throw IllegalArgumentException before any Message
         * exists. Building twice from the same builder reuses the uid generated the first time,
         * which makes the two messages equal.
         */
        public Message build() {
            initMessage();
            return new Message(this);
        }

        /*
        Funzione che inizilizza il messaggio con valori di default
         */
        private void initMessage() {

            // A null or empty uid is replaced by a random UUID string.
            if (uidMessage == null || uidMessage.isEmpty())
                uidMessage = UUID.randomUUID().toString();

            // This step must come after uid generation so that the old uid copies the final uid
            // rather than null.
            if (oldUidMessage == null || oldUidMessage.isEmpty())
                oldUidMessage = uidMessage;

            // The sender and receiver are required, and an empty string is rejected the same way
            // as null.
            if (uidSender == null || uidSender.isEmpty())
                throw new IllegalArgumentException("Error uid sender cannot be null");

            if (uidReceiver == null || uidReceiver.isEmpty())
                throw new IllegalArgumentException("Error uid receiver cannot be null");

            // The chat uid falls back to the receiver; this relies on the receiver check just
            // above having passed.
            if (uidChat == null || uidChat.isEmpty())
                uidChat = uidReceiver;

            // Text and token messages need non-empty text; media and other types may leave the
            // text null.
            if ( (type == Message.MESSAGE_IN || type == Message.MESSAGE_OUT
                    || type == Message.TOKEN_IN || type == Message.TOKEN_OUT)
                    && (message == null || message.isEmpty())    )
                throw new IllegalArgumentException("Error message cannot be null");

            if (status == -1)
                status = MessageStatus.EVENT_NOT_SENT.getValue();

            // When there is neither a URL nor a path, the name is forced to "" even if one was
            // set. Otherwise a missing name becomes a local-time stamp in the pattern
            // yyyyMMdd_HHmmss. The caption gets its "" default only on the media path, so without
            // media it may stay null.
            if (mediaUrl == null && mediaPath == null)
                mediaName = "";
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                if (mediaName == null)
                    mediaName = "" + currentDateandTime;
                if (mediaCaption == null)
                    mediaCaption = "";
            }

            // These defaults run after the branch above so that the branch still sees the original
            // nulls; moving them earlier would make every message look like it has media.
            if (mediaUrl == null)
                mediaUrl = "";
            if (mediaPath == null)
                mediaPath = "";
            if (mediaThumnail == null)
                mediaThumnail = "";

            // Each field reads the clock separately, so the three defaults can differ by a
            // millisecond; any non-zero value, negative included, is kept.
            if (receiveTimestamp == 0)
                receiveTimestamp = System.currentTimeMillis();

            if (readTimestamp == 0)
                readTimestamp = System.currentTimeMillis();

            if (timestamp == 0)
                timestamp = System.currentTimeMillis();
        }


    }


    // GETTER
    public String getUid() {
        return uidMessage;
    }

    public String getOldUid() {
        return oldUidMessage;
    }

    public String getUidReceiver() {
        return uidReceiver;
    }

    public String getUidSender() {
        return uidSender;
    }

    public String getUidChat() {
        return uidChat;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getTokens() {
        return tokens;
    }

    public boolean getTransactionCommitted() {return transactionCommitted;}

    public String getMediaUid() {
        return mediaUid;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getMediaThumbnail() {
        return mediaThumnail;
    }

    public String getMediaCaption() {
        return mediaCaption;
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public int getMediaSize() {
        return mediaSize;
    }

    public int getDestroy() {
        return destroy;
    }

    public boolean isNeedPush() {
        return needPush;
    }

    public long getReceiveTimestamp() {
        return receiveTimestamp;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public long getCreateDate() {
        return createDate;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Any int is stored with no check against the transaction constants.
     */
    public void setTransactionStatus(int status) {
        this.transactionStatus = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // Equality compares only the uid, so messages that differ in text, status or media but
        // share a uid count as equal.
        return uidMessage != null ? uidMessage.equals(message.uidMessage) : message.uidMessage == null;

    }

    @Override
    public int hashCode() {
        // The hash uses the same uid as equals, and a null uid hashes to 0, which keeps the two
        // consistent.
        return uidMessage != null ? uidMessage.hashCode() : 0;
    }
}
