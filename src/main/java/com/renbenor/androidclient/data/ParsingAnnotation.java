package com.renbenor.androidclient.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fields that have this annotation will be handled by
 * parsing algorithm.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParsingAnnotation {
	
	/**
	 * Name of the field in the XML, if the name of the class field does not match parsed name.
	 * Takes precedence over fieldName when not empty.
	 */
	public String value() default "";
	
	
	/**
	 * Name of the field in the XML, if the name of the class field does not match parsed name.
	 */
	public String fieldName() default "";
	
	/**
	 * Type of the field
	 */
	public FieldType fieldType() default FieldType.String;
	
	/**
	 * Boolean parameter indicating whether the field is required to be parsed successfully.
	 * If "true", exception is thrown, if this field was not present in the parsed data.
	 */
	public boolean required() default false;
	
	/** Enumeration of all recognized types for parsed data */
	public enum FieldType {
		/**
		 * RUNTIME retention lets reflection read this annotation. Each constant needs a matching
		 * case in ValueParserXml.parseXmlToObject, and a field whose type has no case is left
		 * untouched. Int values are parsed as long and then narrowed.
		 */
		String,
		Int,
		Long,
		Boolean,
		Double
	}
}
