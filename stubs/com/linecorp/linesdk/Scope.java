// Stand-in for the LINE SDK's Scope (sign-in service).
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope();
}
