// Stand-in for the host engine's answer to a synchronous script call.
package com.uzmap.pkg.uzcore.uzmodule

class ModuleResult(val value: Any?)
