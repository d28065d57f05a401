package com.melviria.unityview;

public final class R {
    private R() {}
}
