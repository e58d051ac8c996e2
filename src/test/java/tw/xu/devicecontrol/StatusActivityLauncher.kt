package tw.xu.devicecontrol

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start on this host (start.sh; not part of `mvn test`): opens StatusActivity as the
 * launcher would, or with the enroll link -Dxu.link, types -Dxu.token for the server -Dxu.server
 * and agrees when a token is given, runs the work that queues against that server, and prints
 * what the screen shows.
 */
class StatusActivityLauncher : AppTestBase() {
    @Test
    fun open() {
        val link = System.getProperty("xu.link").orEmpty()
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val screen = Robolectric.buildActivity(StatusActivity::class.java, intent.setClass(app, StatusActivity::class.java)).setup()
        print("opened", screen.get().window.decorView)
        val token = System.getProperty("xu.token").orEmpty()
        if (token.isBlank()) return
        screen.get().findViewById<TextView>(R.id.server_url).text = System.getProperty("xu.server")
        screen.get().findViewById<TextView>(R.id.enroll_token).text = token
        screen.get().findViewById<View>(R.id.agree_button).performClick()
        for (work in listOf("xu-enroll", "xu-heartbeat-once")) {
            if (pendingWork(work) != null) println("$work: ${runWork(work).state}")
        }
        screen.pause().resume()
        print("after agree", screen.get().window.decorView)
    }

    private fun print(title: String, root: View) {
        println("==== StatusActivity, $title ====")
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && (view.text.isNotEmpty() || view is EditText)) {
                val kind = if (view is EditText) "field" else view.javaClass.simpleName
                println("[$kind] ${view.text.ifEmpty { view.hint ?: "" }}")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
    }
}
