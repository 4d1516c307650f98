// Stand-in for the Reown core client's relay connection type (see com.reown.android.CoreClient).
package com.reown.android.relay

enum class ConnectionType { AUTOMATIC, MANUAL }
