/*
 * Ring commands: start, stop, or no action.
 */
package tw.xu.devicecontrol

enum class RingAction { START, STOP, NOOP }
