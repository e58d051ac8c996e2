/*
 * Pairs a serializable diagnostics snapshot with a string id for storage.
 */
package tw.xu.devicecontrol

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEntry(val id: String, val snapshot: DeviceDiagnostics)
