/*
 * Renders a betting card for one PredictionRound and supplies helpers that build its timing data.
 * The card keeps three pieces of local state: direction, stake amount and a per-second tick. The
 * tick drives the countdown. The quick buttons add to the amount until the trade button passes
 * direction and amount to onPlaceBet and clears it. The selected time slot is owned by the caller,
 * which passes it in as selectedSlotIndex and gets taps back through onSlotSelected.
 * generate15MinSlots and currentPredictionRound round the device clock down to interval boundaries
 * to produce slot start times and a round whose target is the price at creation.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Prediction market card.
 * Countdown + time slot row + UP/DOWN chips + quick amount buttons + trade button.
 */
@Composable
fun PredictionMarket(
    round: PredictionRound,
    timeSlots: List<Long> = emptyList(),
    selectedSlotIndex: Int = 0,
    onSlotSelected: (Int) -> Unit = {},
    onPlaceBet: (isUp: Boolean, amount: Double) -> Unit = { _, _ -> },
    maxBalance: Double = 10000.0,
    modifier: Modifier = Modifier
) {
    // Green and red also mark the chosen direction, on both the chips and the trade button.
    val greenColor = CallaViaTheme.ex.green
    val redColor = CallaViaTheme.ex.red
    val orangeColor = CallaViaTheme.ex.orange

    // True means UP and false means DOWN; every new instance of the card starts on UP with a zero
    // amount.
    var selectedDirection by remember { mutableStateOf(true) }
    var amount by remember { mutableStateOf(0.0) }
    // Only the tick's changes matter: it is the key that makes the remember blocks below recompute
    // once per second.
    var tick by remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so this loop starts once and runs until the card leaves composition, which
    // cancels it; a new round does not restart it.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    val remainingMs = (round.endTime - System.currentTimeMillis()).coerceAtLeast(0)
    // Whole minutes left, floored at zero so an ended round reads 00:00; for example, 125,400 ms
    // left gives 2. Minutes are not wrapped at 60, so rounds longer than an hour show values such
    // as 75.
    val displayMin = remember(tick) { ((round.endTime - System.currentTimeMillis()).coerceAtLeast(0) / 60_000).toInt() }
    // Seconds within the current minute; 125,400 % 60,000 = 5,400 ms gives 5. Because only tick is
    // a key, a change of round shows up on the next tick.
    val displaySec = remember(tick) { (((round.endTime - System.currentTimeMillis()).coerceAtLeast(0) % 60_000) / 1000).toInt() }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CallaViaTheme.ex.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Row 1: title (left) + countdown (right-aligned) ──
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title take all leftover width, which pushes the countdown to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.prediction_title_format, round.displayName, round.intervalMinutes),
                    color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.Bold, maxLines = 1
                )
                Text(text = stringResource(R.string.prediction_target_format, round.targetPrice.fmtPredPrice()),
                    color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.micro)
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // %02d pads to two digits. Both parts turn red once fewer than one full minute is
                // left, so 00:45 is red and 01:00 is orange.
                Text(String.format("%02d", displayMin),
                    color = if (displayMin < 1) redColor else orangeColor,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(":", color = CallaViaTheme.ex.textTertiary, fontSize = ExchangeStyle.Type.body, fontFamily = FontFamily.Monospace)
                Text(String.format("%02d", displaySec),
                    color = if (displayMin < 1) redColor else orangeColor,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // ── Row 2: time slots ──
        if (timeSlots.isNotEmpty()) {
            // The formatter is rebuilt on each recomposition and uses the default locale and time
            // zone in 24-hour form.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Slots share the width equally; a slot is highlighted only when its index equals
                // selectedSlotIndex, so an out-of-range index highlights none.
                timeSlots.forEachIndexed { index, slot ->
                    val isSelected = index == selectedSlotIndex
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isSelected) orangeColor else Color.Transparent)
                            .border(1.dp, if (isSelected) orangeColor else CallaViaTheme.ex.cardBorder, RoundedCornerShape(16.dp))
                            .clickable { onSlotSelected(index) }
                            .padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Each slot is an epoch-millisecond start time, as produced by
                        // generate15MinSlots.
                        Text(text = sdf.format(Date(slot)),
                            color = if (isSelected) Color.White else CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.captionSmall, maxLines = 1)
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        // ── UP/DOWN chips ──
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The background fades over 200 ms between the direction color and a faint border tint
            // whenever selectedDirection flips.
            val upBg by animateColorAsState(if (selectedDirection) greenColor else CallaViaTheme.ex.cardBorder.copy(alpha = 0.3f), tween(200), label = "upBg")
            val upTxt = if (selectedDirection) Color.White else CallaViaTheme.ex.textSecondary
            Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(upBg)
                .clickable { selectedDirection = true }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                // Prices are cut to whole numbers by toInt, so 50.9 shows as 50.
                Text(stringResource(R.string.prediction_up_format, round.upPrice.toInt(), round.unit),
                    color = upTxt, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
            }
            val downBg by animateColorAsState(if (!selectedDirection) redColor else CallaViaTheme.ex.cardBorder.copy(alpha = 0.3f), tween(200), label = "downBg")
            val downTxt = if (!selectedDirection) Color.White else CallaViaTheme.ex.textSecondary
            Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(downBg)
                .clickable { selectedDirection = false }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.prediction_down_format, round.downPrice.toInt(), round.unit),
                    color = downTxt, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // ── Amount ──
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.prediction_amount_label), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
            // The amount is shown cut to whole units; a fractional maxBalance such as 250.75 shows
            // as 250.
            Text(text = if (amount > 0) "${amount.toInt()} ${round.unit}" else "0",
                color = if (amount > 0) CallaViaTheme.ex.textPrimary else CallaViaTheme.ex.textTertiary,
                fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        Spacer(modifier = Modifier.height(ExchangeStyle.Spacing.xs))

        // ── Quick amount buttons ──
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each tap adds to the running amount, capped at maxBalance. For example, 9,995 plus
            // 10 with a 10,000 balance gives 10,000.
            listOf(1, 5, 10, 100).forEach { quick ->
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                    .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                    .clickable { amount = (amount + quick).coerceAtMost(maxBalance) }.padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                    Text("+$quick", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption)
                }
            }
            // Max replaces the amount with maxBalance instead of adding to it.
            Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(6.dp))
                .clickable { amount = maxBalance }.padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.prediction_max), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // ── Trade button ──
        val txt = when {
            // The label includes the stake once one is chosen and otherwise shows the plain trade
            // text.
            amount > 0 -> stringResource(R.string.prediction_trade_amount_format, amount.toInt(), round.unit)
            else -> stringResource(R.string.prediction_trade)
        }
        // The click is disabled while the amount is zero, so no zero-stake bet is sent, though the
        // color does not dim. After the callback the amount resets to 0.0, so the next bet starts
        // fresh.
        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (selectedDirection) greenColor else redColor)
            .clickable(enabled = amount > 0) { onPlaceBet(selectedDirection, amount); amount = 0.0 }
            .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
            Text(txt, color = Color.White, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Bold)
        }

        // ── Volume ──
        if (round.totalVolume > 0) {
            Spacer(modifier = Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth().background(CallaViaTheme.ex.cardBorder.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.prediction_total_volume), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                Text("${round.totalVolume.toInt()} ${round.unit}", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Returns count start times 15 minutes apart, beginning 30 minutes before the current quarter-hour
 * boundary. At 10:37:20 the clock rounds down to 10:30:00, steps back to 10:00, and the default
 * count of 6 gives 10:00, 10:15, 10:30, 10:45, 11:00 and 11:15, so the running slot is at index 2.
 * A count of zero or less yields an empty list.
 */
fun generate15MinSlots(count: Int = 6): List<Long> {
    val cal = Calendar.getInstance()
    cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 15) * 15)
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    cal.add(Calendar.MINUTE, -30)
    return (0 until count).map { val t = cal.timeInMillis; cal.add(Calendar.MINUTE, 15); t }
}

/**
 * Rounds the minute down to a multiple of intervalMinutes within the hour to get the start, then
 * adds the interval for the end; at 10:37 with 15 this gives 10:30 to 10:45. An interval that does
 * not divide 60 still snaps within the hour: 7 at 10:59 gives 10:56 to 11:03. An interval of zero
 * throws ArithmeticException from the integer division. Target and current price start equal, with
 * UP and DOWN both at 50.
 */
fun currentPredictionRound(
    symbol: String, displayName: String, currentPrice: Double,
    intervalMinutes: Int = 15, unit: String = "SHKD"
): PredictionRound {
    val cal = Calendar.getInstance()
    cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / intervalMinutes) * intervalMinutes)
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    val start = cal.timeInMillis; cal.add(Calendar.MINUTE, intervalMinutes)
    return PredictionRound(
        symbol = symbol, displayName = displayName, intervalMinutes = intervalMinutes,
        startTime = start, endTime = cal.timeInMillis, targetPrice = currentPrice,
        currentPrice = currentPrice, upPrice = 50.0, downPrice = 50.0, unit = unit
    )
}

/**
 * Chooses decimals by size: 1234.5 gives 1234.50, 3.14159 gives 3.1416, and 0.00012345 gives
 * 0.000123. Negative values fall to the six-place branch, and the default locale decides the
 * decimal separator.
 */
private fun Double.fmtPredPrice(): String = when {
    this >= 100.0 -> "%.2f".format(this); this >= 1.0 -> "%.4f".format(this); else -> "%.6f".format(this)
}
