/*
 * Spring autowire candidate resolver that puts a lazy proxy in front of one kind of injection
 * point: a field whose type the declaring class can be assigned to, in a bean the factory holds as
 * a prototype. For every other injection point it defers to the annotation-aware resolver it
 * extends. It must be installed as the bean factory's autowire candidate resolver to take effect.
 */
package com.peldatec.eve.spring;

import java.lang.reflect.Field;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;

/**
 * Resolves a prototype bean's reference to its own type (a field such as {@code self}, through
 * which the import and export beans run each row in a transaction of its own) lazily.
 * <p>
 * Filled at once, such a field would need another prototype of the same type while this one is
 * still being made, and that one the next: a prototype cannot refer to itself, so the bean could
 * not be made. Filled lazily, the field holds a proxy that takes a bean of that type from the
 * factory when it is called, so each call runs on a fully made bean, through its transaction
 * handling. Every other injection point is resolved as usual.
 */
public class PrototypeSelfReferenceResolver extends ContextAnnotationAutowireCandidateResolver {

    @Override
    public Object getLazyResolutionProxyIfNecessary(DependencyDescriptor descriptor, String beanName) {
        // Checked first, so self-references get a proxy even when the field has no @Lazy
        // annotation.
        if (isPrototypeSelfReference(descriptor, beanName)) {
            return buildLazyResolutionProxy(descriptor, beanName);
        }
        // Everything else keeps the usual handling, including proxies for @Lazy points.
        return super.getLazyResolutionProxyIfNecessary(descriptor, beanName);
    }

    private boolean isPrototypeSelfReference(DependencyDescriptor descriptor, String beanName) {
        // getField is null for constructor and method parameters, so only field injection is
        // treated this way.
        Field field = descriptor.getField();
        if (field == null || beanName == null) {
            return false;
        }
        BeanFactory beanFactory = getBeanFactory();
        // The field's type must be a supertype of, or the same as, the declaring class: in class
        // ExportBean, a field of type ExportBean qualifies, and so does one typed as an interface
        // ExportBean implements. The bean must also be a prototype in the factory.
        return field.getType().isAssignableFrom(field.getDeclaringClass())
                && beanFactory != null && beanFactory.containsBean(beanName) && beanFactory.isPrototype(beanName);
    }
}
