package com.pridazo.sender;

public final class R {
    private R() {
    }
}
