/*
 * Builds one instance lazily from the first argument given. A volatile read skips locking once the
 * instance is set, a locked re-check stops a second build, and the creator is then dropped.
 */
package com.renvetix.tvgallery.util

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
      val i = instance
      if (i != null) {
        return i
      }

      return synchronized(this) {
        val i2 = instance
        if (i2 != null) {
          i2
        } else {
          val created = creator!!(arg)
          instance = created
          creator = null
          created
        }
      }
    }
}
