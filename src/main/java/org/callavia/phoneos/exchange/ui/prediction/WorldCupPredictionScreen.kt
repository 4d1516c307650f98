package org.callavia.phoneos.exchange.ui.prediction

// Checks whether a stage code belongs to the knockout rounds.
fun isKoStage(stage: String?) = stage in setOf("r32", "r16", "qf", "sf", "final")
