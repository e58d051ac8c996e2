/*
 * Service outcomes: start, refresh or stop the service, or none.
 */
package tw.xu.devicecontrol

enum class RingDispatch { START_SERVICE, REFRESH_SERVICE, STOP_SERVICE, NONE }
