/*
 * Selects which account format rule the binding form applies.
 */
package org.callavia.phoneos.exchange.ui.binding

enum class BindingAccountType { Mobile, Email }
