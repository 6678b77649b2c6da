// Stand-in for the host engine's mark on the methods that scripts may call.
package com.uzmap.pkg.uzcore.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UzJavascriptMethod
