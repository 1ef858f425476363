/*
 * Holds nickname, video size and bitrate as strings, each starting empty.
 */
package com.cyrafen.ltanytalk.socket;

public class SAppInfo {
    public String NickName = "";
    public String VideoSize = "";
    public String Bitrate = "";
}
