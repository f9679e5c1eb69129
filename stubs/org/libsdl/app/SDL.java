// Stand-in for SDL's Java side: its work is native and is not rebuilt here.
package org.libsdl.app;

public class SDL {
    public static void setupJNI() {
    }
}
