/*
 * Sorts country codes by their country names shown in Indonesian, comparing those names as plain
 * strings.
 */
package id.landefen.free

import java.util.Locale

class ForcedLocationComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val locA = Locale("", a).getDisplayCountry(Locale("id", "ID"))
        val locB = Locale("", b).getDisplayCountry(Locale("id", "ID"))
        return compareValues(locA, locB)
    }
}
