/*
 * Pins DateUtils behaviour. normalizedLedgerDate takes ISO dates, ISO with a time part, and
 * day-first dates with dashes or slashes. It gives "" for mixed separators, impossible days, words
 * and null. ledgerSelectedDays counts both end days and gives 0 for an empty date.
 * pakistanDateDashed turns ISO into day-month-year, and todayIso must match LicenceSecurity.today
 * for the current clock.
 */
package com.quanefen.offlinesync.common;

import static org.junit.Assert.assertEquals;

import com.quanefen.offlinesync.licence.LicenceSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    @Test
    public void ledgerDatesNormaliseToIsoAndAnythingElseToEmpty() {
        assertEquals("2026-03-09", DateUtils.normalizedLedgerDate("2026-03-09"));
        assertEquals("2026-03-09", DateUtils.normalizedLedgerDate("2026-03-09T14:30:00"));
        assertEquals("2026-03-09", DateUtils.normalizedLedgerDate("09-03-2026"));
        assertEquals("2026-03-09", DateUtils.normalizedLedgerDate("09/03/2026"));
        assertEquals("", DateUtils.normalizedLedgerDate("09-03/2026"));
        assertEquals("", DateUtils.normalizedLedgerDate("2026-02-30"));
        assertEquals("", DateUtils.normalizedLedgerDate("March 9"));
        assertEquals("", DateUtils.normalizedLedgerDate(null));
    }

    @Test
    public void dayCountIsInclusiveAndZeroForBadInput() {
        assertEquals(1, DateUtils.ledgerSelectedDays("2026-03-09", "2026-03-09"));
        // 2025 is not a leap year, so 1 January to 31 December inclusive counts 365 days.
        assertEquals(365, DateUtils.ledgerSelectedDays("2025-01-01", "2025-12-31"));
        assertEquals(0, DateUtils.ledgerSelectedDays("", "2026-03-09"));
    }

    @Test
    public void displayFormAndTodayFollowTheLicenceDay() {
        assertEquals("09-03-2026", DateUtils.pakistanDateDashed("2026-03-09"));
        assertEquals(LicenceSecurity.today(System.currentTimeMillis()), DateUtils.todayIso());
    }
}
