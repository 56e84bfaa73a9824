package uistore.fieldsystem.twinkle_free;

/** Automatically generated class. Do not modify. */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
