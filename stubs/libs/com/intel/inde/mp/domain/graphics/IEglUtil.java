// Stand-in for Intel INDE Media Pack's IEglUtil: the GL helper that video effects draw with.
package com.intel.inde.mp.domain.graphics;

/** No drawing happens in the pass-through stand-in, so the helper has no members. */
public interface IEglUtil {
}
