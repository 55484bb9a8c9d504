package com.zenlafen.ffef.json;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFNotificationID;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.ZenlaFen;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.jsontype.TypeResolverBuilder;

/**
 * I am related to {@link org.codehaus.jackson.map.ObjectMapper} - basically, I
 * give you one ObjectMapper that converts from an object to JSON, and another one
 * that converts from JSON to the original desired object.
 * 
 * I also maintain a list of mapped classes, so objects of those types can be
 * correctly persisted to the server, since I will store a mapping of Class -> JSON Class,
 * and visa versa.
 */
public class FFObjectMapper {

	/**
	 * Static maps shared by every FFObjectMapper. They are filled both ways by
	 * registerClassNameForClazz.
	 */
	private static HashMap<String, String> _clazzToClassMap = new HashMap<String, String>();
	private static HashMap<String, String> _classToClazzMap = new HashMap<String, String>();
	
	/**
	 * Registering one clazz under two class names leaves both names mapping to it, while the clazz
	 * maps back only to the latest name.
	 */
	public static void registerClassNameForClazz(String className, String clazz) {
		_clazzToClassMap.put(clazz, className);
		_classToClazzMap.put(className, clazz);
	}

	/**
	 * An unregistered clazz is returned as is, so a full Java class name passes straight through.
	 */
	public static String getClassNameFromClazz(String clazz) {
		String className = _clazzToClassMap.get(clazz);
		if (className == null) {
			return clazz;
		} else {
			return className;
		}
	}

	/**
	 * Throws instead of returning null. FFBeanSerializer depends on this to refuse unregistered
	 * classes.
	 */
	public static String getClazzFromClassName(String className) throws FFException {
		String clazz = _classToClazzMap.get(className);
		if (clazz == null) {
			throw new FFException("Class " + className + " is not mapped - cannot proceed");
		} else {
			return clazz;
		}
	}
	
	// Some built-in classes that we deserialize
	static {
		registerClassNameForClazz(FFUser.class.getName(), "FFUser");
		registerClassNameForClazz(FFUserGroup.class.getName(), "FFUserGroup");
		registerClassNameForClazz(FFNotificationID.class.getName(), "FFNotificationID");
		registerClassNameForClazz("com.zenlafen.ffef.FFGeoLocation", "FFGeoLocation");
	}

	// I will have 4 members
	private ObjectMapper objMapperForSerialization = new ObjectMapper();
	private ObjectMapper objMapperForDeserialization = new ObjectMapper();
	// Mapper without the custom serializer factory or default typing
	private ObjectMapper standardMapper = new ObjectMapper();
	
	private ZenlaFen ff = null;
	

	public FFObjectMapper(ZenlaFen ff) {
		this.ff = ff;
		// Only the serialization mapper gets the custom factory. The other two mappers keep
		// Jackson's default serializers.
		objMapperForSerialization.setSerializerFactory(new FFBeanSerializerFactory(ff));
		// For deserialization, use default typing with the type id read from the "clazz" property.
    	TypeResolverBuilder<?> ffTypeResolverBuilder = new FFTypeResolverBuilder(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT);
    	ffTypeResolverBuilder = ffTypeResolverBuilder.init(JsonTypeInfo.Id.CLASS, null);
    	ffTypeResolverBuilder = ffTypeResolverBuilder.inclusion(JsonTypeInfo.As.PROPERTY);
    	// This must match the "clazz" field FFBeanSerializer writes, or type ids would not be
    	// found on read.
    	ffTypeResolverBuilder = ffTypeResolverBuilder.typeProperty("clazz");
    	objMapperForDeserialization.setDefaultTyping(ffTypeResolverBuilder);
    	// Unknown properties are ignored, so extra fields such as the "ffRefs" array do not fail
    	// deserialization.
    	objMapperForDeserialization.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public ObjectMapper getObjMapperForSerialization() {
		return objMapperForSerialization;
	}

	public ObjectMapper getObjMapperForDeserialization() {
		return objMapperForDeserialization;
	}

	public ZenlaFen getFf() {
		return ff;
	}

	public ObjectMapper getStandardMapper() {
		return standardMapper;
	}
	
}
