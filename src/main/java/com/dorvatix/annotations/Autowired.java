package com.dorvatix.annotations;

import com.dorvatix.enums.AutowiredType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that BeanWithAutowire fills with a new instance of its type, built with the bean's
 * thread id. The type tells which kind of dependency it is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Autowired {
    AutowiredType type() default AutowiredType.FILTERING;
}
