package unnamed

import android.alibaba.member.login.onekey.IOneKeyLoginProvider

/**
 * The carrier one-key login provider of this build: the CN app's Umeng provider when the build
 * holds it, else none (the login page then offers mobile sign-in only).
 */
object OneKeyProviderFactory {
    private const val UMENG_PROVIDER = "com.galnetra.cn.android.app.onekey.UmengOneKeyLoginProvider"

    @JvmStatic
    fun create(): IOneKeyLoginProvider? = provider

    /** One provider for the process: the number it prefetched (OneKeyInfoCache) signs in from any login page. */
    private val provider: IOneKeyLoginProvider? by lazy { try {
        Class.forName(UMENG_PROVIDER).getDeclaredConstructor().newInstance() as IOneKeyLoginProvider
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: LinkageError) {
        null
    } catch (e: ClassCastException) {
        null
    } }
}
