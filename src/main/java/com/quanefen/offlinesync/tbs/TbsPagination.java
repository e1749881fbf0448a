/*
 * Pages visible rows at a fixed 50 per page, with page indexes starting at 0.
 */
package com.quanefen.offlinesync.tbs;

/** Pure TBS paging rules. */
public final class TbsPagination {
    private TbsPagination() {}
    /**
     * Never fewer than one page, so an empty list still reads "Page 1 of 1"; 101 rows give 3
     * pages.
     */
    public static int pageCount(int count) { return Math.max(1, (count + 50 - 1) / 50); }
    public static int start(int page) { return page * 50; }
    public static int end(int page, int count) { return Math.min(count, start(page) + 50); }
    /** Action 0 goes to the first page, 1 to the previous, 2 to the next, anything else to the last. */
    public static int navigate(int page, int count, int action) {
        int pages = pageCount(count);
        if (action == 0) return 0; if (action == 1) return Math.max(0, page - 1);
        if (action == 2) return Math.min(pages - 1, page + 1); return pages - 1;
    }
}
