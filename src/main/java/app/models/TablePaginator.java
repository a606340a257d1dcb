package app.models;

/**
 * One entry of AppUtils.table_paginator, filled from the sync/down_paginator reply: the table to
 * download, the sync date and page size to send back, and how many pages the table has.
 */
public class TablePaginator {
    private String table_name = "";
    private Object date;
    private Object limit;
    private int total_page;

    public TablePaginator(String table_name, Object date, Object limit, int total_page) {
        this.table_name = table_name;
        this.date = date;
        this.limit = limit;
        this.total_page = total_page;
    }

    public String getTable_name() { return table_name; }
    public Object getDate() { return date; }
    public Object getLimit() { return limit; }
    public int getTotal_page() { return total_page; }
}
