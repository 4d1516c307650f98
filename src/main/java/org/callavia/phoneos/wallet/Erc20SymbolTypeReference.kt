package org.callavia.phoneos.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Utf8String

/** Return type of the ERC-20 `symbol()` call. */
internal class Erc20SymbolTypeReference : TypeReference<Utf8String>()
