/*
 * Stores one parameterless composable lambda that draws a single full-width banner row with no
 * state or callbacks of its own. Because the lambda is a val on an object, it is created once and
 * every caller reuses the same instance. Its text comes from string resources, so it follows the
 * current locale, and colors, sizes and spacing come from ExchangeStyle.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle

public object `ComposableSingletons$BindOldAccountBannerKt` {
  // Content of the "bind old account" banner: link icon, title and body, call to action and arrow.
  internal val `lambda$_923328149`: @Composable () -> Unit = {
          Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.itemPadding), Arrangement.Start,
              Alignment.CenterVertically) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and read only the texts.
                Icon(Icons.Filled.Link, null, Modifier.size(20.dp),
                    ExchangeStyle.orange)
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                // weight(1f) gives this column whatever width is left after the fixed-size items
                // are measured, so long title or body text wraps here instead of pushing the arrow
                // out of the row.
                Column(Modifier.weight(1f), Arrangement.Top,
                    Alignment.Start) {
                  Text(stringResource(R.string.bind_old_account_banner_title),
                      color = ExchangeStyle.textPrimary,
                      fontSize = ExchangeStyle.Type.bodySmall,
                      fontWeight = FontWeight.SemiBold)
                  Spacer(Modifier.height(2.dp))
                  Text(stringResource(R.string.bind_old_account_banner_body),
                      color = ExchangeStyle.textSecondary,
                      fontSize = ExchangeStyle.Type.caption)
                }
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                // The call-to-action text and arrow share the icon's orange, and no spacer
                // separates them, so they read as one unit.
                Text(stringResource(R.string.bind_old_account_banner_cta),
                    color = ExchangeStyle.orange,
                    fontSize = ExchangeStyle.Type.bodySmall,
                    fontWeight = FontWeight.SemiBold)
                // The auto-mirrored arrow points left in right-to-left layouts, matching
                // Arrangement.Start, which also follows layout direction.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp),
                    ExchangeStyle.orange)
              }
      }
}
