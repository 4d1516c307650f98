package org.callavia.phoneos.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.callavia.phoneos.R

/**
 * APK 安装器
 *
 * 用 FileProvider content URI + ACTION_VIEW intent 触发系统自带的 package installer.
 * **半自动升级**: 拉起系统安装页, 用户在系统页点"安装".
 *
 * **REQUEST_INSTALL_PACKAGES**:
 *   - 安装前检查 canRequestPackageInstalls
 *   - false → 启动 [Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES] 让用户授权
 *
 * **SHA256 校验**:
 *   - 传入 `expectedSha256`: 计算下载文件 SHA256, 不匹配 → 删文件 + 报错, **阻止安装**
 *   - 空/null: 跳过校验
 */
object ApkInstaller {

    private const val TAG = "ApkInstaller"

    /**
     * 复合安装结果, 给 UI 区分"需要授权"和"硬错误"两种情况.
     * - [Success]: 系统安装页已拉起
     * - [NeedPermission]: 缺 REQUEST_INSTALL_PACKAGES, 已尝试打开设置页, **不是 error**
     * - [Error]: APK 无效 / SHA256 计算失败或不匹配 / 无法拉起安装页
     */
    sealed class InstallResult {
        object Success : InstallResult()
        object NeedPermission : InstallResult()
        data class Error(val message: String) : InstallResult()
    }

    /** Compat 包装 — `install(context, apk): Boolean`, 不做 SHA256 校验. */
    fun install(context: Context, apk: File): Boolean {
        return installEx(context, apk) is InstallResult.Success
    }

    /**
     * 安装 apk (返回复合结果).
     *
     * @param context Activity 或 ApplicationContext
     * @param apk 已下载的 APK 文件
     * @param expectedSha256 期望 SHA256. 空 → 跳过校验.
     */
    fun installEx(context: Context, apk: File, expectedSha256: String? = null): InstallResult {
        if (!apk.exists() || apk.length() == 0L) {
            Log.e(TAG, "APK 文件无效: ${apk.name}")
            return InstallResult.Error(context.getString(R.string.apk_install_err_invalid))
        }

        // 空 hash → 跳过校验.
        if (!expectedSha256.isNullOrBlank()) {
            val actualSha256 = runCatching { computeSha256(apk) }.getOrNull()
            if (actualSha256 == null) {
                Log.e(TAG, "SHA256 计算失败 apk=${apk.name}")
                runCatching { apk.delete() }
                return InstallResult.Error(context.getString(R.string.apk_install_err_verify))
            }
            if (!actualSha256.equals(expectedSha256.lowercase(), ignoreCase = true)) {
                Log.e(TAG, "SHA256 mismatch: expected=${ApkDownloader.maskHash(expectedSha256)} actual=${ApkDownloader.maskHash(actualSha256)} apk=${apk.name}")
                runCatching { apk.delete() }
                return InstallResult.Error(context.getString(R.string.apk_install_err_sha256))
            }
            Log.i(TAG, "SHA256 verified ok: $actualSha256")
        } else {
            Log.w(TAG, "expectedSha256 为空, 跳过 SHA256 校验 (服务端 version.json 未配置 apk_sha256, 灰度期容忍 — 见铁律 13)")
        }

        // 检查 REQUEST_INSTALL_PACKAGES 权限
        val pm = context.packageManager
        if (!pm.canRequestPackageInstalls()) {
            // 跳到系统授权设置页 — 这是**预期状态**, 不是 error. 用户授权后再点一次安装.
            Log.i(TAG, "缺 REQUEST_INSTALL_PACKAGES 权限, 跳设置页引导")
            runCatching {
                val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }.onFailure { Log.e(TAG, "跳权限设置页失败", it) }
            return InstallResult.NeedPermission
        }

        // 生成 FileProvider URI. 失败时记录日志, 下面回退到 file:// URI.
        val apkUri: Uri? = try {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        } catch (t: Throwable) {
            Log.e(TAG, "FileProvider.getUriForFile 失败 (file_paths.xml 路径漏 white-list?): ${apk.name}", t)
            null
        }

        return try {
            val uri = apkUri ?: Uri.fromFile(apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.i(TAG, "install intent fired uri=$uri")
            InstallResult.Success
        } catch (t: Throwable) {
            Log.e(TAG, "install startActivity failed", t)
            InstallResult.Error(context.getString(R.string.apk_install_err_auto))
        }
    }

    private fun computeSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } > 0) {
                md.update(buf, 0, n)
            }
        }
        // digest 转小写 hex
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
