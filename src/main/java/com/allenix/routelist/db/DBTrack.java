/*
 * Holds one DBHelperTrack row. dbid 0 with null data means nothing was read.
 */
package com.allenix.routelist.db;

public class DBTrack {
    public long dbid;
    public String data;

    DBTrack() {
    }
}
