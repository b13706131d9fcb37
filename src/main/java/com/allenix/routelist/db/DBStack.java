/*
 * Holds one DBHelperStack row. getStack uses the package-private empty constructor. Note the
 * public constructor takes method before url.
 */
package com.allenix.routelist.db;

public class DBStack {
    public long dbid;
    public String url;
    public String method;
    public String body;
    DBStack(){}
    public DBStack(String method, String url, String body){
        this.url=url;this.method=method;this.body=body;
    }
}
