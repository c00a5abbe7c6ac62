package com.sellevo.seafight.net;

import com.sellevo.seafight.net.IConnectionCBInterface;

/** The calls ConnectionService serves: the XMPP connection and the game server's commands. */
interface IConnectionServiceInterface {
    void registerCallback(IConnectionCBInterface cb);
    void unregisterCallback(IConnectionCBInterface cb);
    int connect(String login, String password);
    void disconnect();
    int register(String login, String password);
    void setAutoConnect(boolean auto);
    boolean connected();
    int connectionId();
    boolean lastLoginOK();
    int status();
    int xmppCode();
    void sendRegisterGame(int cellcount, boolean aroundsquare, boolean autoStart);
    void sendUnregisterGame();
    boolean isAvailable(String jid);
    void sendInviteTo(String jidTo, String langCode, String gameConfig);
    void sendMessage(String ticket, String message);
    void sendPresence(String clientVersion);
    void sendRequestStat(int cellcount, boolean aroundsquare, String jids);
}
