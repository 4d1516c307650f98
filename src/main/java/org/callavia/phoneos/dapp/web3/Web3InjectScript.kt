package org.callavia.phoneos.dapp.web3

/**
 * Build the EIP-1193 provider injection script that defines `window.ethereum`.
 *
 * `ethereum.request({method, params})` posts to native via
 * `ProbePhoneBridge.invoke(id, method, paramsJson)`, where paramsJson is the
 * params array already stringified as JSON.
 */
object Web3InjectScript {

    /** Generate the injection script. `chainId` is reported to the page as the
     *  hex `chainId` and the decimal `networkVersion`. */
    fun build(chainId: Long = 8004): String {
        // Lowercase hex with no padding, e.g. chainId 8004 gives "0x1f44", while networkVersion
        // reports the decimal "8004".
        val chainHex = "0x" + chainId.toString(16)
        // Kotlin fills in $chainHex and ${chainId} before the script reaches the page. The install
        // flag makes a second injection into the same page a no-op. window.ethereum is
        // non-writable and non-configurable, so the page cannot replace it afterwards. Each
        // request promise stays in pending until native calls _resolveRequest or _rejectRequest
        // with its id; an unknown or repeated id is ignored. If the bridge call throws, the
        // promise is rejected at once.
        return """
(function() {
  if (window.__probePhoneEthereumInstalled) return;
  window.__probePhoneEthereumInstalled = true;

  var requestId = 0;
  var pending = {};
  var listeners = {};

  function emit(name, payload) {
    var arr = listeners[name] || [];
    arr.forEach(function(fn) {
      try { fn(payload); } catch (e) { console.error('ethereum listener error', e); }
    });
  }

  var ethereum = {
    isProbePhone: true,
    isMetaMask: true, // EIP-1193 polyfill for DApps that hardcode .isMetaMask gate
    chainId: '$chainHex',
    networkVersion: '${chainId}',
    selectedAddress: null,
    _accounts: [],

    request: function(args) {
      return new Promise(function(resolve, reject) {
        var id = ++requestId;
        pending[id] = { resolve: resolve, reject: reject };
        try {
          ProbePhoneBridge.invoke(id, args.method, JSON.stringify(args.params || []));
        } catch (e) {
          delete pending[id];
          reject(e);
        }
      });
    },

    // Legacy injected provider API (some DApps still use these)
    enable: function() {
      return this.request({ method: 'eth_requestAccounts' });
    },
    send: function(method, params) {
      if (typeof method === 'object') {
        return this.request({ method: method.method, params: method.params });
      }
      return this.request({ method: method, params: params });
    },
    sendAsync: function(payload, cb) {
      var self = this;
      this.request({ method: payload.method, params: payload.params }).then(
        function(result) { cb(null, { id: payload.id, jsonrpc: '2.0', result: result }); },
        function(err)    { cb(err, null); }
      );
    },

    on: function(name, fn) {
      (listeners[name] = listeners[name] || []).push(fn);
      return this;
    },
    addListener: function(name, fn) { return this.on(name, fn); },
    removeListener: function(name, fn) {
      var arr = listeners[name];
      if (!arr) return this;
      listeners[name] = arr.filter(function(x) { return x !== fn; });
      return this;
    },
    emit: emit,

    // Internal native-callable bridges (called by ProbePhoneBridge.evaluateJavascript)
    _resolveRequest: function(id, result) {
      var p = pending[id]; if (!p) return;
      delete pending[id];
      p.resolve(result);
    },
    _rejectRequest: function(id, msg) {
      var p = pending[id]; if (!p) return;
      delete pending[id];
      p.reject(new Error(msg));
    }
  };

  Object.defineProperty(window, 'ethereum', {
    value: ethereum, writable: false, configurable: false
  });

  // EIP-6963 announce — some DApps use this for multi-wallet discovery
  try {
    var providerInfo = {
      name: 'Probe Phone',
      rdns: 'org.callavia.phoneos',
      uuid: 'probe-phone-' + Math.random().toString(36).slice(2),
      icon: 'data:image/svg+xml;base64,'
    };
    window.dispatchEvent(new CustomEvent('eip6963:announceProvider', {
      detail: {
        info: providerInfo,
        provider: ethereum
      }
    }));
    window.addEventListener('eip6963:requestProvider', function() {
      window.dispatchEvent(new CustomEvent('eip6963:announceProvider', {
        detail: {
          info: providerInfo,
          provider: ethereum
        }
      }));
    });
  } catch (e) { /* old WebView, skip EIP-6963 */ }

  // Web3 v0 legacy property — DApps inspecting `web3.currentProvider`
  window.web3 = window.web3 || { currentProvider: ethereum };
})();
        """.trimIndent()
    }
}
