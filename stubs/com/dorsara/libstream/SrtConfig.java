package com.dorsara.libstream;

/**
 * Stand-in for the streaming library's SRT connection settings, which can't be had here: no
 * registry serves that library. Taken by {@link Streamer#createConnection}.
 */
public class SrtConfig {
    public String host;
    public int port;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
}
