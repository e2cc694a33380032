/*
 * Declares no members of its own, so subclasses such as ListUtils get only what ReflectionUtils
 * provides.
 */
package collect;

import runtime.ReflectionUtils;

public abstract class SignatureHelper extends ReflectionUtils {
}
