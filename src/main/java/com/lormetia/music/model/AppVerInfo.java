/*
 * Holds an app version name and version code, set once in the constructor and printed by toString.
 */
package com.lormetia.music.model;

public class AppVerInfo {
    private String verName;
    private int verCode;

    public AppVerInfo(String verName, int verCode) {
        this.verName = verName;
        this.verCode = verCode;
    }

    @Override
    public String toString() {
        return "AppVerInfo{" +
                "verName='" + verName + '\'' +
                ", verCode=" + verCode +
                '}';
    }
}
