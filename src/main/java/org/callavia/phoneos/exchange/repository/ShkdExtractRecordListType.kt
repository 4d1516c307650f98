/*
 * Captures List<ShkdExtractRecord> as a runtime type for Gson deserialization.
 */
package org.callavia.phoneos.exchange.repository

import com.google.gson.reflect.TypeToken
import org.callavia.phoneos.exchange.model.ShkdExtractRecord

class ShkdExtractRecordListType : TypeToken<List<ShkdExtractRecord>>()
