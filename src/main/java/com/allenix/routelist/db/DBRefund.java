/*
 * Holds one refund row: its dbid plus three strings. dbid stays 0 until it is assigned.
 */
package com.allenix.routelist.db;

public class DBRefund {
    public long dbid;
    public String route_list;
    public String bid;
    public String date;
    public DBRefund(){}
    public DBRefund(String route_list, String bid, String date){
        this.route_list=route_list;this.bid=bid;this.date=date;
    }
}
