package org.callavia.phoneos.ui.cards

// ----- Shared enums -----

/** Local completion status of an Auth/Risk card. */
enum class AiCardStatus { PENDING, CONFIRMED, CANCELLED, EXPIRED }
