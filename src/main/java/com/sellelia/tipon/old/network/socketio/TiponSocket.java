/*
 * Defines the event-name strings used on the socket connection, grouped into inEvent and outEvent.
 * Each value is a compile-time constant, so Java inlines it into every class that uses it, and a
 * changed value only reaches those classes once they are recompiled. Event names are matched as
 * exact strings, so any renamed or respelled value stops matching the other side. Several values
 * appear in both groups: acceptStream, isOnAction, onActionStop, msgText, msgReceived and msgSeen.
 * Editing a value in one group leaves the copy in the other group unchanged.
 */
package com.sellelia.tipon.old.network.socketio;

public class TiponSocket {


    //Transactions are in Events
    public class inEvent{


        public static final String ACCEPT_BROADCAST = "acceptStream";
        public static final String IN_ACTION = "isOnAction";
        public static final String IN_ACTIONSTOP = "onActionStop";
        public static final String IN_SOCKET_CONNECT = "onConnect";
        public static final String IN_MESSAGE="msgText";
        public static final String IN_IMAGE ="msgImg";
        public static final String IN_AUDIO="msgAudio";
        public static final String IN_VIDEO="msgVideo";
        public static final String IS_SENT="msgSend";
        public static final String IS_RECEIVED="msgReceived";
        public static final String IN_TOKEN_COMMITED="tokenCommited";
        public static final String IN_TOKEN_COMMITED_BROADCAST="tokensStreamCommited";
        public static final String IN_TOKEN_CONFLICT="tokenCommitConflict";
        public static final String IN_TOKEN_CONFLICT_BROADCAST="tokensStreamCommitConflict";
        public static final String IN_PROPOSE_TOKEN="tokensProposed";
        public static final String IN_PROPOSE_TOKEN_BROADCAST="tokensStreamProposed";
        public static final String IN_TOKEN_TRANSFERRED="tokensTransferred";
        public static final String IN_TOKEN_TRANSFERRED_BROADCAST = "tokensStreamTransferred";
        public static final String IS_READ="msgSeen";
        public static final String FRIEND_CONNECTED="friendConnected";
        public static final String FRIEND_DISCONNECTED="friendDisconnected";
        public static final String FRIENDS_CONNECTED="friendsConnected";
        public static final String IN_PUSHEVENT="pushEvent";
        public static final String SOCKET_JSON="SocketJson";
    }

    /**
     * Names used for outgoing events; each constant's value, not its Java name, is what goes on
     * the wire, for example OUT_LAST_MESSAGE_RECEIVED carries "sendMeEvents".
     */
    public class outEvent{
        public static final String ACCEPT_BROADCAST = "acceptStream";
        public static final String OUT_ACTION = "isOnAction";
        public static final String OUT_ACTIONSTOP = "onActionStop";
        public static final String OUT_MESSAGE="msgText";
        public static final String OUT_IM_NEW="imNew";
        public static final String OUT_LAST_MESSAGE_RECEIVED="sendMeEvents";
        public static final String OUT_RECEIVED="msgReceived";
        public static final String OUT_READ="msgSeen";
        public static final String OUT_PROPOSE_TOKENS_BROADCAST="proposeStreamTokens";
        public static final String OUT_PROPOSE_TOKENS="proposeTransTokens";
        public static final String OUT_COMMIT_TRANS_TOKENS_BROADCAST="commitStreamTokens";
        public static final String OUT_COMMIT_TRANS_TOKENS="commitTransTokens";
        public static final String OUT_IS_FRIEND_CONNECTED="isFriendConnected";
        public static final String OUT_SET_OFFLINE="setOffline";
        public static final String OUT_SET_ONLINE="setOnline";


    }



}
