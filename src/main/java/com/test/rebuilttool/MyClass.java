package com.test.rebuilttool;

public class MyClass {
    /**
     * When true, {@code DirManager.getCurrBinDir()} adds {@code RebuiltTool/} to the folder the program runs from.
     */
    public static boolean debug = false;
}
