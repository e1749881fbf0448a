/*
 * Shifts an ISO yyyy-MM-dd date by whole days, positive or negative.
 */
package com.quanefen.offlinesync;

import java.time.LocalDate;

final class LicenceDates {
    private LicenceDates() { }

    static String plusDays(String iso, int days) {
        return LocalDate.parse(iso).plusDays(days).toString();
    }
}
