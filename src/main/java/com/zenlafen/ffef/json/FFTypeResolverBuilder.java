package com.zenlafen.ffef.json;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.MapperConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.jsontype.NamedType;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.type.JavaType;

/**
 * Jackson's default-typing resolver builder, except that class-name type ids are resolved by
 * {@link FFClassNameIdResolver}, so registered "clazz" names map to their Java classes.
 */
public class FFTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {

    public FFTypeResolverBuilder(ObjectMapper.DefaultTyping typing) {
        super(typing);
    }

    @Override
    protected TypeIdResolver idResolver(MapperConfig<?> config, JavaType baseType, Collection<NamedType> subtypes,
                                        boolean forSer, boolean forDeser) {
        if (_idType == JsonTypeInfo.Id.CLASS) {
            return new FFClassNameIdResolver(baseType, config.getTypeFactory());
        }
        return super.idResolver(config, baseType, subtypes, forSer, forDeser);
    }
}
