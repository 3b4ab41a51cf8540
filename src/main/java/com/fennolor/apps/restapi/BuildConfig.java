package com.fennolor.apps.restapi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
