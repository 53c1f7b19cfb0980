package com.weltara.push.onesignal;

public final class R {
    private R() {        }
}
