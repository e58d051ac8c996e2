/*
 * Persists a pending risk lock and the server's manual-sequence baseline in private preferences.
 * lockForRisk saves a new lock record, then locks the device and queues a heartbeat. applyResponse
 * removes that record only when a response acknowledges its id, then applies the response's
 * desired state. Both take the ConfigStore monitor before this object's own, so they lock in the
 * same order.
 */
package tw.xu.devicecontrol

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object RiskLockStore {
    private const val ADMIN_UNLOCK_GRACE_MS = 6_000L
    private fun prefs(c: Context) = c.getSharedPreferences("xu_risk_lock", Context.MODE_PRIVATE)

    // Records when the admin last unlocked; commit() writes synchronously.
    fun noteAdminUnlock(c: Context): Boolean = synchronized(this) {
        prefs(c).edit().putLong("admin_unlocked_at", SystemClock.elapsedRealtime()).commit()
    }

    /**
     * Unparseable stored JSON is treated as no pending lock.
     */
    @Synchronized fun pending(c: Context): RiskLock? = runCatching {
        prefs(c).getString("pending", null)?.let { JsonCodec.json.decodeFromString<RiskLock>(it) }
    }.getOrNull()

    fun lockForRisk(c: Context, kind: String): Boolean = synchronized(ConfigStore) {
        synchronized(this) {
            if (kind !in setOf("uninstall_attempt", "reset_page_detected") || !ConsentStore.accepted(c) || !Management.active(c) || !Management.canEnforceOverlay(c)) return@synchronized false
            val saved = prefs(c)
            // Require an explicit manual sequence baseline before raising a risk lock.
            if (!saved.contains("manual_sequence")) return@synchronized false
            // An existing pending lock counts as success and keeps its id, which still awaits
            // acknowledgment.
            pending(c)?.let { return@synchronized true }
            if (StateStore.isLocked(c)) return@synchronized false
            val adminUnlockedAt = saved.getLong("admin_unlocked_at", 0L)
            val now = SystemClock.elapsedRealtime()
            // Skip locking within the grace period after an admin unlock.
            if (adminUnlockedAt in 1..now && now - adminUnlockedAt < ADMIN_UNLOCK_GRACE_MS) return@synchronized false
            val risk = RiskLock(UUID.randomUUID().toString(), kind, TrustedClock.now(c), saved.getLong("manual_sequence", 0))
            // The pending risk lock is persisted before the overlay is shown.
            val committed = saved.edit().putString("pending", JsonCodec.json.encodeToString(risk)).commit()
            // A failed commit leaves the device unlocked and returns false.
            if (committed) {
                LockController.lock(c)
                HeartbeatWorker.enqueueNow(c)
            }
            committed
        }
    }

    fun applyResponse(c: Context, response: HeartbeatResponse) = synchronized(ConfigStore) {
        synchronized(this) {
            val saved = prefs(c)
            val current = saved.getLong("manual_sequence", 0)
            val sequence = response.manualSequence
            // A stale response is dropped whole, desired state included: with 5 stored, a response
            // carrying 4 returns early.
            if (sequence != null && sequence < current) return@synchronized
            if (sequence != null) saved.edit().putLong("manual_sequence", sequence).commit()
            val pending = pending(c)
            // Until the server echoes the pending id, the response's desired state is not applied.
            if (pending != null && response.riskLockAckId != pending.id) return@synchronized
            if (pending != null) saved.edit().remove("pending").commit()
            LockController.applyDesiredState(c, response.desiredState)
        }
    }

    /**
     * This also removes manual_sequence, so lockForRisk refuses until a baseline is saved again.
     */
    @Synchronized fun clear(c: Context) { prefs(c).edit().clear().commit() }
}
