/*
 * Reads the OpenGL ES major version from the GL_VERSION string of a briefly made EGL context. It
 * initializes the default display, picks an ES2-capable pbuffer config, makes a 1x1 pbuffer and a
 * context current, reads the string and parses its major number. Nested finally blocks release
 * everything, innermost first, even when a step throws.
 */
package net.telvira.pojavlaunch.utils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/** Reads the device's OpenGL ES version from a small offscreen context. */
public final class GLInfoUtils {
    private GLInfoUtils() {}

    public static class GLInfo {
        public final int glesMajorVersion;

        GLInfo(int glesMajorVersion) {
            this.glesMajorVersion = glesMajorVersion;
        }
    }

    /** Throws when no OpenGL ES context can be made. */
    public static GLInfo getGlInfo() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // The version outputs go into throwaway arrays; their values are not used.
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, new int[2], 0, new int[2], 1)) {
            throw new IllegalStateException("Sem display EGL");
        }
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // A pbuffer config is asked for because there is no window; one matching config is
            // enough.
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new IllegalStateException("Sem configuração EGL");
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 offscreen surface is enough, since the surface only exists so that the context
            // can be made current and queried.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    throw new IllegalStateException("Sem contexto GLES");
                }
                String version = GLES20.glGetString(GLES20.GL_VERSION); // "OpenGL ES 3.2 ..."
                // The pattern keeps only the digits after "OpenGL ES ": "OpenGL ES 3.2 V@..."
                // gives "3". A string that does not match stays whole, and parseInt then throws
                // NumberFormatException.
                int major = Integer.parseInt(version.replaceFirst("^OpenGL ES (\\d+).*$", "$1").trim());
                return new GLInfo(major);
            } finally {
                // Unbinding first releases the context from this thread, so the destroy calls
                // below free it now rather than when it stops being current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
        } finally {
            // Also reached when choosing the config or parsing throws, so the display is
            // terminated whenever initialize succeeded.
            EGL14.eglTerminate(display);
        }
    }
}
