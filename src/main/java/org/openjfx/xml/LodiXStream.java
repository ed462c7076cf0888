package org.openjfx.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.basic.ByteConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.enums.EnumConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

/**
 * XStream with limited dependence on the XStream Security Framework by defining which classes are allowed to be deserialized, 
  * using wildcard-based patterns, for example "org.openjfx.**".
  * <p>
  * Null and primitive types are already allowed, so only the custom classes need to be included</p>
 */
public class LodiXStream extends XStream {

	/**
	 * Constructs a limited XStream instance with converters for int, byte, boolean, enum, String and collection values.
	 * 
	 * @param allowedTypes accepts an array of non-primitive classes, allowing using wildcards ("*" or "**") to enable more
	 */
	public LodiXStream(String[] allowedTypes) {
		
		// StAX driver parses the XML; the converters and permissions below are layered on top of
		// the base setup.
		super(new StaxDriver());
		
		// Registered at very low priority so the specific converters below win for their types and
		// reflection handles the rest.
		registerConverter(new ReflectionConverter(getMapper(), getReflectionProvider()), XStream.PRIORITY_VERY_LOW);
		registerConverter(new IntConverter(), XStream.PRIORITY_NORMAL);
		registerConverter(new ByteConverter(), XStream.PRIORITY_NORMAL);
	    registerConverter(new BooleanConverter(), XStream.PRIORITY_NORMAL);
	    registerConverter(new EnumConverter(), XStream.PRIORITY_NORMAL);
	    registerConverter(new StringConverter(), XStream.PRIORITY_NORMAL);
	    registerConverter(new CollectionConverter(getMapper()), XStream.PRIORITY_NORMAL);
	    
		// NONE first clears every permission, so only null, primitives and the given wildcard
		// patterns can be deserialized afterwards.
		addPermission(NoTypePermission.NONE);
		addPermission(NullPermission.NULL);
		addPermission(PrimitiveTypePermission.PRIMITIVES);
	
		// Patterns use "*" for one package level and "**" for nested packages.
		allowTypesByWildcard(allowedTypes);
		
	}
	
	/**
	 * Left empty so that only the converters registered in the constructor are used.
	 */
	@Override
	protected void setupConverters() {

	}

}
