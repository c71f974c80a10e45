package com.daltetra.dip.server;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Static access to the application context, for objects that are not beans. */
public class SpringUtils implements ApplicationContextAware {
    private static SpringUtils instance;
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
        // instance stays null until Spring calls this, so static calls made earlier fail.
        instance = this;
    }

    public static SpringUtils getInstance() {
        return instance;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Fails when no bean, or more than one bean, matches the class.
        return instance.context.getAutowireCapableBeanFactory().getBean(clazz);
    }

    /** Injects the @Autowired fields of an object made with new. */
    public void autowire(Object o) {
        // AUTOWIRE_NO: only annotated fields are filled, none by name or type; false skips
        // dependency checking.
        context.getAutowireCapableBeanFactory().autowireBeanProperties(o, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
    }
}
