/*
 * Compile-only stand-in for the phone maker's screen-mirroring manager. javac reads it so that
 * DirectShareActivity compiles; it is never compiled into the app nor put on a class path, so at
 * run time the class is missing, as on a phone without it, and the caller's NoClassDefFoundError
 * catch runs.
 */
package com.samsung.wfd;

public class WfdManager {
    public boolean WFDGetStatus() {
        return false;
    }
}
