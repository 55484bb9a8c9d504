package com.zenlafen.ffef.json;

import com.zenlafen.ffef.ZenlaFen;

import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.codehaus.jackson.map.ser.BeanSerializerBuilder;
import org.codehaus.jackson.map.ser.BeanSerializerFactory;

/**
 * {@link BeanSerializerFactory} implementation used by {@link FFObjectMapper},
 * which constructs {@link FFBeanSerializerBuilder} instances.
 */
public class FFBeanSerializerFactory extends BeanSerializerFactory
{
    private ZenlaFen ff;

    /*
    /**********************************************************
    /* Life cycle
    /**********************************************************
     */

    public FFBeanSerializerFactory(ZenlaFen ff) {
        // No factory config is passed to the base class.
        super(null);
        this.ff = ff;
    }
    
    /*
    /**********************************************************
    /* BeanSerializerFactory impl
    /**********************************************************
     */
    
    @Override
    protected BeanSerializerBuilder constructBeanSerializerBuilder(BasicBeanDescription beanDesc)
    {
        // Every bean serializer built through this factory is an FFBeanSerializer sharing this
        // factory's ZenlaFen instance.
        return new FFBeanSerializerBuilder(beanDesc, ff);
    }
}
