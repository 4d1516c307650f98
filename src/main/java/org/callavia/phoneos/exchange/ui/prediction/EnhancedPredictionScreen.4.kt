package org.callavia.phoneos.exchange.ui.prediction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Content of the current round card: the round header, remaining time, target, live and settle
// prices, and odds bar.
@Composable
fun CurrentRoundCard(
  round: PredictionRoundData,
  label: String,
  intervalLabel: String,
  remainingMs: Long,
  displayHour: Int,
  displayMin: Int,
  displaySec: Int,
  isUrgent: Boolean,
  priceChange: Double,
  priceChangePct: Double,
) {
  Column(
    modifier = Modifier.padding(
      horizontal = ExchangeStyle.Spacing.lg,
      vertical = ExchangeStyle.Spacing.md,
    ),
  ) {
    // Row 1: Title + Countdown
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 lets the title take all the leftover width, so the countdown column keeps its
      // natural width at the right edge.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = stringResource(R.string.pred_up_or_down, label),
          color = CallaViaTheme.ex.textPrimary,
          fontSize = ExchangeStyle.Type.titleSmall,
          fontWeight = FontWeight.Bold,
        )
        Text(
          text = intervalLabel,
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.captionSmall,
        )
      }

      // Countdown
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // A remaining time of exactly zero counts as ended, so the settling label replaces the
        // countdown.
        if (remainingMs > 0) {
          val timeText = if (displayHour > 0) {
            // Once hours are shown, minutes wrap into 0–59. For example, hour 1 with displayMin 75
            // and displaySec 5 gives "1:15:05".
            String.format("%d:%02d:%02d", displayHour, displayMin % 60, displaySec)
          } else {
            // With no hours, displayMin is printed unwrapped, and %02d only pads, so 7 becomes
            // "07" and 125 stays "125".
            String.format("%02d:%02d", displayMin, displaySec)
          }
          // isUrgent only changes the countdown colour from orange to red. The text stays the
          // same.
          val timeColor = if (isUrgent) CallaViaTheme.ex.red else CallaViaTheme.ex.orange
          Text(
            text = timeText,
            color = timeColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
          Text(
            text = stringResource(R.string.pred_remaining_time),
            color = CallaViaTheme.ex.textSecondary,
            fontSize = 9.sp,
          )
        } else {
          Text(
            text = stringResource(R.string.pred_settling),
            color = CallaViaTheme.ex.orange,
            fontSize = ExchangeStyle.Type.bodySmall,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

    // Row 2: Target price
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        text = stringResource(R.string.pred_target_price),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.caption,
      )
      Text(
        text = fmtPrice(round.targetPrice),
        color = CallaViaTheme.ex.textPrimary,
        fontSize = ExchangeStyle.Type.body,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
      )
    }

    Spacer(Modifier.height(6.dp))

    // Row 3: Live price + change
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Bottom,
    ) {
      Column(horizontalAlignment = Alignment.Start) {
        Text(
          text = stringResource(R.string.pred_live_price),
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.caption,
        )
        Text(
          text = fmtPrice(round.currentPrice),
          color = CallaViaTheme.ex.textPrimary,
          fontSize = ExchangeStyle.Type.displayLarge,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        )
      }
      // An exact zero change hides the whole change column. The sign and colour come from
      // priceChange, not from priceChangePct.
      if (priceChange != 0.0) {
        val changeColor = if (priceChange > 0) CallaViaTheme.ex.green else CallaViaTheme.ex.red
        Column(horizontalAlignment = Alignment.End) {
          // Only "+" is added by hand, because "%.2f" already prints the minus for negative
          // values. For example, -1.234 becomes "-1.23%".
          val sign = if (priceChange > 0) "+" else ""
          Text(
            text = "$sign${String.format("%.2f", priceChangePct)}%",
            color = changeColor,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
          )
          Text(
            text = if (priceChange > 0) {
              stringResource(R.string.pred_above_target)
            } else {
              stringResource(R.string.pred_below_target)
            },
            color = changeColor,
            fontSize = ExchangeStyle.Type.micro,
          )
        }
      }
    }

    // Row 4: Settle price (if settled)
    if (round.settlePrice != null) {
      Spacer(Modifier.height(6.dp))
      // This is a strict comparison, so a settle price equal to the target shows as down in red.
      val settleUp = round.settlePrice > round.targetPrice
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        Text(
          text = stringResource(R.string.pred_settle_price),
          color = CallaViaTheme.ex.textSecondary,
          fontSize = ExchangeStyle.Type.caption,
        )
        Row(
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = fmtPrice(round.settlePrice),
            color = if (settleUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.body,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
          Spacer(Modifier.width(6.dp))
          Text(
            text = if (settleUp) {
              stringResource(R.string.pred_result_up)
            } else {
              stringResource(R.string.pred_result_down)
            },
            color = if (settleUp) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
            fontSize = ExchangeStyle.Type.caption,
            fontWeight = FontWeight.Bold,
          )
        }
      }
    }

    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

    // Odds bar
    Row(
      modifier = Modifier.fillMaxWidth().height(ExchangeStyle.Spacing.sm).clip(
        RoundedCornerShape(4.dp),
      ),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Compose rejects a weight of zero or less, so each side is floored at 1. With upOdds 0 and
      // downOdds 50, the weights are 1 and 50, so green still gets a 1/51 sliver of the bar. Odds
      // between 0 and 1 are drawn as 1.
      Box(
        modifier = Modifier
          .weight(round.upOdds.coerceAtLeast(1f))
          .fillMaxHeight()
          .background(CallaViaTheme.ex.green),
      )
      // This floor matches the up side, so the bar's proportions use the same clamped values on
      // both sides. The printed percentages below still show the raw odds.
      Box(
        modifier = Modifier
          .weight(round.downOdds.coerceAtLeast(1f))
          .fillMaxHeight()
          .background(CallaViaTheme.ex.red),
      )
    }
    Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // The odds are passed as Float.toString, so 62.5f appears as "62.5" and 60f as "60.0".
      Text(
        text = stringResource(R.string.pred_up_pct, round.upOdds.toString()),
        color = CallaViaTheme.ex.green,
        fontSize = ExchangeStyle.Type.captionSmall,
        fontWeight = FontWeight.Bold,
      )
      // "%.0f" rounds the pool to a whole number, so 1234.5 shows as "1235" or "1234" under
      // half-even-free rounding rules of Formatter. String.format uses the default locale, so
      // digit characters may follow the device locale.
      Text(
        text = stringResource(R.string.pred_pool, String.format("%.0f", round.totalVolume), round.unit),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.captionSmall,
      )
      Text(
        text = stringResource(R.string.pred_down_pct, round.downOdds.toString()),
        color = CallaViaTheme.ex.red,
        fontSize = ExchangeStyle.Type.captionSmall,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
