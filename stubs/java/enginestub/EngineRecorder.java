/*
 * Stand-in for the shell's native 3D engine, which is a renderer and is not rebuilt here.
 * stubs/engine/engine.c defines a JNI function for every native method of the Java code; each
 * returns a plain value and records its call here as "name(arg, ...)" (a byte array by its
 * length, any other object by its class name). Tests and the start command read the calls.
 * The library is loaded when this class is first used; ShellApplication.init loads it again by
 * the name in R.string.so_name, which is then a no-op.
 */
package enginestub;

import java.util.ArrayList;
import java.util.List;

public final class EngineRecorder {

    /** The library's name, as R.string.so_name gives it. */
    public static final String LIBRARY = "shell3d";

    private static final List<String> calls = new ArrayList<String>();

    /** While set, the engine plays a missing library: nativeOnCreate throws UnsatisfiedLinkError. */
    public static volatile boolean missing;

    static {
        System.loadLibrary(LIBRARY);
    }

    private EngineRecorder() {
    }

    /** Called by the library for each call that reaches the engine. */
    static synchronized void record(String call) {
        calls.add(call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** The calls whose text starts with {@code prefix}, e.g. "openDialer(". */
    public static synchronized List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
