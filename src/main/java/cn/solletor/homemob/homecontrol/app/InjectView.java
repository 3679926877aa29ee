/*
 * Runtime-retained field marker, so reflection can read click at run time; an empty click means no
 * handler.
 */
package cn.solletor.homemob.homecontrol.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field of a screen; {@code click} names the method that handles its clicks.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    String click() default "";
}
