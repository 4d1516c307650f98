package org.callavia.phoneos.ui.theme

/**
 * 중앙 집중식 색상 토큰
 */
object ColorTokens {
    // Brand
    val BrandPrimary = orangeCta
    val BrandPrimaryDim = PrimaryDim
    val BrandSecondary = YellowWarn

    // Trading semantics
    val TradeBuy = GreenBuy
    val TradeSell = RedSell

    // Surfaces (dark)
    val SurfaceBase = Dark2
    val SurfaceCard = Dark3
    val SurfaceElevated = Dark4
    val SurfaceInput = Dark5

    // Text
    val TextHigh = TextDark1
    val TextMedium = TextDark2
    val TextLow = TextDark3

    // Borders / Dividers
    val BorderDefault = Dark6
    val DividerDefault = Dark7
}
