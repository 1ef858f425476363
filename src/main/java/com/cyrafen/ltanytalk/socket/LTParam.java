/*
 * One name/value pair placed in or read from a command's Params object.
 */
package com.cyrafen.ltanytalk.socket;

public class LTParam {
    public String mName = "";
    public Object mVal;

    public LTParam(String _name, Object _val){
        mName = _name;
        mVal  = _val;
    }
}
