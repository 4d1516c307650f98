/*
 * Runs a face-verification SDK that is reached only through reflection, so the app builds and runs
 * without it on the classpath. getMetaInfos and verify both check first that the facade class
 * loads and that the device reports an arm ABI, and both call ensureInstalled before the SDK.
 * verify then suspends while invokeVerify gets a facade instance and calls its verify method with
 * a dynamic-proxy callback. The callback's response object goes through mapResponseReflection and
 * resumes the coroutine. The installed flag is the only state the two entry points share, and
 * failures come back as null or a non-passing FaceVerifyOutcome, with cancellation as the
 * exception.
 */
package org.callavia.phoneos.exchange.ui.kyc

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 阿里云金融级实人认证 (ZIM) 封装 —— 完全反射接入, **无强类型依赖**。
 *
 * 运行期走 Class.forName / Method.invoke, 找不到类或方法时返回明确错误, 而不是崩溃.
 *
 * ### 执行链路
 * 1. [isAvailable] Class.forName 探测 ZIMFacade, 失败返回 false
 * 2. [isCurrentAbiSupported] 仅 arm / arm64 (ZIM v2.3.46 只支持 arm)
 * 3. [ensureInstalled] ZIMFacade.install(applicationContext) 只成功一次
 * 4. [invokeVerify] ZIMFacadeBuilder.create(activity) 取得实例 -> 调 verify(...),
 *    需传 ZIMCallback (interface) -> 使用 Proxy.newProxyInstance 动态实现
 * 5. [mapResponseReflection] 从 callback arg 里反射读 `.code / .reason`, 映射成 FaceVerifyOutcome
 */
object AliyunFaceVerifier {

    private const val TAG = "AliyunFaceVerifier"

    // 反射入口 class 名 (FQN)
    private const val ZIM_FACADE_CLS = "com.alipay.face.api.ZIMFacade"
    private const val ZIM_BUILDER_CLS = "com.alipay.face.api.ZIMFacadeBuilder"
    private const val ZIM_CALLBACK_CLS = "com.alipay.face.api.ZIMCallback"
    private const val ZIM_RESPONSE_CLS = "com.alipay.face.api.ZIMResponse"

    /**
     * Shared by getMetaInfos and verify: it is set to true before install is attempted and reset
     * to false when install throws, so a later call tries again.
     */
    private val installed = AtomicBoolean(false)
    /**
     * A device passes if any entry of SUPPORTED_ABIS is in this set, e.g. [x86_64, arm64-v8a]
     * passes while [x86_64, x86] does not.
     */
    private val supportedArchAbis = setOf("arm64-v8a", "armeabi-v7a", "armeabi")

    /** ZIMFacade 是否在 classpath 。false 代表 aar 未放进 app/libs/aliyun-zim/. */
    fun isAvailable(): Boolean = try {
        Class.forName(ZIM_FACADE_CLS)
        true
    } catch (_: ClassNotFoundException) {
        false
    }

    /** 当前设备 ABI 是否 ZIM v2.3.46 支持 (只支持 arm). x86 / x86_64 (模拟器) 一律 false. */
    private fun isCurrentAbiSupported(): Boolean {
        // A null SUPPORTED_ABIS becomes an empty list, and any() on an empty list is false, so the
        // device is treated as unsupported.
        val abis = Build.SUPPORTED_ABIS?.toList() ?: emptyList()
        return abis.any { it in supportedArchAbis }
    }

    /**
     * 取设备环境信息字串 (ZIMFacade.getMetaInfos).
     *
     * 不可用 / 非 String / 异常返回 null.
     */
    fun getMetaInfos(context: Context): String? {
        if (!isAvailable()) {
            Log.w(TAG, "getMetaInfos: ZIMFacade classes not in classpath")
            return null
        }
        if (!isCurrentAbiSupported()) {
            Log.w(TAG, "getMetaInfos: ABI ${Build.SUPPORTED_ABIS?.toList()} not arm — skip (emulator)")
            return null
        }
        return try {
            // A failed install is logged and reset inside ensureInstalled and does not throw, so
            // the getMetaInfos call below still runs.
            ensureInstalled(context)
            val cls = Class.forName(ZIM_FACADE_CLS)
            val m = cls.getMethod("getMetaInfos", Context::class.java)
            // getMetaInfos 是 static, invoke(null, ctx)
            val s = m.invoke(null, context.applicationContext) as? String
            Log.i(TAG, "getMetaInfos ok, len=${s?.length ?: 0}")
            s
        } catch (t: Throwable) {
            Log.e(TAG, "getMetaInfos failed", t)
            null
        }
    }

    /**
     * 认证主入口。
     */
    suspend fun verify(activity: Activity, certifyId: String): FaceVerifyOutcome {
        if (!isAvailable()) {
            Log.w(TAG, "ZIMFacade classes not in classpath — aar bundle not placed in app/libs/aliyun-zim/")
            return FaceVerifyOutcome(
                passed = false,
                errorCode = "SDK_NOT_INTEGRATED",
                errorMsg = "金融级实人认证服务未就绪, 请联系管理员 / Identity verification service not yet integrated"
            )
        }
        if (!isCurrentAbiSupported()) {
            Log.w(TAG, "Current ABIs ${Build.SUPPORTED_ABIS?.toList()} not supported by ZIM v2.3.46 (arm only)")
            return FaceVerifyOutcome(
                passed = false,
                errorCode = "ABI_NOT_SUPPORTED",
                errorMsg = "金融级实人认证不支持模拟器, 请在真机上测试 / Not supported on emulator, please use a real device"
            )
        }

        return try {
            ensureInstalled(activity)
            // Suspends until the proxy callback reports a result; the isActive checks stop a
            // second resume after a duplicate callback or after cancellation, since resuming twice
            // throws.
            suspendCancellableCoroutine { cont ->
                try {
                    invokeVerify(activity, certifyId) { outcome ->
                        if (cont.isActive) cont.resume(outcome)
                    }
                } catch (t: Throwable) {
                    // Reached on synchronous failures from invokeVerify, such as a missing SDK
                    // class or method or a null from create, which resolve the coroutine with
                    // SDK_INVOKE_ERROR instead of escaping.
                    Log.e(TAG, "invokeVerify threw", t)
                    if (cont.isActive) cont.resume(
                        FaceVerifyOutcome(
                            passed = false,
                            errorCode = "SDK_INVOKE_ERROR",
                            errorMsg = "认证服务初始化失败 (${t.javaClass.simpleName}: ${t.message.orEmpty()})"
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The catch covers Throwable, but a cancellation while waiting for the callback is
            // rethrown above and propagates instead of returning SDK_OUTER_ERROR.
            Log.e(TAG, "ZIMFacade.verify outer threw", t)
            FaceVerifyOutcome(
                passed = false,
                errorCode = "SDK_OUTER_ERROR",
                errorMsg = "认证服务异常, 请稍后重试 / Service exception"
            )
        }
    }

    // ============================================================================================
    // 内部反射辅助
    // ============================================================================================

    private fun ensureInstalled(ctx: Context) {
        // install 只成功一次; 失败时复位, 下次再试.
        if (!installed.compareAndSet(false, true)) return
        // Only the caller whose compareAndSet succeeds gets here, and a concurrent caller returns
        // at once even if this attempt later fails and resets the flag.
        try {
            val cls = Class.forName(ZIM_FACADE_CLS)
            val install = cls.getMethod("install", Context::class.java)
            install.invoke(null, ctx.applicationContext)
            Log.i(TAG, "ZIMFacade.install ok")
        } catch (t: Throwable) {
            Log.e(TAG, "ZIMFacade.install failed (will still attempt verify)", t)
            installed.set(false)
        }
    }

    /**
     * 反射调用路径:
     *   Object f = ZIMFacadeBuilder.create(activity);              // 静态工厂
     *   f.verify(certifyId, true, null, callback);                 // 实例方法, 无 4 参重载时用 3 参
     */
    private fun invokeVerify(activity: Activity, certifyId: String, onResult: (FaceVerifyOutcome) -> Unit) {
        val builderCls = Class.forName(ZIM_BUILDER_CLS)
        val callbackCls = Class.forName(ZIM_CALLBACK_CLS)
        // Passed as the boolean second argument of whichever verify overload is found.
        val b = true

        // create(Context) 静态
        val createMethod = builderCls.getMethod("create", Context::class.java)
        // Gets the Activity itself, not applicationContext, and a null return becomes an
        // IllegalStateException that verify reports as SDK_INVOKE_ERROR.
        val builder = createMethod.invoke(null, activity)
            ?: error("ZIMFacadeBuilder.create returned null")

        // 动态代理 ZIMCallback 只关心 response() 做结果映射
        val cb = Proxy.newProxyInstance(
            callbackCls.classLoader,
            arrayOf(callbackCls)
        ) { _, method, args ->
            if (method.name == "response" && args != null && args.isNotEmpty()) {
                // Only a call named response with at least one argument reaches the mapping, and
                // its first argument is the result object; calls to other callback methods do not
                // resume the coroutine. The handler returns true for every method call.
                val outcome = mapResponseReflection(args[0])
                onResult(outcome)
            }
            // 代理方法一律返回 true
            true
        }

        // 在 create 返回实例的真实类上查找 verify 重载
        val verifyCls = builder.javaClass
        // 优先 4 参重载: verify(String, boolean, HashMap, ZIMCallback)
        val verifyFourArgs = runCatching {
            // runCatching turns a NoSuchMethodException into null, which selects the
            // three-argument fallback below.
            verifyCls.getMethod(
                "verify",
                String::class.java,
                Boolean::class.javaPrimitiveType,
                HashMap::class.java,
                callbackCls
            )
        }.getOrNull()
        if (verifyFourArgs != null) {
            // The HashMap parameter receives null, and the method returns at once after the call,
            // so the three-argument lookup is never tried.
            verifyFourArgs.invoke(builder, certifyId, b, null, cb)
            return
        }
        // 回退: 3 参重载 verify(String, boolean, ZIMCallback)
        val verifyThreeArgs = verifyCls.getMethod(
            "verify",
            String::class.java,
            Boolean::class.javaPrimitiveType,
            callbackCls
        )
        // If neither overload exists, getMethod above throws NoSuchMethodException, which verify
        // reports as SDK_INVOKE_ERROR.
        verifyThreeArgs.invoke(builder, certifyId, b, cb)
    }

    private fun mapResponseReflection(response: Any?): FaceVerifyOutcome {
        if (response == null) return FaceVerifyOutcome(
            passed = false,
            errorCode = "NULL_RESPONSE",
            errorMsg = "认证回调为空 / Null callback response"
        )
        return try {
            val cls = response.javaClass
            // getField finds public fields only, and a missing field or a non-Int value gives -1;
            // for example, a Long code fails the as? Int cast and yields -1.
            val code = runCatching { cls.getField("code").get(response) as? Int }.getOrDefault(-1) ?: -1
            // A missing field and a null value both give an empty reason, and the else branch uses
            // that to pick the generic message.
            val reason = runCatching { cls.getField("reason").get(response)?.toString() }.getOrDefault("") ?: ""

            // Only 1000 sets passed, and 1001, 2002 and 2006 get fixed messages. Every other code
            // uses the reason text when present, e.g. code -1 with an empty reason gives "未知错误
            // (code=-1) / Unknown error", and errorCode is the code as a string.
            when (code) {
                1000 -> FaceVerifyOutcome(passed = true, zimCode = code)
                1001 -> FaceVerifyOutcome(
                    passed = false, zimCode = code, errorCode = "$code",
                    errorMsg = "认证服务异常, 请稍后重试 / Service exception"
                )
                2002 -> FaceVerifyOutcome(
                    passed = false, zimCode = code, errorCode = "$code",
                    errorMsg = "网络异常, 请检查连接后重试 / Network error"
                )
                2006 -> FaceVerifyOutcome(
                    passed = false, zimCode = code, errorCode = "$code",
                    errorMsg = "认证未通过, 请重新发起 / Verification failed"
                )
                else -> FaceVerifyOutcome(
                    passed = false, zimCode = code, errorCode = "$code",
                    errorMsg = if (reason.isNotEmpty()) "认证失败 (code=$code): $reason" else "未知错误 (code=$code) / Unknown error"
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "mapResponseReflection threw", t)
            // This fallback leaves zimCode null because the code could not be read safely at this
            // point.
            FaceVerifyOutcome(
                passed = false, errorCode = "RESULT_PARSE_ERROR",
                errorMsg = "认证结果解析失败 / Result parse error"
            )
        }
    }
}
