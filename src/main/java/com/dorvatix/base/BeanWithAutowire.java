package com.dorvatix.base;

import com.dorvatix.annotations.Autowired;

import java.lang.reflect.Field;

/**
 * Fills every @Autowired field of the runtime class and its superclasses with a new instance of
 * the field's type, built through its (Integer threadId) constructor with this bean's thread id.
 * Thread id -1 means the dependencies are set by hand and nothing is injected.
 */
public abstract class BeanWithAutowire {

    public BeanWithAutowire(Integer threadId) {
        if (threadId == null || threadId == -1) {
            return;
        }
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Autowired.class)) {
                    try {
                        field.setAccessible(true);
                        field.set(this, field.getType().getConstructor(Integer.class).newInstance(threadId));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot autowire " + type.getName() + "." + field.getName(), e);
                    }
                }
            }
        }
    }
}
