/*
 * Builds an Android dialog for entering and saving a model service connection: base URL, API key,
 * default model and an optional vision model. It can also run a billable test of the saved
 * connection. show() builds the form and wires two buttons. The positive button validates through
 * ModelConnectionInput and sends a PUT. The neutral button asks for confirmation and then sends a
 * test POST. Both go through runTask, which locks the fields, runs the request on a background
 * executor, then unlocks and reports on the UI thread. A local pending flag blocks double submits
 * within one dialog, and the companion's probeInFlight blocks overlapping tests across every form.
 */
package com.welrenor.mobile.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The current callback is checked before the request and again before showing its result. The
 * request callback takes a method, a path and an optional body, and returns the response text that
 * the success handlers parse as JSON.
 */
internal class NativeModelConnectionForm(
    private val activity: Activity,
    private val value: JSONObject,
    private val preview: Boolean,
    private val returnToAssistant: Boolean,
    private val current: () -> Boolean,
    private val request: (String, String, JSONObject?) -> String,
    private val errorText: (Throwable) -> String,
    private val saved: (String) -> Unit,
) {
    /**
     * With a single thread, the save and test requests queue up and run one at a time in the order
     * they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val ink = AccountGlass.ink
    private val muted = AccountGlass.muted

    fun show(): AlertDialog {
        // When the connection is already configured, a blank key is accepted, and testing is
        // allowed only in that case.
        val configured = value.optBoolean("configured", false)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), dp(16))
        }
        box.label("连接模型服务", size = 14f)
        // Fields are prefilled through string(), so a JSON null shows as an empty field rather
        // than the text null.
        val url = box.input("API 地址（Base URL）", "https://api.example.com/v1", value.string("base_url")).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        // The key field is never prefilled, so the saved secret is not shown in the form.
        val key = box.input(
            "API Key",
            if (configured) "留空保留已保存的密钥" else "填写服务商提供的 API Key",
            password = true,
        )
        val model = box.input("默认模型", "服务商提供的模型名称", value.string("default_model"))
        val vision = box.input("图像模型 · 可选", "留空即可开始普通对话", value.string("vision_model"))
        val feedback = box.label(
            if (configured) "已保存连接。密钥留空时保持原密钥。" else "保存不会自动测试或产生模型对话用量。",
            size = 12f,
        )
        // Marking the feedback label as a polite live region lets accessibility services announce
        // each new status message.
        feedback.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val scroll = ScrollView(activity).apply { addView(box) }
        // The buttons get null listeners here and real ones in the show listener. A listener set
        // on the button itself replaces the default click handling, so a failed validation or a
        // running request does not close the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("连接模型")
            .setView(scroll)
            .setNegativeButton("取消", null)
            .setNeutralButton("测试已保存连接", null)
            .setPositiveButton(if (returnToAssistant) "保存并返回助手" else "保存", null)
            .create()
        // Kotlin cannot pass a local var by reference, so runTask receives this flag's current
        // value plus a setter lambda.
        var pending = false
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(AccountGlass.surface(dp(28)))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (pending) return@setOnClickListener
                // These keys must match the field names returned by ModelConnectionInput.errors. A
                // name that matches no field gets no inline marker, and focus goes to the field of
                // the map's first key.
                val fields = mapOf("url" to url, "key" to key, "model" to model, "vision" to vision)
                fields.values.forEach { it.error = null }
                val errors = ModelConnectionInput.errors(
                    url.text.toString(),
                    key.text.toString(),
                    model.text.toString(),
                    vision.text.toString(),
                    configured,
                )
                if (errors.isNotEmpty()) {
                    errors.forEach { (name, message) -> fields[name]?.error = message }
                    fields[errors.keys.first()]?.requestFocus()
                    feedback.bad("请检查标出的字段，填写内容已保留。")
                    return@setOnClickListener
                }
                // Preview mode stops after validation, so nothing is saved and no request is sent.
                if (preview) {
                    feedback.bad("原生表单预览：未保存、未发送请求。")
                    return@setOnClickListener
                }
                // A blank vision model is put as null, and org.json drops the key in that case, so
                // vision_model is left out of the payload.
                val payload = JSONObject()
                    .put("base_url", url.text.toString().trim())
                    .put("default_model", model.text.toString().trim())
                    .put("vision_model", vision.text.toString().trim().ifBlank { null })
                // The key is sent untrimmed and only when non-blank, so saving without typing a
                // key keeps the stored one.
                if (key.text.isNotBlank()) payload.put("api_key", key.text.toString())
                runTask(pending, { pending = it }, feedback, url, key, model, vision, dialog, "正在保存模型连接…", task = {
                    request("PUT", "/me/model-connection", payload)
                }) { text ->
                    key.setText("")
                    // If the response is not valid JSON, the throw is caught in runTask, the
                    // dialog stays open and a read-failure message is shown.
                    val body = JSONObject(text)
                    val message = body.optString("assistant_message").ifBlank {
                        "模型连接已保存，可以返回助手开始对话。"
                    }
                    // Dismissing fires the dismiss listener before saved runs, so the executor is
                    // already shut down and the activity may already be finishing.
                    dialog.dismiss()
                    saved(message)
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                if (pending) return@setOnClickListener
                // The test only checks the server-side saved connection, so it is refused until a
                // connection has been saved.
                if (!configured) {
                    feedback.bad("请先保存连接，再回来测试已保存的模型。")
                    return@setOnClickListener
                }
                // A fresh checkbox is built on each click and used as the confirmation dialog's
                // content view.
                val includeVision = CheckBox(activity).apply {
                    text = "包含图像模型检测"
                    buttonTintList = ColorStateList.valueOf(ink)
                    setPadding(dp(24), dp(8), dp(16), dp(8))
                }
                AlertDialog.Builder(activity)
                    .setTitle("测试已保存连接？")
                    .setMessage("将发送普通、流式和工具调用请求，会产生少量模型用量。包含图像时最长约 3 分钟。退出不会自动重试。未保存的修改不参与检测。")
                    .setView(includeVision)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认测试") { _, _ ->
                        if (preview) return@setPositiveButton
                        // The consent flag is always true here because this code runs only after
                        // the user presses the confirm button.
                        val payload = JSONObject()
                            .put("billable_consent", true)
                            .put("test_vision", includeVision.isChecked)
                        // probe = true makes runTask claim the shared probeInFlight flag before
                        // sending anything.
                        runTask(
                            pending,
                            { pending = it },
                            feedback,
                            url,
                            key,
                            model,
                            vision,
                            dialog,
                            "正在检测已保存的连接，请稍候。不会自动重复测试。",
                            probe = true,
                            task = {
                                request("POST", "/me/model-connection/test", payload)
                            },
                        ) { text ->
                            val body = JSONObject(text)
                            // A missing checks array is treated as empty, which produces a blank
                            // message and the fallback text below.
                            val checks = body.optJSONArray("checks") ?: JSONArray()
                            // For example, two checks give two blocks of the form "capability
                            // name：通过" followed by a newline and that check's message, with the
                            // blocks separated by a blank line.
                            val message = buildList {
                                for (index in 0 until checks.length()) {
                                    val check = checks.getJSONObject(index)
                                    add(
                                        "${ModelConnectionInput.capabilityName(check.optString("capability"))}：" +
                                            "${if (check.optBoolean("supported")) "通过" else "未通过"}\n" +
                                            check.optString("message"),
                                    )
                                }
                            }.joinToString("\n\n")
                            // The results open in a separate dialog, so the form remains open
                            // underneath.
                            AlertDialog.Builder(activity)
                                .setTitle(if (body.optBoolean("passed")) "连接检测通过" else "部分检测未通过")
                                .setMessage(message.ifBlank { "没有收到检测结果，请稍后重试。" })
                                .setPositiveButton("知道了", null)
                                .show()
                            feedback.good("检测已完成。未自动重试，也未修改模型设置。")
                        }
                    }
                    .show()
            }
        }
        // This listener runs on every kind of dismissal, including cancel. A task still running
        // finishes, but its UI callback returns early because the dialog is no longer showing.
        dialog.setOnDismissListener {
            key.setText("")
            executor.shutdown()
            // The host activity is closed only when the form was opened to return to the
            // assistant.
            if (returnToAssistant && !activity.isFinishing) activity.finish()
        }
        return dialog.also { it.show() }
    }

    /**
     * Returns the added view so callers can keep it, as show() does with the feedback label.
     */
    private fun LinearLayout.label(text: String, size: Float = 13f): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(muted)
            setPadding(0, dp(10), 0, dp(7))
            setLineSpacing(dp(3).toFloat(), 1f)
        }.also { addView(it) }

    private fun LinearLayout.input(
        title: String,
        hint: String,
        initial: String = "",
        password: Boolean = false,
    ): EditText {
        // Each input is preceded by its own muted title label in the same vertical box.
        label(title)
        return EditText(activity).apply {
            this.hint = hint
            setText(initial)
            textSize = 15f
            isSingleLine = true
            // Disabling state saving and autofill keeps typed values, including the API key, out
            // of saved instance state and out of autofill services.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // The title doubles as the content description, so screen readers name the field even
            // after its label scrolls away.
            contentDescription = title
            setTextColor(ink)
            setHintTextColor(muted)
            setPadding(dp(13), dp(12), dp(13), dp(12))
            minimumHeight = dp(50)
            background = AccountGlass.surface(dp(16))
            inputType = if (password) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(6) }
            addView(this)
        }
    }

    // Runs the request off the main thread with the form locked; results are dropped once the dialog or account is gone.
    private fun runTask(
        pending: Boolean,
        markPending: (Boolean) -> Unit,
        feedback: TextView,
        url: EditText,
        key: EditText,
        model: EditText,
        vision: EditText,
        dialog: AlertDialog,
        loading: String,
        probe: Boolean = false,
        task: () -> String,
        success: (String) -> Unit,
    ) {
        // This repeats the click handlers' guard, so a call made while a request is running does
        // nothing.
        if (pending) return
        // The compareAndSet ensures only one test runs across all open forms. A second attempt
        // only shows a message and does not lock the form.
        if (probe && !probeInFlight.compareAndSet(false, true)) {
            feedback.bad("上一次检测仍在进行，请等待结果，不要重复测试。")
            return
        }
        markPending(true)
        listOf(url, key, model, vision).forEach { it.isEnabled = false }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = false
        feedback.good(loading)
        executor.execute {
            val result = runCatching {
                // If the account changed before the request starts, the request is skipped and the
                // change is reported as an ordinary failure.
                if (!current()) throw IllegalStateException("账号已切换，请重新打开模型连接")
                task()
            }
            // The flag is cleared on the worker thread, so it is released even when the UI
            // callback below returns early.
            if (probe) probeInFlight.set(false)
            activity.runOnUiThread {
                if (activity.isDestroyed || activity.isFinishing || !current() || !dialog.isShowing) return@runOnUiThread
                markPending(false)
                listOf(url, key, model, vision).forEach { it.isEnabled = true }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = true
                // Exceptions thrown by the success handler, such as JSON parse errors, become a
                // feedback message instead of a crash.
                result.onSuccess { text ->
                    runCatching { success(text) }.onFailure {
                        feedback.bad("返回结果暂时无法读取，填写内容已保留。")
                    }
                }
                result.onFailure { error ->
                    feedback.bad("${errorText(error)} 填写内容已保留，未自动重试。")
                }
            }
        }
    }

    private fun TextView.good(text: String) {
        this.text = text
        setTextColor(muted)
    }

    private fun TextView.bad(text: String) {
        this.text = text
        // Errors use a fixed colour value, unlike good(), which uses the muted theme colour.
        setTextColor(0xFFA43629.toInt())
    }

    /**
     * Android's optString turns a JSON null into the text "null", so that value is mapped to an
     * empty string, as is a missing key.
     */
    private fun JSONObject.string(name: String): String = optString(name).takeIf { it != "null" }.orEmpty()

    /**
     * Rounds to the nearest pixel: with density 2.75, dp(24) gives 66 + 0.5 = 66.5, which
     * truncates to 66.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // Shared across forms so only one connection test runs at a time.
        private val probeInFlight = AtomicBoolean(false)
    }
}
