package org.callavia.phoneos.ui.screen

// ── Bridge Screen ────────────────────────────────────────────────────────

enum class BridgeStep { PICK_SOURCE, PICK_TARGET, CONFIRM, SUBMITTING, SUCCESS }
