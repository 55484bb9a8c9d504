/*
 * Resolves a "clazz" type id to a Java type, first translating registered short ids such as
 * "FFUser" to full class names through FFObjectMapper.
 */
package com.zenlafen.ffef.json;

import com.zenlafen.ffef.FFException;

import org.codehaus.jackson.map.jsontype.impl.ClassNameIdResolver;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * Abstraction used for resolving polymorphic type
 * information to use for objects, based on class name.
 */
public class FFClassNameIdResolver extends ClassNameIdResolver {
	public FFClassNameIdResolver(JavaType baseType, TypeFactory typeFactory) {
		super(baseType, typeFactory);
	}
	
	@Override
	 public JavaType typeFromId(String id)
	 {
		 String className = FFObjectMapper.getClassNameFromClazz(id);
		 // An unregistered id comes back unchanged and passes only if it is itself a mapped class
		 // name; otherwise it is rejected.
		 if (className == null || className.equals(id)) {
			 try {
				 FFObjectMapper.getClazzFromClassName(className);
			 } catch (FFException e) {
				 throw new IllegalArgumentException("Invalid type id '" + id + "': class is not mapped", e);
			 }
		 }
		 return super.typeFromId(className);
	 }
	

}
