// Stand-in for the platform's property kinds: the value shapes a configuration item property can have.
package com.torrotro.deployit.plugin.api.reflect;

public enum PropertyKind {
    BOOLEAN, INTEGER, STRING, ENUM, DATE, CI, SET_OF_STRING, LIST_OF_STRING, MAP_STRING_STRING, SET_OF_CI, LIST_OF_CI
}
