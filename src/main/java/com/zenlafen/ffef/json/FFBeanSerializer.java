package com.zenlafen.ffef.json;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.impl.FFRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.AnyGetterWriter;
import org.codehaus.jackson.map.ser.BeanPropertyFilter;
import org.codehaus.jackson.map.ser.BeanPropertyWriter;
import org.codehaus.jackson.map.ser.BeanSerializer;
import org.codehaus.jackson.type.JavaType;

/**
 * Writes a "clazz" field first, then the bean's properties. byte[] values are kept out of the JSON
 * as pending blobs. Values that ZenlaFen has metadata for go into a trailing "ffRefs" array
 * instead of being written inline.
 */
public class FFBeanSerializer extends BeanSerializer {
	private ZenlaFen ff;
	
	public FFBeanSerializer(JavaType type, BeanPropertyWriter[] properties, BeanPropertyWriter[] filteredProperties, 
			AnyGetterWriter anyGetterWriter, Object filterId, ZenlaFen ff)
    {
        super(type, properties, filteredProperties, anyGetterWriter, filterId);
		this.ff = ff;
    }
    
    /*
    /**********************************************************
    /* Overridden methods
    /**********************************************************
     */


    /**
     * Overridden version from basic {@link BeanSerializer}; serializes
     * without a property filter.
     */
    @Override
    protected void serializeFields(Object bean, JsonGenerator jgen, SerializerProvider provider)
            throws IOException
    {
        serializeFields(bean, jgen, provider, false);
    }

    @Override
    protected void serializeFieldsFiltered(Object bean, JsonGenerator jgen, SerializerProvider provider)
            throws IOException
    {
        serializeFields(bean, jgen, provider, true);
    }

    /**
     * Writes the "clazz" field, then each property; byte[] values are held back as
     * pending blobs and values with ZenlaFen metadata are written as references.
     */
    protected void serializeFields(Object bean, JsonGenerator jgen, SerializerProvider provider, boolean filtered)
            throws IOException
    {
        BeanPropertyWriter[] props;
        // The filtered property list is used only while a serialization view is active. Otherwise
        // every property writer is used.
        if (_filteredProps != null && provider.getSerializationView() != null) {
            props = _filteredProps;
        } else {
            props = _props;
        }
        BeanPropertyFilter filter = null;
        if (filtered) {
            filter = findFilter(provider);
        }
    	int i = 0;
    	try {
	    	try {
	    		// This must come before any property. A bean whose class is not registered in
	    		// FFObjectMapper fails here with an IOException, so nothing is written for it.
	    		jgen.writeStringField("clazz", FFObjectMapper.getClazzFromClassName(bean.getClass().getName()));
			} catch (FFException e) {
				throw new IOException(e);
			}
	    	// References are collected during the loop and written only after all plain fields and
	    	// the any-getter, so "ffRefs" is always the last field.
	    	ArrayList<FFRef> refs = new ArrayList<FFRef>();
    		int len = props.length;
	        for (; i < len; i++) {
		        BeanPropertyWriter prop = props[i];
		    	if (null != prop) {  // can have nulls in filtered list
			    	Object thisField = prop.get(bean);
			    	// A null value has no class to test, so it goes through the normal writer and
			    	// is never treated as a blob or reference.
			    	if(thisField == null) {
					    if (filter == null) {
					    	prop.serializeAsField(bean, jgen, provider);
					    } else {
					    	filter.serializeAsField(bean, jgen, provider, prop);
					    }
			    	} else if (thisField.getClass() == byte[].class) {
			    		addPendingBlob(bean, prop.getName(), (byte[])thisField);
			    	} else if (null != ff.getMetaDataForObj(thisField)) {
			    		refs.add(new FFRef(prop.getName(), "FFO", null, thisField));
			    	} else {
					    if (filter == null) {
					    	prop.serializeAsField(bean, jgen, provider);
					    } else {
					    	filter.serializeAsField(bean, jgen, provider, prop);
					    }
			    	}
		    	}
		     }
		    if (_anyGetterWriter != null) { 
		       _anyGetterWriter.getAndSerialize(bean, jgen, provider);
		    }
		    serializeRefs(jgen, refs);
    	} catch (Exception e) {
            // i reaches props.length only after the loop finishes, so failures from the any-getter
            // or from writing references are reported under "[anySetter]".
            String name = (i == props.length || props[i] == null) ? "[anySetter]" : props[i].getName();
            wrapAndThrow(provider, e, bean, name);
        } catch (StackOverflowError e) {
            JsonMappingException mapE = new JsonMappingException("Infinite recursion (StackOverflowError)");
            String name = (i == props.length || props[i] == null) ? "[anySetter]" : props[i].getName();
            mapE.prependPath(new JsonMappingException.Reference(bean, name));
            throw mapE;
        }
    }
	/**
	 * Writes nothing for an empty list. Each entry becomes {"name", "type":"FFO", "url"}. A null
	 * value, or an object without metadata, aborts with an exception.
	 */
	private void serializeRefs(JsonGenerator jgen, ArrayList<FFRef> refs) throws IOException, FFException {
		if (null != refs && refs.size() > 0) {
			jgen.writeFieldName("ffRefs");
			jgen.writeStartArray();
			for (FFRef ref : refs) {
				if (ref.getValue() == null) {
					throw new IOException("FFBeanSerializer asked to serialize reference, but the reference value is null");
				} else {
					jgen.writeStartObject();
					jgen.writeFieldName("name");
					jgen.writeString(ref.getName());
					jgen.writeFieldName("type");
					jgen.writeString("FFO");
					jgen.writeFieldName("url");
					jgen.writeString(ff.getMetaDataOrThrowException(ref.getValue()).getFfUrl());
					jgen.writeEndObject();
				}
			}
			jgen.writeEndArray();
		}
	}


    @Override
    public String toString() {
    	return "FFBeanSerializer for "+this.handledType().getName();
    }
    
    // NOTE: use an Identity HashMap so that we don't end up with two objects in the array that are equals
    private static final IdentityHashMap<Object, HashMap<String, byte[]>> pendingBlobs = new IdentityHashMap<Object, HashMap<String, byte[]>>();
    
    /**
     * Blobs for the same bean object accumulate across fields. A second blob for the same field
     * name replaces the first.
     */
    public void addPendingBlob(Object obj, String blobFieldName, byte[] blob) {
		if (ff.isDebug()) System.out.println("FFBeanSerializer adding pending blob for field name "+blobFieldName+" - blob length is "+blob.length);
    	HashMap<String, byte[]> blobs;
    	synchronized (pendingBlobs) {
    		blobs = pendingBlobs.get(obj);
    		if (null == blobs) {
    			blobs = new HashMap<String, byte[]>();
    			pendingBlobs.put(obj, blobs);
    		}
    		blobs.put(blobFieldName, blob);
    	}
    }
    	
    /**
     * Returns null when no blob has been recorded for this exact object. The blobs are handed
     * over: the object's entry is removed, so that the list does not keep objects alive.
     */
    public static HashMap<String, byte[]> getPendingBlobs(Object obj) {
    	synchronized (pendingBlobs) {
    		return pendingBlobs.remove(obj);
    	}
    }
    

}
