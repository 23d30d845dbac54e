/*
 * Robolectric tests for account state holders and input rules: the profile client and its session,
 * avatar checks and preparation, logout stages, email login, device pairing, and password and
 * model-connection validation. Most tests drive plain state objects directly and assert on the
 * booleans, stages and screens they return. The network tests use a MockWebServer and read back
 * the requests it recorded. The nested Images provider serves one PNG file so that
 * AccountProfileAvatar.prepare can read it through a content URI.
 */
package com.welrenor.mobile.ui

import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.welrenor.mobile.*
import com.welrenor.shared.AccountClient
import java.io.File
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AccountStatesTest {
    /**
     * A PNG data URL that passes the form checks but whose payload is not a decodable image.
     */
    private val png = "data:image/png;base64,QUJD"

    @Test fun profileClientWithoutUserAccountGivesEmptySummary() = MockWebServer().use { server ->
        app().useServer(server)
        val client = AccountProfileClient(app().configStore, app().http)
        assertNull(client.open()) // hand-entered config: userId() is null
        // With no user account the summary holds an empty name and a null avatar, and the request
        // count of zero shows the server was never asked.
        assertEquals("""{"display_name":"","avatar_data_url":null}""", client.summary().toString())
        assertEquals(0, server.requestCount)
    }

    @Test fun sessionReadsSavesAndRejectsStaleReplies() = MockWebServer().use { server ->
        repeat(3) { server.enqueue(MockResponse().setBody("""{"display_name":"Ann","ai_nickname":null,"avatar_data_url":"$png"}""")) }
        val client = AccountClient(app().http, server.url("/").toString())
        // The lambda tells the session whether it is still current; always true keeps this session
        // valid.
        val session = AccountProfileClient.Session(client, "tok") { true }
        // The null ai_nickname and the missing bio come back as empty strings, and the avatar is
        // kept.
        assertEquals(AccountProfile("Ann", "", "", png), session.read())
        val get = server.takeRequest()
        assertEquals("GET /api/v1/me/profile Bearer tok", "${get.method} ${get.path} ${get.getHeader("Authorization")}")
        session.save(AccountProfile("Bo", "Al", "b"))
        // Save sends every field, and the avatar it was not given goes out as null.
        assertEquals("""PUT {"display_name":"Bo","avatar_data_url":null,"ai_nickname":"Al","bio":"b"}""",
            server.takeRequest().run { "$method ${body.readUtf8()}" })
        var checks = 0
        // checks++ == 0 is true only on the first call, so the session is current when it asks and
        // stale when the reply comes back.
        assertThrows(IllegalStateException::class.java) { AccountProfileClient.Session(client, "tok") { checks++ == 0 }.read() }
        // Never current, so read throws before sending anything.
        assertThrows(IllegalStateException::class.java) { AccountProfileClient.Session(client, "tok") { false }.read() }
        assertEquals(3, server.requestCount) // the switched session's reply arrived but was rejected; the stale one asked nothing
    }

    @Test fun avatarRules() {
        // 349,524 base64 characters decode to 262,143 bytes; adding "AA==" gives 262,144 bytes,
        // the largest allowed, and "AAAA" gives 262,146.
        val max = "A".repeat(349_524)
        assertTrue(AccountProfile.validAvatar("data:image/jpeg;base64,${max}AA==")) // 262144 bytes
        assertFalse(AccountProfile.validAvatar("data:image/jpeg;base64,${max}AAAA")) // 262146 bytes
        // Refused: an upper-case subtype, a payload whose length is not a multiple of four, and
        // padding in the middle.
        for (bad in listOf("data:image/PNG;base64,QUJD", "data:image/png;base64,QUJ", "data:image/png;base64,QU=D")) assertFalse(bad, AccountProfile.validAvatar(bad))
        // Parsing drops a gif avatar, leaving the default profile.
        assertEquals(AccountProfile(), AccountProfile.fromJson(JSONObject("""{"avatar_data_url":"data:image/gif;base64,QUJD"}""")))
    }

    /**
     * A minimal provider that serves Images.file as image/png for any URI; its other operations do
     * nothing.
     */
    class Images : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        // Closing a real descriptor needs java.io opened to Robolectric (JDK 17), so close is left to the GC.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            object : ParcelFileDescriptor(open(file, MODE_READ_ONLY)) { override fun close() {} }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        /**
         * Must be set before prepare opens a URI, because openFile reads it.
         */
        companion object { lateinit var file: File }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun avatarIsCentreCroppedToJpegAndPreviewed() {
        // A 600×200 red image with a 200×200 green square in the middle, so only a centre crop is
        // all green.
        val source = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Canvas(source).drawRect(200f, 0f, 400f, 200f, Paint().apply { color = Color.GREEN }) // green centre square
        Images.file = File(app().cacheDir, "in.png").apply { outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Robolectric.setupContentProvider(Images::class.java, "avatar.images")
        // The URI uses the authority registered above, so the bytes are read through the provider.
        val avatar = AccountProfileAvatar.prepare(app().contentResolver, Uri.parse("content://avatar.images/a"))
        assertTrue(avatar.startsWith("data:image/jpeg;base64,") && AccountProfile.validAvatar(avatar))
        val preview = AccountProfileAvatar.preview(avatar)!!
        // The preview is 256 pixels square, and green near the corner and near the right edge
        // shows the red side bands were cropped away.
        assertEquals(256 to 256, preview.width to preview.height)
        for (p in listOf(preview.getPixel(3, 3), preview.getPixel(252, 128))) assertTrue(Color.green(p) > 200 && Color.red(p) < 60)
        assertNull(AccountProfileAvatar.preview(png)) // valid form, not an image
        // The same file given as a file URI is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { AccountProfileAvatar.prepare(app().contentResolver, Uri.fromFile(Images.file)) }
    }

    @Test fun logoutRetriesClearWithoutSecondRevokeAndStopsOnIdentityChange() {
        var owner: String? = "u1"
        val calls = mutableListOf<String>()
        // A logout that is not legacy refuses a local-only start and allows exactly one remote
        // start.
        val logout = AccountLogout("u1", legacy = false)
        assertFalse(logout.beginLocal())
        assertTrue(logout.beginRemote()); assertFalse(logout.beginRemote())
        // Revoke succeeds and clear throws, so the stage becomes FAILED and the clear error is
        // kept as failure.
        logout.revokeAndClear({ owner }, { calls += "revoke" }) { calls += "clear"; error("disk") }
        assertEquals(AccountLogout.Stage.FAILED to "disk", logout.stage to logout.failure?.message)
        // After the failure a remote start is allowed again, and the retry clears without revoking
        // a second time.
        assertTrue(logout.beginRemote())
        logout.revokeAndClear({ owner }, { calls += "revoke" }) { calls += "clear" }
        assertEquals(AccountLogout.Stage.FINISHED to listOf("revoke", "clear", "clear"), logout.stage to calls)
        val other = AccountLogout("u1", legacy = true)
        // Revoke throws here, and afterwards this legacy logout may start a local-only clear.
        other.beginRemote(); other.revokeAndClear({ owner }, { error("offline") }) { calls += "clear" }
        assertTrue(other.beginLocal()); assertTrue(other.localOnly)
        // The owner changes before the local clear, so it ends in IDENTITY_CHANGED without adding
        // a call, and calls stays at 3.
        owner = "u2"
        other.clearLocally({ owner }) { calls += "clear" }
        assertEquals(AccountLogout.Stage.IDENTITY_CHANGED to 3, other.stage to calls.size)
        val held = mutableListOf<Boolean>()
        // clearIdentity runs the first block while holding the monitor of the given object and
        // returns its 5, then runs the second block outside the lock.
        assertEquals(5, AccountLogout.clearIdentity(this, { held += Thread.holdsLock(this); 5 }) { held += Thread.holdsLock(this) })
        assertEquals(listOf(true, false), held)
    }

    @Test fun emailLoginChallengeCooldownAndModes() {
        // The email has surrounding spaces, yet the challenge below for the trimmed address is
        // accepted.
        val s = EmailLoginState().apply { email = " a@b.c "; invite = "inv"; code = "1"; beginSend(0) }
        assertEquals(60, s.cooldownSeconds(1)) // rounds up
        // A challenge tagged REGISTER is refused because the state is not in that mode.
        assertFalse(s.acceptChallenge("a@b.c", "c1", 600, 0, EmailLoginState.Mode.REGISTER))
        assertTrue(s.acceptChallenge("a@b.c", "c1", 600, 0))
        // The 600 s expiry is cut to 300 s, and accepting a challenge clears the entered code.
        assertEquals("" to 300L, s.code to s.remainingSeconds(0)) // capped at five minutes
        s.code = "123456"
        // A code can be verified up to 299,999 ms and not at 300,000 ms, the capped expiry.
        assertEquals(listOf(true, false), listOf(299_999L, 300_000L).map(s::canVerify))
        // Editing the email makes the pending challenge unusable.
        s.email = "z@b.c"; assertFalse(s.challengeUsable(1))
        // A throttled failure sets a cooldown that reads 70 s at time 0, and a definite rejection
        // then drops it to 0.
        s.requestFailed(10_000, throttled = true, definiteRejection = false); assertEquals(70, s.cooldownSeconds(0))
        s.requestFailed(10_000, throttled = false, definiteRejection = true); assertEquals(0, s.cooldownSeconds(0))
        s.beginSend(0); s.email = "a@b.c"
        assertTrue(s.acceptChallenge("a@b.c", "c2", 0, 5_000)); assertEquals(0, s.cooldownSeconds(5_000)) // expired at once: resend now
        s.selectMode(EmailLoginState.Mode.REGISTER)
        // Switching to REGISTER drops the challenge and leaves code entry but keeps the invite;
        // RESET clears the invite.
        assertEquals(listOf<Any?>(null, false, "inv"), listOf(s.challenge, s.enteringCode, s.invite))
        s.selectMode(EmailLoginState.Mode.RESET); assertEquals("", s.invite)
    }

    @Test fun devicePairingFlowWithHiddenCodePattern() {
        // The code pattern is hidden (Regex("")): only the empty code is valid, and no return link yields one.
        assertEquals(listOf(null, ""), listOf("BCDF-GHJK", " - ").map(DevicePairingState::normalize))
        assertNull(DevicePairingState.browserReturnCode("app://activate?user_code=BCDF", "app"))
        val s = DevicePairingState()
        // beginLookup follows normalize: the code normalize rejected is refused, and the one it
        // accepted starts a lookup.
        assertFalse(s.beginLookup("BCDF")); assertTrue(s.beginLookup("- "))
        // Details for a code other than the one being looked up are refused, and submit needs
        // accepted details first.
        assertFalse(s.acceptDetails("BCDF", "n", "k", "m", "pending")); assertFalse(s.beginSubmit())
        assertTrue(s.acceptDetails("", "Pad", "tablet", "m", "pending"))
        // Submit starts once, and a second call while it is running is refused.
        assertTrue(s.beginSubmit()); assertFalse(s.beginSubmit())
        s.uncertain(); assertEquals(DevicePairingState.Screen.UNCERTAIN, s.screen)
        s.submitted("delivered"); assertEquals(DevicePairingState.Screen.SUCCESS, s.screen)
        for ((status, screen) in listOf("denied" to "DENIED", "gone" to "CLAIMED")) {
            // A later details status moves the screen again: "denied" gives DENIED and "gone"
            // gives CLAIMED.
            s.acceptDetails("", "Pad", "tablet", "m", status); assertEquals(screen, s.screen.name)
        }
    }

    @Test fun passwordCodeAndModelConnectionInput() {
        // Seven characters fail, 128 pass and 129 fail; four emoji, eight UTF-16 units, pass.
        assertEquals(listOf(false, true, false, true), listOf("1234567", "x".repeat(128), "x".repeat(129), "😀😀😀😀").map(AccountPasswordInput::valid))
        // A code must be six ASCII digits, so five digits fail and six Arabic-Indic digits fail
        // too.
        assertEquals(listOf(true, false, false), listOf("012345", "12345", "١٢٣٤٥٦").map(AccountPasswordInput::validCode))
        assertEquals("", ModelConnectionInput.capabilityName("vision"))
        // The defaults form a valid set, and each case below changes one argument.
        fun errors(base: String = " https://api.example.com/v1 ", key: String = "sk-12345678", model: String = "m", vision: String = "",
                   configured: Boolean = false) = ModelConnectionInput.errors(base, key, model, vision, configured)
        assertEquals(emptyMap<String, String>(), errors())
        // Each of these fails only the url check: plain http, user info, a query and a space.
        for (base in listOf("http://api.example.com", "https://u@api.example.com", "https://api.example.com/v1?a=1", "https://a b"))
            assertEquals(base, setOf("url"), errors(base = base).keys)
        assertEquals(mapOf("key" to ""), errors(key = " ")) // hidden message
        // A blank key is accepted when a key is already configured.
        assertEquals(emptyMap<String, String>(), errors(key = "", configured = true))
        assertEquals(setOf("key"), errors(key = "sk-1234\n5678").keys)
        // 161 characters breaks the model limit, and a tab makes the vision name fail.
        assertEquals(setOf("model", "vision"), errors(model = "x".repeat(161), vision = "v\t").keys)
    }
}
