package com.sellevo.seafight.net;

/** What ConnectionService reports to the activities that registered for it. */
interface IConnectionCBInterface {
    void onStatus(String content);
    void onAcknowledge(int code, String cmd, String tag);
    void onPlay(String content);
    void onStatusChange(int id, int status, int xmppcode);
    void onMessage(String resource, String content);
    void onPresenceChanged(String jid, String presence);
}
