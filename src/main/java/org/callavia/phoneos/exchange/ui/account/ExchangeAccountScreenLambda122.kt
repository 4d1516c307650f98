package org.callavia.phoneos.exchange.ui.account
