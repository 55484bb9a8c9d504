/*
 * Builds the bean serializer from the collected bean description as an FFBeanSerializer carrying
 * the ZenlaFen instance, so beans get the "clazz" field and blob and reference handling. A dummy
 * serializer is refused outright.
 */
package com.zenlafen.ffef.json;

import com.zenlafen.ffef.ZenlaFen;

import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.codehaus.jackson.map.ser.BeanPropertyWriter;
import org.codehaus.jackson.map.ser.BeanSerializer;
import org.codehaus.jackson.map.ser.BeanSerializerBuilder;

/**
 * {@link BeanSerializerBuilder} implementation used by {@link FFBeanSerializerFactory},
 * which builds {@link FFBeanSerializer} instances.
 */
public class FFBeanSerializerBuilder extends BeanSerializerBuilder {
    private ZenlaFen ff;

    public FFBeanSerializerBuilder(BasicBeanDescription beanDesc, ZenlaFen ff) {
        super(beanDesc);
        this.ff = ff;
    }

    @Override
    public JsonSerializer<?> build()
    {
        BeanPropertyWriter[] properties;
        // With no properties and no any-getter, null is returned instead of a serializer; with
        // only an any-getter, an empty property array is passed on.
        if (_properties == null || _properties.isEmpty()) {
            if (_anyGetter == null) {
                return null;
            }
            properties = new BeanPropertyWriter[0];
        } else {
            properties =  _properties.toArray(new BeanPropertyWriter[_properties.size()]);
        }
        return new FFBeanSerializer(_beanDesc.getType(), properties, _filteredProperties, _anyGetter, _filterId, ff);
    }

    @Override
    public BeanSerializer createDummy() {
    	// Prints the message to standard error and then throws, so this builder never produces a
    	// dummy serializer.
    	String s = "FFBeanSerializerBuilder doesn't know how to createDummy()";
    	System.err.println(s);
    	throw new RuntimeException(s);
    }
}
