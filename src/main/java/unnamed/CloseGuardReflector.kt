/*
 * Reaches the platform CloseGuard class through reflection, so callers can open a guard and later
 * ask it to warn. create looks up the methods once. open and warnIfOpen then call them, swallowing
 * any exception and returning null or false, so both do nothing where the class is absent.
 */
package unnamed

import java.lang.reflect.Method

internal class CloseGuardReflector(
   private val getMethod: Method?,
   private val openMethod: Method?,
   private val warnIfOpenMethod: Method?
) {
   fun open(closer: String): Any? {
      try {
         if (getMethod != null) {
            val closeGuard = this.getMethod.invoke(null as Any?)
            this.openMethod!!.invoke(closeGuard, closer)
            return closeGuard
         }
      } catch (ignored: Exception) {
      }

      return null
   }

   fun warnIfOpen(closeGuardInstance: Any?): Boolean {
      try {
         // Returns true only when the warn call itself completed. A null instance, a missing
         // method or a thrown exception all give false.
         if (closeGuardInstance == null) return false
         warnIfOpenMethod!!.invoke(closeGuardInstance)
         return true
      } catch (ignored: Exception) {
      }

      return false
   }

   companion object {
      fun create(): CloseGuardReflector {
         var getMethod: Method?
         var openMethod: Method? = null
         var warnIfOpenMethod: Method? = null

         try {
            val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
            getMethod = closeGuardClass.getMethod("get")

            openMethod = closeGuardClass.getMethod("open", String::class.java)
            warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
         } catch (ignored: Exception) {
            getMethod = null
            openMethod = null
         }

         return CloseGuardReflector(getMethod, openMethod, warnIfOpenMethod)
      }
   }
}
