// Stand-in for the Z9 platform's obfuscation markers (the host program); they only mark classes.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION, EXTERNAL }

@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)
