// Stand-in for LitePal's org.litepal.annotation.Column, written for this app: the column options its models use.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean nullable() default true;

    boolean unique() default false;

    /** SQL default of the column; empty means none. */
    String defaultValue() default "";
}
