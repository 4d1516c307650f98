package org.callavia.phoneos.exchange.model

/**
 * Android 设备特征信息
 */
data class DeviceInfo(
    val androidId: String,      // 唯一 Android ID
    val board: String,          // 主板型号
    val hardware: String,       // 硬件标识
    val serial: String,         // 序列号
    val model: String,          // 设备型号
    val brand: String,          // 品牌
    val buildFingerprint: String // 构建指纹
)
