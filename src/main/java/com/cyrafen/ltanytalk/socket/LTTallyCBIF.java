/*
 * Callback that receives the tally state string delivered by LTSessTallyCMD.
 */
package com.cyrafen.ltanytalk.socket;

public interface LTTallyCBIF {
    void execute(String strTallyState);
}
