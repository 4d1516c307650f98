package org.callavia.phoneos.exchange.ui.kyc

/**
 * 阿里云金融级实人认证返回结果.
 *
 * 反射接入模式下, response 里的 code / reason 字段通过反射读取 (没有编译期类型
 * 依赖), 映射完留下这些字段供诊断 / 日志用.
 */
data class FaceVerifyOutcome(
    /** 是否通过. true 仅当返回 1000. */
    val passed: Boolean,
    /** 阿里云原始 code (如 1000 / 1001 / 2002 / 2006). */
    val zimCode: Int? = null,
    /** 失败归类 code. */
    val errorCode: String? = null,
    /** 错误文案. */
    val errorMsg: String? = null,
)
