package com.fennolor.apps.avatarconnect;

public final class BuildConfig {
}
