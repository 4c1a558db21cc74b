package com.calmeria.rd.kiosk.intent;

public final class R {
    private R() {
    }
}
