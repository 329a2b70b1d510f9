package com.pelbevo.mushroomman;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is the app package followed by .permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE="com.pelbevo.mushroomman.permission.C2D_MESSAGE";
    }
}
