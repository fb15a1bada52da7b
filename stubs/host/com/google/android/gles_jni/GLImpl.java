// Stand-in for Android's GLImpl on the JVM (stubs/, see README): the real one dies on missing
// natives when loaded; nothing here draws.
package com.google.android.gles_jni;

public class GLImpl {
}
