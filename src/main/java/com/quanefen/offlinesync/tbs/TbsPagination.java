/*
 * Pages visible rows at a fixed 50 per page, with page indexes starting at 0.
 */
package com.quanefen.offlinesync.tbs;

import com.quanefen.offlinesync.AppSettings;

/** Pure TBS paging rules. */
public final class TbsPagination {
    private TbsPagination() {}
    /**
     * Never fewer than one page, so an empty list still reads "Page 1 of 1"; 101 rows give 3
     * pages.
     */
    public static int pageCount(int count) { return Math.max(1, (count + AppSettings.TBS_DISPLAY_RECORD_PER_PAGE - 1) / AppSettings.TBS_DISPLAY_RECORD_PER_PAGE); }
    public static int start(int page) { return page * AppSettings.TBS_DISPLAY_RECORD_PER_PAGE; }
    public static int end(int page, int count) { return Math.min(count, start(page) + AppSettings.TBS_DISPLAY_RECORD_PER_PAGE); }
    /** Action 0 goes to the first page, 1 to the previous, 2 to the next, anything else to the last. */
    public static int navigate(int page, int count, int action) {
        int pages = pageCount(count);
        if (action == 0) return 0; if (action == 1) return Math.max(0, page - 1);
        if (action == 2) return Math.min(pages - 1, page + 1); return pages - 1;
    }
}
