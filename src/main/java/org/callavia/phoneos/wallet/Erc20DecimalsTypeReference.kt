package org.callavia.phoneos.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.generated.Uint8

/** Return type of the ERC-20 `decimals()` call. */
internal class Erc20DecimalsTypeReference : TypeReference<Uint8>()
