package hu.talvavio.futarfigyelo

import android.view.accessibility.AccessibilityNodeInfo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object WoltParser {

    /** Visszaadja az online-státusz felirat szövegét, vagy null, ha az element nem található. */
    fun findOnlineStatusText(root: AccessibilityNodeInfo): String? =
        findNodeByIdSuffix(root, "NavigationDrawer.UserListItem.Subtitle")?.use { it.text?.toString()?.trim() }

    /**
     * Elkészíti a pillanatfelvételt a statisztika nézetből.
     * Null-t ad vissza, ha hiányzik egy érték, vagy nem tudjuk egyetlen napra meghatározni a dátumot.
     */
    fun findStatsSnapshot(root: AccessibilityNodeInfo): WoltStatsSnapshot? {
        // toInt() truncates, so a value like "12,9" would count as 12 deliveries.
        val deliveries = findLabelledValue(root, "DeliveriesCompleted")?.let { parseHuNumber(it)?.toInt() }
        val km = findLabelledValue(root, "Distance")?.let { parseHuNumber(it) }
        val earnings = findLabelledValue(root, "StatsSection.Earnings")?.let { parseHuNumber(it) }

        // All three values are required; a partly loaded screen yields no snapshot rather than
        // zeros.
        if (deliveries == null || km == null || earnings == null) return null

        // "MA" fül → mai nap. Egyébként csak akkor, ha a kijelzett dátum(ok) mind
        // ugyanarra a napra mutatnak — ekkor azt a dátumot kell kulcsként használni, nem a mait.
        val dateKey = resolveSingleDayKey(root) ?: return null

        return WoltStatsSnapshot(deliveries, km, earnings, System.currentTimeMillis(), dateKey)
    }

    // Rövidített magyar hónapnév-tövek → hónap sorszáma
    private val HU_MONTHS = mapOf(
        "jan" to 1, "febr" to 2, "márc" to 3, "ápr" to 4, "máj" to 5, "jún" to 6,
        "júl" to 7, "aug" to 8, "szept" to 9, "okt" to 10, "nov" to 11, "dec" to 12
    )
    private val DATE_TOKEN = Regex("""([A-Za-zÁÉÍÓÖŐÚÜŰáéíóöőúüű]{3,7})\.?\s*(\d{1,2})\.""")
    private val FULL_DATE = Regex("""(\d{4})\.\s*(\d{1,2})\.\s*(\d{1,2})\.""")

    // A kijelzett időszak napjának kulcsa ("yyyy-MM-dd"), vagy null, ha nem egyetlen nap
    private fun resolveSingleDayKey(root: AccessibilityNodeInfo): String? {
        // "MA" fül kiválasztva → mai nap.
        if (isTabSelected(root, "MA") == true) return DayStatsStore.todayKey()

        val texts = ArrayList<String>()
        collectPlainTexts(root, texts)

        // Mettől/Meddig mezők ("yyyy. M. d." formátum) — a két dátumnak azonosnak kell lennie.
        val fromIdx = texts.indexOf("Mettől")
        val toIdx = texts.indexOf("Meddig")
        // Once both labels exist, the token search below is never tried, even if these dates fail
        // to parse.
        if (fromIdx != -1 && toIdx != -1 && fromIdx + 1 < texts.size && toIdx + 1 < texts.size) {
            val from = parseFullDate(texts[fromIdx + 1])
            val to = parseFullDate(texts[toIdx + 1])
            return if (from != null && from == to) from.format(DateTimeFormatter.ISO_LOCAL_DATE) else null
        }

        // Különben az első rövid szöveg, amely 1–2 évszám nélküli dátumot tartalmaz (pl. "nov. 30.");
        // minden benne lévő dátumnak ugyanarra a napra kell esnie.
        val candidate = texts.firstOrNull { (DATE_TOKEN.findAll(it).count() in 1..2) && it.length < 40 } ?: return null
        val matches = DATE_TOKEN.findAll(candidate).toList()
        val dates = matches.map { m ->
            val month = HU_MONTHS[normalizeMonthKey(m.groupValues[1])] ?: return null
            val day = m.groupValues[2].toIntOrNull() ?: return null
            resolveYearFor(month, day) ?: return null
        }.distinct()
        return if (dates.size == 1) dates.single().format(DateTimeFormatter.ISO_LOCAL_DATE) else null
    }

    private fun parseFullDate(raw: String): LocalDate? {
        val (y, mo, d) = FULL_DATE.find(raw)?.destructured ?: return null
        return try { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) } catch (_: Exception) { null }
    }

    // Egy hónapnév-tokent (pl. "Okt.") az ismert hónaptőre képez: pontok levágása, kisbetűsítés,
    // majd az első tő, amellyel kezdődik. Ha nincs ilyen, a kisbetűs token marad.
    private fun normalizeMonthKey(raw: String): String {
        val t = raw.trim().trimEnd('.').lowercase(Locale.forLanguageTag("hu"))
        // "szeptember" maps to "szept"; "feb" matches no stem, stays as is, and the lookup misses.
        return HU_MONTHS.keys.firstOrNull { t.startsWith(it) } ?: t
    }

    // A hónap/nap dátumokban nincs év: az idei évet veszem, de ha az a jövőbe esne, az előzőt.
    // A day that this year lacks (29 February) is tried in the previous year; null if it lacks it too.
    private fun resolveYearFor(month: Int, day: Int): LocalDate? {
        val today = LocalDate.now()
        val candidate = try { LocalDate.of(today.year, month, day) } catch (_: Exception) {
            return try { LocalDate.of(today.year - 1, month, day) } catch (_: Exception) { null }
        }
        // A December date seen in January resolves to the previous year.
        return if (candidate.isAfter(today)) candidate.minusYears(1) else candidate
    }

    private fun collectPlainTexts(node: AccessibilityNodeInfo, out: MutableList<String>) {
        // Depth-first pre-order, so the entry after a label is usually the field shown under it.
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
        for (i in 0 until node.childCount) {
            node.getChild(i)?.use { collectPlainTexts(it, out) }
        }
    }

    private fun findLabelledValue(root: AccessibilityNodeInfo, idSuffix: String): String? =
        findNodeByIdSuffix(root, idSuffix)?.use { node ->
            val desc = node.contentDescription?.toString() ?: return@use null
            // The value is whatever follows the last ", ", e.g. "Távolság, 148,03 km" gives
            // "148,03 km".
            desc.lastIndexOf(", ").takeIf { it != -1 }?.let { desc.substring(it + 2).trim() }
        }

    // A megadott tartalomleírású node kiválasztott állapota, vagy null, ha nincs ilyen node.
    private fun isTabSelected(root: AccessibilityNodeInfo, desc: String): Boolean? =
        findNodeByDesc(root, desc)?.use { it.isSelected }

    // HU formátumú számok, pl. "3 016", "78,5", "37 037 Ft", "445,76 Ft"
    private fun parseHuNumber(raw: String): Double? {
        // "37 037 Ft" becomes "37037" (37037.0) and "445,76 Ft" becomes 445.76; non-breaking
        // spaces are removed too.
        val cleaned = raw
            .replace("Ft", "").replace("km", "")
            .replace("\u00A0", "").replace(" ", "")
            .replace(",", ".").trim()
        return cleaned.toDoubleOrNull()
    }

    private fun findNodeByIdSuffix(root: AccessibilityNodeInfo, suffix: String): AccessibilityNodeInfo? {
        val id = try { root.viewIdResourceName } catch (_: Exception) { null }
        // Returns a copy, so recycling the nodes along the search path does not invalidate it; the
        // caller must recycle it.
        if (id != null && id.endsWith(suffix)) return AccessibilityNodeInfo.obtain(root)
        for (i in 0 until root.childCount) {
            val child = root.getChild(i) ?: continue
            val found = findNodeByIdSuffix(child, suffix)
            child.recycle()
            if (found != null) return found
        }
        return null
    }

    private fun findNodeByDesc(root: AccessibilityNodeInfo, desc: String): AccessibilityNodeInfo? {
        if (root.contentDescription?.toString() == desc) return AccessibilityNodeInfo.obtain(root)
        for (i in 0 until root.childCount) {
            val child = root.getChild(i) ?: continue
            val found = findNodeByDesc(child, desc)
            child.recycle()
            if (found != null) return found
        }
        return null
    }

    private inline fun <T> AccessibilityNodeInfo.use(block: (AccessibilityNodeInfo) -> T): T =
        try { block(this) } finally { recycle() }
}
