package com.welrenor.mobile

import com.welrenor.shared.ServerConfig
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment

/** The app Robolectric created for this test, after PhoneApp.onCreate. */
internal fun app(): PhoneApp = RuntimeEnvironment.getApplication() as PhoneApp

/** Stores a config pointing at [server], as the settings screen saves one, and resets the account. */
internal fun PhoneApp.useServer(server: MockWebServer, deviceId: Long = 7, token: String = "token-7"): ServerConfig {
    val config = ServerConfig(server.url("/").toString().trimEnd('/'), deviceId, token)
    synchronized(configStore) { configStore.save(config) }
    resetAccount()
    return config
}
