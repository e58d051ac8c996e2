package tw.xu.devicecontrol

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** The app's screen: status, consent and enrollment, the grant step, doorbell stop and update check. */
class StatusActivity : Activity() {
    private val serverField by lazy { findViewById<EditText>(R.id.server_url) }
    private val tokenField by lazy { findViewById<EditText>(R.id.enroll_token) }
    private val errorText by lazy { findViewById<TextView>(R.id.error_text) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        findViewById<TextView>(R.id.consent_text).text = ConsentStore.text
        findViewById<Button>(R.id.agree_button).setOnClickListener { agree() }
        findViewById<Button>(R.id.grant_button).setOnClickListener { nextGrant()?.invoke() }
        findViewById<Button>(R.id.stop_doorbell_button).setOnClickListener {
            DoorbellController.stop(this)
            render()
        }
        findViewById<Button>(R.id.check_update_button).setOnClickListener { AppUpdater.checkNow(this) }
        fill(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fill(intent)
    }

    override fun onResume() {
        super.onResume()
        render()
        if (Management.active(this)) Management.startService(this)
    }

    /** Fills the fields from an enroll link or from provisioning JSON handed in as text. */
    private fun fill(intent: Intent?) {
        val input = ProvisioningFlow.parseLink(intent?.dataString)
            ?: intent?.getStringExtra(Intent.EXTRA_TEXT)?.let { runCatching { ProvisioningFlow.parse(it) }.getOrNull() }
            ?: return
        serverField.setText(input.serverUrl)
        tokenField.setText(input.enrollToken)
    }

    private fun agree() {
        val server = serverField.text.toString()
        val token = tokenField.text.toString()
        runCatching {
            // Checked before consent is stored, so invalid input stores nothing.
            ProvisioningFlow.validate(server, token)
            ConsentStore.accept(this, server)
            ProvisioningFlow.apply(this, server, token)
        }.onSuccess { errorText.text = "" }
            .onFailure { errorText.text = it.message?.takeIf(String::isNotBlank) ?: "資料無效，請檢查伺服器網址與註冊代碼" }
        render()
    }

    private fun render() {
        val enrolled = !ConfigStore.deviceSecret(this).isNullOrBlank()
        findViewById<TextView>(R.id.status_text).text = listOf(
            if (StateStore.isLocked(this)) "狀態：已鎖定" else "狀態：未鎖定",
            "設備編號：${ConfigStore.deviceCode(this).ifBlank { "—" }}",
            if (StateStore.isRetired(this)) "已除役" else if (enrolled) "已註冊" else "尚未註冊",
        ).joinToString("\n")
        ConfigStore.enrollmentError(this)?.let { errorText.text = it }
        findViewById<View>(R.id.enroll_group).visibility = if (enrolled) View.GONE else View.VISIBLE
        findViewById<View>(R.id.stop_doorbell_button).visibility =
            if (DoorbellController.isRinging(this)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.grant_button).visibility = if (nextGrant() == null) View.GONE else View.VISIBLE
    }

    private fun runtimePermissions(): List<String> = listOfNotNull(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
    ).filterNot { Management.hasPermission(this, it) }

    /** The next thing management needs that is not granted yet, as the step that asks for it. */
    private fun nextGrant(): (() -> Unit)? = when {
        runtimePermissions().isNotEmpty() -> { -> requestPermissions(runtimePermissions().toTypedArray(), 1) }
        // Background location is asked for on its own, after foreground location.
        !Management.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
            { -> requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2) }
        !Management.canEnforceOverlay(this) ->
            { -> open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
        !Provisioner.isAdminActive(this) -> { ->
            open(
                Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, Provisioner.adminComponent(this))
            )
        }
        !Management.hasAccessibility(this) -> { -> open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        else -> null
    }

    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }
    }
}
