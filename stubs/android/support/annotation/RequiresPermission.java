// Stand-in for the Android support library (support-annotations) @RequiresPermission.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresPermission {
    /**
     * Only allOf here; the library also has value, anyOf and conditional.
     */
    String[] allOf() default {};
}
