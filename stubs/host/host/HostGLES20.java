// Stand-in renderer (stubs/, see README): a Robolectric shadow of GLES20 for the IntBuffer forms
// that libGDX calls. It hands out ids, reports shaders compiled and programs linked, and answers
// the limits libGDX asks for; it draws nothing.
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

/**
 * Answers libGDX's GL queries with fixed values instead of a driver: every shader compiles, every
 * program links and validates, and the logs are empty.
 */
@Implements(GLES20.class)
public class HostGLES20 extends ShadowGLES20 {
    /**
     * Textures, buffers, framebuffers and renderbuffers all draw names from this one counter, so
     * names never repeat across kinds, unlike real GL.
     */
    private static int nextId = 1;

    private static void ids(int n, IntBuffer buffer) {
        for (int i = 0; i < n; i++) {
            buffer.put(buffer.position() + i, nextId++);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, IntBuffer textures) {
        ids(n, textures);
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer buffers) {
        ids(n, buffers);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
        ids(n, framebuffers);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
        ids(n, renderbuffers);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        int value = 0;
        if (pname == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS || pname == GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS
                || pname == GLES20.GL_MAX_VERTEX_ATTRIBS) {
            value = 16;
        } else if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            value = 4096;
        }
        params.put(params.position(), value);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? GlHost.GL_VERSION : "";
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }
}
