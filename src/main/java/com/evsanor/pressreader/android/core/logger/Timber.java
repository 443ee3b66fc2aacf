package com.evsanor.pressreader.android.core.logger;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's logging facade. Each call takes the tag first and is handed to every planted Tree;
 * with no tree planted, messages are dropped. Priorities are those of android.util.Log.
 */
public final class Timber {

    /**
     * A destination for log messages.
     */
    public abstract static class Tree {
        protected abstract void log(int priority, String tag, String message);
    }

    private static final CopyOnWriteArrayList<Tree> sTrees = new CopyOnWriteArrayList<Tree>();

    private Timber() {
    }

    public static void plant(Tree tree) {
        sTrees.add(tree);
    }

    /**
     * @throws IllegalArgumentException when the tree is not planted
     */
    public static void uproot(Tree tree) {
        if (!sTrees.remove(tree)) {
            throw new IllegalArgumentException("Cannot uproot tree which is not planted: " + tree);
        }
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void w(String tag, Throwable throwable) {
        log(Log.WARN, tag, Log.getStackTraceString(throwable));
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        log(Log.ERROR, tag, Log.getStackTraceString(throwable));
    }

    /**
     * The stack trace follows the message on a new line.
     */
    public static void e(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    private static void log(int priority, String tag, String message) {
        for (Tree tree : sTrees) {
            tree.log(priority, tag, message);
        }
    }
}
