// Stand-in for the Reown (WalletConnect) Android core client, which no registry serves: only the members
// dapp/walletconnect/WalletConnectManager calls. It keeps the app's metadata; there is no relay connection.
package com.reown.android

import android.app.Application
import com.reown.android.relay.ConnectionType

object CoreClient {
    var metaData: Core.Model.AppMetaData? = null
        private set

    fun initialize(
        projectId: String,
        connectionType: ConnectionType,
        application: Application,
        metaData: Core.Model.AppMetaData,
        onError: (Core.Model.Error) -> Unit,
    ) {
        if (projectId.isBlank()) {
            onError(Core.Model.Error(IllegalArgumentException("Project id is blank")))
            return
        }
        this.metaData = metaData
    }
}

object Core {
    object Model {
        data class AppMetaData(
            val name: String,
            val description: String,
            val url: String,
            val icons: List<String>,
            val redirect: String?,
        )

        data class Error(val throwable: Throwable)
    }
}
