/*
 * Declares the Application subclass, which adds nothing to the platform base class.
 */
package tw.xu.devicecontrol

import android.app.Application

class XuApplication : Application()
