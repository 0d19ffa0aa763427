package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that plug-in code may call. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
