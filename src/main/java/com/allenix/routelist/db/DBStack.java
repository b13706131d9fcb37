package com.allenix.routelist.db;

public class DBStack {
    public long dbid;
    public String url;
    public String mmethod;
    public String body;
    DBStack(){}
    /**
     * The constructor takes method before url, unlike the field order.
     */
    public DBStack(String mmethod, String url, String body){
        this.url=url;this.mmethod=mmethod;this.body=body;
    }
}
