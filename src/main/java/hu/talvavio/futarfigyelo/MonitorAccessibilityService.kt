/*
 * Watches the app chosen in Settings through accessibility events. It keeps the foreground flag,
 * turns online/offline changes into work sessions, stores the day's stats from the stats view and
 * keeps a text dump of the watched screen for the diagnostics in Settings.
 */
package hu.talvavio.futarfigyelo

import android.accessibilityservice.AccessibilityService
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.UUID

class MonitorAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val prefs = Prefs.get(this)
        val target = prefs.getString(Prefs.KEY_TARGET_PACKAGE, null) ?: return
        if (event.packageName?.toString() != target) {
            // Only a window change means that another app came to the front.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                prefs.edit().putBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, false).apply()
            }
            return
        }
        prefs.edit().putBoolean(Prefs.KEY_TARGET_IN_FOREGROUND, true).apply()
        val root = rootInActiveWindow ?: return
        val now = System.currentTimeMillis()
        prefs.edit().putString(Prefs.KEY_LAST_DUMP, StringBuilder().also { dump(root, 0, it) }.toString())
            .putLong(Prefs.KEY_LAST_DUMP_AT, now).apply()

        WoltParser.findOnlineStatusText(root)?.let { onStatus(prefs, it, now) }
        WoltParser.findStatsSnapshot(root)?.let { snapshot ->
            DayStatsStore.update(this, snapshot)
            // The reminders of that day's sessions ask for just this view, so they are moot now.
            SessionStore.all(this).filter { dateKeyOf(it.start) == snapshot.dateKey }
                .forEach { ReminderScheduler.cancel(this, it.id) }
        }
    }

    // Going online starts a session; going offline stores it and schedules its reminder.
    private fun onStatus(prefs: SharedPreferences, status: String, now: Long) {
        val startAt = prefs.getLong(Prefs.KEY_SESSION_START_AT, 0L)
        val online = status.contains("online", ignoreCase = true)
        val edit = prefs.edit().putString(Prefs.KEY_LAST_STATUS, status)
        if (online && startAt == 0L) {
            edit.putLong(Prefs.KEY_SESSION_START_AT, now)
        } else if (!online && startAt > 0L) {
            val session = WorkSession(UUID.randomUUID().toString(), startAt, now, ((now - startAt) / 60000).toInt())
            SessionStore.add(this, session)
            edit.remove(Prefs.KEY_SESSION_START_AT)
            ReminderScheduler.schedule(this, session.id, now + ReminderScheduler.REMIND_DELAY_MS)
        }
        edit.apply()
    }

    // One line a node, indented by depth: view id | text | content description.
    private fun dump(node: AccessibilityNodeInfo, depth: Int, out: StringBuilder) {
        out.append("  ".repeat(depth)).append(node.viewIdResourceName ?: "-")
            .append(" | ").append(node.text ?: "")
            .append(" | ").append(node.contentDescription ?: "").append('\n')
        for (i in 0 until node.childCount) node.getChild(i)?.let { dump(it, depth + 1, out) }
    }

    override fun onInterrupt() {}
}
