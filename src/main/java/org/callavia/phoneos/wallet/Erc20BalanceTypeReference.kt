package org.callavia.phoneos.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.generated.Uint256

/** Return type of the ERC-20 `balanceOf()` call. */
internal class Erc20BalanceTypeReference : TypeReference<Uint256>()
