package com.dorsara.streamer;

/**
 * One outgoing connection as the streaming screens fill it in. SettingsUtils.toSrtConfig turns it
 * into the config that the streamer's createConnection takes.
 */
public class Connection {
    /**
     * toSrtConfig copies passphrase, pbkeylen, latency, maxbw and streamid along with the url's
     * host and port. name, mode, username, password and active stay here.
     */
    public String name;
    /** "srt://host:port" */
    public String url;
    public int mode;
    public String username;
    public String password;
    public String passphrase;
    public int pbkeylen;
    /** In milliseconds. */
    public int latency;
    public int maxbw;
    public String streamid;
    public boolean active;
}
