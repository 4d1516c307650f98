/*
 * Lists the behavior kinds a BehaviorRecord can carry, with each constant holding a readable label
 * in displayName.
 */
package org.callavia.phoneos.blockchain.domain.model

/**
 * Types of recorded behaviors.
 */
enum class BehaviorType(val displayName: String) {
    HEARTBEAT("Heartbeat"),
    TASK_COMPLETION("Task Completion"),
    VALIDATION("Validation"),
    INFERENCE("Inference"),
    STAKE("Stake"),
    CLAIM_REWARD("Claim Reward"),
    AGENT_REGISTRATION("Agent Registration"),
    UPTIME_CHECK("Uptime Check")
}
