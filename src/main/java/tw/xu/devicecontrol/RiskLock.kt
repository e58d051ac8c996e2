/*
 * Serializable record of one raised risk lock and its manual-sequence baseline.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable
data class RiskLock(val id: String, val kind: String, val occurredAt: String, val baseManualSequence: Long)
